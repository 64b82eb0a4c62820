/*
 * Wraps Android MediaPlayer as a playback engine: play prepares and starts the file synchronously
 * and forwards completion and errors to the callbacks, and release frees the player.
 */
package ai.telterio.app.recorder

import android.media.MediaPlayer
import java.io.File
import java.io.IOException

internal class MediaPlayerPlaybackEngine : PlaybackEngine {
    private var mediaPlayer: MediaPlayer? = null

    @Throws(IOException::class)
    override fun play(
        file: File,
        onFinished: () -> Unit,
        onError: () -> Unit,
    ) {
        // Stored before setup so release can still free the player if setDataSource or prepare
        // throws.
        val player = MediaPlayer().also {
            mediaPlayer = it
        }
        player.setDataSource(file.absolutePath)
        player.setOnCompletionListener {
            onFinished()
        }
        player.setOnErrorListener { _, _, _ ->
            onError()
            // Returning true marks the error as handled, so MediaPlayer does not also call the
            // completion listener.
            true
        }
        player.prepare()
        player.start()
    }

    override fun release() {
        mediaPlayer?.release()
        mediaPlayer = null
    }
}
