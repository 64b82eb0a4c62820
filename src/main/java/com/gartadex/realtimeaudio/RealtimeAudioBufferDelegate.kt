/*
 * Callbacks that receive captured audio as raw bytes or Base64 text, then a completion signal.
 */
package com.gartadex.realtimeaudio

interface RealtimeAudioBufferDelegate {
    fun bufferReady(buffer: ByteArray)
    fun audioStringReady(base64Audio: String)
    fun captureComplete()
}
