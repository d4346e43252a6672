package io.github.brivirio.flipfix

import android.content.Context
import android.graphics.Color
import android.graphics.RectF
import kotlin.math.abs
import kotlin.math.ceil
import kotlin.math.floor
import kotlin.math.max
import kotlin.math.min

object CoverFaceMatcher {

    /**
     * A [Quick] is a coarse placement worth resolving further: its pre-score, the offset it was
     * found at, and the colour read off the screen there.
     */
    private class Quick(val pre: Float, val dx: Int, val dy: Int, val colour: Int)

    /**
     * A [ColourBins] is a per-thread scratch that tallies the screen colours around one placement
     * without allocating anything. The bin an ink pixel lands in is derived from its own colour,
     * so no other ink pixel needs remembering. In order to confine the count to one placement
     * without clearing the table each time, we bump a generation and treat a bin as empty
     * unless it was stamped this time round.
     */
    private class ColourBins {
        val count = IntArray(4096)
        val stamp = IntArray(4096)
        var gen = 0
    }

    /** One [ColourBins] per thread. */
    private val colourBins: ThreadLocal<ColourBins> = ThreadLocal.withInitial { ColourBins() }

    /**
     * The cheap pass: at every placement on a coarse grid, score how well the first set of
     * [p]'s stroke samples shares one colour that the second set does not, and return up to [n]
     * well-spaced placements scoring at least 0.5. With [like] set, the colour read must be
     * within 80 of it.
     */
    private fun quickHits(
        p: Probe,
        screen: IntArray,
        w: Int,
        h: Int,
        n: Int,
        window: RectF?,
        avoid: RectF?,
        like: Int?
    ): List<Quick> {
        val (taps, inks) = strokeMiddles(p, w)
        val samples = 32
        // Spreads 32 picks evenly over the taps, with Long math so the index product cannot
        // overflow. With 100 taps, the picks are 0, 3, 6 … 96 (31 × 100 / 32 = 96).
        val px = IntArray(samples) { taps[((it.toLong() * taps.size) / samples).toInt()] % w }
        val py = IntArray(samples) { taps[((it.toLong() * taps.size) / samples).toInt()] / w }
        val o = minOf(samples, inks.size)
        if (o == 0) return emptyList()
        val ox = IntArray(o) { inks[((it.toLong() * inks.size) / o).toInt()] % w }
        val oy = IntArray(o) { inks[((it.toLong() * inks.size) / o).toInt()] / w }
        // Despite the names, minDx/minDy are the largest offsets and maxDx/maxDy the smallest that
        // keep the box inside the window clipped to the screen. For a 100-wide screen and a box
        // ending at x = 30, the largest dx is 70.
        val minDx = floor(minOf(window?.right ?: w.toFloat(), w.toFloat()) - p.box.right).toInt()
        val minDy = floor(minOf(window?.bottom ?: h.toFloat(), h.toFloat()) - p.box.bottom).toInt()
        val maxDx = ceil(maxOf(window?.left ?: 0f, 0f) - p.box.left).toInt()
        val maxDy = ceil(maxOf(window?.top ?: 0f, 0f) - p.box.top).toInt()
        // The box cannot fit inside the window at any offset.
        if (minDx < maxDx || minDy < maxDy) return emptyList()

        // Grid step is a twelfth of the box's shorter side, held to 2..4. A 36-pixel side gives a
        // step of 3.
        val coarse = (minOf(p.box.width(), p.box.height()) / 12f).toInt().coerceIn(2, 4)

        val pre = IntArray(samples)
        val bins = IntArray(64)
        val which = IntArray(samples)
        val marks = mutableListOf<Quick>()
        for (dy in maxDy..minDy step coarse) for (dx in maxDx..minDx step coarse) {
            // Two rectangles share too much of themselves only when they genuinely cross, never
            // by touching at an edge, so we test for a real overlap and reject one covering more
            // than a tenth of the clock's own area, not for touching at all.
            if (avoid != null && minOf(
                    p.box.right + dx, avoid.right.toFloat()
                ) - maxOf(p.box.left + dx, avoid.left.toFloat()) > 0f &&
                minOf(
                    p.box.bottom + dy,
                    avoid.bottom.toFloat()
                ) - maxOf(p.box.top + dy, avoid.top.toFloat()) > 0f &&
                (minOf(
                    p.box.bottom + dy,
                    avoid.bottom.toFloat()
                ) - maxOf(p.box.top + dy, avoid.top.toFloat())) *
                (minOf(p.box.right + dx, avoid.right.toFloat()) - maxOf(p.box.left + dx, avoid.left.toFloat())) >
                p.box.width() * 0.1f * p.box.height()
            ) continue
            // The fill colour at this placement, read as the mode of coarse colour bins over the
            // samples, then refined to the mean of the samples within 40 of it. At least 16 of
            // the 32 samples must agree.
            var mode = 0
            for (i in 0 until samples) {
                val c = screen[(py[i] + dy) * w + px[i] + dx]; pre[i] = c
                // Two bits per channel make a 6-bit bin, which is why bins holds 64 entries.
                which[i] = (Color.red(c) shr 6 shl 4) or (Color.green(c) shr 6 shl 2) or (Color.blue(c) shr 6)
                // Ties keep the earlier mode, and the first sample always claims a bin, so mode
                // matches at least one sample and wn below is never zero.
                if (++bins[which[i]] > bins[mode]) mode = which[i]
            }
            var wr = 0;
            var wg = 0;
            var wb = 0;
            var wn = 0
            for (i in 0 until samples) if (which[i] == mode) {
                wr += Color.red(pre[i]); wg += Color.green(pre[i]); wb += Color.blue(pre[i]); wn++
            }
            // Clear only the bins this placement touched.
            for (i in 0 until samples) bins[which[i]] = 0
            val mr = wr / wn
            val mg = wg / wn
            val mb = wb / wn
            var lifted = IntArray(0)
            for (i in 0 until samples) if (maxDifference(
                    pre[i],
                    Color.rgb(mr, mg, mb)
                ) <= 40
            )
                lifted += pre[i]
            // Fewer than half the samples agree on one colour.
            if (lifted.size < 16) continue
            val lr = lifted.sumOf { Color.red(it).toLong() } / lifted.size
            val lg = lifted.sumOf { Color.green(it).toLong() } / lifted.size
            val lb = lifted.sumOf { Color.blue(it).toLong() } / lifted.size
            val shade = Color.rgb(lr.toInt(), lg.toInt(), lb.toInt())
            if (like != null && maxDifference(shade, like) > 80) continue
            // Score: the share of the first samples in this colour, less the share of the
            // second samples on screen that carry it too.
            var hits = 0
            var tot = 0
            for (i in 0 until o) {
                val x = ox[i] + dx;
                val y = oy[i] + dy
                if (x in 0 until w && y in 0 until h) {
                    tot++; if (maxDifference(screen[y * w + x], shade) <= 40) hits++
                }
            }
            // A placement with no second samples on screen loses a full 1, so it can never reach
            // 0.5. With 24 of 32 lifted and 2 of 20 second samples matching, the score is 0.75 −
            // 0.1 = 0.65.
            val score = lifted.size / samples.toFloat() - (if (tot == 0) 1f else hits.toFloat() / tot)
            if (score >= 0.5f) marks.add(Quick(score, dx, dy, shade))
        }
        // Best confidence first, dropping any placement within half the clock's size of one
        // already picked, up to [n].
        val spread = maxOf(4f, minOf(p.box.width(), p.box.height()) / 2f)
        val picked = mutableListOf<Quick>()
        for (m in marks.sortedByDescending { it.pre }) {
            if (picked.none { abs(it.dx - m.dx) < spread && abs(it.dy - m.dy) < spread }) picked.add(
                m
            )
            if (picked.size == n) break
        }
        return picked
    }

    /**
     * Whether every candidate sits where the first one does: each placed box must overlap the
     * first's with an intersection over union of at least 0.8.
     */
    private fun onePlace(cs: List<Candidate>): Boolean {
        fun placedBox(c: Candidate): RectF? =
            c.probe?.box?.let { RectF(it).apply { offset(c.fit.dx.toFloat(), c.fit.dy.toFloat()) } }

        // cs must not be empty, since first() throws on an empty list.
        val first = placedBox(cs.first()) ?: return false
        return cs.drop(1).all { c ->
            val box = placedBox(c) ?: return false
            val meet = RectF()
            // Intersection over union is the overlap area divided by the sum of both areas minus
            // the overlap. When setIntersect finds no overlap it returns false, so the division is
            // skipped.
            meet.setIntersect(first, box) &&
                    meet.width() * meet.height() / (first.width() * first.height() + box.width() * box.height() - meet.width() * meet.height()) >= 0.8f
        }
    }

    /** The parent directories of the candidate's files joined by "+", then the digit font's name in brackets. */
    private fun label(c: Candidate): String =
        c.files.joinToString(
            "+",
            transform =
                { it.parentFile?.name.orEmpty() }) + fontName(c.parsed)?.let { "[${it.substringBeforeLast('.')}]" }
            .orEmpty()

    private fun fontName(l: CoverClockLayout): String? = l.digitFont()?.substringAfterLast('/')

    /** Whether the layout sets a digit weight and its digit font has weights to choose from. */
    private fun weighable(context: Context, l: CoverClockLayout): Boolean {
        if (l.digitWeight() == null) return false
        return CoverClockFonts.hasWeights(
            context,
            l.digitFont() ?: return false
        )
    }

    /** The ink of [clock] grouped by colour, or null when it has fewer than 20 solid pixels. */
    private fun probe(clock: IntArray, w: Int, h: Int): Probe? {
        // Bounds of the solid ink.
        var minX = w;
        var minY = h;
        var maxX = -1;
        var maxY = -1
        // Alpha of at least 200 counts as solid ink.
        for (y in 0 until h) for (x in 0 until w) if (Color.alpha(clock[y * w + x]) >= 200) {
            if (x < minX) minX = x; if (x > maxX) maxX = x; if (y < minY) minY = y; if (y > maxY) maxY = y
        }
        if (maxX < 0) return null

        // One sweep over those bounds widened by 3: the solid pixels with their colour, and the
        // transparent pixels with ink nearby, with the colour of that ink.
        val solids = mutableListOf<Int>();
        val solidTone = mutableListOf<Int>()
        val neighbours = mutableListOf<Int>();
        val tones = mutableListOf<Int>()
        // The widened sweep is clamped to the image edges.
        for (y in max(0, minY - 3)..min(h - 1, maxY + 3)) for (x in max(0, minX - 3)..min(
            w - 1,
            maxX + 3
        )) {
            val i = y * w + x;
            val c = clock[i];
            val a = Color.alpha(c)
            if (a >= 200) {
                solids += i; solidTone += c
            } else if (a == 0 && inkWithin(clock, w, h, x, y)) {
                neighbours += i; tones += nearestInkColor(clock, w, h, x, y)
            }
        }
        if (solids.size < 20) return null

        // Solid colours within 24 of an existing group join it; others start a new one.
        val pos = mutableListOf<Int>()
        fun group(c: Int): Int {
            // The first group within 24 wins, and a group keeps the colour that founded it, not a
            // running mean. Grouping therefore depends on scan order.
            val idx = pos.indexOfFirst { same(it, c, 24) }
            if (idx >= 0) return idx
            // Group colours are stored fully opaque.
            pos += c or 0xFF000000.toInt()
            return pos.size - 1
        }
        val part = IntArray(solids.size) { group(solidTone[it]) }

        // Each transparent neighbour belongs to the group nearest its ink's colour.
        val nearest = IntArray(neighbours.size)
        for (i in neighbours.indices) {
            var best = 0
            // The strict comparison keeps the lowest-index group on ties. pos is never empty here,
            // because at least 20 solids were grouped.
            for (k in pos.indices) if (distance(pos[k], tones[i]) < distance(
                    pos[best], tones[i]
                )
            ) best = k
            nearest[i] = best
        }

        // Each entry lists indices into the solids, one array per group.
        val marks = Array(pos.size) { k -> solids.indices.filter { part[it] == k }.toIntArray() }

        // The median row of each group's pixels.
        val rows = IntArray(pos.size) { k ->
            marks[k].map { solids[it] / w }.sorted().let { it.getOrNull(it.size / 2) ?: 0 }
        }
        return Probe(
            solids.toIntArray(), marks, neighbours.toIntArray(), nearest, pos.toIntArray(), rows,
            RectF(minX.toFloat(), minY.toFloat(), maxX + 1f, maxY + 1f), w
        )
    }

    /**
     * What each digit part is showing at offset ([dx], [dy]): the most common colour bin over
     * every [stride]-th of its ink pixels, refined to the mean of the pixels near it. A part is
     * null when fewer than a fifth of its visible pixels agree, when none is visible, or when the
     * colour does not pass for its slot's key. Pixels falling off the screen are not sampled
     * rather than read at the wrong place.
     */
    private fun shownColors(
        p: Probe,
        screen: IntArray,
        w: Int,
        h: Int,
        dx: Int,
        dy: Int,
        stride: Int = 1
    ): Array<Int?> {
        // Kept per thread so concurrent calls never share counts.
        val t = colourBins.get()!!

        return p.byPart.mapIndexed { part, sample ->
            val slot = part / 2

            // A fresh stamp table is all zero and the first generation is 1, so every bin starts
            // out empty.
            t.gen++
            val g = t.gen
            var best = 0;
            var votes = 0;
            var seen = 0
            floop@ for (k in sample.indices step stride) {
                val ink = p.ink[sample[k]];
                val x = ink % w + dx;
                val y = ink / w + dy
                if (x !in 0..<w || y !in 0..<h) continue@floop
                val c = screen[y * w + x]
                // Four bits per channel make a 12-bit bin, matching the 4096-entry tables.
                val bin = (Color.red(c) shr 4 shl 8) or (Color.green(c) shr 4 shl 4) or (Color.blue(c) shr 4)

                // A bin not stamped this generation still holds an older count; reset it first.
                if (t.stamp[bin] != g) {
                    t.stamp[bin] = g; t.count[bin] = 0
                }

                val v = ++t.count[bin]
                // Ties go to the lower bin so the result does not depend on pixel order.
                if (v > votes || (v == votes && bin < best)) {
                    votes = v
                    best = bin
                }
                seen++
            }
            if (seen == 0 || votes < seen * 0.2f) return@mapIndexed null

            // The winning bin's centre, refined to the mean of the pixels within 16 of it.
            val seen0 = ((best shr 8) shl 4) + 8;
            val seen1 = (((best shr 4) and 15) shl 4) + 8;
            val seen2 = ((best and 15) shl 4) + 8
            val lo = Color.rgb(seen0, seen1, seen2)

            var wr = 0L;
            var wg = 0L;
            var wb = 0L;
            var wn = 0
            floop@ for (k in sample.indices step stride) {
                val ink = p.ink[sample[k]];
                val x = ink % w + dx;
                val y = ink / w + dy
                if (x !in 0..<w || y !in 0..<h) continue@floop
                val c = screen[y * w + x]
                if (same(c, lo, 16)) {
                    wr += Color.red(c); wg += Color.green(
                    c
                ); wb += Color.blue(c); wn++
                }
            }
            val colour = if (wn == 0) lo else Color.rgb(
                (wr / wn).toInt(),
                (wg / wn).toInt(),
                (wb / wn).toInt()
            )

            // Rejected when its brightness is far from the key's, or it is not the key's tint.
            val darkFill = abs(luma(colour) - luma(p.keys[slot])) > LEAN_VISIBLE
            if (!darkFill && tintOf(colour, p.keys[slot])) {
                colour
            } else null
        }.toTypedArray()
    }

    /**
     * Whether [seen] passes for the key [own]. A near grey key has no hue to carry and takes
     * anything; a coloured one needs [seen] to keep enough of its chroma and to sit close to
     * its hue.
     */
    private fun tintOf(seen: Int, own: Int): Boolean =
        chroma(own) < CHROMA_COLOURED || (chroma(seen) * SATURATION_KEEP >= chroma(own) && hueGap(
            seen,
            own
        ) <= HUE_FORGIVENESS)

    /** [c] with its red channel moved 40 away from the end it is nearer to. */
    private fun apart(c: Int): Int = Color.rgb(
        if (Color.red(c) >= 128) Color.red(c) - 40 else Color.red(c) + 40, Color.green(c),
        Color.blue(c)
    )

    /** How far a shown colour's luma may sit from its key's. */
    private const val LEAN_VISIBLE = 90

    /**
     * Integer weights of 0.3, 0.6 and 0.1. White gives (765 + 1530 + 255) / 10 = 255.
     */
    private fun luma(c: Int): Int = (Color.red(c) * 3 + Color.green(c) * 6 + Color.blue(c)) / 10

    /**
     * Keys with chroma below this count as grey and accept any tint.
     */
    private const val CHROMA_COLOURED = 96

    /** A seen colour must keep at least 1/[SATURATION_KEEP] of the key's chroma. */
    private const val SATURATION_KEEP = 3

    private const val HUE_FORGIVENESS = 45f
}
