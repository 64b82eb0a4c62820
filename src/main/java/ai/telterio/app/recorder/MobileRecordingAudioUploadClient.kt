/*
 * Uploads a local recording's audio file with an HTTP PUT to a URL built from the recording id,
 * sending the given session cookie. The file is streamed with a fixed content length, and the
 * response code and body come back as Completed. Any thrown error becomes Failed with a message,
 * and the connection is disconnected in finally.
 */
package ai.telterio.app.recorder

import java.io.File
import java.io.FileInputStream
import java.net.HttpURLConnection
import java.net.URL
import java.util.UUID

class MobileRecordingAudioUploadClient(
    private val endpointFactory: (String) -> URL,
    private val sessionCookie: String,
    private val connectionFactory: (URL) -> HttpURLConnection = { url ->
        url.openConnection() as HttpURLConnection
    },
) {
    fun upload(recordingId: String, audioFile: File): TranscriptBatchUploadResult {
        var connection: HttpURLConnection? = null
        return try {
            if (!audioFile.isFile || audioFile.length() <= 0L) {
                return TranscriptBatchUploadResult.Failed("Local audio file is unavailable.")
            }
            connection = connectionFactory(endpointFactory(recordingId)).apply {
                requestMethod = "PUT"
                connectTimeout = TIMEOUT_MS
                readTimeout = TIMEOUT_MS
                doOutput = true
                // Fixed-length mode sends the length up front, so the file is streamed instead of
                // being buffered whole in memory.
                setFixedLengthStreamingMode(audioFile.length())
                setRequestProperty("Cookie", sessionCookie)
                // Each request gets a new random trace id.
                setRequestProperty("X-Trace-Id", UUID.randomUUID().toString())
                setRequestProperty("Content-Type", "audio/mp4")
                setRequestProperty("Accept", "application/json")
            }

            FileInputStream(audioFile).use { input ->
                connection.outputStream.use { output ->
                    input.copyTo(output)
                }
            }
            // Reading the response code is what waits for the server's reply after the body has
            // been written.
            val responseCode = connection.responseCode
            val responseBody = responseBodyFor(connection, responseCode)
            TranscriptBatchUploadResult.Completed(responseCode, responseBody)
        } catch (error: Throwable) {
            TranscriptBatchUploadResult.Failed("Audio upload failed: ${error.safeMessage()}")
        } finally {
            connection?.disconnect()
        }
    }

    companion object {
        private const val TIMEOUT_MS = 120_000
    }
}
