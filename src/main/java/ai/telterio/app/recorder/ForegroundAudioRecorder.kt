/*
 * Records one audio segment at a time into an app-private folder. start builds the output file and
 * engine and keeps them as the single active recording, which stop or stopForForegroundExit must
 * clear before another start can succeed. stop appends the finished segment to the queue, while
 * stopForForegroundExit throws the audio away, and any engine failure deletes the file and returns
 * Failed.
 */
package ai.telterio.app.recorder

import java.io.File
import java.util.UUID

class ForegroundAudioRecorder(
    private val filesDir: File,
    private val queue: AudioSegmentQueue,
    private val clock: () -> Long = { System.currentTimeMillis() },
    private val idFactory: () -> String = { UUID.randomUUID().toString() },
    private val recorderFactory: () -> RecorderEngine,
) {
    // Non-null exactly while a recording is running; its presence is what blocks a second start.
    private var activeRecording: ActiveRecording? = null

    fun start(hasRecordAudioPermission: Boolean): RecordingActionResult {
        if (!hasRecordAudioPermission) return RecordingActionResult.PermissionDenied
        if (activeRecording != null) return RecordingActionResult.AlreadyRecording

        val startedAt = clock()
        val id = idFactory()
        val fileName = "$id.m4a"
        val relativePath = "$AUDIO_SEGMENTS_DIR/$fileName"
        // Creates the segment folder on first use; the id gives each recording its own file name.
        val outputFile = File(File(filesDir, AUDIO_SEGMENTS_DIR).apply { mkdirs() }, fileName)
        val recorder = recorderFactory()
        return try {
            recorder.start(outputFile)
            activeRecording = ActiveRecording(
                id = id,
                fileName = fileName,
                relativePath = relativePath,
                outputFile = outputFile,
                startedAtEpochMs = startedAt,
                engine = recorder,
            )
            RecordingActionResult.Started
        } catch (_: Throwable) {
            cleanupFailedStart(recorder, outputFile)
            RecordingActionResult.Failed
        }
    }

    fun stop(): RecordingActionResult {
        val active = activeRecording ?: return RecordingActionResult.NoActiveRecording
        // Cleared before stopping, so even a failing engine or queue leaves the recorder ready to
        // start again.
        activeRecording = null
        val stoppedAt = clock()
        return try {
            active.engine.stopAndRelease()
            val segment = AudioSegment(
                id = active.id,
                fileName = active.fileName,
                relativePath = active.relativePath,
                startedAtEpochMs = active.startedAtEpochMs,
                stoppedAtEpochMs = stoppedAt,
                durationMs = stoppedAt - active.startedAtEpochMs,
                byteSize = active.outputFile.length(),
                status = AudioSegment.CAPTURED_LOCAL_STATUS,
            )
            queue.append(segment)
            RecordingActionResult.Stopped
        } catch (_: Throwable) {
            // A failure while stopping the engine or appending to the queue removes the audio
            // file.
            active.outputFile.delete()
            RecordingActionResult.Failed
        }
    }

    fun stopForForegroundExit(): RecordingActionResult {
        val active = activeRecording ?: return RecordingActionResult.NoActiveRecording
        activeRecording = null
        return try {
            active.engine.stopAndRelease()
            // The audio is deleted on success too, so nothing reaches the queue.
            active.outputFile.delete()
            RecordingActionResult.Stopped
        } catch (_: Throwable) {
            active.outputFile.delete()
            RecordingActionResult.Failed
        }
    }

    fun isRecording(): Boolean = activeRecording != null

    fun loadSegments(): List<AudioSegment> = queue.loadAll()

    // Release errors are swallowed so the start still reports Failed, and the file is deleted
    // either way.
    private fun cleanupFailedStart(recorder: RecorderEngine, outputFile: File) {
        try {
            recorder.stopAndRelease()
        } catch (_: Throwable) {
        } finally {
            outputFile.delete()
        }
    }

    companion object {
        const val AUDIO_SEGMENTS_DIR = "audio_segments"
    }

    private data class ActiveRecording(
        val id: String,
        val fileName: String,
        val relativePath: String,
        val outputFile: File,
        val startedAtEpochMs: Long,
        val engine: RecorderEngine,
    )
}
