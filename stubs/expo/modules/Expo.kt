// Stand-in for Expo's Android host pieces (ExpoReactHostFactory, ReactActivityDelegateWrapper,
// ApplicationLifecycleDispatcher, ExpoModulesPackage). Expo's runtime needs the React Native
// runtime and a JS bundle, which can't run here; these carry the app's calls to the React Native
// stand-in host and expose each Expo module to it as a native module under its Name.
package expo.modules

import android.app.Activity
import android.app.Application
import android.content.Context
import android.content.res.Configuration
import android.os.Bundle
import com.facebook.react.ReactActivityDelegate
import com.facebook.react.ReactHost
import com.facebook.react.ReactPackage
import com.facebook.react.bridge.NativeModule
import com.facebook.react.bridge.PromiseImpl
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.uimanager.ViewManager
import expo.modules.kotlin.modules.Module

object ExpoReactHostFactory {
    @JvmStatic
    fun getDefaultReactHost(context: Context, packageList: List<ReactPackage>): ReactHost =
        ReactHost(context, packageList)
}

class ReactActivityDelegateWrapper(
    activity: Activity,
    isNewArchitectureEnabled: Boolean,
    val delegate: ReactActivityDelegate,
) : ReactActivityDelegate(activity, delegate.mainComponentName) {
    override fun onCreate(savedInstanceState: Bundle?) = delegate.onCreate(savedInstanceState)
    override fun onResume() = delegate.onResume()
    override fun onPause() = delegate.onPause()
    override fun onDestroy() = delegate.onDestroy()
    override fun onBackPressed() = delegate.onBackPressed()
}

/** Hands application events to the packages' lifecycle listeners; no package here brings one. */
object ApplicationLifecycleDispatcher {
    @JvmStatic
    fun onApplicationCreate(application: Application) = Unit

    @JvmStatic
    fun onConfigurationChanged(application: Application, newConfig: Configuration) = Unit
}

/** Creates the autolinked Expo modules, each a native module named by its definition. */
class ExpoModulesPackage(private val modules: List<Class<out Module>>) : ReactPackage {
    override fun createNativeModules(context: ReactApplicationContext): List<NativeModule> =
        modules.map { ExpoModuleHolder(context, it.getDeclaredConstructor().newInstance()) }

    override fun createViewManagers(context: ReactApplicationContext): List<ViewManager<*, *>> = emptyList()
}

class ExpoModuleHolder(context: ReactApplicationContext, private val module: Module) : NativeModule {
    private val definition = module.also { it.appContext = AppContext(context) }.definition()

    override fun getName(): String = definition.name

    override fun invalidate() = Unit

    /** Runs an AsyncFunction off the caller's thread, as Expo does, and settles the promise. */
    fun callAsyncFunction(name: String, args: List<Any?>, promise: PromiseImpl) {
        val body = definition.asyncFunctions[name] ?: return promise.reject("ERR_METHOD_NOT_FOUND", "No function $name")
        Thread {
            runCatching { body(args) }
                .onSuccess { promise.resolve(it) }
                .onFailure { promise.reject("ERR_FUNCTION_CALL", it.message, it) }
        }.start()
    }
}

class AppContext(private val context: ReactApplicationContext) {
    val reactContext: Context? get() = context
    val currentActivity: Activity? get() = context.currentActivity
}
