package io.github.brivirio.flipfix

import android.app.NotificationManager
import android.view.accessibility.AccessibilityEvent
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class BankGuardTest {
    private lateinit var service: CoverAccessibilityService
    private val manager get() = Phone.app.getSystemService(NotificationManager::class.java)
    private val notifications get() = shadowOf(manager)

    @Before
    fun setUp() {
        Phone.setUp()
        Phone.grantSecureSettings()
        Phone.screens(main = false, cover = true)
        Phone.locked(false)
        service = Phone.connectAccessibility()
    }

    // An app's window comes up on the cover display.
    private fun open(pkg: String) = service.onAccessibilityEvent(
        AccessibilityEvent(AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED).apply {
            packageName = pkg
            className = "$pkg.MainActivity"
            setDisplayId(Phone.COVER)
        },
    )

    private fun asked() = notifications.allNotifications.size.also { manager.cancelAll() }

    @Test
    fun asksOncePerScreenOn_pauseForThisApp() {
        open("com.example.mybank")
        open("com.example.mybank")
        assertEquals(1, asked())
        open("com.example.mybank")
        assertEquals(0, asked())
        BankGuard.onScreenOff()
        open("com.example.mybank")
        val question = notifications.allNotifications.single()

        AccessibilityToggle.set(Phone.app, true, "test")
        question.actions[0].actionIntent.send()
        Phone.idle()
        assertEquals(setOf("com.example.mybank"), BankGuard.pausedApps(Phone.app))
        assertEquals("com.example.mybank", CoverState.suspendedFor)
        assertFalse(Phone.accessibilityOn())
        assertTrue(notifications.allNotifications.isEmpty())

        // Next time it pauses at once, without asking.
        CoverState.suspendedFor = null
        BankGuard.onScreenOff()
        open("com.example.mybank")
        assertEquals("com.example.mybank", CoverState.suspendedFor)
        assertEquals(0, asked())
    }

    @Test
    fun notNeededStopsTheAsking_andOtherAppsAreNotAsked() {
        open("com.example.mybank")
        notifications.allNotifications.single().actions[1].actionIntent.send()
        Phone.idle()
        assertTrue(BankGuard.pausedApps(Phone.app).isEmpty())
        assertNull(CoverState.suspendedFor)
        BankGuard.onScreenOff()
        open("com.example.mybank")
        open("com.example.notes")
        open(WalletQuickPay.PACKAGE)
        assertEquals(0, asked())
    }
}
