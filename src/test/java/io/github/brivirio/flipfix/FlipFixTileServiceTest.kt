/*
 * One test covers the quick-settings tile. With secure settings granted, accessibility on and a
 * face open, the first tap switches FlipFix and accessibility off, finishes the face and clears
 * CoverState.coverActivity. A second tap switches FlipFix back on.
 */
package io.github.brivirio.flipfix

import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class FlipFixTileServiceTest {
    @Before
    fun setUp() {
        Phone.setUp()
    }

    @Test
    fun tapToggles_andOffTurnsAccessibilityOffAndClosesTheFace() {
        Phone.grantSecureSettings()
        AccessibilityToggle.set(Phone.app, true, "test")
        val face = Robolectric.buildActivity(CoverActivity::class.java).setup()
        val tile = Robolectric.setupService(FlipFixTileService::class.java)

        tile.onClick()
        assertFalse(CoverState.isEnabled(Phone.app))
        assertFalse(Phone.accessibilityOn())
        assertTrue(face.get().isFinishing)
        assertNull(CoverState.coverActivity)

        // Only the enabled flag is checked after the second tap.
        tile.onClick()
        assertTrue(CoverState.isEnabled(Phone.app))
    }
}
