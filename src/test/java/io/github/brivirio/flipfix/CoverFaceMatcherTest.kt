/*
 * Checks how CoverFaceMatcher compares a cover snapshot with preset folders written by Presets,
 * and what it stores afterwards: the active folder, placement, clock layout and widgets, or
 * nothing. Each test starts from a phone reset by Phone.setUp with the preset setting stamped "1",
 * and tearDown deletes every folder the test wrote. The match helper passes that stamp and a doubt
 * callback that returns a fixed answer. The tests read its Boolean as whether another look is
 * still owed, and needsCheck agrees with it.
 */
package io.github.brivirio.flipfix

import android.graphics.Bitmap
import android.graphics.Color
import android.provider.Settings
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowSystemClock
import java.io.File
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class CoverFaceMatcherTest {
    /**
     * A getter, so each use reads the application Robolectric created for the current test.
     */
    private val context get() = Phone.app
    /**
     * The one time used to draw the snapshot and handed to match, so the clock in the shot shows
     * that time.
     */
    private val at = Presets.at(10, 8)

    @Before
    fun setUp() {
        Phone.setUp()
        // The default preset argument of match is "1", so only a test passing another value acts
        // as a changed preset.
        Presets.stamp("1")
    }

    @After
    fun tearDown() = Presets.removeAll()

    private fun match(shot: Bitmap, preset: String = "1", doubt: CoverFaceMatcher.Doubt = CoverFaceMatcher.Doubt.None) =
        CoverFaceMatcher.match(context, shot, at, preset, true) { doubt }

    /**
     * 748x780 is twice the 374x390 that the templates are written at, drawn over the same
     * wallpaper colour that write puts in each thumbnail.
     */
    private fun shot() = Presets.draw(Presets.CLOCK, 748, 780, at, Presets.WALLPAPER)

    @Test
    fun findsThePresetsClock_savesIt_andTheFaceGetsIt() {
        Presets.write("flipfix_test_a", Presets.CLOCK, 374, 390)
        // The newer of the two, so the wallpaper alone can pick a.
        File(Presets.write("flipfix_test_b", Presets.CLOCK, 374, 390, wallpaper = 0xFFE0C040.toInt()), "cover_clock.png")
            .setLastModified(System.currentTimeMillis() + 60_000)
        // Adds a widget panel 36 px below the clock's ink, which later reads back as one active
        // widget row with 4 slots.
        val shot = shot().also { Presets.widgets(it, Presets.draw(Presets.CLOCK, 748, 780, at), 36f) }
        var told = 0
        // Observing only around this one match means told counts that match's notifications alone.
        val observer = { told++; Unit }
        CoverFaceMatcher.observe(observer)

        assertFalse(match(shot))
        CoverFaceMatcher.stopObserving(observer)
        assertEquals(1, told)
        assertFalse(CoverFaceMatcher.needsCheck(context))
        // Both presets hold that clock; the snapshot's wallpaper tells which.
        assertEquals("flipfix_test_a", CoverFaceMatcher.activeFolder(context)?.name)
        // The shot draws the template's layout at twice its size, and the expected placement is
        // still the default one.
        assertEquals(CoverFaceMatcher.Placement(), CoverFaceMatcher.activePlacement(context))
        val clock = CoverClockLayout.load(context) as CoverClockLayout.TwoLine
        assertEquals(CoverClockFonts.SYSTEM_SANS, clock.font)
        // 0.36 is CLOCK's hoursBaselineFrac, read back within 0.01.
        assertEquals(0.36f, clock.hoursBaselineFrac, 0.01f)
        assertEquals(listOf(4), CoverWidgets.active(context).map { it.slots })
    }

    @Test
    fun aChangedPresetOrADoubtChangesNothing() {
        Presets.write("flipfix_test_a", Presets.CLOCK, 374, 390)
        // Taken before any match, so the final assert shows that none of the three calls replaced
        // the template.
        val guess = CoverFaceMatcher.activeTemplate(context)

        // "0" differs from the stamped "1", which is the changed-preset case.
        assertFalse(match(shot(), preset = "0"))
        assertFalse(match(shot(), doubt = CoverFaceMatcher.Doubt.Discard("test")))
        // A snapshot to look at again owes another look.
        assertTrue(match(shot(), doubt = CoverFaceMatcher.Doubt.LookAgain("test")))
        assertEquals(guess, CoverFaceMatcher.activeTemplate(context))
        assertTrue(CoverFaceMatcher.needsCheck(context))
    }

    @Test
    fun withoutAPresetSetting_aCheckHoldsForTenMinutes() {
        // With the setting cleared, the stamp passed in is whatever presetStamp yields for an
        // unset value.
        Settings.System.putString(context.contentResolver, CoverFaceMatcher.PRESET_SETTING, null)

        assertFalse(match(shot(), preset = CoverFaceMatcher.presetStamp(context)))
        assertFalse(CoverFaceMatcher.needsCheck(context))
        // Eleven minutes is one past the ten-minute hold named in the test, so a check is owed
        // again.
        ShadowSystemClock.advanceBy(Duration.ofMinutes(11))
        assertTrue(CoverFaceMatcher.needsCheck(context))
    }

    @Test
    fun noClockOnTheSnapshot_endsInTheFallback() {
        Presets.write("flipfix_test_a", Presets.CLOCK, 374, 390)
        // Only wallpaper, with no clock ink to find.
        val shot = Bitmap.createBitmap(748, 780, Bitmap.Config.ARGB_8888).apply { eraseColor(Presets.WALLPAPER) }

        assertTrue(match(shot))
        assertNull(CoverFaceMatcher.activeTemplate(context))
        assertNull(CoverFaceMatcher.activeFallback(context))
        assertEquals(CoverClockLayout.Unknown, CoverClockLayout.load(context))
    }

    @Test
    fun noTemplate_theFallbackDrawsItsOwnClock() {
        // This test writes no preset folder, since setUp only stamps the setting, so the matcher
        // ends in FALLBACK.
        match(shot())
        assertEquals(CoverFaceMatcher.FALLBACK, CoverFaceMatcher.activeFolder(context)?.name)
        val clock = CoverClockLayout.load(context) as CoverClockLayout.TwoLine
        assertEquals(CoverClockFonts.SYSTEM_SANS, clock.font)
        // textSizeFrac scaled by the placement size should come back to CLOCK's 0.2, within 0.015.
        assertEquals(0.2f, clock.textSizeFrac * CoverFaceMatcher.activePlacement(context).size, 0.015f)
    }

    @Test
    fun oneShortBand_readsAsTheHorizontalStyle() {
        // The arguments map to the asserted fields: digitHeightFrac 0.06, rightFrac 0.9,
        // timeBaselineFrac 0.3; 208 and 128 are the green and blue channels of 0xFFFFD080.
        val style = CoverClockStyle(0xFFFFD080.toInt(), 0.06f, 0.9f, 0.3f)
        val dir = Presets.write("flipfix_test_h", CoverClockLayout.Horizontal(style), 374, 390)
        val read = (CoverClockLayout.parse(context, File(dir, "cover_clock.png")) as CoverClockLayout.Horizontal).style
        assertEquals(0.06f, read.digitHeightFrac, 0.006f)
        assertEquals(0.9f, read.rightFrac, 0.006f)
        assertEquals(0.3f, read.timeBaselineFrac, 0.004f)
        assertEquals(208f, Color.green(read.color).toFloat(), 3f)
        assertEquals(128f, Color.blue(read.color).toFloat(), 3f)
    }
}
