/*
 * Connects a simulated recorder to the app under Robolectric, both over Bluetooth LE and over the
 * Wi-Fi hotspot join. Constructing it does several things: it makes the recorder the hotspot the
 * Hotspot shadow accepts, points HycxWifiSession at loopback, lists the recorder's advertisement
 * in the LE scanner, and installs a GATT connection interceptor. When the app connects, the
 * interceptor exposes the recorder's service and replaces the app's callback with a relay. The
 * relay forwards five callbacks to the app and also hands MTU changes, descriptor writes and
 * unmuted characteristic writes to the recorder. The recorder's notifications return through
 * notify, which needs a connection to exist first.
 */
package ai.telterio.app.hycx

import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCallback
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothGattDescriptor
import android.bluetooth.BluetoothManager
import android.bluetooth.le.ScanRecord
import android.bluetooth.le.ScanResult
import android.net.ConnectivityManager
import android.net.NetworkRequest
import android.net.wifi.WifiNetworkSpecifier
import android.os.Handler
import android.os.Looper
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowConnectivityManager
import org.robolectric.shadows.ShadowNetwork
import java.util.UUID
import standin.hycx.HycxRecorderStandIn

/**
 * The phone's side of the recorder stand-in: the recorder advertises to Robolectric's LE scanner,
 * and each GATT connection the app opens to it is wired to the recorder (writes reach it, its
 * notifications reach the app). [mute] makes the recorder deaf to writes.
 */
class HycxPhoneSide(address: String = "C0:FF:EE:00:00:01") {
    private val adapter = RuntimeEnvironment.getApplication().getSystemService(BluetoothManager::class.java)!!.adapter
    val device = adapter.getRemoteDevice(address)
    /**
     * Assigned by the interceptor; until the app connects it is null, and notify then throws.
     */
    var gatt: BluetoothGatt? = null
    /**
     * The app's own callback, kept so the relay and notify can reach it after it has been replaced
     * on the shadow.
     */
    private var app: BluetoothGattCallback? = null
    /**
     * Only characteristic writes are dropped; the app still gets its write callback, and MTU and
     * subscription changes still reach the recorder.
     */
    var mute = false
    /**
     * The recorder is given notify as its outlet, so everything it sends goes through the
     * currently connected gatt.
     */
    val recorder = HycxRecorderStandIn(::notify)

    init {
        // Static, so the most recently constructed instance decides which recorder the Hotspot
        // shadow accepts.
        hotspotOf = recorder
        HycxWifiSession.audioHost = "127.0.0.1"
        // A scan result built from the recorder's advertisement bytes, with RSSI -50 and timestamp
        // 0.
        shadowOf(adapter.bluetoothLeScanner).addScanResult(ScanResult(device, ScanRecord.parseFromBytes(recorder.advertisement()), -50, 0))
        // Runs for each connection the app opens to this device, so a reconnect rebinds gatt and
        // app to the new connection.
        shadowOf(device).setGattConnectionInterceptor { opened ->
            val shadow = shadowOf(opened)
            val service = recorder.service()
            shadow.addDiscoverableService(service)
            // Lets the app enable notifications on every characteristic of the service.
            service.characteristics.forEach(shadow::allowCharacteristicNotification)
            gatt = opened
            app = shadow.gattCallback
            // The original callback must be captured before this swap, or the relay would forward
            // to itself.
            shadow.setGattCallback(relay(app!!))
            // Posted rather than called, so the connection event reaches the app after connectGatt
            // has returned.
            Handler(Looper.getMainLooper()).post { shadow.notifyConnection(address) }
        }
    }

    /** A notification from the recorder's characteristic [uuid] reaches the app. */
    fun notify(uuid: UUID, value: ByteArray) =
        app!!.onCharacteristicChanged(gatt!!, gatt!!.getService(HycxRecorderStandIn.SERVICE).getCharacteristic(uuid), value)

    private fun relay(to: BluetoothGattCallback) = object : BluetoothGattCallback() {
        override fun onConnectionStateChange(g: BluetoothGatt, status: Int, state: Int) = to.onConnectionStateChange(g, status, state)
        override fun onServicesDiscovered(g: BluetoothGatt, status: Int) = to.onServicesDiscovered(g, status)
        // The recorder learns the negotiated MTU before the app reacts to it.
        override fun onMtuChanged(g: BluetoothGatt, mtu: Int, status: Int) {
            recorder.mtu = mtu
            to.onMtuChanged(g, mtu, status)
        }
        // The descriptor's value is passed as the subscription state for the characteristic that
        // owns it.
        override fun onDescriptorWrite(g: BluetoothGatt, d: BluetoothGattDescriptor, status: Int) {
            recorder.onSubscribe(d.characteristic.uuid, d.value)
            to.onDescriptorWrite(g, d, status)
        }
        override fun onCharacteristicWrite(g: BluetoothGatt, c: BluetoothGattCharacteristic, status: Int) {
            // Copied before the app's callback runs, so the recorder gets the written bytes even
            // if that callback reuses the characteristic for its next write. The app hears that
            // the write completed before the recorder handles it.
            val value = c.value.copyOf()
            to.onCharacteristicWrite(g, c, status)
            if (!mute) recorder.onWrite(value)
        }
    }

    /** Joins the network a request names when it is the recorder's hotspot with its passphrase. */
    @Implements(ConnectivityManager::class)
    class Hotspot : ShadowConnectivityManager() {
        @Implementation
        override fun requestNetwork(request: NetworkRequest, callback: ConnectivityManager.NetworkCallback, handler: Handler, timeoutMs: Int) {
            // The base shadow still records the request, so callers that inspect or unregister it
            // behave as usual.
            super.requestNetwork(request, callback, handler, timeoutMs)
            // Only WifiNetworkSpecifier requests are handled; any other specifier fails this cast.
            val wanted = (request.networkSpecifier as WifiNetworkSpecifier).wifiConfiguration
            // Read before posting, so the answer uses the recorder current at request time.
            val recorder = hotspotOf
            handler.post {
                // WifiConfiguration keeps SSID and key in double quotes, so ssid X must arrive as
                // "X" with the quotes. A port of 0 or less means the recorder's hotspot is not
                // serving and the join is refused.
                if (recorder != null && recorder.hotspotPort > 0 && wanted.SSID == "\"${recorder.ssid}\"" && wanted.preSharedKey == "\"${recorder.password}\"") {
                    // Set before onAvailable so the app's reaction to the network already finds
                    // the recorder's port.
                    HycxWifiSession.audioPort = recorder.hotspotPort
                    callback.onAvailable(ShadowNetwork.newInstance(42))
                } else callback.onUnavailable()
            }
        }
    }

    companion object {
        private var hotspotOf: HycxRecorderStandIn? = null
    }
}
