/*
 * Loads clock digit outlines from another installed package's string-array resources and an XML
 * asset, and draws time strings with them on a Canvas. load builds, once per Set, ten Paths from
 * vertex and control-point arrays through segments, adds shaded Pieces for paired-vertex sets, and
 * caches the instance. draw lays out one cell per character of a sample string, then either
 * strokes each digit's transformed path or blits an ALPHA_8 mask from mask, which rasterizes short
 * capsules with per-piece alpha. drawPath and drawMatrix are shared by every draw call on an
 * instance; only access to masks is synchronized.
 */
package io.github.brivirio.flipfix

import android.content.Context
import android.content.res.Resources
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Matrix
import android.graphics.Paint
import android.graphics.Path
import android.graphics.RectF
import android.util.Log
import android.util.Xml
import java.nio.ByteBuffer
import java.util.concurrent.ConcurrentHashMap
import kotlin.math.abs
import kotlin.math.ceil
import kotlin.math.floor
import kotlin.math.hypot
import kotlin.math.max
import kotlin.math.min
import kotlin.math.pow
import kotlin.math.sqrt
import org.xmlpull.v1.XmlPullParser

/**
 * Samsung AOD clock digit outlines, loaded from the AOD service package's resources.
 * Digits are drawn as stroked paths or, for paired-vertex sets, as shaded masks
 * built from short pieces with per-piece alpha.
 */
class SamsungClockDigits private constructor(
    private val paths: Array<Path>,
    val set: Set,
    private val shaded: Array<Pieces?>,
) {
    /**
     * Scratch objects reused for every stroked digit, so a draw call allocates no Path or Matrix
     * per character.
     */
    private val drawPath = Path()
    private val drawMatrix = Matrix()
    /**
     * Keys are built in mask from digit, scale, stroke width and quantized phase.
     */
    private val masks = HashMap<String, Mask>()

    /**
     * digit must be 0 to 9; any other value is outside the ten-entry array.
     */
    fun path(digit: Int): Path = paths[digit]

    /**
     * Unions the flattened outline points of every digit character, skipping others; with no
     * digits the RectF stays all zero.
     */
    fun bounds(digits: String): RectF = RectF().apply {
        var any = false
        for (c in digits) {
            if (!c.isDigit()) continue
            // Path.approximate returns triples of (fraction, x, y), so x and y sit at offsets 1
            // and 2 of each triple; the tolerance is in glyph units.
            val points = paths[c - '0'].approximate(0.002f)
            var i = 0
            while (i + 2 < points.size) {
                if (any) union(points[i + 1], points[i + 2])
                else set(points[i + 1], points[i + 2], points[i + 1], points[i + 2])
                any = true
                i += 3
            }
        }
    }

    fun draw(
        canvas: Canvas,
        sample: String,
        text: String,
        left: Float,
        bottom: Float,
        height: Float,
        stroke: Paint,
        dot: Paint,
        thickness: Float = STROKE,
        shaded: Boolean = false,
    ) {
        val geometry = bounds(sample)
        // The outline height plus one stroke width maps to height, since half a stroke sticks out
        // above and below; e.g. a 0.8562 outline with thickness 0.1438 gives 1.0 units, so height
        // 100 yields scale 100 and a stroke width of 14.38.
        val scale = height / (geometry.height() + thickness)
        val strokeWidth = thickness * scale
        val sampleBottom = bottom - geometry.bottom * scale
        // A glyph point at geometry.bottom lands at bottom minus half a stroke, so the stroke's
        // lower edge touches bottom.
        val y = sampleBottom - strokeWidth / 2f
        // Nothing is drawn when the sample holds no digit.
        val firstDigit = sample.firstOrNull { it.isDigit() } ?: return
        val digitX = FloatArray(sample.length)
        // Shifts the first cell so the first digit's left outline edge sits half a stroke right of
        // left.
        var x = left - bounds(firstDigit.toString()).left * scale + strokeWidth / 2f
        // Cells are set.advance apart, or COLON_GAP on either side of a colon; at scale 100,
        // "12:34" puts cells at x, x+50, x+86.5, x+123 and x+173.
        sample.forEachIndexed { index, _ ->
            if (index > 0) x += if (sample[index] == ':' || sample[index - 1] == ':') {
                COLON_GAP * scale
            } else {
                set.advance * scale
            }
            digitX[index] = x
        }
        stroke.strokeWidth = strokeWidth
        val visible = text.filter { it.isDigit() || it == ':' }
        // Visible characters are right-aligned in the sample's cells: "9:41" against "12:34" gets
        // offset 1; a longer text gets offset 0 and its extra characters find no cell and are
        // skipped.
        val offset = (sample.length - visible.length).coerceAtLeast(0)
        visible.forEachIndexed { i, c ->
            val cellX = digitX.getOrNull(i + offset) ?: return@forEachIndexed
            if (c == ':') {
                // A colon becomes two dots centred on the cell, DOT_OFFSET scaled above and below
                // y.
                val diameter = DOT_DIAMETER * scale
                val gap = DOT_OFFSET * scale
                canvas.drawCircle(cellX, y - gap, diameter / 2f, dot)
                canvas.drawCircle(cellX, y + gap, diameter / 2f, dot)
                return@forEachIndexed
            }
            // Pieces only exist for paired-vertex sets that built them; a null falls back to the
            // stroked path.
            val piece = if (shaded) this.shaded[c - '0'] else null
            if (piece == null) {
                // Scales glyph units first, then moves the origin to the cell, matching the layout
                // maths above.
                drawMatrix.setScale(scale, scale)
                drawMatrix.postTranslate(cellX, y)
                drawPath.set(path(c - '0'))
                drawPath.transform(drawMatrix)
                canvas.drawPath(drawPath, stroke)
            } else {
                // The integer part places the bitmap and the fractional part selects the mask's
                // sub-pixel phase, so one mask serves every cell with the same phase.
                val pixelX = floor(cellX)
                val pixelY = floor(y)
                val mask = mask(
                    c - '0',
                    piece,
                    scale,
                    strokeWidth,
                    cellX - pixelX,
                    y - pixelY,
                )
                // An ALPHA_8 bitmap is tinted with the paint's colour, so the stroke paint gives
                // shaded digits their colour.
                canvas.drawBitmap(mask.bitmap, pixelX + mask.left, pixelY + mask.top, stroke)
            }
        }
    }

    // Masks are cached per digit, scale, stroke width and quarter-pixel phase;
    // the cache is cleared once it holds MAX_MASKS entries.
    private fun mask(digit: Int, piece: Pieces, scale: Float, width: Float, phaseX: Float, phaseY: Float): Mask {
        // Phase is cut to quarter pixels: 0.6 becomes 2, which renders at an offset of 0.5.
        val quantizedX = (phaseX * 4).toInt().coerceIn(0, 3)
        val quantizedY = (phaseY * 4).toInt().coerceIn(0, 3)
        // Scale and width are truncated to tenths, so scales 100.02 and 100.07 share one cached
        // mask built at whichever came first.
        val key = "$digit/${(scale * 10).toInt()}/${(width * 10).toInt()}/$quantizedX/$quantizedY"
        synchronized(masks) { masks[key] }?.let { return it }
        val radius = width / 2f
        val offsetX = quantizedX / 4f
        val offsetY = quantizedY / 4f
        // Bounds grow by the brush radius plus two pixels so antialiased edges are not cut off.
        val maskLeft = floor(piece.bounds.left * scale + offsetX - radius - 2f).toInt()
        val maskTop = floor(piece.bounds.top * scale + offsetY - radius - 2f).toInt()
        val maskRight = ceil(piece.bounds.right * scale + offsetX + radius + 2f).toInt()
        val maskBottom = ceil(piece.bounds.bottom * scale + offsetY + radius + 2f).toInt()
        // From here width and height are the mask size in pixels; the stroke width has already
        // gone into radius.
        val width = (maskRight - maskLeft).coerceAtLeast(1)
        val height = (maskBottom - maskTop).coerceAtLeast(1)
        val alphas = FloatArray(width * height)

        // Each piece is a capsule: pixels take coverage from their distance to the piece's chord,
        // and pieces with zero or negative alpha add nothing.
        for (pieceIndex in piece.alpha.indices) {
            val pieceAlpha = piece.alpha[pieceIndex]
            if (pieceAlpha <= 0f) continue
            val point = pieceIndex * 4
            val segmentX0 = piece.xy[point] * scale + offsetX - maskLeft
            val segmentY0 = piece.xy[point + 1] * scale + offsetY - maskTop
            val segmentX1 = piece.xy[point + 2] * scale + offsetX - maskLeft
            val segmentY1 = piece.xy[point + 3] * scale + offsetY - maskTop
            val deltaX = segmentX1 - segmentX0
            val deltaY = segmentY1 - segmentY0
            val lengthSquared = deltaX * deltaX + deltaY * deltaY
            // Only pixels within radius plus one of the chord's box, clamped to the mask, are
            // visited.
            val startX = max(0, (min(segmentX0, segmentX1) - radius - 1f).toInt())
            val endX = min(width - 1, (max(segmentX0, segmentX1) + radius + 1f).toInt())
            val startY = max(0, (min(segmentY0, segmentY1) - radius - 1f).toInt())
            val endY = min(height - 1, (max(segmentY0, segmentY1) + radius + 1f).toInt())
            for (y in startY..endY) {
                for (x in startX..endX) {
                    val pixelX = x + 0.5f - segmentX0
                    val pixelY = y + 0.5f - segmentY0
                    // t is the clamped projection onto the chord, so the nearest point is an
                    // endpoint outside it; a zero-length chord measures from its start.
                    val t = if (lengthSquared == 0f) 0f
                        else ((pixelX * deltaX + pixelY * deltaY) / lengthSquared).coerceIn(0f, 1f)
                    val distanceX = pixelX - deltaX * t
                    val distanceY = pixelY - deltaY * t
                    val distance = sqrt(distanceX * distanceX + distanceY * distanceY)
                    // edge runs 0 to 1 across a one-pixel band centred on the radius and
                    // smoothstep shapes it: distance equal to radius gives half the piece alpha,
                    // and half a pixel inside gives full alpha.
                    val edge = (distance - radius + 0.5f).coerceIn(0f, 1f)
                    val coverage = pieceAlpha * (1f - edge * edge * (3f - 2f * edge))
                    val index = y * width + x
                    // Adjacent capsules should render as one brush, not a double-density seam.
                    if (coverage > alphas[index]) alphas[index] = coverage
                }
            }
        }

        val bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ALPHA_8)
        // Rows may be padded beyond width, so the buffer is indexed by rowBytes, not width.
        val rowBytes = bitmap.rowBytes
        val buffer = ByteArray(bitmap.byteCount)
        for (y in 0 until height) for (x in 0 until width) {
            // Coverage is rounded to the nearest 0 to 255 byte.
            buffer[y * rowBytes + x] = (alphas[y * width + x] * 255f + 0.5f).toInt()
                .coerceIn(0, 255).toByte()
        }
        bitmap.copyPixelsFromBuffer(ByteBuffer.wrap(buffer))
        val mask = Mask(bitmap, maskLeft, maskTop)
        synchronized(masks) {
            // When full, the whole cache is dropped rather than a single entry.
            if (masks.size >= MAX_MASKS) masks.clear()
            masks[key] = mask
        }
        return mask
    }

    /**
     * prefix names the resource arrays and the XML asset; advance is the cell spacing in glyph
     * units; pairedVertices means vertices come in start/end pairs per segment and enables shaded
     * pieces.
     */
    enum class Set(val prefix: String, val advance: Float, val pairedVertices: Boolean) {
        BIG("big_clock", 0.5f, false),
        LAYERED("layered_clock", 0.56f, true),
    }

    private class Mask(val bitmap: Bitmap, val left: Int, val top: Int)

    /** `xy` holds each piece's start and end point (x0, y0, x1, y1); `alpha` holds one alpha per piece. */
    private class Pieces(val xy: FloatArray, val alpha: FloatArray, val bounds: RectF)

    /**
     * kind '0' is a line, '1' a quadratic using c1, anything else a cubic; alphas are the values
     * after the first control row's x and y.
     */
    private class Segment(val ax: Float, val ay: Float, val bx: Float, val by: Float,
                          val c1x: Float, val c1y: Float, val c2x: Float, val c2y: Float,
                          val kind: Char, val alphas: FloatArray) {
        fun addTo(path: Path) = when (kind) {
            '0' -> path.lineTo(bx, by)
            '1' -> path.quadTo(c1x, c1y, bx, by)
            else -> path.cubicTo(c1x, c1y, c2x, c2y, bx, by)
        }

        /**
         * Evaluates the segment's Bezier form at t into out[0] and out[1].
         */
        fun at(t: Float, out: FloatArray) {
            val inverse = 1f - t
            when (kind) {
                '0' -> {
                    out[0] = ax + (bx - ax) * t
                    out[1] = ay + (by - ay) * t
                }
                '1' -> {
                    out[0] = inverse * inverse * ax + 2 * inverse * t * c1x + t * t * bx
                    out[1] = inverse * inverse * ay + 2 * inverse * t * c1y + t * t * by
                }
                else -> {
                    out[0] = inverse * inverse * inverse * ax + 3 * inverse * inverse * t * c1x +
                        3 * inverse * t * t * c2x + t * t * t * bx
                    out[1] = inverse * inverse * inverse * ay + 3 * inverse * inverse * t * c1y +
                        3 * inverse * t * t * c2y + t * t * t * by
                }
            }
        }

        // Curves use the mean of chord and control-polygon lengths.
        fun length(): Float = when (kind) {
            '0' -> dist(ax, ay, bx, by)
            '1' -> 0.5f * (dist(ax, ay, bx, by) + dist(ax, ay, c1x, c1y) + dist(c1x, c1y, bx, by))
            else -> 0.5f * (dist(ax, ay, bx, by) + dist(ax, ay, c1x, c1y) + dist(c1x, c1y, c2x, c2y) +
                dist(c2x, c2y, bx, by))
        }

        private fun dist(x0: Float, y0: Float, x1: Float, y1: Float) =
            hypot((x1 - x0).toDouble(), (y1 - y0).toDouble()).toFloat()
    }

    companion object {
        /**
         * These sizes are in glyph units, the same units as the path coordinates.
         */
        const val STROKE = 0.1438f
        const val COLON_GAP = 0.365f
        const val DOT_DIAMETER = 0.161f
        const val DOT_OFFSET = 0.1436f

        private const val AOD_PACKAGE = "com.samsung.android.app.aodservice"
        /**
         * Number of chords each segment is cut into for shading.
         */
        private const val PIECES = 60
        private const val MAX_MASKS = 48

        /**
         * Only successful loads are stored, so a failed load is retried on the next call; two
         * concurrent first loads may both build, and the later put wins.
         */
        private val cached = ConcurrentHashMap<Set, SamsungClockDigits>()

        /**
         * Returns null if the package context or any digit array cannot be had; a failure reading
         * the XML only logs and falls back to kinds inferred from control points.
         */
        fun load(context: Context, set: Set = Set.BIG): SamsungClockDigits? = cached[set]
            ?: runCatching {
                val samsung = context.createPackageContext(AOD_PACKAGE, 0)
                val resources = samsung.resources
                val glyphs = runCatching { glyphs(samsung, set) }
                    .onFailure { Log.w("FlipFix", "Samsung clock digit kinds unavailable: $set", it) }
                    .getOrElse { emptyMap() }
                val shaded = arrayOfNulls<Pieces>(10)
                // Ten paths, one per digit, indexed by digit value.
                SamsungClockDigits(Array(10) { digit ->
                    val vertices = array(resources, set, digit, "vertices").map { values(it) }
                    val controls = array(resources, set, digit, "control_points").map { values(it) }
                    val segments = segments(vertices, controls, set.pairedVertices, glyphs[digit]?.kinds)
                    if (set.pairedVertices) {
                        // Any exception while building pieces leaves that digit null, so it is
                        // drawn stroked.
                        shaded[digit] = runCatching { pieces(segments, glyphs[digit]?.groups) }.getOrNull()
                    }
                    Path().apply {
                        segments.forEachIndexed { i, segment ->
                            if (set.pairedVertices || i == 0) {
                                moveTo(segment.ax, segment.ay)
                            }
                            segment.addTo(this)
                        }
                    }
                }, set, shaded)
            }.onFailure { Log.w("FlipFix", "Samsung clock digits unavailable: $set", it) }.getOrNull()
                ?.also { cached[set] = it }

        private fun array(resources: Resources, set: Set, digit: Int, name: String): Array<String> {
            val id = resources.getIdentifier("${set.prefix}_num_${digit}_$name", "array", AOD_PACKAGE)
            // getIdentifier gives 0 when the array is absent; the exception is caught by load's
            // runCatching.
            require(id != 0) { "missing ${set.prefix}_num_${digit}_$name" }
            return resources.getStringArray(id)
        }

        /**
         * Each entry is a comma-separated list of floats; a bad number throws and fails the whole
         * load.
         */
        private fun values(text: String) = text.split(',').map { it.trim().toFloat() }

        private class Glyph(val kinds: String, val groups: List<Int>)

        /**
         * Collects each numeral element's child text by tag name; fields are cleared at each
         * numeral start and read at its end.
         */
        private fun glyphs(samsung: Context, set: Set): Map<Int, Glyph> {
            val result = HashMap<Int, Glyph>()
            samsung.assets.open("motion_clock/numeric_data/${set.prefix}.xml").use { input ->
                val parser = Xml.newPullParser()
                parser.setInput(input, null)
                val fields = HashMap<String, String>()
                // Text is stored under the most recently opened tag name.
                var field = ""
                while (parser.next() != XmlPullParser.END_DOCUMENT) when (parser.eventType) {
                    XmlPullParser.START_TAG -> {
                        field = parser.name
                        if (field == "numeral") fields.clear()
                    }
                    XmlPullParser.TEXT -> parser.text.trim().takeIf { it.isNotEmpty() }
                        ?.let { fields[field] = it }
                    XmlPullParser.END_TAG -> if (parser.name == "numeral") {
                        val digit = fields["number"]?.toIntOrNull()
                        val kinds = fields["segment_list"]
                        if (digit != null && kinds != null) {
                            // Each seg_div character becomes a count, e.g. "21" gives [2, 1]; a
                            // missing seg_div gives an empty list.
                            result[digit] = Glyph(kinds, fields["seg_div"].orEmpty().map { it - '0' })
                        }
                    }
                }
            }
            return result
        }

        private fun segments(
            vertices: List<List<Float>>,
            controls: List<List<Float>>,
            paired: Boolean,
            kinds: String?,
        ) : List<Segment> {
            fun zero(point: List<Float>?) = point == null || point[0] == 0f && point[1] == 0f
            // Paired vertices give one segment per pair, e.g. 6 vertices make 3; otherwise
            // consecutive vertices link, e.g. 5 make 4.
            return (0 until if (paired) vertices.size / 2 else vertices.size - 1).map { index ->
                val a = if (paired) vertices[index * 2] else vertices[index]
                val b = if (paired) vertices[index * 2 + 1] else vertices[index + 1]
                // Each segment owns two control rows, at 2·index and 2·index+1.
                val controlIndex = index * 2
                var c1 = controls.getOrNull(controlIndex)
                val c2 = controls.getOrNull(controlIndex + 1)
                // Without an XML kind, a point that is absent or at (0,0) counts as empty: both
                // empty makes a line, only c1 empty makes a quadratic using c2, a non-empty c2 a
                // cubic, else a quadratic.
                val kind = kinds?.getOrNull(index) ?: when {
                    zero(c1) && zero(c2) -> '0'
                    zero(c1) -> { c1 = c2; '1' }
                    !zero(c2) -> '2'
                    else -> '1'
                }
                // Y is flipped into canvas coordinates.
                Segment(
                    a[0], -a[1], b[0], -b[1],
                    c1?.get(0) ?: 0f, -(c1?.get(1) ?: 0f),
                    c2?.get(0) ?: 0f, -(c2?.get(1) ?: 0f),
                    kind,
                    controls.getOrNull(controlIndex)?.drop(2)?.toFloatArray() ?: FloatArray(0),
                )
            }
        }

        private fun pieces(segments: List<Segment>, groups: List<Int>?): Pieces? {
            // Shading needs at least two alphas on every segment.
            if (segments.any { it.alphas.size < 2 }) return null
            // Groups are used only if they are all positive and sum to the segment count; e.g. [2,
            // 1] over 3 segments lets the first two share one alpha ramp, otherwise each segment
            // ramps alone.
            val parts = groups?.takeIf { it.sum() == segments.size && it.all { n -> n > 0 } }
                ?: List(segments.size) { 1 }
            val start = FloatArray(segments.size)
            val end = FloatArray(segments.size)
            var begin = 0
            for (count in parts) {
                // Within a group, each segment's start and end fractions follow its share of the
                // length: lengths 1 and 3 give 0 to 0.25 and 0.25 to 1.
                val lengths = (begin until begin + count).map { segments[it].length() }
                // A zero total becomes 1 so the division stays finite.
                val total = lengths.sum().takeIf { it > 0f } ?: 1f
                var before = 0f
                for (offset in 0 until count) {
                    val index = begin + offset
                    start[index] = before / total
                    before += lengths[offset]
                    end[index] = before / total
                }
                begin += count
            }

            val xy = FloatArray(segments.size * PIECES * 4)
            val alpha = FloatArray(segments.size * PIECES)
            val point = FloatArray(2)
            segments.forEachIndexed { segmentIndex, segment ->
                segment.at(0f, point)
                for (piece in 1..PIECES) {
                    val output = segmentIndex * PIECES + piece - 1
                    val offset = output * 4
                    xy[offset] = point[0]
                    xy[offset + 1] = point[1]
                    segment.at(piece / PIECES.toFloat(), point)
                    xy[offset + 2] = point[0]
                    xy[offset + 3] = point[1]

                    // t is the group-wide position at this piece's end.
                    val t = start[segmentIndex] + piece / PIECES.toFloat() *
                        (end[segmentIndex] - start[segmentIndex])
                    val a: Float
                    val b: Float
                    // Three alphas ramp alphas[0] to [1] over the first half of t and [1] to [2]
                    // over the second; two alphas ramp linearly. With 0.2, 1, 0.4 at t 0.75: 1 +
                    // (0.4 − 1)·0.5 = 0.7.
                    when {
                        segment.alphas.size >= 3 && t < 0.5f -> {
                            a = segment.alphas[0]
                            b = (segment.alphas[1] - a) * t * 2f
                        }
                        segment.alphas.size >= 3 -> {
                            a = segment.alphas[1]
                            b = (segment.alphas[2] - a) * (t * 2f - 1f)
                        }
                        else -> {
                            a = segment.alphas[0]
                            b = (segment.alphas[1] - a) * t
                        }
                    }
                    // The 0.7 power lifts mid values, e.g. 0.7 becomes about 0.779, then the
                    // result is clamped to 0 to 1.
                    alpha[output] = abs(a + b).toDouble().pow(0.7).toFloat().coerceIn(0f, 1f)
                }
            }
            // Even indices are x and odd are y, so the bounds cover every chord endpoint.
            val x = (0 until xy.size step 2).map { xy[it] }
            val y = (1 until xy.size step 2).map { xy[it] }
            return Pieces(xy, alpha, RectF(x.min(), y.min(), x.max(), y.max()))
        }
    }
}
