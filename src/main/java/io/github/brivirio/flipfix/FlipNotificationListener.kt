/*
 * Keeps a cover-screen state and an accessibility toggle in step with which display is lit, and
 * feeds notification icons and media notifications to CoverState. Display events, screen on/off
 * broadcasts and the initial connection all run applyFoldRule. applyFoldRule logs a state
 * snapshot, records the moment the cover goes dark, refreshes stale icons and then turns the
 * accessibility service on or off. Notification callbacks mark the icons stale, and while the
 * cover is lit they schedule one debounced publishIcons on the main-thread handler.
 * onListenerConnected must run first, because it assigns the lateinit managers that the other
 * methods read.
 */
package io.github.brivirio.flipfix

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.hardware.display.DisplayManager
import android.media.session.MediaSession
import android.app.Notification
import android.app.NotificationManager
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.os.PowerManager
import android.os.SystemClock
import android.service.notification.NotificationListenerService
import android.service.notification.StatusBarNotification
import android.util.Log
import android.view.Display

/**
 * Watches the displays, the screen on/off broadcasts and the active
 * notifications. It publishes notification icons and media notifications
 * to [CoverState] and switches the accessibility service on or off
 * depending on which screen is lit.
 */
class FlipNotificationListener : NotificationListenerService() {

    /**
     * Every delayed publish and recheck runs on the main thread through this handler, and
     * onListenerDisconnected drops all of its pending callbacks.
     */
    private val handler = Handler(Looper.getMainLooper())
    /**
     * Assigned in onListenerConnected; requestIcons and onListenerDisconnected check isInitialized
     * before using it.
     */
    private lateinit var displayManager: DisplayManager
    private lateinit var powerManager: PowerManager

    /**
     * Uptime in milliseconds of the last lit-to-dark cover change. Example: the cover goes dark at
     * 10000 and the main screen lights at 11500; the gap is 1500, under 2000, so the cover
     * activity is finished.
     */
    private var coverOffAt = 0L

    // Used to notice the moment the cover display goes dark.
    private var wasCoverOn = false
    /**
     * The snapshot is logged only when its text differs from this, so a run of identical display
     * events writes one line.
     */
    private var lastSnapshot = ""

    // Icons are only published right away while the cover is lit;
    // otherwise they are marked stale and refreshed when it lights.
    private var iconsStale = true

    override fun onListenerConnected() {
        super.onListenerConnected()
        displayManager = getSystemService(DisplayManager::class.java)
        powerManager = getSystemService(PowerManager::class.java)
        // On Baklava and later, the executor overload takes an explicit event mask for added,
        // removed and changed displays. Older releases use the handler overload. Both deliver
        // callbacks on the main thread.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.BAKLAVA) {
            displayManager.registerDisplayListener(
                mainExecutor,
                DisplayManager.EVENT_TYPE_DISPLAY_ADDED or DisplayManager.EVENT_TYPE_DISPLAY_REMOVED or
                    DisplayManager.EVENT_TYPE_DISPLAY_CHANGED,
                displayListener,
            )
        } else {
            displayManager.registerDisplayListener(displayListener, handler)
        }
        val filter = IntentFilter().apply {
            addAction(Intent.ACTION_SCREEN_ON)
            addAction(Intent.ACTION_SCREEN_OFF)
        }
        registerReceiver(screenReceiver, filter, RECEIVER_EXPORTED)
        // Evaluates once at connect time and publishes icons whatever the cover state, so
        // CoverState starts filled.
        applyFoldRule("listener connected")
        publishIcons()
    }

    private fun onDisplayEvent(reason: String) {
        // This counter feeds only the summary logged at the next SCREEN_ON.
        if (screensOff) displayEventsWhileOff++
        applyFoldRule(reason)
    }

    override fun onNotificationPosted(sbn: StatusBarNotification?, rankingMap: RankingMap?) =
        requestIcons()

    override fun onNotificationRemoved(
        sbn: StatusBarNotification?,
        rankingMap: RankingMap?,
        reason: Int,
    ) {
        // A click removal first records the open and may step the cover aside, and only then
        // refreshes the icons.
        if (reason == REASON_CLICK) onNotificationOpened(sbn?.packageName)
        requestIcons()
    }

    override fun onNotificationRankingUpdate(rankingMap: RankingMap?) = requestIcons()

    /**
     * Always marks the icons stale, but schedules a publish only while the cover is lit. Removing
     * the callback before posting collapses a burst into one publish: three posts 30 ms apart give
     * a single publish 100 ms after the last one.
     */
    private fun requestIcons() {
        iconsStale = true
        if (screensOff) notificationChangesWhileOff++
        if (::displayManager.isInitialized && CoverState.isCoverOn(displayManager, powerManager)) {
            handler.removeCallbacks(publishIconsNow)
            handler.postDelayed(publishIconsNow, ICONS_COALESCE_MS)
        }
    }

    /**
     * True from SCREEN_OFF until the next SCREEN_ON. It is also declared after first use, which
     * Kotlin allows for class members.
     */
    private var screensOff = false
    private var displayEventsWhileOff = 0

    private var notificationChangesWhileOff = 0

    private val displayListener = object : DisplayManager.DisplayListener {
        override fun onDisplayAdded(displayId: Int) = onDisplayEvent("display $displayId added")
        override fun onDisplayRemoved(displayId: Int) = onDisplayEvent("display $displayId removed")
        override fun onDisplayChanged(displayId: Int) = onDisplayEvent("display $displayId changed")
    }

    private val screenReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            when (intent.action) {
                Intent.ACTION_SCREEN_OFF -> {
                    // Clears any pause and dismissal on screen off, so the next wake is judged
                    // afresh.
                    CoverState.suspendedFor = null
                    CoverState.dismissed = false
                    BankGuard.onScreenOff()
                    screensOff = true
                    displayEventsWhileOff = 0
                    notificationChangesWhileOff = 0
                }
                Intent.ACTION_SCREEN_ON -> {
                    if (screensOff) {
                        screensOff = false
                        Log.d(
                            "FlipFix",
                            "while the screens were off: $displayEventsWhileOff display changes, " +
                                "$notificationChangesWhileOff notification changes",
                        )
                    }
                }
            }
            // The reason is the last dot segment of the action, for example "SCREEN_OFF". Each
            // broadcast also posts its own recheck 400 ms later, and those rechecks are not
            // deduplicated.
            applyFoldRule(intent.action?.substringAfterLast('.') ?: "broadcast")
            // Check again once the displays have settled.
            handler.postDelayed({ applyFoldRule("recheck") }, RECHECK_MS)
        }
    }

    private fun onNotificationOpened(pkg: String?) {
        // Stamps the open time in uptime milliseconds for CoverState. The cover steps aside only
        // when it is showing.
        CoverState.notificationOpenedAt = SystemClock.uptimeMillis()
        if (CoverState.showing) {
            Log.d("FlipFix", "notification from $pkg opened: stepping aside")
            CoverState.stepAside()
        } else {
            Log.d("FlipFix", "notification from $pkg opened")
        }
    }

    private fun publishIcons() {
        handler.removeCallbacks(publishIconsNow)
        // If reading the notifications throws or returns null, iconsStale stays true, so the next
        // fold rule run with the cover lit tries again.
        val active = try {
            activeNotifications
        } catch (e: Throwable) {
            return
        } ?: return
        iconsStale = false
        // A single Ranking is reused as the out parameter. A notification is kept if no ranking
        // exists for its key or if its importance is LOW or higher, which drops MIN and NONE.
        val ranking = currentRanking
        val rank = Ranking()
        val relevant = active
            .filter { it.packageName != packageName }
            .filter { it.notification.smallIcon != null }
            .filterNot { isMedia(it.notification) }
            .filter { n ->
                !ranking.getRanking(n.key, rank) ||
                    rank.importance >= NotificationManager.IMPORTANCE_LOW
            }
        // One icon per app, newest first.
        val icons = relevant
            .groupBy { it.packageName }
            .map { (_, group) -> group.maxByOrNull { it.postTime }!! }
            .sortedByDescending { it.postTime }
            .map { CoverState.NotificationIcon(it.packageName, it.notification.smallIcon) }
        // Logs only when the ordered package list changes, but always publishes, since the icons
        // themselves may differ.
        if (icons.map { it.packageName } != CoverState.notificationIcons.map { it.packageName }) {
            Log.d("FlipFix", "cover icons: ${icons.map { it.packageName }}")
        }
        CoverState.publishNotificationIcons(icons)

        // Media notifications are published separately from the icons.
        val media = active
            .filter { it.packageName != "com.android.systemui" }
            .filter { isMedia(it.notification) }
        // Media packages and session tokens are published as sets, so duplicates collapse.
        // Notifications without a token add a package but no session.
        CoverState.publishMediaNotifications(
            CoverState.MediaNotifications(
                packages = media.map { it.packageName }.toSet(),
                sessions = media
                    .mapNotNull {
                        it.notification.extras.getParcelable(
                            Notification.EXTRA_MEDIA_SESSION,
                            MediaSession.Token::class.java,
                        )
                    }
                    .toSet(),
            ),
        )
    }

    private val publishIconsNow = Runnable { publishIcons() }

    /** Media cards never get icons. */
    private fun isMedia(n: Notification): Boolean {
        // Lowercasing lets channel ids such as "NowBar" match; a null channel becomes an empty
        // string and matches neither substring.
        val channel = n.channelId.orEmpty().lowercase()
        return n.extras.containsKey(Notification.EXTRA_MEDIA_SESSION) ||
            n.category == Notification.CATEGORY_TRANSPORT ||
            n.extras.getString(Notification.EXTRA_TEMPLATE)?.contains("MediaStyle") == true ||
            channel.contains("ongoingactivity") ||
            channel.contains("nowbar")
    }

    override fun onListenerDisconnected() {
        // If connect never ran, nothing was registered, so unregistering is skipped. Any exception
        // from unregisterReceiver is swallowed.
        if (::displayManager.isInitialized) {
            displayManager.unregisterDisplayListener(displayListener)
            runCatching { unregisterReceiver(screenReceiver) }
        }
        // Cancels any pending debounced publish and every queued recheck.
        handler.removeCallbacksAndMessages(null)
        super.onListenerDisconnected()
    }

    /**
     * Runs in a fixed order: log, track the cover edge, refresh stale icons, then decide. If
     * FlipFix is disabled the service goes off. If the main screen is lit it goes off and clears
     * the pause. A pause keeps it off, and a lit cover alone turns it on. With neither screen lit
     * the toggle is left as it was.
     */
    private fun applyFoldRule(reason: String) {
        val main = CoverState.isMainOn(displayManager)
        val cover = CoverState.isCoverOn(displayManager, powerManager)
        val interactive = powerManager.isInteractive
        val visible = displayManager.displays.joinToString {
            "${it.displayId}:${displayStateName(it.state)}"
        }
        // Looks up display id 1 directly and reports "hidden" when getDisplay returns null.
        val display1 = displayManager.getDisplay(1)
            ?.let { displayStateName(it.state) } ?: "hidden"
        val snapshot = "main=${main.onOff()} cover=${cover.onOff()} interactive=$interactive visibleDisplays=$visible display1=$display1"
        if (snapshot != lastSnapshot) {
            lastSnapshot = snapshot
            Log.d("FlipFix", "fold rule ($reason): $snapshot")
        }

        // This records the moment the cover goes from lit to dark. The main-screen check below
        // measures from here.
        if (wasCoverOn && !cover) coverOffAt = SystemClock.uptimeMillis()
        // Updated on every call, so a lit-to-dark change is stamped only once.
        wasCoverOn = cover

        // Refresh icons that changed while the cover was dark.
        if (cover && iconsStale) publishIcons()

        if (!CoverState.isEnabled(this)) {
            AccessibilityToggle.set(this, false, "FlipFix switched off")
            return
        }

        // The main screen takes precedence over any pause, which it also clears.
        if (main) {
            CoverState.suspendedFor = null
            CoverState.dismissed = false
            // Opened shortly after the cover went dark: close the cover activity.
            if (SystemClock.uptimeMillis() - coverOffAt < COVER_LIT_BEFORE_OPEN_MS &&
                CoverState.coverActivity?.get() != null
            ) {
                Log.d("FlipFix", "phone opened with the cover lit: face closed")
                CoverState.finishCover()
            }
            AccessibilityToggle.set(this, false, "main screen on ($reason)")
            return
        }
        CoverState.suspendedFor?.let {
            AccessibilityToggle.set(this, false, "paused for $it")
            // This return exits applyFoldRule itself, not just the let block.
            return
        }
        // When neither screen is lit, the toggle is not touched.
        if (cover) {
            AccessibilityToggle.set(this, true, "cover screen on ($reason)")
        }
    }

    private fun Boolean.onOff() = if (this) "ON" else "off"

    /**
     * Unlisted states are logged as "state" followed by the raw number.
     */
    private fun displayStateName(state: Int) = when (state) {
        Display.STATE_OFF -> "OFF"
        Display.STATE_DOZE -> "DOZE"
        Display.STATE_DOZE_SUSPEND -> "DOZE_SUSPEND"
        Display.STATE_ON -> "ON"
        else -> "state$state"
    }

    private companion object {
        /**
         * The window after the cover goes dark within which a lit main screen closes the cover
         * activity.
         */
        const val COVER_LIT_BEFORE_OPEN_MS = 2000L

        /**
         * The debounce delay for requestIcons.
         */
        const val ICONS_COALESCE_MS = 100L
        /**
         * The delay for the second fold-rule check after each screen broadcast.
         */
        const val RECHECK_MS = 400L

    }
}
