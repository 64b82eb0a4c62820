package ai.telterio.app.assistant.adapters

/**
 * Patterns cover composer controls, seen and delivery marks and removed-message placeholders.
 */
class MessengerAdapter : StructuralChatAppAdapter(
    packageName = "com.facebook.orca",
    displayName = "Messenger",
    adapterVersion = "messenger@structural-1",
    ignoredTextPatterns = listOf(
        Regex("(Aa|Message|Send|Like|Camera|Gallery|Voice clip)"),
        Regex("(Seen|Sent|Delivered|Active now|Active \\d+m ago).{0,20}"),
        Regex(".{0,30}(unsent a message|removed a message)"),
    ),
)
