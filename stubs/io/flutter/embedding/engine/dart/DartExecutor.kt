// Stand-in for the Flutter embedding's DartExecutor. The real one runs the app's compiled Dart code
// on the engine's UI thread; here the app's Dart code is the Beltevik SDK's Dart side (a stand-in,
// see com.beltevik.ble_sdk.dart), started by executeDartEntrypoint. Platform messages go between
// this executor (the platform side's BinaryMessenger) and the Dart side's messenger, delivered
// asynchronously on the main looper in the order they were sent.
package io.flutter.embedding.engine.dart

import android.os.Handler
import android.os.Looper
import android.util.Log
import com.beltevik.ble_sdk.dart.BeltevikSdkDart
import io.flutter.plugin.common.BinaryMessenger
import java.nio.ByteBuffer
import java.util.concurrent.ConcurrentHashMap

class DartExecutor : BinaryMessenger {
    private val looper = Handler(Looper.getMainLooper())
    private val platformHandlers = ConcurrentHashMap<String, BinaryMessenger.BinaryMessageHandler>()
    private val dartHandlers = ConcurrentHashMap<String, BinaryMessenger.BinaryMessageHandler>()

    private var isExecutingDart = false

    val binaryMessenger: BinaryMessenger get() = this

    /** The messenger Dart code uses: it sends to platform handlers and listens for platform messages. */
    private val dartMessenger = object : BinaryMessenger {
        override fun send(channel: String, message: ByteBuffer?, callback: BinaryMessenger.BinaryReply?) =
            deliver(platformHandlers, channel, message, callback)

        override fun setMessageHandler(channel: String, handler: BinaryMessenger.BinaryMessageHandler?) =
            register(dartHandlers, channel, handler)
    }

    override fun send(channel: String, message: ByteBuffer?, callback: BinaryMessenger.BinaryReply?) =
        deliver(dartHandlers, channel, message, callback)

    override fun setMessageHandler(channel: String, handler: BinaryMessenger.BinaryMessageHandler?) =
        register(platformHandlers, channel, handler)

    /** Runs the Dart entrypoint once; later calls are ignored as Flutter ignores them. */
    fun executeDartEntrypoint(dartEntrypoint: DartEntrypoint) {
        if (isExecutingDart) {
            Log.w("DartExecutor", "Attempted to run a DartExecutor that is already running.")
            return
        }
        isExecutingDart = true
        val main = entrypoints[dartEntrypoint.dartEntrypointFunctionName]
            ?: error("No Dart entrypoint ${dartEntrypoint.dartEntrypointFunctionName}")
        main(dartMessenger)
    }

    private fun register(
        handlers: MutableMap<String, BinaryMessenger.BinaryMessageHandler>,
        channel: String,
        handler: BinaryMessenger.BinaryMessageHandler?,
    ) {
        if (handler == null) handlers.remove(channel) else handlers[channel] = handler
    }

    /** A message nobody handles is answered with null, as Flutter answers it. */
    private fun deliver(
        handlers: Map<String, BinaryMessenger.BinaryMessageHandler>,
        channel: String,
        message: ByteBuffer?,
        callback: BinaryMessenger.BinaryReply?,
    ) {
        looper.post {
            val handler = handlers[channel]
            if (handler == null) {
                callback?.reply(null)
            } else {
                handler.onMessage(message) { reply -> looper.post { callback?.reply(reply) } }
            }
        }
    }

    class DartEntrypoint(val dartEntrypointFunctionName: String) {
        companion object {
            /** The bundle's `main`. */
            @JvmStatic
            fun createDefault() = DartEntrypoint("main")
        }
    }

    private companion object {
        /** The app's Dart bundle: its only Dart code is the Beltevik SDK. */
        val entrypoints: Map<String, (BinaryMessenger) -> Unit> = mapOf("main" to BeltevikSdkDart::main)
    }
}
