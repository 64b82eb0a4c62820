package ai.telterio.app.assistant.adapters

/**
 * Patterns cover composer controls, recall notices, and transfer, red-packet or nudge lines.
 */
class WeChatAdapter : StructuralChatAppAdapter(
    packageName = "com.tencent.mm",
    displayName = "微信",
    adapterVersion = "wechat@structural-1",
    ignoredTextPatterns = listOf(
        Regex("(发消息|按住 ?说话|语音输入|表情|更多功能按钮)"),
        Regex(".{0,20}撤回了一条消息"),
        Regex("(转账|收款|红包|拍了拍).{0,30}"),
    ),
)
