package io.github.brivirio.flipfix

import android.content.Context
import android.content.SharedPreferences
import android.os.SystemClock
import android.provider.Settings
import java.io.File
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArraySet

/**
 * Decides what goes on the top of the wallpaper.
 *
 * Candidate layouts are scored against the actual display frame, and the
 * decision is saved together with the preset it was made against.
 */
object CoverFaceMatcher {

    private class ColourBins {
        val count = IntArray(4096)
        val stamp = IntArray(4096)
        var gen = 0
    }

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
    private val FALLBACK_ONE_LINE = floatArrayOf(0.08f, 0.1f, 0.125f, 0.155f, 0.19f, 0.235f)
    private val FALLBACK_STACKED = floatArrayOf(0.13f, 0.16f, 0.2f, 0.25f, 0.31f, 0.38f)
    private val FALLBACK_SIDEWAYS = floatArrayOf(0.06f, 0.075f, 0.095f, 0.12f, 0.15f)
    private val FALLBACK_DATE_SIZES = floatArrayOf(0.036f, 0.044f, 0.054f, 0.066f, 0.08f)
    private val FALLBACK_WEIGHTS = intArrayOf(350, 750)

    private val observers = CopyOnWriteArraySet<() -> Unit>()
    private val wallGrids = ConcurrentHashMap<String, FloatArray>()
    /**
     * Each thread gets its own bins, so matches on different threads never share counts and need
     * no locking.
     */
    private val colourBins: ThreadLocal<ColourBins> = ThreadLocal.withInitial { ColourBins() }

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
        return File(File("/data/overlays/coverwallpaper/0", folder), "cover_clock.png")
            .takeIf(File::canRead)
    }

    /** The folder behind the active template or fallback. */
    fun activeFolder(context: Context): File? =
        activeTemplate(context)?.parentFile ?: activeFallback(context)?.let {
            // The fallback has no template file, so this reports the FALLBACK folder name under
            // the same root.
            File("/data/overlays/coverwallpaper/0", FALLBACK)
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
        (context.applicationInfo.flags and 2) != 0 &&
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

        // The default score of 0.5f equals SURE_SCORE, so a missing score does not count as weak
        // on its own.
        val folder = prefs.getString(KEY_FOLDER, "").orEmpty()
        // No template, the fallback, a weak score or an undecided font get a
        // limited number of further tries.
        return (folder.isEmpty() || folder == FALLBACK ||
            prefs.getFloat(KEY_SCORE, 0.5f) < SURE_SCORE ||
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
}
