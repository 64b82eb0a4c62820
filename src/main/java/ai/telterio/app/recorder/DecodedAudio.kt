/*
 * Holds float samples with their sample rate and can resample them to another rate. equals and
 * hashCode compare array contents instead of array identity.
 */
package ai.telterio.app.recorder

import java.util.Arrays
import kotlin.math.floor

data class DecodedAudio(
    val samples: FloatArray,
    val sampleRate: Int,
) {
    // Linear interpolation between neighbouring source samples.
    fun resampleTo(targetSampleRate: Int): FloatArray {
        // Returns the same array, not a copy, when no conversion is needed.
        if (sampleRate == targetSampleRate || samples.isEmpty()) {
            return samples
        }

        // The Long product avoids Int overflow. For example, 48000 samples at 48000 Hz converted
        // to 16000 Hz gives 16000 samples, and at least one sample is always kept.
        val resampledSize = ((samples.size.toLong() * targetSampleRate) / sampleRate)
            .toInt()
            .coerceAtLeast(1)
        val resampled = FloatArray(resampledSize)
        for (index in resampled.indices) {
            val sourcePosition = index.toDouble() * sampleRate / targetSampleRate
            val lower = floor(sourcePosition).toInt().coerceIn(samples.indices)
            // Clamped at the end, so positions past the final sample yield that sample.
            val upper = (lower + 1).coerceAtMost(samples.lastIndex)
            val fraction = (sourcePosition - lower).toFloat()
            resampled[index] = samples[lower] + ((samples[upper] - samples[lower]) * fraction)
        }
        return resampled
    }

    override fun equals(other: Any?): Boolean {
        if (this === other) {
            return true
        }
        if (other !is DecodedAudio) {
            return false
        }
        return Arrays.equals(samples, other.samples) && sampleRate == other.sampleRate
    }

    override fun hashCode(): Int = Arrays.hashCode(samples) * 31 + sampleRate
}
