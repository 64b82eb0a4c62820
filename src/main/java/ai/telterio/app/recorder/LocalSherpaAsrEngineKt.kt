@file:JvmName("LocalSherpaAsrEngineKt")

package ai.telterio.app.recorder

// Recognizes the samples in 20-second chunks and joins the non-empty texts with spaces.
fun transcribeInChunks(
    samples: FloatArray,
    sampleRate: Int,
    recognize: (FloatArray) -> String,
): String {
    require(sampleRate > 0)
    // At 16 kHz a chunk is 320,000 samples, so a 50 s clip runs as 20, 20 and 10 s. No samples
    // give an empty string.
    val chunkSamples = sampleRate * 20
    val parts = samples.indices.step(chunkSamples).map { start ->
        val end = minOf(start + chunkSamples, samples.size)
        recognize(samples.copyOfRange(start, end)).trim()
    }.filter { it.isNotEmpty() }
    return parts.joinToString(" ")
}
