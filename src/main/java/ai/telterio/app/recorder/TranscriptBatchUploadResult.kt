/*
 * Models a batch upload's outcome: empty, completed with status code and body, or failed with a
 * message.
 */
package ai.telterio.app.recorder

sealed class TranscriptBatchUploadResult {
    data object Empty : TranscriptBatchUploadResult()
    data class Completed(val statusCode: Int, val body: String) : TranscriptBatchUploadResult()
    data class Failed(val message: String) : TranscriptBatchUploadResult()
}
