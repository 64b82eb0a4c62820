// Stand-in for the HYCX recorder device (the card recorder TelterioHycxModule and HycxWifiSession
// talk to). It advertises its GATT service, answers the text commands the phone writes to its
// command characteristic (HYCX_BLE&...) with the replies the module reads (HYCX_DEV&...), streams
// the audio of the files a run gives it as notifications on its audio characteristic, takes
// firmware images, and serves audio from its "hotspot": a TCP socket on 127.0.0.1 with a port the
// system picks. The phone side (Bluetooth and connectivity) is Android's, or Robolectric's in tests.
package standin.hycx

import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothGattDescriptor
import android.bluetooth.BluetoothGattService
import java.io.Closeable
import java.net.InetAddress
import java.net.ServerSocket
import java.net.Socket
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit

class HycxRecorderStandIn(
    /** Sends a notification on the recorder characteristic with this UUID to the connected phone. */
    private val notify: (UUID, ByteArray) -> Unit,
) : Closeable {
    /** Recordings by "directory/fileName", as the run gives them. */
    val files = ConcurrentHashMap<String, ByteArray>()
    var name = "HYCX-R1"
    var version = "1.0.0"
    var ssid = "HYCX-R1"
    var password = "rec&1234"
    /** Audio bytes sent for each request before the recorder stalls; a run may lower it. */
    @Volatile var stallAfter = Long.MAX_VALUE
    /** The last firmware image the recorder took in full. */
    var firmware: ByteArray? = null
        private set
    /** Negotiated ATT MTU; a notification carries MTU - 3 bytes. */
    var mtu = 23
    val hotspotPort: Int get() = hotspot?.localPort ?: -1

    private val subscribed = mutableSetOf<UUID>()
    private var hotspot: ServerSocket? = null
    private val clients = LinkedBlockingQueue<Socket>()
    private var ota: ByteBuffer? = null

    /** The service the phone discovers: audio and status notify, commands are written. */
    fun service() = BluetoothGattService(SERVICE, BluetoothGattService.SERVICE_TYPE_PRIMARY).apply {
        listOf(AUDIO to NOTIFY, COMMAND to WRITE, STATUS to NOTIFY).forEach { (uuid, properties) ->
            addCharacteristic(BluetoothGattCharacteristic(uuid, properties, BluetoothGattCharacteristic.PERMISSION_WRITE).apply {
                if (properties == NOTIFY) addDescriptor(BluetoothGattDescriptor(CLIENT_CONFIG, BluetoothGattDescriptor.PERMISSION_WRITE))
            })
        }
    }

    /** Advertising data: flags, complete local name and the service UUID (128-bit, little endian). */
    fun advertisement(): ByteArray {
        val nameBytes = name.toByteArray(Charsets.UTF_8)
        val uuid = ByteBuffer.allocate(16).order(ByteOrder.LITTLE_ENDIAN)
            .putLong(SERVICE.leastSignificantBits).putLong(SERVICE.mostSignificantBits).array()
        return byteArrayOf(2, 0x01, 0x06, (nameBytes.size + 1).toByte(), 0x09) + nameBytes + byteArrayOf(17, 0x07) + uuid
    }

    /** The phone wrote the client configuration descriptor of a characteristic. */
    fun onSubscribe(characteristic: UUID, value: ByteArray) {
        if (value.contentEquals(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE)) subscribed += characteristic else subscribed -= characteristic
    }

    /** The phone wrote to the command characteristic. */
    fun onWrite(value: ByteArray) {
        ota?.let { return onFirmware(it, value) }
        val text = value.toString(Charsets.UTF_8)
        if (!text.startsWith("HYCX_BLE&")) return
        val fields = text.removePrefix("HYCX_BLE&").split('&')
        val command = fields[0]
        when {
            command == "FW" && fields.size == 1 -> reply("FW&$version")
            command == "U" && fields.size == 3 -> sendOverBluetooth(files["${fields[1]}/${fields[2]}"])
            command == "D" && fields.size == 3 -> reply(if (files.remove("${fields[1]}/${fields[2]}") != null) "D" else "D&ERR")
            command == "SHUT" -> reply("SHUT")
            command == "WIFIO" -> {
                if (hotspot == null) hotspot = ServerSocket(0, 1, InetAddress.getLoopbackAddress()).also(::acceptClients)
                reply("WIFIO")
            }
            command == "WIFIS" -> reply("WIFIS&${if (hotspot != null) 2 else 0}")
            command == "WIFI" -> reply(if (hotspot != null) "WIFI&$ssid&$password" else "WIFI&ERR")
            command == "WIFIC" -> {
                closeHotspot()
                reply("WIFIC")
            }
            command == "W" && fields.size == 3 -> sendOverWifi(files["${fields[1]}/${fields[2]}"])
            command == "OTA" && fields.size == 2 && fields[1].matches(Regex("[0-9]{6}")) -> {
                ota = ByteBuffer.allocate(fields[1].toInt())
                reply("OTA")
            }
            else -> reply("$command&ERR")
        }
    }

    private fun reply(value: String) {
        if (STATUS in subscribed) notify(STATUS, "HYCX_DEV&$value".toByteArray(Charsets.UTF_8))
    }

    private fun sendOverBluetooth(audio: ByteArray?) {
        if (audio == null) return reply("U&ERR")
        reply("U&${audio.size}")
        val end = minOf(audio.size.toLong(), stallAfter).toInt()
        var offset = 0
        while (offset < end && AUDIO in subscribed) {
            val next = minOf(offset + mtu - 3, end)
            notify(AUDIO, audio.copyOfRange(offset, next))
            offset = next
        }
        if (offset == audio.size) reply("OFF")
    }

    private fun sendOverWifi(audio: ByteArray?) {
        if (audio == null || hotspot == null) return reply("U&ERR")
        reply("W&${audio.size}")
        val count = minOf(audio.size.toLong(), stallAfter).toInt()
        background {
            val client = clients.poll(5, TimeUnit.SECONDS)!!
            client.getOutputStream().apply { write(audio, 0, count); flush() }
            clients.put(client)
        }
    }

    private fun acceptClients(server: ServerSocket) = background {
        // The latest phone connection replaces an earlier one.
        while (!server.isClosed) runCatching { server.accept().let { clients.clear(); clients.put(it) } }
    }

    private fun background(work: () -> Unit) = Thread { runCatching(work) }.apply { isDaemon = true }.start()

    private fun onFirmware(image: ByteBuffer, value: ByteArray) {
        if (image.hasRemaining()) {
            if (value.size > image.remaining()) {
                ota = null
                return reply("OW&ERR")
            }
            image.put(value)
            return
        }
        ota = null
        if (value.toString(Charsets.UTF_8) != "HYCX_BLE&OT&OVER") return reply("OT&ERR")
        firmware = image.array()
        reply("OT&OVER")
    }

    private fun closeHotspot() {
        runCatching { hotspot?.close() }
        hotspot = null
        clients.forEach { runCatching { it.close() } }
        clients.clear()
    }

    override fun close() = closeHotspot()

    companion object {
        val SERVICE: UUID = UUID.fromString("001120a0-2233-4455-6677-88995a5b5c5d")
        val AUDIO: UUID = UUID.fromString("001120a1-2233-4455-6677-88995a5b5c5d")
        val COMMAND: UUID = UUID.fromString("001120a2-2233-4455-6677-88995a5b5c5d")
        val STATUS: UUID = UUID.fromString("001120a3-2233-4455-6677-88995a5b5c5d")
        val CLIENT_CONFIG: UUID = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb")
        private const val NOTIFY = BluetoothGattCharacteristic.PROPERTY_NOTIFY
        private const val WRITE = BluetoothGattCharacteristic.PROPERTY_WRITE
    }
}
