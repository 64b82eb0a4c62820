/*
 * Immutable record of one captured audio file with its start and stop times, duration, byte size,
 * status string and an optional remote recording id.
 */
package ai.telterio.app.recorder

data class AudioSegment(
    val id: String,
    val fileName: String,
    val relativePath: String,
    val startedAtEpochMs: Long,
    val stoppedAtEpochMs: Long,
    val durationMs: Long,
    val byteSize: Long,
    val status: String,
    val remoteRecordingId: String? = null,
) {
    /**
     * The status field is a plain String, so these values are not enforced.
     */
    companion object {
        const val CAPTURED_LOCAL_STATUS = "captured_local"
        const val TRANSCRIBED_STATUS = "transcribed"
        const val UPLOADED_STATUS = "uploaded"
    }
}
