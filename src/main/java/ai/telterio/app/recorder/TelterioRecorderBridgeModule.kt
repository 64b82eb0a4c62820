package ai.telterio.app.recorder

import java.net.URL

internal const val DEFAULT_SERVER_BASE_URL = "http://localhost:9433"

// URLs pointing at these legacy relay hosts are replaced by the default server.
private val legacyCloudRelayHosts = setOf("203.0.113.11", "api.cloud-relay.example")

/**
 * Null, blank, unparseable or legacy-relay URLs become DEFAULT_SERVER_BASE_URL; any other value is
 * returned trimmed.
 */
internal fun normalizeServerBaseUrl(value: String?): String {
    val trimmed = value?.trim().orEmpty()
    if (trimmed.isBlank()) {
        return DEFAULT_SERVER_BASE_URL
    }
    // URL throws on input without a known scheme, which falls back to the default.
    return runCatching {
        val host = URL(trimmed).host.lowercase()
        if (legacyCloudRelayHosts.contains(host)) DEFAULT_SERVER_BASE_URL else trimmed
    }.getOrDefault(DEFAULT_SERVER_BASE_URL)
}

/**
 * A Completed result with a blank body reports its status code instead.
 */
internal fun TranscriptBatchUploadResult.failureMessage(): String = when (this) {
    is TranscriptBatchUploadResult.Completed -> body.ifBlank { "Server returned HTTP $statusCode." }
    TranscriptBatchUploadResult.Empty -> "Transcript upload did not include any content."
    is TranscriptBatchUploadResult.Failed -> message
}
