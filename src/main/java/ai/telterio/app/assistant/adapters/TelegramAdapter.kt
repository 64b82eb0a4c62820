package ai.telterio.app.assistant.adapters

/**
 * Telegram adapter. The conversation screen is recognised by
 * `chat_list_view` for the message list and `chat_edit_text` for the
 * composer; inside each bubble the message body is `chat_message_text`
 * and reply quote text is `chat_reply_text`.
 */
class TelegramAdapter : ChatAppAdapter {
    override val packageName: String = "org.telegram.messenger"
    override val displayName: String = "Telegram"
    override val adapterVersion: String = "telegram@1"
    override val supportsInsert: Boolean = true

    override fun isConversationScreen(root: UiNode): Boolean =
        root.walk().any { it.viewIdName == CHAT_LIST_ID } &&
            root.walk().any { it.viewIdName == INPUT_FIELD_ID }

    override fun readSnapshot(root: UiNode): ContextSnapshot? {
        if (!isConversationScreen(root)) return null
        val chatList = root.walk()
            .firstOrNull { it.viewIdName == CHAT_LIST_ID }
            ?: return null
        // Bubbles without body text are dropped before the cap, and indices are renumbered 0..n-1
        // over what remains. For example, 25 text bubbles keep the last 20, indexed 0–19.
        val messages = chatList.children
            .mapNotNull { bubble -> bubble.readBubble() }
            .takeLast(MAX_MESSAGES)
            .mapIndexed { idx, m -> m.copy(order = idx) }
        // A conversation screen with no readable bubble yields null rather than an empty snapshot.
        if (messages.isEmpty()) return null
        return ContextSnapshot(
            sourceApp = packageName,
            adapterVersion = adapterVersion,
            messages = messages,
            inputDraft = findInputField(root)?.text?.takeIf { it.isNotBlank() },
        )
    }

    /**
     * Requiring isEditable skips a non-editable node that carries the same id.
     */
    override fun findInputField(root: UiNode): UiNode? =
        root.walk().firstOrNull { it.viewIdName == INPUT_FIELD_ID && it.isEditable }

    private fun UiNode.readBubble(): ChatMessage? {
        // The walk covers the whole bubble subtree, so the first matching node in pre-order wins.
        val text = walk()
            .firstOrNull { it.viewIdName == MESSAGE_TEXT_ID }
            ?.text?.trim()?.takeIf { it.isNotBlank() }
            ?: return null
        val replyText = walk()
            .firstOrNull { it.viewIdName == QUOTED_TEXT_ID }
            ?.text?.trim()?.takeIf { it.isNotBlank() }
        return ChatMessage(
            order = 0,
            sender = senderOf(this),
            text = text.take(MAX_TEXT_LENGTH),
            quotedText = replyText?.take(MAX_TEXT_LENGTH),
        )
    }

    private fun senderOf(bubble: UiNode): MessageSender {
        // A bubble is SELF if any descendant has the status id, or a content description
        // containing a marker as a whole word ("Read", not "ready"), ignoring case. Everything else
        // counts as CUSTOMER.
        val outgoing = bubble.walk().any {
            it.viewIdName == OUTGOING_STATUS_ID ||
                it.contentDescription?.let { desc ->
                    OUTGOING_DESCRIPTIONS.any { marker -> Regex("(?<![a-z])$marker(?![a-z])", RegexOption.IGNORE_CASE).containsMatchIn(desc) }
                } == true
        }
        return if (outgoing) MessageSender.SELF else MessageSender.CUSTOMER
    }

    private companion object {
        const val CHAT_LIST_ID = "chat_list_view"
        const val INPUT_FIELD_ID = "chat_edit_text"
        const val MESSAGE_TEXT_ID = "chat_message_text"
        const val QUOTED_TEXT_ID = "chat_reply_text"
        const val OUTGOING_STATUS_ID = "chat_message_status"
        const val MAX_MESSAGES = 20
        const val MAX_TEXT_LENGTH = 2000
        val OUTGOING_DESCRIPTIONS = listOf("Sent", "Delivered", "Read", "已发送", "已读")
    }
}
