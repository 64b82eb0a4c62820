/*
 * Plays the newest recorded segment with one engine at a time, refusing while recording or when
 * its file is missing or empty. Each start stops the tracked engine and builds a fresh one from
 * the factory, and completion, error or a thrown failure all end in releaseEngine.
 */
package ai.telterio.app.recorder

import java.io.File

class LocalAudioPlaybackController(
    private val engineFactory: () -> PlaybackEngine = { MediaPlayerPlaybackEngine() },
) {
    private var activeEngine: PlaybackEngine? = null

    fun playLatest(
        filesDir: File,
        latestSegment: AudioSegment?,
        isRecording: Boolean,
    ): PlaybackActionResult {
        if (isRecording) {
            return PlaybackActionResult.RecordingActive
        }
        val segment = latestSegment ?: return PlaybackActionResult.NoSegment
        val file = File(filesDir, segment.relativePath)
        if (!file.isFile || file.length() <= 0L) {
            return PlaybackActionResult.NoSegment
        }

        // Stopping first keeps two players from overlapping when playback is started again.
        stop()
        val engine = engineFactory()
        activeEngine = engine
        return try {
            engine.play(
                file = file,
                onFinished = { releaseEngine(engine) },
                onError = { releaseEngine(engine) },
            )
            PlaybackActionResult.Started
        } catch (_: Throwable) {
            releaseEngine(engine)
            PlaybackActionResult.Failed
        }
    }

    fun stop() {
        releaseEngine(activeEngine)
    }

    private fun releaseEngine(engine: PlaybackEngine?) {
        // A late callback from an older engine releases only that engine and leaves the newer
        // tracked one in place.
        if (activeEngine === engine) {
            activeEngine = null
        }
        engine?.release()
    }
}
