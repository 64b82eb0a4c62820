/*
 * Lazily builds one process-wide audio recorder, wired to a segment queue file in app storage,
 * service shutdown and a timed stop. The timed stop posts to the main looper under a partial wake
 * lock and returns a function that cancels both.
 */
package ai.telterio.app.recorder

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.os.PowerManager
import java.io.File

object RecorderSession {
    const val QUEUE_FILE_NAME = "audio-segment-queue.jsonl"

    private var recorder: ForegroundAudioRecorder? = null

    @Synchronized
    fun get(context: Context): ForegroundAudioRecorder {
        val appContext = context.applicationContext
        // After the first call, every caller gets the cached recorder and the context argument
        // goes unused.
        recorder?.let { return it }

        val storageDir = appContext.filesDir
        val queue = AudioSegmentQueue(File(storageDir, QUEUE_FILE_NAME))

        return ForegroundAudioRecorder(
            storageDir = storageDir,
            queue = queue,
            scheduleStop = { delayMillis, stopAction -> scheduleStop(appContext, delayMillis, stopAction) },
            stopService = { RecordingForegroundService.stop(appContext) },
            engineFactory = { MediaRecorderEngine(appContext) },
        ).also { recorder = it }
    }

    private fun scheduleStop(context: Context, delayMillis: Long, stopAction: () -> Unit): () -> Unit {
        val handler = Handler(Looper.getMainLooper())
        val stopRunnable = Runnable { stopAction() }
        val powerManager = context.getSystemService(PowerManager::class.java)
        val wakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "Telterio:RecordingDeadline")
            .apply {
                // Not reference-counted, so a single release frees the lock.
                setReferenceCounted(false)
                // The timeout is the delay plus five seconds, so a 60000 ms delay holds the lock
                // for at most 65000 ms even if cancel never runs.
                acquire(delayMillis + 5000L)
            }

        handler.postDelayed(stopRunnable, delayMillis)

        return {
            handler.removeCallbacks(stopRunnable)
            if (wakeLock.isHeld) {
                wakeLock.release()
            }
        }
    }
}
