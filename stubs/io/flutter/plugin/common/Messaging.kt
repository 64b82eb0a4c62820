// Stand-in for the Flutter embedding's platform messaging (io.flutter.plugin.common): BinaryMessenger,
// MessageCodec, StandardMessageCodec and BasicMessageChannel. The real engine needs Flutter's native
// library; here messages travel as encoded ByteBuffers between the platform side and the Dart side
// of one process (see DartExecutor). Only the members the app's plugin and its message API use.
package io.flutter.plugin.common

import java.io.ByteArrayOutputStream
import java.nio.ByteBuffer

interface BinaryMessenger {
    fun send(channel: String, message: ByteBuffer?, callback: BinaryReply?)

    fun setMessageHandler(channel: String, handler: BinaryMessageHandler?)

    fun interface BinaryMessageHandler {
        fun onMessage(message: ByteBuffer?, reply: BinaryReply)
    }

    fun interface BinaryReply {
        fun reply(reply: ByteBuffer?)
    }
}

interface MessageCodec<T> {
    fun encodeMessage(message: T?): ByteBuffer?

    fun decodeMessage(message: ByteBuffer?): T?
}

/**
 * Encodes null, booleans, integers (as 64-bit), strings, byte arrays and lists, each value led by
 * a type byte; subclasses add their own types through writeValue / readValueOfType.
 */
open class StandardMessageCodec : MessageCodec<Any?> {
    override fun encodeMessage(message: Any?): ByteBuffer? {
        if (message == null) return null
        val stream = ByteArrayOutputStream()
        writeValue(stream, message)
        return ByteBuffer.wrap(stream.toByteArray())
    }

    override fun decodeMessage(message: ByteBuffer?): Any? {
        if (message == null) return null
        val value = readValue(message)
        require(!message.hasRemaining()) { "Message corrupted" }
        return value
    }

    protected open fun writeValue(stream: ByteArrayOutputStream, value: Any?) {
        when (value) {
            null -> stream.write(NULL)
            true -> stream.write(TRUE)
            false -> stream.write(FALSE)
            is Int, is Long -> {
                stream.write(INT64)
                stream.write(ByteBuffer.allocate(8).putLong((value as Number).toLong()).array())
            }
            is String -> {
                stream.write(STRING)
                writeBytes(stream, value.toByteArray(Charsets.UTF_8))
            }
            is ByteArray -> {
                stream.write(UINT8_LIST)
                writeBytes(stream, value)
            }
            is List<*> -> {
                stream.write(LIST)
                stream.write(ByteBuffer.allocate(4).putInt(value.size).array())
                value.forEach { writeValue(stream, it) }
            }
            else -> throw IllegalArgumentException("Unsupported value: '$value' of type '${value.javaClass}'")
        }
    }

    protected fun readValue(buffer: ByteBuffer): Any? {
        require(buffer.hasRemaining()) { "Message corrupted" }
        return readValueOfType(buffer.get(), buffer)
    }

    protected open fun readValueOfType(type: Byte, buffer: ByteBuffer): Any? = when (type.toInt()) {
        NULL -> null
        TRUE -> true
        FALSE -> false
        INT64 -> buffer.getLong()
        STRING -> String(readBytes(buffer), Charsets.UTF_8)
        UINT8_LIST -> readBytes(buffer)
        LIST -> List(buffer.getInt()) { readValue(buffer) }
        else -> throw IllegalArgumentException("Message corrupted")
    }

    private fun writeBytes(stream: ByteArrayOutputStream, bytes: ByteArray) {
        stream.write(ByteBuffer.allocate(4).putInt(bytes.size).array())
        stream.write(bytes)
    }

    private fun readBytes(buffer: ByteBuffer): ByteArray = ByteArray(buffer.getInt()).also { buffer.get(it) }

    private companion object {
        const val NULL = 0
        const val TRUE = 1
        const val FALSE = 2
        const val INT64 = 4
        const val STRING = 7
        const val UINT8_LIST = 8
        const val LIST = 12
    }
}

/** A named channel that encodes messages with [codec] and carries them over [messenger]. */
class BasicMessageChannel<T>(
    private val messenger: BinaryMessenger,
    private val name: String,
    private val codec: MessageCodec<T>,
) {
    fun interface MessageHandler<T> {
        fun onMessage(message: T?, reply: Reply<T>)
    }

    fun interface Reply<T> {
        fun reply(reply: T?)
    }

    fun send(message: T?) = send(message, null)

    /** The reply is null when nothing on the other side handles this channel. */
    fun send(message: T?, callback: Reply<T>?) {
        messenger.send(
            name,
            codec.encodeMessage(message),
            callback?.let { BinaryMessenger.BinaryReply { reply -> it.reply(codec.decodeMessage(reply)) } },
        )
    }

    fun setMessageHandler(handler: MessageHandler<T>?) {
        messenger.setMessageHandler(
            name,
            handler?.let {
                BinaryMessenger.BinaryMessageHandler { message, reply ->
                    it.onMessage(codec.decodeMessage(message)) { answer -> reply.reply(codec.encodeMessage(answer)) }
                }
            },
        )
    }
}
