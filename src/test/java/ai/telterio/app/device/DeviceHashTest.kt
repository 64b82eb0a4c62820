/*
 * Checks that TelterioDevice.getDeviceHash resolves a fixed 64-character hex string once the
 * brand, model and ANDROID_ID are set, and null for one specific ANDROID_ID value or a missing
 * one.
 */
package ai.telterio.app.device

import ai.telterio.app.AppHarness
import android.provider.Settings
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowBuild

@RunWith(RobolectricTestRunner::class)
class DeviceHashTest {
    @Test
    fun hashesAndroidIdBrandAndModelOrResolvesNull() {
        AppHarness.launch()
        ShadowBuild.setBrand("Telterio")
        ShadowBuild.setModel("T1")
        val resolver = AppHarness.reactContext.contentResolver
        Settings.Secure.putString(resolver, Settings.Secure.ANDROID_ID, "a1b2c3d4e5f60718")
        // The expected string holds only for the brand, model and ANDROID_ID set just above.
        assertEquals(
            "50f143d772b299c002c203801d7b6cc92600b354c0c7327df2c785c9af89fa6e",
            AppHarness.call("TelterioDevice", "getDeviceHash").value,
        )

        // This ANDROID_ID value resolves null instead of a hash.
        Settings.Secure.putString(resolver, Settings.Secure.ANDROID_ID, "9774d56d682e549c")
        assertNull(AppHarness.call("TelterioDevice", "getDeviceHash").value)
        // With no ANDROID_ID at all, the result is also null.
        Settings.Secure.putString(resolver, Settings.Secure.ANDROID_ID, null)
        assertNull(AppHarness.call("TelterioDevice", "getDeviceHash").value)
    }
}
