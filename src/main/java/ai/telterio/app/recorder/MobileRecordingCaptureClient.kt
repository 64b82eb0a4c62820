/*
 * Sends one transcript batch as a JSON POST with the session cookie and returns the HTTP status
 * and body, or a failure message. Each call uses its own connection and disconnects it before
 * returning.
 */
package ai.telterio.app.recorder

import java.io.OutputStreamWriter
import java.net.HttpURLConnection
import java.net.URL
import java.util.UUID

internal class MobileRecordingCaptureClient(
    private val endpoint: URL,
    private val sessionCookie: String,
    private val connectionFactory: (URL) -> HttpURLConnection = { url -> url.openConnection() as HttpURLConnection },
) {
    fun create(payload: MobileTranscriptBatchPayload): TranscriptBatchUploadResult {
        // Kept outside runCatching so the connection is disconnected even when a later step
        // throws. It stays null if the factory itself fails.
        var opened: HttpURLConnection? = null
        return runCatching {
            val connection = connectionFactory(endpoint).also { opened = it }
            connection.requestMethod = "POST"
            connection.connectTimeout = 5_000
            connection.readTimeout = 5_000
            connection.doOutput = true
            connection.setRequestProperty("Cookie", sessionCookie)
            // A fresh random id is made for every request, so a retried payload gets a new id.
            connection.setRequestProperty("X-Trace-Id", UUID.randomUUID().toString())
            connection.setRequestProperty("Content-Type", "application/json; charset=utf-8")
            connection.setRequestProperty("Accept", "application/json")

            // Closing the writer finishes the request body before the response code is read.
            OutputStreamWriter(connection.outputStream, Charsets.UTF_8).use { writer ->
                writer.write(payload.toCaptureJson())
            }

            val statusCode = connection.responseCode
            val responseBody = connection.responseBodyFor(statusCode)
            // Any status code, 4xx and 5xx included, yields Completed. Only thrown exceptions
            // become Failed.
            TranscriptBatchUploadResult.Completed(statusCode, responseBody)
        }.also { opened?.disconnect() }.getOrElse { throwable ->
            TranscriptBatchUploadResult.Failed("Recording capture failed: ${throwable.safeMessage()}")
        }
    }
}
