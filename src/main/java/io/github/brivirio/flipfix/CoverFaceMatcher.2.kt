package io.github.brivirio.flipfix

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.RectF
import java.util.Date

/**
 * Every refinement below returns the candidate it was given, unchanged, when nothing beats it.
 * Callers can therefore test for a change by identity.
 */
object CoverFaceMatcher {
    /** Where the clock sits on the screen and how well it matches there. */
    private class Fit(val score: Float, val dx: Int, val dy: Int, val shown: Array<Int?>? = null)

    /** Draws the clock at half scale, scaled by [size] about the pivot, and probes the drawing. */
    private fun matchProbeOf(
        matchShot: Bitmap, matchRenderer: CoverClockRenderer,
        date: Date, dayLocked: Int, minuteLocked: Int,
        matchPixels: IntArray, matchWidth: Int, matchHeight: Int,
        layout: CoverClockLayout,
        size: Float = 1f, pivotX: Float = 0f, pivotY: Float = 0f
    ): Probe? {
        /**
         * The bitmap is reused for every trial, so the last drawing is cleared first and cannot
         * leak into this probe.
         */
        matchShot.eraseColor(Color.TRANSPARENT)
        val render = Canvas(matchShot)
        /**
         * This scale is applied first, so any size scale below works in full-scale units and its
         * pivot must be given in them too.
         */
        render.scale(0.5f, 0.5f)
        if (size != 1f) render.scale(size, size, pivotX, pivotY)
        matchRenderer.draw(render, layout, date, dayLocked, minuteLocked)
        /**
         * The buffer must hold at least matchWidth * matchHeight pixels, since rows are copied
         * with a stride of matchWidth.
         */
        matchShot.getPixels(matchPixels, 0, matchWidth, 0, 0, matchWidth, matchHeight)
        return probe(matchPixels, matchWidth, matchHeight)
    }

    /** Grows, or else shrinks, the clock in 5% steps while the fit keeps improving, then tries 1% steps around
     *  the size found. The new size is kept only when it beats the original by a margin. */
    private fun matchResized(
        matchPixels: IntArray, matchWidth: Int, matchHeight: Int,
        matchShot: Bitmap, matchRenderer: CoverClockRenderer, date: Date,
        dayLocked: Int, minuteLocked: Int, shotPixels: IntArray,
        best: Candidate
    ) : Candidate {
        // Without a probe there is no box to take a pivot from, so the size cannot be searched.
        val first = best.probe ?: return best
        // The probe box is measured on the half-scale drawing, so doubling it gives the pivot in
        // full-scale units. A box centred at 120 gives a pivot of 240, which lands back on 120 in
        // the bitmap.
        val pivotX = first.box.centerX() * 2f
        val pivotY = first.box.centerY() * 2f
        var bigger = best
        for (direction in intArrayOf(1, -1)) {
            var step = 1
            while (true) {
                // Sizes run 1.05, 1.10, ... upward and 0.95, 0.90, ... downward, within 0.6 to
                // 1.6.
                val size = 1f + (direction * step * 0.05f)
                if (size < 0.6f || size > 1.6f) break
                // The first size searches the whole screen; later sizes start from the last fit
                val grew = matchResizedAt(
                    best, pivotX, pivotY, matchPixels, matchWidth, matchHeight,
                    matchShot, matchRenderer, date, dayLocked, minuteLocked, shotPixels,
                    size, if (step == 1) null else bigger.fit
                )
                // A tie also stops the walk, so only strict gains move the size on.
                if (grew == null || grew.fit.score <= bigger.fit.score) break
                bigger = grew
                step++
            }
            // Shrinking is tried only when no larger size improved the fit.
            if (bigger !== best) break
        }

        // Fine-tune the size in 1% steps around the one found
        val base = bigger.size
        for (tenth in -4..4) {
            // Rounding to two decimals keeps sums like 1.1 + 0.03 exactly at 1.13, so the
            // comparison with 1f below holds.
            val size = Math.round((base + tenth * 0.01f) * 100f) / 100f
            // Step 0 is the size already found, and 1f is the original size, which was already
            // scored.
            if (tenth == 0 || size == 1f || size < 0.6f || size > 1.6f) continue
            val mark = matchResizedAt(
                best, pivotX, pivotY, matchPixels, matchWidth, matchHeight,
                matchShot, matchRenderer, date, dayLocked, minuteLocked, shotPixels,
                size, bigger.fit
            )
            if (mark != null && mark.fit.score > bigger.fit.score) bigger = mark
        }

        // Keep the new size only when it clearly beats the original
        return if (bigger.fit.score - best.fit.score >= 0.02f) bigger else best
    }

    /** The clock redrawn at a size about the pivot and fitted again; a full search without a head start */
    private fun matchResizedAt(
        best: Candidate, pivotX: Float, pivotY: Float,
        matchPixels: IntArray, matchWidth: Int, matchHeight: Int,
        matchShot: Bitmap, matchRenderer: CoverClockRenderer, date: Date,
        dayLocked: Int, minuteLocked: Int, shotPixels: IntArray,
        size: Float, headStart: Fit?
    ) : Candidate? {
        val matchCandidate = matchProbeOf(
            matchShot, matchRenderer, date, dayLocked, minuteLocked,
            shotPixels, matchWidth, matchHeight, best.layout,
            size, pivotX, pivotY
        ) ?: return null
        val matchFit = if (headStart == null) {
            bestFit(matchCandidate, matchPixels, matchWidth, matchHeight)
        } else {
            bestFit(matchCandidate, matchPixels, matchWidth, matchHeight,
                headStart.dx, headStart.dy, 4, 2)
        }

        // Layout and weight carry over from the original; only probe, fit, size and pivot change.
        return best.copy(probe = matchCandidate, fit = matchFit,
            size = size, pivotX = pivotX, pivotY = pivotY)
    }

    /** Steps the digit weight by 100, first up then down, while the fit keeps improving, with size and pivot held.
     *  The new weight is kept only when it beats the original by a margin. */
    private fun matchReweighed(
        context: Context,
        matchPixels: IntArray, matchWidth: Int, matchHeight: Int,
        matchShot: Bitmap, matchRenderer: CoverClockRenderer, date: Date,
        dayLocked: Int, minuteLocked: Int, shotPixels: IntArray,
        best: Candidate
    ): Candidate {
        // A layout without a digit weight has nothing to step.
        val base = best.layout.digitWeight() ?: return best
        if (!weighable(context, best.layout)) return best
        var bolder = best
        for (direction in intArrayOf(1, -1)) {
            // From a base of 400, this tries 500, 600, ... up to 900, or else 300, 200, 100.
            var weight = base + (direction * 100)
            while (weight in 100..900) {
                val mark = matchReweighedAt(
                    best, matchPixels, matchWidth, matchHeight,
                    matchShot, matchRenderer, date, dayLocked, minuteLocked, shotPixels,
                    weight, bolder.fit
                )
                if (mark == null || mark.fit.score <= bolder.fit.score) break
                bolder = mark
                weight += direction * 100
            }
            // Lighter weights are tried only when no bolder weight improved the fit.
            if (bolder !== best) break
        }
        // When the candidate carries no weight, the halfway steps centre on the base weight.
        val midpoint = bolder.weight ?: base

        // The steps above are 100 apart; try the halfway weights on each side of the one found
        for (next in intArrayOf(midpoint - 50, midpoint + 50)) {
            // If 600 was found, this tries 550 and 650. The base weight itself was already scored
            // as the original.
            if (next !in 100..900 || next == base) continue
            val mark = matchReweighedAt(
                best, matchPixels, matchWidth, matchHeight,
                matchShot, matchRenderer, date, dayLocked, minuteLocked, shotPixels,
                next, bolder.fit
            )
            if (mark != null && mark.fit.score > bolder.fit.score) bolder = mark
        }
        // The same 0.02 margin as for size, measured against the original candidate.
        return if (bolder.fit.score - best.fit.score >= 0.02f) bolder else best
    }

    /** The clock redrawn at a digit weight and fitted near the given offset */
    private fun matchReweighedAt(
        best: Candidate,
        matchPixels: IntArray, matchWidth: Int, matchHeight: Int,
        matchShot: Bitmap, matchRenderer: CoverClockRenderer, date: Date,
        dayLocked: Int, minuteLocked: Int, shotPixels: IntArray,
        weight: Int, headStart: Fit
    ) : Candidate? {
        val matchWeight = best.layout.withDigitWeight(weight)
        val matchCandidate = matchProbeOf(
            matchShot, matchRenderer, date, dayLocked, minuteLocked,
            shotPixels, matchWidth, matchHeight, matchWeight,
            best.size, best.pivotX, best.pivotY
        ) ?: return null
        val matchFit = bestFit(matchCandidate, matchPixels, matchWidth, matchHeight,
            headStart.dx, headStart.dy, 4, 2)

        return best.copy(layout = matchWeight, probe = matchCandidate,
            fit = matchFit, weight = weight)
    }

    /** Moves the hours line, then the date line (with its size), each scored on its own ink only.
     *  The date line is only moved when [resize] is set and its ink is told apart from the hours ink. */
    private fun matchRelined(
        matchHeight: Int,
        matchPixels: IntArray, matchWidth: Int, matchHeight1: Int,
        matchShot: Bitmap, matchRenderer: CoverClockRenderer, date: Date,
        dayLocked: Int, shotPixels: IntArray,
        best: Candidate,
        resize: Boolean = true
    ) : Candidate {
        if (!best.layout.hasLines()) return best
        // Each line is scored on its own ink, so without ink colours the lines cannot be told
        // apart.
        val inks = best.layout.inkColors() ?: return best
        val (hoursInk, dateInk) = inks
        // One offset unit is 4 / matchHeight. At a height of 480 that is 1/120, so the widest
        // offset of 12 moves a line by 0.1.
        val step = 4f / matchHeight
        // Group keys are the group index doubled. The hours line scores only the even key, while
        // the date line scores both keys of its group.
        val hoursGroups: (Probe) -> Set<Int> = { mark -> setOf(mark.groupOf(hoursInk) shl 1) }
        val dateGroups: (Probe) -> Set<Int> = { mark ->
            val group = mark.groupOf(dateInk)
            if (group == mark.groupOf(hoursInk)) {
                // When both lines share one group, the date line cannot be scored on its own. An
                // empty set makes its part score 0, so no date move can pass the margin.
                emptySet()
            } else {
                val firstGroup = group shl 1
                setOf(firstGroup, firstGroup + 1)
            }
        }
        var moved = matchRelinedScan(matchPixels, matchWidth, matchHeight1, best,
            matchShot, matchRenderer, date, dayLocked, matchHeight, shotPixels, best, listOf(1f),
            { lines, offset, _ -> lines.copy(hoursDy = offset * step) },
            hoursGroups)
        // A re-fit is needed only when the hours line actually moved.
        if (moved !== best) {

            val shifted = moved.lines ?: Lines()

            // Fit the moved lines again over a wider reach and keep that when the whole clock scores at least as well
            val united = matchRelinedRender(best, matchPixels, matchWidth, matchHeight1,
                matchShot, matchRenderer, date, dayLocked, matchHeight, shotPixels,
                shifted, moved.fit, 4)
            // On a tie the wider re-fit is kept.
            if (united != null && united.fit.score >= moved.fit.score) moved = united
        }

        if (!resize) return moved

        // The date line is tried at its own size and at the size that undoes the clock's scaling
        val sizes = listOf(1f, 1f / best.size).distinct()
        return matchRelinedScan(matchPixels, matchWidth, matchHeight1, best,
            matchShot, matchRenderer, date, dayLocked, matchHeight, shotPixels, moved, sizes,
            { lines, offset, size -> lines.copy(dateDy = offset * step, dateSize = size) },
            dateGroups)
    }

    /** The clock redrawn with its lines moved and fitted near the given offset; a reach of 0 only checks that offset */
    private fun matchRelinedRender(
        base: Candidate,
        matchPixels: IntArray, matchWidth: Int, matchHeight: Int,
        matchShot: Bitmap, matchRenderer: CoverClockRenderer, date: Date,
        dayLocked: Int, minuteLocked: Int, shotPixels: IntArray,
        lines: Lines,
        headStart: Fit,
        reach: Int
    ) : Candidate? {
        val matchWeight = base.layout.withLines(lines.hoursDy, lines.dateDy, lines.dateSize)
        val matchCandidate = matchProbeOf(
            matchShot, matchRenderer, date, dayLocked, minuteLocked,
            shotPixels, matchWidth, matchHeight, matchWeight,
            base.size, base.pivotX, base.pivotY
        ) ?: return null
        val matchFit = bestFit(matchCandidate, matchPixels, matchWidth, matchHeight,
            headStart.dx, headStart.dy, reach, if (reach == 0) 1 else 2)

        return base.copy(layout = matchWeight, probe = matchCandidate,
            fit = matchFit, lines = lines)
    }

    /** How well one line's ink groups match the screen; 0 when there are none */
    private fun matchRelinedPartScore(
        matchPixels: IntArray, matchWidth: Int, matchHeight: Int,
        candidate: Candidate, partGroups: (Probe) -> Set<Int>
    ) : Float {
        val mark = candidate.probe ?: return 0f
        val parts = partGroups(mark).takeUnless { it.isEmpty() } ?: return 0f
        return score(mark, matchPixels, matchWidth, matchHeight, candidate.fit.dx, candidate.fit.dy, parts)
    }

    /** Moves one line over offsets -12..12 in steps of 2 at each size, scoring only that line's ink,
     *  then tries the offsets one either side of the best. The move is kept only when it raises that score by a margin. */
    private fun matchRelinedScan(
        matchPixels: IntArray, matchWidth: Int, matchHeight: Int,
        base: Candidate,
        matchShot: Bitmap, matchRenderer: CoverClockRenderer, date: Date,
        dayLocked: Int, minuteLocked: Int, shotPixels: IntArray,
        seed: Candidate, sizes: List<Float>,
        withOffset: (Lines, Int, Float) -> Lines,
        partGroups: (Probe) -> Set<Int>
    ) : Candidate {
        // A seed without lines starts from the default, unmoved lines.
        val head = seed.lines ?: Lines()
        val floor = matchRelinedPartScore(matchPixels, matchWidth, matchHeight,
            seed, partGroups)
        var best = seed
        // vest holds the best part score seen so far.
        var vest = floor
        var move = 0
        for (size in sizes) {
            // This gives the 13 offsets -12, -10, ..., 12.
            for (offset in -12..12 step 2) {
                // The unmoved line at its own size is the seed itself
                if (offset == 0 && size == 1f) continue
                val mark = matchRelinedRender(
                    base,
                    matchPixels,
                    matchWidth,
                    matchHeight,
                    matchShot,
                    matchRenderer,
                    date,
                    dayLocked,
                    minuteLocked,
                    shotPixels,
                    withOffset(head, offset, size),
                    seed.fit,
                    reach = 0
                ) ?: continue
                val score = matchRelinedPartScore(matchPixels, matchWidth, matchHeight,
                    mark, partGroups)
                // Strict comparison keeps the first offset found when scores tie.
                if (score > vest) {
                    vest = score
                    best = mark
                    move = offset
                }
            }
        }

        // Try the odd offsets beside the best one, at the size it was found with
        val size = best.lines?.dateSize ?: 1f
        // When no offset beat the seed, move stays 0 and only -1 and +1 are tried.
        val confirm = intArrayOf(move - 1, move + 1)
        for (offset in confirm) {
            // Beside the offsets 12 and -12, the outer neighbours 13 and -13 are skipped.
            if (offset !in -12..12) continue
            val mark = matchRelinedRender(
                base,
                matchPixels,
                matchWidth,
                matchHeight,
                matchShot,
                matchRenderer,
                date,
                dayLocked,
                minuteLocked,
                shotPixels,
                withOffset(head, offset, size),
                seed.fit,
                reach = 0
            ) ?: continue
            val score = matchRelinedPartScore(matchPixels, matchWidth, matchHeight,
                mark, partGroups)
            if (score > vest) {
                vest = score
                best = mark
            }
        }

        // Keep the move only when the line's own score rose clearly
        return if (vest - floor >= 0.1f) best else seed
    }

    /** Applies a refined candidate's size, pivot and weight to another candidate; kept only when it fits better */
    private fun matchLikeRefined(
        matchPixels: IntArray, matchWidth: Int, matchHeight: Int,
        matchShot: Bitmap, matchRenderer: CoverClockRenderer, date: Date,
        dayLocked: Int, minuteLocked: Int, shotPixels: IntArray,
        best: Candidate,
        refined: Candidate
    ) : Candidate {
        // A refined candidate at size 1 with no weight has nothing to transfer.
        if (refined.size == 1f && refined.weight == null) return best
        val layout = refined.weight?.let { best.layout.withDigitWeight(it) } ?: best.layout
        val matchCandidate = matchProbeOf(
            matchShot, matchRenderer, date, dayLocked, minuteLocked,
            shotPixels, matchWidth, matchHeight, layout,
            refined.size, refined.pivotX, refined.pivotY
        ) ?: return best
        val matchFit = bestFit(matchCandidate, matchPixels, matchWidth, matchHeight,
            refined.fit.dx, refined.fit.dy, 4, 2)
        // Ties keep the original candidate.
        if (matchFit.score <= best.fit.score) return best

        return best.copy(layout = layout, probe = matchCandidate, fit = matchFit,
            size = refined.size, pivotX = refined.pivotX, pivotY = refined.pivotY, weight = refined.weight)
    }

    /** The candidate's box moved to where it fits on the screen */
    private fun matchOnScreen(candidate: Candidate) : RectF {
        // This throws on a candidate without a probe, so only probed candidates may be passed.
        val probe = candidate.probe!!
        val screenBox = RectF(probe.box)
        screenBox.offset(candidate.fit.dx.toFloat(), candidate.fit.dy.toFloat())
        return screenBox
    }

    /** Redraws a candidate with another layout at the same size and pivot and fits it near its offset */
    private fun matchRelayout(
        matchPixels: IntArray, matchWidth: Int, matchHeight: Int,
        matchShot: Bitmap, matchRenderer: CoverClockRenderer, date: Date,
        dayLocked: Int, minuteLocked: Int, shotPixels: IntArray,
        best: Candidate,
        previousLayout: CoverClockLayout,
        layout: CoverClockLayout
    ) : Candidate? {
        val matchCandidate = matchProbeOf(
            matchShot, matchRenderer, date, dayLocked, minuteLocked,
            shotPixels, matchWidth, matchHeight, layout,
            best.size, best.pivotX, best.pivotY
        ) ?: return null
        val matchFit = bestFit(matchCandidate, matchPixels, matchWidth, matchHeight,
            best.fit.dx, best.fit.dy, 4, 2)

        // The layout being replaced is recorded in the copy.
        return best.copy(previousLayout = previousLayout,
            layout = layout, probe = matchCandidate, fit = matchFit)
    }
}
