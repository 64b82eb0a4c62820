/*
 * Tests the TelterioBeltevik module end to end through AppHarness, with BeltevikRecorder standing
 * in for the device. The tests cover permission and Bluetooth gating, scan throttling, connecting,
 * sending commands, disconnecting and WAV downloads. start() resets the plugin static and the
 * recorder's shared files and commands before launching, so no test sees an earlier one's state.
 * Time passes only when the main looper is idled, so every timeout and throttle below is set by
 * the idleFor durations. Downloaded files land in audio_segments and are checked through
 * TelterioRecorderBridge's segment list.
 */
package ai.telterio.app.beltevik

import ai.telterio.app.AppHarness
import android.Manifest.permission.BLUETOOTH_CONNECT
import android.Manifest.permission.BLUETOOTH_SCAN
import android.bluetooth.BluetoothManager
import android.os.Looper
import android.provider.Settings
import com.beltevik.ble_sdk.BeltevikBleSdkPlugin
import com.beltevik.ble_sdk.dart.BeltevikRecorder
import com.facebook.react.bridge.PromiseImpl
import com.facebook.react.bridge.ReadableArray
import com.facebook.react.bridge.ReadableMap
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.util.ReflectionHelpers
import java.io.File
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.time.Duration

/** Instrumented so the module's and plugin's clock (System.currentTimeMillis) follows the main looper's. */
@Config(instrumentedPackages = ["ai.telterio.app.beltevik", "com.beltevik.ble_sdk"])
@RunWith(RobolectricTestRunner::class)
class BeltevikModuleTest {
    private val app get() = AppHarness.app
    private val mainLooper get() = shadowOf(Looper.getMainLooper())

    @Before
    fun start() {
        // A plugin left in the static by an earlier engine (a JS reload) must not keep the new engine's out.
        ReflectionHelpers.setStaticField(BeltevikBleSdkPlugin::class.java, "pluginInstance", BeltevikBleSdkPlugin())
        // The recorder's maps live on the class itself, so without clearing them files and
        // commands from earlier tests would leak into single() and last() checks.
        BeltevikRecorder.files.clear()
        BeltevikRecorder.commands.clear()
        AppHarness.launch()
        // A listener is registered before any call, as JS would do before expecting events.
        AppHarness.host.call(MODULE, "addListener", "BeltevikDataReceived")
    }

    @Test
    fun initializeScanConnectSendCommandDisconnect() {
        // Before the permissions are granted, startScan rejects with E_BLE_PERMISSION.
        assertEquals("E_BLE_PERMISSION", call("startScan").code)
        shadowOf(app).grantPermissions(BLUETOOTH_SCAN, BLUETOOTH_CONNECT)
        // Bluetooth off: the SDK opens Bluetooth settings through the plugin and fails initialize.
        assertEquals("蓝牙未开启或不可用", call("initialize").message)
        // The settings screen the SDK opened is captured as the next started activity.
        assertEquals(Settings.ACTION_BLUETOOTH_SETTINGS, shadowOf(app).nextStartedActivity.action)
        bluetoothOn()
        assertFalse(call("initialize").isRejected)

        assertFalse(call("startScan").isRejected)
        mainLooper.idleFor(Duration.ofMillis(1_100))
        // Advertised every 200 ms, the recorder passes the plugin's 500 ms per-device throttle at 0 and 600 ms.
        val found = events("BeltevikDeviceFound")
        // Advertisements at 0, 200 … 1,000 ms pass the throttle only at 0 and 600, because 1,000
        // is just 400 ms after 600.
        assertEquals(2, found.size)
        assertEquals(listOf(BeltevikRecorder.ID, BeltevikRecorder.SN), listOf(found[0].getString("deviceId"), found[0].getString("sn")))

        // The command is refused before any connection exists, and the next line shows that a
        // blank device id is refused before connecting.
        assertEquals("E_NOT_CONNECTED", call("sendCommand", 0x1b).code)
        assertEquals("E_DEVICE_ID", call("connect", " ").code)
        assertFalse(call("connect", BeltevikRecorder.ID).isRejected)
        assertFalse(call("sendCommand", 0x05).isRejected)
        // 67 (file request) and other ids outside the list never reach the recorder.
        assertEquals("E_COMMAND", call("sendCommand", 67).code)
        // single() also proves the rejected 67 was never recorded: each entry pairs the command id
        // as a Long with its payload bytes.
        assertEquals(5L, BeltevikRecorder.commands.single().first)
        assertEquals("0:/ .wav", String(BeltevikRecorder.commands.single().second))

        assertFalse(call("disconnect").isRejected)
        // Connect and disconnect together emit the states 1, 2 and then 0, in that order.
        assertEquals(listOf(1, 2, 0), events("BeltevikConnectionState").map { it.getInt("state") })
        // Once disconnected, commands are refused again.
        assertEquals("E_NOT_CONNECTED", call("sendCommand", 0x1b).code)
    }

    @Test
    fun downloadSavesChecksAndQueuesTheWav() {
        connect()
        val wav = wav(600)
        BeltevikRecorder.files["0:/REC0001.wav"] = wav
        // A non-WAV path is refused with E_FILE even though the recorder holds the file.
        assertEquals("E_FILE", call("download", "0:/REC0001.mp3", wav.size.toDouble()).code)

        val id = download("0:/REC0001.wav", wav.size.toDouble()).value as String
        // The download asks for the file with command 67, using the path as its payload.
        assertEquals("0:/REC0001.wav", String(BeltevikRecorder.commands.single { it.first == 67L }.second))
        assertArrayEquals(wav, File(app.filesDir, "audio_segments/$id.wav").readBytes())
        // The last progress event reports the full size: 44 + 600 × 2 = 1,244 bytes.
        assertEquals(wav.size.toDouble(), events("BeltevikTransferProgress").last().getDouble("received"), 0.0)
        val segment = (AppHarness.call("TelterioRecorderBridge", "listSegments").value as ReadableArray).getMap(0)!!
        // The saved WAV is queued as a segment under the id the download resolved with.
        assertEquals(listOf(id, wav.size.toDouble()), listOf(segment.getString("id"), segment.getDouble("byteSize")))
    }

    @Test
    fun downloadRejectsBadRequestsAndBadStreams() {
        connect()
        // The cases are a path without the 0:/ prefix, a non-WAV extension, zero size, one byte
        // over 536,870,912 and a fractional size.
        for ((path, size) in listOf("REC.wav" to 10.0, "0:/REC.mp3" to 10.0, "0:/REC.wav" to 0.0, "0:/REC.wav" to 536_870_913.0, "0:/REC.wav" to 10.5)) {
            // The path and size form the assertion message, so a failure names its case.
            assertEquals("$path $size", "E_FILE", call("download", path, size).code)
        }
        // NONE.wav is absent from the recorder's files, so the stream ends without audio.
        assertEquals("Recorder returned E0 00 11 without audio data.", download("0:/NONE.wav", 444.0).message)
        BeltevikRecorder.files["0:/BAD.wav"] = ByteArray(64) { 1 }
        // Sixty-four bytes of 1 carry no WAV header, so the stream is refused.
        assertEquals("Unexpected BLE file header. The recorder did not send a WAV stream.", download("0:/BAD.wav", 64.0).message)
        // 444 bytes arrive as 244 + 200 at MTU 247.
        BeltevikRecorder.files["0:/REC.wav"] = wav(200)
        // The list reported 300 bytes but 444 arrive, so the transfer fails on overflow.
        assertEquals("Received more BLE bytes than the file list reported.", download("0:/REC.wav", 300.0).message)
        // With 445 expected and only 444 sent, the stream never completes, and 45,100 ms of idling
        // lets the module's no-response timeout fire.
        assertEquals("BLE recording transfer timed out. No device response.", download("0:/REC.wav", 445.0, 45_100).message)

        val interrupted = AppHarness.host.call(MODULE, "download", "0:/REC.wav", 444.0)
        mainLooper.idleFor(Duration.ofMillis(305))
        // After 305 ms the transfer is under way and a partial file already exists.
        assertEquals(1, File(app.filesDir, "audio_segments").list()!!.size)
        assertFalse(call("disconnect").isRejected)
        assertEquals("Recorder disconnected during transfer.", interrupted.message)
        // Disconnecting rejects the download and removes its partial file, and no segment is
        // queued.
        assertEquals(0, File(app.filesDir, "audio_segments").list()!!.size)
        assertEquals(0, (AppHarness.call("TelterioRecorderBridge", "listSegments").value as ReadableArray).size())
    }

    /**
     * Calls the module and returns its settled outcome.
     */
    private fun call(method: String, vararg args: Any?): PromiseImpl = AppHarness.call(MODULE, method, *args)

    /** Starts a download and lets the recorder answer for [waitMs] of device time. */
    private fun download(path: String, size: Double, waitMs: Long = 1_000): PromiseImpl =
        AppHarness.host.call(MODULE, "download", path, size).also { mainLooper.idleFor(Duration.ofMillis(waitMs)) }

    /**
     * Emitted events are name and payload pairs, and only the payloads of the named event are
     * kept.
     */
    private fun events(name: String) = AppHarness.reactContext.emittedEvents.filter { it.first == name }.map { it.second as ReadableMap }

    private fun bluetoothOn() = shadowOf(app.getSystemService(BluetoothManager::class.java).adapter).setEnabled(true)

    private fun connect() {
        shadowOf(app).grantPermissions(BLUETOOTH_SCAN, BLUETOOTH_CONNECT)
        bluetoothOn()
        assertFalse(call("initialize").isRejected)
        assertFalse(call("connect", BeltevikRecorder.ID).isRejected)
    }

    /** A 16 kHz mono 16-bit WAV of silence: 44 header bytes + 2 per sample. */
    private fun wav(samples: Int): ByteArray = ByteBuffer.allocate(44 + samples * 2).order(ByteOrder.LITTLE_ENDIAN)
        .put("RIFF".toByteArray()).putInt(36 + samples * 2).put("WAVEfmt ".toByteArray()).putInt(16)
        .putShort(1).putShort(1).putInt(16_000).putInt(32_000).putShort(2).putShort(16)
        .put("data".toByteArray()).putInt(samples * 2).array()

    private companion object {
        const val MODULE = "TelterioBeltevik"
    }
}
