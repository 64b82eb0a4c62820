package ai.telterio.app.hycx

import java.io.BufferedOutputStream
import java.io.Closeable
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.io.InputStream

/**
 * Writes recorder audio into its .part file, which starts empty on every attempt. At most
 * expected bytes are taken; close flushes what was written.
 */
internal class HycxPartialAudio(file: File, private val expected: Long) : Closeable {
    private val output = BufferedOutputStream(FileOutputStream(file, false))

    /** Bytes accepted so far. */
    var storedBytes = 0L
        private set

    fun write(bytes: ByteArray, offset: Int = 0, length: Int = bytes.size) {
        if (storedBytes + length > expected) throw IOException("Recorder sent more audio than expected.")
        output.write(bytes, offset, length)
        storedBytes += length
    }

    override fun close() {
        output.close()
    }
}

/**
 * Copies the audio the recorder streams over its Wi-Fi socket until expected bytes are stored,
 * calling onChunk after each write. Bytes after that stay in the stream for the next request; an
 * end of stream before that fails the copy.
 */
internal fun copyHycxWifiAudio(
    input: InputStream,
    destination: HycxPartialAudio,
    expected: Long,
    onChunk: () -> Unit,
) {
    val buffer = ByteArray(8_192)
    while (destination.storedBytes < expected) {
        val wanted = minOf(buffer.size.toLong(), expected - destination.storedBytes).toInt()
        val read = input.read(buffer, 0, wanted)
        if (read < 0) throw IOException("Recorder Wi-Fi audio ended early.")
        destination.write(buffer, 0, read)
        onChunk()
    }
}
