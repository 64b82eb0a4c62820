/*
 * Tests the RecordingShare module against four apps registered with Robolectric's package manager,
 * each with activities that accept plain-text ACTION_SEND. Listing must return only allowed
 * packages, in rank order, one entry per package with a PNG data-URI icon. Sharing and copying
 * accept only https links. shareTo also requires the target to be installed and allowed, and then
 * starts a send intent carrying the link and subject.
 */
package ai.telterio.app.share

import ai.telterio.app.AppHarness
import android.content.ClipboardManager
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import com.facebook.react.bridge.ReadableArray
import com.facebook.react.bridge.ReadableMap
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class RecordingShareTest {
    @Before
    fun installApps() {
        AppHarness.launch()
        install("org.telegram.messenger", "Telegram")
        install("com.example.notes", "Notes")
        // WhatsApp gets two send activities, yet listTargets reports it once.
        install("com.whatsapp", "WhatsApp", "com.whatsapp.Share", "com.whatsapp.ContactPicker")
        install("com.tencent.mm", "WeChat")
    }

    /**
     * Each activity defaults to one, named the package plus .Share, and is labelled and given a
     * send filter for text/plain.
     */
    private fun install(packageName: String, label: String, vararg activities: String = arrayOf("$packageName.Share")) {
        val pm = shadowOf(AppHarness.app.packageManager)
        activities.map { ComponentName(packageName, it) }.forEach { component ->
            pm.addActivityIfNotPresent(component).nonLocalizedLabel = label
            pm.addIntentFilterForActivity(component, IntentFilter(Intent.ACTION_SEND, "text/plain"))
        }
    }

    @Test
    fun listTargetsGivesAllowedAppsRankedWithIcons() {
        val targets = (AppHarness.call("RecordingShare", "listTargets").value as ReadableArray).toArrayList().map { (it as ReadableMap).toHashMap() }
        assertEquals(listOf("com.tencent.mm", "com.whatsapp", "org.telegram.messenger"), targets.map { it["packageName"] })
        assertEquals(listOf("WeChat", "WhatsApp", "Telegram"), targets.map { it["label"] })
        assertTrue(targets.all { (it["icon"] as String).startsWith("data:image/png;base64,") })
    }

    @Test
    fun shareToStartsSendForAnInstalledAllowedHttpsTarget() {
        val url = "https://telterio.ai/r/42"
        // The http link fails first. com.discord is not installed, and com.example.notes is
        // installed but not allowed.
        assertEquals("SHARE_LINK_INVALID", AppHarness.call("RecordingShare", "shareTo", "com.tencent.mm", "a", "Call", "http://telterio.ai/r/42").code)
        assertEquals("SHARE_TARGET_UNAVAILABLE", AppHarness.call("RecordingShare", "shareTo", "com.discord", "a", "Call", url).code)
        assertEquals("SHARE_TARGET_UNAVAILABLE", AppHarness.call("RecordingShare", "shareTo", "com.example.notes", "a", "Call", url).code)

        assertFalse(AppHarness.call("RecordingShare", "shareTo", "com.tencent.mm", "com.tencent.mm.Share", "Call", url).isRejected)
        // The started intent names the package, with the link as text and the title as subject.
        val sent = shadowOf(AppHarness.app).nextStartedActivity
        assertEquals(listOf(Intent.ACTION_SEND, "com.tencent.mm", url, "Call"), listOf(sent.action, sent.`package`, sent.getStringExtra(Intent.EXTRA_TEXT), sent.getStringExtra(Intent.EXTRA_SUBJECT)))
    }

    @Test
    fun copyLinkPutsHttpsLinksOnTheClipboard() {
        // An ftp link is refused; an https link becomes the clipboard's first item.
        assertEquals("SHARE_LINK_INVALID", AppHarness.call("RecordingShare", "copyLink", "ftp://telterio.ai/r/42").code)
        AppHarness.call("RecordingShare", "copyLink", "https://telterio.ai/r/42")
        val clipboard = AppHarness.app.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
        assertEquals("https://telterio.ai/r/42", clipboard.primaryClip!!.getItemAt(0).text)
    }

    @Test
    fun onlyListedPackagesAreAllowedAndRankAfterNone() {
        // An unlisted package, even one extending a listed name, is not allowed and ranks at
        // Int.MAX_VALUE, after every listed one.
        assertTrue(RecordingShareTargets.rank("com.tencent.mm") < RecordingShareTargets.rank("org.thoughtcrime.securesms"))
        assertFalse(RecordingShareTargets.isAllowed("com.tencent.mm.clone"))
        assertEquals(Int.MAX_VALUE, RecordingShareTargets.rank("com.tencent.mm.clone"))
    }
}
