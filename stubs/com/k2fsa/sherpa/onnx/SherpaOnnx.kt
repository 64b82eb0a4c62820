// Stand-in for sherpa-onnx's offline recognizer (com.k2fsa.sherpa.onnx), whose native runtime and
// model can't run on the JVM here. It needs the model and tokens files to exist and computes its
// text from the samples it gets: each voiced 100 ms frame picks a token from the tokens file by
// its zero-crossing count, and runs of the same token count once. Silence gives no text.
package com.k2fsa.sherpa.onnx

import java.io.File
import java.util.WeakHashMap
import kotlin.math.sqrt

data class FeatureConfig(val sampleRate: Int = 16_000, val featureDim: Int = 80)

data class OfflineParaformerModelConfig(val model: String = "")

data class OfflineModelConfig(
    val paraformer: OfflineParaformerModelConfig = OfflineParaformerModelConfig(),
    val tokens: String = "",
    val numThreads: Int = 1,
    val modelType: String = "",
)

data class OfflineRecognizerConfig(
    val featConfig: FeatureConfig = FeatureConfig(),
    val modelConfig: OfflineModelConfig = OfflineModelConfig(),
)

class OfflineRecognizerResult(val text: String)

class OfflineStream {
    internal var samples = FloatArray(0)
    internal var sampleRate = 16_000

    fun acceptWaveform(samples: FloatArray, sampleRate: Int) {
        this.samples += samples
        this.sampleRate = sampleRate
    }

    fun release() = Unit
}

class OfflineRecognizer(config: OfflineRecognizerConfig) {
    private val tokens: List<String>
    private val results = WeakHashMap<OfflineStream, OfflineRecognizerResult>()

    init {
        val model = File(config.modelConfig.paraformer.model)
        val tokensFile = File(config.modelConfig.tokens)
        require(model.isFile) { "Model file not found: $model" }
        require(tokensFile.isFile) { "Tokens file not found: $tokensFile" }
        // Lines are "<token> <id>"; special tokens such as <blk> or </s> are never emitted.
        tokens = tokensFile.readLines()
            .mapNotNull { it.trim().split(Regex("\\s+")).firstOrNull()?.takeIf(String::isNotEmpty) }
            .filterNot { it.startsWith("<") }
        require(tokens.isNotEmpty()) { "Tokens file has no tokens: $tokensFile" }
    }

    fun createStream(): OfflineStream = OfflineStream()

    fun decode(stream: OfflineStream) {
        val frameSize = (stream.sampleRate / 10).coerceAtLeast(1)
        val picked = mutableListOf<String?>()
        for (start in stream.samples.indices step frameSize) {
            val frame = stream.samples.copyOfRange(start, minOf(start + frameSize, stream.samples.size))
            val rms = sqrt(frame.fold(0.0) { sum, s -> sum + s * s } / frame.size)
            val crossings = (1 until frame.size).count { (frame[it - 1] < 0f) != (frame[it] < 0f) }
            picked += if (rms < SILENCE_RMS) null else tokens[crossings % tokens.size]
        }
        val text = picked.filterIndexed { i, token -> token != null && token != picked.getOrNull(i - 1) }
        results[stream] = OfflineRecognizerResult(text.joinToString(" "))
    }

    fun getResult(stream: OfflineStream): OfflineRecognizerResult = results[stream] ?: OfflineRecognizerResult("")

    fun release() = results.clear()

    private companion object {
        const val SILENCE_RMS = 0.01
    }
}
