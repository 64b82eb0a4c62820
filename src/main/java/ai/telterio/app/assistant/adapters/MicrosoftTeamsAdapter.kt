package ai.telterio.app.assistant.adapters

/**
 * Patterns cover composer controls, reactions and meeting or membership notices.
 */
class MicrosoftTeamsAdapter : StructuralChatAppAdapter(
    packageName = "com.microsoft.teams",
    displayName = "Microsoft Teams",
    adapterVersion = "teams@structural-1",
    ignoredTextPatterns = listOf(
        Regex("(Type a message|Type a reply|Send|Attach|Format|Emoji|Reply)"),
        Regex(".{0,40}(added .{0,40} to the chat|joined the chat|left the chat)"),
        Regex("(Meeting started|Meeting ended).{0,40}"),
    ),
)
