/*
 * Connects a React Native app to a Bluetooth LE recorder. It scans for the recorder, connects and
 * subscribes to its status and audio characteristics, and sends text commands on one write
 * characteristic. It downloads recordings either from audio notifications or through a Wi-Fi
 * session, deletes recorder files, and pushes firmware in acknowledged frames. Almost all shared
 * state is read and changed on the main-looper handler: GATT callbacks post onto it and drop
 * anything from a BluetoothGatt that is no longer current. Only one characteristic write, one
 * transfer, one firmware update, one pending delete and one connect promise can exist at a time.
 * Finished downloads are appended to the local audio segment queue, and a foreground service is
 * kept running while work is active.
 */
package ai.telterio.app.hycx

import ai.telterio.app.recorder.AudioSegment
import ai.telterio.app.recorder.AudioSegmentQueue
import android.Manifest
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCallback
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothGattDescriptor
import android.bluetooth.BluetoothManager
import android.bluetooth.BluetoothProfile
import android.bluetooth.le.ScanCallback
import android.bluetooth.le.ScanResult
import android.bluetooth.le.ScanSettings
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.util.Log
import androidx.core.content.ContextCompat
import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod
import com.facebook.react.modules.core.DeviceEventManagerModule
import java.io.File
import java.security.MessageDigest
import java.util.UUID

/**
 * Each React method settles its promise exactly once, usually from a handler callback, with an E_
 * code on rejection; events reach JavaScript through emit.
 */
class TelterioHycxModule(private val context: ReactApplicationContext) : ReactContextBaseJavaModule(context) {
    override fun getName() = "TelterioHycx"

    /**
     * The service and all three recorder characteristics below must be present, or
     * onServicesDiscovered fails the connection.
     */
    private val serviceId: UUID = UUID.fromString("001120a0-2233-4455-6677-88995a5b5c5d")
    private val commandNotifyId: UUID = UUID.fromString("001120a3-2233-4455-6677-88995a5b5c5d")
    private val audioNotifyId: UUID = UUID.fromString("001120a1-2233-4455-6677-88995a5b5c5d")
    private val commandWriteId: UUID = UUID.fromString("001120a2-2233-4455-6677-88995a5b5c5d")
    /**
     * This is the standard Client Characteristic Configuration descriptor; writing it switches
     * notifications on.
     */
    private val clientConfigId: UUID = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb")

    /**
     * Running work on this main-looper handler serializes it, so the fields below need no locks as
     * long as they are touched only from handler tasks.
     */
    private val handler = Handler(Looper.getMainLooper())
    /**
     * Completed downloads are recorded here, and downloadAudio reads it back to skip files already
     * saved.
     */
    private val queue = AudioSegmentQueue(File(context.filesDir, "audio-segment-queue.jsonl"))
    /**
     * The Wi-Fi session writes through writeCommand, so it shares the single in-flight write slot
     * and the firmware lockout. Its last callback aborts any Bluetooth transfer when the recorder
     * switches to Wi-Fi.
     */
    private val wifi = HycxWifiSession(context, handler, ::writeCommand) { failTransfer("Switching to recorder Wi-Fi.") }
    private var gatt: BluetoothGatt? = null
    private var scanCallback: ScanCallback? = null
    private var connectPromise: Promise? = null
    private var pendingDelete: Promise? = null
    private var transfer: Transfer? = null
    /**
     * Counts JavaScript subscriptions; emit drops events while it is zero.
     */
    private var listeners = 0
    private val transferService = Intent(context, HycxTransferService::class.java)
    private var transferServiceRunning = false
    /**
     * The runnable re-checks at run time, so the service is stopped only if no transfer, open
     * Wi-Fi session or Wi-Fi download exists when the delay expires.
     */
    private val stopTransferService = Runnable {
        if (transfer == null && !wifi.active && !wifi.downloading) {
            context.stopService(transferService)
            transferServiceRunning = false
        }
    }
    private var firmwareUpdate: FirmwareUpdate? = null
    /**
     * This is true from a successfully queued write until its onCharacteristicWrite arrives.
     * Connect, fail and disconnect also clear it, and while it is set every new write is refused
     * rather than queued.
     */
    private var commandWritePending = false
    /**
     * 23 is the Bluetooth LE default ATT MTU. The value is reset on every new connection and
     * teardown, and firmware updates require at least 247.
     */
    private var negotiatedMtu = 23

    /**
     * Cancels any pending stop and starts the foreground service once. If the start throws, the
     * transfer goes ahead without the service, and the flag stays false so the next call tries
     * again.
     */
    private fun protectTransfer() {
        handler.removeCallbacks(stopTransferService)
        if (transferServiceRunning) return
        try {
            ContextCompat.startForegroundService(context, transferService)
            transferServiceRunning = true
        } catch (error: RuntimeException) {
            Log.w("TelterioHycx", "Background service unavailable for recorder transfer", error)
        }
    }

    /**
     * Stopping is deferred by 8 seconds, so back-to-back transfers reuse the running service
     * instead of restarting it.
     */
    private fun releaseTransferProtection() {
        handler.removeCallbacks(stopTransferService)
        handler.postDelayed(stopTransferService, 8_000L)
    }

    @ReactMethod fun addListener(@Suppress("UNUSED_PARAMETER") eventName: String) { listeners++ }

    /**
     * Clamped at zero so an extra removal cannot make the count negative and silence later
     * subscriptions.
     */
    @ReactMethod fun removeListeners(count: Int) { listeners = (listeners - count).coerceAtLeast(0) }

    /**
     * Every value is sent as a string; callers stringify numbers such as byte counts and RSSI.
     */
    private fun emit(name: String, values: Map<String, String>) {
        if (listeners == 0) return
        context.getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter::class.java)
            .emit(name, Arguments.createMap().apply { values.forEach { putString(it.key, it.value) } })
    }

    /**
     * On API 31 and later, scan, connect and fine location are all required; older versions check
     * only fine location.
     */
    private fun permitted(): Boolean {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            return context.checkSelfPermission(Manifest.permission.BLUETOOTH_SCAN) == PackageManager.PERMISSION_GRANTED &&
                context.checkSelfPermission(Manifest.permission.BLUETOOTH_CONNECT) == PackageManager.PERMISSION_GRANTED &&
                context.checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
        }
        return context.checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
    }

    /**
     * The promise resolves once scanning starts, not when devices are found. Results arrive as
     * HycxDevice events, and the scan stops by itself after 12 seconds.
     */
    @ReactMethod
    fun startScan(promise: Promise) {
        if (!permitted()) return promise.reject("E_PERMISSION", "Bluetooth permission is required.")
        val scanner = (context.getSystemService(Context.BLUETOOTH_SERVICE) as BluetoothManager).adapter?.bluetoothLeScanner
            ?: return promise.reject("E_BLUETOOTH", "Turn on Bluetooth.")
        handler.post {
            try {
                // Any earlier scan is stopped first, so only one callback is ever registered with
                // the scanner.
                scanCallback?.let(scanner::stopScan)
                val callbackRef = object : ScanCallback() {
                    override fun onScanResult(callbackType: Int, result: ScanResult) {
                        // The name in the scan record is preferred, then the cached device name,
                        // with blank values skipped at each step.
                        val advertisedName = result.scanRecord?.deviceName
                            ?.takeIf { it.isNotBlank() }
                            ?: result.device.name?.takeIf(String::isNotBlank)
                            ?: "Nearby Bluetooth device"
                        // Merges advertised service UUIDs with service-data keys and removes
                        // duplicates; a UUID in both lists appears once in the comma-separated
                        // string.
                        val advertisedServices = (
                            result.scanRecord?.serviceUuids.orEmpty().map { it.uuid.toString() } +
                                result.scanRecord?.serviceData?.keys.orEmpty().map { it.uuid.toString() }
                            ).distinct().joinToString(",")
                        emit("HycxDevice", mapOf(
                            "id" to result.device.address,
                            "name" to advertisedName,
                            "rssi" to result.rssi.toString(),
                            "serviceUuids" to advertisedServices,
                        ))
                    }
                    override fun onScanFailed(errorCode: Int) {
                        emit("HycxError", mapOf("message" to "Bluetooth scan failed: $errorCode"))
                    }
                }
                scanCallback = callbackRef
                scanner.startScan(null, ScanSettings.Builder().setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY).build(), callbackRef)
                // The identity check ensures the timer stops only its own scan; if a later
                // startScan or connect has already replaced or cleared the callback, it does
                // nothing.
                handler.postDelayed({ if (scanCallback === callbackRef) { scanner.stopScan(callbackRef); scanCallback = null } }, 12_000)
                promise.resolve(null)
            } catch (error: Exception) { promise.reject("E_SCAN", error) }
        }
    }

    /**
     * getRemoteDevice throws on a malformed address, which is mapped to null and then to E_DEVICE.
     */
    @ReactMethod
    fun connect(id: String, promise: Promise) {
        if (firmwareUpdate != null) return promise.reject("E_BUSY", "Firmware update is in progress.")
        if (!permitted()) return promise.reject("E_PERMISSION", "Bluetooth permission is required.")
        val device = try { (context.getSystemService(Context.BLUETOOTH_SERVICE) as BluetoothManager).adapter?.getRemoteDevice(id) } catch (_: IllegalArgumentException) { null }
            ?: return promise.reject("E_DEVICE", "Choose a scanned recorder.")
        handler.post {
            // Per-connection state is reset before the new GATT object exists, so a stale MTU or
            // write flag cannot leak into it.
            negotiatedMtu = 23
            commandWritePending = false
            scanCallback?.let { (context.getSystemService(Context.BLUETOOTH_SERVICE) as BluetoothManager).adapter?.bluetoothLeScanner?.stopScan(it) }
            scanCallback = null
            wifi.disconnect()
            // The old transfer and the previous connect promise are settled before the old GATT is
            // closed, so no promise is left waiting on a closed link.
            failTransfer("Connection replaced.")
            gatt?.close()
            connectPromise?.reject("E_CANCELLED", "Connection replaced.")
            connectPromise = promise
            gatt = device.connectGatt(context, false, callback, BluetoothDevice.TRANSPORT_LE)
            // The timeout fires only if this promise is still pending, meaning the subscription
            // chain never finished. It then fails whatever GATT is current at that moment.
            handler.postDelayed({ if (connectPromise === promise) gatt?.let { fail(it, "Recorder connection timed out.") } }, 15_000)
        }
    }

    /**
     * Notifications are moved onto the handler and ignored if they came from a replaced
     * connection. Command payloads are decoded as UTF-8 with trailing NUL padding removed.
     */
    private fun receiveNotification(source: BluetoothGatt, uuid: UUID, value: ByteArray) {
        handler.post {
            if (gatt !== source) return@post
            if (uuid == commandNotifyId) onCommand(value.toString(Charsets.UTF_8).trimEnd('\u0000'))
            if (uuid == audioNotifyId) onAudio(value)
        }
    }

    /**
     * These callbacks run on a Binder thread; apart from onMtuChanged, they change shared state
     * only through handler posts or fail, which posts itself.
     */
    private val callback = object : BluetoothGattCallback() {
        override fun onConnectionStateChange(gatt: BluetoothGatt, status: Int, newState: Int) {
            // Any non-success status or any state other than connected is treated as a failure;
            // fail ignores it if this GATT is no longer current.
            if (status != BluetoothGatt.GATT_SUCCESS || newState != BluetoothProfile.STATE_CONNECTED) {
                fail(gatt, "Recorder disconnected ($status).")
                return
            }
            // MTU 247 is requested first, and discovery then continues in onMtuChanged. If the
            // request cannot even be queued, discovery starts straight away, and the connection
            // fails only when both calls are refused.
            if (!gatt.requestMtu(247) && !gatt.discoverServices()) {
                fail(gatt, "Could not discover recorder services.")
            }
        }

        override fun onMtuChanged(gatt: BluetoothGatt, mtu: Int, status: Int) {
            // A failed negotiation falls back to 23, which later makes startFirmwareUpdate reject
            // with E_MTU.
            negotiatedMtu = if (status == BluetoothGatt.GATT_SUCCESS) mtu else 23
            if (!gatt.discoverServices()) fail(gatt, "Could not discover recorder services.")
        }

        override fun onCharacteristicWrite(
            gatt: BluetoothGatt,
            characteristic: BluetoothGattCharacteristic,
            status: Int,
        ) {
            handler.post {
                // Acknowledgements from an old connection or from other characteristics are
                // ignored.
                if (this@TelterioHycxModule.gatt !== gatt || characteristic.uuid != commandWriteId) return@post
                // Any acknowledged write frees the single write slot, whether or not a firmware
                // update is running.
                commandWritePending = false
                val update = firmwareUpdate ?: return@post
                if (status != BluetoothGatt.GATT_SUCCESS) {
                    failFirmwareUpdate("Recorder rejected firmware data.")
                    return@post
                }
                // Firmware progresses through the phases start, frames, end and receipt, each
                // advanced by a write acknowledgement or a recorder notification.
                when (update.phase) {
                    "start" -> {
                        // Frames begin only after both this acknowledgement and the recorder's
                        // HYCX_DEV&OTA notification; maybeStartFirmwareFrames checks both, so
                        // their order does not matter.
                        update.writeDone = true
                        maybeStartFirmwareFrames(update)
                    }
                    "frames" -> {
                        // The offset advances only when the recorder acknowledges a frame. For a
                        // 1,000-byte image it goes 244, 488, 732, 976 and then 1,000, so the fifth
                        // frame carries 24 bytes.
                        update.offset = minOf(
                            update.offset + 244,
                            update.bytes.size,
                        )
                        emit("HycxFirmwareProgress", mapOf(
                            "sent" to update.offset.toString(),
                            "total" to update.bytes.size.toString(),
                        ))
                        // Each frame after the first is sent 20 ms after the previous
                        // acknowledgement.
                        handler.postDelayed({ sendNextFirmwareFrame(update) }, 20)
                    }
                    "end" -> {
                        // Completion needs both this acknowledgement and the HYCX_DEV&OT&OVER
                        // notification in either order; if the notification is still missing, 30
                        // seconds are allowed for it.
                        update.phase = "receipt"
                        if (update.endReceipt) {
                            completeFirmwareUpdate(update)
                        } else {
                            armFirmwareTimeout(update, 30_000L)
                        }
                    }
                }
            }
        }

        override fun onServicesDiscovered(gatt: BluetoothGatt, status: Int) {
            val service = gatt.getService(serviceId)
            val notify = service?.getCharacteristic(commandNotifyId)
            val write = service?.getCharacteristic(commandWriteId)
            val audio = service?.getCharacteristic(audioNotifyId)
            // A failed discovery and a missing characteristic are both reported as an unsupported
            // device.
            if (status != BluetoothGatt.GATT_SUCCESS || notify == null || write == null || audio == null) {
                fail(gatt, "This device does not expose the recording card protocol.")
                return
            }
            // Subscriptions are chained because Android allows one outstanding GATT operation: the
            // command descriptor is written first, and onDescriptorWrite then subscribes audio.
            if (!enableNotification(gatt, notify)) fail(gatt, "Could not subscribe to recorder status.")
        }

        override fun onDescriptorWrite(gatt: BluetoothGatt, descriptor: BluetoothGattDescriptor, status: Int) {
            // Any failed descriptor write tears down the connection.
            if (status != BluetoothGatt.GATT_SUCCESS) return fail(gatt, "Could not subscribe to recorder status.")
            if (descriptor.characteristic.uuid == commandNotifyId) {
                val audio = gatt.getService(serviceId)?.getCharacteristic(audioNotifyId)
                if (audio == null || !enableNotification(gatt, audio)) fail(gatt, "Could not subscribe to recorder audio.")
            } else {
                // Connect resolves only after both subscriptions succeed; the HYCX_BLE&FW command
                // is then sent as the first write on the new link.
                connectPromise?.resolve(null)
                connectPromise = null
                emit("HycxConnected", mapOf("id" to gatt.device.address))
                writeCommand("HYCX_BLE&FW")
            }
        }

        // The older overload reads characteristic.value, which a later notification can overwrite,
        // so both overloads pass a copy to the handler.
        override fun onCharacteristicChanged(gatt: BluetoothGatt, characteristic: BluetoothGattCharacteristic) { receiveNotification(gatt, characteristic.uuid, characteristic.value.copyOf()) }
        override fun onCharacteristicChanged(gatt: BluetoothGatt, characteristic: BluetoothGattCharacteristic, value: ByteArray) { receiveNotification(gatt, characteristic.uuid, value.copyOf()) }
    }

    /**
     * Returns true only when the descriptor write was queued; the outcome arrives later in
     * onDescriptorWrite. On API 33 and later, 0 is the success status code.
     */
    private fun enableNotification(active: BluetoothGatt, characteristic: BluetoothGattCharacteristic): Boolean {
        val descriptor = characteristic.getDescriptor(clientConfigId) ?: return false
        if (!active.setCharacteristicNotification(characteristic, true)) return false
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            active.writeDescriptor(descriptor, BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE) == 0
        } else {
            @Suppress("DEPRECATION")
            descriptor.value = BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE
            @Suppress("DEPRECATION")
            active.writeDescriptor(descriptor)
        }
    }

    /**
     * While a firmware update exists, every notification goes only to the update logic: no events,
     * no Wi-Fi handling, no delete or transfer results. Otherwise the Wi-Fi session sees it first,
     * then it is emitted to JavaScript and matched against delete and transfer replies.
     */
    private fun onCommand(value: String) {
        firmwareUpdate?.let { update ->
            when {
                value == "HYCX_DEV&OTA" -> {
                    // A readiness signal that arrives after the start phase is ignored.
                    if (update.phase != "start") return
                    update.ready = true
                    maybeStartFirmwareFrames(update)
                }
                value == "HYCX_DEV&OT&OVER" -> {
                    update.endReceipt = true
                    if (update.phase == "receipt") completeFirmwareUpdate(update)
                }
                value == "HYCX_DEV&OT&ERR" || value == "HYCX_DEV&OW&ERR" ->
                    failFirmwareUpdate("Recorder reported a firmware update error.")
            }
            return
        }
        // Notifications the Wi-Fi session consumes produce no HycxCommand event.
        if (wifi.onCommand(value)) return
        emit("HycxCommand", mapOf("value" to value))
        if (value == "HYCX_DEV&D") {
            pendingDelete?.resolve(null)
            pendingDelete = null
            return
        }
        if (value == "HYCX_DEV&D&ERR") {
            pendingDelete?.reject("E_DELETE", "Recorder could not delete this file.")
            pendingDelete = null
            return
        }
        val active = transfer ?: return
        // Wi-Fi transfers are finished by the Wi-Fi session callbacks, so Bluetooth transfer
        // notifications are ignored for them.
        if (active.viaWifi) return
        when {
            // The error prefix is tested first because it also starts with HYCX_DEV&U&.
            value.startsWith("HYCX_DEV&U&ERR") -> failTransfer("The recorder could not open this audio file.")
            value.startsWith("HYCX_DEV&U&") -> {
                active.lastActivityAt = System.currentTimeMillis()
                // The size is the text after the last '&'; for a reply ending in &48000 with
                // 48,000 bytes expected, audio starts flowing. A non-numeric tail gives null and
                // fails the transfer.
                val size = value.substringAfterLast('&').toLongOrNull()
                if (size == active.expected) active.started = true else failTransfer("Recorder file size changed. Refresh the list and retry.")
            }
            value == "HYCX_DEV&OFF" -> {
                // The end marker accepts the file only if the received count matches the expected
                // size exactly.
                if (active.received != active.expected) failTransfer("Audio transfer ended before all bytes arrived.")
                else saveTransfer(active)
            }
        }
    }

    /**
     * Audio that arrives before the size reply has confirmed the transfer is dropped.
     */
    private fun onAudio(bytes: ByteArray) {
        val active = transfer ?: return
        if (active.viaWifi || !active.started) return
        // The overflow check runs before writing, so the part file never grows past the expected
        // size.
        if (active.received + bytes.size > active.expected) {
            failTransfer("Recorder sent more audio than expected.")
            return
        }
        try {
            val writerRef = checkNotNull(active.bluetoothOutput)
            writerRef.write(bytes)
            active.received += bytes.size
            active.lastActivityAt = System.currentTimeMillis()
            // Progress uses the writer's storedBytes rather than this transfer's received count.
            reportProgress(active, writerRef.storedBytes)
        } catch (error: Exception) {
            failTransfer(error.message ?: "Could not save recorder audio.")
        }
    }

    private fun reportProgress(active: Transfer, received: Long) {
        // Gives a rounded percentage: for 1,005 of 2,000 bytes, (100,500 + 1,000) / 2,000 = 50.
        // The event fires only when that whole number changes, so there are at most 101 of them.
        // downloadAudio guarantees expected is above zero.
        val percent = (received * 100 + active.expected / 2) / active.expected
        if (active.reportedPercent == percent) return
        active.reportedPercent = percent
        emit("HycxTransfer", mapOf("received" to received.toString(), "total" to active.expected.toString()))
    }

    /**
     * Closes the writer, checks the part file's length, moves it to its final path and then
     * records it in the queue.
     */
    private fun saveTransfer(active: Transfer) {
        val finalFile = File(context.filesDir, active.relativePath)
        // Without a valid recording time, the start time is estimated as now minus the duration.
        val capturedAt = active.recordedAtMs ?: (System.currentTimeMillis() - active.durationMs)
        try {
            active.bluetoothOutput?.close()
            active.bluetoothOutput = null
            // A size mismatch or a failed rename is turned into an exception, so both paths end in
            // failTransfer.
            if (active.file.length() != active.expected || !active.file.renameTo(finalFile)) {
                throw IllegalStateException("Could not save recorder audio.")
            }
        } catch (error: Exception) {
            failTransfer(error.message ?: "Could not save recorder audio.")
            return
        }
        try {
            queue.append(
                AudioSegment(
                    id = active.id,
                    fileName = finalFile.name,
                    relativePath = active.relativePath,
                    startedAtEpochMs = capturedAt,
                    stoppedAtEpochMs = capturedAt + active.durationMs,
                    durationMs = active.durationMs,
                    byteSize = active.received,
                    status = "captured_local",
                ),
            )
            // The transfer is cleared before the promise resolves, so a late notification cannot
            // settle it a second time.
            transfer = null
            releaseTransferProtection()
            active.promise.resolve(active.id)
        } catch (error: Exception) {
            // The file is moved back, or deleted if that fails, so the final path never holds
            // audio without a queue entry.
            if (!finalFile.renameTo(active.file)) finalFile.delete()
            failTransfer(error.message ?: "Could not save recorder metadata.")
        }
    }

    /**
     * Does nothing when no transfer is active, so callers may invoke it freely. Errors while
     * closing the writer are swallowed, and the part file is left where it is.
     */
    private fun failTransfer(message: String) {
        val active = transfer ?: return
        transfer = null
        runCatching { active.bluetoothOutput?.close() }
        releaseTransferProtection()
        active.promise.reject("E_TRANSFER", message)
    }

    /**
     * Checks every 30 seconds and fails only after 30 seconds without activity. For example,
     * activity at 10 s leaves 20 s idle at the 30 s check, which reschedules; with no further
     * activity, the 60 s check fails the transfer. The loop ends once the transfer is replaced.
     */
    private fun checkTransferTimeout(active: Transfer) {
        if (transfer !== active) return
        if (System.currentTimeMillis() - active.lastActivityAt >= 30_000L) {
            failTransfer("Recorder audio transfer stalled.")
        } else {
            handler.postDelayed({ checkTransferTimeout(active) }, 30_000L)
        }
    }

    /**
     * Posted and ignored for a stale GATT. It fails the firmware update, Wi-Fi session, transfer,
     * pending delete and connect promise, emits HycxError and closes the link.
     */
    private fun fail(failedGatt: BluetoothGatt, message: String) {
        handler.post {
            if (gatt !== failedGatt) return@post
            failFirmwareUpdate(message)
            commandWritePending = false
            negotiatedMtu = 23
            wifi.disconnect()
            failTransfer(message)
            releaseTransferProtection()
            pendingDelete?.reject("E_DISCONNECTED", message)
            pendingDelete = null
            connectPromise?.reject("E_CONNECT", message)
            connectPromise = null
            emit("HycxError", mapOf("message" to message))
            failedGatt.close()
            gatt = null
        }
    }

    /**
     * Other callers cannot write during a firmware update, so frame writes never interleave with
     * commands. A busy write slot returns false instead of queueing.
     */
    private fun writeCommand(command: String): Boolean {
        if (firmwareUpdate != null || commandWritePending) return false
        return writeBytes(command.toByteArray(Charsets.UTF_8))
    }

    /**
     * WRITE_TYPE_DEFAULT requests a write with response, so every write gets an
     * onCharacteristicWrite that frees the slot. Only writes that were queued set the pending
     * flag.
     */
    private fun writeBytes(value: ByteArray): Boolean {
        val active = gatt ?: return false
        val characteristic = active.getService(serviceId)?.getCharacteristic(commandWriteId) ?: return false
        if (commandWritePending) return false
        val queued = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            active.writeCharacteristic(
                characteristic,
                value,
                BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT,
            ) == BluetoothGatt.GATT_SUCCESS
        } else {
            @Suppress("DEPRECATION")
            characteristic.value = value
            @Suppress("DEPRECATION")
            active.writeCharacteristic(characteristic)
        }
        if (queued) commandWritePending = true
        return queued
    }

    /**
     * Each call bumps the revision, so earlier timers become no-ops and only the most recent
     * deadline can fail the update.
     */
    private fun armFirmwareTimeout(update: FirmwareUpdate, delayMs: Long) {
        update.timeoutRevision++
        val revision = update.timeoutRevision
        handler.postDelayed({
            if (firmwareUpdate === update && update.timeoutRevision == revision) {
                failFirmwareUpdate("Recorder firmware update timed out.")
            }
        }, delayMs)
    }

    /**
     * Only the local state and the promise are settled; nothing is sent to the recorder.
     */
    private fun failFirmwareUpdate(message: String) {
        val update = firmwareUpdate ?: return
        firmwareUpdate = null
        update.promise.reject("E_FIRMWARE", message)
        emit("HycxFirmwareFailed", mapOf("message" to message))
    }

    private fun completeFirmwareUpdate(update: FirmwareUpdate) {
        if (firmwareUpdate !== update) return
        firmwareUpdate = null
        update.promise.resolve(null)
    }

    private fun maybeStartFirmwareFrames(update: FirmwareUpdate) {
        // Moves to frames only when both start conditions hold and the phase is still start, so a
        // second trigger does nothing.
        if (firmwareUpdate !== update || !update.ready || !update.writeDone || update.phase != "start") return
        update.phase = "frames"
        handler.postDelayed({ sendNextFirmwareFrame(update) }, 20)
    }

    /**
     * After the last acknowledged frame, this sends the end command instead of data. Every write
     * arms a fresh 15-second deadline.
     */
    private fun sendNextFirmwareFrame(update: FirmwareUpdate) {
        if (firmwareUpdate !== update || update.phase != "frames") return
        if (update.offset >= update.bytes.size) {
            update.phase = "end"
            if (!writeBytes("HYCX_BLE&OT&OVER".toByteArray(Charsets.UTF_8))) {
                failFirmwareUpdate("Could not finish recorder firmware update.")
                return
            }
            armFirmwareTimeout(update, 15_000L)
            return
        }
        // Each frame carries at most 244 bytes of firmware data.
        val frameEnd = minOf(update.offset + 244, update.bytes.size)
        if (!writeBytes(update.bytes.copyOfRange(update.offset, frameEnd))) {
            failFirmwareUpdate("Could not write recorder firmware data.")
            return
        }
        armFirmwareTimeout(update, 15_000L)
    }

    /**
     * The update is refused while any other recorder work is active, without a connection, or when
     * the MTU is below 247. The file must match the given size and SHA-256.
     */
    @ReactMethod
    fun startFirmwareUpdate(uri: String, expectedSha256: String, expectedBytes: Double, promise: Promise) {
        handler.post {
            if (
                firmwareUpdate != null ||
                transfer != null ||
                pendingDelete != null ||
                wifi.active ||
                connectPromise != null ||
                commandWritePending
            ) return@post promise.reject("E_BUSY", "Finish recorder sync before updating firmware.")
            if (gatt == null) return@post promise.reject("E_NOT_CONNECTED", "Connect the recorder first.")
            if (negotiatedMtu < 247) {
                return@post promise.reject("E_MTU", "Recorder Bluetooth MTU is too small for firmware update.")
            }
            // Sizes arrive from JavaScript as Double and must be whole numbers; 1.5 becomes 1,
            // which is not equal to 1.5, so it is rejected. The 999,999 limit keeps the length
            // within six digits.
            if (
                !expectedSha256.matches(Regex("^[a-fA-F0-9]{64}$")) ||
                !expectedBytes.isFinite() || expectedBytes < 1 ||
                expectedBytes > 999_999 || expectedBytes != expectedBytes.toLong().toDouble()
            ) return@post promise.reject("E_FIRMWARE", "Invalid firmware metadata.")
            val bytes = try {
                val parsed = Uri.parse(uri)
                if (parsed.scheme != "file") throw IllegalArgumentException("Invalid firmware file URI.")
                // Canonicalizing resolves ".." and symbolic links before the prefix check; the
                // separator suffix stops a sibling directory that only shares the cache name's
                // prefix from passing.
                val file = File(parsed.path ?: throw IllegalArgumentException("Invalid firmware file URI.")).canonicalFile
                val cacheRoot = context.cacheDir.canonicalPath
                if (!file.path.startsWith("$cacheRoot${File.separator}") || !file.isFile || file.length() != expectedBytes.toLong()) {
                    throw IllegalArgumentException("Firmware file is missing or has a different size.")
                }
                file.readBytes()
            } catch (error: Exception) {
                return@post promise.reject("E_FIRMWARE", error)
            }
            // The digest is lowercase hex, and the comparison ignores case.
            val digest = MessageDigest.getInstance("SHA-256").digest(bytes)
                .joinToString("") { "%02x".format(it) }
            if (!digest.equals(expectedSha256, ignoreCase = true)) {
                return@post promise.reject("E_FIRMWARE", "Firmware checksum mismatch.")
            }
            // firmwareUpdate is set before the first write so writeCommand is locked out;
            // writeBytes is used directly because writeCommand itself refuses during an update. A
            // 5,000-byte image sends a length of 005000.
            val update = FirmwareUpdate(bytes, promise)
            firmwareUpdate = update
            if (!writeBytes("HYCX_BLE&OTA&${bytes.size.toString().padStart(6, '0')}".toByteArray(Charsets.UTF_8))) {
                failFirmwareUpdate("Could not start recorder firmware update.")
                return@post
            }
            armFirmwareTimeout(update, 15_000L)
        }
    }

    @ReactMethod
    fun sendCommand(command: String, promise: Promise) {
        // Only these command shapes are accepted; T must be followed by exactly 14 digits, and
        // LIST by a date-shaped directory.
        if (!command.matches(Regex("^HYCX_BLE&(FW|BAT|STE|SPACE|GT|T&[0-9]{14}|LIST_DIRS|LIST&[0-9]{4}-[0-9]{2}-[0-9]{2})$"))) {
            return promise.reject("E_COMMAND", "Unsupported recorder command.")
        }
        handler.post {
            // Resolving means only that the write was queued; the recorder's reply arrives later
            // as a HycxCommand event.
            if (firmwareUpdate != null) promise.reject("E_BUSY", "Firmware update is in progress.")
            else if (writeCommand(command)) promise.resolve(null)
            else promise.reject("E_WRITE", "Could not send recorder command.")
        }
    }

    /**
     * A name-based UUID, so the same device, directory, name and size always give the same id. The
     * size is formatted as a Double, so 1024 appears as 1024.0.
     */
    private fun fileId(deviceId: String, directory: String, fileName: String, bytes: Double): String =
        UUID.nameUUIDFromBytes("hycx:$deviceId:$directory:$fileName:$bytes".toByteArray(Charsets.UTF_8)).toString()

    @ReactMethod
    fun getFileId(deviceId: String, directory: String, fileName: String, sizeBytes: Double, promise: Promise) =
        promise.resolve(fileId(deviceId, directory, fileName, sizeBytes))

    @ReactMethod
    fun download(directory: String, fileName: String, expectedBytes: Double, durationSeconds: Double, recordedAtMs: Double, promise: Promise) =
        downloadAudio(directory, fileName, expectedBytes, durationSeconds, recordedAtMs, false, promise)

    /**
     * Protection starts before opening and is released here only on error; closeWifi releases it
     * otherwise.
     */
    @ReactMethod
    fun openWifi(promise: Promise) {
        handler.post {
            if (gatt == null || pendingDelete != null || connectPromise != null || firmwareUpdate != null || wifi.active) {
                return@post promise.reject("E_BUSY", "Recorder is unavailable.")
            }
            protectTransfer()
            wifi.open(transfer != null) { error ->
                if (error == null) promise.resolve(null) else {
                    releaseTransferProtection()
                    promise.reject("E_WIFI", error)
                }
            }
        }
    }

    @ReactMethod
    fun closeWifi(promise: Promise) {
        handler.post {
            if (firmwareUpdate != null) promise.reject("E_BUSY", "Firmware update is in progress.")
            else wifi.close {
                releaseTransferProtection()
                promise.resolve(null)
            }
        }
    }

    @ReactMethod
    fun downloadWifi(directory: String, fileName: String, expectedBytes: Double, durationSeconds: Double, recordedAtMs: Double, promise: Promise) =
        downloadAudio(directory, fileName, expectedBytes, durationSeconds, recordedAtMs, true, promise)

    private fun downloadAudio(directory: String, fileName: String, expectedBytes: Double, durationSeconds: Double, recordedAtMs: Double, viaWifi: Boolean, promise: Promise) {
        // The directory must have the shape nnnn-nn-nn. File names may not contain path
        // separators, '&' (the command field separator) or NUL, and the size must be a whole
        // number from 1 to Int.MAX_VALUE.
        if (!directory.matches(Regex("^[0-9]{4}-[0-9]{2}-[0-9]{2}$")) ||
            fileName.isBlank() || fileName.length > 128 || fileName.startsWith("..") ||
            fileName.any { it == '/' || it == '\\' || it == '&' || it == '\u0000' } ||
            expectedBytes <= 0 || expectedBytes > Int.MAX_VALUE ||
            expectedBytes != expectedBytes.toLong().toDouble() || durationSeconds < 0 ||
            !durationSeconds.isFinite()
        ) return promise.reject("E_FILE", "Invalid recorder file metadata.")
        handler.post {
            val activeGatt = gatt ?: return@post promise.reject("E_NOT_CONNECTED", "Connect the recorder first.")
            // Wi-Fi downloads need the session to be ready, while Bluetooth downloads need it to
            // be inactive.
            if (firmwareUpdate != null || transfer != null || pendingDelete != null || wifi.downloading ||
                (if (viaWifi) !wifi.ready else wifi.active)
            ) return@post promise.reject("E_BUSY", "Recorder is busy.")
            val id = fileId(activeGatt.device.address, directory, fileName, expectedBytes)
            val relativePath = "audio_segments/$id.mp3"
            val outputFile = File(context.filesDir, relativePath)
            // A file already in the queue and present on disk resolves at once with its id,
            // without contacting the recorder.
            if (queue.loadAll().any { it.id == id } && outputFile.isFile) return@post promise.resolve(id)
            outputFile.parentFile?.mkdirs()
            val temporaryDirectory = File(context.cacheDir, "hycx-audio").apply { mkdirs() }
            val file = File(temporaryDirectory, "$id.part")
            val durationMs = (durationSeconds * 1_000).toLong()
            // The recording time is kept only if it is positive, a whole number, and small enough
            // that adding the duration cannot overflow Long; otherwise saveTransfer estimates it.
            val capturedAt = recordedAtMs.toLong().takeIf {
                it > 0 && it <= Long.MAX_VALUE - durationMs &&
                    recordedAtMs == it.toDouble()
            }
            val active = Transfer(
                id = id,
                file = file,
                relativePath = relativePath,
                expected = expectedBytes.toLong(),
                durationMs = durationMs,
                recordedAtMs = capturedAt,
                promise = promise,
                viaWifi = viaWifi,
            )
            transfer = active
            protectTransfer()
            // The first progress report uses any existing part file, or 0 if that file is larger
            // than expected.
            reportProgress(active, file.length().takeIf { it <= active.expected } ?: 0L)
            if (viaWifi) {
                // Both callbacks are ignored once this transfer has been replaced or failed.
                wifi.download(
                    "HYCX_BLE&W&$directory&$fileName",
                    file,
                    active.expected,
                    { received -> if (transfer === active) reportProgress(active, received) },
                ) { error ->
                    if (transfer !== active) return@download
                    if (error != null) failTransfer(error) else {
                        // The Wi-Fi path does not count bytes here, so received is set to
                        // expected; saveTransfer still checks the file length.
                        active.received = active.expected
                        saveTransfer(active)
                    }
                }
                return@post
            }
            try {
                active.bluetoothOutput = HycxPartialAudio(file, active.expected)
            } catch (error: Exception) {
                return@post failTransfer(error.message ?: "Could not open recorder audio.")
            }
            // Audio is requested only after the writer has opened, so notifications always have
            // somewhere to go.
            if (!writeCommand("HYCX_BLE&U&$directory&$fileName")) {
                failTransfer("Could not request recorder audio.")
                return@post
            }
            // The first stall check runs 30 seconds after the request.
            handler.postDelayed({ checkTransferTimeout(active) }, 30_000L)
        }
    }

    /**
     * A delete is settled by the HYCX_DEV&D or HYCX_DEV&D&ERR notification, by a 10-second
     * timeout, or by disconnecting.
     */
    @ReactMethod
    fun deleteFile(directory: String, fileName: String, promise: Promise) {
        if (!directory.matches(Regex("^[0-9]{4}-[0-9]{2}-[0-9]{2}$")) ||
            fileName.isBlank() || fileName.length > 128 || fileName.startsWith("..") ||
            fileName.any { it == '/' || it == '\\' || it == '&' || it == '\u0000' }
        ) return promise.reject("E_FILE", "Invalid recorder file name.")
        handler.post {
            if (gatt == null) return@post promise.reject("E_NOT_CONNECTED", "Connect the recorder first.")
            if (firmwareUpdate != null || transfer != null || pendingDelete != null || wifi.active) {
                return@post promise.reject("E_BUSY", "Recorder is busy.")
            }
            pendingDelete = promise
            if (!writeCommand("HYCX_BLE&D&$directory&$fileName")) {
                pendingDelete = null
                promise.reject("E_WRITE", "Could not request recorder file deletion.")
                return@post
            }
            handler.postDelayed({
                if (pendingDelete === promise) {
                    pendingDelete = null
                    promise.reject("E_TIMEOUT", "Recorder file deletion timed out.")
                }
            }, 10_000)
        }
    }

    /**
     * Refused during a firmware update. gatt is cleared, so callbacks from the closed link fail
     * the identity checks and do not emit HycxError.
     */
    @ReactMethod
    fun disconnect(promise: Promise) {
        handler.post {
            if (firmwareUpdate != null) return@post promise.reject("E_BUSY", "Firmware update is in progress.")
            wifi.disconnect()
            failTransfer("Recorder disconnected.")
            releaseTransferProtection()
            pendingDelete?.reject("E_DISCONNECTED", "Recorder disconnected.")
            pendingDelete = null
            connectPromise?.reject("E_DISCONNECTED", "Recorder disconnected.")
            connectPromise = null
            gatt?.disconnect()
            gatt?.close()
            gatt = null
            commandWritePending = false
            negotiatedMtu = 23
            promise.resolve(null)
        }
    }

    /**
     * offset counts acknowledged firmware bytes. ready is set by the recorder's readiness
     * notification, writeDone by the start acknowledgement, and endReceipt by the end
     * notification. timeoutRevision invalidates older deadlines.
     */
    private data class FirmwareUpdate(
        val bytes: ByteArray,
        val promise: Promise,
        var offset: Int = 0,
        var phase: String = "start",
        var ready: Boolean = false,
        var writeDone: Boolean = false,
        var endReceipt: Boolean = false,
        var timeoutRevision: Int = 0,
    )

    /**
     * expected and received are byte counts. started is set once the recorder confirms the size,
     * and lastActivityAt feeds the stall watchdog. bluetoothOutput is used only on the Bluetooth
     * path, and reportedPercent starts at -1 so the first progress report always emits.
     */
    private data class Transfer(
        val id: String,
        val file: File,
        val relativePath: String,
        val expected: Long,
        val durationMs: Long,
        val recordedAtMs: Long?,
        val promise: Promise,
        val viaWifi: Boolean,
        var received: Long = 0,
        var started: Boolean = false,
        var lastActivityAt: Long = System.currentTimeMillis(),
        var bluetoothOutput: HycxPartialAudio? = null,
        var reportedPercent: Long = -1,
    )
}
