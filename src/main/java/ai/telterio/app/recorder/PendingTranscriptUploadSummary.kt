/*
 * Result of one pending-transcript upload pass: uploaded segment ids, status and message.
 */
package ai.telterio.app.recorder

internal data class PendingTranscriptUploadSummary(
    val uploadedSegmentIds: Set<String>,
    val statusCode: Int?,
    val message: String,
)
