/*
 * Decodes the first audio track of a compressed file into mono float samples plus its sample rate.
 * MediaExtractor feeds encoded samples to a MediaCodec decoder, and the decoder's 16-bit PCM
 * output is averaged across channels. The loop alternates between queuing at most one input sample
 * and draining at most one output buffer until the codec flags end of stream, and a format-change
 * event can replace the channel count mid-stream. The finally block releases the codec and
 * extractor even when decoding throws.
 */
package ai.telterio.app.recorder

import android.media.MediaCodec
import android.media.MediaExtractor
import android.media.MediaFormat
import java.io.File
import java.nio.ByteBuffer
import java.nio.ByteOrder

internal class AndroidCompressedAudioDecoder : CompressedAudioDecoder {
  override fun decode(file: File): DecodedAudio {
    val extractor = MediaExtractor()
    var codec: MediaCodec? = null

    try {
      extractor.setDataSource(file.absolutePath)
      val trackIndex = findAudioTrack(extractor)
      check(trackIndex >= 0) { "No audio track" }

      extractor.selectTrack(trackIndex)
      val format = extractor.getTrackFormat(trackIndex)
      val mime = format.getString(MediaFormat.KEY_MIME) ?: error("Missing mime")
      val sampleRate = format.getInteger(MediaFormat.KEY_SAMPLE_RATE)
      // The channel count is clamped to at least 1 so the frame-count and averaging divisions in
      // appendPcm16 never divide by zero.
      var outputChannelCount = format.getInteger(MediaFormat.KEY_CHANNEL_COUNT).coerceAtLeast(1)
      codec = MediaCodec.createDecoderByType(mime)
      codec.configure(format, null, null, 0)
      codec.start()

      val samples = ArrayList<Float>()
      val bufferInfo = MediaCodec.BufferInfo()
      var inputDone = false
      var outputDone = false

      while (!outputDone) {
        if (!inputDone) {
          val inputIndex = codec.dequeueInputBuffer(codecTimeoutUs)

          if (inputIndex >= 0) {
            val inputBuffer = codec.getInputBuffer(inputIndex) ?: error("Missing input buffer")
            inputBuffer.clear()

            val sampleSize = extractor.readSampleData(inputBuffer, 0)

            // A negative size means the extractor has no more samples, so an empty buffer flagged
            // end-of-stream tells the codec to flush, and inputDone stops further input dequeues.
            if (sampleSize < 0) {
              codec.queueInputBuffer(
                inputIndex,
                0,
                0,
                0,
                MediaCodec.BUFFER_FLAG_END_OF_STREAM,
              )
              inputDone = true
            } else {
              codec.queueInputBuffer(
                inputIndex,
                0,
                sampleSize,
                extractor.sampleTime,
                0,
              )
              extractor.advance()
            }
          }
        }

        // Other negative indices, such as a timeout, fall through the else branch and the loop
        // simply tries again.
        when (val outputIndex = codec.dequeueOutputBuffer(bufferInfo, codecTimeoutUs)) {
          MediaCodec.INFO_OUTPUT_FORMAT_CHANGED -> {
            outputChannelCount = codec.outputFormat
              .getInteger(MediaFormat.KEY_CHANNEL_COUNT)
              .coerceAtLeast(1)
          }

          else -> {
            if (outputIndex >= 0) {
              val outputBuffer: ByteBuffer? = codec.getOutputBuffer(outputIndex)

              if (outputBuffer != null && bufferInfo.size > 0) {
                appendPcm16(outputBuffer, bufferInfo.offset, bufferInfo.size, outputChannelCount, samples)
              }

              // The final buffer may still carry PCM, and it was appended above before this flag
              // ends the loop.
              outputDone = bufferInfo.flags and MediaCodec.BUFFER_FLAG_END_OF_STREAM != 0
              codec.releaseOutputBuffer(outputIndex, false)
            }
          }
        }
      }

      return DecodedAudio(samples.toFloatArray(), sampleRate)
    } finally {
      codec?.apply {
        stop()
        release()
      }
      extractor.release()
    }
  }

  private fun findAudioTrack(extractor: MediaExtractor): Int {
    for (index in 0 until extractor.trackCount) {
      val mime = extractor.getTrackFormat(index).getString(MediaFormat.KEY_MIME)

      if (mime?.startsWith("audio/") == true) {
        return index
      }
    }

    return -1
  }

  // Averages interleaved 16-bit little-endian samples across channels into mono floats.
  private fun appendPcm16(
    buffer: ByteBuffer,
    offset: Int,
    size: Int,
    channelCount: Int,
    output: MutableList<Float>,
  ) {
    // Working on a duplicate leaves the codec-owned buffer's own position and limit untouched.
    val shortBuffer = buffer
      .duplicate()
      .order(ByteOrder.LITTLE_ENDIAN)

    shortBuffer.position(offset)
    shortBuffer.limit(offset + size)
    // For example, 4096 bytes of stereo PCM give 4096 / 2 / 2 = 1024 frames, and trailing bytes
    // that do not fill a whole frame are dropped.
    val frameCount = size / bytesPerPcm16Sample / channelCount

    repeat(frameCount) {
      var sample = 0f

      repeat(channelCount) {
        // Each read advances two bytes, and dividing by 32768 maps -32768..32767 onto -1.0 up to
        // just under 1.0.
        sample += shortBuffer.short / pcm16Scale
      }

      output.add(sample / channelCount)
    }
  }

  companion object {
    private const val codecTimeoutUs = 10_000L
    private const val bytesPerPcm16Sample = 2
    private const val pcm16Scale = 32_768f
  }
}
