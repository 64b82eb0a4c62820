/*
 * Stand-in for the app's server at DEFAULT_SERVER_BASE_URL (http://localhost:9433): the mobile
 * transcript/audio upload endpoints and the assistant's reply-suggestions endpoint. The real
 * reply-suggestions endpoint asks an LLM; that is out of reach here, so this stand-in builds its
 * three suggestions from the posted snapshot's messages itself. JDK only (no org.json, no android.*),
 * so it runs from a plain JVM as well as inside Robolectric tests.
 */
package standin.server

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.net.InetAddress
import java.net.InetSocketAddress
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.atomic.AtomicInteger

/** What the server keeps for one recording: raw transcript JSON bodies in arrival order, and the last audio upload. */
class StoredRecording(val id: String) {
    val transcripts: MutableList<String> = CopyOnWriteArrayList()
    @Volatile var audio: ByteArray? = null
    @Volatile var audioContentType: String? = null
}

class StandInServer(private val requestedPort: Int = 9433) {
    private val stored = ConcurrentHashMap<String, StoredRecording>()
    private val nextId = AtomicInteger(1)
    private var server: HttpServer? = null

    val recordings: Map<String, StoredRecording> get() = stored
    val port: Int get() = server?.address?.port ?: requestedPort
    val baseUrl: String get() = "http://127.0.0.1:$port"

    fun start(): StandInServer {
        server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), requestedPort), 0).apply {
            createContext("/") { exchange -> try { handle(exchange) } finally { exchange.close() } }
            start()
        }
        return this
    }

    fun stop() {
        server?.stop(0)
        server = null
    }

    private fun handle(ex: HttpExchange) {
        if (ex.requestHeaders.getFirst("Cookie").isNullOrBlank()) return ex.reply(401, error("sign in required"))
        val path = ex.requestURI.path
        val recording = RECORDING_PATH.matchEntire(path)
        val method = when {
            path == "/api/mobile/transcript-batches" || path == "/api/assistant/reply-suggestions" -> "POST"
            recording != null -> if (recording.groupValues[2] == "audio") "PUT" else "POST"
            else -> return ex.reply(404, error("no such path: $path"))
        }
        if (ex.requestMethod != method) return ex.reply(405, error("use $method"))
        val body = ex.requestBody.readBytes()
        if (recording == null && path.endsWith("transcript-batches")) {
            val rec = StoredRecording("rec-${nextId.getAndIncrement()}").also { stored[it.id] = it }
            rec.transcripts += body.toString(Charsets.UTF_8)
            return ex.reply(201, recordingData(rec.id))
        }
        if (recording == null) {
            val answer = suggest(body.toString(Charsets.UTF_8)) ?: return ex.reply(400, error("body is not a context snapshot"))
            return ex.reply(200, answer)
        }
        val rec = stored[recording.groupValues[1]] ?: return ex.reply(404, error("unknown recording ${recording.groupValues[1]}"))
        if (recording.groupValues[2] == "audio") {
            rec.audio = body
            rec.audioContentType = ex.requestHeaders.getFirst("Content-Type")
        } else {
            rec.transcripts += body.toString(Charsets.UTF_8)
        }
        ex.reply(200, recordingData(rec.id))
    }

    /** Three suggestions about the last customer message, or needs_more_context when there is none. */
    private fun suggest(body: String): String? {
        @Suppress("UNCHECKED_CAST")
        val messages = (runCatching { Json(body).value() }.getOrNull() as? Map<String, Any?>)?.get("messages") as? List<Map<String, Any?>>
            ?: return null
        // MessageSender wire values are "self" / "customer" / "unknown"; any sender that is not
        // ourselves counts as the other side (the generic fallback adapter sends only "unknown").
        val last = messages.filter { it["sender"] != "self" }
            .maxByOrNull { (it["order"] as? Number)?.toDouble() ?: 0.0 }
            ?.let { (it["text"] as? String)?.trim() }?.takeIf { it.isNotEmpty() }
            ?: return """{"data":{"kind":"needs_more_context","reason":"${esc("当前对话里还没有客户的消息")}"}}"""
        val q = esc(last.take(40))
        return """{"data":{"kind":"suggestions","suggestions":[""" +
            """{"direction":"discover_needs","text":"您提到「$q」，能具体说说您最看重的是哪一点吗？"},""" +
            """{"direction":"answer_objection","text":"关于「$q」，我理解您的顾虑，我把具体情况给您说明一下。"},""" +
            """{"direction":"advance_next_step","text":"针对「$q」，我们约个时间详细沟通，您看明天方便吗？"}]}}"""
    }

    private fun recordingData(id: String) = """{"data":{"recordingId":"${esc(id)}"}}"""
    private fun error(message: String) = """{"error":{"message":"${esc(message)}"}}"""

    private fun HttpExchange.reply(code: Int, json: String) {
        val bytes = json.toByteArray(Charsets.UTF_8)
        responseHeaders.set("Content-Type", "application/json; charset=utf-8")
        sendResponseHeaders(code, bytes.size.toLong())
        responseBody.write(bytes)
    }

    private companion object {
        val RECORDING_PATH = Regex("/api/mobile/recordings/([^/]+)/(transcript|audio)")
    }
}

private fun esc(s: String) = buildString {
    for (c in s) when {
        c == '"' || c == '\\' -> append('\\').append(c)
        c < ' ' -> append("\\u%04x".format(c.code))
        else -> append(c)
    }
}

/** Minimal JSON reader: objects become Map, arrays List, numbers Double. Raw control characters in strings are kept. */
private class Json(private val s: String) {
    private var i = 0

    fun value(): Any? {
        ws()
        return when (val c = s[i]) {
            '{' -> { i++; val m = LinkedHashMap<String, Any?>(); ws()
                if (s[i] == '}') { i++; return m }
                while (true) { ws(); val k = str(); ws(); expect(':'); m[k] = value(); ws(); if (s[i++] == '}') return m } }
            '[' -> { i++; val l = ArrayList<Any?>(); ws()
                if (s[i] == ']') { i++; return l }
                while (true) { l += value(); ws(); if (s[i++] == ']') return l } }
            '"' -> str()
            't', 'f', 'n' -> listOf("true" to true, "false" to false, "null" to null)
                .first { s.startsWith(it.first, i) }.also { i += it.first.length }.second
            else -> { val st = i; while (i < s.length && s[i] in "+-.eE0123456789") i++
                if (st == i) error("bad JSON at $i: $c"); s.substring(st, i).toDouble() }
        }
    }

    private fun str(): String {
        expect('"')
        val b = StringBuilder()
        while (true) {
            val c = s[i++]
            when (c) {
                '"' -> return b.toString()
                '\\' -> when (val e = s[i++]) {
                    'n' -> b.append('\n'); 't' -> b.append('\t'); 'r' -> b.append('\r')
                    'b' -> b.append('\b'); 'f' -> b.append('\u000c')
                    'u' -> { b.append(s.substring(i, i + 4).toInt(16).toChar()); i += 4 }
                    else -> b.append(e)
                }
                else -> b.append(c)
            }
        }
    }

    private fun ws() { while (i < s.length && s[i].isWhitespace()) i++ }
    private fun expect(c: Char) { if (s[i++] != c) error("expected $c at ${i - 1}") }
}

fun main(args: Array<String>) {
    val server = StandInServer(args.firstOrNull()?.toInt() ?: 9433).start()
    println("Stand-in server listening on ${server.baseUrl}")
    Thread.currentThread().join()
}
