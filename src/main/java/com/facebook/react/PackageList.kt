package com.facebook.react

import android.app.Application
import com.gartadex.realtimeaudio.RealtimeAudioModule
import expo.modules.ExpoModulesPackage

/**
 * The autolinked package list, as the React Native build generates it from the app's
 * dependencies: here only the Expo modules package, which brings RealtimeAudioModule.
 */
class PackageList(application: Application) {
    val packages: MutableList<ReactPackage>
        get() = mutableListOf(ExpoModulesPackage(listOf(RealtimeAudioModule::class.java)))
}
