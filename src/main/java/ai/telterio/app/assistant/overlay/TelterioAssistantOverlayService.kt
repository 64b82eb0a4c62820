package ai.telterio.app.assistant.overlay

import ai.telterio.app.assistant.AssistantPreferences
import android.annotation.SuppressLint
import android.app.Service
import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.graphics.PixelFormat
import android.os.IBinder
import android.provider.Settings
import android.view.Gravity
import android.view.MotionEvent
import android.view.View
import android.view.ViewConfiguration
import android.view.WindowManager
import android.widget.TextView
import kotlin.math.abs

/**
 * The assistant's floating bubble over other apps. The bubble is shown for the foreground app's
 * package, can be dragged (its position is remembered per package) and opens a
 * [SuggestionPanelView] when tapped. Both are TYPE_APPLICATION_OVERLAY windows.
 */
class TelterioAssistantOverlayService : Service() {
    private lateinit var windowManager: WindowManager
    private lateinit var positions: BallPositionStore
    private var bubble: View? = null
    private var panel: View? = null

    /** Package the bubble is shown for, or null while hidden. */
    private var bubblePackage: String? = null

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onCreate() {
        super.onCreate()
        windowManager = getSystemService(WINDOW_SERVICE) as WindowManager
        val prefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
        positions = BallPositionStore(
            readRaw = { prefs.getString(it, null) },
            writeRaw = { key, value -> prefs.edit().putString(key, value).apply() },
            defaultPosition = BallPosition(0, DEFAULT_Y),
        )
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        when (intent?.action) {
            ACTION_SHOW -> showBubble(intent.getStringExtra(EXTRA_PACKAGE).orEmpty())
            ACTION_HIDE -> hideBubble()
        }
        return START_NOT_STICKY
    }

    override fun onDestroy() {
        hideBubble()
        super.onDestroy()
    }

    /** Shows the bubble at [packageName]'s remembered position; nothing happens when it already is. */
    private fun showBubble(packageName: String) {
        // Without the permission the window manager refuses overlay windows.
        if (!Settings.canDrawOverlays(this)) return
        if (bubble != null && bubblePackage == packageName) return
        hideBubble()
        val position = positions.positionFor(packageName)
        val params = overlayParams().apply {
            x = position.x
            y = position.y
        }
        val view = TextView(this).apply {
            text = "话术"
            setTextColor(Color.WHITE)
            setBackgroundColor(BUBBLE_COLOR)
            setPadding(BUBBLE_PADDING, BUBBLE_PADDING, BUBBLE_PADDING, BUBBLE_PADDING)
            setOnTouchListener(DragListener(packageName, params))
            setOnClickListener { openPanel(packageName) }
        }
        windowManager.addView(view, params)
        bubble = view
        bubblePackage = packageName
    }

    private fun hideBubble() {
        closePanel()
        bubble?.let(windowManager::removeView)
        bubble = null
        bubblePackage = null
    }

    private fun openPanel(packageName: String) {
        if (panel != null) return
        val view = SuggestionPanelView(
            context = this,
            packageName = packageName,
            preferences = AssistantPreferences(this),
            onClose = ::closePanel,
        )
        windowManager.addView(view, overlayParams().apply { y = DEFAULT_Y })
        panel = view
    }

    private fun closePanel() {
        panel?.let(windowManager::removeView)
        panel = null
    }

    private fun overlayParams() = WindowManager.LayoutParams(
        WindowManager.LayoutParams.WRAP_CONTENT,
        WindowManager.LayoutParams.WRAP_CONTENT,
        WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY,
        WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
        PixelFormat.TRANSLUCENT,
    ).apply { gravity = Gravity.TOP or Gravity.START }

    /** Moves the bubble with the finger; a drop saves the position, a touch without a drag is a tap. */
    private inner class DragListener(
        private val packageName: String,
        private val params: WindowManager.LayoutParams,
    ) : View.OnTouchListener {
        private val touchSlop = ViewConfiguration.get(this@TelterioAssistantOverlayService).scaledTouchSlop
        private var downX = 0f
        private var downY = 0f
        private var startX = 0
        private var startY = 0
        private var dragging = false

        @SuppressLint("ClickableViewAccessibility")
        override fun onTouch(view: View, event: MotionEvent): Boolean {
            when (event.actionMasked) {
                MotionEvent.ACTION_DOWN -> {
                    downX = event.rawX
                    downY = event.rawY
                    startX = params.x
                    startY = params.y
                    dragging = false
                }
                MotionEvent.ACTION_MOVE -> {
                    val dx = event.rawX - downX
                    val dy = event.rawY - downY
                    if (!dragging && (abs(dx) > touchSlop || abs(dy) > touchSlop)) dragging = true
                    if (dragging) {
                        params.x = startX + dx.toInt()
                        params.y = startY + dy.toInt()
                        windowManager.updateViewLayout(view, params)
                    }
                }
                MotionEvent.ACTION_UP -> {
                    if (dragging) {
                        positions.remember(packageName, BallPosition(params.x, params.y))
                    } else {
                        view.performClick()
                    }
                }
            }
            return true
        }
    }

    companion object {
        private const val ACTION_SHOW = "ai.telterio.app.assistant.overlay.SHOW"
        private const val ACTION_HIDE = "ai.telterio.app.assistant.overlay.HIDE"
        private const val EXTRA_PACKAGE = "packageName"
        private const val PREFS_NAME = "telterio_assistant_overlay"
        private const val DEFAULT_Y = 400
        private const val BUBBLE_PADDING = 24
        private const val BUBBLE_COLOR = -0xD5A521 // Telterio blue

        /** Shows the bubble for the foreground app [packageName]. */
        fun show(context: Context, packageName: String) {
            context.startService(
                Intent(context, TelterioAssistantOverlayService::class.java)
                    .setAction(ACTION_SHOW)
                    .putExtra(EXTRA_PACKAGE, packageName),
            )
        }

        /** Takes the bubble (and an open panel) off the screen; the service keeps running. */
        fun hideBubble(context: Context) {
            context.startService(
                Intent(context, TelterioAssistantOverlayService::class.java).setAction(ACTION_HIDE),
            )
        }

        /** Stops the service, which removes its windows. */
        fun stop(context: Context) {
            context.stopService(Intent(context, TelterioAssistantOverlayService::class.java))
        }
    }
}
