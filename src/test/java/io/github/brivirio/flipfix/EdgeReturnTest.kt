/*
 * Exercises EdgeReturn, the overlay strip on the cover that brings the face back, both through the
 * accessibility service's event handler and by direct calls. setUp lights only the cover, unlocks
 * the phone, connects the service, takes its private edge field by reflection, drains any queued
 * activity start and marks the face dismissed. The tests then check four things: a swipe on the
 * strip relaunches CoverActivity on the cover display, an exit animation calls its cover callback
 * once, a short drag release puts the face back, and old or released face images are dropped.
 */
package io.github.brivirio.flipfix

import android.graphics.Bitmap
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.view.WindowManager
import android.view.accessibility.AccessibilityEvent
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowWindowManagerImpl
import org.robolectric.util.ReflectionHelpers

@RunWith(RobolectricTestRunner::class)
class EdgeReturnTest {
    private lateinit var service: CoverAccessibilityService
    private lateinit var edge: EdgeReturn

    @Before
    fun setUp() {
        Phone.setUp()
        Phone.screens(main = false, cover = true)
        Phone.locked(false)
        service = Phone.connectAccessibility()
        // Read by the field name "edge", so renaming that field breaks every test here.
        edge = ReflectionHelpers.getField(service, "edge")
        // Clears the start queue, so a later nextStarted only sees starts the test itself caused.
        Phone.nextStarted()
        CoverState.dismissed = true
    }

    /**
     * Finds the accessibility overlay on the cover display by its window title; singleOrNull gives
     * null when there is no such window and also when there are two.
     */
    private fun strip(): View? = Phone.app.createDisplayContext(Phone.display(Phone.COVER))
        .createWindowContext(WindowManager.LayoutParams.TYPE_ACCESSIBILITY_OVERLAY, null)
        .getSystemService(WindowManager::class.java)
        .let { Shadow.extract<ShadowWindowManagerImpl>(it).views }
        .singleOrNull { (it.layoutParams as WindowManager.LayoutParams).title == "FlipFix strip" }

    @Test
    fun samsungsHomeShowsTheStrip_andASwipeBringsTheFaceBack() {
        // A SystemUI window change on the cover display is what makes the service show the strip
        // here.
        service.onAccessibilityEvent(AccessibilityEvent(AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED).apply {
            packageName = "com.android.systemui"
            className = "com.android.systemui.subscreen.SubHomeActivity"
            setDisplayId(Phone.COVER)
        })
        val strip = strip()!!

        Phone.later(1000)
        val t = SystemClock.uptimeMillis()
        // Down at x=2, at the left edge, then a move to x=200 within 80 ms, a swipe across the
        // strip.
        strip.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 2f, 300f, 0))
        strip.dispatchTouchEvent(MotionEvent.obtain(t, t + 80, MotionEvent.ACTION_MOVE, 200f, 300f, 0))
        assertFalse(CoverState.dismissed)
        val (intent, display) = Phone.nextStarted()!!
        assertEquals(CoverActivity::class.java.name, intent.component?.className)
        assertEquals(Phone.COVER, display)
        assertTrue(edge.isShown())

        // Starting the face from the launched intent, then idling, is what hides the strip.
        Robolectric.buildActivity(CoverActivity::class.java, intent).setup()
        Phone.idle()
        assertFalse(edge.isShown())
    }

    @Test
    fun theExitCoversTheFaceOnce_andEndsInTheStrip() {
        var covered = 0
        edge.playExit(Bitmap.createBitmap(374, 390, Bitmap.Config.ARGB_8888)) { covered++ }
        assertFalse(edge.isIdleStrip())
        // One second of main-looper time lets the exit finish: the callback has run exactly once
        // and the strip is idle.
        Phone.later(1000)
        assertEquals(1, covered)
        assertTrue(edge.isIdleStrip())
    }

    @Test
    fun aDragLetGoShortPutsTheFaceBack_andStaleImagesAreNotUsed() {
        edge.offerFaceSnapshot(Bitmap.createBitmap(374, 390, Bitmap.Config.ARGB_8888))
        edge.startExitDrag()
        // 0.2 is a short drag; released with false, the cover callback must never run, or error
        // fails the test.
        edge.updateExitDrag(0.2f)
        assertTrue(edge.isShown())
        edge.releaseExitDrag(false) { error("not covered") }
        Phone.later(2000)
        assertFalse(edge.isShown())

        // By now the image is too old to stand for the face; released, it is gone.
        assertEquals(null, edge.freshFace())
        edge.offerFaceSnapshot(Bitmap.createBitmap(374, 390, Bitmap.Config.ARGB_8888))
        // Even a just-offered snapshot is gone once images are released.
        edge.releaseImages()
        assertEquals(null, edge.freshFace())
    }
}
