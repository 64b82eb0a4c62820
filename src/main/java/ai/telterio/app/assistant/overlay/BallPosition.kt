package ai.telterio.app.assistant.overlay

/** The bubble's window position in pixels. */
data class BallPosition(val x: Int, val y: Int)
