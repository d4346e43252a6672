/*
 * Lays one frosted pane over each cover widget tile. show() rebuilds the child panes when it gets
 * a new tile list. onLayout places each pane from its tile's fractional edges, measured against
 * the window bounds and shifted by this view's resting screen origin. Each pane tries to attach
 * the reflected blur when its size changes and remembers whether that worked, and
 * CoverWidgets.drawTile gets that flag when the pane draws.
 */
package io.github.brivirio.flipfix

import android.content.Context
import android.graphics.Canvas
import android.graphics.RectF
import android.util.AttributeSet
import android.util.Log
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import java.lang.reflect.Constructor
import java.lang.reflect.Method
import kotlin.math.roundToInt

/**
 * Frosted panes behind the cover widgets.
 *
 * Samsung's android.view.SemBlurInfo is looked up by reflection and attached
 * to each pane for a live blur; where it is missing or refused, the pane is
 * drawn tinted instead, never a crash.
 */
class CoverWidgetGlass @JvmOverloads constructor(
    context: Context, attrs: AttributeSet? = null,
) : ViewGroup(context, attrs) {

    private var tiles: List<CoverWidgets.Tile> = emptyList()

    /** Screen position of this view at rest, reused by every layout pass. */
    private val origin = IntArray(2)

    internal fun show(tiles: List<CoverWidgets.Tile>) {
        // This is an identity check, not an equality check. Passing the same list instance again
        // keeps the existing panes, while any new list, even an equal one, tears them down and
        // creates fresh ones.
        if (tiles === this.tiles) return
        this.tiles = tiles
        removeAllViews()
        for (tile in tiles) addView(Pane(context, tile))
    }

    /**
     * The children are not measured here. Each pane gets an exact measure in onLayout, once its
     * edges are known.
     */
    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        // Panes are anchored by the tile fractions, never by their siblings.
        setMeasuredDimension(
            getDefaultSize(suggestedMinimumWidth, widthMeasureSpec),
            getDefaultSize(suggestedMinimumHeight, heightMeasureSpec),
        )
    }

    override fun onLayout(changed: Boolean, l: Int, t: Int, r: Int, b: Int) {
        val phone = context.getSystemService(WindowManager::class.java)
            ?.currentWindowMetrics?.bounds
        // If the window metrics are unavailable, the fractions fall back to this view's own size.
        val cw = phone?.width()?.toFloat() ?: width.toFloat()
        val ch = phone?.height()?.toFloat() ?: height.toFloat()
        // Tile fractions are fractions of the whole window, so the view's own screen offset is
        // subtracted. For example, with left 0.1, a window width of 748 and origin x of 20, the
        // result is 74.8, rounded to 75, minus 20, giving a pane left of 55.
        restingOrigin(origin)
        for (i in 0 until childCount) {
            val pane = getChildAt(i) as Pane
            val t = pane.tile
            // Each edge is rounded on its own, and the width is derived as pr minus pl. Two tiles
            // that share a fraction therefore share a pixel edge.
            val pl = (t.left * cw).roundToInt() - origin[0]
            val pt = (t.top * ch).roundToInt() - origin[1]
            val pr = (t.right * cw).roundToInt() - origin[0]
            val pb = (t.bottom * ch).roundToInt() - origin[1]
            pane.measure(
                MeasureSpec.makeMeasureSpec(pr - pl, MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(pb - pt, MeasureSpec.EXACTLY),
            )
            pane.layout(pl, pt, pr, pb)
        }
    }

    /** The root's screen position plus the layout offsets of every view up to
     *  it, so translations of the views in between are not counted. */
    private fun restingOrigin(out: IntArray) {
        rootView.getLocationOnScreen(out)
        var view: View = this
        // Only left and top are summed, so translationX/Y on this view or its ancestors does not
        // move the panes.
        while (view != rootView) {
            out[0] += view.left
            out[1] += view.top
            // The walk ends at the first parent that is not a View.
            view = view.parent as? View ?: break
        }
    }

    private class Pane(context: Context, val tile: CoverWidgets.Tile) : View(context) {
        private var frosted = false
        private val rect = RectF()

        override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
            super.onSizeChanged(w, h, oldw, oldh)
            // The blur is reapplied on every size change so its corner radius follows the new
            // height. A false result leaves the pane drawn tinted.
            frosted = SamsungBlur.frost(this, CoverWidgets.corner(h.toFloat()))
            invalidate()
        }

        override fun onDraw(canvas: Canvas) {
            rect.set(0f, 0f, width.toFloat(), height.toFloat())
            CoverWidgets.drawTile(canvas, tile, rect, frosted)
        }
    }

    private object SamsungBlur {
        private const val MODE_WINDOW = 0
        private const val PRESET_BG_REGULAR_DARK = 135

        /**
         * The reflection lookup runs once, on the first call to frost. Any Throwable stores null,
         * so every later call to frost returns false without trying again.
         */
        private val api: Api? by lazy {
            try {
                val info = Class.forName("android.view.SemBlurInfo")
                val builder = Class.forName("android.view.SemBlurInfo\$Builder")
                Api(
                    builder.getConstructor(Int::class.javaPrimitiveType),
                    builder.getMethod("setColorCurvePreset", Int::class.javaPrimitiveType),
                    builder.getMethod("setBackgroundCornerRadius", Float::class.javaPrimitiveType),
                    builder.getMethod("build"),
                    View::class.java.getMethod("semSetBlurInfo", info),
                ).also { Log.d("FlipFix", "widget glass: Samsung's live blur") }
            } catch (t: Throwable) {
                Log.d("FlipFix", "widget glass: no Samsung blur ($t), tinted instead")
                null
            }
        }

        /**
         * The result is true only when building and applying the blur info both finish without
         * throwing.
         */
        fun frost(view: View, corner: Float): Boolean = api?.let { a ->
            try {
                // The order is: build in window mode, set the colour preset, set the corner
                // radius, build, then hand the result to the view's semSetBlurInfo.
                val builder = a.builder.newInstance(MODE_WINDOW)
                a.preset.invoke(builder, PRESET_BG_REGULAR_DARK)
                a.corner.invoke(builder, corner)
                a.apply.invoke(view, a.build.invoke(builder))
                true
            } catch (t: Throwable) {
                Log.w("FlipFix", "widget glass: Samsung's blur refused ($t), tinted instead")
                false
            }
        } ?: false

        private class Api(
            val builder: Constructor<*>,
            val preset: Method,
            val corner: Method,
            val build: Method,
            val apply: Method,
        )
    }
}
