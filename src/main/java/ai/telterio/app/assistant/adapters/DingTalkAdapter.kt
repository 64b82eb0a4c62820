package ai.telterio.app.assistant.adapters

/**
 * 钉钉的专用适配器，基于 [StructuralChatAppAdapter]。
 */
class DingTalkAdapter : StructuralChatAppAdapter(
    packageName = "com.alibaba.android.rimet",
    displayName = "钉钉",
    adapterVersion = "dingtalk@structural-1",
    ignoredTextPatterns = listOf(
        Regex("(发送|输入消息|已读|未读).{0,10}"),
        Regex(".{0,20}撤回了一条消息"),
        Regex("DING"),
    ),
)
