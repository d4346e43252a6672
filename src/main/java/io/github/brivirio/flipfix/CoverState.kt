/*
 * Holds process-wide state for the cover screen face: volatile flags and timestamps, plus
 * snapshots of notification icons and media sessions that notify registered observers only when a
 * new, unequal value is published. placeFace starts CoverActivity on the display that coverDisplay
 * picks, unless an app or a call is in front. One-shot actions wait in a set until notifyFaceShown
 * runs them. Settings are kept in a private SharedPreferences file, and each of them reads as true
 * until it is written.
 */
package io.github.brivirio.flipfix

import android.app.Activity
import android.app.ActivityOptions
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.drawable.Icon
import android.hardware.display.DisplayManager
import android.media.AudioManager
import android.media.session.MediaSession
import android.os.PowerManager
import android.os.SystemClock
import android.util.Log
import android.view.Display
import java.lang.ref.WeakReference
import java.util.concurrent.CopyOnWriteArraySet

/**
 * Process-wide cover state, shared through plain fields.
 */
object CoverState {
    const val TAG = "FlipFix"
    const val COVER_TIMEOUT_SETTING = "cover_screen_timeout"
    const val EXTRA_REDRAWN = "io.github.brivirio.flipfix.REDRAWN"

    private const val FALLBACK_COVER_DISPLAY_ID = 1
    private const val NOTIFICATION_OPEN_GRACE_MS = 3000L

    @Volatile
    var showing = false

    // Name of whatever is in front of the lock screen, for the log.
    @Volatile
    var appOverLockScreen: String? = null

    /**
     * Uptime millis of the last notification open; 0 means none, which makes
     * notificationJustOpened false. E.g. opened at 10000, edge return at 9000, now 12500: 2500 <
     * 3000 and 10000 > 9000, so true; at now 13000 it is false.
     */
    @Volatile
    var notificationOpenedAt = 0L

    @Volatile
    var edgeReturnAt = 0L

    // True when a notification was opened within the grace period and
    // after the last edge return gesture.
    fun notificationJustOpened(now: Long = SystemClock.uptimeMillis()): Boolean =
        notificationOpenedAt != 0L &&
            now - notificationOpenedAt < NOTIFICATION_OPEN_GRACE_MS &&
            notificationOpenedAt > edgeReturnAt

    @Volatile
    var suspendedFor: String? = null

    @Volatile
    var faceOutdated = false

    /**
     * Only a false-to-true change stamps dismissedAt, so setting true again keeps the first time,
     * and setting false leaves the old stamp in place.
     */
    @Volatile var dismissed = false
        set(value) {
            // Remember when the cover was first dismissed.
            if (value && !field) dismissedAt = SystemClock.uptimeMillis()
            field = value
        }

    /**
     * Uptime millis, written only by the dismissed setter.
     */
    @Volatile var dismissedAt = 0L
        private set

    @Volatile
    var notificationIcons: List<NotificationIcon> = emptyList()
        private set  // written only via publishNotificationIcons(): clients observe changes, not the assignment

    /**
     * A copy-on-write set lets an observer add or remove itself while publish iterates, and the
     * same lambda instance registers only once.
     */
    private val notificationObservers = CopyOnWriteArraySet<() -> Unit>()

    @Volatile var exitDrag: ExitDrag? = null

    @Volatile
    var widgetsSnapshot: Bitmap? = null

    data class NotificationIcon(val packageName: String, val icon: Icon)

    @Volatile
    var coverActivity: WeakReference<Activity>? = null

    fun publishNotificationIcons(icons: List<NotificationIcon>) {
        // Equal lists, compared element by element, skip both the write and the callbacks.
        if (icons == notificationIcons) return
        notificationIcons = icons
        notificationObservers.forEach { it() }
    }

    /**
     * Returns true only if the observer was not already registered.
     */
    fun observeNotificationIcons(observer: () -> Unit) = notificationObservers.add(observer)
    fun stopObservingNotificationIcons(observer: () -> Unit) = notificationObservers.remove(observer)

    @Volatile var mediaNotifications = MediaNotifications(emptySet(), emptySet())
        private set

    private val mediaObservers = CopyOnWriteArraySet<() -> Unit>()

    data class MediaNotifications(
        val packages: Set<String>,
        val sessions: Set<MediaSession.Token>,
    )

    interface ExitDrag {
        fun prepare()
        fun release(commit: Boolean, onCovered: () -> Unit)
        fun start()
        fun update(progress: Float)
    }

    fun publishMediaNotifications(media: MediaNotifications) {
        if (media == mediaNotifications) return
        mediaNotifications = media
        mediaObservers.forEach { it() }
    }

    fun observeMediaNotifications(observer: () -> Unit) = mediaObservers.add(observer)
    fun stopObservingMediaNotifications(observer: () -> Unit) = mediaObservers.remove(observer)

    // One-shot actions run the next time the face is shown.
    private val faceShownOnce =
        CopyOnWriteArraySet<() -> Unit>()

    fun onFaceShownOnce(action: () -> Unit) = faceShownOnce.add(action)

    fun notifyFaceShown() {
        // The set is copied and cleared before any action runs, so an action that calls
        // onFaceShownOnce queues its new action for the next showing instead of running it now.
        val actions = faceShownOnce.toList()
        faceShownOnce.clear()
        actions.forEach { it() }
    }

    @Volatile var exitAnimator: ((() -> Unit) -> Unit)? = null

    // Starts the cover activity on the given display, unless an app or a call is in front.
    fun placeFace(context: Context, displayId: Int, reason: String) {
        // A known app name wins; the audio mode is checked only when no app is recorded, and the
        // result becomes the log text.
        val inFront = appOverLockScreen ?: if (callOn(context)) "a call" else null
        if (inFront != null) {
            Log.d(TAG, "face not placed ($reason): $inFront is in front")
            return
        }
        // NEW_TASK is required because the context may not be an Activity.
        val intent = Intent(context, CoverActivity::class.java).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        try {
            // setLaunchDisplayId puts the activity on the given display rather than the one the
            // caller is on.
            context.startActivity(intent, ActivityOptions.makeBasic().setLaunchDisplayId(displayId).toBundle())
            Log.d(TAG, "face placed behind the lock screen ($reason)")
        } catch (e: Throwable) {
            Log.w(TAG, "couldn't place the face behind the lock screen ($reason)", e)
        }
    }

    // Ringing, in a call or in a VoIP call.
    private fun callOn(context: Context): Boolean =
        context.getSystemService(AudioManager::class.java)?.mode in setOf(
            AudioManager.MODE_RINGTONE,
            AudioManager.MODE_IN_CALL,
            AudioManager.MODE_IN_COMMUNICATION,
        )

    private const val PREFS = "flipfix"
    private const val KEY_ENABLED = "enabled"
    private const val KEY_WALLET_HANDLE = "wallet_handle"
    private const val KEY_WALLET_ON_COVER = "wallet_on_cover"

    fun walletHandleOn(context: Context) =
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            .getBoolean(KEY_WALLET_HANDLE, true)

    fun setWalletHandleOn(context: Context, on: Boolean) =
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            .edit().putBoolean(KEY_WALLET_HANDLE, on).apply()

    fun walletOnCover(context: Context) =
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            .getBoolean(KEY_WALLET_ON_COVER, true)

    // Returns whether the setting changed.
    fun setWalletOnCover(context: Context, on: Boolean): Boolean {
        // Compares against the stored value, which is true when unset, so an unchanged value
        // causes no write and returns false.
        if (walletOnCover(context) == on) return false
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            .edit().putBoolean(KEY_WALLET_ON_COVER, on).apply()
        return true
    }

    // A non-private, non-default display named like the main one, preferring the fallback id.
    fun coverDisplay(dm: DisplayManager): Display? {
        val main = dm.getDisplay(Display.DEFAULT_DISPLAY)
        val name = main?.name
        // E.g. display 0 named "A", display 1 private, display 2 named "A": only 2 qualifies and
        // is returned. With no name match, id 1 is used if it is not private; otherwise the result
        // is null.
        val candidates = dm.displays.filter {
            it.displayId != Display.DEFAULT_DISPLAY &&
            it.flags and Display.FLAG_PRIVATE == 0 &&
            it.name == name
        }
        return candidates.firstOrNull { it.displayId == FALLBACK_COVER_DISPLAY_ID }
            ?: candidates.firstOrNull()
            ?: dm.getDisplay(FALLBACK_COVER_DISPLAY_ID)?.takeIf { it.flags and Display.FLAG_PRIVATE == 0 }
    }

    /**
     * Falls back to id 1 even when that display does not exist or is private.
     */
    fun coverDisplayId(dm: DisplayManager) = coverDisplay(dm)?.displayId ?: FALLBACK_COVER_DISPLAY_ID

    /**
     * When no cover display is found, the screen counts as on only if the device is interactive
     * and the main display is not on.
     */
    fun isCoverOn(dm: DisplayManager, pm: PowerManager): Boolean =
        coverDisplay(dm)?.let { it.state == Display.STATE_ON }
            ?: (pm.isInteractive && !isMainOn(dm))  // no cover display found: interactive with the main display off

    fun isMainOn(dm: DisplayManager) =
        dm.getDisplay(Display.DEFAULT_DISPLAY)?.state == Display.STATE_ON

    fun stepAside() {
        // Sends the whole task to the back without finishing it; does nothing if the activity is
        // gone.
        coverActivity?.get()?.moveTaskToBack(true)
    }

    fun finishCover() {
        // The reference is cleared even when the activity was already collected.
        coverActivity?.get()?.finish()
        coverActivity = null
    }

    fun isEnabled(context: Context) =
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            .getBoolean(KEY_ENABLED, true)

    fun setEnabled(context: Context, enabled: Boolean) {
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            .edit().putBoolean(KEY_ENABLED, enabled).apply()
    }
}
