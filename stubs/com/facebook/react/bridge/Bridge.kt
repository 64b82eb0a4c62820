// Stand-in for React Native's bridge types (com.facebook.react.bridge). The real runtime needs
// Android-only native libraries and a JS bundle, so it can't run here; these classes carry calls
// between the app's native modules and a caller that plays the JS side (see ReactHost).
package com.facebook.react.bridge

import android.app.Activity
import android.content.Context
import android.content.ContextWrapper
import android.os.Handler
import android.os.Looper
import com.facebook.react.modules.core.DeviceEventManagerModule
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit

@Retention(AnnotationRetention.RUNTIME)
@Target(AnnotationTarget.FUNCTION)
annotation class ReactMethod

interface NativeModule {
    fun getName(): String
    fun invalidate()
}

abstract class ReactContextBaseJavaModule(
    private val context: ReactApplicationContext,
) : NativeModule {
    val reactApplicationContext: ReactApplicationContext get() = context

    override fun invalidate() = Unit
}

interface LifecycleEventListener {
    fun onHostResume()
    fun onHostPause()
    fun onHostDestroy()
}

interface Promise {
    fun resolve(value: Any?)
    fun reject(code: String, message: String?)
    fun reject(code: String, throwable: Throwable?)
    fun reject(code: String, message: String?, throwable: Throwable?)
}

/** The promise handed to a @ReactMethod: JS reads its outcome once it is settled. */
class PromiseImpl : Promise {
    private val settled = CountDownLatch(1)

    @Volatile var value: Any? = null
        private set
    @Volatile var code: String? = null
        private set
    @Volatile var message: String? = null
        private set

    val isSettled: Boolean get() = settled.count == 0L
    val isRejected: Boolean get() = isSettled && code != null

    override fun resolve(value: Any?) = settle(value, null, null)
    override fun reject(code: String, message: String?) = settle(null, code, message)
    override fun reject(code: String, throwable: Throwable?) = settle(null, code, throwable?.message)
    override fun reject(code: String, message: String?, throwable: Throwable?) =
        settle(null, code, message ?: throwable?.message)

    fun await(timeoutMs: Long): Boolean = settled.await(timeoutMs, TimeUnit.MILLISECONDS)

    @Synchronized
    private fun settle(value: Any?, code: String?, message: String?) {
        // A second resolve or reject throws IllegalStateException here, whereas React Native's
        // PromiseImpl ignores any call after the first.
        check(!isSettled) { "Promise settled twice" }
        this.value = value
        this.code = code
        this.message = message
        settled.countDown()
    }
}

/** Context shared by every native module of one host. */
class ReactApplicationContext(base: Context) : ContextWrapper(base) {
    private val listeners = CopyOnWriteArrayList<LifecycleEventListener>()

    /** Events sent to JS through RCTDeviceEventEmitter, oldest first. */
    val emittedEvents = CopyOnWriteArrayList<Pair<String, Any?>>()

    @Volatile var currentActivity: Activity? = null
        private set

    private val eventEmitter = object : DeviceEventManagerModule.RCTDeviceEventEmitter {
        override fun emit(eventName: String, data: Any?) {
            emittedEvents.add(eventName to data)
        }
    }

    fun addLifecycleEventListener(listener: LifecycleEventListener) {
        listeners.add(listener)
    }

    @Suppress("UNCHECKED_CAST")
    fun <T> getJSModule(type: Class<T>): T {
        // Only the device event emitter is served, and its events are only recorded in
        // emittedEvents; React Native hands back a proxy for any JavaScriptModule interface and
        // sends the events on to JS.
        require(type == DeviceEventManagerModule.RCTDeviceEventEmitter::class.java) { "No JS module $type" }
        return eventEmitter as T
    }

    fun runOnUiQueueThread(runnable: Runnable) {
        UiThreadUtil.runOnUiThread(runnable)
    }

    fun onHostResume(activity: Activity?) {
        currentActivity = activity
        listeners.forEach { it.onHostResume() }
    }

    fun onHostPause() {
        listeners.forEach { it.onHostPause() }
    }

    fun onHostDestroy() {
        listeners.forEach { it.onHostDestroy() }
        currentActivity = null
    }
}

object UiThreadUtil {
    private val handler by lazy { Handler(Looper.getMainLooper()) }

    @JvmStatic
    fun runOnUiThread(runnable: Runnable) {
        handler.post(runnable)
    }
}
