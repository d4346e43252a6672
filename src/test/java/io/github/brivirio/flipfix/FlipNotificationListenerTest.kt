/*
 * Tests FlipNotificationListener as the place where notifications reach CoverState and where
 * accessibility follows which screens are lit. setUp grants secure settings, lights only the cover
 * and creates the listener, and each test connects it with onListenerConnected. Posted
 * notifications are split into icons and media, screen broadcasts apply the fold rule, screen-off
 * clears any pause and dismissal, and a notification removed by a tap sends the open face to the
 * back.
 */
package io.github.brivirio.flipfix

import android.app.Notification
import android.content.Intent
import android.graphics.drawable.Icon
import android.media.session.MediaSession
import android.service.notification.NotificationListenerService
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

@RunWith(RobolectricTestRunner::class)
class FlipNotificationListenerTest {
    private lateinit var listener: FlipNotificationListener

    @Before
    fun setUp() {
        Phone.setUp()
        Phone.grantSecureSettings()
        Phone.screens(main = false, cover = true)
        listener = Robolectric.setupService(FlipNotificationListener::class.java)
    }

    private fun notification(channel: String) = Notification.Builder(Phone.app, channel)
        .setSmallIcon(Icon.createWithResource(Phone.app, R.drawable.ic_flipfix))

    @Test
    fun publishesIconsAndMedia_andLightsAccessibilityWithTheCover() {
        // Its token, attached through MediaStyle, should show up among the media sessions, and its
        // package in the media set rather than among the icons.
        val session = MediaSession(Phone.app, "player")
        shadowOf(listener).addActiveNotification("com.example.chat", 1, notification("messages").build())
        shadowOf(listener).addActiveNotification(
            "com.example.player", 2,
            notification("playback").setStyle(Notification.MediaStyle().setMediaSession(session.sessionToken)).build(),
        )
        listener.onListenerConnected()

        // Only the chat notification becomes an icon; the player's media notification is kept
        // apart.
        assertEquals(listOf("com.example.chat"), CoverState.notificationIcons.map { it.packageName })
        assertEquals(setOf("com.example.player"), CoverState.mediaNotifications.packages)
        assertEquals(setOf(session.sessionToken), CoverState.mediaNotifications.sessions)
        assertTrue(Phone.accessibilityOn())
    }

    @Test
    fun foldRule_pauseMainScreenAndSwitchOff() {
        // Connecting while only the cover is lit already turns accessibility on.
        listener.onListenerConnected()
        assertTrue(Phone.accessibilityOn())

        // A pause turns accessibility off while the cover is lit.
        CoverState.suspendedFor = "com.example.bank"
        // Each broadcast idles the main looper, so the listener's reaction is finished before the
        // asserts run.
        Phone.broadcast(Intent.ACTION_SCREEN_ON)
        assertFalse(Phone.accessibilityOn())

        // The main screen wins: the pause and a dismissal end, and accessibility stays off.
        CoverState.dismissed = true
        Phone.screens(main = true, cover = false)
        Phone.broadcast(Intent.ACTION_SCREEN_ON)
        assertNull(CoverState.suspendedFor)
        assertFalse(CoverState.dismissed)
        assertFalse(Phone.accessibilityOn())

        // Cover lit again with no pause left, so accessibility comes back on.
        Phone.screens(main = false, cover = true)
        Phone.broadcast(Intent.ACTION_SCREEN_ON)
        assertTrue(Phone.accessibilityOn())

        // Switched off, it goes off whatever is lit.
        CoverState.setEnabled(Phone.app, false)
        Phone.broadcast(Intent.ACTION_SCREEN_ON)
        assertFalse(Phone.accessibilityOn())
    }

    @Test
    fun screenOffEndsPauseAndDismissal() {
        listener.onListenerConnected()
        CoverState.suspendedFor = "com.example.bank"
        CoverState.dismissed = true
        // Both screens dark before the screen-off broadcast.
        Phone.screens(main = false, cover = false)
        Phone.broadcast(Intent.ACTION_SCREEN_OFF)
        assertNull(CoverState.suspendedFor)
        assertFalse(CoverState.dismissed)
    }

    @Test
    fun aTappedNotificationMakesTheShowingFaceStepAside() {
        listener.onListenerConnected()
        // Setting up the face marks CoverState.showing.
        val face = Robolectric.buildActivity(CoverActivity::class.java).setup().get()
        assertTrue(CoverState.showing)
        shadowOf(listener).addActiveNotification("com.example.chat", 1, notification("messages").build())
        // REASON_CLICK stands for the user tapping the notification; the face's task goes to the
        // back rather than the face finishing, and notificationJustOpened records the tap.
        listener.onNotificationRemoved(listener.activeNotifications.first(), null, NotificationListenerService.REASON_CLICK)

        assertTrue(shadowOf(face).isTaskMovedToBack)
        assertTrue(CoverState.notificationJustOpened())
    }
}
