package io.github.brivirio.flipfix

import android.app.Activity
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.provider.Settings
import android.util.Log
import android.view.MotionEvent
import android.view.View
import android.view.ViewConfiguration
import android.view.WindowManager
import android.widget.ImageView
import java.lang.ref.WeakReference
import java.util.Date

/**
 * The face on the cover screen: the status row, the preset's clock where the lock screen draws it,
 * the media pill and the widget glass. Swiping it left dismisses it until the screens go off.
 */
class CoverActivity : Activity() {

    /** Whether the face is on screen, between resume and pause. */
    var shown = false
        private set

    private val handler = Handler(Looper.getMainLooper())
    private lateinit var clock: ImageView
    private lateinit var glass: CoverWidgetGlass
    private lateinit var renderer: CoverClockRenderer
    private var clockImage: Bitmap? = null
    private var layout: CoverClockLayout = CoverClockLayout.Unknown

    private var downX = 0f
    private var dragging = false
    private var progress = 0f

    private val tick = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) = drawClock()
    }

    // The matcher tells from its own thread; a face out of sight is only marked outdated.
    private val faceChanged: () -> Unit = {
        runOnUiThread { if (shown) redraw() else CoverState.faceOutdated = true }
    }

    private val screenTimeout = Runnable { window.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_cover)
        clock = findViewById(R.id.clock)
        glass = findViewById(R.id.glass)
        renderer = CoverClockRenderer(this)
        CoverState.coverActivity = WeakReference(this)
        findViewById<View>(R.id.root).setOnTouchListener { _, ev -> onSwipe(ev) }
        CoverFaceMatcher.observe(faceChanged)
        redraw()
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        setIntent(intent)
        CoverState.coverActivity = WeakReference(this)
        if (intent.getBooleanExtra(CoverState.EXTRA_REDRAWN, false)) redraw()
    }

    override fun onStart() {
        super.onStart()
        registerReceiver(tick, IntentFilter().apply {
            addAction(Intent.ACTION_TIME_TICK)
            addAction(Intent.ACTION_TIME_CHANGED)
            addAction(Intent.ACTION_TIMEZONE_CHANGED)
        }, RECEIVER_EXPORTED)
        drawClock()
    }

    override fun onResume() {
        super.onResume()
        shown = true
        CoverState.showing = true
        keepScreenOn()
        // Once the face has drawn, whoever waits for it is told.
        window.decorView.post { if (shown) CoverState.notifyFaceShown() }
    }

    override fun onPause() {
        shown = false
        CoverState.showing = false
        super.onPause()
    }

    override fun onStop() {
        runCatching { unregisterReceiver(tick) }
        super.onStop()
    }

    override fun onDestroy() {
        handler.removeCallbacksAndMessages(null)
        CoverFaceMatcher.stopObserving(faceChanged)
        if (CoverState.coverActivity?.get() === this) CoverState.coverActivity = null
        super.onDestroy()
    }

    override fun onUserInteraction() {
        super.onUserInteraction()
        keepScreenOn()
    }

    // Back leaves the face as a swipe does, through the service's exit where there is one.
    @Deprecated("Deprecated in Java")
    override fun onBackPressed() {
        CoverState.dismissed = true
        val exit = CoverState.exitAnimator
        if (exit != null) exit { CoverState.stepAside() } else CoverState.stepAside()
    }

    /** Puts a freshly drawn face in this one's place; [reason] lands in the log. */
    fun replace(reason: String) {
        Log.d("FlipFix", "face replaced ($reason)")
        recreate()
    }

    /** Reads the clock, placement and widgets again and draws them. */
    private fun redraw() {
        layout = CoverClockLayout.load(this)
        glass.show(CoverWidgets.active(this))
        drawClock()
        CoverState.faceOutdated = false
    }

    private fun drawClock() {
        val bounds = windowManager.currentWindowMetrics.bounds
        if (bounds.isEmpty) return
        val image = clockImage?.takeIf { it.width == bounds.width() && it.height == bounds.height() }
            ?: Bitmap.createBitmap(bounds.width(), bounds.height(), Bitmap.Config.ARGB_8888).also { clockImage = it }
        image.eraseColor(0)
        val canvas = Canvas(image)
        // The placement the matcher found on the lock screen: shifted, then sized about its pivot.
        val at = CoverFaceMatcher.activePlacement(this)
        canvas.translate(at.dx, at.dy)
        canvas.scale(at.size, at.size, at.pivotX, at.pivotY)
        renderer.draw(canvas, layout, Date(), image.width.toFloat(), image.height.toFloat())
        clock.setImageBitmap(image)
        clock.invalidate()
    }

    // The face keeps the cover lit for the cover screen's own timeout, where the phone has one.
    private fun keepScreenOn() {
        val timeout = Settings.System.getLong(contentResolver, CoverState.COVER_TIMEOUT_SETTING, 0L)
        if (timeout <= 0L) return
        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        handler.removeCallbacks(screenTimeout)
        handler.postDelayed(screenTimeout, timeout)
    }

    // A swipe to the left drags the face off through the service; far enough, it is dismissed.
    private fun onSwipe(ev: MotionEvent): Boolean {
        val drag = CoverState.exitDrag
        when (ev.actionMasked) {
            MotionEvent.ACTION_DOWN -> {
                downX = ev.rawX
                dragging = false
                progress = 0f
                drag?.prepare()
            }
            MotionEvent.ACTION_MOVE -> {
                val pulled = downX - ev.rawX
                if (!dragging && pulled > ViewConfiguration.get(this).scaledTouchSlop) {
                    dragging = true
                    drag?.start()
                }
                if (dragging) {
                    progress = (pulled / window.decorView.width.coerceAtLeast(1)).coerceIn(0f, 1f)
                    drag?.update(progress)
                }
            }
            MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> if (dragging) {
                dragging = false
                val commit = ev.actionMasked == MotionEvent.ACTION_UP && progress >= DISMISS_PROGRESS
                if (commit) CoverState.dismissed = true
                if (drag != null) drag.release(commit) { if (commit) CoverState.stepAside() }
                else if (commit) CoverState.stepAside()
            }
        }
        return true
    }

    private companion object {
        /** Share of the width the swipe must cover to dismiss the face. */
        const val DISMISS_PROGRESS = 0.3f
    }
}
