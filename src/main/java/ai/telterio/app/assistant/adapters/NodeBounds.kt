package ai.telterio.app.assistant.adapters

/** A node's rectangle in screen coordinates. */
data class NodeBounds(
    val left: Int = 0,
    val top: Int = 0,
    val right: Int = 0,
    val bottom: Int = 0,
) {
    val width: Int get() = right - left
    val height: Int get() = bottom - top

    /** True when the rectangle has no area. */
    val isEmpty: Boolean get() = width <= 0 || height <= 0
}
