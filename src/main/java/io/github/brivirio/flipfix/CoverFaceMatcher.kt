package io.github.brivirio.flipfix

import android.content.Context
import android.content.SharedPreferences
import android.content.pm.ApplicationInfo
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.RectF
import android.os.SystemClock
import android.provider.Settings
import android.util.Log
import java.io.File
import java.util.Date
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArraySet
import kotlin.math.abs
import kotlin.math.ceil
import kotlin.math.floor
import kotlin.math.max
import kotlin.math.min
import kotlin.math.sqrt

/**
 * Decides what goes on the top of the wallpaper.
 *
 * Candidate layouts are scored against the actual display frame, and the
 * decision is saved together with the preset it was made against.
 */
object CoverFaceMatcher {
    private const val PREFS = "cover_face_match"
    const val FALLBACK = "~fallback"
    /** A saved folder name only counts as fresh if it was saved against this preset. */
    const val PRESET_SETTING = "favorite_list_changed"
    /**
     * Stands for a missing or unreadable preset setting.
     */
    private const val NO_STAMP = "?"

    private const val KEY_STAMP = "stamp"
    private const val KEY_FOLDER = "folder"
    private const val KEY_SCORE = "score"
    private const val KEY_TRIES = "tries"
    private const val KEY_FALLBACK = "fallback"
    /** Saved alongside [KEY_STAMP] - a stamp against an old build forces a rematch. */
    private const val KEY_VERSION = "version"
    private const val KEY_FONT_UNDECIDED = "font_undecided"
    private const val KEY_COLORS = "colors"
    private const val KEY_COLORS_BRIGHTNESS = "colors_brightness"
    private const val KEY_VARIANT = "variant"
    private const val KEY_FONT_VARIANTS = "font_variants"
    private const val KEY_LOOK_AGAIN = "look_again"
    private const val KEY_DATE_DY = "date_dy"
    private const val KEY_DATE_SIZE = "date_size"
    private const val KEY_HOURS_DY = "hours_dy"
    private const val KEY_PIVOT_X = "pivot_x"
    private const val KEY_PIVOT_Y = "pivot_y"
    private const val KEY_SHIFT_X = "shift_x"
    private const val KEY_SHIFT_Y = "shift_y"
    private const val KEY_SIZE = "size"
    private const val KEY_WEIGHT = "weight"

    private const val CENTRED = 0.08f
    private const val FALLBACK_TIMES = 4
    private const val FALLBACK_PLACES = 12
    private const val FALLBACK_DATE_PLACES = 4
    private const val FALLBACK_DATE_MIN = 0.35f
    private const val FALLBACK_LINE_GAP = 0.9f
    private const val FALLBACK_MIN = 0.7f
    /** Marker file that turns on the fallback test in debuggable builds. */
    private const val FALLBACK_TEST = "fallback_test"
    private const val SCALE = 2

    /**
     * The literal exceeds Int range, so Kotlin reads it as a Long; toInt() keeps the same 32 bits
     * as an ARGB colour int with full alpha.
     */
    private const val PICKER_GREY = 0xFF2D2D2D.toInt()
    private const val PICKER_TOLERANCE = 3
    private const val MIN_SHADE = 24
    private const val MAX_TINT_LUMA = 90
    private const val PICKER_PERCENT = 98
    private const val PICKER_EDGE = 64
    private const val WALL_LEAD = 1.5f
    private const val WALL_CLOSE = 150f
    private const val WALL_GRID = 24
    private const val WALL_THUMB = "thumbnail.jpg"
    private const val MIN_FLAT_SHARE = 0.20f
    private const val RING = 3

    private const val CHOSEN_CHROMA = 96
    private const val COARSE_STRIDE = 3
    private const val COLOR_TOLERANCE = 56
    private const val DATE_COLOUR_GAP = 80
    private const val FINE_SIZES = 4
    private const val FINE_SIZE_STEP = 0.01f
    private const val INK_ALPHA = 200
    private const val KEY_TOLERANCE = 24
    private const val LINE_STEP = 4
    private const val LONG_DATE_TIE = 0.15f
    private const val MAX_FONT_VARIANTS = 40
    private const val MAX_HUE_GAP = 45f
    private const val MAX_LINE_STEPS = 12
    private const val MAX_SHIFT = 20
    private const val MAX_SIZE = 1.6f
    private const val MAX_TRIES = 5
    private const val MAX_WEIGHT = 900
    private const val MIN_LINE_GAIN = 0.1f
    private const val MIN_LIT_PER_MILLE = 5
    private const val MIN_OWN_SHARE = 0.15f
    private const val MIN_SCORE = 0.4f
    private const val MIN_SIZE = 0.6f
    private const val MIN_SIZE_GAIN = 0.02f
    private const val MIN_TOLERANCE = 16
    private const val MIN_WEIGHT = 100
    private const val NEAR_SHIFT = 4
    private const val NEAR_STEP = 2
    private const val NEAR_TIE = 0.06f
    private const val OFF = -1f
    private const val QUICK_AGREE = 40
    private const val QUICK_MIN = 0.5f
    private const val QUICK_PER_SHAPE = 3
    private const val QUICK_SAMPLES = 32
    private const val QUICK_STEP = 2
    private const val REFINED_CANDIDATES = 5
    private const val REFINE_GAP = 0.25f
    private const val SAME_PLACE = 0.8f
    private const val SHIFT_STEP = 4
    private const val SIZED_CANDIDATES = 2
    private const val SIZE_STEP = 0.05f
    private const val SURE_SCORE = 0.5f
    private const val TIE_SCORE = 0.02f
    private const val VARIANT_TIE = 0.03f
    private const val WEIGHT_STEP = 100
    /** Largest possible sum of per-channel differences. */
    private const val UNMEASURED_GAP = 255 * 3

    private val WEAK_SIZES: ClosedFloatingPointRange<Float> = 0.8f..1.25f

    private val observers = CopyOnWriteArraySet<() -> Unit>()

    /**
     * The set ignores a second add of the same observer and tolerates add or remove while it is
     * being iterated.
     */
    fun observe(observer: () -> Unit) = observers.add(observer)
    fun stopObserving(observer: () -> Unit) = observers.remove(observer)

    private fun prefs(context: Context): SharedPreferences =
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)

    /** The preset value every saved decision is compared against. */
    fun presetStamp(context: Context): String =
        try {
            // Any failure, including a missing setting that yields null, becomes NO_STAMP instead
            // of an exception.
            Settings.System.getString(context.contentResolver, PRESET_SETTING)
        } catch (e: Throwable) {
            null
        } ?: NO_STAMP

    /**
     * The template currently baked into the wallpaper, if it is still the one we
     * decided on.
     */
    fun activeTemplate(context: Context): File? {
        val prefs = prefs(context)
        // Nothing recorded yet means nothing judged yet - the newest template
        // is then the best guess we have.
        val stamp = prefs.getString(KEY_STAMP, null) ?: return CoverClockLayout.newestTemplate(context)
        // A stamp from another preset returns null rather than the newest template, because that
        // decision no longer applies.
        if (stamp != presetStamp(context)) return null

        // A missing folder reads as empty, which counts as no template.
        val folder = prefs.getString(KEY_FOLDER, "").orEmpty()
        if (folder.isEmpty()) return null

        // Null when the file is missing or unreadable, so callers never get a path they cannot
        // open.
        return File(File(CoverClockLayout.TEMPLATE_ROOT, folder), "cover_clock.png")
            .takeIf(File::canRead)
    }

    /** The folder behind the active template or fallback. */
    fun activeFolder(context: Context): File? =
        activeTemplate(context)?.parentFile ?: activeFallback(context)?.let {
            // The fallback has no template file, so this reports the FALLBACK folder name under
            // the same root.
            File(CoverClockLayout.TEMPLATE_ROOT, FALLBACK)
        }

    /**
     * The layout we drew for ourselves, if the saved decision picked the fallback
     * for the current preset.
     */
    fun activeFallback(context: Context): CoverClockLayout? {
        val prefs = prefs(context)
        // Checked first, so the preset lookup is skipped when the fallback was not chosen.
        if (prefs.getString(KEY_FOLDER, null) != FALLBACK) return null
        // Same guard as [activeTemplate]: it was written off the same decision.
        if (prefs.getString(KEY_STAMP, null) != presetStamp(context)) return null
        // Null when no layout was saved.
        return prefs.getString(KEY_FALLBACK, null)?.let(::decodeLayout)
    }

    // ── The question ────────────────────────────────────────────────────

    /** Whether a template or a fallback is active. */
    private fun known(context: Context): Boolean =
        activeTemplate(context) != null || activeFallback(context) != null

    /** Debuggable builds only, and only while the marker file exists. */
    private fun fallbackTest(context: Context): Boolean =
        (context.applicationInfo.flags and ApplicationInfo.FLAG_DEBUGGABLE) != 0 &&
            File(context.filesDir, FALLBACK_TEST).exists()

    @Volatile
    private var lastUnstampedCheck = 0L
    /**
     * 600_000 ms is ten minutes.
     */
    private const val UNSTAMPED_RECHECK_MS = 600_000L

    /** Whether the saved decision no longer fits the current preset, build or widgets. */
    fun needsCheck(context: Context): Boolean {
        val prefs = prefs(context)
        val stamp = presetStamp(context)
        if (stamp == NO_STAMP) {
            // Without a stamp there is nothing to compare against, so only look
            // again after a while.
            return SystemClock.uptimeMillis() - lastUnstampedCheck > UNSTAMPED_RECHECK_MS ||
                lastUnstampedCheck == 0L
        }
        // --- the stamp was written by a different preset --------------------
        if (prefs.getString(KEY_STAMP, null) != stamp) return true
        // --- the stamp is from a different build
        if (prefs.getLong(KEY_VERSION, -1L) != appVersion(context)) return true
        // Without a widget row for this preset there is nothing to trust yet.
        val row = CoverWidgets.row ?: return true
        if (row.stamp != stamp || CoverWidgets.wantsAnotherLook(stamp)) return true
        if (prefs.getBoolean(KEY_LOOK_AGAIN, false)) return true

        // A missing score defaults to SURE_SCORE, so it does not count as weak on its own.
        val folder = prefs.getString(KEY_FOLDER, "").orEmpty()
        // No template, the fallback, a weak score or an undecided font get a
        // limited number of further tries.
        return (folder.isEmpty() || folder == FALLBACK ||
            prefs.getFloat(KEY_SCORE, SURE_SCORE) < SURE_SCORE ||
            prefs.getBoolean(KEY_FONT_UNDECIDED, false)) &&
            prefs.getInt(KEY_TRIES, 0) < MAX_TRIES
    }

    /**
     * Zero on failure, which forces a rematch against any saved real version code.
     */
    private fun appVersion(context: Context): Long = try {
        context.packageManager.getPackageInfo(context.packageName, 0).longVersionCode
    } catch (e: Throwable) {
        0
    }

    // ── The answer ──────────────────────────────────────────────────────

    /**
     * The lock-screen preset check. Reads the clock off [shot], the cover taken at [shotAt] under
     * the preset stamp [preset]: the templates' readings are drawn and fitted to it, the leaders
     * refined, and the fallback drawn where none fits. [doubt] is asked before the snapshot is
     * trusted; then the decision and the widgets below the clock are saved against [preset] and
     * the observers told. [recheck] marks the first look of a wake, which counts as a try.
     * Returns whether another look is owed.
     */
    fun match(context: Context, shot: Bitmap, shotAt: Date, preset: String, recheck: Boolean, doubt: () -> Doubt): Boolean {
        // The snapshot is judged at 1/SCALE; the renderer still draws full-size fractions into it.
        val bw = shot.width
        val bh = shot.height
        val w = bw / SCALE
        val h = bh / SCALE
        val screen = IntArray(w * h)
        val small = Bitmap.createScaledBitmap(shot, w, h, true)
        small.getPixels(screen, 0, w, 0, 0, w, h)
        if (small !== shot) small.recycle()
        shot.recycle()
        if (presetStamp(context) != preset) {
            Log.d("FlipFix", "cover preset check: the preset changed since the snapshot")
            return false
        }
        if (isPresetPicker(screen, w, h)) {
            Log.d("FlipFix", "cover preset check: the preset picker is showing")
            return true
        }
        if (screen.count { luma(it) > 0 } * 1000L < MIN_LIT_PER_MILLE.toLong() * screen.size) {
            Log.d("FlipFix", "cover preset check: the snapshot is dark")
            return true
        }
        val bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888)
        val palette = IntArray(w * h)
        val renderer = CoverClockRenderer(context)
        val wallpaper = closestWallpaper(screen, w, h)

        // One candidate per reading; templates that read alike share it.
        val readings = LinkedHashMap<CoverClockLayout, MutableList<File>>()
        if (!fallbackTest(context)) for (file in CoverClockLayout.templates()) {
            if (!CoverClockLayout.sameShape(file, bw, bh)) continue
            for (layout in CoverClockLayout.variants(context, file)) readings.getOrPut(layout) { mutableListOf() } += file
        }
        val scored = readings.mapNotNull { (layout, files) ->
            val probe = probeOf(bitmap, renderer, shotAt, bw, bh, palette, w, h, layout) ?: return@mapNotNull null
            Candidate(files, layout, layout, probe, bestFit(probe, screen, w, h))
        }.filter { showsOwnColours(it, screen, w, h) }.sortedBy(::negScoreOrder)

        // The leaders close to the top get their weight and size searched; the rest take the
        // best leader's.
        val top = scored.firstOrNull()?.fit?.score ?: 0f
        val close = scored.take(REFINED_CANDIDATES).filter { it.fit.score >= top - REFINE_GAP }
        val sized = close.take(SIZED_CANDIDATES).map {
            reweighed(
                context, screen, w, h, bitmap, renderer, shotAt, bw, bh, palette,
                resized(
                    screen, w, h, bitmap, renderer, shotAt, bw, bh, palette,
                    reweighed(context, screen, w, h, bitmap, renderer, shotAt, bw, bh, palette, it),
                ),
            )
        }
        val refined = (sized + close.drop(SIZED_CANDIDATES).map {
            matchLikeRefined(screen, w, h, bitmap, renderer, shotAt, bw, bh, palette, it, sized.maxBy { s -> s.fit.score })
        }).sortedWith(compareBy(::negScoreOrder, ::colourGapOrder))

        // Within TIE_SCORE of the best, the wallpaper's own folder wins. Font variants of that
        // template fitting alike in one place leave the font undecided: the variant chosen before
        // for the template is kept.
        var best = refined.firstOrNull()
        refined.firstOrNull { ofWallpaper(wallpaper, it) && best!!.fit.score - it.fit.score <= TIE_SCORE }?.let { best = it }
        var undecided = false
        best?.let { lead ->
            val alike = refined.filter { it.files == lead.files && lead.fit.score - it.fit.score <= VARIANT_TIE }
            val file = lead.files.maxBy { it.lastModified() }
            val key = "${file.path}@${file.lastModified()}"
            undecided = alike.size > 1 && onePlace(alike)
            if (!undecided) rememberVariant(context, key, variantOf(context, lead))
            else knownVariant(context, key)?.let { v -> alike.firstOrNull { variantOf(context, it) == v } }?.let { best = it }
        }

        val note = StringBuilder()
        val chosen = best?.takeIf { it.fit.score >= MIN_SCORE }
            ?.let { relined(bh, screen, w, h, bitmap, renderer, shotAt, bw, palette, it) }
            ?: fallback(context, note, bh, bw, screen, w, h, bitmap, renderer, shotAt, palette)
        // A template candidate is saved under the wallpaper's folder when it holds one, else under
        // its newest; the fallback under FALLBACK, with no layout when it found none.
        val folder = chosen?.files?.let { files ->
            (files.firstOrNull { it.parentFile?.name == wallpaper?.folder } ?: files.maxByOrNull { it.lastModified() })
                ?.parentFile?.name
        } ?: FALLBACK

        when (val d = doubt()) {
            is Doubt.Discard -> {
                Log.d("FlipFix", "cover preset check discarded: ${d.why}")
                return false
            }
            is Doubt.LookAgain -> {
                Log.d("FlipFix", "cover preset check not trusted: ${d.why}")
                CoverWidgets.missedLook(preset, folder)
                prefs(context).edit().putBoolean(KEY_LOOK_AGAIN, true).apply()
                return true
            }
            Doubt.None -> {}
        }

        val prefs = prefs(context)
        // The first look of each wake counts as one more try at the same preset.
        val tries = if (prefs.getString(KEY_STAMP, null) != preset) 0
            else prefs.getInt(KEY_TRIES, 0) + (if (recheck) 1 else 0)
        val lines = chosen?.lines ?: Lines()
        val colors = chosen?.let { clockColors(it, w, h) }
        prefs.edit()
            .putString(KEY_STAMP, preset)
            .putLong(KEY_VERSION, appVersion(context))
            .putString(KEY_FOLDER, folder)
            .putString(KEY_FALLBACK, chosen?.takeIf { it.files.isEmpty() }?.let { encodeLayout(it.previousLayout ?: it.layout) })
            .putInt(KEY_VARIANT, chosen?.let { variantOf(context, it) } ?: 0)
            .putFloat(KEY_SCORE, chosen?.fit?.score ?: 0f)
            .putInt(KEY_TRIES, tries)
            .putBoolean(KEY_FONT_UNDECIDED, undecided && chosen?.files?.isNotEmpty() == true)
            .putBoolean(KEY_LOOK_AGAIN, false)
            .putInt(KEY_WEIGHT, chosen?.weight ?: 0)
            .putFloat(KEY_SHIFT_X, (chosen?.fit?.dx ?: 0) * SCALE.toFloat())
            .putFloat(KEY_SHIFT_Y, (chosen?.fit?.dy ?: 0) * SCALE.toFloat())
            .putFloat(KEY_SIZE, chosen?.size ?: 1f)
            .putFloat(KEY_PIVOT_X, chosen?.pivotX ?: 0f)
            .putFloat(KEY_PIVOT_Y, chosen?.pivotY ?: 0f)
            .putFloat(KEY_HOURS_DY, lines.hoursDy)
            .putFloat(KEY_DATE_DY, lines.dateDy)
            .putFloat(KEY_DATE_SIZE, lines.dateSize)
            .putString(KEY_COLORS, colors?.encode())
            .apply()
        if (preset == NO_STAMP) lastUnstampedCheck = SystemClock.uptimeMillis()

        val widgets = CoverWidgets.look(
            preset, chosen?.let { folder }, screen, w, h, chosen?.let(::onScreen), chosen?.layout?.alignment(),
        )
        Log.d(
            "FlipFix",
            "cover preset check: ${refined.joinToString { labelScoreAgain(it) }} of ${scored.joinToString { labelScore(it) }}" +
                " -> ${chosen?.let { if (it.files.isEmpty()) fallbackLabel(it) else labelName(it) } ?: "no clock"}" +
                "${colors?.let { " in " + it.describe() } ?: ""}$note$widgets",
        )
        observers.forEach { it() }
        return needsCheck(context)
    }

    /*
     * Every refinement below returns the candidate it was given, unchanged, when nothing beats it.
     * Callers can therefore test for a change by identity.
     */
    /** Draws the clock at half scale, scaled by [size] about the pivot, and probes the drawing. */
    private fun probeOf(
        bitmap: Bitmap, renderer: CoverClockRenderer,
        date: Date, bw: Int, bh: Int,
        palette: IntArray, w: Int, h: Int,
        layout: CoverClockLayout,
        size: Float = 1f, pivotX: Float = 0f, pivotY: Float = 0f
    ): Probe? {
        /**
         * The bitmap is reused for every trial, so the last drawing is cleared first and cannot
         * leak into this probe.
         */
        bitmap.eraseColor(Color.TRANSPARENT)
        val render = Canvas(bitmap)
        /**
         * This scale is applied first, so any size scale below works in full-scale units and its
         * pivot must be given in them too.
         */
        render.scale(0.5f, 0.5f)
        if (size != 1f) render.scale(size, size, pivotX, pivotY)
        renderer.draw(render, layout, date, bw.toFloat(), bh.toFloat())
        /**
         * The buffer must hold at least w * h pixels, since rows are copied
         * with a stride of w.
         */
        bitmap.getPixels(palette, 0, w, 0, 0, w, h)
        return probe(palette, w, h)
    }

    /** Grows, or else shrinks, the clock in 5% steps while the fit keeps improving, then tries 1% steps around
     *  the size found. The new size is kept only when it beats the original by a margin. */
    private fun resized(
        screen: IntArray, w: Int, h: Int,
        bitmap: Bitmap, renderer: CoverClockRenderer, date: Date,
        bw: Int, bh: Int, palette: IntArray,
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
                val size = 1f + (direction * step * SIZE_STEP)
                if (size < MIN_SIZE || size > MAX_SIZE) break
                // The first size searches the whole screen; later sizes start from the last fit
                val grew = matchResizedAt(
                    best, pivotX, pivotY, screen, w, h,
                    bitmap, renderer, date, bw, bh, palette,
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
        for (fineStep in -FINE_SIZES..FINE_SIZES) {
            // Rounding to two decimals keeps sums like 1.1 + 0.03 exactly at 1.13, so the
            // comparison with 1f below holds.
            val size = Math.round((base + fineStep * FINE_SIZE_STEP) * 100f) / 100f
            // Step 0 is the size already found, and 1f is the original size, which was already
            // scored.
            if (fineStep == 0 || size == 1f || size < MIN_SIZE || size > MAX_SIZE) continue
            val mark = matchResizedAt(
                best, pivotX, pivotY, screen, w, h,
                bitmap, renderer, date, bw, bh, palette,
                size, bigger.fit
            )
            if (mark != null && mark.fit.score > bigger.fit.score) bigger = mark
        }

        // Keep the new size only when it clearly beats the original
        return if (bigger.fit.score - best.fit.score >= MIN_SIZE_GAIN) bigger else best
    }

    /** The clock redrawn at a size about the pivot and fitted again; a full search without a head start */
    private fun matchResizedAt(
        best: Candidate, pivotX: Float, pivotY: Float,
        screen: IntArray, w: Int, h: Int,
        bitmap: Bitmap, renderer: CoverClockRenderer, date: Date,
        bw: Int, bh: Int, palette: IntArray,
        size: Float, headStart: Fit?
    ) : Candidate? {
        val probe = probeOf(
            bitmap, renderer, date, bw, bh,
            palette, w, h, best.layout,
            size, pivotX, pivotY
        ) ?: return null
        val fit = if (headStart == null) {
            bestFit(probe, screen, w, h)
        } else {
            bestFit(probe, screen, w, h,
                headStart.dx, headStart.dy, NEAR_SHIFT, NEAR_STEP)
        }

        // Layout and weight carry over from the original; only probe, fit, size and pivot change.
        return best.copy(probe = probe, fit = fit,
            size = size, pivotX = pivotX, pivotY = pivotY)
    }

    /** Steps the digit weight by 100, first up then down, while the fit keeps improving, with size and pivot held.
     *  The new weight is kept only when it beats the original by a margin. */
    private fun reweighed(
        context: Context,
        screen: IntArray, w: Int, h: Int,
        bitmap: Bitmap, renderer: CoverClockRenderer, date: Date,
        bw: Int, bh: Int, palette: IntArray,
        best: Candidate
    ): Candidate {
        // A layout without a digit weight has nothing to step.
        val base = best.layout.digitWeight() ?: return best
        if (!weighable(context, best.layout)) return best
        var bolder = best
        for (direction in intArrayOf(1, -1)) {
            // From a base of 400, this tries 500, 600, ... up to 900, or else 300, 200, 100.
            var weight = base + (direction * WEIGHT_STEP)
            while (weight in MIN_WEIGHT..MAX_WEIGHT) {
                val mark = matchReweighedAt(
                    best, screen, w, h,
                    bitmap, renderer, date, bw, bh, palette,
                    weight, bolder.fit
                )
                if (mark == null || mark.fit.score <= bolder.fit.score) break
                bolder = mark
                weight += direction * WEIGHT_STEP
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
            if (next !in MIN_WEIGHT..MAX_WEIGHT || next == base) continue
            val mark = matchReweighedAt(
                best, screen, w, h,
                bitmap, renderer, date, bw, bh, palette,
                next, bolder.fit
            )
            if (mark != null && mark.fit.score > bolder.fit.score) bolder = mark
        }
        // The same 0.02 margin as for size, measured against the original candidate.
        return if (bolder.fit.score - best.fit.score >= MIN_SIZE_GAIN) bolder else best
    }

    /** The clock redrawn at a digit weight and fitted near the given offset */
    private fun matchReweighedAt(
        best: Candidate,
        screen: IntArray, w: Int, h: Int,
        bitmap: Bitmap, renderer: CoverClockRenderer, date: Date,
        bw: Int, bh: Int, palette: IntArray,
        weight: Int, headStart: Fit
    ) : Candidate? {
        val layout = best.layout.withDigitWeight(weight)
        val probe = probeOf(
            bitmap, renderer, date, bw, bh,
            palette, w, h, layout,
            best.size, best.pivotX, best.pivotY
        ) ?: return null
        val fit = bestFit(probe, screen, w, h,
            headStart.dx, headStart.dy, NEAR_SHIFT, NEAR_STEP)

        return best.copy(layout = layout, probe = probe,
            fit = fit, weight = weight)
    }

    /** Moves the hours line, then the date line (with its size), each scored on its own ink only.
     *  The date line is only moved when [resize] is set and its ink is told apart from the hours ink. */
    private fun relined(
        bh: Int,
        screen: IntArray, w: Int, h: Int,
        bitmap: Bitmap, renderer: CoverClockRenderer, date: Date,
        bw: Int, palette: IntArray,
        best: Candidate,
        resize: Boolean = true
    ) : Candidate {
        if (!best.layout.hasLines()) return best
        // Each line is scored on its own ink, so without ink colours the lines cannot be told
        // apart.
        val inks = best.layout.inkColors() ?: return best
        val (hoursInk, dateInk) = inks
        // One offset unit is 4 / bh. At a height of 480 that is 1/120, so the widest
        // offset of 12 moves a line by 0.1.
        val step = LINE_STEP.toFloat() / bh
        // Group keys are the group index doubled. The hours line scores only the even key, while
        // the date line scores both keys of its group.
        val hoursGroups: (Probe) -> Set<Int> = { mark -> setOf(mark.groupOf(hoursInk) * 2) }
        val dateGroups: (Probe) -> Set<Int> = { mark ->
            val group = mark.groupOf(dateInk)
            if (group == mark.groupOf(hoursInk)) {
                // When both lines share one group, the date line cannot be scored on its own. An
                // empty set makes its part score 0, so no date move can pass the margin.
                emptySet()
            } else {
                val firstGroup = group * 2
                setOf(firstGroup, firstGroup + 1)
            }
        }
        var moved = matchRelinedScan(screen, w, h, best,
            bitmap, renderer, date, bw, bh, palette, best, listOf(1f),
            { lines, offset, _ -> lines.copy(hoursDy = offset * step) },
            hoursGroups)
        // A re-fit is needed only when the hours line actually moved.
        if (moved !== best) {

            val shifted = moved.lines ?: Lines()

            // Fit the moved lines again over a wider reach and keep that when the whole clock scores at least as well
            val united = matchRelinedRender(best, screen, w, h,
                bitmap, renderer, date, bw, bh, palette,
                shifted, moved.fit, NEAR_SHIFT)
            // On a tie the wider re-fit is kept.
            if (united != null && united.fit.score >= moved.fit.score) moved = united
        }

        if (!resize) return moved

        // The date line is tried at its own size and at the size that undoes the clock's scaling
        val sizes = listOf(1f, 1f / best.size).distinct()
        return matchRelinedScan(screen, w, h, best,
            bitmap, renderer, date, bw, bh, palette, moved, sizes,
            { lines, offset, size -> lines.copy(dateDy = offset * step, dateSize = size) },
            dateGroups)
    }

    /** The clock redrawn with its lines moved and fitted near the given offset; a reach of 0 only checks that offset */
    private fun matchRelinedRender(
        base: Candidate,
        screen: IntArray, w: Int, h: Int,
        bitmap: Bitmap, renderer: CoverClockRenderer, date: Date,
        bw: Int, bh: Int, palette: IntArray,
        lines: Lines,
        headStart: Fit,
        reach: Int
    ) : Candidate? {
        val layout = base.layout.withLines(lines.hoursDy, lines.dateDy, lines.dateSize)
        val probe = probeOf(
            bitmap, renderer, date, bw, bh,
            palette, w, h, layout,
            base.size, base.pivotX, base.pivotY
        ) ?: return null
        val fit = bestFit(probe, screen, w, h,
            headStart.dx, headStart.dy, reach, if (reach == 0) 1 else 2)

        return base.copy(layout = layout, probe = probe,
            fit = fit, lines = lines)
    }

    /** How well one line's ink groups match the screen; 0 when there are none */
    private fun matchRelinedPartScore(
        screen: IntArray, w: Int, h: Int,
        candidate: Candidate, partGroups: (Probe) -> Set<Int>
    ) : Float {
        val mark = candidate.probe ?: return 0f
        val parts = partGroups(mark).takeUnless { it.isEmpty() } ?: return 0f
        return score(mark, screen, w, h, candidate.fit.dx, candidate.fit.dy, parts)
    }

    /** Moves one line over offsets -12..12 in steps of 2 at each size, scoring only that line's ink,
     *  then tries the offsets one either side of the best. The move is kept only when it raises that score by a margin. */
    private fun matchRelinedScan(
        screen: IntArray, w: Int, h: Int,
        base: Candidate,
        bitmap: Bitmap, renderer: CoverClockRenderer, date: Date,
        bw: Int, bh: Int, palette: IntArray,
        seed: Candidate, sizes: List<Float>,
        withOffset: (Lines, Int, Float) -> Lines,
        partGroups: (Probe) -> Set<Int>
    ) : Candidate {
        // A seed without lines starts from the default, unmoved lines.
        val head = seed.lines ?: Lines()
        val floor = matchRelinedPartScore(screen, w, h,
            seed, partGroups)
        var best = seed
        var bestScore = floor
        var move = 0
        for (size in sizes) {
            // This gives the 13 offsets -12, -10, ..., 12.
            for (offset in -MAX_LINE_STEPS..MAX_LINE_STEPS step 2) {
                // The unmoved line at its own size is the seed itself
                if (offset == 0 && size == 1f) continue
                val mark = matchRelinedRender(
                    base,
                    screen,
                    w,
                    h,
                    bitmap,
                    renderer,
                    date,
                    bw,
                    bh,
                    palette,
                    withOffset(head, offset, size),
                    seed.fit,
                    reach = 0
                ) ?: continue
                val score = matchRelinedPartScore(screen, w, h,
                    mark, partGroups)
                // Strict comparison keeps the first offset found when scores tie.
                if (score > bestScore) {
                    bestScore = score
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
            if (offset !in -MAX_LINE_STEPS..MAX_LINE_STEPS) continue
            val mark = matchRelinedRender(
                base,
                screen,
                w,
                h,
                bitmap,
                renderer,
                date,
                bw,
                bh,
                palette,
                withOffset(head, offset, size),
                seed.fit,
                reach = 0
            ) ?: continue
            val score = matchRelinedPartScore(screen, w, h,
                mark, partGroups)
            if (score > bestScore) {
                bestScore = score
                best = mark
            }
        }

        // Keep the move only when the line's own score rose clearly
        return if (bestScore - floor >= MIN_LINE_GAIN) best else seed
    }

    /** Applies a refined candidate's size, pivot and weight to another candidate; kept only when it fits better */
    private fun matchLikeRefined(
        screen: IntArray, w: Int, h: Int,
        bitmap: Bitmap, renderer: CoverClockRenderer, date: Date,
        bw: Int, bh: Int, palette: IntArray,
        best: Candidate,
        refined: Candidate
    ) : Candidate {
        // A refined candidate at size 1 with no weight has nothing to transfer.
        if (refined.size == 1f && refined.weight == null) return best
        val layout = refined.weight?.let { best.layout.withDigitWeight(it) } ?: best.layout
        val probe = probeOf(
            bitmap, renderer, date, bw, bh,
            palette, w, h, layout,
            refined.size, refined.pivotX, refined.pivotY
        ) ?: return best
        val fit = bestFit(probe, screen, w, h,
            refined.fit.dx, refined.fit.dy, NEAR_SHIFT, NEAR_STEP)
        // Ties keep the original candidate.
        if (fit.score <= best.fit.score) return best

        return best.copy(layout = layout, probe = probe, fit = fit,
            size = refined.size, pivotX = refined.pivotX, pivotY = refined.pivotY, weight = refined.weight)
    }

    /** The candidate's box moved to where it fits on the screen */
    private fun onScreen(candidate: Candidate) : RectF {
        // This throws on a candidate without a probe, so only probed candidates may be passed.
        val probe = candidate.probe!!
        val screenBox = RectF(probe.box)
        screenBox.offset(candidate.fit.dx.toFloat(), candidate.fit.dy.toFloat())
        return screenBox
    }

    /** Redraws a candidate with another layout at the same size and pivot and fits it near its offset */
    private fun relayout(
        screen: IntArray, w: Int, h: Int,
        bitmap: Bitmap, renderer: CoverClockRenderer, date: Date,
        bw: Int, bh: Int, palette: IntArray,
        best: Candidate,
        previousLayout: CoverClockLayout,
        layout: CoverClockLayout
    ) : Candidate? {
        val probe = probeOf(
            bitmap, renderer, date, bw, bh,
            palette, w, h, layout,
            best.size, best.pivotX, best.pivotY
        ) ?: return null
        val fit = bestFit(probe, screen, w, h,
            best.fit.dx, best.fit.dy, NEAR_SHIFT, NEAR_STEP)

        // The layout being replaced is recorded in the copy.
        return best.copy(previousLayout = previousLayout,
            layout = layout, probe = probe, fit = fit)
    }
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
                    val s = score(best, screen, w, h, q.dx + dx, q.dy + dy, stride = 2)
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
            else Candidate(listOf(), shape, shape, probe, bestFit(probe, screen, w, h, 0, 0, NEAR_SHIFT, NEAR_STEP))
        }
    }

    /** A fallback time with the date found beside it, and the date's long-month form when one was tried. */
    private class FallbackDated(val time: Candidate, val date: Candidate?, val long: Candidate?)

    /**
     * tries the generic font in every fallback shape, size and weight, and
     * writes what it found into [note]
     */
    private fun fallback(
        context: Context, note: StringBuilder, bh: Int, bw: Int, screen: IntArray, w: Int, h: Int,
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
                layouts.add(fallbackLine(font, size, FALLBACK_LINE_GAP, weight))
            }
            for (size in FALLBACK_SIDEWAYS) {
                layouts.add(fallbackSideways(font, size, weight))
            }
        }
        // Three quick hits per layout, with no window or area to avoid, and the best twelve
        // overall are kept.
        val found = placed(screen, w, h, bitmap, renderer, date, bw, bh, palette, layouts, QUICK_PER_SHAPE, FALLBACK_PLACES, null, null)
            .sortedByDescending { it.fit.score }
        val top = found.firstOrNull()
        // Nothing is found when no layout gave a probe or a quick hit.
        if (top == null) {
            note.append(" (fallback: no time found)")
            return null
        }
        // the few placements close to the best one get their weight and size tuned
        val weighed = found.take(FALLBACK_TIMES)
            .filter { it.fit.score >= top.fit.score - REFINE_GAP }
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
        val clear = weighed.filter { it.fit.score >= FALLBACK_MIN }
        if (clear.isEmpty()) {
            // The top placement always passes the 0.25 filter, so weighed is never empty here.
            val best = weighed.maxBy { it.fit.score }
            note.append(" (fallback: best " + fallbackDescribe(bh, best) + ", not clearly there)")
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
                    dateAnchorXFrac = fallbackOwnX(time, size, bw, x),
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
                    timeFirst = above,
                    anchorFrac = if (above) layout.anchorFrac else layout.anchorFrac + box.height() * 2f / size / bh,
                    gapFrac = gap / size / bh,
                    dateLongMonth = dateLayout.dateLongMonth,
                    dateTextSizeFrac = dateLayout.dateTextSizeFrac * dateHit.size / size,
                    dateScaleX = 1f,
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
        note.append(" (fallback: $summary; $dateText$longText$alignText; the clock fitted $clockScore)")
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

    /**
     * Re-aligns a two-line clock to the side of the face it sits on, keeping the
     * result only if it fits about as well as [candidate].
     */
    private fun fallbackAligned(w: Int, bw: Int, screen: IntArray, h: Int, bitmap: Bitmap, renderer: CoverClockRenderer, date: Date, bh: Int, palette: IntArray, candidate: Candidate): Candidate {
        val layout = candidate.layout
        if (layout !is CoverClockLayout.TwoLine) return candidate
        val box = onScreen(candidate)
        val centreX = (box.centerX() / w)
        val wanted = when {
            centreX < 0.5f - CENTRED -> CoverClockLayout.Align.LEFT
            centreX > 0.5f + CENTRED -> CoverClockLayout.Align.RIGHT
            else -> CoverClockLayout.Align.CENTER
        }
        if (wanted == layout.align) return candidate
        // Move the anchor by half the clock's width toward the new alignment side.
        val hang = (box.width() * 2f / candidate.size / bw) / 2f
        val shifted = layout.copy(
            align = wanted,
            anchorXFrac = layout.anchorXFrac + if (wanted == CoverClockLayout.Align.LEFT) -hang else hang,
        )
        val kept = relayout(screen, w, h, bitmap, renderer, date, bw, bh, palette, candidate, shifted, shifted)
        return kept?.takeIf { it.fit.score >= candidate.fit.score - TIE_SCORE } ?: candidate
    }

    /**
     * Tries date lines of every fallback size, in short and long month form, in the
     * band around [candidate]'s clock and keeps the best one that fits well enough.
     */
    private fun fallbackDated(w: Int, h: Int, screen: IntArray, bitmap: Bitmap, renderer: CoverClockRenderer, date: Date, bw: Int, bh: Int, palette: IntArray, candidate: Candidate): FallbackDated {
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
            screen, w, h, bitmap, renderer, date, bw, bh, palette,
            trials, QUICK_PER_SHAPE, FALLBACK_DATE_PLACES, rest, box,
            layout.inkColors()?.first,
        )
        var best = scored.maxByOrNull { it.fit.score }?.takeIf { it.fit.score >= FALLBACK_DATE_MIN }
            ?: return FallbackDated(candidate, null, null)
        // Prefer the long month form unless it scores clearly worse.
        val longer = fallbackDatedLonger(bw, bh, screen, w, h, bitmap, renderer, date, palette, best)
        if (longer != null) {
            if (longer.fit.score >= best.fit.score - LONG_DATE_TIE) best = longer
        }
        return FallbackDated(candidate, resized(screen, w, h, bitmap, renderer, date, bw, bh, palette, best), longer)
    }

    /**
     * The same candidate with the month written out in full. `null` when it already
     * is, when the layout has no date, or when either date box can't be measured.
     */
    private fun fallbackDatedLonger(bw: Int, bh: Int, screen: IntArray, w: Int, h: Int, bitmap: Bitmap, renderer: CoverClockRenderer, date: Date, palette: IntArray, candidate: Candidate): Candidate? {
        val base = candidate.layout
        val longer = when (base) {
            is CoverClockLayout.TwoLine -> base.takeUnless { it.dateLongMonth }?.copy(dateLongMonth = true)
            is CoverClockLayout.Sideways -> base.takeUnless { it.dateLongMonth }?.copy(dateLongMonth = true)
            else -> null
        } ?: return null
        val here = candidate.probe?.box ?: return null
        val there = probeOf(bitmap, renderer, date, bw, bh, palette, w, h, longer)?.box ?: return null
        // Line the longer date up with the old one: left edges, or bottom edges when sideways.
        val dx = if (base is CoverClockLayout.Sideways) 0f else here.left - there.left
        val dy = if (base is CoverClockLayout.Sideways) here.bottom - there.bottom else 0f
        val aligned = moved(longer, 2f * dx / bw, 2f * dy / bh)
        val measured = probeOf(bitmap, renderer, date, bw, bh, palette, w, h, aligned) ?: return null
        return candidate.copy(
            parsed = aligned,
            layout = aligned,
            probe = measured,
            fit = bestFit(measured, screen, w, h, candidate.fit.dx, candidate.fit.dy, NEAR_SHIFT, NEAR_STEP),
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
        if (!known(context)) null else prefs(context).getInt(KEY_WEIGHT, 0).takeIf { it > 0 }

    /** The stored font variant index, `0` when none was stored. */
    fun activeVariant(context: Context): Int = prefs(context).getInt(KEY_VARIANT, 0)

    /** The font variant stored for [rendererKey], if any. */
    private fun knownVariant(context: Context, rendererKey: String): Int? =
        prefs(context).getString(KEY_FONT_VARIANTS, null)
            ?.split(';')?.firstOrNull { it.startsWith("$rendererKey=") }
            ?.substringAfter('=')?.toIntOrNull()

    /** Stores [variant] for [rendererKey], keeping at most the 39 latest other entries. */
    private fun rememberVariant(context: Context, rendererKey: String, variant: Int) {
        val prefs = prefs(context)
        val kept = (prefs.getString(KEY_FONT_VARIANTS, null)?.split(';').orEmpty())
            .filter { it.isNotEmpty() && !it.startsWith("$rendererKey=") }
            .takeLast(39)
        prefs.edit().putString(KEY_FONT_VARIANTS, (kept + "$rendererKey=$variant").joinToString(";")).apply()
    }

    /** The stored placement, or the default one when none is known. */
    fun activePlacement(context: Context): Placement =
        if (!known(context)) Placement() else prefs(context).run {
            Placement(
                getFloat(KEY_SHIFT_X, 0f), getFloat(KEY_SHIFT_Y, 0f),
                getFloat(KEY_SIZE, 1f),
                getFloat(KEY_PIVOT_X, 0f), getFloat(KEY_PIVOT_Y, 0f),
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
        if (top != null && bottom != null && colorDistance(top, bottom) >= MIN_SHADE) {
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
        else prefs(context).getString(KEY_COLORS, null)?.let { ClockColors.decode(it) }

    /** The fitted line offsets, or `null` when there aren't any. */
    fun activeLines(context: Context): Lines? {
        if (!known(context)) return null
        val prefs = prefs(context)
        return Lines(
            prefs.getFloat(KEY_HOURS_DY, 0f),
            prefs.getFloat(KEY_DATE_DY, 0f),
            prefs.getFloat(KEY_DATE_SIZE, 1f),
        ).takeIf { it != Lines() }
    }

    // Date text sizes for the fallback layouts; the first one is the default.
    private val FALLBACK_DATE_SIZES = floatArrayOf(0.036f, 0.044f, 0.054f, 0.066f, 0.08f)

    // Color grids of wallpaper thumbnails, keyed by path and modification time; empty when unreadable.
    private val wallGrids = ConcurrentHashMap<String, FloatArray>()

    /** A wallpaper folder, its distance to the screen and the distance of the runner-up. */
    private class Wallpaper(val folder: String, val distance: Float, val next: Float)

    /**
     * Finds the cover wallpaper whose thumbnail colors best match the screen. Returns null
     * unless the best one is close enough and clearly ahead of the second best.
     */
    private fun closestWallpaper(screen: IntArray, w: Int, h: Int): Wallpaper? {
        val target = grid(screen, w, h)
        val ranked = File(CoverClockLayout.TEMPLATE_ROOT).listFiles()
            ?.mapNotNull { folder ->
                val preview = wallpaperGrid(folder) ?: return@mapNotNull null
                folder.name to wallDistance(target, preview)
            }
            ?.sortedBy { it.second } ?: return null
        // Without a runner-up the 1.5x margin below cannot be checked.
        if (ranked.size < 2) return null

        val wallpaper = Wallpaper(ranked[0].first, ranked[0].second, ranked[1].second)
        return wallpaper.takeIf {
            // The runner-up must be at least 1.5 times farther away. For example, a best of 80
            // needs a next of at least 120.
            it.distance <= WALL_CLOSE &&
                it.next >= it.distance * WALL_LEAD
        }
    }

    /** Average RGB of each cell of a 24x24 grid laid over the image. */
    private fun grid(px: IntArray, w: Int, h: Int): FloatArray {
        val sums = FloatArray(WALL_GRID * WALL_GRID * 3)
        val counts = IntArray(WALL_GRID * WALL_GRID)
        for (y in 0 until h) for (x in 0 until w) {
            // Integer division maps each pixel to a row and column from 0 to 23. For example, with
            // h = 96 and y = 50 the row is 12. Images narrower or shorter than 24 leave some cells
            // empty.
            val cell = y * WALL_GRID / h * WALL_GRID + x * WALL_GRID / w
            val pixel = px[y * w + x]
            sums[cell * 3] += Color.red(pixel)
            sums[cell * 3 + 1] += Color.green(pixel)
            sums[cell * 3 + 2] += Color.blue(pixel)
            counts[cell]++
        }
        // Each channel index i belongs to cell i / 3. Empty cells stay 0 instead of dividing by
        // zero.
        for (i in sums.indices) sums[i] /= maxOf(1, counts[i / 3])
        return sums
    }

    private fun wallDistance(a: FloatArray, b: FloatArray): Float {
        var sum = 0.0
        for (cell in 0 until a.size / 3) {
            val i = cell * 3
            // Both grids must come from grid(), so they have the same size. Each cell difference
            // ranges from 0 to 765.
            val d = abs(a[i] - b[i]) + abs(a[i + 1] - b[i + 1]) + abs(a[i + 2] - b[i + 2])
            sum += d * d
        }
        // This is the root mean square over cells. If every channel differs by 10, then d is 30
        // and the distance is 30.
        return sqrt(sum / (a.size / 3)).toFloat()
    }

    private fun wallpaperGrid(folder: File?): FloatArray? {
        folder ?: return null
        val preview = File(folder, WALL_THUMB)
        // Including the modification time means a replaced thumbnail gets a fresh entry.
        val key = "${preview.path}@${preview.lastModified()}"
        wallGrids[key]?.let { return it.takeIf(FloatArray::isNotEmpty) }
        val grid = runCatching {
            val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
            BitmapFactory.decodeFile(preview.path, bounds)
            var sample = 1
            // The sample doubles while both halved sides stay at least 96. A 1000x800 thumbnail
            // gets a sample of 8 and decodes to about 125x100. If the bounds cannot be read, the
            // sizes are -1 and the sample stays 1.
            while (bounds.outWidth / (sample * 2) >= 96 &&
                bounds.outHeight / (sample * 2) >= 96
            ) {
                sample *= 2
            }
            val decoded = BitmapFactory.decodeFile(preview.path, BitmapFactory.Options().apply { inSampleSize = sample })
                ?: return@runCatching null
            val pixels = IntArray(decoded.width * decoded.height)
            decoded.getPixels(pixels, 0, decoded.width, 0, 0, decoded.width, decoded.height)
            grid(pixels, decoded.width, decoded.height).also { decoded.recycle() }
        }.getOrNull()
        // Failures are cached as an empty array, so an unreadable thumbnail is not decoded again
        // until its time changes.
        wallGrids[key] = grid ?: FloatArray(0)
        return grid
    }

    private fun fallbackLine(font: String, size: Float, lineGap: Float, weight: Int): CoverClockLayout {
        // The two baselines average to 0.35 * size + 0.5, the same baseline a single line uses.
        // For example, size 0.2 and gap 1 give 0.47 and 0.67.
        val base = (0.35f - lineGap / 2f) * size + 0.5f
        return CoverClockLayout.TwoLine(
            font, weight, CoverClockLayout.Align.CENTER, 0.5f, size,
            base, base + size * lineGap, 0xFFFFFFFF.toInt(), false,
            0.5f, FALLBACK_DATE_SIZES[0], OFF, -1, lineGap == 0f,
        )
    }

    private fun fallbackSideways(font: String, size: Float, weight: Int): CoverClockLayout {
        val startX = 0.5f - 1.3f * size
        return CoverClockLayout.Sideways(
            font, weight, size, 0.35f * size + 0.5f, true, startX,
            0f, false, FALLBACK_DATE_SIZES[0], 1f, OFF, -1, -1,
        )
    }

    private fun fallbackDate(like: CoverClockLayout, size: Float, long: Boolean): CoverClockLayout? {
        return when (like) {
            is CoverClockLayout.TwoLine -> like.copy(
                align = CoverClockLayout.Align.CENTER,
                hoursBaselineFrac = OFF,
                minutesBaselineFrac = OFF,
                dateLongMonth = long,
                dateAnchorXFrac = 0.5f,
                dateTextSizeFrac = size,
                dateBaselineFrac = 0.35f * size + 0.5f,
            )

            is CoverClockLayout.Sideways -> like.copy(
                timeTextSizeFrac = 0.001f,
                timeBaselineFrac = OFF,
                timeFirst = true,
                anchorFrac = 0.5f - (if (long) 4.5f else 3.5f) * size,
                gapFrac = 0f,
                dateLongMonth = long,
                dateTextSizeFrac = size,
                dateScaleX = 1f,
                dateBaselineFrac = size * 0.35f + 0.5f,
            )

            else -> null
        }
    }

    /** A baseline moved down by [dy]; an [OFF] one stays off. */
    private fun movedDown(dy: Float, baseline: Float): Float = if (baseline == OFF) OFF else baseline + dy

    /** A sideways baseline moved across by [dx]; an [OFF] one stays off. */
    private fun movedAcross(dx: Float, baseline: Float): Float = if (baseline == OFF) OFF else baseline + dx

    private fun moved(l: CoverClockLayout, dx: Float, dy: Float): CoverClockLayout = when (l) {
        is CoverClockLayout.TwoLine -> l.copy(
            anchorXFrac = l.anchorXFrac + dx,
            hoursBaselineFrac = movedDown(dy, l.hoursBaselineFrac),
            minutesBaselineFrac = movedDown(dy, l.minutesBaselineFrac),
            dateAnchorXFrac = l.dateAnchorXFrac + dx,
            dateBaselineFrac = movedDown(dy, l.dateBaselineFrac),
        )

        is CoverClockLayout.Sideways -> l.copy(
            timeBaselineFrac = movedAcross(dx, l.timeBaselineFrac),
            anchorFrac = l.anchorFrac - dy,
            dateBaselineFrac = movedAcross(dx, l.dateBaselineFrac),
        )

        else -> l
    }

    /** Pipe-separated form of a layout, read back by decodeLayout. */
    private fun encodeLayout(l: CoverClockLayout): String? = when (l) {
        is CoverClockLayout.TwoLine -> listOf(
            "T", l.font, l.weight, l.align, l.anchorXFrac, l.textSizeFrac,
            l.hoursBaselineFrac, l.minutesBaselineFrac, l.color, l.dateLongMonth,
            l.dateAnchorXFrac, l.dateTextSizeFrac, l.dateBaselineFrac,
            l.dateColor, l.oneLine,
        )

        is CoverClockLayout.Sideways -> listOf(
            "S", l.timeFont, l.timeWeight, l.timeTextSizeFrac, l.timeBaselineFrac,
            l.timeFirst, l.anchorFrac, l.gapFrac, l.dateLongMonth, l.dateTextSizeFrac,
            l.dateScaleX, l.dateBaselineFrac, l.color, l.dateColor,
        )

        else -> null
    }?.joinToString("|")

    /**
     * A missing field, a bad number, an unknown Align name or a boolean other than exactly "true"
     * or "false" yields null instead of throwing.
     */
    private fun decodeLayout(s: String): CoverClockLayout? = runCatching {
        val v = s.split('|')
        when (v[0]) {
            "T" -> CoverClockLayout.TwoLine(
                v[1], v[2].toInt(),
                CoverClockLayout.Align.valueOf(v[3]),
                v[4].toFloat(), v[5].toFloat(), v[6].toFloat(), v[7].toFloat(),
                v[8].toInt(), v[9].toBooleanStrict(), v[10].toFloat(),
                v[11].toFloat(), v[12].toFloat(), v[13].toInt(), v[14].toBooleanStrict(),
            )

            "S" -> CoverClockLayout.Sideways(
                v[1], v[2].toInt(), v[3].toFloat(), v[4].toFloat(),
                v[5].toBooleanStrict(), v[6].toFloat(), v[7].toFloat(), v[8].toBooleanStrict(),
                v[9].toFloat(), v[10].toFloat(), v[11].toFloat(), v[12].toInt(), v[13].toInt(),
            )

            else -> null
        }
    }.getOrNull()

    /**
     * Keeps the ink pixels that lie near the middle of the strokes and the ring pixels
     * that touch no ink. Either set falls back to the probe's own when nothing is left.
     */
    private fun strokeMiddles(p: Probe, w: Int): Pair<IntArray, IntArray> {
        val x0 = p.box.left.toInt()
        val y0 = p.box.top.toInt()
        val worldWidth = p.box.width().toInt()
        val worldHeight = p.box.height().toInt()
        val depth = IntArray(worldWidth * worldHeight)
        // Ink starts at Int.MAX_VALUE / 2 so that adding 1 in the passes below cannot overflow.
        // Every ink index must fall inside the box, or the row and column here go out of range.
        for (i in p.ink) depth[(i / w - y0) * worldWidth + (i % w - x0)] = Int.MAX_VALUE / 2
        // distance to the text edge: the middle of the stroke has the maximum
        for (y in 0 until worldHeight) for (x in 0 until worldWidth) {
            val j = y * worldWidth + x
            if (depth[j] == 0) continue
            // The first pass takes the top and left neighbours, and cells outside the box count as
            // 0, so the box edge acts as background. The result is a city-block distance to the
            // nearest non-ink cell.
            depth[j] = minOf(
                depth[j],
                1 + minOf(if (y > 0) depth[j - worldWidth] else 0, if (x > 0) depth[j - 1] else 0),
            )
        }
        var maxDepth = 0
        // The second pass runs bottom-up with the bottom and right neighbours, which completes the
        // distance. maxDepth is only read here, where the values are final.
        for (y in worldHeight - 1 downTo 0) for (x in worldWidth - 1 downTo 0) {
            val j = y * worldWidth + x
            if (depth[j] == 0) continue
            depth[j] = minOf(
                depth[j],
                1 + minOf(if (y < worldHeight - 1) depth[j + worldWidth] else 0, if (x < worldWidth - 1) depth[j + 1] else 0),
            )
            maxDepth = maxOf(maxDepth, depth[j])
        }
        // Keep pixels at least 60% of the deepest depth (and at least 2) inside; thin strokes keep all ink
        val cut = if (maxDepth >= 2) maxOf(2, ceil(maxDepth * 0.6f).toInt()) else 1

        val outlinedInk = p.ink.filter { i -> depth[(i / w - y0) * worldWidth + (i % w - x0)] >= cut }
        val outlinedRing = p.ring.filter { i ->
            var keep = true
            // A ring pixel is dropped if any of its 8 neighbours inside the box is ink.
            loop@ for (dy in -1..1) for (dx in -1..1) {
                val x = i % w + dx
                val y = i / w + dy
                if (x in x0 until x0 + worldWidth && y in y0 until y0 + worldHeight &&
                    depth[(y - y0) * worldWidth + (x - x0)] > 0
                ) {
                    keep = false; break@loop
                }
            }
            keep // ring pixels next to ink are left out
        }

        return (if (outlinedInk.isEmpty()) p.ink else outlinedInk.toIntArray()) to
            (if (outlinedRing.isEmpty()) p.ring else outlinedRing.toIntArray())
    }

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
        val samples = QUICK_SAMPLES
        // Spreads 32 picks evenly over the taps, with Long math so the index product cannot
        // overflow. With 100 taps, the picks are 0, 3, 6 … 96 (31 × 100 / 32 = 96).
        val px = IntArray(samples) { taps[((it.toLong() * taps.size) / samples).toInt()] % w }
        val py = IntArray(samples) { taps[((it.toLong() * taps.size) / samples).toInt()] / w }
        val o = minOf(samples, inks.size)
        if (o == 0) return emptyList()
        val ox = IntArray(o) { inks[((it.toLong() * inks.size) / o).toInt()] % w }
        val oy = IntArray(o) { inks[((it.toLong() * inks.size) / o).toInt()] / w }
        // The largest and smallest offsets that keep the box inside the window clipped to the
        // screen. For a 100-wide screen and a box ending at x = 30, the largest dx is 70.
        val maxDx = floor(minOf(window?.right ?: w.toFloat(), w.toFloat()) - p.box.right).toInt()
        val maxDy = floor(minOf(window?.bottom ?: h.toFloat(), h.toFloat()) - p.box.bottom).toInt()
        val minDx = ceil(maxOf(window?.left ?: 0f, 0f) - p.box.left).toInt()
        val minDy = ceil(maxOf(window?.top ?: 0f, 0f) - p.box.top).toInt()
        // The box cannot fit inside the window at any offset.
        if (maxDx < minDx || maxDy < minDy) return emptyList()

        // Grid step is a twelfth of the box's shorter side, held to 2..4. A 36-pixel side gives a
        // step of 3.
        val coarse = (minOf(p.box.width(), p.box.height()) / 12f).toInt().coerceIn(2, 4)

        val pre = IntArray(samples)
        val bins = IntArray(64)
        val which = IntArray(samples)
        val marks = mutableListOf<Quick>()
        for (dy in minDy..maxDy step coarse) for (dx in minDx..maxDx step coarse) {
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
            var wr = 0
            var wg = 0
            var wb = 0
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
            for (i in 0 until samples) if (maxChannelDiff(
                    pre[i],
                    Color.rgb(mr, mg, mb)
                ) <= QUICK_AGREE
            )
                lifted += pre[i]
            // Fewer than half the samples agree on one colour.
            if (lifted.size < 16) continue
            val lr = lifted.sumOf { Color.red(it).toLong() } / lifted.size
            val lg = lifted.sumOf { Color.green(it).toLong() } / lifted.size
            val lb = lifted.sumOf { Color.blue(it).toLong() } / lifted.size
            val shade = Color.rgb(lr.toInt(), lg.toInt(), lb.toInt())
            if (like != null && maxChannelDiff(shade, like) > DATE_COLOUR_GAP) continue
            // Score: the share of the first samples in this colour, less the share of the
            // second samples on screen that carry it too.
            var hits = 0
            var tot = 0
            for (i in 0 until o) {
                val x = ox[i] + dx
                val y = oy[i] + dy
                if (x in 0 until w && y in 0 until h) {
                    tot++; if (maxChannelDiff(screen[y * w + x], shade) <= QUICK_AGREE) hits++
                }
            }
            // A placement with no second samples on screen loses a full 1, so it can never reach
            // 0.5. With 24 of 32 lifted and 2 of 20 second samples matching, the score is 0.75 −
            // 0.1 = 0.65.
            val score = lifted.size / samples.toFloat() - (if (tot == 0) 1f else hits.toFloat() / tot)
            if (score >= QUICK_MIN) marks.add(Quick(score, dx, dy, shade))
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
                    meet.width() * meet.height() / (first.width() * first.height() + box.width() * box.height() - meet.width() * meet.height()) >= SAME_PLACE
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
        var minX = w
        var minY = h
        var maxX = -1
        var maxY = -1
        // Alpha of at least 200 counts as solid ink.
        for (y in 0 until h) for (x in 0 until w) if (Color.alpha(clock[y * w + x]) >= INK_ALPHA) {
            if (x < minX) minX = x; if (x > maxX) maxX = x; if (y < minY) minY = y; if (y > maxY) maxY = y
        }
        if (maxX < 0) return null

        // One sweep over those bounds widened by 3: the solid pixels with their colour, and the
        // transparent pixels with ink nearby, with the colour of that ink.
        val solids = mutableListOf<Int>()
        val solidTone = mutableListOf<Int>()
        val neighbours = mutableListOf<Int>()
        val tones = mutableListOf<Int>()
        // The widened sweep is clamped to the image edges.
        for (y in max(0, minY - RING)..min(h - 1, maxY + RING)) for (x in max(0, minX - RING)..min(
            w - 1,
            maxX + RING
        )) {
            val i = y * w + x
            val c = clock[i]
            val a = Color.alpha(c)
            if (a >= INK_ALPHA) {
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
            val idx = pos.indexOfFirst { same(it, c, KEY_TOLERANCE) }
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
            for (k in pos.indices) if (colorDistance(pos[k], tones[i]) < colorDistance(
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
        val t = colourBins.get()

        return p.byPart.mapIndexed { part, sample ->
            val slot = part / 2

            // A fresh stamp table is all zero and the first generation is 1, so every bin starts
            // out empty.
            t.gen++
            val g = t.gen
            var best = 0
            var votes = 0
            var seen = 0
            for (k in sample.indices step stride) {
                val ink = p.ink[sample[k]]
                val x = ink % w + dx
                val y = ink / w + dy
                if (x !in 0..<w || y !in 0..<h) continue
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
            val red = ((best shr 8) shl 4) + 8
            val green = (((best shr 4) and 15) shl 4) + 8
            val blue = ((best and 15) shl 4) + 8
            val lo = Color.rgb(red, green, blue)

            var wr = 0L
            var wg = 0L
            var wb = 0L
            var wn = 0
            for (k in sample.indices step stride) {
                val ink = p.ink[sample[k]]
                val x = ink % w + dx
                val y = ink / w + dy
                if (x !in 0..<w || y !in 0..<h) continue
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
            gap += if (s == null) UNMEASURED_GAP else colorDistance(s, tints[i / 2])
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
            if (chroma(key) < CHROMA_COLOURED) continue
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
            if (present > 0 && live >= present * MIN_OWN_SHARE) return true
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
        // The strip is at least one pixel wide; a width of 512 gives strips of 8.
        val inset = maxOf(1, w / PICKER_EDGE)
        var onField = 0
        var total = 0
        for (y in h / 4 until h * 3 / 4) {
            for (x in 0 until inset) {
                total += 2
                if (same(screen[y * w + x], PICKER_GREY, tolerance = PICKER_TOLERANCE)) onField++
                if (same(screen[y * w + (w - 1 - x)], PICKER_GREY, tolerance = PICKER_TOLERANCE)) onField++
            }
        }
        // The Long product avoids overflow. A screen under 4 rows samples nothing and returns
        // false.
        return total > 0 && onField * 100L >= total * PICKER_PERCENT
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
                        reach: Int = MAX_SHIFT, step: Int = SHIFT_STEP): Fit {
        // The coarse grid samples only every third pixel.
        val coarse = if (step > 1) COARSE_STRIDE else 1
        // The start is scored at the coarse stride so it competes on equal terms with the grid.
        var fit = Fit(score(p, screen, w, h, fromX, fromY, stride = coarse), fromX, fromY)
        for (dy in fromY - reach..fromY + reach step step) {
            for (dx in fromX - reach..fromX + reach step step) {
                // The ±20 limit holds whatever the start and reach are.
                if (abs(dx) <= MAX_SHIFT && abs(dy) <= MAX_SHIFT && (dx != fromX || dy != fromY)) {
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
                    if ((dx != cx || dy != cy) && abs(dx) <= MAX_SHIFT && abs(dy) <= MAX_SHIFT) {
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
        for (part in field.indices) {
            val bins = field[part]
            val total = bins.sum()
            // With no ring pixel on screen, the loosest tolerance applies.
            if (total == 0) { separate[part] = COLOR_TOLERANCE; continue }
            var band = 0
            var seen = 0
            // This stops at the first band that takes the running count past half. Bins of 4 at 10
            // and 6 at 60 give band 60 and a tolerance of 30.
            while (band < 255 && seen + bins[band] <= total / 2) seen += bins[band++]
            separate[part] = (band / 2).coerceIn(MIN_TOLERANCE, COLOR_TOLERANCE)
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
    private fun same(a: Int, b: Int, tolerance: Int = COLOR_TOLERANCE): Boolean =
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
        for (dy in -RING..RING) for (dx in -RING..RING) {
            val px = x + dx
            val py = y + dy
            // Alpha of 200 or more counts as ink. The square reaches three pixels along each axis,
            // diagonals included.
            if (px in 0 until w && py in 0 until h && Color.alpha(clock[py * w + px]) >= INK_ALPHA) return true
        }
        return false
    }

    /** The first opaque ink colour found in squares of growing radius around a point, or -1. */
    private fun nearestInkColor(clock: IntArray, w: Int, h: Int, x: Int, y: Int): Int {
        // Each radius rescans the smaller squares too, so the first hit is the nearest by square
        // distance, with ties going to the top row first, then left to right.
        for (radius in 1..RING) for (dy in -radius..radius) for (dx in -radius..radius) {
            val px = x + dx
            val py = y + dy
            if (px in 0 until w && py in 0 until h) {
                val colour = clock[py * w + px]
                if (Color.alpha(colour) >= INK_ALPHA) return colour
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
        val previousLayout: CoverClockLayout? = null,
    )

    internal class Probe(
        val ink: IntArray,
        val byGroup: Array<IntArray>,
        val ring: IntArray,
        val ringGroup: IntArray,
        val keys: IntArray,
        val splitY: IntArray,
        val box: RectF,
        w: Int
    ) {
        /** Each colour group splits into an upper part and a lower part below its split row. */
        fun part(group: Int, row: Int) = group * 2 + if (row > splitY[group]) 1 else 0
        fun groupOf(drawnColor: Int): Int {
            // Alpha is forced to full so a translucent colour matches the same key as its opaque
            // form. With no keys the result is group 0.
            val c = drawnColor or 0xFF000000.toInt()
            return keys.indices.minByOrNull { colorDistance(keys[it], c) } ?: 0
        }

        /**
         * Two slots per group: slot 2g holds the group's ink pixels at or above its split row, and
         * 2g+1 holds those below. Indices are flat, so with w = 100 index 350 is row 3.
         */
        val byPart: Array<IntArray> =
            Array(keys.size * 2) { p -> byGroup[p / 2].filter { part(p / 2, ink[it] / w) == p }.toIntArray() }
        val ringPart: IntArray = IntArray(ring.size) { i -> part(ringGroup[i], ring[i] / w) }
    }

    sealed interface Doubt {
        data object None : Doubt
        data class LookAgain(val why: String) : Doubt
        data class Discard(val why: String) : Doubt
    }

    data class Placement(val dx: Float = 0f, val dy: Float = 0f, val size: Float = 1f, val pivotX: Float = 0f, val pivotY: Float = 0f)
    data class Lines(val hoursDy: Float = 0f, val dateDy: Float = 0f, val dateSize: Float = 1f)

    class ClockColors(val digits: Int, val date: Int, val shade: CoverClockLayout.Shade? = null) {
        /**
         * Field order must match decode.
         */
        fun encode(): String = "$digits,$date" + (shade?.let { ",${it.bottomColor},${it.topFrac},${it.bottomFrac}" } ?: "")
        fun describe(): String {
            fun hex(c: Int) = String.format("#%06X", c and 0xFFFFFF)
            return hex(digits) + (shade?.let { " to ${hex(it.bottomColor)}" } ?: "") + " / ${hex(date)}"
        }

        companion object {
            /**
             * Bad or missing digits or date give null. A shade with a missing or bad field is
             * dropped, but the two colours are kept.
             */
            fun decode(s: String): ClockColors? {
                val parts = s.split(',')
                val digits = parts.getOrNull(0)?.toIntOrNull() ?: return null
                val date = parts.getOrNull(1)?.toIntOrNull() ?: return null
                val shade = parts.getOrNull(2)?.toIntOrNull()?.let { bottom ->
                    val top = parts.getOrNull(3)?.toFloatOrNull() ?: return@let null
                    val bf = parts.getOrNull(4)?.toFloatOrNull() ?: return@let null
                    CoverClockLayout.Shade(bottom, top, bf)
                }
                return ClockColors(digits, date, shade)
            }
        }
    }

}
