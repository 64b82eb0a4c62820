/*
 * Contract for playing a file with finish and error callbacks, then releasing it.
 */
package ai.telterio.app.recorder

import java.io.File

interface PlaybackEngine {
    fun play(file: File, onFinished: () -> Unit, onError: () -> Unit)
    fun release()
}
