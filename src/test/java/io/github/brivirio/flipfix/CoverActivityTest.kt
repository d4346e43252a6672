package io.github.brivirio.flipfix

import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.drawable.BitmapDrawable
import android.graphics.drawable.Icon
import android.media.MediaMetadata
import android.media.session.MediaController
import android.media.session.MediaSession
import android.media.session.MediaSessionManager
import android.media.session.PlaybackState
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.widget.ImageView
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.GraphicsMode

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class CoverActivityTest {
    @Before
    fun setUp() {
        Phone.setUp()
        Phone.screens(main = false, cover = true)
        Phone.locked(false)
        Presets.stamp("1")
        Presets.write("flipfix_test_a", Presets.CLOCK, 374, 390)
    }

    @After
    fun tearDown() = Presets.removeAll()

    /** The face Android starts at the service's request, which must be for the cover display. */
    private fun face(): ActivityController<CoverActivity> {
        val (intent, display) = Phone.nextStarted()!!
        assertEquals(CoverActivity::class.java.name, intent.component?.className)
        assertEquals(Phone.COVER, display)
        return Robolectric.buildActivity(CoverActivity::class.java, intent).setup().also { Phone.idle() }
    }

    private fun ink(view: View): Int {
        val image = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
        view.draw(Canvas(image))
        return IntArray(image.width * image.height).also { image.getPixels(it, 0, image.width, 0, 0, image.width, image.height) }
            .count { it ushr 24 != 0 }
    }

    @Test
    fun theServiceLaunchesTheFaceOnTheCover_withStatusClockMediaAndGlass() {
        // The lock screen was checked: its clock, with widgets below.
        val at = Presets.at(10, 8)
        val shot = Presets.draw(Presets.CLOCK, 748, 780, at, Presets.WALLPAPER)
        Presets.widgets(shot, Presets.draw(Presets.CLOCK, 748, 780, at), 36f)
        CoverFaceMatcher.match(Phone.app, shot, at, "1", true) { CoverFaceMatcher.Doubt.None }
        CoverState.publishNotificationIcons(
            listOf(CoverState.NotificationIcon("com.example.chat", Icon.createWithResource(Phone.app, R.drawable.ic_flipfix))),
        )
        val player = MediaController(Phone.app, MediaSession(Phone.app, "player").sessionToken)
        shadowOf(player).setPlaybackState(PlaybackState.Builder().setState(PlaybackState.STATE_PLAYING, 0, 1f).build())
        shadowOf(player).setMetadata(MediaMetadata.Builder().putString(MediaMetadata.METADATA_KEY_TITLE, "Song").build())
        shadowOf(Phone.app.getSystemService(MediaSessionManager::class.java)).addController(player)
        var shownOnce = false
        CoverState.onFaceShownOnce { shownOnce = true }

        Phone.connectAccessibility()
        val face = face().get()

        assertTrue(shownOnce)
        assertTrue(CoverState.showing)
        assertSame(face, CoverState.coverActivity?.get())
        val clock = (face.findViewById<ImageView>(R.id.clock).drawable as BitmapDrawable).bitmap
        assertTrue(IntArray(clock.width * clock.height).also { clock.getPixels(it, 0, clock.width, 0, 0, clock.width, clock.height) }
            .any { it ushr 24 != 0 })
        assertTrue(ink(face.findViewById<CoverStatusView>(R.id.status)) > 0)
        assertTrue(ink(face.findViewById<CoverMediaView>(R.id.media)) > 0)
        assertTrue(ink(face.findViewById<CoverWidgetGlass>(R.id.glass)) > 0)
    }

    @Test
    fun lockedAFaceIsPlacedBehindTheLockScreen_andTheUnlockBringsItForward() {
        Phone.locked(true)
        Phone.connectAccessibility()
        face().pause().stop()

        Phone.later(1000)
        Phone.locked(false)
        Phone.broadcast(Intent.ACTION_USER_PRESENT)
        assertNotNull(face())
    }

    @Test
    fun vetoes_switchedOffCoverOffShowingOrANotificationOpening() {
        Phone.connectAccessibility()
        val controller = face()
        fun launched(): Boolean {
            Phone.later(1000)
            Phone.broadcast(Intent.ACTION_SCREEN_ON)
            return Phone.nextStarted() != null
        }
        assertFalse(launched())
        controller.pause().stop()

        CoverState.setEnabled(Phone.app, false)
        assertFalse(launched())
        CoverState.setEnabled(Phone.app, true)
        Phone.screens(main = true, cover = false)
        assertFalse(launched())
        Phone.screens(main = false, cover = true)
        Phone.later(1000)
        CoverState.notificationOpenedAt = SystemClock.uptimeMillis()
        Phone.broadcast(Intent.ACTION_SCREEN_ON)
        assertNull(Phone.nextStarted())
        // Once the notification's grace is over, the face comes.
        Phone.later(3000)
        assertTrue(launched())
    }

    @Test
    fun aSwipeDismissesTheFace_untilScreenOff() {
        Phone.connectAccessibility()
        val controller = face()
        val root = controller.get().findViewById<View>(R.id.root)
        val t = SystemClock.uptimeMillis()
        val w = root.width.toFloat()
        root.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, w * 0.9f, 200f, 0))
        root.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_MOVE, w * 0.5f, 200f, 0))
        root.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_MOVE, w * 0.1f, 200f, 0))
        root.dispatchTouchEvent(MotionEvent.obtain(t, t + 150, MotionEvent.ACTION_UP, w * 0.1f, 200f, 0))
        Phone.idle()
        assertTrue(CoverState.dismissed)
        assertTrue(shadowOf(controller.get()).isTaskMovedToBack)
        controller.pause().stop()

        Phone.later(1000)
        Phone.broadcast(Intent.ACTION_SCREEN_ON)
        assertNull(Phone.nextStarted())
        Phone.broadcast(Intent.ACTION_SCREEN_OFF)
        assertFalse(CoverState.dismissed)
        Phone.broadcast(Intent.ACTION_SCREEN_ON)
        assertNotNull(Phone.nextStarted())
    }

    @Test
    fun anOutdatedFaceIsRelaunchedRedrawn() {
        Phone.connectAccessibility()
        val controller = face()
        controller.pause().stop()
        // The lock screen check decides while the face is out of sight.
        val at = Presets.at(10, 8)
        CoverFaceMatcher.match(Phone.app, Presets.draw(Presets.CLOCK, 748, 780, at, Presets.WALLPAPER), at, "1", true) {
            CoverFaceMatcher.Doubt.None
        }
        assertTrue(CoverState.faceOutdated)

        Phone.later(1000)
        Phone.broadcast(Intent.ACTION_SCREEN_ON)
        val (intent, _) = Phone.nextStarted()!!
        assertTrue(intent.getBooleanExtra(CoverState.EXTRA_REDRAWN, false))
        controller.newIntent(intent).start().resume()
        assertFalse(CoverState.faceOutdated)
    }
}
