package ai.telterio.app

import ai.telterio.app.alipay.TelterioAlipayPackage
import ai.telterio.app.assistant.TelterioAssistantPackage
import ai.telterio.app.fusionauth.TelterioFusionAuthPackage
import ai.telterio.app.hycx.TelterioHycxPackage
import ai.telterio.app.recorder.TelterioRecorderPackage
import android.app.Application
import android.content.res.Configuration
import com.facebook.react.PackageList
import com.facebook.react.ReactApplication
import com.facebook.react.ReactHost
import com.facebook.react.ReactNativeApplicationEntryPoint.loadReactNative
import com.facebook.react.common.ReleaseLevel
import com.facebook.react.defaults.DefaultNewArchitectureEntryPoint
import expo.modules.ApplicationLifecycleDispatcher
import expo.modules.ExpoReactHostFactory

class MainApplication : Application(), ReactApplication {

  /**
   * Built on first access. The five local packages are appended after the autolinked list from
   * PackageList.
   */
  override val reactHost: ReactHost by lazy {
    ExpoReactHostFactory.getDefaultReactHost(
      context = applicationContext,
      packageList =
        PackageList(this).packages.apply {
          add(TelterioRecorderPackage())
          add(TelterioFusionAuthPackage())
          add(TelterioAssistantPackage())
          add(TelterioAlipayPackage())
          add(TelterioHycxPackage())
        },
    )
  }

  override fun onCreate() {
    super.onCreate()
    // Resolves to ReleaseLevel.STABLE. The catch keeps startup going if the name ever stops
    // matching a constant.
    DefaultNewArchitectureEntryPoint.releaseLevel = try {
      ReleaseLevel.valueOf("stable".uppercase())
    } catch (e: IllegalArgumentException) {
      ReleaseLevel.STABLE
    }
    // The release level is set first, so it is already in effect when React Native loads.
    loadReactNative(this)
    ApplicationLifecycleDispatcher.onApplicationCreate(this)
  }

  override fun onConfigurationChanged(newConfig: Configuration) {
    super.onConfigurationChanged(newConfig)
    ApplicationLifecycleDispatcher.onConfigurationChanged(this, newConfig)
  }
}
