/*
 * Keeps at most one overlay window on the cover display, holding a WalletBar whose touch area sets
 * the window's size and left offset. show reads the display id at call time, builds a window
 * context for that display and adds the bar at the bottom-left. It records the bar and its
 * WindowManager only after addView succeeds, and hide removes the view through that same manager
 * before clearing both. isShown is true exactly while that record is held.
 */
package io.github.brivirio.flipfix

import android.accessibilityservice.AccessibilityService
import android.graphics.PixelFormat
import android.hardware.display.DisplayManager
import android.util.Log
import android.view.Gravity
import android.view.View
import android.view.WindowManager
import android.view.WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN
import android.view.WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
import android.view.WindowManager.LayoutParams.TYPE_ACCESSIBILITY_OVERLAY

/**
 * The Wallet handle window: an accessibility overlay on the cover display carrying a [WalletBar] at the
 * bottom-left. Dragging the bar up calls [onSwipeUp].
 */
class WalletHandle(
    private val service: AccessibilityService,
    private val coverDisplayId: () -> Int,
    private val onSwipeUp: () -> Unit,
) {
    private var root: View? = null
    private var wm: WindowManager? = null

    val isShown get() = root != null

    /** Shows the handle on the cover display. Idempotent; [reason] lands in the log. */
    fun show(reason: String) {
        if (root != null) return
        // A missing display makes show return silently with nothing recorded, so a later call can
        // try again.
        val display = service.getSystemService(DisplayManager::class.java).getDisplay(coverDisplayId()) ?: return
        try {
            val ctx = service.createDisplayContext(display)
                .createWindowContext(TYPE_ACCESSIBILITY_OVERLAY, null)
            val mgr = ctx.getSystemService(WindowManager::class.java)
            // The bar scales its geometry from this window's width, so the window is sized from
            // values computed for this display.
            val bar = WalletBar(ctx, mgr.currentWindowMetrics.bounds.width(), onSwipeUp)
            val lp = WindowManager.LayoutParams(
                bar.barAreaWidth,
                bar.barAreaHeight,
                TYPE_ACCESSIBILITY_OVERLAY,
                FLAG_LAYOUT_IN_SCREEN or FLAG_NOT_FOCUSABLE,
                PixelFormat.TRANSLUCENT
            ).apply {
                gravity = Gravity.BOTTOM or Gravity.START
                x = bar.barAreaLeft
                y = 0
                // No insets are fitted, so y = 0 keeps the touch area against the display's bottom
                // edge.
                setFitInsetsTypes(0)
                layoutInDisplayCutoutMode = WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_ALWAYS
                title = "FlipFix Wallet handle"
            }
            mgr.addView(bar, lp)
            wm = mgr
            root = bar
            Log.d("FlipFix", "Wallet handle shown ($reason)")
        } catch (t: Throwable) {
            Log.w("FlipFix", "could not show the Wallet handle", t)
        }
    }

    /** Removes the handle window, if shown; [reason] lands in the log. */
    fun hide(reason: String) {
        val v = root ?: return
        // A failed removal is swallowed, and the state below is cleared anyway, so the handle
        // counts as hidden even then.
        runCatching { wm?.removeView(v) }
        root = null
        wm = null
        Log.d("FlipFix", "Wallet handle hidden ($reason)")
    }
}
