package ai.telterio.app.assistant.adapters

/**
 * 飞书专用适配器，基于 [StructuralChatAppAdapter]。
 */
class FeishuAdapter : StructuralChatAppAdapter(
    packageName = "com.ss.android.lark",
    displayName = "飞书",
    adapterVersion = "feishu@structural-1",
    ignoredTextPatterns = listOf(
        Regex("(输入消息|发送|表情|快捷回复)"),
        Regex(".{0,20}(撤回了一条消息|加入了群组)"),
    ),
)
