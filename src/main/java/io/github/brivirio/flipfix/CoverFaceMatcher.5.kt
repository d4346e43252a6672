package io.github.brivirio.flipfix

import android.graphics.BitmapFactory
import android.graphics.Color
import java.io.File
import java.util.concurrent.ConcurrentHashMap
import kotlin.math.abs
import kotlin.math.ceil
import kotlin.math.sqrt

object CoverFaceMatcher {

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
        val ranked = File("/data/overlays/coverwallpaper/0").listFiles()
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
            it.distance <= 150f &&
                it.next >= it.distance * 1.5f
        }
    }

    /** Average RGB of each cell of a 24x24 grid laid over the image. */
    private fun grid(px: IntArray, w: Int, h: Int): FloatArray {
        val sums = FloatArray(24 * 24 * 3)
        val counts = IntArray(24 * 24)
        for (y in 0 until h) for (x in 0 until w) {
            // Integer division maps each pixel to a row and column from 0 to 23. For example, with
            // h = 96 and y = 50 the row is 12. Images narrower or shorter than 24 leave some cells
            // empty.
            val cell = y * 24 / h * 24 + x * 24 / w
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
        val preview = File(folder, "thumbnail.jpg")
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

    private fun fallbackLine(font: String?, size: Float, lineGap: Float, weight: Int): CoverClockLayout {
        // The two baselines average to 0.35 * size + 0.5, the same baseline a single line uses.
        // For example, size 0.2 and gap 1 give 0.47 and 0.67.
        val base = (0.35f - lineGap / 2f) * size + 0.5f
        return CoverClockLayout.TwoLine(
            font, weight, CoverClockLayout.Align.CENTER, 0.5f, size,
            base, base + size * lineGap, 0xFFFFFFFF.toInt(), false,
            0.5f, FALLBACK_DATE_SIZES[0], -1f, -1, lineGap == 0f,
        )
    }

    private fun fallbackSideways(font: String?, size: Float, weight: Int): CoverClockLayout {
        val startX = 0.5f - 1.3f * size
        return CoverClockLayout.Sideways(
            font, weight, size, 0.35f * size + 0.5f, true, startX,
            0f, false, FALLBACK_DATE_SIZES[0], 1f, -1f, -1, -1,
        )
    }

    private fun fallbackDate(like: CoverClockLayout, size: Float, long: Boolean): CoverClockLayout? {
        return when (like) {
            is CoverClockLayout.TwoLine -> like.copy(
                align = CoverClockLayout.Align.CENTER,
                hoursBaselineFrac = -1f,
                minutesBaselineFrac = -1f,
                dateLongMonth = long,
                dateAnchorXFrac = 0.5f,
                dateTextSizeFrac = size,
                dateBaselineFrac = 0.35f * size + 0.5f,
            )

            is CoverClockLayout.Sideways -> like.copy(
                timeTextSizeFrac = 0.001f,
                timeBaselineFrac = -1f,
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

}
