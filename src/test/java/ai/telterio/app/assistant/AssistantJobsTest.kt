/*
 * Exercises the assistant end to end under Robolectric. Module calls go through AppHarness, and
 * deliver() plays Android's part: it runs TelterioAssistantOverlayService for each service intent
 * the app started and destroys the service when the app stopped it. readyAssistant grants the
 * overlay permission, signs in, enables the assistant and binds
 * TelterioAssistantAccessibilityService to a proxy system connection. switchTo then feeds the
 * service window changes built from node trees. Windows are read from the shadow window manager,
 * and the panel is driven by clicking labelled views and polling until an expected text appears.
 * readyAssistant must run before switchTo, and deliver must run after each call that starts or
 * stops the overlay.
 */
package ai.telterio.app.assistant

import ai.telterio.app.AppHarness
import android.accessibilityservice.AccessibilityServiceInfo
import android.accessibilityservice.IAccessibilityServiceClient
import android.accessibilityservice.IAccessibilityServiceConnection
import java.lang.reflect.Proxy
import ai.telterio.app.assistant.adapters.TelegramAdapter
import ai.telterio.app.assistant.overlay.SuggestionPanelView
import ai.telterio.app.assistant.overlay.TelterioAssistantOverlayService
import android.content.ClipboardManager
import android.content.ComponentName
import android.content.Intent
import android.content.IntentFilter
import android.graphics.Rect
import android.os.Looper
import android.provider.Settings
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.view.accessibility.AccessibilityEvent
import android.view.accessibility.AccessibilityNodeInfo
import android.widget.TextView
import com.facebook.react.bridge.JavaOnlyArray
import com.facebook.react.bridge.JavaOnlyMap
import com.facebook.react.bridge.ReadableMap
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import org.robolectric.shadows.ShadowSettings
import org.robolectric.shadows.ShadowToast
import org.robolectric.shadows.ShadowWindowManagerImpl
import org.robolectric.shadow.api.Shadow
import org.robolectric.util.ReflectionHelpers
import standin.server.StandInServer

/** The TelterioAssistant module, the accessibility service, the bubble and the panel. */
@RunWith(RobolectricTestRunner::class)
class AssistantJobsTest {
    /**
     * A getter, so each test reads the application AppHarness gives it at that moment.
     */
    private val app get() = AppHarness.app
    /**
     * The running overlay service: null until deliver starts it and null again after deliver sees
     * a stop; end() destroys whatever is left.
     */
    private var overlay: ServiceController<TelterioAssistantOverlayService>? = null
    /**
     * Set only by readyAssistant, so switchTo and captureSnapshot need that call first.
     */
    private lateinit var service: TelterioAssistantAccessibilityService
    /**
     * The binder-side client of the service; readyAssistant initialises it and switchTo sends
     * events through it.
     */
    private lateinit var client: IAccessibilityServiceClient

    @Before fun start() { AppHarness.launch() }

    @After fun end() { overlay?.destroy() }

    /**
     * Waits through AppHarness.call, so the promise has settled before its value is read.
     */
    private fun call(method: String, vararg args: Any?) = AppHarness.call("TelterioAssistant", method, *args).value

    /**
     * Only for methods that resolve with a map; any other value makes the cast throw.
     */
    private fun status(method: String, vararg args: Any?) = (call(method, *args) as ReadableMap).toHashMap()

    /** Android's part: runs the overlay service for the intents the app sent it; returns how many it started. */
    private fun deliver(): Int {
        // nextStartedService and nextStoppedService each hand out a queued intent once, so
        // repeated deliver calls see only new requests.
        val shadow = shadowOf(app)
        // The sequence ends at the first null; the first intent creates the service and later
        // intents reuse the same controller, so one instance gets every onStartCommand while it
        // runs.
        val started = generateSequence { shadow.nextStartedService }.onEach { intent ->
            val controller = overlay ?: Robolectric.buildService(TelterioAssistantOverlayService::class.java).create()
            // Flags 0 and start id 1 on every start.
            overlay = controller.withIntent(intent).startCommand(0, 1)
        }.count()
        // One queued stop is consumed after all the starts; it destroys the service, and clearing
        // the field makes the next start create a new one.
        if (shadow.nextStoppedService != null) {
            overlay?.destroy()
            overlay = null
        }
        // Runs what the service posted to the main looper, such as window additions and removals,
        // before the test inspects the screen.
        shadowOf(Looper.getMainLooper()).idle()
        return started
    }

    /** The overlay windows on screen (the activity's window is left out). */
    private fun windows(): List<View> = Shadow.extract<ShadowWindowManagerImpl>(app.getSystemService(WindowManager::class.java))
        .views.filter { (it.layoutParams as WindowManager.LayoutParams).type == WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY }

    /**
     * single throws if there is no bubble or more than one, so this also asserts that exactly one
     * bubble is on screen.
     */
    private fun bubble() = windows().single { it !is SuggestionPanelView }

    /**
     * Null when no panel is shown.
     */
    private fun panel() = windows().filterIsInstance<SuggestionPanelView>().singleOrNull()

    /** The assistant turned on with its permissions, signed in, and its accessibility service connected. */
    private fun readyAssistant(serverUrl: String = "") {
        // Granted first so setEnabled is not stopped at OVERLAY_PERMISSION_MISSING.
        ShadowSettings.setCanDrawOverlays(true)
        // The non-blank cookie signs in; serverUrl stays empty unless a test passes its server's
        // base URL.
        call("configure", JavaOnlyMap.of("serverBaseURL" to serverUrl, "sessionCookie" to "sid=1"))
        call("setEnabled", true)
        // Runs the overlay start that the enable call requested.
        deliver()
        // Android binds the service and hands its client a connection to the system.
        service = Robolectric.setupService(TelterioAssistantAccessibilityService::class.java)
        // Keeps whatever the service sets, so a later getServiceInfo returns that object.
        var info = AccessibilityServiceInfo()
        // Any other connection call gets false, zero or null to match its return type, which lets
        // init and event delivery run with no system behind them.
        val connection = Proxy.newProxyInstance(javaClass.classLoader, arrayOf(IAccessibilityServiceConnection::class.java)) { _, m, args ->
            when {
                m.name == "getServiceInfo" -> info
                m.name == "setServiceInfo" -> { info = args[0] as AccessibilityServiceInfo; null }
                m.returnType == java.lang.Boolean.TYPE -> false
                m.returnType.isPrimitive && m.returnType != Void.TYPE -> 0
                else -> null
            }
        } as IAccessibilityServiceConnection
        // Wraps the binder from onBind as the client interface, so calls reach the service through
        // the same path the system uses.
        client = IAccessibilityServiceClient.Stub.asInterface(service.onBind(Intent()))
        // init hands the service its connection, with connection id 1 and no window token.
        client.init(connection, 1, null)
        // Lets anything init posted to the main looper run before the test goes on.
        shadowOf(Looper.getMainLooper()).idle()
    }

    private fun node(pkg: String, text: String?, l: Int, t: Int, r: Int, b: Int, vararg kids: AccessibilityNodeInfo) =
        AccessibilityNodeInfo.obtain().apply {
            packageName = pkg
            this.text = text
            setBoundsInScreen(Rect(l, t, r, b))
            kids.forEach { shadowOf(this).addChild(it) }
        }

    /** A chat screen of [pkg]: one text line per entry of [lines], then an empty composer. */
    private fun chat(pkg: String, vararg lines: String) = node(pkg, null, 0, 0, 1080, 2000,
        *lines.mapIndexed { i, text -> node(pkg, text, 40, 200 + 100 * i, 600, 280 + 100 * i) }.toTypedArray(),
        node(pkg, null, 20, 1800, 1000, 1880).apply { isEditable = true })

    /** The foreground app switches to [root]'s package. */
    private fun switchTo(root: AccessibilityNodeInfo): Int {
        // The service reads this root when it handles the event below.
        shadowOf(service).setRootInActiveWindow(root)
        // Sent through the client so the event goes through the service's own dispatch, as a
        // system event would.
        client.onAccessibilityEvent(AccessibilityEvent.obtain(AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED), true)
        shadowOf(Looper.getMainLooper()).idle()
        // Returns how many overlay starts the switch caused, which lets a test check that a
        // package did not bring the bubble up again.
        return deliver()
    }

    /**
     * Depth-first search for the first TextView whose text starts with the given text, so a
     * message prefix is enough to match.
     */
    private fun View.find(text: String): View? = when {
        this is TextView && this.text.startsWith(text) -> this
        this is ViewGroup -> (0 until childCount).firstNotNullOfOrNull { getChildAt(it).find(text) }
        else -> null
    }

    /**
     * Down then up at (5,5) with no move in between, so the view sees a tap and not a drag.
     */
    private fun tap(view: View) = listOf(MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP).forEach {
        view.dispatchTouchEvent(MotionEvent.obtain(0, 0, it, 5f, 5f, 0))
    }

    /** Presses [label] in the open panel, then waits until the panel shows [expected]. */
    private fun press(label: String, expected: String? = null) {
        // The !! operators make a missing panel or label fail at once.
        panel()!!.find(label)!!.performClick()
        val deadline = System.currentTimeMillis() + 10_000
        // The panel's text can arrive later, for example after a server request, so the loop idles
        // the looper and polls for up to ten seconds.
        while (expected != null && panel()?.find(expected) == null && System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(10)
        }
        shadowOf(Looper.getMainLooper()).idle()
        // If the text never appears, the assertion fails with that text as its message.
        if (expected != null) assertNotNull(expected, panel()?.find(expected))
    }

    /**
     * Walks the blocking reasons in order: DISABLED, missing overlay permission, missing
     * accessibility service, signed out, and finally none. Once overlay permission exists,
     * enabling adds the bubble window even before the accessibility service is turned on.
     */
    @Test fun configureStatusEnable() {
        assertEquals("DISABLED", status("getStatus")["blockingReason"])
        assertEquals("OVERLAY_PERMISSION_MISSING", status("setEnabled", true)["blockingReason"])
        deliver()
        assertTrue(windows().isEmpty())
        ShadowSettings.setCanDrawOverlays(true)
        assertEquals("ACCESSIBILITY_PERMISSION_MISSING", status("setEnabled", true)["blockingReason"])
        deliver()
        assertEquals(1, windows().size)
        // The setting is a colon-separated list, and the service's component is its second entry,
        // so the check must find the service among other entries.
        Settings.Secure.putString(app.contentResolver, Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES,
            "other/x:ai.telterio.app/ai.telterio.app.assistant.TelterioAssistantAccessibilityService")
        assertEquals("SIGNED_OUT", status("getStatus")["blockingReason"])
        // Surrounding spaces are trimmed from the cookie before it is stored, as the
        // AssistantPreferences assertion shows.
        val ready = status("configure", JavaOnlyMap.of("sessionCookie" to " sid=1 "))
        assertEquals(true, ready["available"])
        assertNull(ready["blockingReason"])
        assertEquals("sid=1", AssistantPreferences(app).sessionCookie)
        // A blank cookie signs out, and after deliver the bubble is gone.
        assertEquals("SIGNED_OUT", status("configure", JavaOnlyMap.of("sessionCookie" to "  "))["blockingReason"])
        deliver()
        assertTrue(windows().isEmpty())
        status("setEnabled", true)
        deliver()
        assertEquals("DISABLED", status("setEnabled", false)["blockingReason"])
        deliver()
        assertTrue(windows().isEmpty())
    }

    @Test fun openSettings() {
        // Each call resolves with null and starts a settings activity, which the test reads back
        // from the shadow application.
        assertNull(call("openOverlaySettings"))
        val overlay = shadowOf(app).nextStartedActivity
        assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, overlay.action)
        assertEquals("package:ai.telterio.app", overlay.dataString)
        assertNull(call("openAccessibilitySettings"))
        val accessibility = shadowOf(app).nextStartedActivity
        assertEquals(Settings.ACTION_ACCESSIBILITY_SETTINGS, accessibility.action)
        // The activity is started outside an activity task, so the intent carries
        // FLAG_ACTIVITY_NEW_TASK.
        assertTrue(accessibility.flags and Intent.FLAG_ACTIVITY_NEW_TASK != 0)
    }

    @Test fun platformCapabilities() {
        val list = (call("getPlatformCapabilities") as JavaOnlyArray).toArrayList().map { (it as ReadableMap).toHashMap() }
        // Fifteen entries: fourteen exploring and the last unavailable. Indexes 0, 6, 13 and 14
        // are checked by package name.
        assertEquals(List(14) { "exploring" } + "unavailable", list.map { it["status"] })
        assertEquals(listOf("com.ss.android.lark", "org.telegram.messenger", "com.linkedin.android", "com.tencent.mm"),
            listOf(0, 6, 13, 14).map { list[it]["packageName"] })
        assertEquals("微信", list[14]["displayName"])
        assertTrue(list.none { it["supportsInsert"] as Boolean })
    }

    /**
     * Registers a launcher activity as the home screen, so the service can tell the launcher apart
     * from ordinary apps.
     */
    @Test fun windowSwitches() {
        val home = ComponentName("com.example.launcher", "Home")
        shadowOf(app.packageManager).addActivityIfNotPresent(home)
        shadowOf(app.packageManager).addIntentFilterForActivity(home, IntentFilter(Intent.ACTION_MAIN).apply {
            addCategory(Intent.CATEGORY_HOME)
            addCategory(Intent.CATEGORY_DEFAULT)
        })
        readyAssistant()
        // Turned on again from inside the app while the service runs: the launcher takes that bubble down too.
        call("setEnabled", true)
        deliver()
        switchTo(chat("com.example.launcher"))
        assertTrue(windows().isEmpty())
        switchTo(chat("com.example.chat", "在吗", "这个多少钱"))
        // A package with no dedicated adapter is read by the generic adapter, which reports
        // version generic-1.
        assertEquals("generic-1", service.captureSnapshot()!!.adapterVersion)
        assertEquals(1, windows().size)
        // A second switch to the same package starts no overlay.
        assertEquals("shown once per package", 0, switchTo(chat("com.example.chat", "在吗")))
        // The app's own package and the launcher get neither a snapshot nor a bubble, even right
        // after a chat app showed one.
        for (pkg in listOf("ai.telterio.app", "com.example.launcher")) {
            switchTo(chat("com.example.chat", "在吗", "这个多少钱"))
            switchTo(chat(pkg, "在吗", "这个多少钱"))
            assertNull(pkg, service.captureSnapshot())
            assertTrue(pkg, windows().isEmpty())
        }
        // com.tencent.mm, which is listed as unavailable, yields no snapshot.
        switchTo(chat("com.tencent.mm", "在吗", "这个多少钱"))
        assertNull(service.captureSnapshot())
        // Disabling one package through preferences hides the bubble there, while another package
        // still gets one.
        AssistantPreferences(app).setDisabledFor("com.example.chat", true)
        switchTo(chat("com.example.chat", "在吗", "这个多少钱"))
        assertNull(service.captureSnapshot())
        assertTrue(windows().isEmpty())
        switchTo(chat("com.example.other", "在吗", "这个多少钱"))
        assertEquals(1, windows().size)
        // With the assistant disabled, no package is read and no window appears.
        call("setEnabled", false)
        deliver()
        switchTo(chat("com.example.other", "在吗", "这个多少钱"))
        assertNull(service.captureSnapshot())
        assertTrue(windows().isEmpty())
    }

    @Test fun bubbleDragAndTap() {
        readyAssistant()
        switchTo(chat("com.example.a"))
        val params = { bubble().layoutParams as WindowManager.LayoutParams }
        val start = params().x to params().y
        // Touches at (10,10), (160,310) and (160,310) move the bubble by 150 in x and 300 in y,
        // which the next assertion expects added to the starting position.
        listOf(MotionEvent.ACTION_DOWN to 0f, MotionEvent.ACTION_MOVE to 150f, MotionEvent.ACTION_UP to 150f).forEach { (action, d) ->
            bubble().dispatchTouchEvent(MotionEvent.obtain(0, 0, action, 10 + d, 10 + 2 * d, 0))
        }
        assertEquals(start.first + 150 to start.second + 300, params().x to params().y)
        switchTo(chat("com.example.b"))
        // Package b starts at the default position, and a's dragged position comes back when a
        // returns, so positions are kept per package.
        assertEquals(start, params().x to params().y)
        switchTo(chat("com.example.a"))
        assertEquals(start.first + 150 to start.second + 300, params().x to params().y)
        // The drag did not open the panel; a tap does.
        assertNull(panel())
        tap(bubble())
        assertNotNull(panel())
    }

    /**
     * Runs the panel against the server passed to readyAssistant. It covers suggestions and copy,
     * insertion through TelegramAdapter, an empty chat, a stopped server, disabling for one app,
     * and a cleared sign-in.
     */
    @Test fun suggestionPanel() {
        val server = StandInServer(0).start()
        try {
            readyAssistant(server.baseUrl)
            switchTo(chat("com.example.chat", "您好，想了解哪个套餐？", "年付套餐多少钱"))
            tap(bubble())
            // Waits for one suggestion label, then checks that the other two are shown as well.
            press("生成话术建议", "推进下一步")
            assertNotNull(panel()!!.find("继续了解需求"))
            assertNotNull(panel()!!.find("回应问题或异议"))
            assertNull("generic adapter offers no insert", panel()!!.find("插入输入框"))
            press("复制")
            val clip = app.getSystemService(ClipboardManager::class.java)!!.primaryClip!!.getItemAt(0).text.toString()
            assertTrue(clip, clip.contains("年付套餐多少钱"))
            // The copy action also shows a toast.
            assertEquals("已复制", ShadowToast.getTextOfLatestToast())
            press("关闭")
            assertNull(panel())

            // A verified adapter that writes into the composer: Telegram's screen.
            val tg = "org.telegram.messenger"
            // Ids take the form org.telegram.messenger:id/<name>, which TelegramAdapter uses to
            // find the list, the message texts and the composer.
            fun tg(id: String, text: String?, vararg kids: AccessibilityNodeInfo) =
                node(tg, text, 0, 100, 1000, 200, *kids).apply { viewIdResourceName = "$tg:id/$id" }
            val input = tg("chat_edit_text", null).apply { isEditable = true }
            // One bubble with one message text inside chat_list_view, next to the editable
            // composer.
            switchTo(tg("root", null, tg("chat_list_view", null, tg("bubble", null, tg("chat_message_text", "Is the yearly plan cheaper?"))), input))
            // Sets the service's activeAdapter field by reflection, so this screen is read with
            // TelegramAdapter.
            ReflectionHelpers.setField(service, "activeAdapter", TelegramAdapter())
            tap(bubble())
            press("生成话术建议", "插入输入框")
            // The composer first refuses the action, so insert shows a toast and leaves the panel
            // open; the next press accepts, and the panel closes.
            shadowOf(input).setOnPerformActionListener { _, _ -> false }
            press("插入输入框")
            assertEquals("当前应用暂时无法写入输入框，请改用复制", ShadowToast.getTextOfLatestToast())
            shadowOf(input).setOnPerformActionListener { _, _ -> true }
            press("插入输入框")
            assertNull("closed after insert", panel())
            // The last action on the composer is ACTION_SET_TEXT, and its text argument contains
            // words from the message that was read.
            val set = shadowOf(input).performedActionsWithArgs.last()
            assertEquals(AccessibilityNodeInfo.ACTION_SET_TEXT, set.first)
            assertTrue(set.second.getCharSequence(AccessibilityNodeInfo.ACTION_ARGUMENT_SET_TEXT_CHARSEQUENCE)!!.contains("yearly plan"))

            // A chat with no lines ends at the no-context message.
            switchTo(chat("com.example.chat"))
            tap(bubble())
            press("生成话术建议", "暂时无法读取当前对话")
            press("关闭")
            // Replaced without sending a window event, so the overlay is not restarted; the next
            // generate reads these lines.
            shadowOf(service).setRootInActiveWindow(chat("com.example.chat", "好的", "谢谢"))
            // With the server stopped, generation ends at a message starting with the failure
            // prefix.
            server.stop()
            tap(bubble())
            press("生成话术建议", "生成失败：")
            // Disabling from the panel closes it, and the next switch to this package shows no
            // bubble.
            press("在此应用中停用")
            assertNull(panel())
            switchTo(chat("com.example.chat", "好的", "谢谢"))
            assertTrue(windows().isEmpty())

            // After the cookie is cleared, generating in another package ends with the expired
            // sign-in message.
            call("configure", JavaOnlyMap.of("sessionCookie" to ""))
            deliver()
            switchTo(chat("com.example.other", "好的", "谢谢"))
            tap(bubble())
            press("生成话术建议", "登录已失效，请重新登录 Telterio")
        } finally {
            // Stops the server even when an assertion fails first.
            server.stop()
        }
    }
}
