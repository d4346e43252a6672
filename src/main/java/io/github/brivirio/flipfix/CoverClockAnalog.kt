package io.github.brivirio.flipfix

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Rect
import android.util.Log
import java.nio.ByteBuffer
import kotlin.math.cos
import kotlin.math.roundToInt
import kotlin.math.sin
import kotlin.math.tan

/**
 * Finds an ANALOG clock on the cover and measures its geometry, colours, and
 * crop.
 */
object CoverClockAnalog {
  // Angles (degrees clockwise from 12 o'clock) the hands stand at in the template.
  private const val HOUR_ANGLE = 22.5f
  private const val MINUTE_ANGLE = 270f
  private const val SECOND_ANGLE = 0f

  // Minimum overlap between the redrawn hands and the template's solid pixels.
  private const val MIN_HANDS_OVERLAP = 0.85f

  /**
   * [dateFont], when given, is used to read a date line in the band next to
   * the clock.
   */
  fun parse(t: CoverClockLayout.Template, dateFont: CoverClockLayout.DateFont?): CoverClockLayout {
    // Longest solid run per row; the widest one is taken as the hands' core.
    val scanTop = (t.h * 0.10f).toInt()
    val rowRun = IntArray(t.h)
    var bestRow = -1
    var bestRun = 0
    var bestStartX = 0
    var bestEndX = 0
    for (y in scanTop until t.h) {
      var runStart = -1
      // The extra step at x == t.w closes a run that touches the right edge.
      for (x in 0..t.w) {
        val solid = x < t.w && t.solid(x, y)
        if (solid && runStart < 0) runStart = x
        if (!solid && runStart >= 0) {
          val len = x - runStart
          if (len > rowRun[y]) rowRun[y] = len
          if (len > bestRun) {
            bestRun = len; bestRow = y; bestStartX = runStart; bestEndX = x - 1
          }
          runStart = -1
        }
      }
    }
    // A widest run under 8% of the width means there is no clock.
    if (bestRow < 0 || bestRun < t.w * 0.08f) return CoverClockLayout.Unknown

    var coreTop = bestRow
    while (coreTop - 1 >= scanTop && rowRun[coreTop - 1] >= bestRun * 0.9f) coreTop--
    var coreBottom = bestRow
    while (coreBottom + 1 < t.h && rowRun[coreBottom + 1] >= bestRun * 0.9f) coreBottom++
    // The centre row is the alpha centroid of one column across the core span.
    val coreX = bestStartX + 0.3f * bestRun
    var alphaSum = 0f
    var alphaTy = 0f
    for (y in (coreTop - 6).coerceAtLeast(0)..(coreBottom + 6).coerceAtMost(t.h - 1)) {
      val col = t.alphaAt(coreX, y.toFloat())
      alphaSum += col
      alphaTy += col * y
    }
    // alphaSum is roughly the minute hand's thickness in px. It must be at least 2 px and at most
    // a fifth of its length, or the run is not a hand.
    if (alphaSum < 2f || alphaSum > 0.2f * bestRun) return CoverClockLayout.Unknown
    val centerY = alphaTy / alphaSum
    // The hour hand leans by HOUR_ANGLE; each row's centroid is shifted back onto the axis.
    val tanInclination = tan(Math.toRadians(HOUR_ANGLE.toDouble())).toFloat()
    val pinXs = ArrayList<Float>()
    val alignTop = (centerY - 0.45f * bestRun).toInt()
    val alignBottom = (centerY - 0.2f * bestRun).toInt()
    for (y in alignTop until alignBottom) {
      if (y < 0) continue
      var maxRun = 0
      var maxCenter = 0f
      var run = -1
      for (x in 0..t.w) {
        val dark = x < t.w && t.solid(x, y)
        if (dark && run < 0) run = x
        if (!dark && run >= 0) {
          val len = x - run
          val center = (run + x - 1) / 2f
          // Only runs centred from 0.15 run-lengths left to 0.3 right of the minute hand's tip
          // count, which is where the hour hand starts.
          if (len > maxRun && center <= bestEndX + 0.3f * bestRun && center >= bestEndX - 0.15f * bestRun) {
            maxRun = len; maxCenter = center
          }
          run = -1
        }
      }
      // Rows whose run is thinner than half the minute hand's thickness are skipped.
      if (maxRun < 0.5f * alphaSum) continue
      var s = 0f
      var st = 0f
      for (x in (maxCenter - maxRun).toInt()..(maxCenter + maxRun).toInt()) {
        val col = t.alphaAt(x.toFloat(), y.toFloat())
        s += col
        st += col * x
      }
      if (s > 0f) pinXs += st / s - tanInclination * (centerY - y)
    }
    if (pinXs.size < 0.1f * bestRun) return CoverClockLayout.Unknown
    var alignX = median(pinXs)

    // Refine the centre's x from a narrow window straight above it.
    val refined = ArrayList<Float>()
    // The second hand at 0° points straight up. Rows 0.4 to 0.6 run-lengths above the centre hold
    // only it, and a thin column sum (at least 1, at most half the minute thickness) marks it.
    for (y in (centerY - 0.6f * bestRun).toInt() until (centerY - 0.4f * bestRun).toInt()) {
      if (y < 0) continue
      var s = 0f
      var st = 0f
      for (x in alignX.toInt() - 6..alignX.toInt() + 6) {
        val col = t.alphaAt(x.toFloat(), y.toFloat())
        s += col
        st += col * x
      }
      if (s >= 1f && s <= alphaSum * 0.5f) refined += st / s
    }
    if (refined.size >= 0.1f * bestRun) alignX = median(refined)

    // Every ray walk is capped at 1.3 minute-run lengths.
    val coreExtent = (1.3f * bestRun).toInt()
    // The sampling band is at least ±8 px, or ±0.9 of the minute thickness when that is wider.
    val tolerance = maxOf(8f, alphaSum * 0.9f)
    val (hourLen, hourWidth) = measure(coreExtent, t, alignX, centerY, HOUR_ANGLE, tolerance, fraction = 0.30f)
    val (minuteLen, minuteWidth) = measure(coreExtent, t, alignX, centerY, MINUTE_ANGLE, tolerance, fraction = 0.30f)
    // The hour hand must be shorter than the minute hand, and both must be at least 1.5 px wide.
    if (hourLen >= minuteLen || hourWidth < 1.5f || minuteWidth < 1.5f) return CoverClockLayout.Unknown
    val (secondLen, secondWidth) = measure(coreExtent, t, alignX, centerY, SECOND_ANGLE, 8f, fraction = 0.35f)

    // Pin radius: median ink reach along rays that cross no hand; too small to be a pin counts as none.
    val pinRadius = run {
      // None of the hands or the tail at 180° lies on these rays. Of the four sorted results,
      // index 2 (the upper middle) is taken.
      val rays = listOf(90f, 120f, 135f, 150f)
      rays.map { rayEnd(coreExtent, t, alignX, centerY, it) }
        .sorted().let { it[it.size / 2] }
    }.let { if (it < maxOf(hourWidth, minuteWidth) / 2f + 1f) 0f else it }

    // A second hand must be long enough and thinner than both main hands; its tail points the other way.
    val secondMeasure = if (secondLen >= minuteLen * 0.3f && secondWidth < minOf(hourWidth, minuteWidth)) {
      // The tail width is measured from just past the pin to 4 px short of the tail tip.
      val tailReach = reach(coreExtent, t, alignX, centerY, 180f, 8f)
      val tailWidth = if (tailReach > pinRadius + 2f) {
        medianWidth(t, alignX, centerY, 180f, 8f, pinRadius.toInt() + 1, tailReach - 4)
      } else {
        0f
      }
      Triple(secondLen, secondWidth, if (tailWidth > 0f) tailReach to tailWidth else null)
    } else {
      null
    }

    // Every length is stored as a fraction of the template height.
    val scale = t.h.toFloat()
    val hour = CoverClockLayout.Hand(hourLen / scale, hourWidth / scale)
    val minute = CoverClockLayout.Hand(minuteLen / scale, minuteWidth / scale)
    val second = secondMeasure?.let { (len, width, tail) ->
      CoverClockLayout.Hand(len / scale, width / scale, (tail?.first ?: 0) / scale, (tail?.second ?: 0f) / scale)
    }

    // The clock's band, grown over neighbouring bands that mirror it about the centre row.
    val bands = t.bands(scanTop, (t.h * 0.006f).toInt())
    val clockIndex = bands.indexOfFirst { it.top <= centerY.toInt() && centerY.toInt() <= it.bottom }
    if (clockIndex < 0) return CoverClockLayout.Unknown
    var first = clockIndex
    while (first > 0 && mirrored(centerY, t, bands[first - 1])) first--
    var last = clockIndex
    while (last < bands.lastIndex && mirrored(centerY, t, bands[last + 1])) last++
    val band = CoverClockLayout.Band(bands[first].top, bands[last].bottom)
    val rect = t.inkRect(band) ?: return CoverClockLayout.Unknown

    // The +0.5 moves from a pixel index to the pixel centre in canvas coordinates.
    val ox = alignX + 0.5f - rect.left
    val centerRow = centerY + 0.5f
    val oy = centerRow - rect.top
    // There are three masks: the exact hands, the hands grown by 12 px to bound the overlap check,
    // and the hands grown by 4 px to cut the hands out of the crop.
    val (drawn, stride) = mask(rect, hour, minute, second, pinRadius, scale, ox, oy, 0f)
    val outer = mask(rect, hour, minute, second, pinRadius, scale, ox, oy, 12f).first
    val inner = mask(rect, hour, minute, second, pinRadius, scale, ox, oy, 4f).first
    // Overlap of the redrawn hands with the template near the hands, and the
    // crop with the hands (grown by 4 px) cut out.
    val pixels = IntArray(rect.width() * rect.height())
    var union = 0
    var both = 0
    for (y in 0 until rect.height()) {
      for (x in 0 until rect.width()) {
        // The mask rows are rowBytes apart, which can exceed the width, while pixels is packed at
        // exactly the width.
        val i = y * stride + x
        val px = rect.left + x
        val py = rect.top + y
        if (outer[i] != 0.toByte()) {
          // Mask bytes are unsigned coverage, so above 127 means more than half covered.
          val onHand = (drawn[i].toInt() and 0xff) > 127
          val solid = t.solid(px, py)
          if (onHand && solid) both++
          if (onHand || solid) union++
        }
        // Pixels under the 4 px-grown hands or in the camera corner become transparent.
        pixels[rect.width() * y + x] =
          if (inner[i] == 0.toByte() && !t.inCameraCorner(px, py)) t.pixel(px, py) else 0
      }
    }
    // This is intersection over union. An empty union gives 0, which is then rejected.
    val overlap = if (union == 0) 0f else both.toFloat() / union

    Log.d("FlipFix", "cover clock analog: centre %.1f,%.1f hour %d/%.1f minute %d/%.1f second %s pin %.1f; hands overlap %.2f"
      .format(alignX, centerY, hourLen, hourWidth, minuteLen, minuteWidth, secondMeasure, pinRadius, overlap))
    if (overlap < MIN_HANDS_OVERLAP) return CoverClockLayout.Unknown

    val minuteColor = handColor(t, alignX, centerY, MINUTE_ANGLE, minuteLen) ?: 0xFFFFFFFF.toInt()
    val secondColor = secondMeasure
      ?.let { handColor(t, alignX, centerY, SECOND_ANGLE, it.first, strongest = true) }
      ?: minuteColor
    // The centre pixel gives the pin colour only when there is a pin and that pixel is nearly
    // opaque. Its alpha is forced to 255.
    val pinColor = t.pixel(alignX.roundToInt(), centerY.roundToInt())
      .takeIf { pinRadius > 0f && Color.alpha(it) > 240 }
      ?.let { it or 0xff000000.toInt() }
      ?: minuteColor

    // A date line is read from a much lower band right above or below the clock.
    val dateLine = (bands.getOrNull(first - 1) ?: bands.getOrNull(last + 1))
      ?.takeIf { dateFont != null }
      ?.takeIf { it.height < band.height * 0.25f }
      ?.let { t.inkRect(it) }
      ?.let { dateRect ->
        val align = CoverClockLayout.alignOf(dateRect.exactCenterX(), t.w)
        dateFont
          ?.let { font -> CoverClockLayout.dateFields(t, dateRect, align, minuteColor, font) }
          ?.let { CoverClockLayout.DateLine(it.long, align, it.anchor / t.w, it.size / t.h, it.baseline / t.h, it.color) }
      }

    val bitmap = Bitmap.createBitmap(pixels, rect.width(), rect.height(), Bitmap.Config.ARGB_8888)
    return CoverClockLayout.Analog(
      bitmap,
      rect.left.toFloat() / t.w, rect.top.toFloat() / t.h,
      rect.right.toFloat() / t.w, rect.bottom.toFloat() / t.h,
      (alignX + 0.5f) / t.w, centerRow / t.h,
      hour, minute, second,
      pinRadius / scale,
      minuteColor, secondColor, pinColor,
      dateLine,
    )
  }

  private fun median(values: List<Float>): Float {
    val sorted = values.sorted()
    // For an even count, the upper middle is taken. Empty input gives 0.
    return if (sorted.isEmpty()) 0f else sorted[sorted.size / 2]
  }

  /** Inked width (px) across the ray at [angle], [d] out from the centre, sampled over ±[w]. */
  private fun width(template: CoverClockLayout.Template, cx: Float, cy: Float, angle: Float, d: Float, w: Float): Float {
    val a = Math.toRadians(angle.toDouble())
    val ux = sin(a).toFloat(); val uy = -cos(a).toFloat()
    var sum = 0f
    var s = -w
    while (s <= w) {
      val x = cx + ux * d - uy * s
      val y = cy + uy * d + ux * s
      // The samples are 0.5 px apart and each is weighted 0.5, so the sum is the inked width in
      // px. A fully opaque 3 px stroke gives 6 samples × 0.5 = 3.
      sum += template.alphaAt(x, y) * 0.5f
      s += 0.5f // two samples per pixel across the band
    }
    return sum
  }

  /** First distance along the ray where the width drops below half a pixel, or [limit]. */
  private fun reach(limit: Int, template: CoverClockLayout.Template, cx: Float, cy: Float, angle: Float, w: Float): Int {
    var d = 0
    while (d <= limit) {
      // If the width never falls below half a pixel, limit is returned.
      if (width(template, cx, cy, angle, d.toFloat(), w) < 0.5f) return d
      d++
    }
    return limit
  }

  /** Median band width over [from, to]. */
  private fun medianWidth(template: CoverClockLayout.Template, cx: Float, cy: Float, angle: Float, w: Float, from: Int, to: Int): Float {
    val values = ArrayList<Float>()
    // maxOf keeps the range non-empty. When to < from, only from is sampled.
    for (d in from..maxOf(from, to)) values += width(template, cx, cy, angle, d.toFloat(), w)
    return median(values)
  }

  /** Length of the hand at [angle] and its median width from [fraction] of the length to 6 px short of the tip. */
  private fun measure(
    limit: Int,
    template: CoverClockLayout.Template,
    cx: Float,
    cy: Float,
    angle: Float,
    w: Float,
    fraction: Float,
  ): Pair<Int, Float> {
    val len = reach(limit, template, cx, cy, angle, w)
    // For example, len 100 with fraction 0.3 samples widths over 30..94.
    return len to medianWidth(template, cx, cy, angle, w, (len * fraction).toInt(), len - 6)
  }

  /** Distance along the ray at [angle] until the alpha drops below one half, in quarter-pixel steps. */
  private fun rayEnd(limit: Int, template: CoverClockLayout.Template, cx: Float, cy: Float, angle: Float): Float {
    val a = Math.toRadians(angle.toDouble())
    val ux = sin(a).toFloat(); val uy = -cos(a).toFloat()
    var d = 0f
    while (d < limit && template.alphaAt(cx + ux * d, uy * d + cy) >= 0.5f) d += 0.25f
    return d
  }

  /** Whether the rows of [band], mirrored about [cy], lie inside the template and carry ink. */
  private fun mirrored(cy: Float, template: CoverClockLayout.Template, band: CoverClockLayout.Band): Boolean {
    // The band is reflected across cy. With cy = 100 and a band of 120..130, the rows checked are
    // 70..80.
    val top = (2f * cy - band.bottom).roundToInt()
    val bottom = (2f * cy - band.top).roundToInt()
    return top >= 0 && bottom < template.h &&
      (top..bottom).any { y -> (0 until template.w).any { x -> template.ink(x, y) } }
  }

  /** The hands drawn into an ALPHA_8 mask of [rect], grown by [grow]; returns the bytes and the row stride. */
  private fun mask(
    rect: Rect,
    hour: CoverClockLayout.Hand,
    minute: CoverClockLayout.Hand,
    second: CoverClockLayout.Hand?,
    pin: Float,
    scale: Float,
    cx: Float,
    cy: Float,
    grow: Float,
  ): Pair<ByteArray, Int> {
    val bitmap = Bitmap.createBitmap(rect.width(), rect.height(), Bitmap.Config.ALPHA_8)
    val hand = Paint(Paint.ANTI_ALIAS_FLAG).apply {
      style = Paint.Style.STROKE
      strokeCap = Paint.Cap.ROUND
    }
    val pinPaint = Paint(Paint.ANTI_ALIAS_FLAG)
    drawHands(Canvas(bitmap), hour, minute, second, pin / scale, cx, cy, scale,
      HOUR_ANGLE, MINUTE_ANGLE, SECOND_ANGLE, hand, hand, pinPaint, grow)
    // The copy includes any row padding, so the buffer is sized by rowBytes.
    val bytes = ByteArray(bitmap.rowBytes * bitmap.height)
    bitmap.copyPixelsToBuffer(ByteBuffer.wrap(bytes))
    val stride = bitmap.rowBytes
    bitmap.recycle()
    return bytes to stride
  }

  /**
   * Colour of the hand at [angle], sampled on a 5 px strip from 0.4 to 0.8 of
   * [len]: the mean of the near-opaque pixels, or with [strongest] the most
   * opaque pixel. Null when nothing qualifies.
   */
  private fun handColor(
    template: CoverClockLayout.Template,
    cx: Float,
    cy: Float,
    angle: Float,
    len: Int,
    strongest: Boolean = false,
  ): Int? {
    val a = Math.toRadians(angle.toDouble())
    val ux = sin(a).toFloat()
    val uy = -cos(a).toFloat()
    var strongestPixel = 0
    var strongestAlpha = -1
    var r = 0L
    var g = 0L
    var b = 0L
    var n = 0L
    for (d in (0.4f * len).toInt()..(len * 0.8f).toInt()) {
      for (s in -2..2) {
        val x = (cx + ux * d - uy * s).roundToInt()
        val y = (cy + d * uy + ux * s).roundToInt()
        if (x < 0 || x >= template.w || y < 0 || y >= template.h) continue
        val pixel = template.pixel(x, y)
        val alpha = Color.alpha(pixel)
        if (alpha > strongestAlpha) {
          strongestPixel = pixel
          strongestAlpha = alpha
        }
        if (alpha > 240) {
          r += Color.red(pixel)
          g += Color.green(pixel)
          b += Color.blue(pixel)
          n++
        }
      }
    }
    // The most opaque pixel must exceed alpha 60, and its alpha is forced to 255.
    if (strongest) return if (strongestAlpha > 60) strongestPixel or 0xff000000.toInt() else null
    if (n == 0L) return null
    return Color.rgb((r / n).toInt(), (g / n).toInt(), (b / n).toInt())
  }

  /** Draws the hands as round-capped bars from (cx,cy), each grown by [grow], and the pin. */
  fun drawHands(
    canvas: Canvas,
    hour: CoverClockLayout.Hand,
    minute: CoverClockLayout.Hand,
    second: CoverClockLayout.Hand?,
    pinRadiusFrac: Float,
    cx: Float,
    cy: Float,
    scale: Float,
    hourDeg: Float,
    minuteDeg: Float,
    secondDeg: Float,
    hand: Paint,
    secondPaint: Paint,
    pin: Paint,
    grow: Float = 0f,
  ) {
    // The cap adds half the stroke width, so the line stops that much short.
    fun bar(deg: Float, len: Float, width: Float, paint: Paint) {
      if (len <= 0f || width <= 0f) return
      val a = Math.toRadians(deg.toDouble())
      // The line is shortened by half the width so the round cap ends at len. With len 50 and
      // width 6, the line ends at 47.
      val l = (len - width / 2f).coerceAtLeast(0f)
      paint.strokeWidth = width
      canvas.drawLine(cx, cy, cx + sin(a).toFloat() * l, cy - cos(a).toFloat() * l, paint)
    }

    // Adding grow to the width pushes each side out by grow/2, so the tips and the pin radius grow
    // by the same grow/2.
    val half = grow / 2f
    bar(hourDeg, hour.lengthFrac * scale + half, hour.widthFrac * scale + grow, hand)
    bar(minuteDeg, minute.lengthFrac * scale + half, minute.widthFrac * scale + grow, hand)
    if (second != null) {
      bar(secondDeg, second.lengthFrac * scale + half, second.widthFrac * scale + grow, secondPaint)
      bar(secondDeg + 180f, second.tailFrac * scale + half, second.tailWidthFrac * scale + grow, secondPaint)
    }
    if (pinRadiusFrac > 0f) {
      canvas.drawCircle(cx, cy, pinRadiusFrac * scale + half, pin)
    }
  }
}
