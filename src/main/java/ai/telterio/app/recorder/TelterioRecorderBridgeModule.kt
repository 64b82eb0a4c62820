/*
 * Exposes local recording, playback, on-device transcription, upload and cache clearing to React
 * Native, and each call answers through its promise. Cheap checks (recording active, sign-in,
 * segment lookup) run on the calling thread, while transcription and HTTP uploads run on a new
 * Thread that settles the promise. configure sets the server base URL and session cookie that
 * every upload reads, so it must run with a cookie before any upload method. Uploads send a
 * transcript and then the segment's audio for a remote recording id. Transcripts are marked
 * uploaded in the local queue only after 2xx replies.
 */
package ai.telterio.app.recorder

import android.Manifest
import android.content.pm.PackageManager
import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.LifecycleEventListener
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod
import com.facebook.react.bridge.ReadableMap
import com.facebook.react.bridge.WritableArray
import com.facebook.react.bridge.WritableMap
import java.io.File
import java.net.URL
import org.json.JSONObject

/**
 * Used both as the starting server URL and as the fallback for blank, unparseable or replaced
 * URLs.
 */
internal const val DEFAULT_SERVER_BASE_URL = "http://localhost:9433"

// URLs pointing at these legacy relay hosts are replaced by the default server.
private val legacyCloudRelayHosts = setOf("203.0.113.11", "api.cloud-relay.example")

internal fun normalizeServerBaseUrl(value: String?): String {
    val trimmed = value?.trim().orEmpty()
    if (trimmed.isBlank()) {
        return DEFAULT_SERVER_BASE_URL
    }
    return runCatching {
        val host = URL(trimmed).host.lowercase()
        if (legacyCloudRelayHosts.contains(host)) DEFAULT_SERVER_BASE_URL else trimmed
    }.getOrDefault(DEFAULT_SERVER_BASE_URL)
}

/**
 * A Completed result yields its body verbatim, or a status line when the body is blank. For
 * example, 503 with no body gives Server returned HTTP 503.
 */
internal fun TranscriptBatchUploadResult.failureMessage(): String = when (this) {
    is TranscriptBatchUploadResult.Completed -> body.ifBlank { "Server returned HTTP $statusCode." }
    TranscriptBatchUploadResult.Empty -> "Transcript upload did not include any content."
    is TranscriptBatchUploadResult.Failed -> message
}

/**
 * Uploads each pending transcript on its own and keeps going after a failure. Only transcripts
 * whose upload ends in a 2xx Completed result are reported as uploaded. The status code and
 * message come from the first failure, or from the last success when none failed.
 */
internal fun processPendingTranscriptUploads(
    pending: List<AsrTextResult>,
    uploadTranscript: (AsrTextResult) -> TranscriptBatchUploadResult,
): PendingTranscriptUploadSummary {
    // Ordered set: duplicate segment ids count once, so the uploaded count can be lower than the
    // number of successful calls.
    val uploadedSegmentIds = linkedSetOf<String>()
    var firstFailure: TranscriptBatchUploadResult? = null
    var lastStatusCode: Int? = null
    pending.forEach { transcript ->
        val result = uploadTranscript(transcript)
        // A Completed reply outside 2xx is a failure, just like Failed or Empty.
        if (result is TranscriptBatchUploadResult.Completed && result.statusCode in 200..299) {
            uploadedSegmentIds.add(transcript.segmentId)
            lastStatusCode = result.statusCode
        } else if (firstFailure == null) {
            firstFailure = result
        }
    }
    // With no failure, the elvis returns early with the last success's status code, or null when
    // pending was empty.
    val failure = firstFailure ?: return PendingTranscriptUploadSummary(
        uploadedSegmentIds = uploadedSegmentIds,
        statusCode = lastStatusCode,
        message = "Uploaded ${uploadedSegmentIds.size} of ${pending.size} local transcripts.",
    )
    // Example: of three pending, the second answers 500 with an empty body. The result has
    // statusCode 500 and the message Uploaded 2 of 3 local transcripts. Server returned HTTP 500.
    // A Failed first failure gives a null statusCode.
    return PendingTranscriptUploadSummary(
        uploadedSegmentIds = uploadedSegmentIds,
        statusCode = (failure as? TranscriptBatchUploadResult.Completed)?.statusCode,
        message = "Uploaded ${uploadedSegmentIds.size} of ${pending.size} local transcripts. ${failure.failureMessage()}",
    )
}

/**
 * The recording id in a 2xx batch reply, read from {"data":{"recordingId":"..."}}; null for any
 * other result, an unreadable body or a blank id.
 */
internal fun recordingIdOrNull(result: TranscriptBatchUploadResult): String? {
    if (result !is TranscriptBatchUploadResult.Completed || result.statusCode !in 200..299) {
        return null
    }
    // A body that is not JSON makes JSONObject throw, which is caught here as null. A recordingId
    // that is not a string also gives null.
    return runCatching {
        JSONObject(result.body).optJSONObject("data")?.opt("recordingId") as? String
    }.getOrNull()?.takeIf { it.isNotBlank() }
}

class TelterioRecorderBridgeModule(
    private val reactContext: ReactApplicationContext,
) : ReactContextBaseJavaModule(reactContext), LifecycleEventListener {
    /**
     * Both queues are given files under filesDir. The recorder is handed segmentQueue, and segment
     * lookups below read through recorder.loadSegments.
     */
    private val segmentQueue = AudioSegmentQueue(File(reactContext.filesDir, QUEUE_FILE_NAME))
    private val recorder = ForegroundAudioRecorder(
        filesDir = reactContext.filesDir,
        queue = segmentQueue,
        recorderFactory = { MediaRecorderEngine(reactContext) },
    )
    private val asrTextQueue = AsrTextQueue(File(reactContext.filesDir, ASR_TEXT_QUEUE_FILE_NAME))
    private val asrEngine = LocalSherpaAsrEngine(
        filesDir = reactContext.filesDir,
        externalFilesDir = reactContext.getExternalFilesDir(null),
    )
    private val playbackController = LocalAudioPlaybackController()
    /**
     * Set only by configure and read by upload threads when they build clients and endpoints. An
     * empty cookie stops every upload method.
     */
    private var serverBaseUrl = DEFAULT_SERVER_BASE_URL
    private var sessionCookie = ""

    init {
        // Registration makes onHostDestroy run, which stops playback, releases the ASR engine and
        // ends any active recording.
        reactContext.addLifecycleEventListener(this)
    }

    /**
     * React Native exposes the module to JavaScript under this name.
     */
    override fun getName(): String = MODULE_NAME

    @ReactMethod
    fun configure(options: ReadableMap, promise: Promise) {
        // Only keys present in options change state, so an omitted key keeps its earlier value. A
        // URL key that is present but null resets to the default, and a null cookie becomes empty.
        if (options.hasKey("serverBaseURL")) {
            serverBaseUrl = normalizeServerBaseUrl(options.getString("serverBaseURL"))
        }
        if (options.hasKey("sessionCookie")) {
            sessionCookie = options.getString("sessionCookie")?.trim().orEmpty()
        }
        promise.resolve(null)
    }

    @ReactMethod
    fun getStatus(promise: Promise) {
        promise.resolve(statusMap())
    }

    @ReactMethod
    fun startRecording(promise: Promise) {
        val hasPermission = hasRecordAudioPermission()
        // Without permission, the system prompt is raised on the current activity, if there is
        // one, and the promise resolves at once with a message. The caller must start again once
        // access is granted.
        if (!hasPermission) {
            reactContext.currentActivity?.requestPermissions(
                arrayOf(Manifest.permission.RECORD_AUDIO),
                REQUEST_RECORD_AUDIO,
            )
            promise.resolve(statusMap("Microphone permission is required."))
            return
        }

        // The recorder gets the current permission state and may still answer PermissionDenied.
        val result = recorder.start(hasRecordAudioPermission = hasRecordAudioPermission())
        val message = when (result) {
            RecordingActionResult.Started -> "Recording started."
            RecordingActionResult.AlreadyRecording -> "Recording is already active."
            RecordingActionResult.PermissionDenied -> "Microphone permission is required."
            RecordingActionResult.Failed -> "Recording failed to start."
            // Stopped and NoActiveRecording are listed so the when is exhaustive. Both read as a
            // start failure.
            RecordingActionResult.NoActiveRecording,
            RecordingActionResult.Stopped,
            -> "Recording failed to start."
        }
        // Failures also resolve rather than reject, so the outcome shows only in the message and
        // the isRecording flag.
        promise.resolve(statusMap(message))
    }

    @ReactMethod
    fun stopRecording(promise: Promise) {
        val result = recorder.stop()
        val message = when (result) {
            RecordingActionResult.Stopped -> "Recording stopped."
            RecordingActionResult.NoActiveRecording -> "No active recording."
            // Every result other than Stopped and NoActiveRecording reads as a failed stop.
            RecordingActionResult.Failed,
            RecordingActionResult.PermissionDenied,
            RecordingActionResult.Started,
            RecordingActionResult.AlreadyRecording,
            -> "Recording failed to stop."
        }
        promise.resolve(statusMap(message))
    }

    @ReactMethod
    fun listSegments(promise: Promise) {
        // Each segment's status is resolved against all stored transcripts, not only its own queue
        // entry.
        promise.resolve(segmentArray(recorder.loadSegments(), asrTextQueue.loadAll()))
    }

    @ReactMethod
    fun playSegment(id: String, promise: Promise) {
        // An unknown id passes null and leaves the outcome to the playback controller. The
        // controller also gets the recording flag, so it can answer RecordingActive.
        val segment = recorder.loadSegments().firstOrNull { it.id == id }
        when (playbackController.playLatest(reactContext.filesDir, segment, recorder.isRecording())) {
            PlaybackActionResult.Started -> promise.resolve(null)
            PlaybackActionResult.NoSegment -> promise.reject("E_NO_SEGMENT", "No local audio segment found.")
            PlaybackActionResult.RecordingActive -> promise.reject("E_RECORDING_ACTIVE", "Stop recording before playback.")
            PlaybackActionResult.Failed -> promise.reject("E_PLAYBACK_FAILED", "Local playback failed.")
        }
    }

    @ReactMethod
    fun transcribeSegment(id: String, promise: Promise) {
        // Checked on the calling thread, so a busy recorder rejects at once instead of after a
        // thread starts.
        if (recorder.isRecording()) {
            promise.reject("E_RECORDING_ACTIVE", "Stop recording before local transcription.")
            return
        }

        val segment = recorder.loadSegments().firstOrNull { it.id == id }
        if (segment == null) {
            promise.reject("E_NO_SEGMENT", "No local audio segment found.")
            return
        }

        // Transcription runs off the calling thread and settles the promise from there.
        Thread {
            // Copies a bundled model into filesDir when none is installed, before the engine looks
            // for it. A model that is still absent surfaces as ModelMissing.
            ensureAsrModelReady()
            when (val result = asrEngine.transcribe(segment)) {
                is LocalAsrResult.Completed -> {
                    // The text is queued without a remote recording id before the promise
                    // resolves.
                    asrTextQueue.append(
                        AsrTextResult(
                            segmentId = segment.id,
                            text = result.text,
                        ),
                    )
                    promise.resolve(Arguments.createMap().apply {
                        putString("text", result.text)
                    })
                }

                LocalAsrResult.ModelMissing -> promise.reject(
                    "E_ASR_MODEL_MISSING",
                    "Sherpa ASR model files are missing. Put model.int8.onnx and tokens.txt under asr_models/$ASR_MODEL_DIR_NAME.",
                )

                LocalAsrResult.Failed -> promise.reject("E_ASR_FAILED", "Local Sherpa ASR transcription failed.")
                LocalAsrResult.NoSegment -> promise.reject("E_NO_SEGMENT", "No local audio segment found.")
            }
        }.start()
    }

    @ReactMethod
    fun linkSegmentToRecording(segmentId: String, recordingId: String, promise: Promise) {
        // Blank ids reject before the queue is touched. A false from linkToRemoteRecording is
        // reported as a missing segment.
        if (segmentId.isBlank() || recordingId.isBlank()) {
            promise.reject("E_INVALID_ARGUMENT", "A segment ID and recording ID are required.")
            return
        }

        if (!segmentQueue.linkToRemoteRecording(segmentId, recordingId)) {
            promise.reject("E_NO_SEGMENT", "No local audio segment found.")
            return
        }

        promise.resolve(null)
    }

    @ReactMethod
    fun uploadSegmentAudio(segmentId: String, recordingId: String, promise: Promise) {
        if (sessionCookie.isBlank()) {
            promise.reject("E_UNAUTHENTICATED", "Sign in before uploading recording audio.")
            return
        }

        val segment = recorder.loadSegments().firstOrNull { it.id == segmentId }
        if (segment == null) {
            promise.reject("E_NO_SEGMENT", "No local audio segment found.")
            return
        }

        // The audio file is resolved from filesDir and the segment's relative path. A non-2xx
        // reply rejects with its body or status line, and any other result rejects with its
        // message.
        Thread {
            when (
                val result = MobileRecordingAudioUploadClient(
                    endpointFactory = { id -> endpoint("/api/mobile/recordings/$id/audio") },
                    sessionCookie = sessionCookie,
                ).upload(
                    recordingId = recordingId,
                    audioFile = File(reactContext.filesDir, segment.relativePath),
                )
            ) {
                is TranscriptBatchUploadResult.Completed -> {
                    if (result.statusCode in 200..299) {
                        promise.resolve(null)
                    } else {
                        promise.reject("E_AUDIO_UPLOAD_FAILED", result.failureMessage())
                    }
                }
                else ->
                    promise.reject("E_AUDIO_UPLOAD_FAILED", result.failureMessage())
            }
        }.start()
    }

    @ReactMethod
    fun transcribeAndUploadSegment(
        segmentId: String,
        recordingId: String,
        promise: Promise,
    ) {
        // Checks run in the order recording, sign-in, segment, so a missing segment is reported
        // only to a signed-in caller who is not recording.
        if (recorder.isRecording()) {
            promise.reject("E_RECORDING_ACTIVE", "Stop recording before local transcription.")
            return
        }

        if (sessionCookie.isBlank()) {
            promise.reject("E_UNAUTHENTICATED", "Sign in before uploading transcripts.")
            return
        }

        val segment = recorder.loadSegments().firstOrNull { it.id == segmentId }
        if (segment == null) {
            promise.reject("E_NO_SEGMENT", "No local audio segment found.")
            return
        }

        Thread {
            ensureAsrModelReady()
            when (val result = asrEngine.transcribe(segment)) {
                is LocalAsrResult.Completed -> {
                    // The transcript carries recordingId before it is queued. If the upload fails,
                    // a later uploadPendingTranscripts that finds it pending takes the
                    // per-recording path.
                    val localResult = AsrTextResult(
                        segmentId = segment.id,
                        text = result.text,
                        remoteRecordingId = recordingId,
                    )
                    asrTextQueue.append(localResult)
                    // The queued result is stored as is, while the copy that is sent goes through
                    // withUploadMetadata. Success means both the transcript and the audio got 2xx
                    // replies, since uploadTranscriptAndAudio returns the first failure or else
                    // the audio result.
                    when (val upload = uploadTranscriptAndAudio(localResult.withUploadMetadata(), segment, recordingId)) {
                        is TranscriptBatchUploadResult.Completed -> {
                            if (upload.statusCode in 200..299) {
                                // The transcript is marked uploaded only on success. On any
                                // failure it stays in the queue.
                                asrTextQueue.markUploaded(setOf(segment.id))
                                promise.resolve(Arguments.createMap().apply {
                                    putString("text", result.text)
                                    putBoolean("uploaded", true)
                                })
                            } else {
                                promise.reject("E_TRANSCRIPT_UPLOAD_FAILED", upload.failureMessage())
                            }
                        }
                        else ->
                            promise.reject("E_TRANSCRIPT_UPLOAD_FAILED", upload.failureMessage())
                    }
                }
                LocalAsrResult.ModelMissing -> promise.reject(
                    "E_ASR_MODEL_MISSING",
                    "Sherpa ASR model files are missing. Put model.int8.onnx and tokens.txt under asr_models/$ASR_MODEL_DIR_NAME.",
                )
                LocalAsrResult.Failed -> promise.reject("E_ASR_FAILED", "Local Sherpa ASR transcription failed.")
                LocalAsrResult.NoSegment -> promise.reject("E_NO_SEGMENT", "No local audio segment found.")
            }
        }.start()
    }

    @ReactMethod
    fun uploadPendingTranscripts(promise: Promise) {
        // This method answers only by resolving, with an uploaded count and a message. The empty
        // check runs before the sign-in check, so having nothing pending takes precedence over a
        // missing cookie.
        if (recorder.isRecording()) {
            promise.resolve(uploadResultMap(uploaded = 0, statusCode = null, message = "Stop recording before uploading transcripts."))
            return
        }

        val pending = asrTextQueue.loadPending()
        if (pending.isEmpty()) {
            promise.resolve(uploadResultMap(uploaded = 0, statusCode = null, message = "No pending local transcripts."))
            return
        }

        if (sessionCookie.isBlank()) {
            promise.resolve(uploadResultMap(uploaded = 0, statusCode = null, message = "Sign in before uploading transcripts."))
            return
        }

        Thread {
            // Segments are loaded once, and both clients are shared across all transcripts in this
            // pass.
            val segmentsById = recorder.loadSegments().associateBy { it.id }
            val transcriptClient = TranscriptBatchUploadClient(
                endpoint = endpoint("/api/mobile/transcript-batches"),
                sessionCookie = sessionCookie,
            )
            val audioClient = MobileRecordingAudioUploadClient(
                endpointFactory = { recordingId -> endpoint("/api/mobile/recordings/$recordingId/audio") },
                sessionCookie = sessionCookie,
            )
            // Inside the lambda, return@processPendingTranscriptUploads leaves only the current
            // transcript's upload. A transcript whose segment is gone fails without a request.
            val result = processPendingTranscriptUploads(
                pending = pending,
                uploadTranscript = { transcript ->
                    val segment = segmentsById[transcript.segmentId]
                        ?: return@processPendingTranscriptUploads TranscriptBatchUploadResult.Failed("Local audio segment is unavailable.")

                    if (transcript.remoteRecordingId.isNotBlank()) {
                        // A transcript already linked to a remote recording goes to that
                        // recording's transcript and audio endpoints instead of the batch
                        // endpoint.
                        return@processPendingTranscriptUploads uploadTranscriptAndAudio(
                            transcript = transcript,
                            segment = segment,
                            recordingId = transcript.remoteRecordingId,
                        )
                    }

                    var scopedResult = transcriptClient.upload(
                        results = listOf(transcript),
                        segmentsById = segmentsById,
                    )
                    val recordingId = recordingIdOrNull(scopedResult)
                    if (scopedResult is TranscriptBatchUploadResult.Completed && scopedResult.statusCode in 200..299 && recordingId != null) {
                        // Unlinked transcripts go to the batch endpoint first. The audio is sent
                        // only when the 2xx reply names a recording, and its result then replaces
                        // the batch result. A 2xx batch reply without a recording id stays the
                        // result, so the transcript counts as uploaded with no audio sent.
                        scopedResult = audioClient.upload(
                            recordingId = recordingId,
                            audioFile = File(reactContext.filesDir, segment.relativePath),
                        )
                    }
                    scopedResult
                },
            )

            // Marks are written in one call after all uploads finish, and skipped when nothing
            // succeeded.
            if (result.uploadedSegmentIds.isNotEmpty()) {
                asrTextQueue.markUploaded(result.uploadedSegmentIds)
            }
            promise.resolve(uploadResultMap(result.uploadedSegmentIds.size, result.statusCode, result.message))
        }.start()
    }

    @ReactMethod
    fun clearCache(mode: String, promise: Promise) {
        if (recorder.isRecording()) {
            promise.reject("E_RECORDING_ACTIVE", "Stop recording before clearing local cache.")
            return
        }

        // Any mode other than uploaded wipes everything, so a misspelled mode clears all local
        // audio and transcripts.
        if (mode == "uploaded") {
            asrTextQueue.removeUploaded()
            promise.resolve(null)
            return
        }

        // Playback stops before its file can be deleted. Then both queues are emptied and the
        // segment directory is removed with all its audio files.
        playbackController.stop()
        segmentQueue.clear()
        asrTextQueue.clear()
        File(reactContext.filesDir, ForegroundAudioRecorder.AUDIO_SEGMENTS_DIR).deleteRecursively()
        promise.resolve(null)
    }

    /**
     * No work happens on pause or resume. Only destroy releases resources.
     */
    override fun onHostPause() = Unit

    override fun onHostResume() = Unit

    /**
     * Stops playback and releases the ASR engine. An active recording ends through
     * stopForForegroundExit rather than the stop that stopRecording uses.
     */
    override fun onHostDestroy() {
        playbackController.stop()
        asrEngine.release()
        if (recorder.isRecording()) {
            recorder.stopForForegroundExit()
        }
    }

    /**
     * A snapshot built fresh on each call. supported is always true here, and message is present
     * only when given.
     */
    private fun statusMap(message: String? = null): WritableMap = Arguments.createMap().apply {
        putBoolean("supported", true)
        putString("platform", "android")
        putBoolean("isRecording", recorder.isRecording())
        putBoolean("hasRecordPermission", hasRecordAudioPermission())
        putBoolean("asrModelReady", isAsrModelReady())
        if (message != null) {
            putString("message", message)
        }
    }

    /**
     * React Native maps have no long setter, so epoch milliseconds, durations and sizes go out as
     * doubles, which are exact up to 2^53. createdAtEpochMs is taken from startedAtEpochMs, and
     * remoteRecordingId is omitted when null.
     */
    private fun segmentArray(segments: List<AudioSegment>, asrResults: List<AsrTextResult>): WritableArray = Arguments.createArray().apply {
        segments.forEach { segment ->
            pushMap(Arguments.createMap().apply {
                putString("id", segment.id)
                putString("fileName", segment.fileName)
                putDouble("createdAtEpochMs", segment.startedAtEpochMs.toDouble())
                putDouble("durationMs", segment.durationMs.toDouble())
                putDouble("byteSize", segment.byteSize.toDouble())
                putString("status", LocalRecordingSegmentStatusResolver.resolve(segment.id, segment.status, asrResults))
                segment.remoteRecordingId?.let { putString("remoteRecordingId", it) }
            })
        }
    }

    /**
     * Posts the transcript to the recording's own transcript endpoint, with only this segment in
     * segmentsById, and then posts the segment's audio. The audio is sent only after a 2xx
     * transcript reply. Returns the transcript result when it is not 2xx and otherwise the audio
     * result, so a caller's single 2xx check covers both steps.
     */
    private fun uploadTranscriptAndAudio(
        transcript: AsrTextResult,
        segment: AudioSegment,
        recordingId: String,
    ): TranscriptBatchUploadResult {
        val transcriptResult = TranscriptBatchUploadClient(
            endpoint = endpoint("/api/mobile/recordings/$recordingId/transcript"),
            sessionCookie = sessionCookie,
        ).upload(
            results = listOf(transcript),
            segmentsById = mapOf(segment.id to segment),
        )

        if (transcriptResult !is TranscriptBatchUploadResult.Completed || transcriptResult.statusCode !in 200..299) {
            return transcriptResult
        }

        return MobileRecordingAudioUploadClient(
            endpointFactory = { id -> endpoint("/api/mobile/recordings/$id/audio") },
            sessionCookie = sessionCookie,
        ).upload(
            recordingId = recordingId,
            audioFile = File(reactContext.filesDir, segment.relativePath),
        )
    }

    /**
     * statusCode is left out when null, while message is written even when null.
     */
    private fun uploadResultMap(
        uploaded: Int,
        statusCode: Int?,
        message: String?,
    ): WritableMap = Arguments.createMap().apply {
        putInt("uploaded", uploaded)
        statusCode?.let { putInt("statusCode", it) }
        putString("message", message)
    }

    private fun endpoint(path: String): URL = URL("${normalizeServerBaseUrl(serverBaseUrl).trimEnd('/')}$path")

    private fun hasRecordAudioPermission(): Boolean = reactContext.checkSelfPermission(Manifest.permission.RECORD_AUDIO) ==
        PackageManager.PERMISSION_GRANTED

    /**
     * Reports ready for a model installed under the app's directories or one bundled in assets,
     * without copying anything. Because of this, status counts a bundled model as ready before the
     * first transcription.
     */
    private fun isAsrModelReady(): Boolean {
        return LocalAsrModelFiles.fromAppFilesDir(
            filesDir = reactContext.filesDir,
            externalFilesDir = reactContext.getExternalFilesDir(null),
        ).isReady || LocalAsrModelFiles.hasBundledModel(reactContext.assets)
    }

    /**
     * Returns true at once when a model is already installed. Otherwise it copies the bundled
     * model from assets into filesDir and returns whether that worked.
     */
    private fun ensureAsrModelReady(): Boolean {
        val externallyInstalled = LocalAsrModelFiles.fromAppFilesDir(
            filesDir = reactContext.filesDir,
            externalFilesDir = reactContext.getExternalFilesDir(null),
        )
        if (externallyInstalled.isReady) {
            return true
        }

        return LocalAsrModelFiles.installFromAssets(
            assets = reactContext.assets,
            filesDir = reactContext.filesDir,
        )
    }

    companion object {
        const val MODULE_NAME = "TelterioRecorderBridge"
        private const val QUEUE_FILE_NAME = "audio-segment-queue.jsonl"
        private const val ASR_TEXT_QUEUE_FILE_NAME = "asr-text-queue.tsv"
        /**
         * Used here only in the missing-model error messages.
         */
        private const val ASR_MODEL_DIR_NAME = "sherpa-onnx-paraformer-zh-small-2024-03-09"
        /**
         * Request code sent with the microphone permission request.
         */
        private const val REQUEST_RECORD_AUDIO = 3101
    }
}
