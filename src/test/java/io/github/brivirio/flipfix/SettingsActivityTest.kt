/*
 * Drives SettingsActivity as the launcher opens it and finds its controls by walking the decor
 * view tree. Switches are matched by contentDescription, and a row is the grandparent of its label
 * text. In that row, child 0 carries the status, child 1 a button and child 2 an image. The tests
 * check that the switches write CoverState, that the wallet switch depends on an installed
 * package, that permission rows open settings and refresh on resume, and that paused apps can be
 * removed one by one or all at once.
 */
package io.github.brivirio.flipfix

import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import android.provider.Settings
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView
import android.widget.Switch
import android.widget.TextView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController

@RunWith(RobolectricTestRunner::class)
class SettingsActivityTest {
    @Before
    fun setUp() {
        Phone.setUp()
    }

    private fun open(): ActivityController<SettingsActivity> {
        // Also asserts that the launcher intent resolves to SettingsActivity.
        val intent = Phone.app.packageManager.getLaunchIntentForPackage(Phone.app.packageName)!!
        assertEquals(SettingsActivity::class.java.name, intent.component?.className)
        return Robolectric.buildActivity(SettingsActivity::class.java, intent).setup()
    }

    /**
     * Depth-first list of the view and all its descendants, with the view itself first.
     */
    private fun View.all(): List<View> = listOf(this) + ((this as? ViewGroup)?.let { g -> (0 until g.childCount).flatMap { g.getChildAt(it).all() } } ?: emptyList())

    private fun SettingsActivity.views() = window.decorView.all()
    /**
     * single throws when no switch or more than one has that description, so a duplicate title
     * fails the test.
     */
    private fun SettingsActivity.switch(title: String) = views().filterIsInstance<Switch>().single { it.contentDescription == title }
    private fun SettingsActivity.text(text: String) = views().filterIsInstance<TextView>().singleOrNull { it.text == text }
    /**
     * Relies on the label sitting two levels below its row, so changing the layout breaks every
     * row lookup.
     */
    private fun SettingsActivity.row(text: String) = text(text)!!.parent.parent as ViewGroup
    private fun SettingsActivity.button(text: String) = views().filterIsInstance<Button>().single { it.text == text }

    @Test
    fun opensFromTheLauncher_andItsSwitchesChangeCoverState() {
        // Installing WalletQuickPay.PACKAGE is what makes the "Wallet handle" switch appear; the
        // next test, without it, finds no such switch.
        shadowOf(Phone.app.packageManager).installPackage(PackageInfo().apply {
            packageName = WalletQuickPay.PACKAGE
            applicationInfo = ApplicationInfo().apply { packageName = WalletQuickPay.PACKAGE; enabled = true }
        })
        Phone.grantSecureSettings()
        AccessibilityToggle.set(Phone.app, true, "test")
        val screen = open().get()

        // Turning FlipFix off also turns accessibility off.
        screen.switch("FlipFix").performClick()
        assertFalse(CoverState.isEnabled(Phone.app))
        assertFalse(Phone.accessibilityOn())
        screen.switch("Wallet handle").performClick()
        assertFalse(CoverState.walletHandleOn(Phone.app))
        screen.switch("FlipFix").performClick()
        assertTrue(CoverState.isEnabled(Phone.app))
    }

    @Test
    fun theWalletSwitchNeedsWallet_andAMissingPermissionShowsAsNeeded() {
        val controller = open()
        val screen = controller.get()
        assertTrue(screen.views().filterIsInstance<Switch>().none { it.contentDescription == "Wallet handle" })
        // The status is the content description of the row's first child.
        fun status(title: String) = screen.row(title).getChildAt(0).contentDescription
        assertEquals("needed", status("Secure settings"))
        assertEquals("needed", status("Notification access"))

        screen.row("Secure settings").performClick()
        // Tapping the row opens Android's accessibility settings.
        assertEquals(Settings.ACTION_ACCESSIBILITY_SETTINGS, shadowOf(screen).nextStartedActivity.action)
        Phone.grantSecureSettings()
        // Pausing and resuming makes the screen read the permission again.
        controller.pause().resume()
        assertEquals("granted", status("Secure settings"))
        // Once granted, the row's third child is an image.
        assertTrue(screen.row("Secure settings").getChildAt(2) is ImageView)
    }

    @Test
    fun pausedAppsCanBeRemoved_orAllForgotten() {
        for ((pkg, label) in listOf("com.example.mybank" to "My Bank", "com.example.broker" to "Broker")) {
            shadowOf(Phone.app.packageManager).installPackage(PackageInfo().apply {
                packageName = pkg
                // nonLocalizedLabel gives the text the row is later found by.
                applicationInfo = ApplicationInfo().apply { packageName = pkg; nonLocalizedLabel = label }
            })
        }
        BankGuard.setPausedApps(Phone.app, setOf("com.example.mybank", "com.example.broker"))
        val screen = open().get()

        (screen.row("Broker").getChildAt(1) as Button).performClick()
        assertEquals(setOf("com.example.mybank"), BankGuard.pausedApps(Phone.app))
        assertNull(screen.text("Broker"))

        // Forgets every paused app and removes the rows that remain.
        screen.button("Forget all").performClick()
        assertTrue(BankGuard.pausedApps(Phone.app).isEmpty())
        assertNull(screen.text("My Bank"))
    }
}
