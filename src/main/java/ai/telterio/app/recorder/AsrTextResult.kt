/*
 * Holds one recognised text segment with its upload state and metadata, and converts it to and
 * from the tab-separated line that AsrTextQueue stores.
 */
package ai.telterio.app.recorder

import java.util.UUID

data class AsrTextResult(
  val segmentId: String,
  val text: String,
  val uploaded: Boolean = false,
  val queuedAtEpochMs: Long = 0,
  val uploadId: String = "",
  val remoteRecordingId: String = "",
) {
  fun toLine(): String {
    return listOf(
      segmentId.escapeField(),
      text.escapeField(),
      uploadStatus(),
      queuedAtEpochMs.toString(),
      uploadId.escapeField(),
      remoteRecordingId.escapeField(),
    ).joinToString(separator = "\t")
  }

  /**
   * Fills only missing metadata: a zero or negative timestamp takes the current time, and a blank
   * uploadId gets a random UUID, so re-queuing an already stamped result keeps its values.
   */
  fun withUploadMetadata(nowEpochMs: Long = System.currentTimeMillis()): AsrTextResult {
    return copy(
      queuedAtEpochMs = queuedAtEpochMs.takeIf { it > 0 } ?: nowEpochMs,
      uploadId = uploadId.ifBlank { UUID.randomUUID().toString() },
    )
  }

  private fun uploadStatus(): String {
    return if (uploaded) UPLOADED_STATUS else PENDING_STATUS
  }

  companion object {
    private const val PENDING_STATUS = "pending"
    private const val UPLOADED_STATUS = "uploaded"

    fun fromLineOrNull(line: String): AsrTextResult? {
      // The limit of 6 keeps extra tabs inside the last field. Lines with 2 to 5 fields still
      // parse, with missing fields defaulting to not uploaded, timestamp 0 and empty IDs, and any
      // status other than "uploaded" reads as pending.
      val fields = line.split('\t', limit = 6)

      if (fields.size !in 2..6) {
        return null
      }

      return AsrTextResult(
        segmentId = fields[0].unescapeField(),
        text = fields[1].unescapeField(),
        uploaded = fields.getOrNull(2) == UPLOADED_STATUS,
        queuedAtEpochMs = fields.getOrNull(3)?.toLongOrNull() ?: 0,
        uploadId = fields.getOrNull(4)?.unescapeField().orEmpty(),
        remoteRecordingId = fields.getOrNull(5)?.unescapeField().orEmpty(),
      )
    }
  }
}
