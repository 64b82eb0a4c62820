package ai.telterio.app.assistant.adapters

/**
 * Patterns cover composer and tool labels, recall or group join/leave notices, and
 * unsupported-message text.
 */
class WeComAdapter : StructuralChatAppAdapter(
    packageName = "com.tencent.wework",
    displayName = "企业微信",
    adapterVersion = "wecom@structural-1",
    ignoredTextPatterns = listOf(
        Regex("(发消息|按住 ?说话|日程|会议|微文档)"),
        Regex(".{0,20}(撤回了一条消息|加入了群聊|退出了群聊)"),
        Regex("该消息类型暂不支持查看"),
    ),
)
