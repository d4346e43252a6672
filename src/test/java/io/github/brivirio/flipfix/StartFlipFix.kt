package io.github.brivirio.flipfix

import android.app.Activity
import android.app.Notification
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.drawable.Icon
import android.os.BatteryManager
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import java.io.File

/**
 * The README's start command: FlipFix started as Android starts it, with Robolectric as the
 * phone. Robolectric's part is the host's alone (displays, screen and lock state, a posted
 * notification, the battery, the preset's wallpaper); all that shows comes from FlipFix.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class StartFlipFix {
    private fun save(activity: Activity, name: String, wallpaper: Int): File {
        val view = activity.window.decorView
        val image = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
        Canvas(image).apply { drawColor(wallpaper) }.also(view::draw)
        return File("target", name).apply { outputStream().use { image.compress(Bitmap.CompressFormat.PNG, 100, it) } }
    }

    @Test
    fun start() {
        // The launcher opens FlipFix's screen.
        val launch = Phone.app.packageManager.getLaunchIntentForPackage(Phone.app.packageName)!!
        val settings = Robolectric.buildActivity(SettingsActivity::class.java, launch).setup().get()
        println("launcher intent opened ${launch.component?.shortClassName}: ${save(settings, "flipfix-launcher.png", 0)}")

        // A flip phone: the cover display beside the main one, the cover lit and unlocked, access
        // granted from a computer, a preset on the cover wallpaper, a notification and the battery.
        RuntimeEnvironment.setQualifiers("w374dp-h390dp-xhdpi")
        val cover = Phone.setUp()
        Phone.screens(main = false, cover = true)
        Phone.locked(false)
        Phone.grantSecureSettings()
        Presets.stamp("1")
        Presets.write("flipfix_start", Presets.CLOCK, 374, 390)
        Phone.app.sendStickyBroadcast(Intent(Intent.ACTION_BATTERY_CHANGED).putExtra(BatteryManager.EXTRA_LEVEL, 76))
        try {
            val listener = Robolectric.setupService(FlipNotificationListener::class.java)
            shadowOf(listener).addActiveNotification(
                "com.example.chat", 1,
                Notification.Builder(Phone.app, "messages").setContentTitle("Hi")
                    .setSmallIcon(Icon.createWithResource(Phone.app, R.drawable.ic_flipfix)).build(),
            )
            listener.onListenerConnected()
            println("notification listener connected: icons ${CoverState.notificationIcons.map { it.packageName }}, " +
                "accessibility ${if (Phone.accessibilityOn()) "switched on" else "off"} with the cover lit")

            // Android binds the accessibility service it now has enabled; it launches the face.
            Phone.connectAccessibility()
            val (intent, display) = Phone.nextStarted() ?: error("the service launched no face")
            val face = Robolectric.buildActivity(CoverActivity::class.java, intent).setup().get()
            Phone.idle()
            println("accessibility service launched ${intent.component?.shortClassName} on display $display " +
                "(cover display $cover): ${save(face, "flipfix-face.png", Presets.WALLPAPER)}")
        } finally {
            Presets.removeAll()
        }
    }
}
