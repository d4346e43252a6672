package io.github.brivirio.flipfix

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapShader
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Matrix
import android.graphics.Paint
import android.graphics.RectF
import android.graphics.Shader
import kotlin.math.abs
import kotlin.math.ceil
import kotlin.math.cos
import kotlin.math.floor
import kotlin.math.hypot
import kotlin.math.max
import kotlin.math.roundToInt
import kotlin.math.sin

/**
 * The COVER-screen DESKTOP WIDGETS — a row of rounded squares (1×1 up to 4×1 slots) found in
 * the screenshot just below the clock.
 *
 * Each square is a REPLICA of the screen underneath it — nothing is typed, nothing is drawn by
 * hand — with the panel's own smooth background taken out, so it can be laid over the next
 * wallpaper with a see-through tint beneath it.
 *
 * NO PLACEMENT is chosen here: the squares are searched for on the screenshot itself, below
 * the clock, and snapped to the edges that are actually there.
 */
internal object CoverWidgets {

    /** One tile's bounds as FRACTIONS of the screen (w,h), how many slots it spans, and its replica. */
    class Tile(val left: Float, val top: Float, val right: Float, val bottom: Float, val slots: Int, val image: Bitmap)

    /**
     * The row THE LAST LOOK found for [stamp] and the folder it was measured on, with how many
     * [looks] it has had.  An empty [folder] means nothing was asked (no folder or no clock).
     */
    class Row(val stamp: String, val folder: String, val tiles: List<Tile>, val looks: Int = 1) {
        val slots: Int
            get() = tiles.sumOf { it.slots }

        fun looked() = Row(stamp, folder, tiles, looks + 1)
    }

    /**
     * A Row is never changed after it is built; every update swaps in a whole new one, so a reader
     * on another thread sees either the old row or the new one.
     */
    @Volatile var row: Row? = null
        private set

    // The 1×1 reference geometry.  It is PROPORTIONS, not magnitudes: every length is scaled by
    // the screen width over [REFERENCE_WIDTH], so the thresholds below hold at any resolution.
    private const val REFERENCE_WIDTH = 948f
    private const val SLOT = 141f
    private const val SLOT_GAP = 30f
    private const val CORNER = 46f

    // Where a row MAY sit relative to the clock: the vertical gap below it, and how far the
    // horizontal anchor may shift; SPLIT_REACH is how far a dividing line may sit from its slot gap.
    private const val ROW_GAP_MIN = 36f
    private const val ROW_GAP_MAX = 56f
    private const val ANCHOR_REACH = 8f
    private const val SPLIT_REACH = 4f

    // The gates an outline must pass to count as a tile.
    private const val EDGE_STEP = 3f
    private const val EDGE_REACH = 6f
    private const val MIN_COVERAGE = 0.85f
    private const val MIN_STEP = 8f
    private const val MAX_PADDING = 1.5f
    private const val SPLIT = 0.8f

    // The replica: the band the background is fitted on, the step a pixel must stand out by,
    // and the blur radius.
    private const val PANEL_BAND_FROM = 3f
    private const val PANEL_BAND_TO = 12f
    private const val MARK_MIN_STEP = 6f
    private const val BLUR = 12f

    private const val MAX_SLOTS = 4
    private const val MAX_LOOKS = 3

    // Every way to split at most MAX_SLOTS slots into tiles of 1..4 slots, in depth-first order.
    private val patterns: List<IntArray> = buildList {
        fun grow(prefix: List<Int>) {
            if (prefix.isNotEmpty()) add(prefix.toIntArray())
            // Parts are 1..4 and the total stays within MAX_SLOTS, which gives 1 + 2 + 4 + 8 = 15
            // patterns, from [1] up to [4].
            for (i in 1..4) if (prefix.sum() + i <= MAX_SLOTS) grow(prefix + i)
        }
        grow(emptyList())
    }

    /**
     * The next look is still worth taking: the row for this [stamp] was measured on a real
     * folder, has fewer than [MAX_SLOTS] slots and fewer than [MAX_LOOKS] looks.
     */
    fun wantsAnotherLook(stamp: String): Boolean {
        val r = row ?: return false
        // Looks stop once the row is full (MAX_SLOTS) or has had MAX_LOOKS looks, whichever comes
        // first.
        return r.stamp == stamp && r.folder.isNotEmpty() && r.slots < MAX_SLOTS && r.looks < MAX_LOOKS
    }

    /**
     * The last look was missed: the same row for the SAME stamp and folder counts one more look,
     * anything else starts a fresh empty row.
     */
    fun missedLook(stamp: String, folder: String) {
        val r = row
        row = if (r != null && r.stamp == stamp && r.folder == folder) r.looked() else Row(stamp, folder, emptyList())
    }

    /**
     * The shipped widgets — EMPTY unless the last row [Row.folder] is the folder ACTIVE on this
     * device: a row measured for a different photo can sit anywhere on this one.
     */
    fun active(context: Context): List<Tile> {
        val r = row ?: return emptyList()
        // activeFolder may be null; its name is then null and never equals a non-empty folder, so
        // nothing is shipped.
        return if (r.folder.isNotEmpty() && r.folder == CoverFaceMatcher.activeFolder(context)?.name)
            r.tiles else emptyList()
    }

    /**
     * One LOOK at the screenshot below the clock: finds the tiles, records the row (never one
     * with fewer slots than the row already held for the same stamp and folder) and returns a
     * suffix for the log.
     */
    fun look(stamp: String, folder: String?, screen: IntArray, w: Int, h: Int, clock: RectF?, align: CoverClockLayout.Align?): String {
        // An empty folder marks a row that was never measured: wantsAnotherLook then answers false
        // and active returns nothing.
        if (folder == null || clock == null) { row = Row(stamp, "", emptyList()); return "" } // no clock, nothing was asked
        val prior = row?.takeIf { it.stamp == stamp && it.folder == folder }
        val (squares, closest) = find(screen, w, h, clock, align ?: alignOf(clock, w))
        // at() samples pixel i at coordinate i, which on a canvas is that pixel's centre at i +
        // 0.5. The half pixel moves the rect into canvas coordinates before it is made a fraction
        // of w and h.
        val tiles = squares.map { (rect, slots) ->
            val left = rect.left + 0.5f
            val top = rect.top + 0.5f
            val right = (rect.right + 0.5f) / w
            val bottom = (rect.bottom + 0.5f) / h
            Tile(left / w, top / h, right, bottom, slots, replica(screen, w, h, rect))
        }
        val looks = (if (prior != null) prior.looks else 0) + 1
        val next = Row(stamp, folder, tiles, looks)
        // A look that finds fewer slots than the row already held for this stamp and folder keeps
        // the old tiles, but it still counts as a look toward MAX_LOOKS.
        val drop = prior != null && next.slots < prior.slots
        if (drop) {
            row = prior!!.looked() // never drop squares once found
            return ""
        }
        row = next
        return if (tiles.isNotEmpty()) ", widgets " + tiles.joinToString("+") { "${it.slots}x1" } else {
            val tag = if (closest != null) {
                " (closest ${closest.first}x1: outline %d%%, edge %.1f, padding %.1f)".format(
                    (closest.second.coverage * 100).roundToInt(), closest.second.step, closest.second.padding,
                )
            } else ""
            ", no widgets$tag"
        }
    }

    private class Images(val luma: FloatArray, val grad: FloatArray, val w: Int, val h: Int)
    private class Look(val coverage: Float, val step: Float, val padding: Float)

    /** Draw each of [tiles] on a screen of [w]×[h], shifted by ([offX], [offY]). */
    fun draw(canvas: Canvas, tiles: List<Tile>, w: Float, h: Float, offX: Float, offY: Float) {
        for (t in tiles) drawTile(
            canvas,
            t,
            RectF(t.left * w - offX, t.top * h - offY, t.right * w - offX, t.bottom * h - offY),
            false,
        )
    }

    private val paint = Paint(Paint.FILTER_BITMAP_FLAG or Paint.ANTI_ALIAS_FLAG)
    private val seeThroughTint = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = Color.argb(128, 62, 70, 86) }

    /**
     * One tile: a tinted rounded rect (unless [frosted]) with the tile's replica stretched over
     * it into [rect].
     */
    fun drawTile(canvas: Canvas, tile: Tile, rect: RectF, frosted: Boolean) {
        // A 141-px-tall tile gets a 46-px radius, keeping the reference proportion at any size.
        val radius = corner(rect.height())
        if (!frosted) canvas.drawRoundRect(rect, radius, radius, seeThroughTint)
        val local = Matrix().apply {
            setScale(rect.width() / tile.image.width, rect.height() / tile.image.height)
            postTranslate(rect.left, rect.top)
        }
        paint.shader = BitmapShader(tile.image, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP).apply { setLocalMatrix(local) }
        canvas.drawRoundRect(rect, radius, radius, paint)
        // The paint is shared by every tile; dropping the shader keeps it from holding on to this
        // tile's bitmap between draws.
        paint.shader = null
    }

    // --- placement ---

    /**
     * Which way the clock leans when the layout does not say: centered if its center is within
     * 5% of the width from the middle, otherwise the side its center is on.
     */
    private fun alignOf(clock: RectF, w: Int): CoverClockLayout.Align = when {
        // On a 948-px-wide screen the clock counts as centred when its centre is within 47.4 px of
        // the middle.
        abs(clock.centerX() - w / 2f) < w * 0.05f -> CoverClockLayout.Align.CENTER
        clock.centerX() < w / 2f -> CoverClockLayout.Align.LEFT
        else -> CoverClockLayout.Align.RIGHT
    }

    // --- the outline, both sides measured on THE SAME points ---

    /**
     * Points around a rounded rect: the straight sides every ~2 px, the corners every 15°.
     * Returns FloatArray{x, y, nx, ny} per point, with the outward normal.
     */
    private fun outline(x0: Float, y0: Float, width: Float, height: Float, r: Float): FloatArray {
        val out = ArrayList<Float>()
        fun line(x1: Float, y1: Float, ex: Float, ey: Float, nx: Float, ny: Float) {
            // A side yields n + 1 points including both ends, about one every 2 px, with at least
            // 2 points.
            val n = maxOf(1, (hypot(ex - x1, ey - y1) / 2f).toInt())
            for (i in 0..n) {
                val t = i.toFloat() / n
                out.add((ex - x1) * t + x1); out.add(t * (ey - y1) + y1); out.add(nx); out.add(ny)
            }
        }
        val right = x0 + width; val bottom = y0 + height
        line(x0 + r, y0, right - r, y0, 0f, -1f)
        line(x0 + r, bottom, right - r, bottom, 0f, 1f)
        line(x0, y0 + r, x0, bottom - r, -1f, 0f)
        line(right, y0 + r, right, bottom - r, 1f, 0f)
        for ((cx, cy, start) in listOf(
            Triple(x0 + r, y0 + r, 180),
            Triple(right - r, y0 + r, 270),
            Triple(right - r, bottom - r, 0),
            Triple(x0 + r, bottom - r, 90),
        )) for (i in 1..5) {
            // Each corner adds the five points at 15°..75° past its start angle; 0° and 90° are
            // already covered by the straight sides' end points. With y pointing down, 270° is
            // straight up.
            val a = Math.toRadians((i * 15 + start).toDouble()); val nx = cos(a).toFloat(); val ny = sin(a).toFloat()
            out.add(r * nx + cx); out.add(r * ny + cy); out.add(nx); out.add(ny)
        }
        return out.toFloatArray()
    }

    /** Bilinear sample of [m] at (x, y); NaN outside the interior. */
    private fun at(m: FloatArray, w: Int, h: Int, x: Float, y: Float): Float {
        // x must stay below w − 1 so that ix + 1 and the row below are still inside the array.
        if (x < 0 || y < 0 || x >= w - 1 || y >= h - 1) return Float.NaN
        val ix = x.toInt(); val iy = y.toInt(); val fx = x - ix; val fy = y - iy
        val i = iy * w + ix
        return m[i] * (1 - fx) * (1 - fy) + m[i + 1] * fx * (1 - fy) +
            m[i + w] * (1 - fx) * fy + m[i + w + 1] * fx * fy
    }

    /** Luma of the screen and its gradient (the larger central difference, halved). */
    private fun images(screen: IntArray, w: Int, h: Int): Images {
        val n = w * h; val luma = FloatArray(n); val grad = FloatArray(n)
        for (i in 0 until n) luma[i] = (Color.red(screen[i]) * 3 + Color.green(screen[i]) * 6 + Color.blue(screen[i])) / 10f
        // Border pixels keep a gradient of 0.
        for (y in 1 until h - 1) for (x in 1 until w - 1) {
            grad[y * w + x] = maxOf(
                abs(luma[y * w + x + 1] - luma[y * w + x - 1]),
                abs(luma[y * w + x + w] - luma[y * w + x - w]),
            ) / 2f
        }
        return Images(luma, grad, w, h)
    }

    /**
     * An empty list gives MAX_VALUE, so a square with no usable inner samples always fails the
     * MAX_PADDING gate. For an even count the upper of the two middle values is taken.
     */
    private fun median(v: List<Float>) = if (v.isEmpty()) Float.MAX_VALUE else v.sorted()[v.size / 2]

    /**
     * The LINE's own verdict: the fraction of points, every 2 px down the vertical line at [x],
     * whose two sides differ by at least [EDGE_STEP]; 0 if the line leaves the image.
     */
    private fun lineCoverage(im: Images, x: Float, y0: Float, y1: Float): Float {
        var hit = 0; var n = 0
        var y = y0
        while (y < y1) {
            val a = at(im.luma, im.w, im.h, x - 1.5f, y); val b = at(im.luma, im.w, im.h, x + 1.5f, y)
            // One sample outside the image judges the whole line absent, not just that point.
            if (a.isNaN() || b.isNaN()) return 0f
            if (abs(a - b) >= EDGE_STEP) hit++
            n++; y += 2f
        }
        return if (n == 0) 0f else hit.toFloat() / n
    }

    /**
     * A square tried against the screen: the fraction of outline points with a luma step of at
     * least [EDGE_STEP] across the outline, the median step, and the median gradient 3 and 5 px
     * inside it (the padding).  Null if the outline leaves the image.
     */
    private fun look(im: Images, x0: Float, y0: Float, width: Float, height: Float, r: Float): Look? {
        val o = outline(x0, y0, width, height, r)
        val n = o.size / 4
        val steps = FloatArray(n)
        val inner = ArrayList<Float>(n * 2)
        for (i in 0 until n) {
            val x = o[i * 4]; val y = o[i * 4 + 1]; val nx = o[i * 4 + 2]; val ny = o[i * 4 + 3]
            val a = at(im.luma, im.w, im.h, x - nx * 1.5f, y - ny * 1.5f)
            val b = at(im.luma, im.w, im.h, x + nx * 1.5f, y + ny * 1.5f)
            if (a.isNaN() || b.isNaN()) return null
            steps[i] = abs(a - b)
            // The gradient on the inner side: 3 and 5 px in from the outline.
            for (k in intArrayOf(3, 5)) {
                // Inner samples that fall outside the image are skipped, not rejected; only the
                // outline points themselves must be inside.
                val g = at(im.grad, im.w, im.h, x - nx * k, y - ny * k)
                if (!g.isNaN()) inner.add(g)
            }
        }
        val coverage = steps.count { it >= EDGE_STEP }.toFloat() / n
        return Look(coverage, median(steps.toList()), median(inner))
    }

    /**
     * Every anchor offset, every row gap below the clock and every pattern: the row with the most
     * slots wins (ties go to the better weakest outline), then it is snapped to the strongest
     * edges.  Also returns the best single outline seen, for the log.
     */
    private fun find(screen: IntArray, w: Int, h: Int, clock: RectF, align: CoverClockLayout.Align)
        : Pair<List<Pair<RectF, Int>>, Pair<Int, Look>?> {
        // s is the scale to the reference screen: a 948-px-wide screen gives s = 1, and one 474 px
        // wide gives s = 0.5 with 70.5-px slots.
        val im = images(screen, w, h); val s = w / REFERENCE_WIDTH
        // At s = 1 a 3-slot tile is 3·141 + 2·30 = 483 px wide.
        val slot = s * SLOT; val gap = s * SLOT_GAP; val r = s * CORNER
        val memo = HashMap<Triple<Int, Int, Int>, Look?>()
        // At least one pixel either side of each slot gap is searched, even when s is small.
        val tol = maxOf(1, (SPLIT_REACH * s).roundToInt())
        var closest: Pair<Int, Look>? = null // the best outline any size reached

        /** A row's width: [slots] slots of [slot], separated by [gap]. */
        fun width(slots: Int) = slots * slot + (slots - 1) * gap

        fun tileOk(x0: Float, y0: Float, slots: Int): Look? {
            // lookup to a tenth of a pixel — enough to never judge the same position twice.
            val key = Triple((x0 * 10f).roundToInt(), (10f * y0).roundToInt(), slots)
            return memo.getOrPut(key) {
                val cur = look(im, x0, y0, width(slots), slot, r) ?: return@getOrPut null
                val seen = closest
                // The highest-coverage outline is kept even when it fails the gates below, so the
                // log can say how close the nearest miss came.
                if (seen == null || cur.coverage > seen.second.coverage) closest = slots to cur
                if (cur.coverage < MIN_COVERAGE || cur.step < MIN_STEP || cur.padding > MAX_PADDING) return@getOrPut null
                // A wide square must not be two squares: reject it if a pair of edges one gap
                // apart stands where any of its slot gaps would be.
                for (k in 1 until slots) for (t in -tol..tol) {
                    // This is the right edge of slot k. For k = 1 at s = 1 it lies 141 px from x0,
                    // and x + gap, 30 px further on, is where the next slot would start. Strong
                    // lines at both mean the outline spans two separate squares.
                    val x = x0 + k * (slot + gap) - gap + t
                    val top = y0 + r; val bottom = y0 + slot - r
                    if (minOf(lineCoverage(im, x, top, bottom), lineCoverage(im, x + gap, top, bottom)) >= SPLIT) {
                        return@getOrPut null
                    }
                }
                cur
            }
        }

        val origin = when (align) {
            CoverClockLayout.Align.LEFT -> clock.left
            CoverClockLayout.Align.RIGHT -> clock.right
            CoverClockLayout.Align.CENTER -> clock.centerX()
        }
        // At s = 1 this tries 17 anchor offsets × 21 row gaps × 15 patterns, 5355 rows in all. The
        // memo below keeps repeated tile positions from being measured twice.
        val reach = (ANCHOR_REACH * s).roundToInt()
        var best: List<Pair<Float, Int>>? = null
        var bestScore = -1f
        var bestY = 0f
        for (dx in -reach..reach) {
            for (rowGap in (ROW_GAP_MIN * s).roundToInt()..(ROW_GAP_MAX * s).roundToInt()) {
                val y0 = clock.bottom + rowGap
                for (pattern in patterns) {
                    // the row lines up with the clock on the side it leans to
                    val span = pattern.sumOf { width(it).toDouble() }.toFloat() + (pattern.size - 1) * gap
                    // At s = 1 the pattern [2, 1] spans 312 + 141 + 30 = 483 px, the same as one
                    // 3-slot tile, so both are tried at the same anchor.
                    var x0 = when (align) {
                        CoverClockLayout.Align.LEFT -> origin + dx
                        CoverClockLayout.Align.CENTER -> origin + dx - span / 2f
                        CoverClockLayout.Align.RIGHT -> origin + dx - span
                    }
                    val cell = ArrayList<Pair<Float, Int>>()
                    var weakest = 1f
                    for (slots in pattern) {
                        // The first tile that fails ends this pattern. Such a row is never scored,
                        // because cell stays shorter than the pattern.
                        val tile = tileOk(x0, y0, slots) ?: break
                        weakest = minOf(weakest, tile.coverage)
                        cell.add(x0 to slots)
                        x0 += width(slots) + gap
                    }
                    if (cell.size == pattern.size) {
                        // Coverage is at most 1, so a row with more slots always wins: 3 slots at
                        // 0.86 scores 3.86 and beats 2 slots at 1.0, which scores 3.0. The weakest
                        // coverage only ranks rows of equal slots. With the strict >, the first
                        // row found keeps a tied score.
                        val score = pattern.sum() + weakest
                        if (score > bestScore) { best = cell; bestScore = score; bestY = y0 }
                    }
                }
            }
        }
        val placed = best ?: return emptyList<Pair<RectF, Int>>() to closest
        val edgeReach = s * EDGE_REACH
        val firstX = placed.first().first
        // The left edge is read only along the first tile's straight side, and the top edge along
        // every tile's top. Both spans stop r short of each end so the rounded corners do not
        // dilute the step.
        val left = edgePeak(im, true, firstX, listOf((bestY + r) to (bestY + slot - r)), edgeReach)
        val top = edgePeak(im, false, bestY, placed.map { (x0, slots) -> (x0 + r) to (x0 + width(slots) - r) }, edgeReach)
        // Every tile moves by the same offset the first tile's left edge was snapped by, so the
        // gaps between tiles stay exactly one gap wide. Only the left edge and the top edge are
        // measured; the size stays the modelled one.
        return placed.map { (x0, slots) ->
            val x = x0 + left - firstX
            RectF(x, top, width(slots) + x, top + slot) to slots
        } to closest
    }

    /**
     * Where, within ±[reach] of [line] in half-pixel steps, the luma step across the line is
     * strongest along [spans] — refined to sub-pixel by a parabola; [line] itself if the peak
     * lies at either end.
     */
    private fun edgePeak(im: Images, vertical: Boolean, line: Float, spans: List<Pair<Float, Float>>, reach: Float): Float {
        // The profile is sampled every half pixel: a reach of 6 px gives 24 steps and 25 samples.
        val steps = (2f * reach / 0.5f).roundToInt()
        val profile = FloatArray(steps + 1)
        for (i in 0..steps) {
            val pos = line - reach + i * 0.5f
            var n = 0
            var sum = 0f
            for ((from, to) in spans) {
                var p = from
                while (p < to) {
                    val a: Float
                    val b: Float
                    if (vertical) {
                        a = at(im.luma, im.w, im.h, pos - 1f, p)
                        b = at(im.luma, im.w, im.h, pos + 1f, p)
                    } else {
                        a = at(im.luma, im.w, im.h, p, pos - 1f)
                        b = at(im.luma, im.w, im.h, p, pos + 1f)
                    }
                    if (!a.isNaN() && !b.isNaN()) {
                        sum += abs(a - b)
                        n++
                    }
                    p += 1f
                }
            }
            profile[i] = if (n != 0) sum / n else 0f
        }
        val peak = profile.indices.maxBy { profile[it] }
        // A peak on either end of the profile has no neighbour on one side to fit a parabola
        // through, so the unsnapped line is kept.
        if (peak == 0 || peak == steps) return line
        val before = profile[peak - 1]; val at = profile[peak]; val after = profile[peak + 1]
        val curve = before - 2f * at + after
        // The peak and its two neighbours are fitted with a parabola, and its vertex lies (before
        // − after) / (2·curve) steps from the peak. Each step is half a pixel. With before = 2, at
        // = 4 and after = 3, curve is −3, so the vertex sits +0.17 steps past the peak, which is
        // +0.08 px. A flat triple (curve 0) keeps the peak itself.
        return line - reach + (peak + (if (curve != 0f) (before - after) * 0.5f / curve else 0f)) * 0.5f
    }

    // --- the replica: copy the screen pixel by pixel ---

    /**
     * The screen inside [rect] (one pixel in from each side) with the panel's smooth background
     * taken out: the background is a quadratic fit on a band [PANEL_BAND_FROM]..[PANEL_BAND_TO]
     * px from the border, every pixel that stands out from it by at least [MARK_MIN_STEP] becomes
     * alpha in proportion to how far it rises (or sinks) towards white (or black), and the
     * premultiplied result is blurred (3 passes, radius [BLUR]) before it is unpremultiplied.
     */
    private fun replica(screen: IntArray, w: Int, h: Int, rect: RectF): Bitmap {
        // Reading starts one pixel inside the snapped outline so the outline's own antialiased
        // border is left out. The coerceIn calls keep the copy at least 1×1 and inside the screen.
        val x0 = (ceil(rect.left).toInt() + 1).coerceIn(0, w - 1)
        val y0 = (ceil(rect.top).toInt() + 1).coerceIn(0, h - 1)
        val x1 = (floor(rect.right).toInt() - 1).coerceIn(x0 + 1, w)
        val y1 = (floor(rect.bottom).toInt() - 1).coerceIn(y0 + 1, h)
        val cw = x1 - x0; val ch = y1 - y0; val area = cw * ch
        val copy = Array(3) { FloatArray(area) }
        for (y in 0 until ch) for (x in 0 until cw) {
            val i = (y0 + y) * w + (x0 + x)
            copy[0][y * cw + x] = Color.red(screen[i]).toFloat()
            copy[1][y * cw + x] = Color.green(screen[i]).toFloat()
            copy[2][y * cw + x] = Color.blue(screen[i]).toFloat()
        }
        val s = w / REFERENCE_WIDTH
        // At s = 1 the band runs from 3 to 12 px in from the border. The floors of 1 and 2 keep it
        // at least two pixels deep on small screens.
        val fit = panelFit(copy, cw, ch, maxOf(1, (PANEL_BAND_FROM * s).roundToInt()), maxOf(2, (PANEL_BAND_TO * s).roundToInt()))
        // A pixel's relief is how far it sits from the fitted plane, in the SAME luma as the
        // plane itself — so trend and detail are read on one scale.
        val alpha = FloatArray(area); val premultiplied = Array(3) { FloatArray(area) }
        for (i in 0 until area) {
            val luma = (copy[0][i] * 3f + copy[1][i] * 6f + copy[2][i]) / 10f
            val trend = (fit[0][i] * 3f + fit[1][i] * 6f + fit[2][i]) / 10f
            val relief = luma - trend
            if (abs(relief) < MARK_MIN_STEP) continue
            val a = if (relief > 0f) relief / max(1f, 255f - trend) else -relief / max(1f, trend)
            // Alpha is the relief as a share of the room left towards white or black. With trend
            // 100, luma 177.5 gives 77.5 / 155 = 0.5, and luma 50 gives 50 / 100 = 0.5. The max(1,
            // …) keeps a trend of 0 or 255 from dividing by zero.
            alpha[i] = a.coerceIn(0f, 1f)
            // The premultiplied color: what is left of the pixel once the plane's share is taken out.
            for (c in 0..2) premultiplied[c][i] = (copy[c][i] - (1 - alpha[i]) * fit[c][i]).coerceIn(0f, alpha[i] * 255f)
        }
        // the SPREAD: the alpha and the premultiplied color are blurred together as a field.
        val radius = maxOf(1, (BLUR * s).roundToInt())
        // Three box passes approximate a Gaussian. The alpha and all three premultiplied channels
        // get the identical blur, so colour and coverage stay matched at every pixel.
        for (c in arrayOf(alpha, premultiplied[0], premultiplied[1], premultiplied[2])) repeat(3) {
            boxBlur(c, cw, ch, radius, true)
            boxBlur(c, cw, ch, radius, false)
        }
        // UNPREMULTIPLY AT THE END, AND ONLY THERE: dividing before the blur would lose the edge.
        val px = IntArray(area) {
            val a = alpha[it]
            // Below one 8-bit alpha step the pixel is dropped rather than dividing the colour by a
            // near-zero alpha.
            if (a < 1f / 255f) Color.TRANSPARENT else Color.argb(
                (a * 255).roundToInt(),
                (premultiplied[0][it] / a).roundToInt().coerceIn(0, 255),
                (premultiplied[1][it] / a).roundToInt().coerceIn(0, 255),
                (premultiplied[2][it] / a).roundToInt().coerceIn(0, 255),
            )
        }
        return Bitmap.createBitmap(px, cw, ch, Bitmap.Config.ARGB_8888)
    }

    /**
     * Least squares over the pixels ON the band ([from]..[to] px from the border), each on
     * NORMALIZED coordinates so the square's size never changes which surface fits it: a
     * quadratic surface per channel, evaluated over the whole area.  A channel whose system is
     * singular keeps the original pixels.
     */
    private fun panelFit(rgb: Array<FloatArray>, cw: Int, ch: Int, from: Int, to: Int): Array<FloatArray> {
        /** 1, x, y, x², y², xy around the center. */
        fun basis(x: Int, y: Int, out: DoubleArray) {
            // Coordinates run from −0.5 to just under 0.5 whatever the tile's pixel size.
            val nx = x / cw.toDouble() - 0.5; val ny = y / ch.toDouble() - 0.5
            out[0] = 1.0; out[1] = nx; out[2] = ny; out[3] = nx * nx; out[4] = ny * ny; out[5] = nx * ny
        }
        val ata = Array(6) { DoubleArray(6) }
        val atb = Array(3) { DoubleArray(6) }
        val bas = DoubleArray(6)
        for (y in 0 until ch) for (x in 0 until cw) {
            val depth = minOf(x, y, cw - 1 - x, ch - 1 - y)
            // depth is the distance to the nearest border, so only pixels in a frame-shaped band
            // feed the fit; the tile's content in the middle does not.
            if (depth !in from..to) continue
            basis(x, y, bas)
            for (i in 0..5) { for (j in 0..5) ata[i][j] += bas[i] * bas[j]
                for (c in 0..2) atb[c][i] += bas[i] * rgb[c][y * cw + x] }
        }
        // solve works in place, so each channel gets fresh copies of the normal matrix and the
        // right-hand side.
        val coef = Array(3) { c -> solve(Array(6) { ata[it].copyOf() }, atb[c].copyOf()) }
        // Every channel solves a copy of the same normal matrix, and solve's null depends only on
        // that matrix. So either all three channels fall back or none does. When they all fall
        // back, the trend equals each pixel, no relief reaches MARK_MIN_STEP and the replica is
        // fully transparent.
        return Array(3) { c -> FloatArray(cw * ch) { i -> val co = coef[c] ?: return@FloatArray rgb[c][i]
            basis(i % cw, i / cw, bas); var v = 0.0; for (k in 0..5) v += bas[k] * co[k]; v.toFloat() }
        }
    }

    /** Gaussian elimination with partial pivoting, in place; null for a singular system. */
    private fun solve(a: Array<DoubleArray>, b: DoubleArray): DoubleArray? {
        val n = b.size
        for (i in 0 until n) {
            val p = (i until n).maxBy { abs(a[it][i]) }
            // A pivot below 1e-9 is treated as zero, so nearly singular systems count as singular
            // too.
            if (abs(a[p][i]) < 1e-9) return null
            a[i] = a[p].also { a[p] = a[i] }; b[i] = b[p].also { b[p] = b[i] }
            for (j in i + 1 until n) {
                val m = a[j][i] / a[i][i]; for (k in i until n) a[j][k] -= m * a[i][k]; b[j] -= m * b[i]
            }
        }
        val x = DoubleArray(n)
        for (i in n - 1 downTo 0) { var s = b[i]; for (j in i + 1 until n) s -= a[i][j] * x[j]; x[i] = s / a[i][i] }
        return x
    }

    /** One box-blur pass of [radius] along rows ([horizontal]) or columns, clamped at the edges. */
    private fun boxBlur(m: FloatArray, w: Int, h: Int, radius: Int, horizontal: Boolean) {
        val len = if (horizontal) w else h
        val lines = if (horizontal) h else w
        fun idx(i: Int, j: Int) = if (horizontal) i * w + j else j * w + i
        val line = FloatArray(len)
        val size = radius * 2 + 1
        for (i in 0 until lines) {
            // The line is copied first because m is written in place while the window still needs
            // the original values.
            for (j in 0 until len) line[j] = m[idx(i, j)]
            var sum = 0f
            // Indices outside the line are clamped, which repeats the edge value instead of fading
            // toward zero.
            for (k in -radius..radius) sum += line[k.coerceIn(0, len - 1)]
            for (j in 0 until len) {
                m[idx(i, j)] = sum / size
                sum += line[(j + radius + 1).coerceAtMost(len - 1)] - line[(j - radius).coerceAtLeast(0)]
            }
        }
    }

    /** Corner radius for a tile of [height], in the reference proportion. */
    fun corner(height: Float) = height * CORNER / SLOT
}
