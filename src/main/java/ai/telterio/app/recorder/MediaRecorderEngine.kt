/*
 * Records microphone audio as mono 16 kHz AAC in an MPEG-4 file through Android MediaRecorder,
 * using the context constructor on Android 12 (S) and later.
 */
package ai.telterio.app.recorder

import android.content.Context
import android.media.MediaRecorder
import android.os.Build
import java.io.File
import java.io.IOException

class MediaRecorderEngine(private val context: Context) : RecorderEngine {
    private var mediaRecorder: MediaRecorder? = null

    @Throws(IOException::class)
    override fun start(outputFile: File) {
        // The recorder is stored before configuration so stopAndRelease can free it if a setup
        // call throws.
        val recorder = createRecorder().also {
            mediaRecorder = it
        }
        recorder.setAudioSource(MediaRecorder.AudioSource.MIC)
        recorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4)
        recorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC)
        recorder.setAudioSamplingRate(16_000)
        recorder.setAudioChannels(1)
        recorder.setOutputFile(outputFile.absolutePath)
        recorder.prepare()
        recorder.start()
    }

    override fun stopAndRelease() {
        val recorder = mediaRecorder ?: return
        // The field is cleared before stop and release runs in finally, so a throwing stop still
        // frees the recorder and a second call does nothing.
        mediaRecorder = null
        try {
            recorder.stop()
        } finally {
            recorder.release()
        }
    }

    private fun createRecorder(): MediaRecorder =
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            MediaRecorder(context)
        } else {
            @Suppress("DEPRECATION")
            MediaRecorder()
        }
}
