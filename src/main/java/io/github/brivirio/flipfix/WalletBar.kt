package io.github.brivirio.flipfix

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.drawable.GradientDrawable
import android.view.Gravity
import android.view.HapticFeedbackConstants
import android.view.MotionEvent
import android.view.View
import android.view.animation.DecelerateInterpolator
import android.widget.FrameLayout
import kotlin.math.roundToInt

/**
 * The little bar peeking up from the bottom of the cover. Drag it up and a sweep of your finger
 * past [DRAG_COMMIT_DP] commits (a haptic tick, then [onSwipeUp]); let go short of it and the bar springs back.
 * On commit the bar slides up and fades out. [reset] brings the bar back for the next drag.
 */
@SuppressLint("ViewConstructor")
class WalletBar(context: Context, coverWidth: Int, private val onSwipeUp: () -> Unit) : FrameLayout(context) {

    /** The touchable area around the bar, in the cover's pixels; the overlay window is sized from these. */
    val barAreaWidth: Int
    val barAreaHeight: Int
    val barAreaLeft: Int

    private val bar: View

    /** The bar's resting translation: only [BAR_PEEK] (scaled to the cover) shows above the area's bottom. */
    private val rest: Float

    private val density: Float
    /**
     * Geometry constants are in reference-cover pixels: a 948 px wide cover gives scale 1, and a
     * 474 px one gives 0.5.
     */
    private val scale = coverWidth / REFERENCE_WIDTH

    /** The bar's own width, scaled to the cover. */
    private val barWidth: Int

    init {
        density = resources.displayMetrics.density
        barWidth = (BAR_WIDTH * scale).roundToInt()
        val pad = (TOUCH_PAD_DP * density).roundToInt()
        // The pad goes on both sides. At scale 1 and density 2, pad is 32, so the width is 256 +
        // 64 = 320.
        barAreaWidth = barWidth + 2 * pad
        barAreaHeight = (TOUCH_HEIGHT_DP * density).roundToInt()
        // Shifted left by the pad so the bar itself lands at BAR_LEFT. In the example above that
        // is 102 - 32 = 70.
        barAreaLeft = (BAR_LEFT * scale).roundToInt() - pad
        // Top offset that leaves only the peek above the area's bottom. In the example that is 88
        // - 13 = 75.
        rest = (barAreaHeight - (BAR_PEEK * scale).roundToInt()).toFloat()

        bar = View(context).apply {
            background = GradientDrawable().apply {
                setColor(BAR_COLOR)
                cornerRadius = BAR_RADIUS * scale
            }
            translationY = rest
        }
        // the bar sits at the top-left of the area, padded in from the left, and is pushed down by [rest]
        val barHeight = barAreaHeight + (BAR_PEEK * scale).roundToInt()
        // The bar is taller than the area by the peek (101 against 88 in the example), so at
        // translationY 0 it still covers the whole area.
        addView(bar, LayoutParams(barWidth, barHeight).apply {
            gravity = Gravity.TOP or Gravity.START
            leftMargin = pad
        })
        // The commit distance is turned into pixels once. At density 2, 40 dp is 80 px.
        setOnTouchListener(Drag(DRAG_COMMIT_DP * density))
    }

    /** The drag committed: the bar slides up and fades out. */
    fun playOpened() {
        opened = true
        bar.animate().translationY(0f).alpha(0f).setDuration(SETTLE_MS).start()
    }

    /** Puts the bar back at rest, fully visible, ready for another drag. */
    fun reset() {
        opened = false
        // Cancelled first, or a running open or settle animation would overwrite the values set
        // below.
        bar.animate().cancel()
        bar.translationY = rest
        bar.alpha = 1f
    }

    private var opened = false

    private inner class Drag(private val commitPx: Float) : OnTouchListener {
        private var downY = 0f
        private var committedHint = false
        override fun onTouch(v: View, ev: MotionEvent): Boolean {
            // once opened, the rest of the gesture is ignored until reset
            if (opened) return true
            // std coordinates: dragging up grows the pull
            val pull = (downY - ev.rawY).coerceAtLeast(0f)
            when (ev.actionMasked) {
                MotionEvent.ACTION_DOWN -> {
                    downY = ev.rawY
                    committedHint = false
                    // Stops a settle still running, so the bar follows the finger from wherever it
                    // is.
                    bar.animate().cancel()
                }
                MotionEvent.ACTION_MOVE -> {
                    // Clamped at 0 so the bar never rises past the area's top. At 0.6, a 125 px
                    // pull lifts it the full 75 px.
                    bar.translationY = (rest - pull * DRAG_FOLLOW).coerceAtLeast(0f)
                    // The tick fires once per crossing of the threshold, and dropping back below
                    // re-arms it.
                    if (pull >= commitPx && !committedHint) {
                        committedHint = true
                        v.performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY)
                    } else if (pull < commitPx) committedHint = false
                }
                // Commit is judged where the finger lifts, not at the highest point reached.
                // playOpened sets opened before the callback runs.
                MotionEvent.ACTION_UP -> if (pull >= commitPx) {
                    playOpened()
                    onSwipeUp()
                } else settle()
                // a cancelled gesture never commits; the bar settles back
                MotionEvent.ACTION_CANCEL -> settle()
            }
            // Every event is consumed, so the whole gesture keeps arriving here after the down.
            return true
        }

        private fun settle() {
            bar.animate().translationY(rest).alpha(1f)
                .setDuration(SETTLE_MS).setInterpolator(DecelerateInterpolator()).start()
        }
    }

    private companion object {
        // bar geometry in pixels of a 948px-wide reference cover
        const val REFERENCE_WIDTH = 948f
        const val BAR_WIDTH = 256f
        const val BAR_PEEK = 13f
        const val BAR_LEFT = 102f

        /** the touchable area: its height and the padding on each side of the bar */
        const val TOUCH_HEIGHT_DP = 44f
        const val TOUCH_PAD_DP = 16f

        const val BAR_RADIUS = 10f
        const val BAR_COLOR = 0xFFD6D6D8.toInt()

        /** upward drag, in dp, that commits */
        const val DRAG_COMMIT_DP = 40f

        /** rubber-band: the bar moves a little more than half as fast as the finger */
        const val DRAG_FOLLOW = 0.6f

        /** duration of both the settle and the open animation */
        const val SETTLE_MS = 180L
    }
}
