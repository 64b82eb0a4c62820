package ai.telterio.app.assistant.overlay

/**
 * Per-package persistence of the last dropped ball coordinates.
 *
 * The store takes its persistence and fallback position as ports so it
 * is testable without Context.
 */
class BallPositionStore(
    private val readRaw: (String) -> String?,
    private val writeRaw: (String, String) -> Unit,
    private val defaultPosition: BallPosition,
) {
    /** Last saved position for [packageName]; defaultPosition if unknown. */
    fun positionFor(packageName: String): BallPosition {
        // Any unreadable entry returns defaultPosition instead of throwing: a missing key, the
        // wrong field count ("1,2,3"), or a non-integer field ("12,abc").
        val raw = readRaw(keyFor(packageName)) ?: return defaultPosition
        val parts = raw.split(',')
        if (parts.size != 2) return defaultPosition
        val x = parts[0].toIntOrNull() ?: return defaultPosition
        val y = parts[1].toIntOrNull() ?: return defaultPosition
        return BallPosition(x, y)
    }

    fun remember(packageName: String, position: BallPosition) {
        // The position is saved as "x,y", so (40, -8) becomes "40,-8", the form positionFor parses
        // back.
        writeRaw(keyFor(packageName), "${position.x},${position.y}")
    }

    private fun keyFor(packageName: String): String = "$KEY_PREFIX$packageName"

    companion object {
        const val KEY_PREFIX: String = "assistant_ball_pos_"
    }
}
