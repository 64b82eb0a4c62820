/*
 * Turns a compressed audio file into DecodedAudio, throwing IOException on failure.
 */
package ai.telterio.app.recorder

import java.io.File
import java.io.IOException

interface CompressedAudioDecoder {
    @Throws(IOException::class)
    fun decode(file: File): DecodedAudio
}
