package ai.telterio.app.assistant.adapters

/**
 * Patterns cover composer controls, status lines and sponsored-message labels.
 */
class LinkedInMessagingAdapter : StructuralChatAppAdapter(
    packageName = "com.linkedin.android",
    displayName = "LinkedIn Messaging",
    adapterVersion = "linkedin-msg@structural-1",
    ignoredTextPatterns = listOf(
        Regex("(Write a message…?|Send|Attach|GIF|Emoji)"),
        Regex("(Seen|Sent|Active now|Sponsored).{0,30}"),
    ),
)
