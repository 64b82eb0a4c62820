/*
 * Logs JSON diagnostic events about an audio recording upload to Logcat, each tagged with the
 * recording and request ids and the milliseconds since this object was built. inspect hashes the
 * file, sniffs its container from the first bytes and emits one file event, then one event per
 * audio track MediaExtractor finds. Inspection errors become a failure event instead of being
 * thrown, and emit swallows its own errors.
 */
package ai.telterio.app.recorder

import android.media.MediaExtractor
import android.media.MediaFormat
import android.util.Log
import java.io.File
import java.security.MessageDigest
import org.json.JSONObject

class AudioUploadDiagnostics(
    private val recordingId: String,
    val requestId: String,
) {
    /**
     * Monotonic start time; 2_500_000_000 ns later gives elapsedMs 2500.
     */
    private val startedAt = System.nanoTime()

    fun emit(event: String, fields: Map<String, Any?> = emptyMap()) {
        runCatching {
            val payload = JSONObject()
                .put("event", event)
                .put("recordingId", recordingId)
                .put("requestId", requestId)
                .put("elapsedMs", (System.nanoTime() - startedAt) / 1_000_000)
            // Null values become JSONObject.NULL so the key still appears; a caller key such as
            // "event" replaces the base value.
            fields.forEach { (key, value) -> payload.put(key, value ?: JSONObject.NULL) }
            Log.i("TelterioAudioUpload", payload.toString())
        }
    }

    fun inspect(file: File) {
        runCatching {
            val digest = MessageDigest.getInstance("SHA-256")
            // Hashes in fixed-size chunks, so memory use does not grow with file size.
            file.inputStream().use { stream -> val buffer = ByteArray(DEFAULT_BUFFER_SIZE); while (true) { val n = stream.read(buffer); if (n < 0) break; digest.update(buffer, 0, n) } }
            // A single read may return fewer than 12 bytes, or -1 for an empty file, which leaves
            // container "unknown".
            val header = ByteArray(12); val headerBytes = file.inputStream().use { it.read(header) }
            val extension = file.extension.lowercase()
            val container = when {
                // MP4-family files carry "ftyp" at byte offset 4.
                headerBytes >= 8 && String(header, 4, 4, Charsets.US_ASCII) == "ftyp" -> "mp4"
                headerBytes >= 12 && String(header, 0, 4, Charsets.US_ASCII) == "RIFF" && String(header, 8, 4, Charsets.US_ASCII) == "WAVE" -> "wav"
                else -> "unknown"
            }
            emit("audio.file", mapOf("sizeBytes" to file.length(), "extension" to extension, "sha256" to digest.digest().joinToString("") { "%02x".format(it) }, "container" to container))
            val extractor = MediaExtractor()
            try {
                // If this throws, finally still releases the extractor and onFailure emits the
                // error type.
                extractor.setDataSource(file.absolutePath)
                for (index in 0 until extractor.trackCount) {
                    val format = extractor.getTrackFormat(index)
                    val mime = format.getString(MediaFormat.KEY_MIME).orEmpty()
                    // Format keys that are absent are logged as null rather than failing the read.
                    if (mime.startsWith("audio/")) emit("audio.track", mapOf("codec" to mime, "sampleRateHz" to if (format.containsKey(MediaFormat.KEY_SAMPLE_RATE)) format.getInteger(MediaFormat.KEY_SAMPLE_RATE) else null, "channels" to if (format.containsKey(MediaFormat.KEY_CHANNEL_COUNT)) format.getInteger(MediaFormat.KEY_CHANNEL_COUNT) else null, "durationUs" to if (format.containsKey(MediaFormat.KEY_DURATION)) format.getLong(MediaFormat.KEY_DURATION) else null))
                }
            } finally { extractor.release() }
        }.onFailure { emit("audio.inspect_failed", mapOf("errorType" to it::class.java.simpleName)) }
    }
}
