/*
 * Turns local ASR results into the JSON body of a mobile transcript batch. fromResults fills in a
 * batch id hashed from the results' ids and a capture start taken from the earliest known start
 * time. toJson then writes one chunk per result inside the batch header and escapes free text with
 * jsonEscape.
 */
package ai.telterio.app.recorder

import ai.telterio.app.assistant.adapters.jsonEscape
import java.security.MessageDigest
import java.time.Instant
import java.util.UUID

internal data class MobileTranscriptBatchPayload(
    val results: List<AsrTextResult>,
    val segmentsById: Map<String, AudioSegment>,
    val nowEpochMs: Long,
    val batchId: String,
    val captureStartedAtEpochMs: Long,
) {
    fun toJson(): String {
        // seq is the 1-based list position, which matches sequence_start 1 and sequence_end
        // results.size. Results on segments a and b give chunks a-1 and b-2.
        val chunks = results.mapIndexed { index, result ->
            val sequence = index + 1
            val chunkId = "${result.segmentId}-$sequence"
            // A segment absent from segmentsById, or a negative duration, gives end_ms 0.
            val durationMs = segmentsById[result.segmentId]?.durationMs?.coerceAtLeast(0L) ?: 0L
            """{"chunk_id":"${chunkId.jsonEscape()}","seq":$sequence,"start_ms":0,"end_ms":$durationMs,"asr_text":"${result.text.jsonEscape()}","confidence":1.0}"""
        }.joinToString(",")
        val clientGeneratedAt = Instant.ofEpochMilli(nowEpochMs).toString()
        val captureStartedAt = Instant.ofEpochMilli(captureStartedAtEpochMs).toString()
        return """{"schema_version":"mobile_transcript_batch_v1","batch_id":"${batchId.jsonEscape()}","idempotency_key":"telterio-mobile:${batchId.jsonEscape()}","capture_started_at":"$captureStartedAt","sequence_start":1,"sequence_end":${results.size},"chunks":[$chunks],"client_generated_at":"$clientGeneratedAt"}"""
    }

    companion object {
        /**
         * Example: a result whose segment starts at 0 is skipped for that value and its queue time
         * 1500 is used, so capture start is 1500 when nothing earlier exists.
         */
        fun fromResults(
            results: List<AsrTextResult>,
            segmentsById: Map<String, AudioSegment> = emptyMap(),
            nowEpochMs: Long,
            batchId: String = stableBatchId(results),
            // Earliest positive segment start (or queue time), falling back to now.
            captureStartedAtEpochMs: Long = results
                .mapNotNull { result ->
                    segmentsById[result.segmentId]?.startedAtEpochMs?.takeIf { it > 0L }
                        ?: result.queuedAtEpochMs.takeIf { it > 0L }
                }
                .minOrNull()
                ?: nowEpochMs,
        ): MobileTranscriptBatchPayload = MobileTranscriptBatchPayload(
            results = results,
            segmentsById = segmentsById,
            nowEpochMs = nowEpochMs,
            batchId = batchId,
            captureStartedAtEpochMs = captureStartedAtEpochMs,
        )

        /**
         * Equal ids in equal order hash to the same id, so a resent batch keeps its batch_id and
         * idempotency key. Only a blank seed falls back to a random UUID, which gives a new id on
         * each call.
         */
        private fun stableBatchId(results: List<AsrTextResult>): String {
            val seed = results
                .joinToString(separator = "\u001F") { result ->
                    result.uploadId.ifBlank { result.segmentId }
                }
                .ifBlank { UUID.randomUUID().toString() }
            val digest = MessageDigest.getInstance("SHA-256").digest(seed.toByteArray(Charsets.UTF_8))
            // The 32 digest bytes give mobile- plus 64 hex digits. Masking keeps byte -1 as ff
            // instead of ffffffff.
            return "mobile-" + digest.joinToString("") { byte -> "%02x".format(byte.toInt() and 0xff) }
        }
    }
}
