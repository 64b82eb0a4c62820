package com.beltevik.ble_sdk

import android.util.Log
import io.flutter.plugin.common.BasicMessageChannel
import io.flutter.plugin.common.BinaryMessenger
import io.flutter.plugin.common.StandardMessageCodec
import java.io.ByteArrayOutputStream
import java.nio.ByteBuffer

/**
 * Channel names of the message API are this prefix followed by "<Api>.<method>", on both sides.
 */
internal const val PIGEON_CHANNEL_PREFIX = "dev.flutter.pigeon.beltevik_ble_sdk."

/**
 * Error class for passing custom error details between Dart and native code.
 * @property code The error code.
 * @property message The error message.
 * @property details The error details. Must be a datatype supported by the api codec.
 */
class FlutterError (
  val code: String,
  override val message: String? = null,
  val details: Any? = null
) : Throwable()

/**
 * Encodes every message class as its type byte (129 and up, in declaration order) followed by
 * its toList(); everything else goes to the standard codec.
 */
internal object BleSdkPigeonCodec : StandardMessageCodec() {
  @Suppress("UNCHECKED_CAST")
  override fun readValueOfType(type: Byte, buffer: ByteBuffer): Any? {
    val fromList: (List<Any?>) -> Any = when (type.toInt() and 0xff) {
      129 -> BleResult::fromList
      130 -> BleStatusResult::fromList
      131 -> BleDeviceInfo::fromList
      132 -> BleReceivedData::fromList
      133 -> BleSendCommand::fromList
      134 -> BleRawSendData::fromList
      135 -> NativeConnectParams::fromList
      136 -> NativeScanConfig::fromList
      137 -> NativeScanState::fromList
      138 -> NativeConnectionState::fromList
      139 -> NativeTcpConnectParams::fromList
      140 -> NativeTcpConnectionState::fromList
      141 -> NativeTcpReceivedData::fromList
      142 -> NativeTcpSendData::fromList
      else -> return super.readValueOfType(type, buffer)
    }
    return (readValue(buffer) as? List<Any?>)?.let(fromList)
  }

  override fun writeValue(stream: ByteArrayOutputStream, value: Any?) {
    val (type, fields) = when (value) {
      is BleResult -> 129 to value.toList()
      is BleStatusResult -> 130 to value.toList()
      is BleDeviceInfo -> 131 to value.toList()
      is BleReceivedData -> 132 to value.toList()
      is BleSendCommand -> 133 to value.toList()
      is BleRawSendData -> 134 to value.toList()
      is NativeConnectParams -> 135 to value.toList()
      is NativeScanConfig -> 136 to value.toList()
      is NativeScanState -> 137 to value.toList()
      is NativeConnectionState -> 138 to value.toList()
      is NativeTcpConnectParams -> 139 to value.toList()
      is NativeTcpConnectionState -> 140 to value.toList()
      is NativeTcpReceivedData -> 141 to value.toList()
      is NativeTcpSendData -> 142 to value.toList()
      else -> return super.writeValue(stream, value)
    }
    stream.write(type)
    writeValue(stream, fields)
  }
}

internal fun wrapError(exception: Throwable): List<Any?> {
  return if (exception is FlutterError) {
    listOf(exception.code, exception.message, exception.details)
  } else {
    listOf(
      exception.javaClass.simpleName,
      exception.toString(),
      "Cause: " + exception.cause + ", Stacktrace: " + Log.getStackTraceString(exception)
    )
  }
}

internal fun createConnectionError(channelName: String): FlutterError {
  return FlutterError("channel-error", "Unable to establish connection on channel: '$channelName'.", "")
}

/**
 * Handles one Dart-to-native method on [channelName], or removes its handler when [handle] is
 * null. The reply is a one-element list with the result (null for Unit), or the wrapped error.
 */
internal fun setUpHostMethod(binaryMessenger: BinaryMessenger, channelName: String, handle: ((List<Any?>) -> Any?)?) {
  val channel = BasicMessageChannel<Any?>(binaryMessenger, channelName, BleSdkPigeonCodec)
  if (handle != null) {
    channel.setMessageHandler { message, reply ->
      val wrapped: List<Any?> = try {
        @Suppress("UNCHECKED_CAST")
        listOf(handle(message as List<Any?>? ?: emptyList()).takeUnless { it == Unit })
      } catch (exception: Throwable) {
        wrapError(exception)
      }
      reply.reply(wrapped)
    }
  } else {
    channel.setMessageHandler(null)
  }
}

/**
 * Calls one native-to-Dart method on [channelName]. No reply at all means nothing on the Dart
 * side listens: a channel error. A null result is an error unless [nullable].
 */
@Suppress("UNCHECKED_CAST")
internal fun <T> callFlutterMethod(
  binaryMessenger: BinaryMessenger,
  channelName: String,
  args: List<Any?>?,
  nullable: Boolean,
  callback: (Result<T>) -> Unit
) {
  BasicMessageChannel<Any?>(binaryMessenger, channelName, BleSdkPigeonCodec).send(args) {
    if (it is List<*>) {
      if (it.size > 1) {
        callback(Result.failure(FlutterError(it[0] as String, it[1] as String, it[2] as String?)))
      } else if (it[0] == null && !nullable) {
        callback(Result.failure(FlutterError("null-error", "Flutter api returned null value for non-null return value.", "")))
      } else {
        callback(Result.success(it[0] as T))
      }
    } else {
      callback(Result.failure(createConnectionError(channelName)))
    }
  }
}
