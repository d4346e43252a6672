package io.github.brivirio.flipfix

import android.content.Context
import android.graphics.Bitmap
import android.graphics.RectF
import java.util.Date
import kotlin.jvm.internal.Ref

object CoverFaceMatcher {
    // the text sizes the fallback tries for each of its shapes
    private val FALLBACK_ONE_LINE = floatArrayOf(
        0.08f, 0.10f, 0.125f, 0.155f, 0.190f, 0.235f
    )
    private val FALLBACK_STACKED = floatArrayOf(
        0.13f, 0.16f, 0.20f, 0.25f, 0.31f, 0.38f
    )
    private val FALLBACK_SIDEWAYS = floatArrayOf(0.060f, 0.075f, 0.095f, 0.120f, 0.150f)

    // the font weights the fallback tries every shape at
    private val FALLBACK_WEIGHTS = intArrayOf(350, 750)

    /**
     * several clock shapes each with its area search, and the strongest
     * placements carried forward
     */
    private fun placed(
        screen: IntArray, w: Int, h: Int, bitmap: Bitmap, renderer: CoverClockRenderer, date: Date,
        bw: Int, bh: Int, palette: IntArray, layouts: List<CoverClockLayout>, n: Int, count: Int,
        window: RectF?,
        avoid: RectF?,
        likeX: Int? = null
    ): List<Candidate> {
        class Hit(
            val shape: CoverClockLayout,
            val colour: Int,
            val score: Float,
            val dx: Int,
            val dy: Int
        )

        val hits = ArrayList<Hit>()
        for (layout in layouts) {
            /**
             * A layout that yields no probe adds no hits.
             */
            val probe = probeOf(bitmap, renderer, date, bw, bh, palette, w, h, layout)
                ?: continue
            for (q in quickHits(probe, screen, w, h, n, window, avoid, likeX)) {
                // the probe in the quick hit's colour, scored one pixel around its spot
                val best = Probe(
                    probe.ink, probe.byGroup, probe.ring, probe.ringGroup,
                    IntArray(probe.keys.size) { q.colour }, probe.splitY, probe.box, w
                )
                // All nine offsets are always scored, so run is set by the first and the !! below
                // cannot fail. On a tie the earlier offset is kept.
                var run: Hit? = null
                for (dy in -1..1) for (dx in -1..1) {
                    val s = score(best, screen, w, h, q.dx + dx, q.dy + dy, step = 2)
                    if (run == null || s > run.score) {
                        run = Hit(layout, q.colour, s, q.dx + dx, q.dy + dy)
                    }
                }
                hits.add(run!!)
            }
        }

        // Offsets are in screen pixels and are doubled into bitmap pixels, then taken as a
        // fraction of the bitmap, so dx 5 with bw 400 moves the shape by 0.025. A moved shape that
        // gives no probe is dropped, so fewer than count may come back.
        return hits.sortedByDescending { it.score }.take(count).mapNotNull { r ->
            val shape = moved(r.shape, r.dx * 2f / bw, r.dy * 2f / bh)
                .withColors(r.colour, r.colour)
            val probe = probeOf(bitmap, renderer, date, bw, bh, palette, w, h, shape)
            if (probe == null) null
            else Candidate(listOf(), shape, shape, probe, bestFit(probe, screen, w, h, 0, 0, 4, 2))
        }
    }

    /**
     * tries the generic font in every fallback shape, size and weight, and
     * writes what it found into [note]
     */
    private fun fallback(
        context: Context, note: Ref.ObjectRef<String>, bh: Int, bw: Int, screen: IntArray, w: Int, h: Int,
        bitmap: Bitmap, renderer: CoverClockRenderer, date: Date, palette: IntArray
    ): Candidate? {
        // Without the generic font, the note is left as it was.
        val font = CoverClockFonts.genericFont(context) ?: return null
        val layouts = ArrayList<CoverClockLayout>()
        // Two weights of six, six and five sizes give 34 layouts.
        for (weight in FALLBACK_WEIGHTS) {
            for (size in FALLBACK_ONE_LINE) {
                layouts.add(fallbackLine(font, size, 0f, weight))
            }
            for (size in FALLBACK_STACKED) {
                layouts.add(fallbackLine(font, size, 0.9f, weight))
            }
            for (size in FALLBACK_SIDEWAYS) {
                layouts.add(fallbackSideways(font, size, weight))
            }
        }
        // Three quick hits per layout, with no window or area to avoid, and the best twelve
        // overall are kept.
        val found = placed(screen, w, h, bitmap, renderer, date, bw, bh, palette, layouts, 3, 12, null, null)
            .sortedByDescending { it.fit.score }
        val top = found.firstOrNull()
        // Nothing is found when no layout gave a probe or a quick hit.
        if (top == null) {
            note.element = " (fallback: no time found)"
            return null
        }
        // the few placements close to the best one get their weight and size tuned
        val weighed = found.take(4)
            .filter { it.fit.score >= top.fit.score - 0.25f }
            .map {
                // The weight is tuned, then the size at that weight, then the weight again at the
                // new size.
                reweighed(
                    context, screen, w, h, bitmap, renderer, date, bw, bh, palette,
                    resized(
                        screen, w, h, bitmap, renderer, date, bw, bh, palette,
                        reweighed(context, screen, w, h, bitmap, renderer, date, bw, bh, palette, it)
                    )
                )
            }
        // Placements scoring below 0.7 give no result, only a note on the best of them.
        val clear = weighed.filter { it.fit.score >= 0.7f }
        if (clear.isEmpty()) {
            // The top placement always passes the 0.25 filter, so weighed is never empty here.
            val best = weighed.maxBy { it.fit.score }
            note.element = " (fallback: best " + fallbackDescribe(bh, best) + ", not clearly there)"
            return null
        }
        // A placement without a date adds 0 for it, so one with a found date wins unless its time
        // fits worse.
        val dated = clear.map {
            fallbackDated(
                w, h, screen, bitmap, renderer, date, bw, bh, palette,
                fallbackAligned(w, bw, screen, h, bitmap, renderer, date, bh, palette, it)
            )
        }.maxBy { it.time.fit.score + (it.date?.fit?.score ?: 0f) }

        val time = dated.time
        var layout = time.layout
        val box = onScreen(time)
        val dateHit = dated.date
        val longMonth = dated.long
        val summary = fallbackDescribe(bh, time) + "; weighed: " +
            weighed.joinToString { "%.2f".format(it.fit.score) }
        val size = time.size
        val dateLayout = dateHit?.layout
        if (dateHit != null) {
            if (layout is CoverClockLayout.TwoLine && dateLayout is CoverClockLayout.TwoLine) {
                // the date line moves into the time's own layout, aligned as the time is
                val dateBox = onScreen(dateHit)
                val x = 2f * when (layout.align) {
                    CoverClockLayout.Align.LEFT -> dateBox.left
                    CoverClockLayout.Align.CENTER -> dateBox.centerX()
                    CoverClockLayout.Align.RIGHT -> dateBox.right
                }
                // The date baseline is scaled about the pivot by the date's size, then its fit
                // offset is added in bitmap pixels. Pivot 100, baseline 0.5 of bh 400 and size 1.2
                // give 220, and dy 3 makes it 226.
                val y = dateHit.pivotY + (dateLayout.dateBaselineFrac * bh - dateHit.pivotY) * dateHit.size +
                    dateHit.fit.dy * 2
                // The date size is divided by the time's size because the layout is drawn at the
                // time's scale, and this keeps the date's pixel size.
                layout = layout.copy(
                    dateLongMonth = dateLayout.dateLongMonth,
                    dateXFrac = fallbackOwnX(time, size, bw, x),
                    dateTextSizeFrac = dateLayout.dateTextSizeFrac * dateHit.size / size,
                    dateBaselineFrac = fallbackOwnY(time, size, bh, y),
                    dateColor = dateLayout.dateColor
                )
            } else if (layout is CoverClockLayout.Sideways && dateLayout is CoverClockLayout.Sideways) {
                // the date goes before or after the time, depending on where it was found
                val dateBox = onScreen(dateHit)
                val above = dateBox.centerY() < box.centerY()
                // The gap between the two boxes is doubled into bitmap pixels. A date after the
                // time pushes the anchor down by the time's own height.
                val gap = (if (above) box.top - dateBox.bottom else dateBox.top - box.bottom) * 2f
                val x = dateHit.pivotX + (dateLayout.dateBaselineFrac * bw - dateHit.pivotX) * dateHit.size +
                    dateHit.fit.dx * 2
                layout = layout.copy(
                    dateBefore = above,
                    anchorFrac = if (above) layout.anchorFrac else layout.anchorFrac + box.height() * 2f / size / bh,
                    dateGapFrac = gap / size / bh,
                    dateLongMonth = dateLayout.dateLongMonth,
                    dateTextSizeFrac = dateLayout.dateTextSizeFrac * dateHit.size / size,
                    dateScale = 1f,
                    dateBaselineFrac = fallbackOwnX(time, size, bw, x),
                    dateColor = dateLayout.dateColor
                )
            }
        }
        // A layout with no ink colours gives no result.
        val (ink, dateInk) = layout.inkColors() ?: return null
        val reset = relayout(
            screen, w, h, bitmap, renderer, date, bw, bh, palette, time, layout,
            layout.withColors(ink, apart(dateInk))
        ) ?: return null
        val fitted = relined(bh, screen, w, h, bitmap, renderer, date, bw, palette, reset, false)
        val dateText = dateHit?.let {
            val (isLong, frac) = fallbackDateKind(it.layout)
            val kind = if (isLong) "long" else "short"
            val px = "%.0f".format(frac * it.size * bh)
            val score = "%.2f".format(it.fit.score)
            "the date with the month $kind, $px px, fitted $score"
        } ?: "no date"
        var alignText = ""
        val longText = longMonth?.let {
            " (the long month fitted ${"%.2f".format(it.fit.score)})"
        } ?: ""
        if (layout is CoverClockLayout.TwoLine) {
            alignText = ", " + layout.align.name.lowercase()
        }
        val clockScore = "%.2f".format(fitted.fit.score)
        note.element = " (fallback: $summary; $dateText$longText$alignText; the clock fitted $clockScore)"
        return fitted
    }

    private fun fallbackKind(layout: CoverClockLayout): String = when (layout) {
        is CoverClockLayout.TwoLine -> if (layout.oneLine) "on one line" else "hours over minutes"
        is CoverClockLayout.Sideways -> "on its side"
        else -> "?"
    }

    // the time's text size in bitmap pixels
    private fun fallbackTextPx(bh: Int, layout: CoverClockLayout, size: Float): Float =
        size * bh * when (layout) {
            is CoverClockLayout.TwoLine -> layout.textSizeFrac
            is CoverClockLayout.Sideways -> layout.timeTextSizeFrac
            else -> 0f
        }

    private fun fallbackDescribe(bh: Int, candidate: Candidate): String {
        val kind = fallbackKind(candidate.layout)
        val px = "%.0f".format(fallbackTextPx(bh, candidate.layout, candidate.size))
        val weight = candidate.weight?.let { " at weight $it" } ?: ""
        val score = "%.2f".format(candidate.fit.score)
        return "the time $kind, $px px$weight, fitted $score"
    }

    /** a scored placement: its score, its offset and the shown keys, if any */
    private class Fit(
        val score: Float,
        val dx: Int,
        val dy: Int,
        val shown: Array<Int>? = null
    )

    /** a cheap first score for an offset and a colour */
    private class Quick(val pre: Float, val dx: Int, val dy: Int, val colour: Int)
}
