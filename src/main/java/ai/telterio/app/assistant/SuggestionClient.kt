/*
 * Posts a context snapshot as JSON to the server's reply-suggestion endpoint and maps the outcome
 * to a SuggestionResult. Status 401 becomes Unauthorized, other non-2xx codes become Failed, and
 * 2xx bodies go to parseSuggestionResponse. Thrown exceptions also become Failed.
 */
package ai.telterio.app.assistant

import ai.telterio.app.assistant.adapters.ContextSnapshot
import ai.telterio.app.recorder.normalizeServerBaseUrl
import java.net.HttpURLConnection
import java.net.URL
import java.util.UUID

class SuggestionClient(
    private val serverBaseUrl: String,
    private val sessionCookie: String,
    private val connectionFactory: (URL) -> HttpURLConnection = { url -> url.openConnection() as HttpURLConnection },
) {
    fun suggest(snapshot: ContextSnapshot): SuggestionResult {
        // A blank cookie returns Unauthorized before any connection is opened.
        if (sessionCookie.isBlank()) return SuggestionResult.Unauthorized

        // Kept outside runCatching so that disconnect still runs when a later step throws.
        var opened: HttpURLConnection? = null
        return runCatching {
            val baseUrl = normalizeServerBaseUrl(serverBaseUrl)
            val connection = connectionFactory(URL("$baseUrl$PATH")).also { opened = it }
            connection.requestMethod = "POST"
            connection.connectTimeout = CONNECT_TIMEOUT_MS
            connection.readTimeout = READ_TIMEOUT_MS
            connection.doOutput = true
            connection.setRequestProperty("Cookie", sessionCookie)
            connection.setRequestProperty("X-Trace-Id", UUID.randomUUID().toString())
            connection.setRequestProperty("Content-Type", "application/json; charset=utf-8")
            connection.setRequestProperty("Accept", "application/json")
            // The body is written before responseCode is read, because reading the code completes
            // the request.
            connection.outputStream.writer(Charsets.UTF_8).use { it.write(snapshot.toJson()) }

            val code = connection.responseCode
            val body = if (code in 200..299) {
                connection.inputStream.bufferedReader(Charsets.UTF_8).use { it.readText() }
            } else {
                // A null errorStream yields an empty body.
                connection.errorStream?.bufferedReader(Charsets.UTF_8)?.use { it.readText() }.orEmpty()
            }
            when {
                code == 401 -> SuggestionResult.Unauthorized
                code !in 200..299 -> SuggestionResult.Failed("话术建议服务返回 $code")
                else -> parseSuggestionResponse(body)
            }
        }.also { opened?.disconnect() }.getOrElse { SuggestionResult.Failed(it.message?.takeIf(String::isNotBlank) ?: "网络异常") }
    }

    private companion object {
        const val PATH = "/api/assistant/reply-suggestions"
        /**
         * The connection attempt gives up after 5 s, and reads wait up to 60 s.
         */
        const val CONNECT_TIMEOUT_MS = 5_000
        const val READ_TIMEOUT_MS = 60_000
    }
}
