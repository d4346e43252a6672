package io.github.brivirio.flipfix

import android.graphics.Color
import java.io.File
import kotlin.math.abs
import kotlin.math.max
import kotlin.math.min

object CoverFaceMatcher {
    /** Where a candidate face lands on the cover screen, its score there and the colours it shows. */
    private class Fit(
        val score: Float,
        val dx: Int,
        val dy: Int,
        val shown: Array<Int?>? = null,
    )

    /**
     * How far each shown colour sits from its group's key colour, summed over the colours. A colour
     * that is not shown counts as the largest possible gap.
     */
    private fun colourGap(c: Candidate): Int {
        val shown = c.fit.shown ?: return Int.MAX_VALUE
        val tints = c.probe?.keys ?: return Int.MAX_VALUE
        var gap = 0
        for (i in shown.indices) {
            val s = shown[i]
            // 765 is the largest distance colorDistance can return.
            gap += if (s == null) 255 * 3 else colorDistance(s, tints[i / 2])
        }
        return gap
    }

    /** Whether some chromatic colour group of the face still shows its own tint on at least 15% of
     *  its on-screen ink. True when there is no probe or the probe has no chromatic group. */
    private fun showsOwnColours(c: Candidate, screen: IntArray, w: Int, h: Int): Boolean {
        val p = c.probe ?: return true
        var chromatic = 0
        for (g in p.keys.indices) {
            val key = p.keys[g]
            // Near-grey keys are skipped and do not count as chromatic.
            if (chroma(key) < 96) continue
            chromatic++
            val group = p.byGroup[g]
            var present = 0
            var live = 0
            for (id in group) {
                // Ink positions are flat indices y * w + x into a screen of the same width.
                val x = p.ink[id] % w + c.fit.dx
                val y = p.ink[id] / w + c.fit.dy
                if (x !in 0 until w || y !in 0 until h) continue
                present++
                val seen = screen[y * w + x]
                if (tintOf(seen, key)) live++
            }
            // With 20 ink pixels on screen, at least 3 must show the tint.
            if (present > 0 && live >= present * 0.15f) return true
        }
        // This is reached only when no chromatic group passed, so it is true just when there were
        // none.
        return chromatic == 0
    }

    /** Chroma of a colour: how far its channels spread. Zero for any grey, whatever its shade. */
    private fun chroma(c: Int): Int {
        val r = Color.red(c)
        val g = Color.green(c)
        val b = Color.blue(c)
        return max(r, max(g, b)) - min(r, min(g, b))
    }

    /** Circular hue distance in degrees, from 0 to 180. */
    private fun hueGap(a: Int, b: Int): Float {
        val ha = FloatArray(3)
        Color.colorToHSV(a, ha)
        val hb = FloatArray(3)
        Color.colorToHSV(b, hb)
        // Hues 350 and 10 give 340, which folds to 20.
        val d = abs(ha[0] - hb[0]) % 360f
        return if (d > 180f) 360f - d else d
    }

    /** Whether the left and right edge strips of the screen's middle half are almost entirely
     *  (at least 98%) the preset picker's flat backdrop colour. */
    private fun isPresetPicker(screen: IntArray, w: Int, h: Int): Boolean {
        val fieldColor = -0xd2d2d3   // the picker's backdrop
        // The strip is at least one pixel wide; a width of 512 gives strips of 8.
        val inset = maxOf(1, w / 64)
        var onField = 0
        var total = 0
        for (y in h / 4 until h * 3 / 4) {
            for (x in 0 until inset) {
                total += 2
                if (same(screen[y * w + x], fieldColor, tolerance = 3)) onField++
                if (same(screen[y * w + (w - 1 - x)], fieldColor, tolerance = 3)) onField++
            }
        }
        // The Long product avoids overflow. A screen under 4 rows samples nothing and returns
        // false.
        return total > 0 && onField * 100L >= total * 98
    }

    /** Sum of per-channel distances between two colours. */
    private fun colorDistance(a: Int, b: Int): Int =
        abs(Color.red(a) - Color.red(b)) +
            abs(Color.green(a) - Color.green(b)) +
            abs(Color.blue(a) - Color.blue(b))

    /**
     * Finds the placement that scores best: a coarse grid search around the start, then finer
     * passes around the best offset so far, halving the step each time. Offsets stay within 20
     * pixels either way.
     */
    private fun bestFit(p: Probe, screen: IntArray, w: Int, h: Int, fromX: Int = 0, fromY: Int = 0,
                        reach: Int = 20, step: Int = 4): Fit {
        // The coarse grid samples only every third pixel.
        val coarse = if (step > 1) 3 else 1
        // The start is scored at the coarse stride so it competes on equal terms with the grid.
        var fit = Fit(score(p, screen, w, h, fromX, fromY, stride = coarse), fromX, fromY)
        for (dy in fromY - reach..fromY + reach step step) {
            for (dx in fromX - reach..fromX + reach step step) {
                // The ±20 limit holds whatever the start and reach are.
                if (abs(dx) <= 20 && abs(dy) <= 20 && (dx != fromX || dy != fromY)) {
                    val s = score(p, screen, w, h, dx, dy, stride = coarse)
                    if (s > fit.score) fit = Fit(s, dx, dy)
                }
            }
        }
        if (coarse != 1) {
            // The finer passes compare full-stride scores, so the best coarse fit is rescored at
            // full stride first.
            fit = Fit(score(p, screen, w, h, fit.dx, fit.dy), fit.dx, fit.dy)
        }
        var half = step / 2
        while (half >= 1) {
            // The centre stays fixed for the whole pass, so an improvement mid-pass does not shift
            // the grid. With step 4 the passes use halves 2 and 1, each trying the eight
            // neighbours.
            val (cx, cy) = fit.dx to fit.dy
            for (dy in cy - half..cy + half step half) {
                for (dx in cx - half..cx + half step half) {
                    if ((dx != cx || dy != cy) && abs(dx) <= 20 && abs(dy) <= 20) {
                        val s = score(p, screen, w, h, dx, dy)
                        if (s > fit.score) fit = Fit(s, dx, dy)
                    }
                }
            }
            half /= 2
        }
        // Shown colours are taken at full stride and only for the final offset.
        return Fit(fit.score, fit.dx, fit.dy, shownColors(p, screen, w, h, fit.dx, fit.dy))
    }

    /**
     * Scores an offset as the share of sampled ink pixels that match their part's colour, minus
     * the share of ring pixels close enough to pass as that colour. With 80 of 100 ink pixels
     * matched and 10 of 200 ring pixels inside tolerance, the score is 0.8 - 0.05 = 0.75. No
     * sampled ink gives 0.
     */
    private fun score(p: Probe, screen: IntArray, w: Int, h: Int, dx: Int, dy: Int, only: Set<Int>? = null, stride: Int = 1): Float {
        val shown = shownColors(p, screen, w, h, dx, dy, stride)
        // Each key group owns two shown entries, so a colour that is not shown falls back to key i
        // / 2.
        val colors = IntArray(shown.size) { shown[it] ?: p.keys[it / 2] }

        // Histogram, per part, of how far the ring pixels around the ink differ from the part's colour.
        val field = Array(colors.size) { IntArray(256) }
        val background = IntArray(field.size)
        for (i in p.ring.indices step stride) {
            val part = p.ringPart[i]
            // This counts even when the pixel lands off screen, so off-screen ring pixels enlarge
            // the denominator and soften the penalty.
            background[part]++
            val x = p.ring[i] % w + dx
            val y = p.ring[i] / w + dy
            if (x in 0 until w && y in 0 until h) {
                field[part][maxChannelDiff(screen[y * w + x], colors[part])]++
            }
        }
        // Each part's tolerance is half the median ring difference, kept between 16 and 56.
        val separate = IntArray(field.size)
        for (p_ in field.indices) {
            val bins = field[p_]
            val total = bins.sum()
            // With no ring pixel on screen, the loosest tolerance applies.
            if (total == 0) { separate[p_] = 56; continue }
            var band = 0
            var seen = 0
            // This stops at the first band that takes the running count past half. Bins of 4 at 10
            // and 6 at 60 give band 60 and a tolerance of 30.
            while (band < 255 && seen + bins[band] <= total / 2) seen += bins[band++]
            separate[p_] = (band / 2).coerceIn(16, 56)
        }
        var matched = 0
        var total = 0
        var bodies = 0
        var rings = 0
        for (c in colors.indices) {
            if (only != null && c !in only) continue
            for (i in p.byPart[c].indices step stride) {
                val id = p.byPart[c][i]
                total++
                if (near(screen, w, h, p.ink[id] % w + dx, p.ink[id] / w + dy, colors[c], separate[c])) matched++
            }
            // Ring pixels that also fall within the tolerance count against the part.
            val limit = separate[c]
            // The limit bin is included, matching same(), which accepts a difference equal to the
            // tolerance.
            for (bin in 0..limit) bodies += field[c][bin]
            rings += background[c]
        }
        if (total == 0) return 0f
        return matched.toFloat() / total - if (rings != 0) bodies.toFloat() / rings else 0f
    }

    /** Whether every channel of two colours lies within the tolerance. */
    private fun same(a: Int, b: Int, tolerance: Int = 56): Boolean =
        abs(Color.red(a) - Color.red(b)) <= tolerance &&
            abs(Color.green(a) - Color.green(b)) <= tolerance &&
            abs(Color.blue(a) - Color.blue(b)) <= tolerance

    /** The largest single-channel difference between two colours. */
    private fun maxChannelDiff(a: Int, b: Int): Int =
        maxOf(
            abs(Color.red(a) - Color.red(b)),
            abs(Color.green(a) - Color.green(b)),
            abs(Color.blue(a) - Color.blue(b)),
        )

    /** Whether the pixel at a point, or one of its eight neighbours, matches a colour within the tolerance. */
    private fun near(screen: IntArray, w: Int, h: Int, x: Int, y: Int, c: Int, tolerance: Int): Boolean {
        // Out-of-range points are skipped rather than clamped.
        if (x in 0 until w && y in 0 until h && same(screen[y * w + x], c, tolerance)) return true
        for (oy in -1..1) for (ox in -1..1) {
            if (ox == 0 && oy == 0) continue
            val nx = x + ox
            val ny = y + oy
            if (nx in 0 until w && ny in 0 until h && same(screen[ny * w + nx], c, tolerance)) return true
        }
        return false
    }

    /** Whether any opaque ink lies within three pixels of a point. */
    private fun inkWithin(clock: IntArray, w: Int, h: Int, x: Int, y: Int): Boolean {
        for (dy in -3..3) for (dx in -3..3) {
            val px = x + dx
            val py = y + dy
            // Alpha of 200 or more counts as ink. The square reaches three pixels along each axis,
            // diagonals included.
            if (px in 0 until w && py in 0 until h && Color.alpha(clock[py * w + px]) >= 200) return true
        }
        return false
    }

    /** The first opaque ink colour found in squares of growing radius around a point, or -1. */
    private fun nearestInkColor(clock: IntArray, w: Int, h: Int, x: Int, y: Int): Int {
        // Each radius rescans the smaller squares too, so the first hit is the nearest by square
        // distance, with ties going to the top row first, then left to right.
        for (radius in 1..3) for (dy in -radius..radius) for (dx in -radius..radius) {
            val px = x + dx
            val py = y + dy
            if (px in 0 until w && py in 0 until h) {
                val colour = clock[py * w + px]
                if (Color.alpha(colour) >= 200) return colour
            }
        }
        return -1
    }

    private data class Candidate(
        val files: List<File>,
        val parsed: CoverClockLayout,
        val layout: CoverClockLayout,
        val probe: Probe?,
        val fit: Fit,
        val size: Float = 1f,
        val pivotX: Float = 0f,
        val pivotY: Float = 0f,
        val weight: Int? = null,
        val lines: Lines? = null,
    )
}
