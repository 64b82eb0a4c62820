/*
 * Plain JUnit tests of the helpers behind the bridge's jobs, run without Android: URL normalising,
 * the two on-disk queues, batching upload results, the upload clients, segment status and
 * resampling. Queue and client tests work on files in a TemporaryFolder that JUnit deletes after
 * each test. The client test starts its own StandInServer and stops it partway through, so the
 * later upload meets a closed port.
 */
package ai.telterio.app.recorder

import java.io.File
import java.net.URL
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import standin.server.StandInServer

/** The rules TelterioRecorderBridge's jobs rest on. */
class RecorderRulesTest {
    @get:Rule
    val temp = TemporaryFolder()

    @Test
    fun normalizeServerBaseUrlFallsBackToTheDefault() {
        // Null, blank, scheme-less, the API.cloud-relay host and plain http all fall back to the
        // default. A padded https URL is only trimmed.
        listOf(null, "  ", "localhost:9433", "https://API.cloud-relay.example/x", "http://203.0.113.11:80").forEach {
            assertEquals(it, DEFAULT_SERVER_BASE_URL, normalizeServerBaseUrl(it))
        }
        assertEquals("https://telterio.example:9433/", normalizeServerBaseUrl(" https://telterio.example:9433/ "))
    }

    @Test
    fun asrTextQueueEscapesFieldsAndMarksOnlyGivenIds() {
        val file = temp.newFile()
        val queue = AsrTextQueue(file)
        // The text holds a tab, a newline and literal backslashes, and the recording id holds a
        // tab, so each field must survive escaping. A raw two-field line is read with defaults,
        // while the one-field line is dropped.
        val tricky = AsrTextResult("s1", "a\tb\nc\\n\\", queuedAtEpochMs = 5, uploadId = "u1", remoteRecordingId = "rec\t1")
        queue.append(tricky)
        file.appendText("s2\tolder line\nbroken\n")
        assertEquals(listOf(tricky, AsrTextResult("s2", "older line")), queue.loadAll())

        // The unknown id is ignored; only s1 is marked.
        queue.markUploaded(setOf("s1", "unknown"))
        assertEquals(listOf(true, false), queue.loadAll().map { it.uploaded })
        assertEquals(listOf("s2"), queue.loadPending().map { it.segmentId })
        queue.removeUploaded()
        assertEquals(listOf("s2"), queue.loadAll().map { it.segmentId })
    }

    @Test
    fun audioSegmentQueueParsesLinesAndLinksOneSegment() {
        // The q folder does not exist yet; append creates it.
        val file = File(temp.root, "q/segments.jsonl")
        val queue = AudioSegmentQueue(file)
        val quoted = AudioSegment("a", "say \"hi\"\\.m4a", "audio_segments/a.m4a", 1, 4, 3, 10, "captured_local")
        queue.append(quoted)
        // A line with a negative duration is skipped, and so is the blank line, so only the two
        // valid segments load.
        file.appendText("{\"id\":\"bad\",\"durationMs\":-1}\n\n")
        queue.append(quoted.copy(id = "b"))
        assertEquals(listOf(quoted, quoted.copy(id = "b")), queue.loadAll())

        val before = file.readText()
        // An unknown id reports false and leaves the file byte for byte as it was.
        assertFalse(queue.linkToRemoteRecording("none", "rec-1"))
        assertEquals(before, file.readText())
        assertTrue(queue.linkToRemoteRecording("b", "rec-1"))
        assertEquals(listOf(null, "rec-1"), queue.loadAll().map { it.remoteRecordingId })
    }

    @Test
    fun processPendingTranscriptUploadsReportsOnly2xxIds() {
        val replies = mapOf(
            "a" to TranscriptBatchUploadResult.Completed(200, "{}"),
            "b" to TranscriptBatchUploadResult.Completed(500, "boom"),
            "c" to TranscriptBatchUploadResult.Failed("offline"),
            "d" to TranscriptBatchUploadResult.Completed(201, "{}"),
        )
        // Only 200 and 201 count as uploaded. With this mix the reported status is the 500, whose
        // body appears in the message.
        val mixed = processPendingTranscriptUploads(replies.keys.map { AsrTextResult(it, "t") }) { replies.getValue(it.segmentId) }
        assertEquals(setOf("a", "d"), mixed.uploadedSegmentIds)
        assertEquals(500, mixed.statusCode)
        assertTrue(mixed.message, mixed.message.contains("boom"))

        // A transport failure gives no ids and no status. A lone 201 is reported as 201.
        val offline = processPendingTranscriptUploads(listOf(AsrTextResult("c", "t"))) { replies.getValue("c") }
        assertEquals(listOf(emptySet<String>(), null), listOf(offline.uploadedSegmentIds, offline.statusCode))
        assertEquals(201, processPendingTranscriptUploads(listOf(AsrTextResult("d", "t"))) { replies.getValue("d") }.statusCode)
    }

    @Test
    fun uploadClientsReportStatusBodyAndFailures() {
        val server = StandInServer(0).start()
        val batches = URL("${server.baseUrl}/api/mobile/transcript-batches")
        val transcript = listOf(AsrTextResult("s", "t"))
        fun audioClient(cookie: String) = MobileRecordingAudioUploadClient({ URL("${server.baseUrl}/api/mobile/recordings/$it/audio") }, cookie)

        // A good batch gets 201 and a recording id. Without a cookie the server answers 401 with
        // no id, and an empty list is never sent.
        val created = TranscriptBatchUploadClient(batches, "sid=1").upload(transcript)
        val recordingId = recordingIdOrNull(created)!!
        assertEquals(201, (created as TranscriptBatchUploadResult.Completed).statusCode)
        val signedOut = TranscriptBatchUploadClient(batches, "").upload(transcript) as TranscriptBatchUploadResult.Completed
        assertEquals(401, signedOut.statusCode)
        assertTrue(signedOut.failureMessage().contains("sign in required"))
        assertNull(recordingIdOrNull(signedOut))
        assertSame(TranscriptBatchUploadResult.Empty, TranscriptBatchUploadClient(batches, "sid=1").upload(emptyList()))

        assertEquals(
            TranscriptBatchUploadResult.Failed("Local audio file is unavailable."),
            audioClient("sid=1").upload(recordingId, File(temp.root, "missing.m4a")),
        )
        server.stop()
        val down = TranscriptBatchUploadClient(batches, "sid=1").upload(transcript)
        assertTrue(down.failureMessage(), down.failureMessage().startsWith("Transcript upload failed: "))

        // A blank body leaves only the status in the message.
        assertEquals("Server returned HTTP 502.", TranscriptBatchUploadResult.Completed(502, " ").failureMessage())
        // Bad JSON, a missing or null id and a blank id each give null.
        listOf("not json", "{\"data\":{}}", "{\"data\":{\"recordingId\":null}}", "{\"data\":{\"recordingId\":\" \"}}").forEach {
            assertNull(it, recordingIdOrNull(TranscriptBatchUploadResult.Completed(200, it)))
        }
    }

    @Test
    fun segmentStatusCombinesStoredTranscripts() {
        val pending = AsrTextResult("s", "t")
        val uploaded = pending.copy(uploaded = true)
        // No entry for the segment keeps the stored status. Any pending entry makes it
        // transcribed, and only all-uploaded entries make it uploaded.
        assertEquals("captured_local", LocalRecordingSegmentStatusResolver.resolve("s", "captured_local", listOf(uploaded.copy(segmentId = "x"))))
        assertEquals("transcribed", LocalRecordingSegmentStatusResolver.resolve("s", "captured_local", listOf(uploaded, pending)))
        assertEquals("uploaded", LocalRecordingSegmentStatusResolver.resolve("s", "captured_local", listOf(uploaded, uploaded)))
    }

    @Test
    fun resampleToInterpolatesLinearly() {
        val audio = DecodedAudio(floatArrayOf(0f, 1f, 2f, 3f), 32_000)
        // The same rate returns the same array. Halving 32 kHz keeps every other sample, 0 and 2.
        // Doubling from 8 kHz interpolates midpoints, and the last output repeats the last input.
        assertSame(audio.samples, audio.resampleTo(32_000))
        assertArrayEquals(floatArrayOf(0f, 2f), audio.resampleTo(16_000), 0f)
        assertArrayEquals(floatArrayOf(0f, 0.5f, 1f, 1f), DecodedAudio(floatArrayOf(0f, 1f), 8_000).resampleTo(16_000), 0f)
    }
}
