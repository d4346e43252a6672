package io.github.brivirio.flipfix

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Rect
import android.graphics.Typeface
import android.util.Log
import java.io.File
import java.nio.ByteBuffer
import java.util.concurrent.ConcurrentHashMap

/**
 * Identifies the font the cover clock draws with, by rendering candidate fonts at candidate
 * weights and measuring how well their ink overlaps samples of the clock's own pixels.
 */
object CoverClockFonts {

    const val SYSTEM_SANS = "sans-serif"

    // Stand-ins for when the clock's font is not among the AOD fonts, tried in order.
    private val GENERIC_FONTS = listOf(
        "/system/fonts/OneUISans-VF.ttf",
        "/system/fonts/RobotoFlex-Regular.ttf",
        SYSTEM_SANS,
    )

    /** Font feature settings that turn kerning off. */
    const val NO_KERNING = "'kern' 0"

    private const val AOD_PACKAGE = "com.samsung.android.app.aodservice"

    /** Asset directory of the AOD package that holds its fonts. */
    private const val FONT_DIR = "fonts"

    const val MIN_OVERLAP = 0.8f

    /** Height every sample is scaled to. */
    private const val SAMPLE_HEIGHT = 64

    // Stroke thicknesses tried for the clock's own digit paths.
    private const val THICKNESS_MIN = 0.06f
    private const val THICKNESS_MAX = 0.24f
    private const val THICKNESS_STEPS = 9

    private val typefaces = ConcurrentHashMap<String, Typeface>()
    private val weighted = ConcurrentHashMap<String, Boolean>()
    private const val PREFS = "cover_clock_fonts_v2"
    /** Cached marker for "no match". */
    private const val NONE = "-"

    /** [spacing] is the fitted letter spacing, in ems, when one was measured. */
    data class Match(val font: String, val weight: Int, val overlap: Float, val spacing: Float? = null)

    /** Results are cached in preferences under [key], including the lack of one. */
    fun identifyCached(context: Context, key: String, samples: () -> List<Sample>): Match? =
        cached(context, key) { identify(context, samples()) }

    fun identifyFittedCached(context: Context, key: String, samples: () -> List<Sample>): Match? =
        cached(context, key + "#fitted") { identifyFitted(context, samples()) }

    fun genericCached(context: Context, key: String, samples: () -> List<Sample>): Match? =
        cached(context, key + "#generic") { generic(context, samples()) }

    private fun cached(c: Context, key: String, find: () -> Match?): Match? {
        val prefs = c.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        prefs.getString(key, null)?.let { s ->
            if (s == NONE) return null
            val p = s.split('|')
            // An unreadable weight leaves only this let block, so the value is recomputed and
            // overwritten below.
            val weight = p.getOrNull(1)?.toIntOrNull() ?: return@let
            return Match(p[0], weight, p.getOrNull(2)?.toFloatOrNull() ?: 0f, p.getOrNull(3)?.toFloatOrNull())
        }
        val result = find()
        // A missing spacing is written as nothing after the last bar and reads back as null.
        prefs.edit().putString(key, result?.let { "${it.font}|${it.weight}|${it.overlap}|${it.spacing ?: ""}" } ?: NONE).apply()
        return result
    }

    /** Clock text sampled from a screenshot, scaled to a fixed height, as an ink mask and alpha map. */
    class Sample(val text: String, val w: Int, val h: Int, val ink: BooleanArray, val alpha: FloatArray)

    /** Cuts [rect] out of [px] and scales it to [SAMPLE_HEIGHT], keeping the aspect ratio. */
    fun sample(text: String, px: IntArray, stride: Int, rect: Rect, inkAlpha: Int): Sample {
        /**
         * The pixels are row-major with the given stride, so the offset is the rect's top left:
         * stride 1080 and rect at (10, 20) give 20 * 1080 + 10 = 21610.
         */
        val bmp = Bitmap.createBitmap(px, rect.top * stride + rect.left, stride, rect.width(), rect.height(), Bitmap.Config.ARGB_8888)
        // Fixed height, so every sample compares on a grid of the same resolution.
        val h = SAMPLE_HEIGHT
        /**
         * A 300 by 100 rect becomes 192 by 64; at least one column is kept for very narrow rects.
         */
        val w = ((rect.width() * SAMPLE_HEIGHT).toFloat() / rect.height()).toInt().coerceAtLeast(1)
        val scaled = Bitmap.createScaledBitmap(bmp, w, h, true)
        bmp.recycle()
        val n = w * h
        val px2 = IntArray(n).also { scaled.getPixels(it, 0, w, 0, 0, w, h) }
        scaled.recycle()
        return Sample(text, w, h, BooleanArray(n) { Color.alpha(px2[it]) > inkAlpha }, FloatArray(n) { Color.alpha(px2[it]) / 255f })
    }

    /**
     * Intersection over union of each sample's ink and what [draw] renders at the top left,
     * averaged over the samples. [draw] returns the width it drew, and the bitmap grows to fit.
     */
    private fun overlap(samples: List<Sample>, soft: Boolean = false, draw: (Canvas, Sample) -> Int): Float =
        samples.map { s ->
            var b = Bitmap.createBitmap(s.w + 2, s.h + 2, Bitmap.Config.ALPHA_8)
            // Ink drawn past the sample's width would otherwise be clipped, so the bitmap is
            // rebuilt wider and redrawn; the extra columns have no sample ink and count only in
            // the union, so overshoot lowers the score.
            val needed = draw(Canvas(b), s) + 2
            if (needed > b.width) {
                b.recycle()
                b = Bitmap.createBitmap(needed, s.h + 2, Bitmap.Config.ALPHA_8)
                draw(Canvas(b), s)
            }
            val w = b.width
            val f = ByteArray(w * b.height).also { b.copyPixelsToBuffer(ByteBuffer.wrap(it)); b.recycle() }
            if (soft) {
                // Alpha against alpha, rather than thresholded ink.
                var and = 0f
                var or = 0f
                for (y in 0 until b.height) for (x in 0 until w) {
                    // Bytes are signed, so masking gives alpha as 0..255.
                    val e = f[y * w + x].toInt() and 0xff
                    val t = if (y < s.h && x < s.w) s.alpha[y * s.w + x] else 0f
                    and += minOf(e / 255f, t)
                    or += maxOf(e / 255f, t)
                }
                // Two empty images score 0 rather than dividing by zero.
                if (or != 0f) and / or else 0f
            } else {
                var and = 0
                var union = 0
                for (y in 0 until b.height) for (x in 0 until w) {
                    val e = f[y * w + x].toInt() and 0xff > 127
                    val t = y < s.h && x < s.w && s.ink[y * s.w + x]
                    if (e && t) and++
                    if (e || t) union++
                }
                // With no ink on either side the union is 0 and the score is 0.
                and.toFloat() / union.coerceAtLeast(1)
            }
        }.average().toFloat()

    /**
     * How well the cover clock's own digit paths match the samples: the best overlap, and the
     * stroke thickness and digit set it was reached with.
     */
    data class PathMatch(val overlap: Float, val thickness: Float, val set: SamsungClockDigits.Set)

    fun pathOverlap(context: Context, samples: List<Sample>): PathMatch {
        val stroke = Paint(Paint.ANTI_ALIAS_FLAG).apply { style = Paint.Style.STROKE; strokeCap = Paint.Cap.ROUND; strokeJoin = Paint.Join.ROUND }
        val dash = Paint(Paint.ANTI_ALIAS_FLAG)
        // If no digit set loads, this default is returned with overlap 0.
        var best = PathMatch(0f, SamsungClockDigits.STROKE, SamsungClockDigits.Set.BIG)

        fun consider(digits: SamsungClockDigits, set: SamsungClockDigits.Set, fraction: Float) {
            val o = pathOverlap(samples, digits, stroke, dash, fraction)
            // Strictly greater, so on a tie the set tried first keeps the lead.
            if (o > best.overlap) best = PathMatch(o, fraction, set)
        }
        for (set in SamsungClockDigits.Set.entries) {
            val digits = SamsungClockDigits.load(context, set) ?: continue
            if (set == SamsungClockDigits.Set.BIG) consider(digits, set, SamsungClockDigits.STROKE)
            // Ten thicknesses from 0.06 to 0.24 in steps of 0.02.
            for (i in 0..THICKNESS_STEPS) consider(digits, set, THICKNESS_MIN + i * (THICKNESS_MAX - THICKNESS_MIN) / THICKNESS_STEPS)
            // Refine around the best thickness once this set holds it.
            if (best.set == set) {
                val thickness = best.thickness
                consider(digits, set, thickness - 0.01f)
                consider(digits, set, thickness + 0.01f)
            }
        }
        return best
    }

    /**
     * Reporting the sample's width means the bitmap is never widened here, so ink beyond two
     * pixels past it is cut off.
     */
    private fun pathOverlap(samples: List<Sample>, digits: SamsungClockDigits, stroke: Paint, dash: Paint, fraction: Float): Float =
        overlap(samples) { g, s -> digits.draw(g, s.text, s.text, 0f, s.h.toFloat(), s.h.toFloat(), stroke, dash, fraction); s.w }

    /** The AOD font and weight whose glyphs, scaled to each sample's height, overlap it best. */
    fun identify(context: Context, samples: List<Sample>): Match? {
        val paint = Paint(Paint.ANTI_ALIAS_FLAG)
        val bounds = Rect()
        var best: Match? = null
        for (font in fonts(context)) {
            fun score(wt: Int): Float {
                val tf = typeface(context, font, wt) ?: return 0f
                return overlap(samples) { g, s ->
                    paint.typeface = tf
                    paint.textSize = 200f
                    paint.getTextBounds(s.text, 0, s.text.length, bounds)
                    if (bounds.height() <= 0) return@overlap 0
                    // Sizes the glyphs so their ink is as tall as the sample: ink 140 high at 200
                    // and a 64 pixel sample give a size of about 91.4, then bounds are measured
                    // again at that size.
                    paint.textSize = 200f * s.h / bounds.height()
                    paint.getTextBounds(s.text, 0, s.text.length, bounds)
                    // Shifting by the bounds puts the ink's top left corner at the origin, where
                    // the sample's ink starts.
                    g.drawText(s.text, -bounds.left.toFloat(), -bounds.top.toFloat(), paint)
                    bounds.width()
                }
            }
            val near = score(100)
            val far = score(900)
            // On a tie the light end is kept.
            var bestWt = if (far > near) 900 else 100
            var bestScore = maxOf(near, far)
            // Equal at both ends means the weight changes nothing, so nothing between is tried.
            if (near != far) {
                for (wt in 200..800 step 100) {
                    val sc = score(wt)
                    if (sc > bestScore) { bestWt = wt; bestScore = sc }
                }
                // Halving steps around the best weight: a best of 600 tries 550 and 650, then 25
                // either side of whichever wins.
                for (delta in intArrayOf(50, 25)) {
                    for (wt in intArrayOf(bestWt - delta, bestWt + delta)) {
                        if (wt !in 100..900) continue
                        val sc = score(wt)
                        if (sc > bestScore) { bestWt = wt; bestScore = sc }
                    }
                }
            }
            // With no samples every score is NaN, which never compares greater, so no match is
            // returned.
            if (bestScore > (best?.overlap ?: 0f)) best = Match(font, bestWt, bestScore)
        }
        // Only the winner's typeface stays cached.
        typefaces.keys.retainAll { it == best?.let { b -> "${b.font}@${b.weight}" } }
        Log.d("FlipFix", "cover clock font: $best")
        return best
    }

    /** A clear winner is a winner; a crowd of near misses is exactly what bad fonts look like. */
    fun identifyFitted(context: Context, samples: List<Sample>): Match? {
        val each = fonts(context).mapNotNull { fittedWeight(context, it, samples) }
        val top = each.maxByOrNull { it.overlap }
        // Same-family variants are left out, so they never count as rivals to the top match.
        val next = each.filter { top != null && family(it.font) != family(top.font) }
            .maxOfOrNull { it.overlap } ?: 0f
        // An absolute floor as well as a margin over the best other family.
        val winner = top?.takeIf { it.overlap >= FITTED_MIN && it.overlap - next >= FITTED_LEAD }
        typefaces.keys.retainAll { it == winner?.let { w -> "${w.font}@${w.weight}" } }
        Log.d("FlipFix", "cover clock font, fitted: $top, next family %.2f: %s".format(next, if (winner != null) "used" else "not used"))
        return winner
    }

    private fun fittedAt(c: Context, font: String, samples: List<Sample>, wt: Int): Match? {
        val tf = typeface(c, font, wt) ?: return null
        val (cov, spacing) = fittedOverlap(tf, samples)
        return Match(font, wt, cov, spacing)
    }

    private fun fittedWeight(c: Context, font: String, samples: List<Sample>): Match? {
        val measured = fun(wt: Int) = fittedAt(c, font, samples, wt)
        // The extremes first: if they agree, the weight changes nothing and the search stops.
        val lo = measured(100) ?: return null
        val hi = measured(900) ?: return null
        var best = if (hi.overlap > lo.overlap) hi else lo
        // Equal ends return the light end's match without trying any other weight.
        if (lo.overlap == hi.overlap) return best
        for (wt in (200..800 step 100)) measured(wt)?.let { if (it.overlap > best.overlap) best = it }
        // Then finer steps either side of the best weight so far.
        for (delta in intArrayOf(50, 25)) {
            for (wt in intArrayOf(best.weight - delta, best.weight + delta)) {
                if (wt !in 100..900) continue
                measured(wt)?.let { if (it.overlap > best.overlap) best = it }
            }
        }
        return best
    }

    /**
     * Kerning off, and letter spacing fitted per sample to the sample's width. Returns the soft
     * overlap and the average fitted spacing.
     */
    private fun fittedOverlap(tf: Typeface, samples: List<Sample>): Pair<Float, Float> {
        val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply { fontFeatureSettings = NO_KERNING; typeface = tf }
        val bounds = Rect()
        val spacings = FloatArray(samples.size)
        val overlap = overlap(samples, soft = true) { g, s ->
            paint.letterSpacing = 0f
            paint.textSize = 200f
            paint.getTextBounds(s.text, 0, s.text.length, bounds)
            if (bounds.height() <= 0) return@overlap 0
            paint.textSize = 200f * s.h / bounds.height()
            paint.getTextBounds(s.text, 0, s.text.length, bounds)
            if (s.text.length > 1) {
                // Spacing is the missing width shared between the gaps, in ems: width 192, ink
                // 160, four characters, text size 91 gives 32 / 3 / 91 ≈ 0.117.
                paint.letterSpacing = ((s.w - bounds.width()).toFloat() / (s.text.length - 1) / paint.textSize)
                    .coerceIn(-MAX_SPACING, MAX_SPACING)
                paint.getTextBounds(s.text, 0, s.text.length, bounds)
            }
            // Sample has no equals of its own, so indexOf finds this exact sample's slot; a redraw
            // after widening writes the same slot again.
            spacings[samples.indexOf(s)] = paint.letterSpacing
            g.drawText(s.text, -bounds.left.toFloat(), -bounds.top.toFloat(), paint)
            bounds.width()
        }
        // With no samples the average spacing is NaN.
        return overlap to spacings.average().toFloat()
    }

    /**
     * Last resort: the first generic stand-in present on this build, fitted to the samples.
     * Samples whose ink fills too much of their box are not taken for digits.
     */
    fun generic(context: Context, samples: List<Sample>): Match? {
        if (samples.isEmpty()) return null
        // The fullest sample decides; an empty mask counts as zero fill.
        val fill = samples.maxOf { s -> s.ink.count { it }.toFloat() / s.ink.size.coerceAtLeast(1) }
        if (fill > MAX_TEXT_FILL) {
            Log.d("FlipFix", "cover clock font, generic: not digits (ink fills %.0f%% of the box)".format(fill * 100))
            return null
        }
        val font = genericFont(context) ?: return null
        val best = fittedWeight(context, font, samples)
        val result = best?.takeIf { it.overlap >= GENERIC_MIN }
        Log.d("FlipFix", "cover clock font, generic: $best: ${if (result != null) "used" else "not digits"}")
        return result
    }

    /** The other AOD fonts of [match]'s family, with its weight, overlap and spacing. */
    fun siblings(context: Context, match: Match): List<Match> {
        if (isGeneric(match.font)) return emptyList()
        // Families group by stripped file name, so "fonts/ClockMono-Regular.ttf" and
        // "fonts/ClockVF.ttf" both become "Clock".
        val family = family(match.font)
        return fonts(context).filter { it != match.font && family(it) == family }
            .map { match.copy(font = it) }
    }

    /** Font file name without directory, extension and variant markers, to group one family's files. */
    private fun family(font: String): String =
        font.substringAfterLast('/').substringBeforeLast('.')
            .replace(Regex("Mono|Default|_H|_Fixed|Fixed|VF|-Regular"), "")

    /** Ink filling more than this has something other than clock digits in it. */
    private const val MAX_TEXT_FILL = 0.65f
    /** Least fitted overlap a generic stand-in needs. */
    private const val GENERIC_MIN = 0.30f
    /** Limit on fitted letter spacing, in ems. */
    private const val MAX_SPACING = 0.20f
    // Least overlap, and least lead over the best other family, for a fitted match.
    private const val FITTED_MIN = 0.6f
    private const val FITTED_LEAD = 0.15f

    fun typeface(context: Context, font: String, weight: Int): Typeface? {
        typefaces["$font@$weight"]?.let { return it }
        val tf = runCatching {
            when {
                // Typeface.create takes weights only from 1 to 1000.
                font == SYSTEM_SANS -> Typeface.create(Typeface.SANS_SERIF, weight.coerceIn(1, 1000), false)
                font.startsWith("/") -> {
                    val file = File(font)
                    if (!file.canRead()) null else Typeface.Builder(file).setFontVariationSettings("'wght' $weight").build()
                }
                else -> Typeface.Builder(context.createPackageContext(AOD_PACKAGE, 0).assets, font)
                    .setFontVariationSettings("'wght' $weight").build()
            }
        }.onFailure { Log.w("FlipFix", "cover clock font unavailable: $font", it) }.getOrNull()
        // Only typefaces that load are cached, so a missing font is tried again on every call.
        tf?.let { typefaces["$font@$weight"] = it }
        return tf
    }

    /**
     * Weight 400 only checks that the font loads.
     */
    fun genericFont(context: Context): String? = GENERIC_FONTS.firstOrNull { typeface(context, it, 400) != null }

    fun isGeneric(font: String?) = font in GENERIC_FONTS

    /** Whether the font's weight axis visibly thickens it: at 900 it must ink over 10% more than at 100. */
    fun hasWeights(context: Context, font: String): Boolean = weighted.getOrPut(font) {
        val light = inkCount(context, font, 100); val heavy = inkCount(context, font, 900)
        // A missing typeface gives -1 and a blank glyph 0, both rejected; a light count of 1000
        // needs over 1100 at 900. The answer is cached per font, false included.
        light > 0 && heavy > light * 1.1f
    }

    private fun inkCount(c: Context, font: String, weight: Int): Int {
        val tf = typeface(c, font, weight) ?: return -1
        val bmp = Bitmap.createBitmap(120, 120, Bitmap.Config.ALPHA_8)
        // The digit 8 at size 90 with its baseline at 100 stays within the 120 pixel square.
        Canvas(bmp).drawText("8", 10f, 100f, Paint(Paint.ANTI_ALIAS_FLAG).apply { typeface = tf; textSize = 90f })
        val px = ByteArray(120 * 120).also { bmp.copyPixelsToBuffer(ByteBuffer.wrap(it)); bmp.recycle() }
        return px.count { it.toInt() and 0xff > 127 }
    }

    private fun fonts(c: Context): List<String> = runCatching {
        val pc = c.createPackageContext(AOD_PACKAGE, 0)
        // Extensions match without regard to case; a missing package or a listing that fails
        // yields no fonts.
        pc.assets.list(FONT_DIR)?.filter { it.endsWith(".ttf", true) || it.endsWith(".otf", true) }
            ?.map { "$FONT_DIR/$it" } ?: emptyList()
    }.getOrDefault(emptyList())
}
