package ai.telterio.app.assistant.adapters

/**
 * 一个特定聊天产品（钉钉 / 抖音私信 / 飞书 …）的"眼睛"。适配器是【可插拔】的：
 * 新增支持只需新写一个实现。
 */
interface ChatAppAdapter {
    /** 适配器版本标识 */
    val adapterVersion: String

    /** 该适配器覆盖的 App 包名 */
    val packageName: String

    /** 人类可读名称，用于 UI 展示 */
    val displayName: String

    /** 该 App 的输入框是否支持文本回填 */
    val supportsInsert: Boolean

    /** 根节点是否处于可读取的 conversation 屏幕 */
    fun isConversationScreen(root: UiNode): Boolean

    /** 解析出消息上下文；非会话屏幕返回 null */
    fun readSnapshot(root: UiNode): ContextSnapshot?

    /** 找出输入框，供「写入草稿」回填 */
    fun findInputField(root: UiNode): UiNode?
}
