package io.github.brivirio.flipfix

import android.Manifest
import android.app.Application
import android.app.KeyguardManager
import android.content.Intent
import android.hardware.display.DisplayManager
import android.os.Looper
import android.os.PowerManager
import android.provider.Settings
import android.view.Display
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDisplayManager
import org.robolectric.util.ReflectionHelpers

/** The phone Robolectric stands in for: a cover display beside the main one, their states, the lock. */
object Phone {
    val app: Application get() = RuntimeEnvironment.getApplication()

    /** Adds the cover display and leaves FlipFix's process state as a fresh start has it. */
    fun setUp(): Int {
        CoverState.showing = false
        CoverState.dismissed = false
        CoverState.faceOutdated = false
        CoverState.suspendedFor = null
        CoverState.appOverLockScreen = null
        CoverState.notificationOpenedAt = 0L
        CoverState.coverActivity = null
        CoverState.exitDrag = null
        CoverState.exitAnimator = null
        CoverState.widgetsSnapshot = null
        CoverState.publishNotificationIcons(emptyList())
        CoverState.publishMediaNotifications(CoverState.MediaNotifications(emptySet(), emptySet()))
        BankGuard.onScreenOff()
        // The phone has been up a while: the service's relaunch guard counts from zero.
        later(1000)
        return ShadowDisplayManager.addDisplay("w374dp-h390dp-xhdpi")
    }

    fun display(id: Int): Display = app.getSystemService(DisplayManager::class.java).getDisplay(id)

    /** Lights or darkens the main screen and the cover, and says whether the phone is in use. */
    fun screens(main: Boolean, cover: Boolean) {
        shadowOf(display(Display.DEFAULT_DISPLAY)).setState(if (main) Display.STATE_ON else Display.STATE_OFF)
        shadowOf(display(COVER)).setState(if (cover) Display.STATE_ON else Display.STATE_OFF)
        shadowOf(app.getSystemService(PowerManager::class.java)).setIsInteractive(main || cover)
    }

    fun locked(locked: Boolean) =
        shadowOf(app.getSystemService(KeyguardManager::class.java)).setKeyguardLocked(locked)

    fun grantSecureSettings() = shadowOf(app).grantPermissions(Manifest.permission.WRITE_SECURE_SETTINGS)

    fun accessibilityOn(): Boolean = AccessibilityToggle.isEnabled(app)

    /** The accessibility service as Android binds it once it is enabled. */
    fun connectAccessibility(): CoverAccessibilityService =
        Robolectric.setupService(CoverAccessibilityService::class.java).also {
            ReflectionHelpers.callInstanceMethod<Any>(it, "onServiceConnected")
            idle()
        }

    fun broadcast(action: String) {
        app.sendBroadcast(Intent(action))
        idle()
    }

    fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /** Lets [ms] pass on the main thread's clock. */
    fun later(ms: Long) = shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(ms))

    /** The activity the app last asked Android to start, with the display it asked for. */
    fun nextStarted(): Pair<Intent, Int>? = shadowOf(app).nextStartedActivityForResult?.let {
        it.intent to (it.options?.let { o -> android.app.ActivityOptions.fromBundle(o).launchDisplayId } ?: -1)
    }

    fun secureServices(): String? =
        Settings.Secure.getString(app.contentResolver, Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES)

    const val COVER = 1
}
