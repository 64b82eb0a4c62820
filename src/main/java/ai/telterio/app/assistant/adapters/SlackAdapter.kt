package ai.telterio.app.assistant.adapters

/**
 * Patterns cover composer controls, thread counters and channel notices.
 */
class SlackAdapter : StructuralChatAppAdapter(
    packageName = "com.Slack",
    displayName = "Slack",
    adapterVersion = "slack@structural-1",
    ignoredTextPatterns = listOf(
        Regex("(Message .{0,40}|Send|Add reaction|Reply in thread|Jump to .{0,20})"),
        Regex("\\d+ repl(y|ies).{0,30}"),
        Regex(".{0,40}(joined|left) #.{0,40}"),
    ),
)
