package ai.telterio.app

import android.os.Looper
import com.facebook.react.ReactHost
import com.facebook.react.bridge.PromiseImpl
import com.facebook.react.bridge.ReactApplicationContext
import org.junit.Assert.assertTrue
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController

/** Starts the app as Android does and reaches its modules through the React Native host. */
object AppHarness {
    val app: MainApplication get() = RuntimeEnvironment.getApplication() as MainApplication

    val host: ReactHost get() = app.reactHost

    val reactContext: ReactApplicationContext get() = host.start()

    /** Launches MainActivity (created, started, resumed), which makes it the host's current activity. */
    fun launch(): ActivityController<MainActivity> = Robolectric.buildActivity(MainActivity::class.java).setup()

    /** Calls a module method as JS does and waits, running the main looper, until the promise settles. */
    fun call(module: String, method: String, vararg args: Any?, timeoutMs: Long = 10_000): PromiseImpl =
        host.call(module, method, *args).also { awaitSettled(it, timeoutMs) }

    fun awaitSettled(promise: PromiseImpl, timeoutMs: Long = 10_000) {
        val deadline = System.currentTimeMillis() + timeoutMs
        while (!promise.isSettled && System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle()
            promise.await(5)
        }
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue("promise settled in time", promise.isSettled)
    }
}
