package ai.telterio.app.recorder

import ai.telterio.app.beltevik.TelterioBeltevikModule
import ai.telterio.app.share.RecordingShareModule
import com.facebook.react.ReactPackage
import com.facebook.react.bridge.NativeModule
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.uimanager.ViewManager

/**
 * Registers TelterioRecorderBridgeModule, RecordingShareModule and TelterioBeltevikModule with React Native. It provides no view managers.
 */
class TelterioRecorderPackage : ReactPackage {
  override fun createNativeModules(
    context: ReactApplicationContext,
  ): List<NativeModule> = listOf(TelterioRecorderBridgeModule(context), RecordingShareModule(context), TelterioBeltevikModule(context))

  override fun createViewManagers(
    context: ReactApplicationContext,
  ): List<ViewManager<*, *>> = emptyList()
}
