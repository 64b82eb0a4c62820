/*
 * Runs the app under Robolectric through AppHarness and checks how it starts and how it handles
 * the back button. One test launches MainActivity and checks the entry point, the splash screen
 * registration, the delegate wrapper, the started surface and the ordered list of native modules.
 * The other test overrides the reported SDK level so it can compare a back press on an old Android
 * version with one on the current version.
 */
package ai.telterio.app

import android.os.Build
import com.facebook.react.ReactNativeApplicationEntryPoint
import expo.modules.ReactActivityDelegateWrapper
import expo.modules.splashscreen.SplashScreenManager
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.util.ReflectionHelpers

@RunWith(RobolectricTestRunner::class)
class MainApplicationTest {
    /** README's start command runs this: the app starts and lists the modules its host created. */
    @Test
    fun startsWithEveryModule() {
        val activity = AppHarness.launch().get()
        val names = AppHarness.host.nativeModules.map { it.getName() }
        println("Native modules: ${names.joinToString()}")

        assertTrue(ReactNativeApplicationEntryPoint.isLoaded)
        assertSame(activity, SplashScreenManager.registeredActivity)
        assertTrue(activity.reactActivityDelegate is ReactActivityDelegateWrapper)
        assertEquals(listOf("main"), AppHarness.host.startedSurfaces)
        assertSame(activity, AppHarness.reactContext.currentActivity)
        assertEquals(
            listOf(
                "RealtimeAudio", "TelterioRecorderBridge", "RecordingShare", "TelterioBeltevik", "TelterioFusionAuth",
                "TelterioDevice", "TelterioAssistant", "TelterioAlipay", "TelterioHycx",
            ),
            names,
        )
    }

    @Test
    fun backOnTaskRootMovesTaskBackOnAndroid11AndLower() {
        // The real SDK level is saved so the finally block can restore it; otherwise the second
        // launch would still see Android 11.
        val sdk = Build.VERSION.SDK_INT
        try {
            ReflectionHelpers.setStaticField(Build.VERSION::class.java, "SDK_INT", Build.VERSION_CODES.R)
            val old = AppHarness.launch().get()
            @Suppress("DEPRECATION")
            old.onBackPressed()
            // At level R, back on the task root leaves the activity alive instead of finishing it.
            assertFalse(old.isFinishing)
        } finally {
            ReflectionHelpers.setStaticField(Build.VERSION::class.java, "SDK_INT", sdk)
        }

        val current = AppHarness.launch().get()
        @Suppress("DEPRECATION")
        current.onBackPressed()
        // At the restored SDK level, the same back press finishes the activity.
        assertTrue(current.isFinishing)
    }
}
