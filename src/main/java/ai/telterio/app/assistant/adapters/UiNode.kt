package ai.telterio.app.assistant.adapters

/**
 * Immutable node of a UI tree, consumed by chat app adapters.
 * Adapters look for things they recognise (a view id, a known content
 * description) and ignore the rest.
 */
data class UiNode(
    val viewId: String? = null,
    val className: String? = null,
    val text: String? = null,
    val contentDescription: String? = null,
    val isEditable: Boolean = false,
    val isScrollable: Boolean = false,
    val bounds: NodeBounds = NodeBounds(),
    val children: List<UiNode> = emptyList(),
    val handle: Any? = null,
) {
    /** Depth-first, pre-order traversal starting with this node. */
    fun walk(): Sequence<UiNode> = sequence {
        // Pre-order puts a node before its children, so firstOrNull finds the outermost match. The
        // sequence is lazy, so any and firstOrNull stop early.
        yield(this@UiNode)
        for (child in children) yieldAll(child.walk())
    }

    /**
     * Keeps the part after the last '/', so "pkg:id/chat_edit_text" becomes "chat_edit_text". A
     * blank result gives null.
     */
    val viewIdName: String?
        get() = viewId?.substringAfterLast('/')?.takeIf { it.isNotBlank() }

    /** First non-blank of [text] or [contentDescription]. */
    val visibleText: String?
        get() = text?.trim()?.takeIf { it.isNotBlank() }
            ?: contentDescription?.trim()?.takeIf { it.isNotBlank() }
}
