package ai.telterio.app.assistant.adapters

/**
 * Reads a chat screen from its structure alone, without view ids: the message list is the largest
 * scrollable node, its text leaves are the messages in screen order, and a bubble's side of the list
 * tells its sender (left is the other side, right is the user). The composer is the first editable
 * node.
 */
class StructuralChatReader(
    private val ignoredTextPatterns: List<Regex>,
    /** Also read nodes that carry only a content description (apps that draw text themselves). */
    private val includeContentDescriptions: Boolean,
) {
    fun findMessageList(root: UiNode): UiNode? =
        root.walk()
            .filter { it.isScrollable }
            .maxByOrNull { it.bounds.width.toLong() * it.bounds.height.toLong() }

    fun findInputField(root: UiNode): UiNode? = root.walk().firstOrNull { it.isEditable }

    /** Messages of the list, top to bottom; an empty list when there is no message list. */
    fun readMessages(root: UiNode): List<ChatMessage> {
        val list = findMessageList(root) ?: return emptyList()
        // Twice the centre lines, so odd widths need no rounding.
        val centre = list.bounds.left + list.bounds.right
        return list.walk()
            .filter { it.children.isEmpty() && !it.isEditable && !it.bounds.isEmpty }
            .mapNotNull { node -> textOf(node)?.let { node to it } }
            .filterNot { (_, text) -> isIgnored(text) }
            .sortedWith(compareBy({ it.first.bounds.top }, { it.first.bounds.left }))
            .mapIndexed { index, (node, text) ->
                val middle = node.bounds.left + node.bounds.right
                val sender = when {
                    middle < centre -> MessageSender.CUSTOMER
                    middle > centre -> MessageSender.SELF
                    else -> MessageSender.UNKNOWN
                }
                ChatMessage(order = index, sender = sender, text = text)
            }
            .toList()
    }

    fun isIgnored(text: String): Boolean = ignoredTextPatterns.any { it.matches(text) }

    private fun textOf(node: UiNode): String? =
        node.text?.trim()?.takeIf { it.isNotBlank() }
            ?: node.contentDescription?.trim()?.takeIf { includeContentDescriptions && it.isNotBlank() }

    companion object {
        /** Whole-text noise found in most chat apps: clock times, dates, send and read marks. */
        val DEFAULT_IGNORED_PATTERNS: List<Regex> = listOf(
            Regex("(上午|下午|晚上|凌晨|昨天|今天|星期.|周.)?\\s*\\d{1,2}:\\d{2}(\\s*[AaPp][Mm])?"),
            Regex("(\\d{4}[/.-]\\d{1,2}[/.-]\\d{1,2}|\\d{4}年\\d{1,2}月\\d{1,2}日)(\\s+\\d{1,2}:\\d{2})?"),
            Regex("\\d{1,2}月\\d{1,2}日.{0,10}"),
            Regex("发送|Send|已读|未读|Read|Sent|Delivered"),
        )
    }
}
