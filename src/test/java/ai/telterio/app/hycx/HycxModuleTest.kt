package ai.telterio.app.hycx

import ai.telterio.app.AppHarness
import android.Manifest.permission.ACCESS_FINE_LOCATION
import android.Manifest.permission.BLUETOOTH_CONNECT
import android.Manifest.permission.BLUETOOTH_SCAN
import android.net.Uri
import android.os.Looper
import com.facebook.react.bridge.PromiseImpl
import com.facebook.react.bridge.ReadableArray
import com.facebook.react.bridge.ReadableMap
import java.io.File
import java.security.MessageDigest
import java.time.Duration
import java.util.UUID
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import standin.hycx.HycxRecorderStandIn.Companion.AUDIO
import standin.hycx.HycxRecorderStandIn.Companion.SERVICE
import standin.hycx.HycxRecorderStandIn.Companion.STATUS

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [HycxPhoneSide.Hotspot::class])
class HycxModuleTest {
    private lateinit var phone: HycxPhoneSide
    private val recorder get() = phone.recorder
    private val app get() = AppHarness.app
    private val day = "2024-05-06"
    /**
     * A non-constant byte pattern lets the byte comparisons catch reordered or shifted data.
     */
    private val audio = ByteArray(3000) { (it * 7).toByte() }

    @Before fun start() {
        AppHarness.launch()
        shadowOf(app).grantPermissions(BLUETOOTH_SCAN, BLUETOOTH_CONNECT, ACCESS_FINE_LOCATION)
        phone = HycxPhoneSide()
        recorder.files["$day/a.mp3"] = audio
        begin("addListener", "HycxDevice")
    }

    @After fun stop() = recorder.close()

    /** Calls as JS does, letting [ms] of recorder time pass before waiting for the outcome. */
    private fun call(method: String, vararg args: Any?, ms: Long = 0): PromiseImpl =
        begin(method, *args).also { idle(ms); AppHarness.awaitSettled(it) }

    /** Calls without waiting for the outcome (methods without a promise never settle). */
    private fun begin(method: String, vararg args: Any?) = AppHarness.host.call("TelterioHycx", method, *args).also { idle(0) }

    /**
     * On a rejection the code becomes the assertion message, so a failure shows which error came
     * back.
     */
    private fun ok(method: String, vararg args: Any?, ms: Long = 0) = call(method, *args, ms = ms).also { assertNull(it.message, it.code) }.value

    private fun fails(code: String, message: String?, method: String, vararg args: Any?, ms: Long = 0) =
        call(method, *args, ms = ms).let { assertEquals(code to message, it.code to it.message) }

    private fun idle(ms: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))

    private fun events(name: String) =
        AppHarness.reactContext.emittedEvents.filter { it.first == name }.map { (it.second as ReadableMap).toHashMap() }

    private fun connect() = ok("connect", phone.device.address)

    private fun openWifi() = ok("openWifi", ms = 1_000)

    private fun segments() = (AppHarness.call("TelterioRecorderBridge", "listSegments").value as ReadableArray).toArrayList()
        .map { (it as ReadableMap).toHashMap() }

    /**
     * Downloads are saved as audio_segments/<id>.mp3.
     */
    private fun saved(id: Any?) = File(app.filesDir, "audio_segments/$id.mp3").readBytes()

    /**
     * Produces a lowercase 64-character hex digest, the form the firmware checksum argument is
     * checked against.
     */
    private fun sha256(bytes: ByteArray) = MessageDigest.getInstance("SHA-256").digest(bytes).joinToString("") { "%02x".format(it) }

    @Test fun startScanNeedsPermissionThenEmitsTheRecorder() {
        shadowOf(app).denyPermissions(BLUETOOTH_SCAN)
        fails("E_PERMISSION", "Bluetooth permission is required.", "startScan")
        shadowOf(app).grantPermissions(BLUETOOTH_SCAN)
        ok("startScan")
        // Every field of the device event, rssi included, arrives as a string.
        val device = mapOf("id" to phone.device.address, "name" to "HYCX-R1", "rssi" to "-50", "serviceUuids" to SERVICE.toString())
        assertEquals(listOf(device), events("HycxDevice"))
    }

    @Test fun connectSubscribesAndAsksForFirmwareThenDisconnects() {
        connect()
        assertEquals(listOf(mapOf("id" to phone.device.address)), events("HycxConnected"))
        // Connecting itself asks for the firmware version, and the reply is emitted as a
        // HycxCommand event.
        assertEquals(listOf(mapOf("value" to "HYCX_DEV&FW&1.0.0")), events("HycxCommand"))
        assertEquals(247, recorder.mtu)
        ok("disconnect")
        assertTrue(shadowOf(phone.gatt).isClosed)
        fails("E_NOT_CONNECTED", "Connect the recorder first.", "deleteFile", day, "a.mp3")
        // A disconnect while a connect is still pending settles that connect.
        val pending = AppHarness.host.call("TelterioHycx", "connect", phone.device.address)
        ok("disconnect")
        AppHarness.awaitSettled(pending)
        assertEquals("E_DISCONNECTED", pending.code)
    }

    @Test fun sendCommandPassesOnlyItsAllowedShapes() {
        connect()
        for (command in listOf("HYCX_BLE&LIST_DIRS", "HYCX_BLE&LIST&2024-05-06", "HYCX_BLE&T&20240506070809")) ok("sendCommand", command)
        assertEquals(listOf("FW&1.0.0", "LIST_DIRS&ERR", "LIST&ERR", "T&ERR").map { mapOf("value" to "HYCX_DEV&$it") }, events("HycxCommand"))
        // Refused: the U and WIFIO commands, a short T, a date without padding, a trailing newline
        // and a missing prefix.
        for (command in listOf("HYCX_BLE&U&2024-05-06&a.mp3", "HYCX_BLE&WIFIO", "HYCX_BLE&T&2024", "HYCX_BLE&LIST&24-5-6", "HYCX_BLE&FW\n", "FW")) {
            fails("E_COMMAND", "Unsupported recorder command.", "sendCommand", command)
        }
    }

    @Test fun getFileIdIsNamedByRecorderFileAndSize() {
        val id = ok("getFileId", "C0:FF:EE:00:00:01", day, "a.mp3", 3000.0)
        // The id is a name-based UUID of "hycx:", the address, directory, name and size, with the
        // size written as the Double text 3000.0.
        assertEquals(UUID.nameUUIDFromBytes("hycx:C0:FF:EE:00:00:01:$day:a.mp3:3000.0".toByteArray()).toString(), id)
    }

    @Test fun downloadOverBluetoothReportsProgressAndSavesAndQueues() {
        connect()
        val id = ok("download", day, "a.mp3", 3000.0, 60.0, 1_700_000_000_000.0)
        assertEquals(ok("getFileId", phone.device.address, day, "a.mp3", 3000.0), id)
        assertArrayEquals(audio, saved(id))
        val received = events("HycxTransfer").map { it["received"] }
        // At 244 bytes a notification, twelve chunks carry 2,928 bytes and the thirteenth brings
        // the rest, so progress runs 0, 244 … 2,928, then 3,000.
        assertEquals(listOf("0") + (1..12).map { "${it * 244}" } + "3000", received)
        // A transfer starts HycxTransferService.
        assertEquals(HycxTransferService::class.java.name, shadowOf(app).nextStartedService.component!!.className)
        val segment = segments().single()
        // The given recording time passes through unchanged, and the 60 s duration becomes 60,000
        // ms.
        assertEquals(listOf(id, 3000.0, 1.7e12, 60_000.0), listOf("id", "byteSize", "createdAtEpochMs", "durationMs").map(segment::get))
    }

    @Test fun wifiOpensDownloadsAndCloses() {
        connect()
        openWifi()
        val id = ok("downloadWifi", day, "a.mp3", 3000.0, 60.0, 1_700_000_000_000.0)
        assertArrayEquals(audio, saved(id))
        // Over Wi-Fi only the first and last progress values are fixed.
        assertEquals(listOf("0", "3000"), events("HycxTransfer").map { it["received"] }.let { listOf(it.first(), it.last()) })
        ok("closeWifi")
        val started = shadowOf(app).nextStartedService
        assertEquals(HycxTransferService::class.java.name, started.component!!.className)
        // The started service posts a foreground notification, and after 8 s of idling it has
        // stopped itself.
        val service = Robolectric.buildService(HycxTransferService::class.java, started).create().startCommand(0, 1).get()
        assertTrue(shadowOf(service).lastForegroundNotification != null)
        idle(8_000)
        assertEquals(started.component, shadowOf(app).nextStoppedService.component)
    }

    @Test fun deleteFileRemovesTheRecordingOnce() {
        connect()
        // A file name containing an ampersand is refused before the recorder is asked.
        fails("E_FILE", "Invalid recorder file name.", "deleteFile", day, "a&b.mp3")
        ok("deleteFile", day, "a.mp3")
        assertTrue(recorder.files.isEmpty())
        // The file is already gone, so the second delete fails with E_DELETE.
        fails("E_DELETE", "Recorder could not delete this file.", "deleteFile", day, "a.mp3")
    }

    @Test fun firmwareUpdateSendsTheImageInFrames() {
        val image = ByteArray(1000) { it.toByte() }
        val file = File(app.cacheDir, "fw.bin").apply { writeBytes(image) }
        connect()
        ok("startFirmwareUpdate", Uri.fromFile(file).toString(), sha256(image), 1000.0, ms = 1_000)
        assertArrayEquals(image, recorder.firmware)
        // Firmware frames go out 244 bytes at a time, and the last frame carries the remaining 24.
        assertEquals(listOf("244", "488", "732", "976", "1000"), events("HycxFirmwareProgress").map { it["sent"] })
    }

    @Test fun eventsReachJsOnlyWhileListened() {
        // After the listeners are removed, connect emits nothing.
        begin("removeListeners", 5)
        connect()
        assertTrue(AppHarness.reactContext.emittedEvents.isEmpty())
        begin("addListener", "HycxCommand")
        ok("sendCommand", "HYCX_BLE&FW")
        // Only the reply to the later command arrives; the firmware reply from connect, emitted
        // while nothing was listening, is not replayed.
        assertEquals(listOf(mapOf("value" to "HYCX_DEV&FW&1.0.0")), events("HycxCommand"))
    }

    @Test fun downloadRefusesBadMetadata() {
        connect()
        // Refused: an unpadded directory, an empty name, path traversal, a slash, an ampersand, a
        // 129-character name, zero, fractional or 3e9 size, and a negative or infinite duration.
        for ((directory, name, size, duration) in listOf<List<Any>>(
            listOf("2024-5-06", "a", 1.0, 0.0), listOf(day, "", 1.0, 0.0), listOf(day, "../a", 1.0, 0.0),
            listOf(day, "a/b", 1.0, 0.0), listOf(day, "a&b", 1.0, 0.0), listOf(day, "a".repeat(129), 1.0, 0.0),
            listOf(day, "a", 0.0, 0.0), listOf(day, "a", 1.5, 0.0), listOf(day, "a", 3e9, 0.0),
            listOf(day, "a", 1.0, -1.0), listOf(day, "a", 1.0, Double.POSITIVE_INFINITY),
        )) fails("E_FILE", "Invalid recorder file metadata.", "download", directory, name, size, duration, 0.0)
        // A recording time that is not a whole positive number is replaced by now minus the duration.
        ok("download", day, "a.mp3", 3000.0, 60.0, 1_500_000_000_000.5)
        assertTrue(segments().single()["createdAtEpochMs"] != 1.5e12)
    }

    @Test fun progressIsRoundedHalfUpAndReportedOnChange() {
        // The test feeds the audio itself through phone.notify.
        recorder.stallAfter = 0
        connect()
        val download = begin("download", day, "a.mp3", 3000.0, 0.0, 0.0)
        for (size in listOf(2984, 1, 14, 1)) phone.notify(AUDIO, ByteArray(size)).also { idle(0) }
        phone.notify(STATUS, "HYCX_DEV&OFF".toByteArray())
        AppHarness.awaitSettled(download)
        // The counts fit a whole rounded-half-up percentage that emits only on change: 2,984 is
        // 99.47% and rounds to 99, 2,985 is 99.5% and rounds to 100, and 2,999 and 3,000 stay at
        // 100 and emit nothing.
        assertEquals(listOf("0", "2984", "2985"), events("HycxTransfer").map { it["received"] })
    }

    @Test fun sizeMismatchOverflowAndEarlyEndFailTheTransfer() {
        connect()
        // The recorder holds 3,000 bytes but 2,999 were requested, so the download is refused.
        fails("E_TRANSFER", "Recorder file size changed. Refresh the list and retry.", "download", day, "a.mp3", 2999.0, 0.0, 0.0)
        recorder.stallAfter = 0
        // 3,001 bytes overflow the expected size, while 10 bytes followed by OFF end the transfer
        // early.
        for ((bytes, end, message) in listOf(
            Triple(3001, null, "Recorder sent more audio than expected."),
            Triple(10, "HYCX_DEV&OFF", "Audio transfer ended before all bytes arrived."),
        )) {
            val download = begin("download", day, "a.mp3", 3000.0, 0.0, 0.0)
            phone.notify(AUDIO, ByteArray(bytes))
            end?.let { phone.notify(STATUS, it.toByteArray()) }
            AppHarness.awaitSettled(download)
            assertEquals(message, download.message)
        }
        // Neither failed transfer leaves a file behind.
        assertTrue(File(app.filesDir, "audio_segments").list()!!.isEmpty())
    }

    @Test fun wifiCredentialsKeepAmpersandsAndNeedAName() {
        connect()
        // An empty SSID fails openWifi, and closeWifi still succeeds afterwards.
        recorder.ssid = ""
        fails("E_WIFI", "The recorder returned invalid Wi-Fi credentials.", "openWifi", ms = 1_000)
        ok("closeWifi")
        recorder.ssid = "HYCX-R1"
        // A password containing ampersands is accepted intact.
        recorder.password = "a&b&c"
        openWifi()
        // Over Wi-Fi the requested size must also be confirmed by the recorder.
        fails("E_TRANSFER", "The recorder did not confirm the requested audio size.", "downloadWifi", day, "a.mp3", 2999.0, 0.0, 0.0)
    }

    @Test fun closingWifiDuringADownloadFailsItAndShutsTheHotspot() {
        connect()
        openWifi()
        // The download is meant to be still running when closeWifi arrives.
        recorder.stallAfter = 100
        val download = begin("downloadWifi", day, "a.mp3", 3000.0, 0.0, 0.0)
        ok("closeWifi")
        AppHarness.awaitSettled(download)
        assertEquals("Recorder Wi-Fi was closed.", download.message)
        // A port of -1 shows the hotspot was shut, and the partial file is removed.
        assertEquals(-1, recorder.hotspotPort)
        assertTrue(File(app.filesDir, "audio_segments").list()!!.isEmpty())
    }

    @Test fun firmwareChecksMetadataAndTimesOutWithoutTheRecorder() {
        val image = ByteArray(300) { 1 }
        val file = File(app.cacheDir, "fw.bin").apply { writeBytes(image) }
        val uri = Uri.fromFile(file).toString()
        // Without a connection the call is refused before any metadata check.
        fails("E_NOT_CONNECTED", "Connect the recorder first.", "startFirmwareUpdate", uri, sha256(image), 300.0)
        connect()
        // A checksum that is not 64 hex digits, and a size of 1e6, both count as invalid metadata.
        fails("E_FIRMWARE", "Invalid firmware metadata.", "startFirmwareUpdate", uri, "abc", 300.0)
        fails("E_FIRMWARE", "Invalid firmware metadata.", "startFirmwareUpdate", uri, sha256(image), 1e6)
        fails("E_FIRMWARE", "Firmware file is missing or has a different size.", "startFirmwareUpdate", uri, sha256(image), 299.0)
        val outside = File(app.filesDir, "fw.bin").apply { writeBytes(image) }
        // A file in filesDir instead of cacheDir is treated as missing.
        fails("E_FIRMWARE", "Firmware file is missing or has a different size.", "startFirmwareUpdate", Uri.fromFile(outside).toString(), sha256(image), 300.0)
        fails("E_FIRMWARE", "Firmware checksum mismatch.", "startFirmwareUpdate", uri, "0".repeat(64), 300.0)
        // The phone stays silent, so the update gets no answers. At 14 s it still blocks
        // disconnect and commands with E_BUSY, and by 15 s it has timed out.
        phone.mute = true
        val update = begin("startFirmwareUpdate", uri, sha256(image), 300.0)
        idle(14_000)
        fails("E_BUSY", "Firmware update is in progress.", "disconnect")
        fails("E_BUSY", "Firmware update is in progress.", "sendCommand", "HYCX_BLE&FW")
        idle(1_000)
        AppHarness.awaitSettled(update)
        assertEquals("Recorder firmware update timed out.", update.message)
    }
}
