package ai.telterio.app.assistant.adapters

/**
 * Patterns cover composer controls, the encryption banner, day separators and deleted-message
 * placeholders.
 */
class WhatsAppAdapter : StructuralChatAppAdapter(
    packageName = "com.whatsapp",
    displayName = "WhatsApp",
    adapterVersion = "whatsapp@structural-1",
    ignoredTextPatterns = listOf(
        Regex("(Type a message|Message|Voice message|Attach|Camera)"),
        Regex("Messages and calls are end-to-end encrypted.*"),
        Regex("(Today|Yesterday|TODAY|YESTERDAY)"),
        Regex("This message was deleted"),
    ),
)
