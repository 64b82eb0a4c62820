/*
 * Registers an Expo module named RealtimeAudio with one async JavaScript function that reports
 * whether record-audio permission is held, prompting for it when it is not.
 */
package com.gartadex.realtimeaudio

import android.Manifest
import android.content.pm.PackageManager
import androidx.core.app.ActivityCompat
import expo.modules.kotlin.modules.Module
import expo.modules.kotlin.modules.ModuleDefinition

class RealtimeAudioModule : Module() {
    override fun definition() = ModuleDefinition {
        Name("RealtimeAudio")

        AsyncFunction("checkAndRequestAudioPermissions") { ->
            return@AsyncFunction checkAndRequestAudioPermissions()
        }
    }

    private fun checkAndRequestAudioPermissions(): Boolean {
        // The !! assertions here and below throw NullPointerException when no React context or
        // current activity is attached.
        var hasPermission = appContext.reactContext!!.checkSelfPermission(Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED
        if (!hasPermission) {
            // Request code 0 tags this prompt in the activity's permission-result callback.
            ActivityCompat.requestPermissions(appContext.currentActivity!!, arrayOf(Manifest.permission.RECORD_AUDIO), 0)
            hasPermission = appContext.reactContext!!.checkSelfPermission(Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED
        }
        return hasPermission
    }
}
