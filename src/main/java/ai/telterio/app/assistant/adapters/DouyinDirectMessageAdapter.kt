package ai.telterio.app.assistant.adapters

/**
 * 抖音私信的专用适配器，基于 [StructuralChatAppAdapter]。
 */
class DouyinDirectMessageAdapter : StructuralChatAppAdapter(
    packageName = "com.ss.android.ugc.aweme",
    displayName = "抖音私信",
    adapterVersion = "douyin-dm@structural-1",
    ignoredTextPatterns = listOf(
        Regex("(发送消息|说点什么|评论|点赞|分享|关注)"),
        Regex("对方开启了.{0,20}"),
    ),
    includeContentDescriptions = true,
)
