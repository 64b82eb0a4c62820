/*
 * Bridges JavaScript calls to a BLE recorder SDK that runs inside an embedded Flutter engine, and
 * downloads WAV recordings from the recorder into the local audio segment queue. initialize must
 * run first: it builds the engine, registers the plugin with this module as its event listener,
 * and creates the command API that later calls go through. Command results settle their promise
 * through finishCommand, while SDK callbacks become JavaScript events only once listeners exist. A
 * download keeps its state in activeTransfer: a start command plus a delayed raw frame begin the
 * stream, onDataReceived appends chunks to a file, and the transfer ends by queuing the segment,
 * by failTransfer, or by the idle timeout loop.
 */
package ai.telterio.app.beltevik

import ai.telterio.app.recorder.AudioSegment
import ai.telterio.app.recorder.AudioSegmentQueue
import ai.telterio.app.recorder.ForegroundAudioRecorder
import android.Manifest
import android.content.pm.PackageManager
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.util.Log
import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod
import com.facebook.react.bridge.UiThreadUtil
import com.facebook.react.bridge.WritableMap
import com.facebook.react.modules.core.DeviceEventManagerModule
import com.beltevik.ble_sdk.BleDeviceInfo
import com.beltevik.ble_sdk.BleRawSendData
import com.beltevik.ble_sdk.BleReceivedData
import com.beltevik.ble_sdk.BleResult
import com.beltevik.ble_sdk.BleSdkCommandApi
import com.beltevik.ble_sdk.BleSendCommand
import com.beltevik.ble_sdk.NativeConnectParams
import com.beltevik.ble_sdk.NativeConnectionState
import com.beltevik.ble_sdk.NativeScanConfig
import com.beltevik.ble_sdk.NativeScanState
import com.beltevik.ble_sdk.NativeTcpConnectionState
import com.beltevik.ble_sdk.NativeTcpReceivedData
import com.beltevik.ble_sdk.BeltevikBleSdkPlugin
import io.flutter.embedding.engine.FlutterEngine
import io.flutter.embedding.engine.dart.DartExecutor
import java.io.File
import java.io.FileOutputStream
import java.io.RandomAccessFile
import java.util.UUID

class TelterioBeltevikModule(
    private val context: ReactApplicationContext,
) : ReactContextBaseJavaModule(context),
    BeltevikBleSdkPlugin.BleEventListener,
    BeltevikBleSdkPlugin.BleTcpEventListener {
    /**
     * Persisted segment list; download reads it to skip recordings already saved and appends each
     * finished file to it.
     */
    private val queue = AudioSegmentQueue(File(context.filesDir, "audio-segment-queue.jsonl"))
    /**
     * Runs the delayed confirmation frame and the repeating timeout checks on the main looper.
     */
    private val mainHandler = Handler(Looper.getMainLooper())

    /**
     * These three stay null until initialize sets them up, and the engine is never replaced
     * afterwards.
     */
    private var engine: FlutterEngine? = null
    private var plugin: BeltevikBleSdkPlugin? = null
    private var commandApi: BleSdkCommandApi? = null
    /**
     * Set only by a successful connect; cleared by a successful disconnect or a connection state
     * of 0.
     */
    private var deviceId: String? = null
    /**
     * The single download in progress: download refuses a second one while this is set, and
     * completion or failTransfer clears it. Delayed tasks compare it by identity with the transfer
     * they were posted for.
     */
    private var activeTransfer: Transfer? = null
    /**
     * Count of JavaScript subscriptions, kept so emit can drop events nobody listens to.
     */
    private var listeners = 0

    override fun getName(): String = "TelterioBeltevik"

    @ReactMethod
    fun addListener(eventName: String) {
        listeners += 1
    }

    @ReactMethod
    fun removeListeners(count: Int) {
        // Clamped at zero: with 2 listeners, removing 5 leaves 0 rather than -3.
        listeners = (listeners - count).coerceAtLeast(0)
    }

    @ReactMethod
    fun initialize(promise: Promise) {
        UiThreadUtil.runOnUiThread {
            try {
                // The engine is built once; later calls reuse it and only repeat the SDK
                // initialize command, whose result settles the promise.
                if (engine == null) {
                    val flutterEngine = FlutterEngine(context)
                    // Each engine gets a plugin of its own: one left by an earlier engine (a JS reload)
                    // answers that engine's Dart side, not this one's.
                    val activePlugin = BeltevikBleSdkPlugin().also { candidate ->
                        flutterEngine.plugins.add(candidate)
                    }
                    flutterEngine.dartExecutor.executeDartEntrypoint(DartExecutor.DartEntrypoint.createDefault())
                    activePlugin.setEventListener(this)
                    activePlugin.setTcpEventListener(this)
                    engine = flutterEngine
                    plugin = activePlugin
                    // Talks to the Dart side over the engine's binary messenger, so it needs the
                    // entrypoint started above.
                    commandApi = BleSdkCommandApi(flutterEngine.dartExecutor.binaryMessenger)
                }
                commandApi!!.initialize { result -> finishCommand(result, promise) }
            } catch (error: Exception) {
                promise.reject("E_XYRIS_INIT", error)
            }
        }
    }

    @ReactMethod
    fun startScan(promise: Promise) {
        // Permission is checked before initialization, so a missing permission is reported even on
        // an uninitialized module.
        if (!hasBlePermission()) {
            promise.reject("E_BLE_PERMISSION", "Bluetooth permission is required.")
            return
        }
        val api = commandApi
        if (api == null) {
            promise.reject("E_XYRIS_INIT", "Initialize Beltevik first.")
            return
        }
        UiThreadUtil.runOnUiThread {
            try {
                // Scans for 10 seconds with no service or serial filter; found devices arrive
                // through onDeviceFound, not through this promise.
                api.startScan(
                    NativeScanConfig(
                        timeoutSeconds = 10,
                        serviceUuids = emptyList(),
                        targetDeviceSN = null,
                    ),
                ) { result -> finishCommand(result, promise) }
            } catch (error: Exception) {
                promise.reject("E_XYRIS_SCAN", error)
            }
        }
    }

    @ReactMethod
    fun connect(id: String, promise: Promise) {
        if (!hasBlePermission()) {
            promise.reject("E_BLE_PERMISSION", "Bluetooth permission is required.")
            return
        }
        val api = commandApi
        if (api == null) {
            promise.reject("E_XYRIS_INIT", "Initialize Beltevik first.")
            return
        }
        if (id.isBlank()) {
            promise.reject("E_DEVICE_ID", "Choose a scanned device.")
            return
        }
        UiThreadUtil.runOnUiThread {
            try {
                // Requests a 512-byte MTU; deviceId is stored only when both the call and the SDK
                // response succeed, so later commands target a confirmed connection.
                api.connect(NativeConnectParams(id, timeoutSeconds = 15, requestMtuSize = 512)) { result ->
                    if (result.isSuccess && result.getOrThrow().success) deviceId = id
                    finishCommand(result, promise)
                }
            } catch (error: Exception) {
                promise.reject("E_XYRIS_CONNECT", error)
            }
        }
    }

    @ReactMethod
    fun disconnect(promise: Promise) {
        val api = commandApi
        if (api == null) {
            // Without an initialized API there is nothing to disconnect, so the call simply
            // resolves.
            promise.resolve(null)
            return
        }
        UiThreadUtil.runOnUiThread {
            // Fails the transfer on the main thread, where its chunks are written, before the
            // disconnect call so its promise rejects with a clear message, even if the disconnect
            // callback never runs.
            activeTransfer?.let { failTransfer("Recorder disconnected during transfer.") }
            try {
                api.disconnect { result ->
                    if (result.isSuccess && result.getOrThrow().success) deviceId = null
                    finishCommand(result, promise)
                }
            } catch (error: Exception) {
                promise.reject("E_XYRIS_DISCONNECT", error)
            }
        }
    }

    @ReactMethod
    fun sendCommand(commandId: Int, promise: Promise) {
        val targetId = deviceId
        if (targetId == null) {
            promise.reject("E_NOT_CONNECTED", "Connect a device first.")
            return
        }
        val api = commandApi
        if (api == null) {
            promise.reject("E_XYRIS_INIT", "Initialize Beltevik first.")
            return
        }
        // Only these seven command ids are passed on; any other value is rejected before reaching
        // the SDK.
        if (commandId !in setOf(0x1b, 0x1c, 0x1d, 0x1f, 0x05, 0x17, 0x21)) {
            promise.reject("E_COMMAND", "Unsupported device command.")
            return
        }
        UiThreadUtil.runOnUiThread {
            try {
                // Command 0x05 carries a fixed UTF-8 path payload; the other commands send an
                // empty payload.
                val data = if (commandId == 0x05) "0:/ .wav".toByteArray(Charsets.UTF_8) else ByteArray(0)
                api.sendCommand(BleSendCommand(targetId, commandId.toLong(), data)) { result ->
                    finishCommand(result, promise)
                }
            } catch (error: Exception) {
                promise.reject("E_XYRIS_COMMAND", error)
            }
        }
    }

    @ReactMethod
    fun download(path: String, expectedBytes: Double, promise: Promise) {
        val targetId = deviceId
        if (targetId == null) {
            promise.reject("E_NOT_CONNECTED", "Connect a device first.")
            return
        }
        val api = commandApi
        if (api == null) {
            promise.reject("E_XYRIS_INIT", "Initialize Beltevik first.")
            return
        }
        // The path needs the 0:/ prefix and a .wav ending in any case. The size must be a positive
        // whole number up to 536,870,912 bytes (512 × 1024 × 1024); 1024.5 fails the last test
        // because it becomes 1024 as a Long and 1024.0 differs from 1024.5.
        val safePath = path.startsWith("0:/") && path.lowercase().endsWith(".wav")
        if (!safePath || expectedBytes <= 0 || expectedBytes > MAX_RECORDING_BYTES || expectedBytes != expectedBytes.toLong().toDouble()) {
            promise.reject("E_FILE", "Enter a WAV path and its exact byte size (up to 512 MB).")
            return
        }
        if (activeTransfer != null) {
            promise.reject("E_BUSY", "A transfer is already running.")
            return
        }
        // A name-based UUID maps the same device, path and size to the same id every time; since
        // expectedBytes is a Double the text contains forms like 1024.0. An id already in the
        // queue resolves at once without a second download.
        val segmentId = UUID.nameUUIDFromBytes("beltevik:$targetId:$path:$expectedBytes".toByteArray()).toString()
        if (queue.loadAll().any { it.id == segmentId }) {
            promise.resolve(segmentId)
            return
        }
        val relativePath = "${ForegroundAudioRecorder.AUDIO_SEGMENTS_DIR}/$segmentId.wav"
        val file = File(context.filesDir, relativePath).also { it.parentFile?.mkdirs() }
        val transfer = Transfer(segmentId, file, relativePath, expectedBytes.toLong(), promise)
        // Set before the command goes out so incoming chunks find the transfer and a second
        // download is refused as busy.
        activeTransfer = transfer
        UiThreadUtil.runOnUiThread {
            try {
                api.sendCommand(
                    BleSendCommand(targetId, BLE_WAV_DOWNLOAD_START_COMMAND, path.toByteArray(Charsets.UTF_8)),
                ) { startResult ->
                    val started = startResult.getOrNull()
                    // A failed call or a response with success false both end the transfer,
                    // preferring the SDK message, then the exception message.
                    if (started?.success != true) {
                        failTransfer(started?.message ?: startResult.exceptionOrNull()?.message ?: "BLE file request failed.")
                        return@sendCommand
                    }
                    // After the file request is accepted, a raw frame tells the recorder to start streaming.
                    mainHandler.postDelayed({
                        // Skips the frame if the transfer failed or was replaced during the delay.
                        if (activeTransfer !== transfer) return@postDelayed
                        val confirmation = byteArrayOf(
                            0xff.toByte(), 0x55, 0xaa.toByte(), 0x02, 0x00, 0x08, 0x00,
                        )
                        api.sendRawData(BleRawSendData(confirmation, responseRequired = false)) { confirmResult ->
                            val confirmed = confirmResult.getOrNull()
                            if (confirmed?.success != true) {
                                failTransfer(
                                    confirmed?.message
                                        ?: confirmResult.exceptionOrNull()?.message
                                        ?: "BLE file start failed.",
                                )
                            }
                        }
                    }, BLE_WAV_DOWNLOAD_CONFIRM_DELAY_MS)
                }
            } catch (error: Exception) {
                failTransfer(error.message ?: "BLE file request failed.")
            }
        }
        // Starts the idle timeout loop at once, so a start command that never answers still ends
        // the transfer.
        checkTransferTimeout(transfer)
    }

    override fun onScanStateChanged(state: NativeScanState) = Unit

    override fun onDeviceFound(device: BleDeviceInfo) {
        emit(
            "BeltevikDeviceFound",
            Arguments.createMap().apply {
                putString("deviceId", device.deviceId)
                putString("name", device.name)
                putString("sn", device.sn)
                putInt("rssi", device.rssi.toInt())
            },
        )
    }

    override fun onConnectionStateChanged(state: NativeConnectionState) {
        emit("BeltevikConnectionState", Arguments.createMap().apply { putInt("state", state.state.toInt()) })
        // A state of 0 clears the connected device and fails any running transfer.
        if (state.state == 0L) {
            deviceId = null
            activeTransfer?.let { failTransfer("Recorder disconnected during transfer.") }
        }
    }

    override fun onDataReceived(data: BleReceivedData) {
        emit(
            "BeltevikDataReceived",
            Arguments.createMap().apply {
                putString("deviceId", data.deviceId)
                // Every packet is also emitted as lowercase hex, whether or not a download is
                // running.
                putString("hex", data.data.joinToString(separator = "") { "%02x".format(it) })
            },
        )
        val transfer = activeTransfer ?: return
        // Packets from any device other than the connected one are ignored.
        if (data.deviceId != deviceId) return
        val bytes = data.data
        if (bytes.isEmpty()) return
        // This seven-byte frame would also pass the control-frame test below, so it is checked
        // first and only before audio arrives; later it is merely recorded as a control frame.
        if (transfer.received == 0L && bytes.contentEquals(BLE_WAV_DOWNLOAD_EMPTY_RESPONSE)) {
            failTransfer("Recorder returned E0 00 11 without audio data.")
            return
        }
        // Short frames starting with FF 55 AA are device control responses, not audio data.
        if (bytes.size in 5..8 && bytes[0] == 0xff.toByte() && bytes[1] == 0x55.toByte() && bytes[2] == 0xaa.toByte()) {
            // Kept as uppercase hex so a timeout message can report the last device response.
            transfer.lastControlFrame = bytes.joinToString(separator = "") { "%02X".format(it) }
            return
        }
        try {
            // The first audio chunk must carry a RIFF/WAVE header: at least 12 bytes, RIFF in
            // bytes 0–3 and WAVE in bytes 8–11.
            if (transfer.received == 0L &&
                (bytes.size < 12 || !bytes.copyOfRange(0, 4).contentEquals("RIFF".toByteArray(Charsets.US_ASCII)) ||
                    !bytes.copyOfRange(8, 12).contentEquals("WAVE".toByteArray(Charsets.US_ASCII)))
            ) {
                failTransfer("Unexpected BLE file header. The recorder did not send a WAV stream.")
                return
            }
            appendTransferData(transfer, bytes)
        } catch (error: Exception) {
            // Write errors end the transfer instead of propagating into the SDK callback.
            failTransfer(error.message ?: "Could not save BLE recording.")
        }
    }

    override fun onTcpConnectionStateChanged(state: NativeTcpConnectionState) = Unit
    override fun onTcpDataReceived(data: NativeTcpReceivedData) = Unit
    override fun onError(error: BleResult) {
        emit("BeltevikError", Arguments.createMap().apply { putString("message", error.message) })
    }
    override fun onTcpError(error: BleResult) = Unit

    private fun appendTransferData(transfer: Transfer, bytes: ByteArray) {
        // With 1000 of 1024 bytes received, a 40-byte chunk gives 1040 and fails the transfer
        // before anything is written.
        if (transfer.received + bytes.size > transfer.expectedBytes) {
            failTransfer("Received more BLE bytes than the file list reported.")
            return
        }
        // Opened lazily on the first chunk with append off, so an existing file of the same name
        // is overwritten.
        val output = transfer.output ?: FileOutputStream(transfer.file, false).also { transfer.output = it }
        output.write(bytes)
        transfer.received += bytes.size
        // Each chunk resets the idle time read by checkTransferTimeout.
        transfer.lastReceivedAt = System.currentTimeMillis()
        emit(
            "BeltevikTransferProgress",
            Arguments.createMap().apply {
                putDouble("received", transfer.received.toDouble())
                putDouble("total", transfer.expectedBytes.toDouble())
            },
        )
        // Only an exact match completes; smaller totals wait for more chunks.
        if (transfer.received != transfer.expectedBytes) return
        transfer.output?.close()
        transfer.output = null
        // Rereads the header from disk after closing the stream, so the check sees what was
        // actually written.
        val valid = RandomAccessFile(transfer.file, "r").use { input ->
            val header = ByteArray(12)
            input.readFully(header)
            header.copyOfRange(0, 4).contentEquals("RIFF".toByteArray(Charsets.US_ASCII)) &&
                header.copyOfRange(8, 12).contentEquals("WAVE".toByteArray(Charsets.US_ASCII))
        }
        if (!valid) {
            failTransfer("Downloaded data is not a valid WAV file.")
            return
        }
        val now = System.currentTimeMillis()
        // Queued before resolving, so a repeated download request for the same recording finds the
        // id and returns it directly.
        queue.append(
            AudioSegment(
                transfer.id, transfer.file.name, transfer.relativePath, now, now, 0,
                transfer.received, AudioSegment.CAPTURED_LOCAL_STATUS,
            ),
        )
        // Clearing this also ends the timeout loop at its next check.
        activeTransfer = null
        transfer.promise.resolve(transfer.id)
    }

    private fun failTransfer(message: String) {
        // Does nothing without an active transfer, so overlapping failures, such as a state change
        // after disconnect already failed it, reject the promise only once.
        val transfer = activeTransfer ?: return
        Log.w("TelterioBeltevikTransfer", "failure=$message received=${transfer.received} expected=${transfer.expectedBytes}")
        // Cleared before cleanup so chunks or delayed tasks arriving later find no transfer.
        activeTransfer = null
        // Close errors are ignored so the partial file is still deleted and the promise still
        // rejected.
        runCatching { transfer.output?.close() }
        transfer.file.delete()
        transfer.promise.reject("E_TRANSFER", message)
    }

    private fun checkTransferTimeout(transfer: Transfer) {
        // Checks every 15 seconds and fails once 30 seconds pass without data. If the last chunk
        // came 10 s after start, the checks at 15 s and 30 s see 5 s and 20 s idle and reschedule,
        // and the check at 45 s sees 35 s and fails.
        mainHandler.postDelayed({
            if (activeTransfer !== transfer) return@postDelayed
            if (System.currentTimeMillis() - transfer.lastReceivedAt >= BLE_WAV_DOWNLOAD_IDLE_TIMEOUT_MS) {
                failTransfer("BLE recording transfer timed out.${transfer.lastControlFrame?.let { " Device response: $it." } ?: " No device response."}")
            } else {
                checkTransferTimeout(transfer)
            }
        }, BLE_WAV_DOWNLOAD_RESPONSE_TIMEOUT_MS)
    }

    /**
     * API 31 and later need both scan and connect permissions; earlier versions need fine location
     * for BLE.
     */
    private fun hasBlePermission(): Boolean = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
        context.checkSelfPermission(Manifest.permission.BLUETOOTH_SCAN) == PackageManager.PERMISSION_GRANTED &&
            context.checkSelfPermission(Manifest.permission.BLUETOOTH_CONNECT) == PackageManager.PERMISSION_GRANTED
    } else {
        context.checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
    }

    /**
     * A delivered response with success false rejects with the SDK message; a failed Result
     * rejects with its exception.
     */
    private fun finishCommand(result: Result<BleResult>, promise: Promise) {
        result.onSuccess { response ->
            if (response.success) promise.resolve(null) else promise.reject("E_XYRIS", response.message)
        }
        result.onFailure { error -> promise.reject("E_XYRIS", error) }
    }

    private fun emit(name: String, data: WritableMap) {
        // Events are dropped while JavaScript holds no listeners, so nothing is queued for later
        // subscribers.
        if (listeners <= 0) return
        context.getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter::class.java).emit(name, data)
    }

    /**
     * Mutable state of one download, held through activeTransfer until it completes or fails.
     */
    private class Transfer(
        val id: String,
        val file: File,
        val relativePath: String,
        val expectedBytes: Long,
        val promise: Promise,
    ) {
        var output: FileOutputStream? = null
        var received = 0L
        /**
         * Starts at creation, so the idle timeout also covers the wait for the first chunk.
         */
        var lastReceivedAt = System.currentTimeMillis()
        var lastControlFrame: String? = null
    }

    private companion object {
        const val MAX_RECORDING_BYTES = 536_870_912.0
        const val BLE_WAV_DOWNLOAD_START_COMMAND = 67L
        const val BLE_WAV_DOWNLOAD_CONFIRM_DELAY_MS = 300L
        const val BLE_WAV_DOWNLOAD_RESPONSE_TIMEOUT_MS = 15_000L
        const val BLE_WAV_DOWNLOAD_IDLE_TIMEOUT_MS = 30_000L
        /**
         * Exact reply that fails a transfer when it arrives before any audio data.
         */
        val BLE_WAV_DOWNLOAD_EMPTY_RESPONSE = byteArrayOf(
            0xff.toByte(), 0x55, 0xaa.toByte(), 0x02, 0xe0.toByte(), 0x00, 0x11,
        )
    }
}
