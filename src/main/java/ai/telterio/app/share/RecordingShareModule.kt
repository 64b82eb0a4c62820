/*
 * Exposes three promise-based calls to React Native JavaScript for sharing a recording link:
 * listing installed apps that accept a text share and are on the allow list, sending the link to
 * one of them, and copying the link to the clipboard. Listing and sharing both query the package
 * manager with the same sample text intent. A target must therefore still resolve and still be
 * allowed at share time. RecordingShareTargets decides which packages are allowed and in what
 * order. Invalid input and failures reject the promise with a string code.
 */
package ai.telterio.app.share

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.content.pm.ResolveInfo
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Build
import android.util.Base64
import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod
import java.io.ByteArrayOutputStream

class RecordingShareModule(private val reactContext: ReactApplicationContext) :
    ReactContextBaseJavaModule(reactContext) {

    /**
     * JavaScript reaches these methods under this module name.
     */
    override fun getName(): String = "RecordingShare"

    // Sample text share used only to discover apps that accept shared links.
    private fun textShareIntent(): Intent =
        Intent(Intent.ACTION_SEND).apply {
            type = "text/plain"
            putExtra(Intent.EXTRA_TEXT, "https://example.com")
        }

    /**
     * Returns activities that can receive a plain-text send. API 33 and later need the
     * flags-object overload; older versions use the deprecated int form. Both pass no flags.
     */
    private fun shareTargets(): List<ResolveInfo> {
        val packageManager = reactContext.packageManager
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            packageManager.queryIntentActivities(
                textShareIntent(),
                PackageManager.ResolveInfoFlags.of(0),
            )
        } else {
            @Suppress("DEPRECATION")
            packageManager.queryIntentActivities(textShareIntent(), 0)
        }
    }

    /**
     * Resolves an array of maps, one per allowed package, each holding label, packageName,
     * activityName and icon, ordered by rank and then by label.
     */
    @ReactMethod
    fun listTargets(promise: Promise) {
        try {
            val packageManager = reactContext.packageManager
            val targets = Arguments.createArray()
            // Entries without activityInfo are dropped. distinctBy keeps the first activity found
            // for a package, so a package with two share activities appears once, under that first
            // activity's name.
            val allowedTargets = shareTargets()
                .filter { app ->
                    val packageName = app.activityInfo?.packageName ?: return@filter false
                    RecordingShareTargets.isAllowed(packageName)
                }
                .distinctBy { app -> app.activityInfo.packageName }
                .sortedWith(
                    compareBy<ResolveInfo>(
                        { RecordingShareTargets.rank(it.activityInfo.packageName) },
                        { it.loadLabel(packageManager).toString() },
                    )
                )

            allowedTargets
                .forEach { app ->
                    val target = Arguments.createMap()
                    target.putString("label", app.loadLabel(packageManager).toString())
                    target.putString("packageName", app.activityInfo.packageName)
                    target.putString("activityName", app.activityInfo.name)

                    try {
                        // Every icon is drawn into a 64x64 ARGB bitmap whatever the drawable's own
                        // size, then encoded as a PNG data URI.
                        val size = 64
                        val bitmap = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888)
                        val icon = app.loadIcon(packageManager)
                        icon.setBounds(0, 0, size, size)
                        icon.draw(Canvas(bitmap))
                        val output = ByteArrayOutputStream()
                        // PNG is lossless, so the quality argument has no effect.
                        bitmap.compress(Bitmap.CompressFormat.PNG, 100, output)
                        target.putString(
                            "icon",
                            "data:image/png;base64," + Base64.encodeToString(output.toByteArray(), Base64.NO_WRAP),
                        )
                    } catch (_: Exception) {
                        // A failed icon only nulls that entry's icon; the target is still listed.
                        target.putNull("icon")
                    }

                    targets.pushMap(target)
                }
            promise.resolve(targets)
        } catch (error: Exception) {
            // Any failure while querying or labelling rejects the whole list.
            promise.reject("SHARE_TARGETS_FAILED", error.message, error)
        }
    }

    @ReactMethod
    fun shareTo(packageName: String, activityName: String, title: String, url: String, promise: Promise) {
        // The link is checked first, so a non-HTTPS link is rejected before any package query.
        if (!url.startsWith("https://")) {
            promise.reject("SHARE_LINK_INVALID", "Only HTTPS share links are supported")
            return
        }
        // The package is checked again because it may have been uninstalled or may no longer
        // resolve since the list was built.
        if (
            !RecordingShareTargets.isAllowed(packageName) ||
            shareTargets().none { app -> app.activityInfo.packageName == packageName }
        ) {
            promise.reject("SHARE_TARGET_UNAVAILABLE", "Share target is no longer available")
            return
        }

        // The activity starts on the UI queue thread, so the promise settles there, after this
        // method has returned.
        reactContext.runOnUiQueueThread {
            try {
                reactContext.startActivity(
                    Intent(Intent.ACTION_SEND).apply {
                        type = "text/plain"
                        // Setting the package limits resolution to that app's activities.
                        `package` = packageName
                        putExtra(Intent.EXTRA_SUBJECT, title)
                        putExtra(Intent.EXTRA_TEXT, url)
                        // This flag is needed because the activity is started from the application
                        // context rather than from an Activity.
                        addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                    }
                )
                promise.resolve(null)
            } catch (error: Exception) {
                promise.reject("SHARE_TARGET_FAILED", error.message, error)
            }
        }
    }

    @ReactMethod
    fun copyLink(url: String, promise: Promise) {
        // Copying follows the same HTTPS-only rule as shareTo.
        if (!url.startsWith("https://")) {
            promise.reject("SHARE_LINK_INVALID", "Only HTTPS share links are supported")
            return
        }
        val clipboard = reactContext.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
        // This replaces whatever primary clip is already on the clipboard.
        clipboard.setPrimaryClip(ClipData.newPlainText("Telterio recording", url))
        promise.resolve(null)
    }
}
