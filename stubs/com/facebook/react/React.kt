// Stand-in for React Native's host (ReactHost, ReactPackage, ReactApplication, ReactActivity in
// ReactActivity.java, ReactActivityDelegate, ReactNativeApplicationEntryPoint). The real runtime needs Android-only
// native libraries and a JS bundle; this host does its part for the native side: it creates one
// ReactApplicationContext and every package's modules, hands the current activity and the
// activity lifecycle to them, and lets a caller playing the JS side call a module's methods.
package com.facebook.react

import android.app.Activity
import android.content.Context
import android.os.Bundle
import com.facebook.react.bridge.NativeModule
import com.facebook.react.bridge.PromiseImpl
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactMethod
import com.facebook.react.uimanager.ViewManager
import java.lang.reflect.InvocationTargetException

interface ReactPackage {
    fun createNativeModules(context: ReactApplicationContext): List<NativeModule>
    fun createViewManagers(context: ReactApplicationContext): List<ViewManager<*, *>>
}

interface ReactApplication {
    val reactHost: ReactHost
}

open class ReactHost(
    private val context: Context,
    val packages: List<ReactPackage>,
) {
    private var modules: List<NativeModule> = emptyList()

    var currentReactContext: ReactApplicationContext? = null
        private set

    /** Component names of the surfaces that were started, in order. */
    val startedSurfaces = mutableListOf<String>()

    @Synchronized
    fun start(): ReactApplicationContext = currentReactContext ?: ReactApplicationContext(context).also { reactContext ->
        currentReactContext = reactContext
        modules = packages.flatMap { it.createNativeModules(reactContext) }
    }

    val nativeModules: List<NativeModule> get() = modules

    fun nativeModule(name: String): NativeModule? = start().let { modules.firstOrNull { it.getName() == name } }

    fun startSurface(componentName: String) {
        start()
        startedSurfaces.add(componentName)
    }

    fun onHostResume(activity: Activity) = start().onHostResume(activity)

    fun onHostPause() = currentReactContext?.onHostPause()

    fun onHostDestroy() = currentReactContext?.onHostDestroy()

    /** Tears the instance down: every module is invalidated and the context dropped. */
    @Synchronized
    fun invalidate() {
        modules.forEach { it.invalidate() }
        modules = emptyList()
        currentReactContext = null
    }

    /**
     * Calls a module method as the JS side does: `args` are the JS arguments; a trailing Promise
     * parameter is filled in and returned. Expo modules take their AsyncFunction by name.
     */
    fun call(moduleName: String, methodName: String, vararg args: Any?): PromiseImpl {
        val module = nativeModule(moduleName) ?: error("No native module $moduleName")
        val promise = PromiseImpl()
        val method = module.javaClass.methods.firstOrNull {
            it.name == methodName && it.isAnnotationPresent(ReactMethod::class.java)
        }
        try {
            if (method != null) {
                val withPromise = method.parameterCount == args.size + 1
                method.invoke(module, *(if (withPromise) arrayOf(*args, promise) else args))
            } else {
                module.javaClass.getMethod("callAsyncFunction", String::class.java, List::class.java, PromiseImpl::class.java)
                    .invoke(module, methodName, args.toList(), promise)
            }
        } catch (e: InvocationTargetException) {
            throw e.targetException
        }
        return promise
    }
}

object ReactNativeApplicationEntryPoint {
    @Volatile var isLoaded = false
        private set

    /** The real one loads the native libraries; here there are none to load. */
    @JvmStatic
    fun loadReactNative(context: Context) {
        isLoaded = true
    }
}

open class ReactActivityDelegate(
    private val activity: Activity?,
    val mainComponentName: String?,
) {
    private val reactHost: ReactHost get() = (activity!!.application as ReactApplication).reactHost

    open fun onCreate(savedInstanceState: Bundle?) {
        mainComponentName?.let { reactHost.startSurface(it) }
    }

    open fun onResume() = reactHost.onHostResume(activity!!)

    open fun onPause() {
        reactHost.onHostPause()
    }

    open fun onDestroy() {
        reactHost.onHostDestroy()
    }

    /** JS handles back presses; with no JS handler the activity's default runs. */
    open fun onBackPressed(): Boolean = false
}
