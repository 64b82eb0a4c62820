/*
 * Exposes assistant settings and status to the React side: each method writes to
 * AssistantPreferences or opens a system settings screen, then resolves its promise. configure,
 * getStatus and setEnabled all resolve with the same map from statusMap, so the caller sees the
 * effect of its write at once. Overlay visibility is driven here only when the cookie is cleared
 * or the enabled toggle changes; per-app showing and hiding stays with the accessibility service.
 */
package ai.telterio.app.assistant

import ai.telterio.app.assistant.overlay.TelterioAssistantOverlayService

import android.content.Intent
import android.net.Uri
import android.provider.Settings

import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod
import com.facebook.react.bridge.ReadableMap
import com.facebook.react.bridge.WritableMap

/**
 * Android native bridge for the TelterioAssistant React module: settings,
 * permissions and assistant status.
 */
class TelterioAssistantBridgeModule(
    private val reactContext: ReactApplicationContext,
) : ReactContextBaseJavaModule(reactContext) {

    private val preferences = AssistantPreferences(reactContext)

    override fun getName(): String = MODULE_NAME

    @ReactMethod
    fun configure(options: ReadableMap, promise: Promise) {
        if (options.hasKey("serverBaseURL")) {
            // A key that is present but holds null is stored as an empty string rather than
            // skipped.
            preferences.setServerBaseUrl(options.getString("serverBaseURL").orEmpty())
        }
        if (options.hasKey("sessionCookie")) {
            // Trimmed before storage, so a cookie made only of spaces counts as cleared below and
            // as signed out in statusMap.
            val cookie = options.getString("sessionCookie")?.trim().orEmpty()
            preferences.sessionCookie = cookie

            // Cookie cleared: take down the overlay.
            if (cookie.isBlank()) {
                TelterioAssistantOverlayService.stop(reactContext)
            }
        }
        promise.resolve(statusMap())
    }

    @ReactMethod
    fun getStatus(promise: Promise) {
        promise.resolve(statusMap())
    }

    @ReactMethod
    fun setEnabled(enabled: Boolean, promise: Promise) {
        // Stored before the overlay is touched. On enable, the Elvis fallback to the overlay
        // service runs only when no service is bound, because showBubbleOnce returns Unit rather
        // than null; without overlay permission nothing is shown.
        preferences.enabled = enabled

        // Toggling the assistant on/off also shows/hides the floating bubble.
        if (!enabled) {
            TelterioAssistantOverlayService.stop(reactContext)
        } else if (Settings.canDrawOverlays(reactContext)) {
            // Enabling shows the bubble only when overlay permission is granted, and with no
            // package name. Through the live service, which records the bubble so that its hide
            // step takes it down.
            TelterioAssistantAccessibilityService.current()?.showBubbleOnce("")
                ?: TelterioAssistantOverlayService.show(reactContext, "")
        }

        promise.resolve(statusMap())
    }

    @ReactMethod
    fun openOverlaySettings(promise: Promise) {
        // runCatching drops any failure to start the activity, so the promise resolves null
        // whether or not the screen opened; openAccessibilitySettings follows the same pattern.
        runCatching {
            reactContext.startActivity(
                Intent(
                    Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
                    Uri.parse("package:${reactContext.packageName}"),
                ).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK),
            )
        }
        promise.resolve(null)
    }

    @ReactMethod
    fun openAccessibilitySettings(promise: Promise) {
        runCatching { TelterioAssistantAccessibilityService.openSettings(reactContext) }
        promise.resolve(null)
    }

    /**
     * Resolves the platform capabilities from the adapter registry; status
     * values are the capabilities' wire strings.
     */
    @ReactMethod
    fun getPlatformCapabilities(promise: Promise) {
        val result = Arguments.createArray()
        AdapterRegistry.platformCapabilities().forEach { capability ->
            result.pushMap(Arguments.createMap().apply {
                putString("packageName", capability.packageName)
                putString("displayName", capability.displayName)
                // status is sent as its wireValue, while blockingReason in statusMap is sent
                // through its name property.
                putString("status", capability.status.wireValue)
                putBoolean("supportsInsert", capability.supportsInsert)
            })
        }
        promise.resolve(result)
    }

    private fun statusMap(): WritableMap {
        // Every gate input is read fresh on each call: enabled and the cookie from preferences,
        // overlay permission from the system, and accessibility from the Secure settings list
        // rather than from whether the service is currently bound.
        val status = AssistantGate(
            enabled = preferences.enabled,
            overlayGranted = Settings.canDrawOverlays(reactContext),
            accessibilityGranted =
                TelterioAssistantAccessibilityService.isEnabledInSystemSettings(reactContext),
            signedIn = preferences.sessionCookie.isNotBlank(),
        )

        return Arguments.createMap().apply {
            putBoolean("enabled", status.enabled)
            putBoolean("overlayGranted", status.overlayGranted)
            putBoolean("accessibilityGranted", status.accessibilityGranted)
            putBoolean("signedIn", status.signedIn)
            putBoolean("available", status.canReadContext)
            // Written as null when blockingReason is null.
            putString("blockingReason", status.blockingReason?.name)
        }
    }

    private companion object {
        const val MODULE_NAME = "TelterioAssistant"
    }
}
