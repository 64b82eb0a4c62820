package ai.telterio.app.assistant.adapters

/**
 * Sets includeContentDescriptions, as the Douyin adapter does; the other structural adapters leave
 * it unset.
 */
class InstagramDirectAdapter : StructuralChatAppAdapter(
    packageName = "com.instagram.android",
    displayName = "Instagram Direct",
    adapterVersion = "instagram-dm@structural-1",
    ignoredTextPatterns = listOf(
        Regex("(Message\\.\\.\\.|Message|Send|Add a comment|Reply)"),
        Regex("(Seen|Sent|Delivered|Active now).{0,20}"),
    ),
    includeContentDescriptions = true,
)
