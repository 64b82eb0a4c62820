package ai.telterio.app.fusionauth

import ai.telterio.app.device.TelterioDeviceModule
import com.facebook.react.ReactPackage
import com.facebook.react.bridge.NativeModule
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.uimanager.ViewManager

/**
 * Registers TelterioFusionAuthModule and TelterioDeviceModule with React Native. It provides no view managers.
 */
class TelterioFusionAuthPackage : ReactPackage {
  override fun createNativeModules(
    context: ReactApplicationContext,
  ): List<NativeModule> = listOf(TelterioFusionAuthModule(context), TelterioDeviceModule(context))

  override fun createViewManagers(
    context: ReactApplicationContext,
  ): List<ViewManager<*, *>> = emptyList()
}
