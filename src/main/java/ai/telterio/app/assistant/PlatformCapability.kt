package ai.telterio.app.assistant

import ai.telterio.app.assistant.adapters.AdapterStatus

/** One chat platform as reported by [AdapterRegistry.platformCapabilities]. */
data class PlatformCapability(
    val packageName: String,
    val displayName: String,
    val status: AdapterStatus,
    val supportsInsert: Boolean,
)
