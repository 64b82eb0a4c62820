package ai.telterio.app.assistant.adapters

/**
 * QQ 的专用适配器，基于 [StructuralChatAppAdapter]。
 */
class QQAdapter : StructuralChatAppAdapter(
    packageName = "com.tencent.mobileqq",
    displayName = "QQ",
    adapterVersion = "qq@structural-1",
    ignoredTextPatterns = listOf(
        Regex("(发送|按住 ?说话|表情|图片|相机|红包)"),
        Regex(".{0,20}(撤回了一条消息|加入了本群|戳了戳.{0,20})"),
    ),
)
