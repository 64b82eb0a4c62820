/*
 * Transcribes a stored audio segment on the device with a sherpa-onnx Paraformer offline
 * recognizer. transcribe checks the audio file and the model files, then decodes the audio and
 * resamples it to the model's rate. It feeds the samples through a fresh stream of a recognizer
 * that is built once and reused until release. Any thrown error becomes Failed. A separate helper
 * splits samples into 20-second chunks for a recognizer supplied by the caller.
 */
package ai.telterio.app.recorder

import com.k2fsa.sherpa.onnx.FeatureConfig
import com.k2fsa.sherpa.onnx.OfflineModelConfig
import com.k2fsa.sherpa.onnx.OfflineParaformerModelConfig
import com.k2fsa.sherpa.onnx.OfflineRecognizer
import com.k2fsa.sherpa.onnx.OfflineRecognizerConfig
import java.io.File

class LocalSherpaAsrEngine(
    private val filesDir: File,
    private val externalFilesDir: File?,
    private val decoder: CompressedAudioDecoder = AndroidCompressedAudioDecoder(),
) {
    /**
     * Created lazily after the first successful decode and kept across calls; release frees it, so
     * the next transcribe builds a new one.
     */
    private var recognizer: OfflineRecognizer? = null

    fun transcribe(segment: AudioSegment): LocalAsrResult {
        val audioFile = File(filesDir, segment.relativePath)
        if (!audioFile.isFile || audioFile.length() <= 0L) {
            return LocalAsrResult.NoSegment
        }

        val modelFiles = LocalAsrModelFiles.fromAppFilesDir(filesDir, externalFilesDir)
        if (!modelFiles.isReady) {
            return LocalAsrResult.ModelMissing
        }

        return try {
            val samples = decoder.decode(audioFile).resampleTo(LocalAsrModelFiles.sampleRate)
            val currentRecognizer = recognizer ?: createRecognizer(modelFiles).also { recognizer = it }
            val stream = currentRecognizer.createStream()
            try {
                stream.acceptWaveform(samples, LocalAsrModelFiles.sampleRate)
                currentRecognizer.decode(stream)
                LocalAsrResult.Completed(currentRecognizer.getResult(stream).text.trim())
            } finally {
                // The stream is released even when decoding throws, while the recognizer stays
                // cached.
                stream.release()
            }
        } catch (_: Throwable) {
            LocalAsrResult.Failed
        }
    }

    fun release() {
        recognizer?.release()
        recognizer = null
    }

    private fun createRecognizer(modelFiles: LocalAsrModelFiles): OfflineRecognizer {
        val config = OfflineRecognizerConfig(
            featConfig = FeatureConfig(sampleRate = LocalAsrModelFiles.sampleRate, featureDim = LocalAsrModelFiles.featureDim),
            modelConfig = OfflineModelConfig(
                paraformer = OfflineParaformerModelConfig(model = modelFiles.modelFile.absolutePath),
                tokens = modelFiles.tokensFile.absolutePath,
                numThreads = 2,
                modelType = "paraformer",
            ),
        )
        return OfflineRecognizer(
            config = config,
        )
    }
}

// Recognizes the samples in 20-second chunks and joins the non-empty texts with spaces.
fun transcribeInChunks(
    samples: FloatArray,
    sampleRate: Int,
    recognize: (FloatArray) -> String,
): String {
    require(sampleRate > 0)
    // At 16000 Hz a chunk is 320000 samples, so 700000 samples give ranges starting at 0, 320000
    // and 640000, and the last range holds 60000 samples.
    val chunkSamples = sampleRate * 20
    val parts = samples.indices.step(chunkSamples).map { start ->
        val end = minOf(start + chunkSamples, samples.size)
        // Results that are empty after trimming are dropped by the filter, so they add no extra
        // spaces to the joined text.
        recognize(samples.copyOfRange(start, end)).trim()
    }.filter { it.isNotEmpty() }
    return parts.joinToString(" ")
}
