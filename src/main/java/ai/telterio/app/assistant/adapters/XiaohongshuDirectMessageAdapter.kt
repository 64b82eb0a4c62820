package ai.telterio.app.assistant.adapters

/**
 * Restricted to direct messages; patterns cover composer and social-action labels.
 */
class XiaohongshuDirectMessageAdapter : StructuralChatAppAdapter(
    packageName = "com.xingin.xhs",
    displayName = "小红书私信",
    adapterVersion = "xhs-dm@structural-1",
    directMessageOnly = true,
    ignoredTextPatterns = listOf(
        Regex("(发送消息|说点什么|评论|收藏|点赞|关注)"),
    ),
)
