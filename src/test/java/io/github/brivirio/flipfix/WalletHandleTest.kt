/*
 * Robolectric tests for the wallet handle overlay on the cover display, starting from a locked
 * phone with only the cover screen on and the wallet package installed. The handle is found by
 * reading the WalletBar views held by the cover display's accessibility-overlay window manager. An
 * empty list means the handle is hidden, and one entry means it is shown. The tests check that a
 * swipe up starts the wallet on the cover and removes the handle. They also check that the handle
 * hides and returns as the shade, an app over the lock screen or another package's window come and
 * go.
 */
package io.github.brivirio.flipfix

import android.content.Intent
import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import android.os.SystemClock
import android.view.MotionEvent
import android.view.WindowManager
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowWindowManagerImpl

@RunWith(RobolectricTestRunner::class)
class WalletHandleTest {
    @Before
    fun setUp() {
        Phone.setUp()
        // Registers the wallet package as installed and enabled in the shadow package manager.
        shadowOf(Phone.app.packageManager).installPackage(PackageInfo().apply {
            packageName = WalletQuickPay.PACKAGE
            applicationInfo = ApplicationInfo().apply { packageName = WalletQuickPay.PACKAGE; enabled = true }
        })
        Phone.screens(main = false, cover = true)
        Phone.locked(true)
    }

    /**
     * Reads a fresh list on each call, so assertions see the current state after each event.
     */
    private fun handle() = Phone.app.createDisplayContext(Phone.display(Phone.COVER))
        .createWindowContext(WindowManager.LayoutParams.TYPE_ACCESSIBILITY_OVERLAY, null)
        .getSystemService(WindowManager::class.java)
        .let { Shadow.extract<ShadowWindowManagerImpl>(it).views.filterIsInstance<WalletBar>() }

    @Test
    fun showsWhileLockedWithTheCoverLit_andASwipeUpOpensWalletOnTheCover() {
        Phone.connectAccessibility()
        val bar = handle().single()

        val t = SystemClock.uptimeMillis()
        // A touch sequence from y 500 to y 380, an upward move of 120 pixels within 100 ms.
        bar.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 50f, 500f, 0))
        bar.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_MOVE, 50f, 380f, 0))
        bar.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_UP, 50f, 380f, 0))

        // The `!!` fails the test if no activity start was recorded.
        val (intent, display) = Phone.nextStarted()!!
        assertEquals(Intent.ACTION_VIEW, intent.action)
        assertEquals(WalletQuickPay.PACKAGE, intent.`package`)
        assertEquals(Phone.COVER, display)
        assertTrue(handle().isEmpty())
    }

    @Test
    fun goesUnderTheShade_anAppOverTheLockScreenOrThePicker_andComesBack() {
        // Keeps the service so the test can feed it window events directly.
        val service = Phone.connectAccessibility()
        fun window(pkg: String, cls: String) = service.onAccessibilityEvent(
            android.view.accessibility.AccessibilityEvent(android.view.accessibility.AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED).apply {
                packageName = pkg
                className = cls
                setDisplayId(Phone.COVER)
            },
        )
        Phone.broadcast("com.android.systemui.subscreen.EXPANDED")
        assertTrue(handle().isEmpty())
        Phone.broadcast("com.android.systemui.subscreen.COLLAPSED")
        assertEquals(1, handle().size)

        window("com.example.camera", "com.example.camera.CoverActivity")
        assertEquals("com.example.camera", CoverState.appOverLockScreen)
        assertTrue(handle().isEmpty())
        window("com.android.systemui", "android.widget.FrameLayout")
        assertEquals(null, CoverState.appOverLockScreen)
        assertEquals(1, handle().size)

        // This window comes from neither the camera nor systemui.
        window("com.samsung.android.app.aodservice", "android.widget.FrameLayout")
        assertTrue(handle().isEmpty())
        window("com.android.systemui", "android.widget.FrameLayout")
        assertEquals(1, handle().size)

        // Switched off, there is no handle.
        CoverState.setEnabled(Phone.app, false)
        // Sends a fresh screen-on trigger after disabling, so the check does not rest only on the
        // state left from before.
        Phone.broadcast(Intent.ACTION_SCREEN_ON)
        assertTrue(handle().isEmpty())
    }
}
