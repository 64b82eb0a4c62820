/*
 * Sends transcript batches as JSON by POST and reduces every outcome to a
 * TranscriptBatchUploadResult. Empty means there was nothing to send, Completed carries the status
 * and body of any HTTP reply, and Failed covers anything thrown. The body comes from
 * MobileTranscriptBatchPayload, and the helpers below read the reply and phrase errors.
 */
package ai.telterio.app.recorder

import java.io.OutputStreamWriter
import java.net.HttpURLConnection
import java.net.URL
import java.util.UUID

/**
 * connectionFactory decides how each connection is opened. The default casts URL.openConnection to
 * HttpURLConnection.
 */
class TranscriptBatchUploadClient(
    private val endpoint: URL = defaultEndpoint,
    private val sessionCookie: String = "",
    private val connectionFactory: (URL) -> HttpURLConnection = { url -> url.openConnection() as HttpURLConnection },
) {
    fun upload(
        results: List<AsrTextResult>,
        segmentsById: Map<String, AudioSegment> = emptyMap(),
        nowEpochMs: Long = System.currentTimeMillis(),
    ): TranscriptBatchUploadResult {
        // An empty list returns before any connection is opened.
        if (results.isEmpty()) {
            return TranscriptBatchUploadResult.Empty
        }

        // Declared outside try so that finally can disconnect even when writing or reading throws.
        var connection: HttpURLConnection? = null
        return try {
            // Built inside try, so an error while building the payload also becomes Failed.
            val payload = MobileTranscriptBatchPayload.fromResults(
                results = results,
                segmentsById = segmentsById,
                nowEpochMs = nowEpochMs,
            ).toJson()
            connection = connectionFactory(endpoint)
            connection.apply {
                requestMethod = "POST"
                connectTimeout = TIMEOUT_MS
                readTimeout = TIMEOUT_MS
                doOutput = true
                // The cookie is sent as given, even when empty.
                setRequestProperty("Cookie", sessionCookie)
                setRequestProperty("X-Trace-Id", UUID.randomUUID().toString())
                setRequestProperty("Content-Type", "application/json; charset=utf-8")
                setRequestProperty("Accept", "application/json")
            }
            OutputStreamWriter(connection.outputStream, Charsets.UTF_8).use { writer ->
                writer.write(payload)
            }

            // Any status, 4xx and 5xx included, comes back as Completed, and callers check the
            // range.
            val statusCode = connection.responseCode
            val body = responseBodyFor(connection, statusCode)

            TranscriptBatchUploadResult.Completed(statusCode = statusCode, body = body)
        } catch (error: Throwable) {
            TranscriptBatchUploadResult.Failed("Transcript upload failed: ${error.safeMessage()}")
        } finally {
            connection?.disconnect()
        }
    }

    companion object {
        /**
         * Applied separately to connecting and to reading, in milliseconds.
         */
        private const val TIMEOUT_MS = 5_000
        val defaultEndpoint: URL = URL("http://localhost:9433/api/mobile/transcript-batches")
    }
}

/**
 * Reads the reply body: the input stream for 2xx, the error stream otherwise (empty when the
 * server sent none).
 */
internal fun responseBodyFor(connection: HttpURLConnection, statusCode: Int): String {
    val stream = if (statusCode in 200..299) connection.inputStream else connection.errorStream
    return stream?.bufferedReader(Charsets.UTF_8)?.use { it.readText() }.orEmpty()
}

/**
 * The throwable's message, or its class name when it has none, so a failure message never reads
 * "null".
 */
internal fun Throwable.safeMessage(): String = message?.takeIf { it.isNotBlank() } ?: javaClass.simpleName
