// Stand-in for the Dart side of the Beltevik BLE SDK (the Flutter package whose Android plugin is
// BeltevikBleSdkPlugin) and for the Beltevik recorder it drives over Bluetooth. A device SDK: the
// real one runs in the Flutter engine and talks to the hardware. This one is the engine's Dart
// entrypoint (see DartExecutor): it answers the plugin's command channel (BleSdkCommandApi),
// reports to its event channel (BleSdkEventSink) through the same message API, and calls the
// plugin's BleNativeApi as the SDK does. The recorder serves the WAV files a run puts in
// BeltevikRecorder.files.
package com.beltevik.ble_sdk.dart

import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import com.beltevik.ble_sdk.BleDeviceInfo
import com.beltevik.ble_sdk.BleRawSendData
import com.beltevik.ble_sdk.BleReceivedData
import com.beltevik.ble_sdk.BleResult
import com.beltevik.ble_sdk.BleSdkPigeonCodec
import com.beltevik.ble_sdk.BleSendCommand
import com.beltevik.ble_sdk.BleStatusResult
import com.beltevik.ble_sdk.NativeConnectParams
import com.beltevik.ble_sdk.NativeConnectionState
import com.beltevik.ble_sdk.NativeScanConfig
import com.beltevik.ble_sdk.NativeScanState
import com.beltevik.ble_sdk.PIGEON_CHANNEL_PREFIX
import io.flutter.plugin.common.BasicMessageChannel
import io.flutter.plugin.common.BinaryMessenger
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList

/** The recorder in range of the phone. */
object BeltevikRecorder {
    const val ID = "C8:47:8C:10:00:01"
    const val NAME = "Beltevik R1"
    const val SN = "BT2400001"
    const val RSSI = -58L

    /** It advertises this often; a scan reports every advertisement. */
    const val ADVERTISING_INTERVAL_MS = 200L

    /** A file streams as one notification of MTU - 3 bytes this often. */
    const val CHUNK_INTERVAL_MS = 10L
    const val MAX_MTU = 247L

    /** Command 67 asks for the file whose path is its payload. */
    const val FILE_REQUEST_COMMAND = 67L
    val START_FRAME = byteArrayOf(0xff.toByte(), 0x55, 0xaa.toByte(), 0x02, 0x00, 0x08, 0x00)
    val EMPTY_RESPONSE = byteArrayOf(0xff.toByte(), 0x55, 0xaa.toByte(), 0x02, 0xe0.toByte(), 0x00, 0x11)

    /** The recorder's card: file contents by path ("0:/REC0001.wav"), as a run gives them. */
    val files = ConcurrentHashMap<String, ByteArray>()

    /** Commands the recorder received (id, payload), oldest first. */
    val commands = CopyOnWriteArrayList<Pair<Long, ByteArray>>()
}

object BeltevikSdkDart {
    /** The Dart entrypoint: the SDK starts listening for the plugin's commands. */
    fun main(messenger: BinaryMessenger) {
        Sdk(messenger)
    }
}

private class Sdk(private val messenger: BinaryMessenger) {
    private val timer = Handler(Looper.getMainLooper())
    private val scanToken = Any()
    private val streamToken = Any()
    private var initialized = false

    /** The negotiated MTU while connected, 0 otherwise. */
    private var mtu = 0L
    private var requestedFile: ByteArray? = null

    init {
        answer("initialize") { _, reply -> initialize(reply) }
        answer("startScan") { args, reply -> reply(startScan(args[0] as NativeScanConfig?)) }
        answer("connect") { args, reply -> reply(connect(args[0] as NativeConnectParams)) }
        answer("disconnect") { _, reply -> reply(disconnect()) }
        answer("sendCommand") { args, reply -> reply(sendCommand(args[0] as BleSendCommand)) }
        answer("sendRawData") { args, reply -> reply(sendRawData(args[0] as BleRawSendData)) }
    }

    /** Permissions first (requested when missing), then Bluetooth (settings opened when off). */
    private fun initialize(reply: (BleResult) -> Unit) {
        callNative("getPermissionStatus") { status ->
            if (status == "granted") {
                checkBluetooth(reply)
            } else {
                callNative("requestPermission") { requested ->
                    val result = requested as? BleResult ?: BleResult(false, "Permission request failed")
                    if (result.success) checkBluetooth(reply) else reply(result)
                }
            }
        }
    }

    private fun checkBluetooth(reply: (BleResult) -> Unit) {
        callNative("checkBluetoothStatus") { answer ->
            val status = answer as? BleStatusResult ?: BleStatusResult(false, "Bluetooth status unknown")
            if (status.available) {
                initialized = true
                reply(BleResult(true, "SDK initialized"))
            } else {
                callNative("openBluetoothSettings") { reply(BleResult(false, status.message)) }
            }
        }
    }

    private fun startScan(config: NativeScanConfig?): BleResult {
        if (!initialized) return BleResult(false, "SDK not initialized")
        timer.removeCallbacksAndMessages(scanToken)
        val wanted = config?.targetDeviceSN == null || config.targetDeviceSN == BeltevikRecorder.SN
        event("onScanStateChanged", NativeScanState(1))
        advertise(SystemClock.uptimeMillis() + (config?.timeoutSeconds ?: 10L) * 1000, wanted)
        return BleResult(true, "Scan started")
    }

    private fun advertise(endsAt: Long, wanted: Boolean) {
        if (SystemClock.uptimeMillis() >= endsAt) {
            event("onScanStateChanged", NativeScanState(0))
            return
        }
        if (wanted) {
            event("onDeviceFound", BleDeviceInfo(BeltevikRecorder.ID, BeltevikRecorder.NAME, BeltevikRecorder.SN, BeltevikRecorder.RSSI))
        }
        timer.postAtTime({ advertise(endsAt, wanted) }, scanToken, SystemClock.uptimeMillis() + BeltevikRecorder.ADVERTISING_INTERVAL_MS)
    }

    private fun connect(params: NativeConnectParams): BleResult {
        if (!initialized) return BleResult(false, "SDK not initialized")
        if (params.deviceId != BeltevikRecorder.ID) return BleResult(false, "Device ${params.deviceId} not found")
        event("onConnectionStateChanged", NativeConnectionState(1))
        mtu = minOf(params.requestMtuSize, BeltevikRecorder.MAX_MTU)
        event("onConnectionStateChanged", NativeConnectionState(2))
        return BleResult(true, "Connected, MTU $mtu")
    }

    private fun disconnect(): BleResult {
        timer.removeCallbacksAndMessages(streamToken)
        requestedFile = null
        if (mtu != 0L) {
            mtu = 0L
            event("onConnectionStateChanged", NativeConnectionState(0))
        }
        return BleResult(true, "Disconnected")
    }

    /** Command 67 selects a file; without such a file the recorder sends its empty response. */
    private fun sendCommand(command: BleSendCommand): BleResult {
        if (mtu == 0L || command.deviceId != BeltevikRecorder.ID) return BleResult(false, "Device not connected")
        BeltevikRecorder.commands.add(command.commandId to command.data)
        if (command.commandId == BeltevikRecorder.FILE_REQUEST_COMMAND) {
            requestedFile = BeltevikRecorder.files[String(command.data, Charsets.UTF_8)]
            if (requestedFile == null) notify(BeltevikRecorder.EMPTY_RESPONSE)
        }
        return BleResult(true, "Command sent")
    }

    /** The start frame streams the selected file. */
    private fun sendRawData(data: BleRawSendData): BleResult {
        if (mtu == 0L) return BleResult(false, "Device not connected")
        val file = requestedFile
        if (file != null && data.data.contentEquals(BeltevikRecorder.START_FRAME)) {
            requestedFile = null
            stream(file, 0)
        }
        return BleResult(true, "Data sent")
    }

    private fun stream(file: ByteArray, offset: Int) {
        if (offset >= file.size) return
        val end = minOf(file.size, offset + (mtu - 3).toInt())
        notify(file.copyOfRange(offset, end))
        timer.postAtTime({ stream(file, end) }, streamToken, SystemClock.uptimeMillis() + BeltevikRecorder.CHUNK_INTERVAL_MS)
    }

    private fun notify(bytes: ByteArray) = event("onDataReceived", BleReceivedData(BeltevikRecorder.ID, bytes))

    private fun answer(method: String, body: (List<Any?>, (BleResult) -> Unit) -> Unit) {
        BasicMessageChannel<Any?>(messenger, PIGEON_CHANNEL_PREFIX + "BleSdkCommandApi." + method, BleSdkPigeonCodec)
            .setMessageHandler { message, reply ->
                @Suppress("UNCHECKED_CAST")
                body(message as List<Any?>? ?: emptyList()) { reply.reply(listOf(it)) }
            }
    }

    private fun callNative(method: String, then: (Any?) -> Unit) {
        BasicMessageChannel<Any?>(messenger, PIGEON_CHANNEL_PREFIX + "BleNativeApi." + method, BleSdkPigeonCodec)
            .send(null) { reply -> then((reply as? List<*>)?.singleOrNull()) }
    }

    private fun event(method: String, value: Any) {
        BasicMessageChannel<Any?>(messenger, PIGEON_CHANNEL_PREFIX + "BleSdkEventSink." + method, BleSdkPigeonCodec)
            .send(listOf(value))
    }
}
