package ai.telterio.app.assistant.adapters

/**
 * Patterns cover composer controls, read marks and unsent-message notices.
 */
class LineAdapter : StructuralChatAppAdapter(
    packageName = "jp.naver.line.android",
    displayName = "LINE",
    adapterVersion = "line@structural-1",
    ignoredTextPatterns = listOf(
        Regex("(Aa|Enter a message|Send|Sticker|Camera|Photo)"),
        Regex("Read( \\d+)?|既読( \\d+)?|已读( \\d+)?"),
        Regex(".{0,30}(unsent a message|取消了讯息)"),
    ),
)
