/*
 * Derives a segment's status from its ASR results: the fallback when none match, uploaded when
 * every match is uploaded, and otherwise transcribed.
 */
package ai.telterio.app.recorder

object LocalRecordingSegmentStatusResolver {
    fun resolve(
        segmentId: String,
        fallbackStatus: String,
        asrResults: List<AsrTextResult>,
    ): String {
        val results = asrResults.filter { it.segmentId == segmentId }
        if (results.isEmpty()) {
            return fallbackStatus
        }
        return if (results.all { it.uploaded }) AudioSegment.UPLOADED_STATUS else AudioSegment.TRANSCRIBED_STATUS
    }
}
