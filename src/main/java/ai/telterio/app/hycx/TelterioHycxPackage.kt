/*
 * Builds a new TelterioHycxModule around the given application context on each call, as the
 * package's only native module.
 */
package ai.telterio.app.hycx

import com.facebook.react.ReactPackage
import com.facebook.react.bridge.NativeModule
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.uimanager.ViewManager

/**
 * Registers TelterioHycxModule with React Native. It provides no view managers.
 */
class TelterioHycxPackage : ReactPackage {
  override fun createNativeModules(
    context: ReactApplicationContext,
  ): List<NativeModule> = listOf(TelterioHycxModule(context))

  override fun createViewManagers(
    context: ReactApplicationContext,
  ): List<ViewManager<*, *>> = emptyList()
}
