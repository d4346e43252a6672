/*
 * Reads a clock template image from the cover wallpaper overlay and turns its ink into a layout
 * the app can redraw at any size. All positions and sizes are stored as fractions of the
 * template's width or height. fromTemplate splits the image into horizontal bands of inked rows,
 * then tries these readings in turn: two lines, one line, stacked, sideways, analog, and a plain
 * horizontal style. Each font reading fits a candidate font to the ink and measures the date with
 * dateFields. load picks the active face's reading and then applies the user's weight, line and
 * colour overrides. Parsed readings are cached per path and modification time, and the date font
 * is cached once.
 */
package io.github.brivirio.flipfix

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Rect
import android.graphics.Typeface
import android.hardware.display.DisplayManager
import android.util.Log
import java.io.File
import java.util.concurrent.ConcurrentHashMap
import kotlin.math.abs
import kotlin.math.floor
import kotlin.math.max
import kotlin.math.min

/**
 * Where the clock sits on the cover screen, read off the cover wallpaper's clock
 * template. [Unknown] is used when no template could be read.
 */
sealed interface CoverClockLayout {
    /**
     * A font clock, or a path-digit clock when paths is set. In the path case fromTemplate leaves
     * font empty and sets weight, anchorXFrac, textSizeFrac and both baselines to 0, so those
     * fields have no meaning there. X values are fractions of the template width. Sizes and
     * baselines are fractions of its height.
     */
    data class TwoLine(
        val font: String,
        /** Weight of [font]; 0 when the clock is drawn from path digits. */
        val weight: Int,
        val align: Align,
        val anchorXFrac: Float,
        val textSizeFrac: Float,
        val hoursBaselineFrac: Float,
        val minutesBaselineFrac: Float,
        val color: Int,
        val dateLongMonth: Boolean,
        val dateAnchorXFrac: Float,
        val dateTextSizeFrac: Float,
        val dateBaselineFrac: Float,
        val dateColor: Int,
        /** The time is a single line; both baselines are then the same. */
        val oneLine: Boolean = false,
        /** The template's clock is Samsung's path digits ([SamsungClockDigits]) rather than a font. */
        val paths: PathLines? = null,
        /** Gap from the right-aligned clock lines to the date anchor, or null. */
        val dateGapFrac: Float? = null,
        /** Letter spacing of the identified font, or null. */
        val spacing: Float? = null,
        /** Vertical fill gradient of the digits, or null. */
        val shade: Shade? = null,
        /** Alignment of the clock lines when it differs from [align]. */
        val lineAlign: Align? = null,
    ) : CoverClockLayout

    /** Placement of Samsung's path-digit clock lines. */
    data class PathLines(
        val hoursLeftFrac: Float,
        val hoursBottomFrac: Float,
        val minutesLeftFrac: Float,
        val minutesBottomFrac: Float,
        /** Digit height as a fraction of the template height. */
        val heightFrac: Float,
        /** Opacity (0-1) of the top of the hours band. */
        val topAlpha: Float,
        val thickness: Float = SamsungClockDigits.STROKE,
        val digitSet: SamsungClockDigits.Set = SamsungClockDigits.Set.BIG,
    )

    /** Path digits on one line with the date line above them. */
    data class Stacked(
        val digitsLeftFrac: Float,
        val digitsBottomFrac: Float,
        val digitHeightFrac: Float,
        val lineCenterXFrac: Float,
        val dateBaselineFrac: Float,
        val dateHeightFrac: Float,
        val color: Int,
        /** Opacity (0-1) of the top of the digits band. */
        val digitsTopAlpha: Float,
        val thickness: Float = SamsungClockDigits.STROKE,
        val digitSet: SamsungClockDigits.Set = SamsungClockDigits.Set.BIG,
    ) : CoverClockLayout

    /**
     * Time and date side by side on one line running along the screen, measured in
     * the template turned a quarter turn.
     */
    data class Sideways(
        val timeFont: String,
        val timeWeight: Int,
        val timeTextSizeFrac: Float,
        val timeBaselineFrac: Float,
        val timeFirst: Boolean,
        /** The time's outer edge and its gap to the date. */
        val anchorFrac: Float,
        val gapFrac: Float,
        val dateLongMonth: Boolean,
        val dateTextSizeFrac: Float,
        val dateScaleX: Float,
        val dateBaselineFrac: Float,
        val color: Int,
        val dateColor: Int,
        /** Letter spacing for the time, or null. */
        val timeSpacing: Float? = null,
    ) : CoverClockLayout

    /**
     * Used only when the template has a single short band that oneLine cannot read, wrapping
     * whatever CoverClockStyle.fromBand makes of that band.
     */
    data class Horizontal(val style: CoverClockStyle) : CoverClockLayout
    /**
     * Produced by CoverClockAnalog.parse, which is the last reading fromTemplate tries after every
     * digital reading has failed.
     */
    data class Analog(
        val dial: Bitmap,
        val dialLeftFrac: Float,
        val dialTopFrac: Float,
        val dialRightFrac: Float,
        val dialBottomFrac: Float,
        val centerXFrac: Float,
        val centerYFrac: Float,
        val hour: Hand,
        val minute: Hand,
        val second: Hand?,
        val pinRadiusFrac: Float,
        val color: Int,
        val secondColor: Int,
        val pinColor: Int,
        val date: DateLine?,
    ) : CoverClockLayout
    /**
     * Returned by load and parse when there is no template, or when no reading of it succeeds.
     */
    data object Unknown : CoverClockLayout

    /**
     * Only TwoLine carries an alignment; every other layout gives null.
     */
    fun alignment(): Align? = (this as? TwoLine)?.align

    /** Digit and date colours, or null where the layout carries none. */
    fun inkColors(): Pair<Int, Int>? = when (this) {
        is Horizontal -> style.color to style.color
        is TwoLine -> color to dateColor
        is Stacked -> color to color
        is Sideways -> color to dateColor
        else -> null
    }

    /** Recoloured; layouts that cannot shade take the shade's middle colour. */
    fun withColors(digits: Int, date: Int, shade: Shade? = null): CoverClockLayout = when (this) {
        is Horizontal -> copy(style = style.copy(color = shade?.middle(digits) ?: digits))
        is TwoLine -> copy(color = digits, dateColor = date, shade = shade)
        is Stacked -> copy(color = shade?.middle(digits) ?: digits)
        is Sideways -> copy(color = shade?.middle(digits) ?: digits, dateColor = date)
        else -> this
    }

    /**
     * Null for path-digit TwoLine clocks, which are recognised by a non-null paths or an empty
     * font; their stored weight of 0 is not a real weight.
     */
    fun digitWeight(): Int? = when (this) {
        is TwoLine -> if (paths == null && font.isNotEmpty()) weight else null
        is Sideways -> timeWeight
        else -> null
    }

    /**
     * Zeroes every colour and drops the shade. Analog and Unknown come back unchanged.
     */
    fun uncoloured(): CoverClockLayout = when (this) {
        is Horizontal -> copy(style = style.copy(color = 0))
        is TwoLine -> copy(color = 0, dateColor = 0, shade = null)
        is Stacked -> copy(color = 0)
        is Sideways -> copy(color = 0, dateColor = 0)
        else -> this
    }

    /**
     * Uses the same path-digit test as digitWeight, so both functions agree on which layouts have
     * a font.
     */
    fun digitFont(): String? = when (this) {
        is TwoLine -> if (paths == null && font.isNotEmpty()) font else null
        is Sideways -> timeFont
        else -> null
    }

    /**
     * A path-digit clock ignores the weight and returns itself, which keeps weight 0 paired with
     * an empty font.
     */
    fun withDigitWeight(weight: Int): CoverClockLayout = when (this) {
        is TwoLine -> if (paths == null && font.isNotEmpty()) copy(weight = weight) else this
        is Sideways -> copy(timeWeight = weight)
        else -> this
    }

    /**
     * True only for font clocks whose hours and minutes sit on separate lines. withLines moves
     * nothing unless this holds.
     */
    fun hasLines(): Boolean = this is TwoLine && !oneLine && paths == null && font.isNotEmpty()

    /** The clock's hour and date lines moved (fractions of height), the date resized by [dateSize]. */
    fun withLines(hoursDy: Float, dateDy: Float, dateSize: Float): CoverClockLayout =
        if (this is TwoLine && hasLines()) copy(
            hoursBaselineFrac = hoursBaselineFrac + hoursDy,
            dateTextSizeFrac = dateTextSizeFrac * dateSize,
            dateBaselineFrac = dateBaselineFrac + dateDy,
        ) else this

    /**
     * share maps these to 0, 0.5 and 1 of a line's width when a line is placed from its anchor.
     */
    enum class Align { LEFT, CENTER, RIGHT }

    data class Hand(
        val lengthFrac: Float,
        val widthFrac: Float,
        val tailFrac: Float = 0f,
        val tailWidthFrac: Float = 0f,
    )

    /**
     * The analog clock's date line. Its fields carry the same meaning as the date fields of
     * TwoLine.
     */
    data class DateLine(
        val longMonth: Boolean,
        val align: Align,
        val anchorXFrac: Float,
        val textSizeFrac: Float,
        val baselineFrac: Float,
        val color: Int,
    )

    /**
     * Built once by dateFont. It is a plain class, so two instances never compare equal by value.
     */
    class DateFont(val typeface: Typeface, val letterSpacing: Float)

    /** Vertical fill of the numerals, fading to [bottomColor]. */
    data class Shade(val bottomColor: Int, val topFrac: Float, val bottomFrac: Float) {
        /** The flat colour for tools that cannot shade: the mean of top and bottom. */
        fun middle(top: Int): Int = Color.rgb(
            (Color.red(top) + Color.red(bottomColor)) / 2,
            (Color.green(top) + Color.green(bottomColor)) / 2,
            (Color.blue(top) + Color.blue(bottomColor)) / 2,
        )
    }

    /**
     * Rows from top to bottom, both inclusive.
     */
    data class Band(val top: Int, val bottom: Int) {
        /**
         * Counts both end rows: top 10 and bottom 19 give a height of 10.
         */
        val height get() = bottom - top + 1
    }

    /** The template's pixels, with ink meaning alpha above [INK_ALPHA]. */
    class Template(
        private val px: IntArray,
        val w: Int,
        val h: Int,
        /** Whether ink in the bottom-right camera corner is ignored. */
        private val cameraCorner: Boolean = true,
    ) {
        /**
         * Reads row-major pixels with no bounds check, so callers must keep x and y inside w and
         * h.
         */
        fun alpha(x: Int, y: Int) = Color.alpha(px[y * w + x])

        /**
         * The raw ARGB value, which sideways copies into its turned pixel array.
         */
        fun pixel(x: Int, y: Int) = px[y * w + x]

        /**
         * Turns the band's inclusive rows and ink columns into a half-open Rect, adding 1 to right
         * and bottom. Gives null when the band has no ink.
         */
        fun inkRect(b: Band): Rect? {
            val (x0, x1) = xRange(b) ?: return null
            return Rect(x0, b.top, x1 + 1, b.bottom + 1)
        }

        /**
         * Passes the whole pixel array along with the row stride w, so the rect is read in
         * template coordinates.
         */
        fun sample(text: String, rect: Rect) =
            CoverClockFonts.sample(text, px, w, rect, INK_ALPHA)

        /**
         * Ink means alpha above 60 of 255, outside the camera corner.
         */
        fun ink(x: Int, y: Int) = alpha(x, y) > INK_ALPHA && !inCameraCorner(x, y)

        /**
         * On a 1000 by 1000 template the corner is x above 800 and y above 700. The turned
         * template in sideways turns the check off because that area is already blank there.
         */
        fun inCameraCorner(x: Int, y: Int) =
            cameraCorner && x > w * CAMERA_LEFT && y > h * CAMERA_TOP

        /**
         * A stricter test than ink: the pixel must be more than half opaque.
         */
        fun solid(x: Int, y: Int) = alpha(x, y) > 127 && !inCameraCorner(x, y)

        /** Alpha (0-1) at a sub-pixel position, bilinearly interpolated. */
        fun alphaAt(x: Float, y: Float): Float {
            // For x = 10.25 this gives x0 = 10 and fx = 0.25, so column 10 weighs 0.75 and column
            // 11 weighs 0.25. Rows are blended the same way.
            val x0 = floor(x).toInt()
            val y0 = floor(y).toInt()
            val fx = x - x0
            val fy = y - y0
            // Pixels off the image or in the camera corner count as transparent, so values near
            // those edges fade toward 0 instead of failing.
            fun a(px: Int, py: Int): Float =
                if (px >= 0 && px < w && py >= 0 && py < h && !inCameraCorner(px, py)) alpha(px, py) / 255f else 0f
            return a(x0, y0) * (1 - fx) * (1 - fy) + a(x0 + 1, y0) * fx * (1 - fy) +
                a(x0, y0 + 1) * (1 - fx) * fy + a(x0 + 1, y0 + 1) * fx * fy
        }

        /**
         * Runs of inked rows from [from] down, joined across gaps of up to [mergeGap]
         * rows. A band cut by [from] is extended up to its real top unless that lies
         * above [MIN_LINE_TOP] of the height.
         */
        fun bands(from: Int, mergeGap: Int): List<Band> {
            // Scans the full width, so any inked pixel in the row counts.
            fun rowHasInk(y: Int): Boolean = (0 until w).any { x -> ink(x, y) }
            var start = from
            // When the start row cuts through ink, the scan walks up to where that ink begins.
            // With from = 100 and ink from row 80, the start moves to 80, but only if row 80 is at
            // or below 5% of the height; otherwise the band stays cut at from.
            if (from > 0 && from < h && rowHasInk(from)) {
                var top = from
                while (top > 0 && rowHasInk(top - 1)) top--
                if (top >= h * MIN_LINE_TOP) start = top
            }
            // first and last hold the current band's first and latest inked rows; -1 means no band
            // is open.
            val out = mutableListOf<Band>()
            var first = -1
            var last = -1
            for (y in start until h) {
                if (rowHasInk(y)) {
                    if (first < 0) {
                        first = y
                    } else if (y - last > mergeGap) {
                        out += Band(first, last)
                        first = y
                    }
                    last = y
                }
            }
            // Closes the band still open at the bottom of the image.
            if (first >= 0) out += Band(first, last)
            return out
        }

        /** The row below the status bar's ink near the top of the face, or 0 if there is none. */
        fun statusBottom(): Int {
            // The blank run that ends the status bar: at least 2 rows, or 0.5% of the height.
            val gap = max(2, (h * 0.005f).toInt())
            // Scans just past the status bar limit, clamped to the last row.
            val scanTo = min(h - 1, (h * STATUS_BOTTOM).toInt() + gap)
            var first = -1
            var top = -1
            // Once ink has been seen, a blank run longer than gap ends the scan; the rows before
            // the first ink are simply skipped.
            for (y in 0..scanTo) {
                if ((0 until w).any { x -> ink(x, y) }) {
                    if (first < 0) first = y
                    top = y
                } else if (first >= 0 && y - top > gap) break
            }
            // There is no status bar when no ink is found, when the first ink starts below 6% of
            // the height, or when the ink reaches 9% of the height or further.
            if (first < 0 || first > (h * STATUS_TOP).toInt() || top >= (h * STATUS_BOTTOM).toInt()) return 0
            // The first row below the status bar ink.
            return top + 1
        }

        /**
         * The leftmost and rightmost inked columns, both inclusive, over every row of the band.
         * Null when the band is blank.
         */
        fun xRange(b: Band): Pair<Int, Int>? {
            var x0 = w
            var x1 = -1
            for (y in b.top..b.bottom) for (x in 0 until w) if (ink(x, y)) {
                if (x < x0) x0 = x
                if (x > x1) x1 = x
            }
            return if (x1 < 0) null else x0 to x1
        }

        /**
         * Trims the band to the rows that have ink within columns x0 to x1 inclusive. This gives
         * the vertical extent of one word or one line.
         */
        fun yRange(b: Band, x0: Int, x1: Int): Band? {
            var y0 = -1
            var y1 = -1
            for (y in b.top..b.bottom) if ((x0..x1).any { x -> ink(x, y) }) {
                if (y0 < 0) y0 = y
                y1 = y
            }
            return if (y0 < 0) null else Band(y0, y1)
        }

        /**
         * True when any row of the band has ink in column x.
         */
        fun columnHasInk(b: Band, x: Int): Boolean = (b.top..b.bottom).any { y -> ink(x, y) }

        /**
         * The right edge of the ink starting at [x0]: walking right, more than [gap]
         * columns without ink ends it.
         */
        fun firstClusterRight(b: Band, x0: Int, gap: Int): Int {
            // right starts at x0 even if x0 has no ink. With x0 = 50, gap = 3 and ink in columns
            // 50 to 60, the walk stops at x = 64, where x minus right is 4, and the result is 60.
            var right = x0
            var x = x0
            while (x < w && x - right <= gap) {
                if (columnHasInk(b, x)) right = x
                x++
            }
            return right
        }

        /** Mean colour of the band's nearly opaque pixels, or null if there are none. */
        fun opaqueColor(b: Band): Int? {
            // Reads px directly, so only alpha above 240 matters here and the camera corner is not
            // excluded. Long sums avoid overflow on large bands.
            var r = 0L
            var g = 0L
            var bl = 0L
            var n = 0L
            for (y in b.top..b.bottom) for (x in 0 until w) {
                val p = px[w * y + x]
                if (Color.alpha(p) > 240) {
                    r += Color.red(p)
                    g += Color.green(p)
                    bl += Color.blue(p)
                    n++
                }
            }
            if (n == 0L) return null
            return Color.rgb((r / n).toInt(), (g / n).toInt(), (bl / n).toInt())
        }

        /** Mean alpha of the strong ink across the top tenth of a band, clamped to 0.3-1. */
        fun topAlpha(b: Band): Float {
            // The top 10% of the band's rows, but at least one row; a 75-row band gives 7 rows.
            val rows = (b.height * 0.10f).toInt().coerceAtLeast(1)
            var sum = 0L
            var n = 0L
            for (y in b.top until b.top + rows) for (x in 0 until w) {
                val a = alpha(x, y)
                // Only pixels with alpha above 150 count, so faint anti-aliased edges do not pull
                // the mean down.
                if (a > 150) {
                    sum += a
                    n++
                }
            }
            // 1 when no strong pixel exists. Otherwise a mean alpha of 204 gives 0.8, and anything
            // under 0.3 is raised to 0.3.
            if (n == 0L) return 1f
            return (sum.toFloat() / n / 255f).coerceIn(0.3f, 1f)
        }
    }

    companion object {
        const val ASCENDERS = "bd"
        const val SAMPLE_TIME = "12:45"
        const val TEMPLATE_ROOT = "/data/overlays/coverwallpaper/0"
        const val WEATHER_SLOT_PER_DATE_HEIGHT = 4.64f
        /**
         * The camera corner as fractions of width and height, shared by Template and the rotation
         * in sideways.
         */
        private const val CAMERA_LEFT = 0.8f
        private const val CAMERA_TOP = 0.7f
        /**
         * The lowest overlap at which fontChoices still offers a known match as a fallback.
         */
        private const val CLOSE_OVERLAP = 0.65f
        /**
         * In oneLine, the date's width-to-height ratio must be at least this many times the
         * time's.
         */
        private const val DATE_ASPECT = 1.5f
        /**
         * Alpha out of 255 above which a pixel counts as ink, both in the template and in
         * drawnInkLeft.
         */
        private const val INK_ALPHA = 60
        /**
         * The highest point, as a fraction of height, that bands may extend a cut band up to.
         */
        private const val MIN_LINE_TOP = 0.05f
        /**
         * As a fraction of the width: the centring tolerance in alignOf and the width difference
         * above which lines count as different widths.
         */
        private const val SAME_WIDTH = 0.02f
        /**
         * Sample dates in the two month forms. dateFields and sidewaysIn compare their aspect
         * ratios with the ink to pick one.
         */
        private const val SAMPLE_DATE_LONG = "Wed 1 February"
        private const val SAMPLE_DATE_SHORT = "Wed 1 Feb"
        private const val SAMPLE_HOURS = "12"
        private const val SAMPLE_MINUTES = "45"
        private const val SAMSUNG_ONE_DATE_FONT = "fonts/SamsungOneUI-Regular.ttf"
        private const val SAMSUNG_ONE_PACKAGE = "com.monotype.android.font.samsungone"
        /**
         * The largest relative difference between aspect ratios that sameShape still treats as the
         * same shape.
         */
        private const val SHAPE_TOLERANCE = 0.03f
        /**
         * The least height, as a fraction, cut off the top before turning the face in sideways.
         */
        private const val SIDEWAYS_STATUS_BOTTOM = 0.065f
        /**
         * The status bar band as fractions of height: ink must start above STATUS_TOP and end
         * before STATUS_BOTTOM.
         */
        private const val STATUS_BOTTOM = 0.09f
        private const val STATUS_TOP = 0.06f
        private const val TEMPLATE_NAME = "cover_clock.png"

        /**
         * Volatile, so a font stored by one thread is seen by the others. The check and the store
         * are not locked together.
         */
        @Volatile
        private var dateFontCache: DateFont? = null

        /**
         * Maps a file path to its modification time and readings. An empty list is cached too, so
         * an unreadable template is not decoded again until it changes.
         */
        private val parsed = ConcurrentHashMap<String, Pair<Long, List<CoverClockLayout>>>()

        /** The clock chosen for the face on screen, with the user's weight, lines and colours applied. */
        fun load(context: Context): CoverClockLayout {
            // A fallback from CoverFaceMatcher wins outright. Otherwise the active template's
            // variant is taken at the active index, falling back to the first variant; an empty
            // list ends in Unknown.
            var layout = CoverFaceMatcher.activeFallback(context) ?: run {
                val file = CoverFaceMatcher.activeTemplate(context) ?: return Unknown
                val list = variants(context, file)
                list.getOrNull(CoverFaceMatcher.activeVariant(context)) ?: list.firstOrNull() ?: return Unknown
            }
            // Overrides go weight, then lines, then colours. Each returns the layout unchanged
            // where it does not apply.
            CoverFaceMatcher.activeWeight(context)?.let { layout = layout.withDigitWeight(it) }
            CoverFaceMatcher.activeLines(context)?.let {
                layout = layout.withLines(it.hoursDy, it.dateDy, it.dateSize)
            }
            // With no colour override, the template's own colours are kept.
            val colors = CoverFaceMatcher.activeColors(context) ?: return layout
            return layout.withColors(colors.digits, colors.date, colors.shade)
        }

        /** The readable clock templates in the cover wallpaper overlay directories. */
        fun templates(): List<File> =
            File(TEMPLATE_ROOT).listFiles()?.map { File(it, TEMPLATE_NAME) }
                ?.filter { it.canRead() } ?: emptyList()

        /** The newest template with the cover screen's shape. */
        fun newestTemplate(context: Context): File? {
            // When the cover display size cannot be found, every readable template passes the
            // shape filter.
            val cover = coverSize(context)
            return templates()
                .filter { cover == null || sameShape(it, cover.first, cover.second) }
                .maxByOrNull { it.lastModified() }
        }

        /** Whether the image's aspect ratio matches the cover's within [SHAPE_TOLERANCE]. */
        fun sameShape(file: File, coverW: Int, coverH: Int): Boolean {
            // Decodes only the bounds, so no pixels are allocated.
            val opts = BitmapFactory.Options().apply { inJustDecodeBounds = true }
            BitmapFactory.decodeFile(file.path, opts)
            // A failed decode leaves the sizes at 0 or below, and the template is then rejected.
            if (opts.outWidth <= 0 || opts.outHeight <= 0 || coverW <= 0 || coverH <= 0) return false
            val face = opts.outWidth.toFloat() / opts.outHeight
            val cover = coverW.toFloat() / coverH
            // A 540 by 1260 template on a 1080 by 2520 cover gives a ratio of 1, which matches. A
            // 600 by 1260 template gives about 1.11, which does not.
            return abs(face / cover - 1f) < SHAPE_TOLERANCE
        }

        /**
         * Uses the physical size of the cover display's mode, or null when the display service or
         * the cover display is absent.
         */
        private fun coverSize(context: Context): Pair<Int, Int>? {
            val dm = context.getSystemService(DisplayManager::class.java) ?: return null
            val mode = CoverState.coverDisplay(dm)?.mode ?: return null
            return mode.physicalWidth to mode.physicalHeight
        }

        /** The first layout read from the template, or Unknown. */
        fun parse(context: Context, file: File): CoverClockLayout =
            variants(context, file).firstOrNull() ?: Unknown

        /** Every reading of the template, cached per path and modification time. */
        fun variants(context: Context, file: File): List<CoverClockLayout> {
            // A cache hit needs the same path and an unchanged modification time.
            val mtime = file.lastModified()
            parsed[file.path]?.let { (time, list) -> if (time == mtime) return list }
            // Any exception during parsing is logged and turned into an empty list. The also step
            // then caches that empty result alongside successful ones.
            return runCatching { fromTemplate(context, file) }
                .onFailure { Log.w("FlipFix", "cover clock template unreadable: ${file.parentFile?.name}", it) }
                .getOrDefault(emptyList())
                .also { parsed[file.path] = mtime to it }
        }

        private fun fromTemplate(context: Context, file: File): List<CoverClockLayout> {
            // An undecodable file yields no readings, and that empty list is cached like any
            // other.
            val bitmap = BitmapFactory.decodeFile(file.path) ?: return emptyList()
            val width = bitmap.width
            val height = bitmap.height
            val pixels = IntArray(width * height)
            bitmap.getPixels(pixels, 0, width, 0, 0, width, height)
            // The bitmap is recycled once its pixels are copied, since only the array is used from
            // here on.
            bitmap.recycle()
            val template = Template(pixels, width, height)
            // A coarse pass that starts at 10% of the height and merges gaps up to 2% of the
            // height. It decides which reader to try.
            val bands = template.bands((0.1f * height).toInt(), (0.02f * height).toInt())
            // Ties the font-match caches to this exact file state, so a changed template is
            // matched again.
            val key = "${file.path}@${file.lastModified()}"

            // One band shorter than 20% of the height: first the one-line reader, then a
            // horizontal style built from that band.
            val variants = if (bands.size == 1 && bands[0].height < height * 0.2f) {
                oneLine(context, template, key).ifEmpty {
                    val style = CoverClockStyle.fromBand(template, bands[0])
                    listOfNotNull(style?.let { Horizontal(it) })
                }
            } else if (bands.size == 2 && bands[1].height > bands[0].height * 1.8f) {
                // A short line above a much taller one: the date over the digits.
                stacked(context, template, bands[0], bands[1], key)
            } else {
                // Readers are tried in order. The first non-empty list wins, and analog comes last
                // with Unknown filtered out.
                twoLine(context, template, key)
                    .ifEmpty { oneLine(context, template, key) }
                    .ifEmpty { sideways(context, template, key) }
                    .ifEmpty {
                        listOf(CoverClockAnalog.parse(template, dateFont(context)))
                            .filter { it != Unknown }
                    }
            }
            Log.d(
                "FlipFix",
                "cover clock from ${file.parentFile?.name}: bands=$bands -> " +
                    variants.ifEmpty { listOf(Unknown) }.joinToString(" or "),
            )
            return variants
        }

        /**
         * Candidate fonts for the samples: a confident known match with its siblings,
         * else a fitted match with its siblings, else a close known match and the
         * generic one.
         */
        private fun fontChoices(
            context: Context,
            key: String,
            samples: () -> List<CoverClockFonts.Sample>,
            known: CoverClockFonts.Match?,
        ): List<CoverClockFonts.Match> {
            // A known match with overlap of at least 0.8 is trusted as is, together with its
            // siblings.
            if (known != null && known.overlap >= CoverClockFonts.MIN_OVERLAP) return withSiblings(context, known)
            CoverClockFonts.identifyFittedCached(context, key, samples)?.let { return withSiblings(context, it) }
            // May be empty when neither a close known match nor a generic match exists.
            return listOfNotNull(
                known?.takeIf { it.overlap >= CLOSE_OVERLAP },
                CoverClockFonts.genericCached(context, key, samples),
            )
        }

        /**
         * The matched font always comes first, followed by CoverClockFonts.siblings.
         */
        private fun withSiblings(context: Context, font: CoverClockFonts.Match): List<CoverClockFonts.Match> =
            listOf(font) + CoverClockFonts.siblings(context, font)

        /** Hours and minutes on two lines of the same size, with a smaller date line above or below. */
        private fun twoLine(context: Context, t: Template, key: String): List<CoverClockLayout> {
            // a must be 0.85 to 1.18 times b: with b 100 rows high, a may be 85 to 118.
            fun similar(a: Band, b: Band) = a.height >= b.height * 0.85f && a.height <= b.height * 1.18f

            // A finer merge gap than fromTemplate's, 0.6% of the height, so the date separates
            // from the digit lines. Exactly three bands are required.
            val bands = t.bands((t.h * 0.1f).toInt(), (t.h * 0.006f).toInt())
            if (bands.size != 3) return emptyList()
            // The date is either the first band, over two similar digit lines, or the last band,
            // under them. Either way it must be under 45% of a digit line's height.
            val (date, hours, minutes) = when {
                similar(bands[1], bands[2]) && bands[0].height < bands[1].height * 0.45f ->
                    Triple(bands[0], bands[1], bands[2])
                similar(bands[0], bands[1]) && bands[2].height < bands[0].height * 0.45f ->
                    Triple(bands[2], bands[0], bands[1])
                else -> return emptyList()
            }
            // Any band without ink ends this reading.
            val hRect = t.inkRect(hours) ?: return emptyList()
            val mRect = t.inkRect(minutes) ?: return emptyList()
            val dRect = t.inkRect(date) ?: return emptyList()
            // Samples the hours as "12" and the minutes as "45" from their own ink rects.
            val clockSamples = {
                listOf(t.sample(SAMPLE_HOURS, hRect), t.sample(SAMPLE_MINUTES, mRect))
            }
            val identified = CoverClockFonts.identifyCached(context, key, clockSamples)
            val paths = CoverClockFonts.pathOverlap(context, clockSamples())
            Log.d("FlipFix", "cover clock two lines: font $identified, Samsung's path digits $paths")
            // Identified is taken as 0 when no font matched. Path digits then need at least 0.8
            // overlap and a strict lead over the font.
            if (paths.overlap >= CoverClockFonts.MIN_OVERLAP && paths.overlap > (identified?.overlap ?: 0f)) {
                // Samsung's path digits match better than any font.
                val align = alignOf((hRect.exactCenterX() + mRect.exactCenterX()) / 2f, t.w)
                // White is used when the hours have no nearly opaque pixel.
                val color = t.opaqueColor(hours) ?: 0xFFFFFFFF.toInt()
                // dateFields gives null only for an empty date rect, and that drops the whole
                // reading.
                val dm = dateFields(t, dRect, align, color, dateFont(context))
                    ?: return emptyList()
                // Path placement uses each rect's exclusive bottom and the hours height. The
                // font-only fields are zeroed.
                return listOf(
                    TwoLine(
                        font = "", weight = 0,
                        align = align, anchorXFrac = 0f, textSizeFrac = 0f,
                        hoursBaselineFrac = 0f, minutesBaselineFrac = 0f,
                        color = color,
                        dateLongMonth = dm.long,
                        dateAnchorXFrac = dm.anchor / t.w, dateTextSizeFrac = dm.size / t.h,
                        dateBaselineFrac = dm.baseline / t.h, dateColor = dm.color,
                        paths = PathLines(
                            hoursLeftFrac = hRect.left.toFloat() / t.w,
                            hoursBottomFrac = hRect.bottom.toFloat() / t.h,
                            minutesLeftFrac = mRect.left.toFloat() / t.w,
                            minutesBottomFrac = mRect.bottom.toFloat() / t.h,
                            heightFrac = hRect.height().toFloat() / t.h,
                            topAlpha = t.topAlpha(hours),
                            thickness = paths.thickness,
                            digitSet = paths.set,
                        ),
                    ),
                )
            }
            // Each line pairs a sample text with its ink rect; the hours line comes first.
            val line = listOf(SAMPLE_HOURS to hRect, SAMPLE_MINUTES to mRect)
            // One layout per candidate font; candidates whose typeface cannot be built are
            // dropped.
            return fontChoices(context, key, clockSamples, identified)
                .mapNotNull { fontClock(context, t, it, line, dRect) }
        }

        /**
         * Two bands, one of them the time on a single line: the band with the much
         * wider aspect is the date. A date above the time is read as [stacked].
         */
        private fun oneLine(context: Context, t: Template, key: String): List<CoverClockLayout> {
            // A tight merge gap, 0.3% of the height but at least 2 rows, so a date close to the
            // time stays a separate band.
            val bands = t.bands((t.h * 0.1f).toInt(), max(2, (t.h * 0.003f).toInt()))
            if (bands.size != 2) return emptyList()
            // The return inside map leaves oneLine itself, so a blank band ends the whole reading.
            val inks = bands.map { t.inkRect(it) ?: return emptyList() }
            fun aspect(r: Rect) = r.width().toFloat() / r.height().coerceAtLeast(1)
            // The band with the larger width-to-height ratio is the date.
            val dateAbove = aspect(inks[0]) > aspect(inks[1])
            val (dateRect, timeRect) = if (dateAbove) inks[0] to inks[1] else inks[1] to inks[0]
            // With a time of 300 by 100 (aspect 3), the date needs an aspect of at least 4.5.
            // Anything less is not this shape.
            if (aspect(dateRect) < aspect(timeRect) * DATE_ASPECT) return emptyList()
            if (dateAbove) {
                // A date above the time goes to stacked with its own cache key. strict makes it
                // fall back to fonts when path digits fail.
                return stacked(context, t, bands[0], bands[1], "$key#tight", strict = true)
            }
            val samples = {
                listOf(t.sample(SAMPLE_TIME, timeRect))
            }
            // The "#below" key keeps this reading's font caches apart from the other readers of
            // the same file.
            val candidates = fontChoices(
                context,
                "$key#below",
                samples,
                CoverClockFonts.identifyCached(context, "$key#below", samples),
            )
            Log.d("FlipFix", "cover clock one line, date below: fonts $candidates")
            return candidates.mapNotNull {
                fontClock(context, t, it, listOf(SAMPLE_TIME to timeRect), dateRect)
            }
        }

        /** Centred within [SAME_WIDTH] of the width's middle; otherwise left or right by halves. */
        internal fun alignOf(centerX: Float, width: Int): Align {
            // Width 1000 allows 20 px either side of 500: a centre at 510 is CENTER, 400 is LEFT
            // and 700 is RIGHT.
            val half = width / 2f
            return when {
                abs(centerX - half) < width * SAME_WIDTH -> Align.CENTER
                centerX < half -> Align.LEFT
                else -> Align.RIGHT
            }
        }

        /**
         * The clock drawn in [font], sized to the first line's ink height and placed
         * by where each line's drawn ink starts.
         */
        private fun fontClock(
            context: Context,
            t: Template,
            font: CoverClockFonts.Match,
            lines: List<Pair<String, Rect>>,
            dateRect: Rect,
        ): CoverClockLayout? {
            // A font that cannot be loaded produces no layout.
            val typeface = CoverClockFonts.typeface(context, font.font, font.weight) ?: return null
            val paint = Paint(Paint.ANTI_ALIAS_FLAG)
            paint.typeface = typeface
            // With a known letter spacing, kerning is turned off so the spacing alone sets the
            // gaps.
            font.spacing?.let {
                paint.fontFeatureSettings = CoverClockFonts.NO_KERNING
                paint.letterSpacing = it
            }
            val bounds = Rect()
            val (probe, tight) = lines.first()
            // Measures the first line at size 200, then scales so its ink height matches the
            // template. With 150 rows of ink and bounds 140 high at 200, the size becomes about
            // 214.3.
            paint.textSize = 200f
            paint.getTextBounds(probe, 0, probe.length, bounds)
            paint.textSize = tight.height() * 200f / bounds.height().coerceAtLeast(1)
            val dxs = FloatArray(lines.size)
            val widths = FloatArray(lines.size)
            val baselines = FloatArray(lines.size)
            // Each line is measured at the fitted size, and that one size is shared by all lines.
            lines.forEachIndexed { i, (text, rect) ->
                paint.getTextBounds(text, 0, text.length, bounds)
                // Falls back to the bounds' left edge when rendering finds no ink.
                val drawn = drawnInkLeft(paint, text) ?: bounds.left.toFloat()
                if (abs(drawn - bounds.left) >= 1f) Log.d(
                    "FlipFix",
                    "clock line \"$text\": bounds start at ${bounds.left}, drawn ink at $drawn",
                )
                // The draw origin that puts the drawn ink on the template ink's left edge.
                dxs[i] = rect.left - drawn
                widths[i] = paint.measureText(text)
                // The baseline that puts the bounds' bottom on rect.bottom, which is one past the
                // last inked row.
                baselines[i] = rect.bottom.toFloat() - bounds.bottom
            }
            // The range of a list; 0 means every value agrees.
            fun spread(values: List<Float>) = values.max() - values.min()

            // Each line's drawn centre and right edge in template x, based on its advance width.
            val mids = lines.indices.map { dxs[it] + widths[it] / 2f }
            val rights = lines.indices.map { dxs[it] + widths[it] }
            // The overall alignment comes from the mean line centre, tested against the template's
            // middle.
            val align = alignOf(mids.average().toFloat(), t.w)
            // Lines of different widths: the alignment whose edges agree best.
            val lineAlign = if (lines.size > 1 && widths.max() - widths.min() > widths.max() * SAME_WIDTH) {
                listOf(
                    Align.LEFT to spread(dxs.toList()),
                    Align.CENTER to spread(mids),
                    Align.RIGHT to spread(rights),
                ).minBy { it.second }.first
            } else {
                align
            }
            val widest = widths.max()
            // Each origin is moved to where the widest line would start under lineAlign, the
            // results are averaged, and then shifted by share(align). One line at dx 100 and 400
            // wide gives an anchor of 100 for LEFT, 300 for CENTER and 500 for RIGHT.
            val dx0 = lines.indices.map { dxs[it] - (widest - widths[it]) * share(lineAlign) }
                .average().toFloat() + widest * share(align)
            // The colour comes from the first line's rows; bottom minus 1 turns the exclusive rect
            // bottom into an inclusive band.
            val color = t.opaqueColor(Band(tight.top, tight.bottom - 1)) ?: 0xFFFFFFFF.toInt()
            val dm = dateFields(t, dateRect, align, color, dateFont(context))
                ?: return null
            // Only when both alignments are RIGHT: the distance from the rightmost line's edge to
            // the date anchor, as a fraction of width.
            val dateGap = if (align == Align.RIGHT && lineAlign == Align.RIGHT) {
                (dm.anchor - lines.maxOf { it.second.right }) / t.w
            } else {
                null
            }
            // lineAlign is stored only when it differs from align, so null means the two agree.
            return TwoLine(
                font = font.font, weight = font.weight,
                align = align, anchorXFrac = dx0 / t.w, textSizeFrac = paint.textSize / t.h,
                hoursBaselineFrac = baselines.first() / t.h,
                minutesBaselineFrac = baselines.last() / t.h,
                color = color,
                dateLongMonth = dm.long,
                dateAnchorXFrac = dm.anchor / t.w, dateTextSizeFrac = dm.size / t.h,
                dateBaselineFrac = dm.baseline / t.h, dateColor = dm.color,
                oneLine = lines.size == 1,
                dateGapFrac = dateGap,
                spacing = font.spacing,
                lineAlign = lineAlign.takeIf { it != align },
            )
        }

        /** Where the text's ink actually starts when drawn, relative to the draw origin. */
        private fun drawnInkLeft(paint: Paint, text: String): Float? {
            // Renders the text into a bitmap padded by half the text size plus 2 on each side. Ink
            // that falls left of the origin still lands inside the bitmap.
            val bounds = Rect()
            paint.getTextBounds(text, 0, text.length, bounds)
            val pad = (paint.textSize / 2f).toInt() + 2
            val w = (paint.measureText(text) + bounds.width() + 2 * pad).toInt()
            val h = bounds.height() + 4
            if (w > 0 && h > 4) {
                val bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888)
                // The bounds' top lands two rows below the bitmap's top edge.
                Canvas(bitmap).drawText(text, pad.toFloat(), (2 - bounds.top).toFloat(), paint)
                val pixels = IntArray(w * h)
                bitmap.getPixels(pixels, 0, w, 0, 0, w, h)
                bitmap.recycle()
                // Scans column by column, so the first hit is the leftmost ink column. Subtracting
                // pad makes it relative to the draw origin.
                for (x in 0 until w) for (y in 0 until h) {
                    if (pixels[y * w + x] ushr 24 > INK_ALPHA) return (x - pad).toFloat()
                }
            }
            // Null when the bitmap would be degenerate or nothing above the ink threshold was
            // drawn.
            return null
        }

        /** Where an aligned line's anchor sits within its width. */
        internal fun share(align: Align): Float = when (align) {
            Align.LEFT -> 0f
            Align.CENTER -> 0.5f
            Align.RIGHT -> 1f
        }

        /** The date line measured off the template. */
        class DateFields(val long: Boolean, val anchor: Float, val size: Float, val baseline: Float, val color: Int)

        /** The date's month form, size, anchor, baseline and colour, fitted to [rect]. */
        internal fun dateFields(t: Template, rect: Rect, align: Align, fallbackColor: Int, font: DateFont): DateFields? {
            /**
             * An empty date rect gives no fields, and callers drop their reading.
             */
            if (rect.height() <= 0) return null
            val box = Rect()
            val date = Paint(Paint.ANTI_ALIAS_FLAG)
            date.typeface = font.typeface
            date.letterSpacing = font.letterSpacing
            date.textSize = 100f
            /**
             * The ink's width-to-height ratio, compared with both sample dates measured at size
             * 100.
             */
            val target = rect.width().toFloat() / rect.height()
            fun aspect(d: String): Float {
                date.getTextBounds(d, 0, d.length, box)
                return box.width().toFloat() / box.height().coerceAtLeast(1)
            }
            // The month form whose sample's aspect is closer to the ink's.
            val long = abs(aspect(SAMPLE_DATE_LONG) - target) < abs(aspect(SAMPLE_DATE_SHORT) - target)
            val sample = if (long) SAMPLE_DATE_LONG else SAMPLE_DATE_SHORT
            date.getTextBounds(sample, 0, sample.length, box)
            /**
             * Scales from size 100 so the sample's ink height equals the rect's.
             */
            val size = rect.height() * 100f / box.height().coerceAtLeast(1)
            date.textSize = size
            /**
             * Measures again at the final size so the baseline places the sample's bottom on the
             * rect's bottom.
             */
            date.getTextBounds(sample, 0, sample.length, box)
            return DateFields(
                long = long,
                anchor = when (align) {
                    Align.LEFT -> rect.left.toFloat()
                    Align.CENTER -> rect.exactCenterX()
                    Align.RIGHT -> rect.right.toFloat()
                },
                size = size,
                baseline = rect.bottom.toFloat() - box.bottom,
                color = t.opaqueColor(Band(rect.top, rect.bottom - 1)) ?: fallbackColor,
            )
        }

        /**
         * Time and date on one line running along the screen: the face below the
         * status bar is turned a quarter turn so that line reads as a single band,
         * split into words at gaps wider than a quarter of its height.
         */
        private fun sideways(context: Context, t: Template, key: String): List<CoverClockLayout> {
            // Drops everything above the status bar, and always at least 6.5% of the height.
            val top = max((t.h * SIDEWAYS_STATUS_BOTTOM).toInt(), t.statusBottom())
            val rotated = IntArray(t.w * t.h)
            // Pixel (x, y) goes to row x, column h − 1 − y of an image h wide and w tall: a
            // clockwise quarter turn. Skipped pixels stay 0, which is transparent.
            for (y in top until t.h) for (x in 0 until t.w) {
                if (!(x > t.w * CAMERA_LEFT && y > t.h * CAMERA_TOP)) {
                    rotated[x * t.h + (t.h - 1 - y)] = t.pixel(x, y)
                }
            }
            // The camera corner was already cleared while copying, so the turned template does not
            // check it again.
            val u = Template(rotated, t.h, t.w, cameraCorner = false)
            // The turned face must hold exactly one band, shorter than 20% of the original width.
            val line = u.bands(0, (u.h * 0.006f).toInt()).singleOrNull()
                ?.takeIf { it.height < u.h * 0.2f }
                ?: return emptyList()

            // Splits the line into words at blank runs longer than a quarter of its height: at 80
            // rows, more than 20 columns.
            val words = mutableListOf<Pair<Int, Int>>()
            var start = -1
            var last = -1
            for (x in 0 until u.w) {
                if (u.columnHasInk(line, x)) {
                    if (start < 0) {
                        start = x
                    } else if (x - last > line.height / 4) {
                        words += start to last
                        start = x
                    }
                    last = x
                }
            }
            if (start >= 0) words += start to last
            // One word cannot hold both a time and a date.
            if (words.size < 2) return emptyList()

            fun rect(word: Pair<Int, Int>): Rect? {
                val y = u.yRange(line, word.first, word.second) ?: return null
                return Rect(word.first, y.top, word.second + 1, y.bottom + 1)
            }
            // The outer words are the only candidates for the time.
            val endRect = rect(words.last()) ?: return emptyList()
            val startRect = rect(words.first()) ?: return emptyList()

            // timeLast: the time is read from the last word instead of the first.
            fun samples(timeLast: Boolean): () -> List<CoverClockFonts.Sample> =
                { listOf(u.sample(SAMPLE_TIME, if (timeLast) endRect else startRect)) }
            fun keyOf(timeLast: Boolean) = key + "#" + (if (timeLast) "end" else "start")
            fun known(timeLast: Boolean) =
                CoverClockFonts.identifyCached(context, keyOf(timeLast), samples(timeLast))

            // A confident match on the last word settles the time as last, without testing the
            // first word.
            val atEnd = known(true)
            val (timeFirst, fonts) = if (atEnd != null && atEnd.overlap >= CoverClockFonts.MIN_OVERLAP) {
                false to withSiblings(context, atEnd)
            } else {
                val timeLastFonts = fontChoices(context, keyOf(true), samples(true), atEnd)
                val timeFirstFonts = fontChoices(context, keyOf(false), samples(false), known(false))
                // Whichever end's best candidate overlaps more wins; a tie goes to the time being
                // last.
                if ((timeFirstFonts.maxOfOrNull { it.overlap } ?: 0f) > (timeLastFonts.maxOfOrNull { it.overlap } ?: 0f)) {
                    true to timeFirstFonts
                } else {
                    false to timeLastFonts
                }
            }
            Log.d(
                "FlipFix",
                "cover clock sideways: time ${if (timeFirst) "first" else "last"}, fonts $fonts",
            )
            // The date is every word except the time.
            val dateWords = if (timeFirst) words.drop(1) else words.dropLast(1)
            val timeRect = if (timeFirst) startRect else endRect

            // The date's rows over its whole span, from its first word's left to its last word's
            // right.
            val dateBand = u.yRange(line, dateWords.first().first, dateWords.last().second)
                ?: return emptyList()

            return fonts.mapNotNull { sidewaysIn(context, u, it, timeFirst, timeRect, dateWords, dateBand) }
        }

        /** The single-line face drawn through [font], measured in the turned template [u]. */
        private fun sidewaysIn(
            context: Context,
            u: Template,
            font: CoverClockFonts.Match,
            timeFirst: Boolean,
            timeRect: Rect,
            dateWords: List<Pair<Int, Int>>,
            dateBand: Band,
        ): CoverClockLayout? {
            // dateEnd is exclusive: one past the last date column.
            val dateStart = dateWords.first().first
            val dateEnd = dateWords.last().second + 1

            val timeFont = CoverClockFonts.typeface(context, font.font, font.weight) ?: return null
            val box = Rect()
            val time = Paint(Paint.ANTI_ALIAS_FLAG)
            time.typeface = timeFont
            time.textSize = 200f
            font.spacing?.let {
                time.fontFeatureSettings = CoverClockFonts.NO_KERNING
                time.letterSpacing = it
            }
            time.getTextBounds(SAMPLE_TIME, 0, SAMPLE_TIME.length, box)
            // Scales from size 200 so the time's ink height matches timeRect, then measures again
            // for the baseline.
            time.textSize = timeRect.height() * 200f / box.height().coerceAtLeast(1)
            time.getTextBounds(SAMPLE_TIME, 0, SAMPLE_TIME.length, box)
            val timeBaseline = timeRect.bottom.toFloat() - box.bottom

            val dateType = dateFont(context)
            val date = Paint(Paint.ANTI_ALIAS_FLAG)
            date.typeface = dateType.typeface
            date.letterSpacing = dateType.letterSpacing
            date.textSize = 100f
            // The date's span, including the gaps between its words.
            val dateWidth = (dateEnd - dateStart).toFloat()
            val ratio = dateWidth / dateBand.height
            fun aspect(d: String): Float {
                date.getTextBounds(d, 0, d.length, box)
                return box.width().toFloat() / box.height().coerceAtLeast(1)
            }
            val longDate = abs(aspect(SAMPLE_DATE_LONG) - ratio) <
                abs(aspect(SAMPLE_DATE_SHORT) - ratio)
            val sample = if (longDate) SAMPLE_DATE_LONG else SAMPLE_DATE_SHORT
            date.getTextBounds(sample, 0, sample.length, box)
            // Sets the date size from its height alone. scaleX then stretches or squeezes it to
            // the measured width: a span of 300 over a drawn width of 250 gives 1.2.
            date.textSize = dateBand.height * 100f / box.height().coerceAtLeast(1)
            date.getTextBounds(sample, 0, sample.length, box)
            val scaleX = dateWidth / box.width().coerceAtLeast(1)
            val dateBaseline = dateBand.bottom + 1f - box.bottom

            // The time's outer edge anchors the line; the gap separates it from the date.
            val (gap, anchor) = if (timeFirst) {
                (dateStart - timeRect.right) to timeRect.left
            } else {
                (timeRect.left - dateEnd) to timeRect.right
            }
            // Fractions here are taken of the turned template: horizontal values and sizes over
            // u.w, which is the original height, and baselines over u.h.
            val color = u.opaqueColor(Band(timeRect.top, timeRect.bottom - 1)) ?: 0xFFFFFFFF.toInt()
            return Sideways(
                timeFont = font.font,
                timeWeight = font.weight,
                timeTextSizeFrac = time.textSize / u.w,
                timeBaselineFrac = timeBaseline / u.h,
                timeFirst = timeFirst,
                anchorFrac = anchor.toFloat() / u.w,
                gapFrac = gap.toFloat() / u.w,
                dateLongMonth = longDate,
                dateTextSizeFrac = date.textSize / u.w,
                dateScaleX = scaleX,
                dateBaselineFrac = dateBaseline / u.h,
                color = color,
                dateColor = u.opaqueColor(dateBand) ?: color,
                timeSpacing = font.spacing,
            )
        }

        /**
         * The time on one line ([digits]) under a date line ([line]). A confident font
         * match is drawn as a font clock; otherwise Samsung's path digits, unless
         * [strict] asks for fonts when the path digits do not match either.
         */
        private fun stacked(
            context: Context,
            t: Template,
            line: Band,
            digits: Band,
            key: String,
            strict: Boolean = false,
        ): List<CoverClockLayout> {
            // Either band without ink ends this reading.
            val (x0, x1) = t.xRange(digits) ?: return emptyList()
            val (lineLeft, lineRight) = t.xRange(line) ?: return emptyList()
            // The date's first word: its vertical extent gives the date's size.
            val wordRight = t.firstClusterRight(line, lineLeft, (line.height * (if (strict) 1f else 0.5f)).toInt())
            // Falls back to the whole line when the word has no ink in range.
            val word = t.yRange(line, lineLeft, wordRight) ?: line
            val digitsRect = Rect(x0, digits.top, x1 + 1, digits.bottom + 1)
            val samples = { listOf(t.sample(SAMPLE_TIME, digitsRect)) }
            val identified = CoverClockFonts.identifyCached(context, "$key#line", samples)
            val paths = CoverClockFonts.pathOverlap(context, samples())
            Log.d("FlipFix", "cover clock one line: font $identified, Samsung's path digits $paths")
            val dateRect = Rect(lineLeft, word.top, wordRight + 1, word.bottom + 1)
            val lines = listOf(SAMPLE_TIME to digitsRect)
            // A font with at least 0.8 overlap that beats the path digits gives font clocks with
            // its siblings.
            if (identified != null && identified.overlap >= CoverClockFonts.MIN_OVERLAP && identified.overlap > paths.overlap) {
                return withSiblings(context, identified).mapNotNull {
                    fontClock(context, t, it, lines, dateRect)
                }
            }
            // Under strict, weak path digits hand over to the usual font choices, sharing the
            // "#line" cache key.
            if (strict && paths.overlap < CoverClockFonts.MIN_OVERLAP) {
                return fontChoices(context, "$key#line", samples, identified)
                    .mapNotNull { fontClock(context, t, it, lines, dateRect) }
            }
            // Path-digit reading. The line's centre counts its last inked column in full, and the
            // date is placed by its first word's extent.
            return listOf(
                Stacked(
                    digitsLeftFrac = x0.toFloat() / t.w,
                    digitsBottomFrac = (digits.bottom + 1f) / t.h,
                    digitHeightFrac = digits.height.toFloat() / t.h,
                    lineCenterXFrac = (lineLeft + lineRight + 1) / 2f / t.w,
                    dateBaselineFrac = (word.bottom + 1f) / t.h,
                    dateHeightFrac = word.height.toFloat() / t.h,
                    color = t.opaqueColor(digits) ?: 0xFFFFFFFF.toInt(),
                    digitsTopAlpha = t.topAlpha(digits),
                    thickness = paths.thickness,
                    digitSet = paths.set,
                ),
            )
        }

        /** SamsungOne UI where installed, else Roboto Flex at weight 375, else the default typeface. */
        fun dateFont(context: Context): DateFont {
            // Once a font is built, every later call reuses it.
            dateFontCache?.let { return it }
            // Loads the date font from another installed package's assets. A missing package or
            // file is logged and leaves own null.
            val own = runCatching {
                val assets = context.createPackageContext(SAMSUNG_ONE_PACKAGE, 0).assets
                Typeface.Builder(assets, SAMSUNG_ONE_DATE_FONT).build()
            }.onFailure {
                Log.w("FlipFix", "SamsungOne date font unavailable, using Roboto Flex", it)
            }.getOrNull()
            // Without the package, a system variable font at weight 375 with letter spacing −0.02
            // is used, or the default typeface if that fails.
            val f = own?.let { DateFont(it, 0f) } ?: DateFont(
                runCatching {
                    Typeface.Builder(File("/system/fonts/RobotoFlex-Regular.ttf"))
                        .setFontVariationSettings("'wght' 375").build()
                }.getOrNull() ?: Typeface.DEFAULT, -0.02f
            )
            Log.d("FlipFix", "date font: ${if (own != null) "SamsungOne UI" else "Roboto Flex stand-in"}")
            // Whichever font was chosen, including the default, is cached for the life of the
            // process.
            dateFontCache = f
            return f
        }
    }
}
