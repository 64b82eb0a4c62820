package ai.telterio.app.assistant

import ai.telterio.app.assistant.adapters.ChatAppAdapter
import ai.telterio.app.assistant.adapters.ContextSnapshot
import ai.telterio.app.assistant.adapters.setText
import ai.telterio.app.assistant.adapters.toUiNode
import ai.telterio.app.assistant.overlay.TelterioAssistantOverlayService

import android.accessibilityservice.AccessibilityService
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.provider.Settings
import android.text.TextUtils
import android.view.accessibility.AccessibilityEvent

/**
 * The Telterio assistant's context source.
 *
 * Tracks the foreground app on window changes, picks a chat adapter for it
 * and shows or hides the assistant bubble. Window content is read only on
 * demand through [captureSnapshot].
 *
 * "Available" (captureSnapshot() != null) requires an active adapter for
 * the foreground package, the in-app enabled toggle, and a readable root
 * node in the active window.
 */
class TelterioAssistantAccessibilityService : AccessibilityService() {

    private var activeAdapter: ChatAppAdapter? = null
    /**
     * Package the bubble was last shown for, or null once hidden. This lets repeated window events
     * skip redundant overlay calls.
     */
    private var shownPackage: String? = null
    private var homePackageName: String? = null
    private lateinit var preferences: AssistantPreferences

    override fun onCreate() {
        super.onCreate()
        preferences = AssistantPreferences(this)
    }

    override fun onServiceConnected() {
        super.onServiceConnected()
        instance = this
        // Clear any package filter so window events from every app arrive.
        serviceInfo = serviceInfo?.apply { packageNames = null }
        homePackageName = resolveHomePackageName()
    }

    override fun onAccessibilityEvent(event: AccessibilityEvent?) {
        // Only window switches matter here. Content-change events are ignored because content is
        // read on demand.
        if (event?.eventType != AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED) return
        // Without a readable root the event is dropped and the previous adapter stays active.
        val root = rootInActiveWindow ?: return
        val packageName = root.packageName?.toString() ?: return

        // This is checked on every window switch, so the overlay is stopped again on each event
        // while disabled, not just once.
        if (!preferences.enabled) {
            activeAdapter = null
            shownPackage = null
            TelterioAssistantOverlayService.stop(this)
            return
        }

        // homePackageName is null when no launcher resolves, and then only the own package matches
        // here.
        if (packageName == AdapterRegistry.OWN_PACKAGE_NAME || packageName == homePackageName) {
            // Own app or the launcher: no adapter and no bubble.
            activeAdapter = null
            hideBubbleOnce()
            return
        }

        if (preferences.isDisabledFor(packageName)) {
            activeAdapter = null
            hideBubbleOnce()
            return
        }

        // Registry adapter first; the generic fallback adapter otherwise.
        activeAdapter = AdapterRegistry.adapterFor(packageName)
            ?: AdapterRegistry.fallbackAdapterFor(packageName)
        // Calls are skipped per package: staying in one app shows the bubble once, and switching
        // apps shows it again.
        showBubbleOnce(packageName)
    }

    internal fun showBubbleOnce(packageName: String) {
        if (shownPackage == packageName) return
        shownPackage = packageName
        TelterioAssistantOverlayService.show(this, packageName)
    }

    private fun hideBubbleOnce() {
        // Only the bubble is hidden here. The disabled path stops the overlay service instead.
        if (shownPackage == null) return
        shownPackage = null
        TelterioAssistantOverlayService.hideBubble(this)
    }

    private fun resolveHomePackageName(): String? {
        val intent = Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_HOME)
        @Suppress("DEPRECATION")
        return packageManager.resolveActivity(intent, PackageManager.MATCH_DEFAULT_ONLY)
            ?.activityInfo?.packageName
    }

    /**
     * shownPackage is kept, so the bubble stays up while captureSnapshot returns null until the
     * next window switch.
     */
    override fun onInterrupt() {
        activeAdapter = null
    }

    override fun onDestroy() {
        instance = null
        activeAdapter = null
        shownPackage = null
        TelterioAssistantOverlayService.stop(this)
        super.onDestroy()
    }

    /**
     * Captures a snapshot of the current chat window, or null when there
     * is none (no active adapter, assistant disabled, or no readable
     * window tree).
     */
    fun captureSnapshot(): ContextSnapshot? {
        val adapter = activeAdapter ?: return null
        // Rechecked because the toggle can flip between window events, and activeAdapter is only
        // cleared on an event.
        if (!preferences.enabled) return null
        val root = rootInActiveWindow?.toUiNode() ?: return null
        return adapter.readSnapshot(root)
    }

    /** True when the active adapter can write into the app's input field. */
    fun supportsInsert(): Boolean = activeAdapter?.supportsInsert == true

    /**
     * Writes text into the current app's input field. Returns false when
     * there is no active adapter, the adapter has no insert capability,
     * no input field was found, or the write was not accepted.
     */
    fun insertIntoInputField(text: String): Boolean {
        val adapter = activeAdapter ?: return false
        if (!adapter.supportsInsert) return false
        val root = rootInActiveWindow?.toUiNode() ?: return false
        val inputField = adapter.findInputField(root) ?: return false
        return inputField.setText(text)
    }

    companion object {
        /**
         * Written by lifecycle callbacks and read through current() by other callers, so the
         * latest assignment must be visible to them.
         */
        @Volatile
        private var instance: TelterioAssistantAccessibilityService? = null

        /** The live service, or null when not bound. Callers must tolerate null. */
        fun current(): TelterioAssistantAccessibilityService? = instance

        /** True when Telterio's accessibility service appears in system Settings. */
        fun isEnabledInSystemSettings(context: Context): Boolean {
            // Settings stores entries as "package/fully.qualified.ClassName".
            val expected =
                "${context.packageName}/${TelterioAssistantAccessibilityService::class.java.name}"
            val enabledServices = Settings.Secure.getString(
                context.contentResolver,
                Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES,
            ).orEmpty()
            // The setting is a colon-separated list and may be null when none are enabled, in
            // which case orEmpty yields no match. Comparison ignores case.
            return TextUtils.SimpleStringSplitter(':').apply {
                setString(enabledServices)
            }.any { it.equals(expected, ignoreCase = true) }
        }

        fun openSettings(context: Context) {
            context.startActivity(
                Intent(Settings.ACTION_ACCESSIBILITY_SETTINGS)
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK),
            )
        }
    }
}
