/*
 * Drives TelterioRecorderBridge through AppHarness with the arguments JS would pass, against a
 * StandInServer on a free local port. Before each test, setup registers a pass-through AAC
 * decoder, launches MainActivity and configures the bridge with the server's URL and cookie sid=1.
 * The Microphone shadow makes every stopped take contain MIC and registers that file with the
 * media extractor and player, so decoding and playback work without real codecs. The record helper
 * captures one segment; newRecording makes the server create a recording through a transcript
 * batch, giving the upload tests an id to target. The server is stopped after each test.
 */
package ai.telterio.app.recorder

import ai.telterio.app.AppHarness
import ai.telterio.app.MainActivity
import android.Manifest.permission.RECORD_AUDIO
import android.media.MediaFormat
import android.media.MediaPlayer
import android.media.MediaRecorder
import com.facebook.react.bridge.JavaOnlyMap
import com.facebook.react.bridge.PromiseImpl
import com.facebook.react.bridge.ReadableArray
import com.facebook.react.bridge.ReadableMap
import java.io.File
import java.net.URL
import java.nio.ByteBuffer
import java.nio.ByteOrder
import kotlin.math.PI
import kotlin.math.sin
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowMediaCodec
import org.robolectric.shadows.ShadowMediaExtractor
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.ShadowMediaRecorder
import org.robolectric.shadows.util.DataSource
import standin.server.StandInServer

/** TelterioRecorderBridge as the host created it, called as JS calls it. */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [RecorderJobsTest.Microphone::class])
class RecorderJobsTest {
    /** The device's microphone and media stack: a take holds [MIC], which the extractor and player then know. */
    @Implements(MediaRecorder::class)
    class Microphone : ShadowMediaRecorder() {
        @Implementation
        override fun stop() {
            // The base stop runs first; then the take's file holds MIC and the extractor and
            // player can open it by its path.
            super.stop()
            File(outputPath).writeBytes(MIC)
            val source = DataSource.toDataSource(outputPath)
            // An AAC track at 16 kHz mono whose samples are MIC itself, matching the decoder that
            // passes input through.
            ShadowMediaExtractor.addTrack(source, MediaFormat.createAudioFormat(AAC, 16_000, 1), MIC)
            // 500 ms duration, matching MIC's half second, with no preparation delay.
            ShadowMediaPlayer.addMediaInfo(source, ShadowMediaPlayer.MediaInfo(500, 0))
        }
    }

    /**
     * Port 0 lets the system choose a free port; baseUrl reports it.
     */
    private val server = StandInServer(0).start()
    private lateinit var activity: ActivityController<MainActivity>
    /**
     * A getter, so it reads the application created by launch rather than one that existed at
     * construction.
     */
    private val files get() = AppHarness.app.filesDir

    /**
     * Input and output buffers of 32,768 bytes each hold MIC's 16,000 bytes in one pass.
     */
    @Before
    fun launchAndSignIn() {
        // The device's AAC decoder; the "compressed" track is 16-bit PCM it passes through.
        ShadowMediaCodec.addDecoder(AAC, ShadowMediaCodec.CodecConfig(32_768, 32_768) { input, output -> output.put(input) })
        activity = AppHarness.launch()
        call("configure", JavaOnlyMap.of("serverBaseURL" to server.baseUrl, "sessionCookie" to "sid=1"))
    }

    @After
    fun stopServer() = server.stop()

    private fun call(method: String, vararg args: Any?): PromiseImpl = AppHarness.call("TelterioRecorderBridge", method, *args)

    /**
     * For bridge methods that resolve with a map, converted to a plain map for comparison.
     */
    private fun map(method: String, vararg args: Any?) = (call(method, *args).value as ReadableMap).toHashMap()

    private fun segments() = (call("listSegments").value as ReadableArray).toArrayList().map { (it as ReadableMap).toHashMap() }

    /**
     * Relies on listSegments being oldest first, which listSegmentsCombinesStatusWithTranscripts
     * checks.
     */
    private fun record(): String {
        shadowOf(AppHarness.app).grantPermissions(RECORD_AUDIO)
        call("startRecording")
        call("stopRecording")
        return segments().last()["id"] as String
    }

    /**
     * The server answers one transcript batch by creating a recording; the test fails here if no
     * id comes back.
     */
    private fun newRecording() = recordingIdOrNull(
        TranscriptBatchUploadClient(URL("${server.baseUrl}/api/mobile/transcript-batches"), "sid=1").upload(listOf(AsrTextResult("s", "t"))),
    )!!

    @Test
    fun configureChangesOnlyPresentKeys() {
        val segment = record()
        val recording = newRecording()
        call("configure", JavaOnlyMap.of("serverBaseURL" to " ${server.baseUrl}/ ", "sessionCookie" to null))
        assertEquals("E_UNAUTHENTICATED", call("uploadSegmentAudio", segment, recording).code)
        call("configure", JavaOnlyMap.of("sessionCookie" to " sid=2 "))
        assertNull(call("uploadSegmentAudio", segment, recording).code)
        assertArrayEquals(MIC, server.recordings.getValue(recording).audio)
    }

    @Test
    fun getStatusReportsRecorderPermissionAndModel() {
        // With permission denied the status is all defaults. Once recording has started,
        // isRecording and hasRecordPermission both turn true.
        shadowOf(AppHarness.app).denyPermissions(RECORD_AUDIO)
        assertEquals(
            mapOf("supported" to true, "platform" to "android", "isRecording" to false, "hasRecordPermission" to false, "asrModelReady" to true),
            map("getStatus"),
        )
        shadowOf(AppHarness.app).grantPermissions(RECORD_AUDIO)
        call("startRecording")
        assertEquals(listOf(true, true), map("getStatus").let { listOf(it["isRecording"], it["hasRecordPermission"]) })
    }

    @Test
    fun startAndStopRecordingQueuesTheSegment() {
        shadowOf(AppHarness.app).denyPermissions(RECORD_AUDIO)
        assertEquals("Microphone permission is required.", map("startRecording")["message"])
        assertEquals(listOf(RECORD_AUDIO), shadowOf(activity.get()).lastRequestedPermission.requestedPermissions.toList())
        shadowOf(AppHarness.app).grantPermissions(RECORD_AUDIO)
        assertEquals("Recording started.", map("startRecording")["message"])
        assertEquals("Recording is already active.", map("startRecording")["message"])
        assertEquals("Recording stopped.", map("stopRecording")["message"])
        assertEquals("No active recording.", map("stopRecording")["message"])
        val segment = segments().single()
        assertEquals(listOf("${segment["id"]}.m4a", MIC.size.toDouble(), "captured_local"), listOf(segment["fileName"], segment["byteSize"], segment["status"]))
    }

    @Test
    fun listSegmentsCombinesStatusWithTranscripts() {
        val first = record()
        val second = record()
        call("linkSegmentToRecording", second, "rec-7")
        call("transcribeSegment", second)
        val listed = segments()
        assertEquals(listOf(first, second), listed.map { it["id"] })
        assertEquals(listOf("captured_local", "transcribed"), listed.map { it["status"] })
        assertEquals(listOf(null, "rec-7"), listed.map { it["remoteRecordingId"] })
    }

    @Test
    fun playSegmentPlaysAStoredSegmentWhileIdle() {
        assertEquals("E_NO_SEGMENT", call("playSegment", "none").code)
        val segment = record()
        call("startRecording")
        assertEquals("E_RECORDING_ACTIVE", call("playSegment", segment).code)
        call("stopRecording")
        var player: MediaPlayer? = null
        ShadowMediaPlayer.setCreateListener { created, _ -> player = created }
        assertNull(call("playSegment", segment).code)
        assertTrue(player!!.isPlaying)
    }

    @Test
    fun transcribeSegmentInstallsTheBundledModelAndStoresText() {
        val segment = record()
        val modelDir = File(files, "asr_models/${LocalAsrModelFiles.modelDirName}")
        // A directory where the model file goes: the install from assets fails.
        File(modelDir, LocalAsrModelFiles.modelFileName).mkdirs()
        assertEquals("E_ASR_MODEL_MISSING", call("transcribeSegment", segment).code)
        modelDir.deleteRecursively()
        assertEquals("E_NO_SEGMENT", call("transcribeSegment", "none").code)
        val text = (call("transcribeSegment", segment).value as ReadableMap).getString("text")!!
        assertTrue(text.isNotBlank() && LocalAsrModelFiles(modelDir).isReady)
        assertEquals(listOf(AsrTextResult(segment, text)), AsrTextQueue(File(files, "asr-text-queue.tsv")).loadAll().map { it.copy(queuedAtEpochMs = 0, uploadId = "") })
    }

    @Test
    fun linkSegmentToRecordingChecksIds() {
        val segment = record()
        assertEquals("E_INVALID_ARGUMENT", call("linkSegmentToRecording", segment, " ").code)
        assertEquals("E_NO_SEGMENT", call("linkSegmentToRecording", "other", "rec-7").code)
        assertNull(call("linkSegmentToRecording", segment, "rec-7").code)
        assertEquals("rec-7", segments().single()["remoteRecordingId"])
    }

    @Test
    fun uploadSegmentAudioPutsTheFile() {
        assertEquals("E_NO_SEGMENT", call("uploadSegmentAudio", "none", "rec-1").code)
        val segment = record()
        val recording = newRecording()
        val unknown = call("uploadSegmentAudio", segment, "rec-404")
        assertEquals("E_AUDIO_UPLOAD_FAILED", unknown.code)
        assertTrue(unknown.message!!.contains("unknown recording rec-404"))
        assertNull(call("uploadSegmentAudio", segment, recording).code)
        assertArrayEquals(MIC, server.recordings.getValue(recording).audio)
        assertEquals("audio/mp4", server.recordings.getValue(recording).audioContentType)
    }

    @Test
    fun transcribeAndUploadSegmentMarksUploadedAfterTranscriptAndAudio() {
        val segment = record()
        val recording = newRecording()
        assertEquals("E_TRANSCRIPT_UPLOAD_FAILED", call("transcribeAndUploadSegment", segment, "rec-404").code)
        assertEquals("transcribed", segments().single()["status"])
        val done = map("transcribeAndUploadSegment", segment, recording)
        assertEquals(true, done["uploaded"])
        assertTrue(server.recordings.getValue(recording).transcripts.last().contains("\"asr_text\":\"${done["text"]}\""))
        assertArrayEquals(MIC, server.recordings.getValue(recording).audio)
        assertEquals("uploaded", segments().single()["status"])
    }

    @Test
    fun uploadPendingTranscriptsSendsBatchThenAudio() {
        assertEquals(mapOf("uploaded" to 0, "message" to "No pending local transcripts."), map("uploadPendingTranscripts"))
        call("transcribeSegment", record())
        call("configure", JavaOnlyMap.of("sessionCookie" to ""))
        assertEquals("Sign in before uploading transcripts.", map("uploadPendingTranscripts")["message"])
        call("configure", JavaOnlyMap.of("sessionCookie" to "sid=1"))
        val result = map("uploadPendingTranscripts")
        assertEquals(listOf(1, 200), listOf(result["uploaded"], result["statusCode"]))
        assertArrayEquals(MIC, server.recordings.values.single().audio)
        assertEquals("uploaded", segments().single()["status"])
        assertEquals("No pending local transcripts.", map("uploadPendingTranscripts")["message"])
    }

    @Test
    fun clearCacheRemovesUploadedTranscriptsOrEverything() {
        call("transcribeSegment", record())
        call("uploadPendingTranscripts")
        call("transcribeSegment", record())
        call("startRecording")
        assertEquals("E_RECORDING_ACTIVE", call("clearCache", "uploaded").code)
        call("stopRecording")
        call("clearCache", "uploaded")
        assertEquals(listOf("captured_local", "transcribed", "captured_local"), segments().map { it["status"] })
        call("clearCache", "all")
        assertEquals(emptyList<Any>(), segments())
        assertTrue(!File(files, "audio_segments").exists() && !File(files, "asr-text-queue.tsv").exists())
    }

    @Test
    fun hostDestroyStopsPlaybackAndDiscardsTheRecording() {
        val segment = record()
        var player: MediaPlayer? = null
        ShadowMediaPlayer.setCreateListener { created, _ -> player = created }
        call("playSegment", segment)
        call("startRecording")
        activity.pause().stop().destroy()
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(player).state)
        assertEquals(false, map("getStatus")["isRecording"])
        assertEquals(listOf(segment), segments().map { it["id"] })
        assertEquals(listOf("$segment.m4a"), File(files, "audio_segments").list()!!.toList())
    }

    companion object {
        private const val AAC = MediaFormat.MIMETYPE_AUDIO_AAC

        /** Half a second of a 1 kHz tone, 16-bit little-endian mono at 16 kHz. */
        val MIC: ByteArray = ByteBuffer.allocate(16_000).order(ByteOrder.LITTLE_ENDIAN).apply {
            // 8,000 samples of 2 bytes fill the 16,000-byte buffer. At 16 kHz a 1 kHz tone takes
            // 16 samples per cycle, with peaks of 12,000.
            repeat(8_000) { putShort((sin(2 * PI * 1_000 * it / 16_000) * 12_000).toInt().toShort()) }
        }.array()
    }
}
