package io.github.brivirio.flipfix

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.RectF
import java.util.Date

object CoverFaceMatcher {

    private val FALLBACK_DATE_SIZES = floatArrayOf(0.036f, 0.044f, 0.054f, 0.066f, 0.08f)

    private class Wallpaper(val folder: String, val distance: Float, val next: Float)

    /**
     * Re-aligns a two-line clock to the side of the face it sits on, keeping the
     * result only if it fits about as well as [candidate].
     */
    private fun fallbackAligned(w: Int, h: Int, screen: IntArray, pad: Int, bitmap: Bitmap, renderer: CoverClockRenderer, date: Date, step: Int, screen1: IntArray, candidate: Candidate): Candidate {
        val layout = candidate.layout
        if (layout !is CoverClockLayout.TwoLine) return candidate
        val box = onScreen(candidate)
        val centreX = (box.centerX() / w)
        val wanted = when {
            centreX < 0.42000002f -> CoverClockLayout.Align.LEFT
            centreX > 0.58f -> CoverClockLayout.Align.RIGHT
            else -> CoverClockLayout.Align.CENTER
        }
        if (wanted == layout.align) return candidate
        // Move the anchor by half the clock's width toward the new alignment side.
        val hang = (box.width() * 2f / candidate.size / h) / 2f
        val shifted = layout.copy(
            align = wanted,
            anchorXFrac = layout.anchorXFrac + if (wanted == CoverClockLayout.Align.LEFT) -hang else hang,
        )
        val kept = relayout(screen, w, pad, bitmap, renderer, date, h, step, screen1, candidate, shifted, shifted)
        return kept?.takeIf { it.fit.score >= candidate.fit.score - 0.02f } ?: candidate
    }

    /**
     * Tries date lines of every fallback size, in short and long month form, in the
     * band around [candidate]'s clock and keeps the best one that fits well enough.
     */
    private fun fallbackDated(w: Int, h: Int, screen: IntArray, bitmap: Bitmap, renderer: CoverClockRenderer, date: Date, pad: Int, step: Int, screen1: IntArray, candidate: Candidate): FallbackDated {
        val layout = candidate.layout
        val box = onScreen(candidate)
        // The band beside the clock (above/below it, or left/right when sideways) where the date is searched for.
        val rest = box.let {
            if (layout is CoverClockLayout.Sideways) RectF(it.left - maxOf(it.width(), w * 0.20f), 0f, it.right + maxOf(it.width(), w * 0.20f), h.toFloat())
            else RectF(0f, it.top - maxOf(it.height(), h * 0.20f), w.toFloat(), it.bottom + maxOf(it.height(), h * 0.20f))
        }
        val trials = FALLBACK_DATE_SIZES.flatMap { size ->
            listOf(false, true).mapNotNull { longMonth -> fallbackDate(layout, size, longMonth) }
        }
        val scored = placed(
            screen, w, h, bitmap, renderer, date, pad, step, screen1,
            trials, 3, 4, rest, box,
            layout.inkColors()?.first,
        )
        var best = scored.maxByOrNull { it.fit.score }?.takeIf { it.fit.score >= 0.35f }
            ?: return FallbackDated(candidate, null, null)
        // Prefer the long month form unless it scores clearly worse.
        val longer = fallbackDatedLonger(pad, step, screen, w, h, bitmap, renderer, date, screen1, best)
        if (longer != null) {
            if (longer.fit.score >= best.fit.score - 0.15f) best = longer
        }
        return FallbackDated(candidate, resized(screen, w, h, bitmap, renderer, date, pad, step, screen1, best), longer)
    }

    /**
     * The same candidate with the month written out in full. `null` when it already
     * is, when the layout has no date, or when either date box can't be measured.
     */
    private fun fallbackDatedLonger(w: Int, h: Int, screen: IntArray, pad: Int, step: Int, bitmap: Bitmap, renderer: CoverClockRenderer, date: Date, screen1: IntArray, candidate: Candidate): Candidate? {
        val base = candidate.layout
        val longer = when (base) {
            is CoverClockLayout.TwoLine -> base.takeUnless { it.dateLongMonth }?.copy(dateLongMonth = true)
            is CoverClockLayout.Sideways -> base.takeUnless { it.dateLongMonth }?.copy(dateLongMonth = true)
            else -> null
        } ?: return null
        val here = candidate.probe?.box ?: return null
        val there = probeOf(bitmap, renderer, date, w, h, screen1, pad, step, longer)?.box ?: return null
        // Line the longer date up with the old one: left edges, or bottom edges when sideways.
        val dx = if (base is CoverClockLayout.Sideways) 0f else here.left - there.left
        val dy = if (base is CoverClockLayout.Sideways) here.bottom - there.bottom else 0f
        val robuxed = moved(longer, 2f * dx / w, 2f * dy / h)
        val measured = probeOf(bitmap, renderer, date, w, h, screen1, pad, step, robuxed) ?: return null
        return candidate.copy(
            parsed = robuxed,
            layout = robuxed,
            probe = measured,
            fit = bestFit(measured, screen, pad, step, candidate.fit.dx, candidate.fit.dy, 4, 2),
        )
    }

    private fun fallbackLabel(c: Candidate): CharSequence {
        val box = onScreen(c)
        return "${fallbackKind(c.layout)}${(box.left * 2f).toInt()},${(box.top * 2f).toInt()} ${"".format(c.fit.score)}"
    }

    /** Maps the screen X [at] back into [candidate]'s unscaled frame, as a fraction of [size]. */
    private fun fallbackOwnX(candidate: Candidate, scale: Float, size: Int, at: Float): Float =
        (candidate.pivotX + (at - 2 * candidate.fit.dx - candidate.pivotX) / scale) / size

    /** Maps the screen Y [at] back into [candidate]'s unscaled frame, as a fraction of [size]. */
    private fun fallbackOwnY(candidate: Candidate, scale: Float, size: Int, at: Float): Float =
        (candidate.pivotY + (at - 2 * candidate.fit.dy - candidate.pivotY) / scale) / size

    /** The date's month form and text size, or `false` and `0` for layouts without them. */
    private fun fallbackDateKind(layout: CoverClockLayout): Pair<Boolean, Float> = when (layout) {
        is CoverClockLayout.TwoLine -> layout.dateLongMonth to layout.dateTextSizeFrac
        is CoverClockLayout.Sideways -> layout.dateLongMonth to layout.dateTextSizeFrac
        else -> false to 0f
    }

    /** Whether any of [candidate]'s files lies in [wallpaper]'s folder. */
    private fun ofWallpaper(wallpaper: Wallpaper?, candidate: Candidate): Boolean =
        wallpaper != null && candidate.files.any { it.parentFile?.name == wallpaper.folder }

    private fun colourGapOrder(it: Candidate) = colourGap(it)

    private fun negScoreOrder(it: Candidate) = -it.fit.score

    /** The index of [candidate]'s parsed layout among the variants of its newest file, or `-1`. */
    private fun variantOf(context: Context, candidate: Candidate): Int =
        candidate.files.maxByOrNull { it.lastModified() }
            ?.let { CoverClockLayout.variants(context, it).indexOf(candidate.parsed) } ?: -1

    private fun labelScore(it: Candidate) = "${label(it)}=${"".format(it.fit.score)}"

    private fun labelName(it: Candidate) = label(it)

    private fun labelScoreAgain(it: Candidate) = "${label(it)}=${"".format(it.fit.score)}"

    /** The stored font weight, or `null` when none is known. */
    fun activeWeight(context: Context): Int? =
        if (!known(context)) null else prefs(context).getInt("weight", 0).takeIf { it > 0 }

    /** The stored font variant index, `0` when none was stored. */
    fun activeVariant(context: Context): Int = prefs(context).getInt("variant", 0)

    /** The font variant stored for [rendererKey], if any. */
    private fun knownVariant(context: Context, rendererKey: String): Int? =
        prefs(context).getString("font_variants", null)
            ?.split(';')?.firstOrNull { it.startsWith("$rendererKey=") }
            ?.substringAfter('=')?.toIntOrNull()

    /** Stores [variant] for [rendererKey], keeping at most the 39 latest other entries. */
    private fun rememberVariant(context: Context, rendererKey: String, variant: Int) {
        val prefs = prefs(context)
        val kept = (prefs.getString("font_variants", null)?.split(';').orEmpty())
            .filter { it.isNotEmpty() && !it.startsWith("$rendererKey=") }
            .takeLast(39)
        prefs.edit().putString("font_variants", (kept + "$rendererKey=$variant").joinToString(";")).apply()
    }

    /** The stored placement, or the default one when none is known. */
    fun activePlacement(context: Context): Placement =
        if (!known(context)) Placement() else prefs(context).run {
            Placement(
                getFloat("shift_x", 0f), getFloat("shift_y", 0f),
                getFloat("size", 1f),
                getFloat("pivot_x", 0f), getFloat("pivot_y", 0f),
            )
        }

    /**
     * The colours measured for [c]'s date and hours. When the date's ink varies
     * enough from top to bottom, the date also gets a shade spanning its rows.
     * `null` when the ink colours, the shown colours or the probe are missing.
     */
    private fun clockColors(c: Candidate, w: Int, h: Int): ClockColors? {
        val (parsedDate, parsedHours) = c.parsed.inkColors() ?: return null
        val (dateInk, hoursInk) = c.layout.inkColors() ?: return null
        val shown = c.fit.shown ?: return null
        val probe = c.probe ?: return null
        val hours = clockColorsWhole(shown, probe.groupOf(hoursInk), parsedHours)
        val group = probe.groupOf(dateInk)
        val top = shown[2 * group]
        val bottom = shown[2 * group + 1]
        if (top != null && bottom != null && distance(top, bottom) >= 24) {
            // Row of each ink pixel in the date's group.
            val rows = probe.byGroup[group].map { probe.ink[it] / w }
            val split = probe.splitY[group]
            val upper = rows.filter { it <= split }.average().toFloat()
            val lower = rows.filter { it > split }.average().toFloat()
            val first = rows.min().toFloat()
            val last = rows.max() + 1f
            val span = lower - upper
            if (span < 1f) {
                return ClockColors(clockColorsWhole(shown, group, parsedDate), hours)
            }
            // Extrapolate the two measured colours out to the first and last ink rows.
            val from = mix(top, bottom, -(upper - first) / span)
            val to = mix(top, bottom, (last - lower) / span + 1f)
            val pivot = c.pivotY / 2f
            val height = h.toFloat()
            return ClockColors(
                from, hours,
                CoverClockLayout.Shade(
                    to,
                    clockColorsUnsized(pivot, c, first) / height,
                    clockColorsUnsized(pivot, c, last) / height,
                ),
            )
        }
        return ClockColors(clockColorsWhole(shown, group, parsedDate), hours)
    }

    /** The group's shown colour: the blend of its two halves, whichever one exists, or [fallback]. */
    private fun clockColorsWhole(shown: Array<Int?>, group: Int, fallback: Int): Int {
        val top = shown[2 * group]
        val bottom = shown[2 * group + 1]
        return when {
            top != null && bottom != null -> mix(top, bottom, 0.5f)
            top != null -> top
            bottom != null -> bottom
            else -> fallback
        }
    }

    /** Undoes [candidate]'s scaling of [y] around [pivot]. */
    private fun clockColorsUnsized(pivot: Float, candidate: Candidate, y: Float): Float =
        pivot + (y - pivot) / candidate.size

    /** One channel of [mix], clamped to 0..255. */
    private fun mixCh(t: Float, a: Int, b: Int) = (a + (b - a) * t).toInt().coerceIn(0, 255)

    private fun mix(a: Int, b: Int, t: Float) = Color.rgb(
        mixCh(t, Color.red(a), Color.red(b)),
        mixCh(t, Color.green(a), Color.green(b)),
        mixCh(t, Color.blue(a), Color.blue(b)),
    )

    /** The stored fitted colours, or `null` when there's nothing to use. */
    fun activeColors(context: Context): ClockColors? =
        if (!known(context)) null
        else prefs(context).getString("colors", null)?.let { ClockColors.decode(it) }

    /** The fitted line offsets, or `null` when there aren't any. */
    fun activeLines(context: Context): Lines? {
        if (!known(context)) return null
        val prefs = prefs(context)
        return Lines(
            prefs.getFloat("hours_dy", 0f),
            prefs.getFloat("date_dy", 0f),
            prefs.getFloat("date_size", 1f),
        ).takeIf { it != Lines() }
    }

}
