package ai.telterio.app.assistant.overlay

import ai.telterio.app.assistant.AssistantBlockingReason
import ai.telterio.app.assistant.AssistantPreferences
import ai.telterio.app.assistant.SuggestionClient
import ai.telterio.app.assistant.SuggestionResult
import ai.telterio.app.assistant.TelterioAssistantAccessibilityService
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.os.Handler
import android.os.Looper
import android.view.Gravity
import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import java.util.concurrent.Executors

/**
 * The overlay suggestion panel root view. User actions become [SuggestionPanelEvent]s, are reduced
 * with [reduce], and the resulting [SuggestionPanelState] is re-rendered on the main thread.
 *
 * Network generation runs off the main thread and reports back through [dispatch].
 *
 * Suggestions are advisory copy that is never auto-sent: Copy writes the clipboard, and the
 * "插入输入框" action is offered only when the accessibility service supports inserting.
 */
public class SuggestionPanelView(
    context: Context,
    private val packageName: String,
    private val preferences: AssistantPreferences,
    private val onClose: () -> Unit,
) : LinearLayout(context) {
    private val worker = Executors.newSingleThreadExecutor()
    private val main = Handler(Looper.getMainLooper())

    private var state: SuggestionPanelState = SuggestionPanelState.Idle

    init {
        orientation = VERTICAL
        setPadding(PADDING, PADDING, PADDING, PADDING)
        setBackgroundColor(BACKGROUND)
        render()
    }

    /**
     * Reduce runs on the calling thread, which can be the worker. Rendering is always posted, so
     * views are touched only on the main thread.
     */
    private fun dispatch(event: SuggestionPanelEvent) {
        state = state.reduce(event)
        main.post { render() }
    }

    private fun render() {
        // Each render rebuilds the whole panel from the current state rather than patching the
        // existing views.
        removeAllViews()
        addView(header())
        when (val current = state) {
            is SuggestionPanelState.Idle ->
                addView(primaryButton("生成话术建议") { generate() })

            is SuggestionPanelState.Generating ->
                addView(label("正在读取当前对话并生成建议…"))

            is SuggestionPanelState.Ready -> {
                current.suggestions.forEach { addView(suggestionCard(it)) }
            }

            is SuggestionPanelState.NoContext -> {
                addView(label(current.reason))
                addView(primaryButton("重试") { generate() })
            }

            is SuggestionPanelState.Failed -> {
                addView(label("生成失败：${current.message}"))
                addView(primaryButton("重试") { generate() })
            }

            is SuggestionPanelState.Blocked ->
                addView(label(blockedMessage(current.reason)))
        }
    }

    private fun header(): LinearLayout = LinearLayout(context).apply {
        orientation = HORIZONTAL
        addView(
            label("话术建议").apply {
                // weight fills the row so the two buttons hug the right edge
                layoutParams = LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f)
            },
        )
        addView(
            textButton("在此应用中停用") {
                // Disable the panel for this app, then close it.
                preferences.setDisabledFor(packageName, disabled = true)
                onClose()
            },
        )
        addView(textButton("关闭") { onClose() })
    }

    /**
     * Read context and generate suggestions. Context is read on the calling thread; only the
     * network suggest call is backgrounded. If no usable context is available the panel reports an
     * empty context without calling the server.
     */
    private fun generate() {
        // Dispatched first so the panel shows the generating state before the snapshot is read.
        dispatch(SuggestionPanelEvent.GenerateRequested)
        val service = TelterioAssistantAccessibilityService.current()
        if (service == null) {
            dispatch(
                SuggestionPanelEvent.GateClosed(AssistantBlockingReason.ACCESSIBILITY_PERMISSION_MISSING),
            )
            return
        }
        // Read on the calling thread. An empty message list counts the same as no snapshot.
        val snapshot = service.captureSnapshot()
        if (snapshot == null || snapshot.messages.isEmpty()) {
            // No usable context: report it and never call the server.
            dispatch(SuggestionPanelEvent.ContextRead(emptyList()))
            return
        }
        dispatch(SuggestionPanelEvent.ContextRead(snapshot.messages))
        // Only the suggest call runs here. Its result comes back through dispatch, which posts the
        // render.
        worker.execute {
            // The client is built per request, so it uses the server URL and session cookie
            // current at that moment.
            when (val result = SuggestionClient(preferences.serverBaseUrl, preferences.sessionCookie).suggest(snapshot)) {
                is SuggestionResult.Ready -> dispatch(SuggestionPanelEvent.SuggestionsReceived(result.suggestions))
                is SuggestionResult.NeedsMoreContext -> dispatch(SuggestionPanelEvent.NeedsMoreContext(result.reason))
                is SuggestionResult.Failed -> dispatch(SuggestionPanelEvent.GenerationFailed(result.message))
                // An unauthorized reply is shown as signed out, not as a failure.
                SuggestionResult.Unauthorized ->
                    dispatch(SuggestionPanelEvent.GateClosed(AssistantBlockingReason.SIGNED_OUT))
            }
        }
    }

    /** One suggestion card: the direction label, the copy text, and its actions. */
    private fun suggestionCard(item: SuggestionItem): LinearLayout = LinearLayout(context).apply {
        orientation = VERTICAL
        setPadding(0, PADDING / 2, 0, PADDING / 2)
        // Unknown direction keys fall back to the raw key.
        addView(label(DIRECTION_LABELS[item.direction] ?: item.direction))
        addView(label(item.text))
        addView(
            LinearLayout(context).apply {
                orientation = HORIZONTAL
                // Advisory-only: Copy never sends. Insert is offered only when the service supports
                // it, and even then the text is inserted, not sent.
                addView(textButton("复制") { copy(item.text) })
                // Checked when the card is built, so the Insert button reflects the service at
                // render time.
                val service = TelterioAssistantAccessibilityService.current()
                if (service != null && service.supportsInsert()) {
                    addView(
                        textButton("插入输入框") {
                            // Looked up again at press time, since the service may be gone by
                            // then.
                            val target = TelterioAssistantAccessibilityService.current()
                            if (target != null && target.insertIntoInputField(item.text)) {
                                // The panel closes only when the insert succeeds. Otherwise it
                                // stays open and points the user to Copy.
                                onClose()
                            } else {
                                toast("当前应用暂时无法写入输入框，请改用复制")
                            }
                        },
                    )
                }
            },
        )
    }

    private fun copy(text: String) {
        val clipboard = context.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
        clipboard.setPrimaryClip(ClipData.newPlainText("telterio-suggestion", text))
        toast("已复制")
    }

    /** Chinese guidance per gate reason. */
    private fun blockedMessage(reason: AssistantBlockingReason): String = when (reason) {
        AssistantBlockingReason.DISABLED -> "话术助手已停用，请在 Telterio 中重新开启"
        AssistantBlockingReason.OVERLAY_PERMISSION_MISSING -> "悬浮窗权限未开启，请在 Telterio 中前往设置"
        AssistantBlockingReason.ACCESSIBILITY_PERMISSION_MISSING -> "辅助功能权限未开启，请在 Telterio 中前往设置"
        AssistantBlockingReason.SIGNED_OUT -> "登录已失效，请重新登录 Telterio"
    }

    private fun label(text: String): TextView = TextView(context).apply {
        this.text = text
        setTextColor(FOREGROUND)
    }

    private fun primaryButton(text: String, onPress: () -> Unit): Button =
        Button(context).apply {
            this.text = text
            gravity = Gravity.CENTER
            setOnClickListener { onPress() }
        }

    private fun textButton(text: String, onPress: () -> Unit): Button =
        Button(context).apply {
            this.text = text
            setOnClickListener { onPress() }
        }

    private fun toast(message: String) {
        // Posted so the toast always shows on the main thread, whichever thread calls this.
        main.post { Toast.makeText(context, message, Toast.LENGTH_SHORT).show() }
    }

    override fun onDetachedFromWindow() {
        // Interrupts any suggest call in flight once the panel leaves the window. The executor is
        // not recreated afterwards.
        worker.shutdownNow()
        super.onDetachedFromWindow()
    }

    private companion object {
        const val PADDING: Int = 32
        const val BACKGROUND: Int = -0xD000001 // near-opaque white
        const val FOREGROUND: Int = -0xEBE2D5 // dark text
    }
}

/** Display labels for the suggestion directions. */
private val DIRECTION_LABELS: Map<String, String> = mapOf(
    "discover_needs" to "继续了解需求",
    "answer_objection" to "回应问题或异议",
    "advance_next_step" to "推进下一步",
)
