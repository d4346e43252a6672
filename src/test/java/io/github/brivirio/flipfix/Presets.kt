package io.github.brivirio.flipfix

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.RectF
import android.provider.Settings
import java.io.File
import java.util.Calendar
import java.util.Date

/**
 * Cover wallpaper presets written where the code reads them (each folder is removed after), and
 * snapshots of the cover as the service would take them.
 */
object Presets {
    /** The clock the presets here draw: hours over minutes, the date below. */
    val CLOCK = CoverClockLayout.TwoLine(
        font = CoverClockFonts.SYSTEM_SANS, weight = 400, align = CoverClockLayout.Align.CENTER,
        anchorXFrac = 0.5f, textSizeFrac = 0.2f, hoursBaselineFrac = 0.36f, minutesBaselineFrac = 0.55f,
        color = Color.WHITE, dateLongMonth = false, dateAnchorXFrac = 0.5f, dateTextSizeFrac = 0.05f,
        dateBaselineFrac = 0.63f, dateColor = Color.WHITE,
    )
    const val WALLPAPER = 0xFF203048.toInt()
    private val written = mutableListOf<File>()

    fun at(hour: Int, minute: Int): Date =
        Calendar.getInstance().apply { set(2026, Calendar.DECEMBER, 16, hour, minute, 0) }.time

    fun stamp(value: String) =
        Settings.System.putString(Phone.app.contentResolver, CoverFaceMatcher.PRESET_SETTING, value)

    /** [layout] drawn as the phone draws it at [date], over [wallpaper] or on nothing. */
    fun draw(layout: CoverClockLayout, w: Int, h: Int, date: Date, wallpaper: Int? = null): Bitmap =
        Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888).also {
            wallpaper?.let(it::eraseColor)
            CoverClockRenderer(Phone.app).draw(Canvas(it), layout, date, w.toFloat(), h.toFloat())
        }

    /** A preset folder: its clock template, the sample time 12:45, and its wallpaper's thumbnail. */
    fun write(folder: String, layout: CoverClockLayout, w: Int, h: Int, wallpaper: Int = WALLPAPER): File {
        val dir = File(CoverClockLayout.TEMPLATE_ROOT, folder).apply { mkdirs() }
        written += dir
        File(dir, "cover_clock.png").outputStream().use {
            draw(layout, w, h, at(12, 45)).compress(Bitmap.CompressFormat.PNG, 100, it)
        }
        File(dir, "thumbnail.jpg").outputStream().use {
            Bitmap.createBitmap(w / 4, h / 4, Bitmap.Config.ARGB_8888).apply { eraseColor(wallpaper) }
                .compress(Bitmap.CompressFormat.JPEG, 90, it)
        }
        return dir
    }

    /** A row of widgets as one 4x1 panel, lighter than the wallpaper, [gap] px below [clock]'s ink. */
    fun widgets(shot: Bitmap, clock: Bitmap, gap: Float) {
        val bottom = (clock.height - 1 downTo 0).first { y -> (0 until clock.width).any { Color.alpha(clock.getPixel(it, y)) >= 200 } }
        val s = shot.width / 948f
        val width = (4 * 141 + 3 * 30) * s
        val top = bottom + gap
        Canvas(shot).drawRoundRect(
            RectF(shot.width / 2f - width / 2f, top, shot.width / 2f + width / 2f, top + 141 * s), 46 * s, 46 * s,
            Paint(Paint.ANTI_ALIAS_FLAG).apply { color = 0xFF3A4A66.toInt() },
        )
    }

    fun removeAll() {
        written.forEach { it.deleteRecursively() }
        written.clear()
    }
}
