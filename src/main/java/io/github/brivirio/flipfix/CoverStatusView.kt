package io.github.brivirio.flipfix

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Path
import android.graphics.RectF
import android.graphics.Typeface
import android.graphics.drawable.Drawable
import android.os.BatteryManager
import android.util.AttributeSet
import android.util.Log
import android.view.View
import android.view.WindowManager
import java.io.File

/**
 * Status row for the cover screen: notification icons on the left and a
 * charge pill on the right.
 *
 * Every notification icon is the same 30px box centred on y = 36, starting at
 * x = 33 and stepping 36, with a dot after the third when there are more; the
 * pill sits 21..51.5 high ending at x = 714 of a 748 wide reference screen,
 * and the charging glyph is a 14x16 box left of the number. These numbers are
 * at a reference density of 2, so the canvas is scaled by density / 2.
 */
class CoverStatusView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
) : View(context, attrs) {

    private var level = -1
    private var plugged = false
    private var status = BatteryManager.BATTERY_STATUS_UNKNOWN
    private var icons: List<Drawable> = emptyList()
    private var moreIcons = false

    private val fillPaint = Paint(Paint.ANTI_ALIAS_FLAG)
    private val inkPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = INK }
    private val textPaint = Paint(Paint.ANTI_ALIAS_FLAG or Paint.SUBPIXEL_TEXT_FLAG).apply {
        color = INK
        typeface = batteryTypeface()
    }
    private val checkPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = PILL_FULL
        style = Paint.Style.STROKE
        strokeCap = Paint.Cap.ROUND
        strokeJoin = Paint.Join.ROUND
    }
    private val dotPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = Color.WHITE }
    private val pill = RectF()
    private val path = Path()

    private enum class Glyph { NONE, SHIELD, BOLT }

    private val batteryReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) = readBattery(intent)
    }

    /**
     * The observer is held in one field so that observe and stopObserving get the same lambda
     * instance. post moves loadIcons onto this view's UI thread.
     */
    private val iconObserver: () -> Unit = { post { loadIcons() } }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        val sticky = context.registerReceiver(
            batteryReceiver,
            IntentFilter(Intent.ACTION_BATTERY_CHANGED),
            Context.RECEIVER_EXPORTED,
        )
        // For ACTION_BATTERY_CHANGED, registerReceiver returns the last sticky broadcast, so the
        // pill shows at once instead of waiting for the next change.
        sticky?.let(::readBattery)
        CoverState.observeNotificationIcons(iconObserver)
        loadIcons()
    }

    override fun onDetachedFromWindow() {
        // unregisterReceiver throws IllegalArgumentException when the receiver is not registered.
        // That exception is swallowed here, so the observer is still removed.
        runCatching { context.unregisterReceiver(batteryReceiver) }
        CoverState.stopObservingNotificationIcons(iconObserver)
        super.onDetachedFromWindow()
    }

    private fun readBattery(intent: Intent) {
        val lvl = intent.getIntExtra(BatteryManager.EXTRA_LEVEL, -1)
        val scale = intent.getIntExtra(BatteryManager.EXTRA_SCALE, 100)
        // Integer percent that truncates, so level 45 of scale 50 gives 90, and 1 of 3 gives 33. A
        // missing level or a scale of zero or less gives -1, and onDraw then skips the pill.
        level = if (lvl >= 0 && scale > 0) lvl * 100 / scale else -1
        plugged = intent.getIntExtra(BatteryManager.EXTRA_PLUGGED, 0) != 0
        status = intent.getIntExtra(BatteryManager.EXTRA_STATUS, BatteryManager.BATTERY_STATUS_UNKNOWN)
        invalidate()
    }

    private fun loadIcons() {
        val all = CoverState.notificationIcons
        // Only the first MAX_ICONS items are loaded. Icons that fail are dropped, so fewer than
        // three can show. mutate keeps the white tint off any drawable state shared with other
        // users.
        icons = all.take(MAX_ICONS).mapNotNull { item ->
            runCatching {
                // A failed icon is a missing icon, not a crash.
                item.icon.loadDrawable(context)?.mutate()?.apply { setTint(Color.WHITE) }
            }.onFailure { Log.w("FlipFix", "icon for ${item.packageName} unavailable", it) }
                .getOrNull()
        }
        // This is counted on the full list, not on the loaded icons, so the dot still shows when a
        // loaded icon was dropped.
        moreIcons = all.size > MAX_ICONS
        invalidate()
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        val metrics = context.getSystemService(WindowManager::class.java)?.currentWindowMetrics
        // Falls back to the view's own width when window metrics are unavailable.
        val phoneWidth = metrics?.bounds?.width()?.toFloat() ?: width.toFloat()
        val phoneHeight = metrics?.bounds?.height() ?: height
        val location = IntArray(2)
        getLocationOnScreen(location)
        canvas.save()
        // Everything here is drawn at screen coordinates: undo where the view sits.
        canvas.translate(-location[0].toFloat(), -location[1].toFloat())
        // The layout numbers are at density 2; scale them to the real density.
        val scale = resources.displayMetrics.density / REF_DENSITY
        drawIcons(canvas, scale, scale)
        if (level >= 0) drawBattery(canvas, scale, scale, phoneWidth)
        canvas.restore()
    }

    private fun drawIcons(canvas: Canvas, sx: Float, sy: Float) {
        // At scale 1 the icons start at x = 33, 69 and 105. After the third, x is 141, so the dot
        // is centred at 145.
        var x = ICON_LEFT * sx
        val size = ICON_BOX * sy
        val top = ICON_CENTER_Y * sy - size / 2f
        for (drawable in icons) {
            drawable.setBounds(x.toInt(), top.toInt(), (x + size).toInt(), (top + size).toInt())
            drawable.draw(canvas)
            x += size + ICON_GAP * sx
        }
        if (moreIcons) canvas.drawCircle(x + DOT_RADIUS * sy, ICON_CENTER_Y * sy, DOT_RADIUS * sy, dotPaint)
    }

    private fun drawBattery(canvas: Canvas, sx: Float, sy: Float, phoneWidth: Float) {
        val number = level.toString()
        textPaint.textSize = BATTERY_TEXT_SIZE * sy
        val numberWidth = textPaint.measureText(number)
        val glyph = when {
            // Plugged and not charging gets the shield. A full or discharging status gets no
            // glyph, and the pill then starts at the number.
            plugged && status == BatteryManager.BATTERY_STATUS_CHARGING -> Glyph.BOLT
            plugged && status == BatteryManager.BATTERY_STATUS_NOT_CHARGING -> Glyph.SHIELD
            else -> Glyph.NONE
        }
        // Anchored to the right edge: [ pad | glyph | gap | number | pad ],
        // with the pill hugging whatever is leftmost.
        val numberRight = phoneWidth - (REF_W - PILL_RIGHT) * sx - PILL_PAD_RIGHT * sx
        val numberLeft = numberRight - numberWidth
        val glyphRight = numberLeft - GLYPH_GAP * sx
        val glyphLeft = glyphRight - GLYPH_W * sy
        // The pill's width follows the glyph choice and the text width, so it grows with a
        // three-digit level.
        val pillLeft = (if (glyph != Glyph.NONE) glyphLeft else numberLeft) - PILL_PAD_LEFT * sx
        val top = PILL_TOP * sy
        val bottom = PILL_BOTTOM * sy

        pill.set(pillLeft, top, phoneWidth - (REF_W - PILL_RIGHT) * sx, bottom)
        // A radius of half the height makes both ends fully round.
        val radius = pill.height() / 2f
        fillPaint.color = PILL_EMPTY
        canvas.drawRoundRect(pill, radius, radius, fillPaint)
        // The level fill, clipped to the pill.
        canvas.save()
        // path is shared with the glyphs, so it must be reset before each shape.
        path.reset()
        path.addRoundRect(pill, radius, radius, Path.Direction.CW)
        canvas.clipPath(path)
        fillPaint.color = PILL_FULL
        // The fill width is proportional to level. For example, 40% of an 80px pill is 32px. The
        // clip rounds its left end to match the pill.
        canvas.drawRect(pill.left, pill.top, pill.left + pill.width() * level / 100f, pill.bottom, fillPaint)
        canvas.restore()

        canvas.drawTextShape(number, numberLeft, BATTERY_BASELINE * sy, textPaint)

        val vTop = GLYPH_TOP * sy
        val vHeight = GLYPH_H * sy
        when (glyph) {
            Glyph.SHIELD -> drawShield(canvas, glyphLeft, vTop, GLYPH_W * sy, vHeight)
            Glyph.BOLT -> drawBolt(canvas, glyphLeft, vTop, GLYPH_W * sy, vHeight)
            Glyph.NONE -> Unit
        }
    }

    // A shield with a tick, scaled into the glyph box.
    private fun drawShield(canvas: Canvas, x: Float, y: Float, w: Float, h: Float) {
        path.reset()
        path.moveTo(x + 0.5f * w, y)
        path.lineTo(x + w, y + 0.170f * h)
        path.lineTo(x + w, y + 0.500f * h)
        path.cubicTo(x + w, y + 0.780f * h, x + 0.780f * w, y + 0.930f * h, x + 0.500f * w, y + h)
        path.cubicTo(x + 0.220f * w, y + 0.930f * h, x, y + 0.780f * h, x, y + 0.500f * h)
        path.lineTo(x, y + 0.170f * h)
        path.close()
        canvas.drawPath(path, inkPaint)
        // The tick is stroked in the pill-fill colour.
        checkPaint.strokeWidth = 0.120f * w
        path.reset()
        path.moveTo(x + 0.280f * w, y + 0.520f * h)
        path.lineTo(x + 0.450f * w, y + 0.670f * h)
        path.lineTo(x + 0.740f * w, y + 0.380f * h)
        canvas.drawPath(path, checkPaint)
    }

    // A charging bolt, scaled into the glyph box.
    private fun drawBolt(canvas: Canvas, x: Float, y: Float, w: Float, h: Float) {
        path.reset()
        path.moveTo(x + 0.65f * w, y)
        path.lineTo(x + 0.03f * w, y + 0.58f * h)
        path.lineTo(x + 0.46f * w, y + 0.58f * h)
        path.lineTo(x + 0.33f * w, y + h)
        path.lineTo(x + 0.97f * w, y + 0.40f * h)
        path.lineTo(x + 0.56f * w, y + 0.40f * h)
        path.close()
        canvas.drawPath(path, inkPaint)
    }

    private companion object {
        const val MAX_ICONS = 3

        // Reference density and screen width of the layout numbers; see onDraw.
        const val REF_DENSITY = 2f
        const val REF_W = 748f

        const val ICON_BOX = 30f
        const val ICON_LEFT = 33f
        const val ICON_GAP = 6f
        const val ICON_CENTER_Y = 36f

        const val DOT_RADIUS = 4f

        const val PILL_TOP = 21f
        const val PILL_BOTTOM = 51.5f
        const val PILL_RIGHT = 714f
        const val PILL_PAD_RIGHT = 10.5f
        const val PILL_PAD_LEFT = 10f
        const val GLYPH_W = 14f
        const val GLYPH_H = 16f
        const val GLYPH_TOP = 28f
        const val GLYPH_GAP = 5f

        const val BATTERY_TEXT_SIZE = 23.2f
        const val BATTERY_BASELINE = 45.3f

        val PILL_FULL = Color.rgb(0xF3, 0xF4, 0xF6)
        val PILL_EMPTY = Color.rgb(0xDD, 0xDF, 0xDD)
        val INK = Color.rgb(0x4D, 0x4D, 0x52)

        fun batteryTypeface(): Typeface {
            // An absent or unreadable font file falls back to sans-serif-medium.
            val samsung = runCatching {
                Typeface.Builder(File("/system/fonts/OneUISans-VF.ttf"))
                    .setFontVariationSettings("'wght' 550")
                    .build()
            }.getOrNull()
            return samsung ?: Typeface.create("sans-serif-medium", Typeface.NORMAL)
        }
    }
}
