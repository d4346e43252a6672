/*
 * Draws one frame of the cover clock onto a caller-supplied Canvas, choosing a draw routine from
 * the CoverClockLayout variant passed to draw. Every layout stores positions and sizes as
 * fractions of the screen, which are multiplied by screenW or screenH and then shifted by
 * offX/offY. Paints, Rects and the Calendar are fields reused on every call, so one renderer must
 * be used from one thread at a time. Text is drawn as glyph outlines through drawTextShape, and
 * the digit routines fill their strokes with a vertical fade gradient.
 */
package io.github.brivirio.flipfix

import android.content.Context
import android.graphics.Canvas
import android.graphics.LinearGradient
import android.graphics.Paint
import android.graphics.Path
import android.graphics.Rect
import android.graphics.RectF
import android.graphics.Shader
import android.text.format.DateFormat

import java.util.Calendar
import java.util.Date
import java.util.Locale
import java.util.TimeZone

/**
 * Renders the cover clock with Canvas drawing — no View inflation, no RemoteViews, so a
 * redraw is pixels-only work.
 *
 * Each [CoverClockLayout] variant has its own draw path: text layouts draw glyph outlines,
 * path-digit layouts draw via [SamsungClockDigits], and the analog layout draws its dial
 * bitmap with [CoverClockAnalog] hands on top.
 */
internal class CoverClockRenderer(private val context: Context) {

    // Stroke and dot paints for the geometric path digits.
    private val digitStrokePaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        // Round caps and joins keep stroke ends and corners smooth at any thickness; thickness and
        // shader are set per draw in drawPathDigits.
        style = Paint.Style.STROKE
        strokeCap = Paint.Cap.ROUND
        strokeJoin = Paint.Join.ROUND
    }
    /**
     * Receives the same gradient shader as the stroke paint, so dots and strokes fade together.
     */
    private val dotPaint = Paint(Paint.ANTI_ALIAS_FLAG)

    // The date line's font, resolved once on first use.
    private val lineDatePaint by lazy {
        // Shared by drawDateLine and drawStacked, which set textSize and color before each use.
        val font = CoverClockLayout.dateFont(context)
        Paint(Paint.ANTI_ALIAS_FLAG or Paint.SUBPIXEL_TEXT_FLAG).apply {
            typeface = font.typeface
            letterSpacing = font.letterSpacing
        }
    }

    // Fonts for the horizontal style.
    private val timePaint = Paint(Paint.ANTI_ALIAS_FLAG or Paint.SUBPIXEL_TEXT_FLAG).apply {
        // Letter spacing is forced to zero so the time's ink width depends only on the glyphs.
        typeface = CoverClockStyle.timeTypeface(context)
        letterSpacing = 0f
    }
    private val datePaint = Paint(Paint.ANTI_ALIAS_FLAG or Paint.SUBPIXEL_TEXT_FLAG).apply {
        typeface = CoverClockStyle.dateTypeface()
    }
    // Reused text-bounds scratch.
    private val bounds = Rect()

    // Analog dial and hands.
    private val dialPaint = Paint(Paint.ANTI_ALIAS_FLAG or Paint.FILTER_BITMAP_FLAG)
    /**
     * Reused destination rect for the dial bitmap, rewritten on every analog draw.
     */
    private val dialRect = RectF()
    private val handPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        style = Paint.Style.STROKE
        strokeCap = Paint.Cap.ROUND
    }
    /**
     * Kept apart from handPaint so the second hand can take its own color.
     */
    private val secondHandPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        style = Paint.Style.STROKE
        strokeCap = Paint.Cap.ROUND
    }
    private val pinPaint = Paint(Paint.ANTI_ALIAS_FLAG)
    /**
     * A single Calendar reused for reading hour, minute and second, with its zone reset before
     * each read.
     */
    private val calendar = Calendar.getInstance()

    // Time text for the two-line and sideways layouts, in the layout's own font.
    private val twoLinePaint = Paint(Paint.ANTI_ALIAS_FLAG or Paint.SUBPIXEL_TEXT_FLAG)

    // The sideways layout's date font, resolved once on first use.
    private val sideDatePaint by lazy {
        // A separate Paint with the same font as lineDatePaint, because drawSideways sets
        // textScaleX on it and that must not leak into other date lines.
        val font = CoverClockLayout.dateFont(context)
        Paint(Paint.ANTI_ALIAS_FLAG or Paint.SUBPIXEL_TEXT_FLAG).apply {
            typeface = font.typeface
            letterSpacing = font.letterSpacing
        }
    }
    /**
     * Second bounds scratch, because drawSideways needs the time's and the date's ink bounds at
     * the same time.
     */
    private val dateBounds = Rect()

    /**
     * offX/offY are subtracted from every computed position, so the canvas origin stands at screen
     * point (offX, offY); with offX 100, a fraction 0.5 on a 1000-wide screen lands at canvas x
     * 400.
     */
    fun draw(
        canvas: Canvas,
        layout: CoverClockLayout,
        now: Date,
        screenW: Float,
        screenH: Float,
        offX: Float = 0f,
        offY: Float = 0f,
    ) {
        // Read on every frame, so a change of the default locale takes effect on the next draw.
        val locale = Locale.getDefault()
        when (layout) {
            is CoverClockLayout.Horizontal -> drawHorizontal(canvas, layout.style, now, locale, screenW, screenH, offX, offY)
            is CoverClockLayout.Stacked -> drawStacked(canvas, layout, now, locale, screenW, screenH, offX, offY)
            is CoverClockLayout.TwoLine -> drawTwoLine(canvas, layout, now, locale, screenW, screenH, offX, offY)
            is CoverClockLayout.Sideways -> drawSideways(canvas, layout, now, locale, screenW, screenH, offX, offY)
            is CoverClockLayout.Analog -> drawAnalog(canvas, layout, now, locale, screenW, screenH, offX, offY)
            // An unknown layout draws nothing and leaves the canvas untouched.
            CoverClockLayout.Unknown -> {}
        }
    }

    // The dial bitmap drawn as-is (no tint), the hands rotated live on top, and an
    // optional date line.
    private fun drawAnalog(
        canvas: Canvas,
        l: CoverClockLayout.Analog,
        now: Date,
        locale: Locale,
        screenW: Float,
        screenH: Float,
        offX: Float,
        offY: Float,
    ) {
        // The dial's canvas rect, captured as fractions like every other layout offset.
        dialRect.set(
            l.dialLeftFrac * screenW - offX, l.dialTopFrac * screenH - offY,
            l.dialRightFrac * screenW - offX, l.dialBottomFrac * screenH - offY,
        )
        // A null source rect draws the whole bitmap scaled into dialRect.
        canvas.drawBitmap(l.dial, null, dialRect, dialPaint)
        // Resetting the zone on each call makes a change of the default time zone take effect on
        // the next draw.
        calendar.timeZone = TimeZone.getDefault()
        calendar.time = now
        val s = calendar.get(Calendar.SECOND)
        // Minute and hour hands advance continuously with the seconds.
        val minute = calendar.get(Calendar.MINUTE) + s / 60f
        // Calendar.HOUR runs 0–11, so one turn is 12 hours; at 3:30:30, minute = 30.5 and hour ≈
        // 3.508, which gives angles of about 105.3°, 183° and 180°.
        val hour = calendar.get(Calendar.HOUR) + minute / 60f
        // OR-ing 0xFF000000 forces full alpha whatever the stored color holds, so 0x336699 becomes
        // 0xFF336699; the other colors below use the same step.
        handPaint.color = (0xFF000000 or l.color.toLong()).toInt()
        secondHandPaint.color = (0xFF000000 or l.secondColor.toLong()).toInt()
        pinPaint.color = (0xFF000000 or l.pinColor.toLong()).toInt()
        // Angles are in degrees: 30 per hour and 6 per minute or second. The hand center is
        // converted from fractions like the dial, and screenH is passed along with it.
        CoverClockAnalog.drawHands(
            canvas, l.hour, l.minute, l.second, l.pinRadiusFrac,
            l.centerXFrac * screenW - offX, l.centerYFrac * screenH - offY, screenH,
            hour * 30f, minute * 6f, s * 6f,
            handPaint, secondHandPaint, pinPaint,
        )
        // The date line — a text primitive, not a special case.
        l.date?.let { d ->
            drawDateLine(
                canvas, now, locale, d.longMonth, d.align,
                d.anchorXFrac, d.textSizeFrac, d.baselineFrac, d.color,
                screenW, screenH, offX, offY,
            )
        }
    }

    private fun drawDateLine(
        canvas: Canvas,
        now: Date,
        locale: Locale,
        longMonth: Boolean,
        align: CoverClockLayout.Align,
        anchorXFrac: Float,
        textSizeFrac: Float,
        baselineFrac: Float,
        color: Int,
        screenW: Float,
        screenH: Float,
        offX: Float,
        offY: Float,
    ) {
        // The locale picks field order and punctuation for weekday, day and month; the longMonth
        // flag only switches between the long and short month skeletons.
        val text = DateFormat.format(
            DateFormat.getBestDateTimePattern(locale, if (longMonth) "EEEdMMMM" else "EEEdMMM"),
            now,
        ).toString()
        lineDatePaint.textSize = textSizeFrac * screenH
        lineDatePaint.color = (0xFF000000 or color.toLong()).toInt()
        lineDatePaint.getTextBounds(text, 0, text.length, bounds)
        val anchor = anchorXFrac * screenW
        // Alignment uses ink bounds rather than advance width; with CENTER, anchor 200 and bounds
        // 3..103, left = 147, so the ink spans 150..250.
        val left = when (align) {
            CoverClockLayout.Align.LEFT -> anchor - bounds.left
            CoverClockLayout.Align.CENTER -> anchor - (bounds.left + bounds.right) / 2f
            CoverClockLayout.Align.RIGHT -> anchor - bounds.right
        }
        // The offsets are applied after alignment, because the anchor is computed in screen
        // coordinates.
        canvas.drawTextShape(text, left - offX, baselineFrac * screenH - offY, lineDatePaint)
    }

    // The time and the date run along the panel rotated by -90°. Positions along the run
    // scale with screenH, baselines across it with screenW.
    private fun drawSideways(
        canvas: Canvas,
        l: CoverClockLayout.Sideways,
        now: Date,
        locale: Locale,
        screenW: Float,
        screenH: Float,
        offX: Float,
        offY: Float,
    ) {
        // If the font cannot be resolved, nothing is drawn, including the date.
        val typeface = CoverClockFonts.typeface(context, l.timeFont, l.timeWeight) ?: return
        val timeText = DateFormat.format(timePattern(locale), now).toString()
        val dateText = DateFormat.format(
            DateFormat.getBestDateTimePattern(locale, if (l.dateLongMonth) "EEEdMMMM" else "EEEdMMM"),
            now,
        ).toString()
        twoLinePaint.typeface = typeface
        // An explicit spacing turns kerning off so that letterSpacing alone sets the gaps.
        twoLinePaint.fontFeatureSettings = if (l.timeSpacing != null) CoverClockFonts.NO_KERNING else null
        twoLinePaint.letterSpacing = l.timeSpacing ?: 0f
        // twoLinePaint is shared with drawTwoLine, which may leave a gradient shader on it, so the
        // shader is cleared here.
        twoLinePaint.shader = null
        twoLinePaint.textSize = l.timeTextSizeFrac * screenH
        twoLinePaint.color = (0xFF000000 or l.color.toLong()).toInt()
        twoLinePaint.getTextBounds(timeText, 0, timeText.length, bounds)
        sideDatePaint.textSize = l.dateTextSizeFrac * screenH
        sideDatePaint.textScaleX = l.dateScaleX
        sideDatePaint.color = (0xFF000000 or l.dateColor.toLong()).toInt()
        sideDatePaint.getTextBounds(dateText, 0, dateText.length, dateBounds)
        // Positions along the rotated run scale with screenH, the panel's long side in this frame.
        val anchor = l.anchorFrac * screenH
        val gap = l.gapFrac * screenH
        val timeX: Float
        val dateX: Float
        // With timeFirst, anchor 100, time ink 2..80, gap 10 and date ink left 1: timeX = 98 and
        // dateX = 187. The date's ink then starts at 188, 10 past the time's ink end at 178.
        // Otherwise the time's ink ends at the anchor and the date ends gap before it.
        if (l.timeFirst) {
            timeX = anchor - bounds.left
            dateX = timeX + bounds.right + gap - dateBounds.left
        } else {
            timeX = anchor - bounds.right
            dateX = timeX + bounds.left - gap - dateBounds.right
        }
        // Rotated -90° about the panel's bottom-left corner, with the offsets applied
        // before the rotation.
        canvas.save()
        // After this translate and rotate(-90), a local point (x, y) lands at screen (y − offX,
        // screenH − offY − x). Local x runs up from the bottom edge and baselines run rightward,
        // which is why baselines scale with screenW.
        canvas.translate(-offX, screenH - offY)
        canvas.rotate(-90f)
        canvas.drawTextShape(timeText, timeX, l.timeBaselineFrac * screenW, twoLinePaint)
        canvas.drawTextShape(dateText, dateX, l.dateBaselineFrac * screenW, sideDatePaint)
        // Restores the unrotated matrix so later drawing on the canvas is unaffected.
        canvas.restore()
    }

    // Hours and minutes either as path digits or as text in the layout's font, then the
    // date line, placed after the widest line's ink when a date gap is given.
    private fun drawTwoLine(
        canvas: Canvas,
        l: CoverClockLayout.TwoLine,
        now: Date,
        locale: Locale,
        screenW: Float,
        screenH: Float,
        offX: Float,
        offY: Float,
    ) {
        // "hh" gives 12-hour hours with a leading zero, and there is no AM/PM marker in either
        // pattern.
        val hours = DateFormat.format(if (DateFormat.is24HourFormat(context)) "HH" else "hh", now).toString()
        val minutes = DateFormat.format("mm", now).toString()
        val opaque = (0xFF000000 or l.color.toLong()).toInt()
        val paths = l.paths
        // Stays at negative infinity on the path-digit branch, so the date then falls back to its
        // fixed anchor.
        var right = Float.NEGATIVE_INFINITY
        if (paths != null) {
            // With a shade, the digits use the shade's middle color for opaque; without one, they
            // use opaque itself. Either way the alpha is forced to full.
            val shaded = (0xFF000000 or (l.shade?.middle(opaque) ?: opaque).toLong()).toInt()
            // Hours and minutes are drawn as separate blocks at their own positions but share one
            // height and fade.
            drawPathDigits(
                canvas, "12", hours, paths.hoursLeftFrac * screenW - offX,
                paths.hoursBottomFrac * screenH - offY, paths.heightFrac * screenH, shaded,
                paths.topAlpha, paths.thickness, paths.digitSet,
            )
            drawPathDigits(
                canvas, "45", minutes, paths.minutesLeftFrac * screenW - offX,
                paths.minutesBottomFrac * screenH - offY, paths.heightFrac * screenH, shaded,
                paths.topAlpha, paths.thickness, paths.digitSet,
            )
        } else {
            // Returning here also skips the date line.
            val typeface = CoverClockFonts.typeface(context, l.font, l.weight) ?: return
            twoLinePaint.typeface = typeface
            twoLinePaint.textSize = l.textSizeFrac * screenH
            twoLinePaint.color = opaque
            val shade = l.shade
            // A vertical gradient from the layout color at topFrac to bottomColor at bottomFrac,
            // with CLAMP holding the end colors beyond that band.
            twoLinePaint.shader = if (shade != null) {
                LinearGradient(
                    0f, shade.topFrac * screenH - offY, 0f, shade.bottomFrac * screenH - offY,
                    opaque, (0xFF000000 or shade.bottomColor.toLong()).toInt(), Shader.TileMode.CLAMP,
                )
            } else {
                null
            }
            twoLinePaint.fontFeatureSettings = if (l.spacing != null) CoverClockFonts.NO_KERNING else null
            twoLinePaint.letterSpacing = l.spacing ?: 0f
            val anchorX = l.anchorXFrac * screenW
            // In one-line mode, the whole locale-formatted time goes on the hours baseline and the
            // minutes baseline is unused.
            val lines = if (l.oneLine) {
                listOf(DateFormat.format(timePattern(locale), now).toString() to l.hoursBaselineFrac)
            } else {
                listOf(hours to l.hoursBaselineFrac, minutes to l.minutesBaselineFrac)
            }
            val widths = lines.map { twoLinePaint.measureText(it.first) }
            // lines always holds one or two entries, so max() has a value.
            val widest = widths.max()
            // The block is aligned on the anchor; each line is aligned inside the block.
            val blockLeft = anchorX - CoverClockLayout.share(l.align) * widest
            val lineShare = CoverClockLayout.share(l.lineAlign ?: l.align)
            lines.forEachIndexed { i, (text, baselineFrac) ->
                val x = (widest - widths[i]) * lineShare + blockLeft
                canvas.drawTextShape(text, x - offX, baselineFrac * screenH - offY, twoLinePaint)
                // Tracks the rightmost ink edge across lines, in screen coordinates before offX is
                // applied.
                twoLinePaint.getTextBounds(text, 0, text.length, bounds)
                right = maxOf(right, x + bounds.right)
            }
        }
        val dateGap = l.dateGapFrac
        // The date anchor is turned back into a fraction because drawDateLine multiplies it by
        // screenW; with right 500, gap 0.02 and screenW 1000, the result is 0.52.
        val dateAnchorXFrac = if (dateGap != null && right.isFinite()) {
            (right + dateGap * screenW) / screenW
        } else {
            l.dateAnchorXFrac
        }
        // The date reuses the block's alignment, not lineAlign.
        drawDateLine(
            canvas, now, locale, l.dateLongMonth, l.align, dateAnchorXFrac, l.dateTextSizeFrac,
            l.dateBaselineFrac, l.dateColor, screenW, screenH, offX, offY,
        )
    }

    // Path-drawn time digits with a date line centered under them.
    private fun drawStacked(
        canvas: Canvas,
        l: CoverClockLayout.Stacked,
        now: Date,
        locale: Locale,
        screenW: Float,
        screenH: Float,
        offX: Float,
        offY: Float,
    ) {
        val time = DateFormat.format(timePattern(locale), now).toString()
        val date = DateFormat.format(DateFormat.getBestDateTimePattern(locale, "EEEdMMM"), now).toString()
        val opaque = (0xFF000000 or l.color.toLong()).toInt()
        drawStackedDigits(canvas, l, time, opaque, screenW, screenH, offX, offY)
        // Size the date so the ink height of "bd" matches the captured date height.
        val dateH = l.dateHeightFrac * screenH
        // Ink height grows in proportion to textSize, so measuring "bd" at 100 px and scaling
        // fixes the size; if "bd" is 72 px tall and dateH is 36, the size becomes 50.
        // coerceAtLeast(1) keeps the divisor nonzero when nothing is inked.
        lineDatePaint.textSize = 100f
        lineDatePaint.getTextBounds(CoverClockLayout.ASCENDERS, 0, CoverClockLayout.ASCENDERS.length, bounds)
        lineDatePaint.textSize = 100f * dateH / bounds.height().coerceAtLeast(1)
        lineDatePaint.color = opaque
        lineDatePaint.getTextBounds(date, 0, date.length, bounds)
        // lineW adds dateH × 4.64 to the ink width; centering lineW on lineCenterX puts the date's
        // ink at the left end of that span.
        val lineW = bounds.width() + dateH * CoverClockLayout.WEATHER_SLOT_PER_DATE_HEIGHT
        canvas.drawTextShape(
            date,
            l.lineCenterXFrac * screenW - lineW / 2f - bounds.left - offX,
            l.dateBaselineFrac * screenH - offY,
            lineDatePaint,
        )
    }

    /**
     * Draws the full formatted time, separators included, as one path-digit run at the layout's
     * position and height.
     */
    private fun drawStackedDigits(
        canvas: Canvas,
        l: CoverClockLayout.Stacked,
        timeText: String,
        opaque: Int,
        screenW: Float,
        screenH: Float,
        offX: Float,
        offY: Float,
    ) {
        drawPathDigits(
            canvas, CoverClockLayout.SAMPLE_TIME, timeText, l.digitsLeftFrac * screenW - offX,
            l.digitsBottomFrac * screenH - offY, l.digitHeightFrac * screenH, opaque,
            l.digitsTopAlpha, l.thickness, l.digitSet,
        )
    }

    // Draws the digits with a vertical fade from topAlpha at the top to opaque at the bottom.
    private fun drawPathDigits(
        canvas: Canvas,
        sample: String,
        text: String,
        left: Float,
        bottom: Float,
        height: Float,
        opaque: Int,
        topAlpha: Float,
        thickness: Float,
        set: SamsungClockDigits.Set,
    ) {
        // If the digit set cannot be loaded, nothing is drawn.
        val digits = SamsungClockDigits.load(context, set) ?: return
        // The top color keeps the RGB and takes alpha from topAlpha; 0.5 gives 127, since 127.5 is
        // truncated. The gradient spans exactly the digit height above bottom.
        val gradient = LinearGradient(
            0f, bottom - height, 0f, bottom,
            (opaque and 0xFFFFFF) or ((255f * topAlpha).toInt() shl 24), opaque, Shader.TileMode.CLAMP,
        )
        // Both paints share one gradient instance, so strokes and dots fade alike.
        digitStrokePaint.shader = gradient
        dotPaint.shader = gradient
        digits.draw(canvas, sample, text, left, bottom, height, digitStrokePaint, dotPaint, thickness, true)
    }

    /** The locale's hour-minute pattern, without the AM/PM marker. */
    private fun timePattern(locale: Locale): String {
        // Drops the AM/PM field and turns narrow no-break spaces into plain spaces before
        // trimming, so a pattern like "h:mm a" becomes "h:mm".
        val raw = DateFormat.getBestDateTimePattern(locale, if (DateFormat.is24HourFormat(context)) "Hm" else "hm")
        return raw.replace("a", "").replace("\u202F", " ").trim()
    }

    // The date's right ink edge sits at the style's right edge; the time hangs to the
    // left of the date's left ink edge.
    private fun drawHorizontal(
        canvas: Canvas,
        style: CoverClockStyle,
        now: Date,
        locale: Locale,
        screenW: Float,
        screenH: Float,
        offX: Float,
        offY: Float,
    ) {
        val digitH = style.digitHeightFrac * screenH
        // Text size is a fixed multiple of the captured digit height, and the date size is a fixed
        // fraction of the time size.
        timePaint.textSize = digitH * 1.3943546f
        datePaint.textSize = timePaint.textSize * 0.9188f
        timePaint.color = style.color
        datePaint.color = style.color
        val time = DateFormat.format(timePattern(locale), now).toString()
        val date = DateFormat.format(
            DateFormat.getBestDateTimePattern(locale, "EEEdMMMM"), now,
        ).toString()
        // The date's right edge is the style's right edge plus a small fixed fraction of the
        // screen width.
        val dayRight = (style.rightFrac + 0.004010695f) * screenW
        val baseline = style.timeBaselineFrac * screenH

        datePaint.getTextBounds(date, 0, date.length, bounds)
        // Shifts the origin so the date's ink right edge lands on dayRight, wherever the glyph's
        // side bearing falls.
        val dateOrigin = dayRight - bounds.right
        val dateLeft = bounds.left + dateOrigin
        timePaint.getTextBounds(time, 0, time.length, bounds)
        // The time's ink right edge sits 0.605 × digitH to the left of the date's ink left edge,
        // so the time's position depends on the date's width.
        val timeOrigin = dateLeft - digitH * 0.605f - bounds.right

        canvas.drawTextShape(time, timeOrigin - offX, baseline - offY, timePaint)
        // The date shares the time's baseline, raised by 0.053 × digitH.
        canvas.drawTextShape(date, dateOrigin - offX, baseline - 0.053f * digitH - offY, datePaint)
    }

}

// Draws the text's glyph outlines as a path.
internal fun Canvas.drawTextShape(text: String, x: Float, y: Float, paint: Paint) =
    drawPath(Path().also { paint.getTextPath(text, 0, text.length, x, y, it) }, paint)
