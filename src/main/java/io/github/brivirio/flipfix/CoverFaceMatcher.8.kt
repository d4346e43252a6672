package io.github.brivirio.flipfix

import android.graphics.RectF

object CoverFaceMatcher {
    internal class Fit(
        val score: Float,
        val dx: Int,
        val dy: Int,
        val shown: Array<Int>? = null
    )
    private class ColourBins { val count = IntArray(4096); val stamp = IntArray(4096); var gen = 0 }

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
        fun part(group: Int, row: Int) = (group shl 1) + if (row > splitY[group]) 1 else 0
        fun groupOf(drawnColor: Int): Int {
            // Alpha is forced to full so a translucent colour matches the same key as its opaque
            // form. With no keys the result is group 0.
            val c = drawnColor or 0xFF000000.toInt()
            return keys.indices.minByOrNull { distance(keys[it], c) } ?: 0
        }

        /**
         * Two slots per group: slot 2g holds the group's ink pixels at or above its split row, and
         * 2g+1 holds those below. Indices are flat, so with w = 100 index 350 is row 3.
         */
        val byPart: Array<IntArray> =
            Array(keys.size shl 1) { p -> byGroup[p / 2].filter { part(p / 2, ink[it] / w) == p }.toIntArray() }
        val ringPart: IntArray = IntArray(ring.size) { i -> part(ringGroup[i], ring[i] / w) }
    }

    internal class Quick(
        val pre: Float,
        val dx: Int,
        val dy: Int,
        val colour: Int
    )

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

    internal class Wallpaper(val folder: String, val distance: Float, val next: Float)
}
