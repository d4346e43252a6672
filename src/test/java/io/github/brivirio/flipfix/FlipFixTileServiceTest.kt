package io.github.brivirio.flipfix

import android.app.Activity
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import java.lang.ref.WeakReference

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
        val face = Robolectric.buildActivity(Activity::class.java).setup()
        CoverState.coverActivity = WeakReference(face.get())
        val tile = Robolectric.setupService(FlipFixTileService::class.java)

        tile.onClick()
        assertFalse(CoverState.isEnabled(Phone.app))
        assertFalse(Phone.accessibilityOn())
        assertTrue(face.get().isFinishing)
        assertNull(CoverState.coverActivity)

        tile.onClick()
        assertTrue(CoverState.isEnabled(Phone.app))
    }
}
