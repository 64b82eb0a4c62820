package ai.telterio.app.assistant.adapters

/**
 * 归一化后的消息单元。`order` 反映屏幕上由上到下的位置，保证上下文时序正确。
 */
data class ChatMessage(
    val order: Int,
    val sender: MessageSender,
    val text: String,
    /** 如果这条消息在引用另一条消息，被引用的那条消息内容（可选） */
    val quotedText: String? = null,
)
