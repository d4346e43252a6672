package io.github.brivirio.flipfix

import android.content.Context
import android.graphics.Typeface
import java.io.File

/**
 * The horizontal clock: the time and then the date on one line, read off a template's single
 * short band. Heights and baselines are fractions of the template's height, [rightFrac] of its
 * width.
 */
data class CoverClockStyle(
    val color: Int,
    /** Ink height of the time's digits. */
    val digitHeightFrac: Float,
    /** Right edge of the line's ink. */
    val rightFrac: Float,
    /** Where the time's digits sit. */
    val timeBaselineFrac: Float,
) {
    companion object {
        /**
         * The time is the band's first word, which ends at a blank run wider than a third of the
         * band's height; its rows give the digit height and the baseline. Null when the band or
         * that word has no ink.
         */
        fun fromBand(t: CoverClockLayout.Template, band: CoverClockLayout.Band): CoverClockStyle? {
            val (left, right) = t.xRange(band) ?: return null
            val time = t.yRange(band, left, t.firstClusterRight(band, left, band.height / 3)) ?: return null
            return CoverClockStyle(
                color = t.opaqueColor(band) ?: 0xFFFFFFFF.toInt(),
                digitHeightFrac = time.height.toFloat() / t.h,
                rightFrac = (right + 1f) / t.w,
                timeBaselineFrac = (time.bottom + 1f) / t.h,
            )
        }

        /** The first generic clock font present on this build, else the default typeface. */
        fun timeTypeface(context: Context): Typeface =
            CoverClockFonts.genericFont(context)?.let { CoverClockFonts.typeface(context, it, 400) }
                ?: Typeface.DEFAULT

        /** One UI Sans where installed, else the default typeface. */
        fun dateTypeface(): Typeface =
            runCatching { Typeface.Builder(File("/system/fonts/OneUISans-VF.ttf")).build() }.getOrNull()
                ?: Typeface.DEFAULT
    }
}
