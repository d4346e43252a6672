/*
 * An accessibility service that follows window changes on the cover display and the screen, unlock
 * and shade broadcasts, and decides when to launch CoverActivity, when to show the edge strip and
 * the Wallet handle, and when to snapshot the locked cover to compare it with the chosen preset.
 * Events and broadcasts update local flags and CoverState fields, then call maybeLaunch,
 * updateWalletHandle or scheduleLockScreenCheck, which read those flags back. Pending work is
 * posted as Runnables on one main-looper handler; only preset matching, and the doubt check it is
 * given, run on a worker thread. onServiceConnected must run before anything else, because it sets
 * the lateinit managers that every path reads.
 */
package io.github.brivirio.flipfix

import android.accessibilityservice.AccessibilityService
import android.app.ActivityOptions
import android.app.KeyguardManager
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.database.ContentObserver
import android.graphics.Bitmap
import android.hardware.display.DisplayManager
import android.os.Handler
import android.os.Looper
import android.os.PowerManager
import android.os.SystemClock
import android.provider.Settings
import android.util.Log
import android.view.accessibility.AccessibilityEvent
import java.util.Date

/**
 * Watches the windows on the cover display and the lock state, and keeps FlipFix's cover face,
 * its edge strip and the Wallet handle in step with them.
 */
class CoverAccessibilityService : AccessibilityService() {

    private val handler = Handler(Looper.getMainLooper())
    private lateinit var displayManager: DisplayManager
    private lateinit var keyguardManager: KeyguardManager
    private lateinit var powerManager: PowerManager
    /**
     * maybeLaunch drops any launch within RELAUNCH_GUARD_MS of this uptime.
     */
    private var lastLaunchAt = 0L
    /**
     * Uptime after which unlockPoll stops rescheduling itself; startUnlockPoll sets it
     * UNLOCK_POLL_WINDOW_MS ahead.
     */
    private var unlockPollDeadline = 0L
    /**
     * Together with lastCaptureAt, this limits capture to one screenshot at a time, at least
     * CAPTURE_INTERVAL_MS apart.
     */
    private var captureInFlight = false
    private var lastCaptureAt = 0L
    /**
     * lookForWalletHandle arms no look until WALLET_LOOK_AFTER_CONNECT_MS after this uptime.
     */
    private var connectedAt = 0L
    private var shadeOpen = false
    private var pickerOpen = false // the preset picker is open over the lock screen
    // The moment the keyguard was last seen unlocked; snapshots taken just before it are doubted.
    @Volatile private var unlockedAt = 0L
    /**
     * Index into LOCK_SCREEN_RECHECK_DELAYS_MS: 0 gives 850 ms, 1 gives 1300 ms, 2 gives null and
     * ends the chain, so one schedule leads to at most three checks.
     */
    private var lockChecksThisWake = 0
    /**
     * Uptime a Wallet handle window last showed; walletLook compares it with walletLookFor.
     */
    private var walletHandleSeenAt = 0L
    /**
     * The CoverState.dismissedAt a pending look was armed for; a look is armed once per dismissal
     * and goes stale when dismissedAt moves on.
     */
    private var walletLookFor = 0L
    /**
     * The display id lambda is read on each call, so it needs displayManager set by
     * onServiceConnected. On a swipe up, Wallet is marked as over the lock screen before the
     * handle hides, so later calls to updateWalletHandle keep it hidden until that window closes.
     */
    private val walletHandle: WalletHandle =
        WalletHandle(this, { CoverState.coverDisplayId(displayManager) }) {
            CoverState.appOverLockScreen = WalletQuickPay.PACKAGE
            walletHandle.hide("swiped up")
            WalletQuickPay.open(this, CoverState.coverDisplayId(displayManager), "lock-screen handle")
        }
    /**
     * Clearing dismissed first keeps maybeLaunch from vetoing; EDGE_REASON also skips the
     * notification veto and the edge.hide call there.
     */
    private val edge: EdgeReturn =
        EdgeReturn(this, { CoverState.coverDisplayId(displayManager) }) {
            CoverState.dismissed = false
            edge.awaitFace()
            maybeLaunch(EDGE_REASON)
        }

    /**
     * The same Runnable is posted once per WALLET_RECHECKS_MS delay, so one removeCallbacks on
     * screen off cancels all of them.
     */
    private val walletRecheck = Runnable {
        updateWalletHandle("screen on, cover lit")
    }

    // If Wallet's own handle hasn't shown on Samsung's widgets by the time this runs, note it as off.
    private val walletLook = Runnable {
        // The look is stale if the dismissal was cleared, a newer dismissal replaced it, or the
        // shade is open.
        if (!CoverState.dismissed || CoverState.dismissedAt != walletLookFor || shadeOpen) return@Runnable
        if (keyguardManager.isKeyguardLocked || !CoverState.isCoverOn(displayManager, powerManager)) return@Runnable
        // A handle seen at or after the dismissal this look belongs to means Wallet's own handle
        // did show.
        if (walletHandleSeenAt >= walletLookFor) return@Runnable
        Log.d("FlipFix", "no Wallet handle on Samsung's widgets after ${WALLET_LOOK_MS} ms")
        noteWalletOnCover(false, "Samsung's widgets showed without it")
    }

    /**
     * Polls every UNLOCK_POLL_MS until the keyguard unlocks; if the deadline passes while still
     * locked, it stops without acting.
     */
    private val unlockPoll = object : Runnable {
        override fun run() {
            if (!keyguardManager.isKeyguardLocked) {
                noteUnlock()
                walletHandle.hide("unlocked")
                maybeLaunch("unlock detected")
            } else if (SystemClock.uptimeMillis() < unlockPollDeadline) {
                handler.postDelayed(this, UNLOCK_POLL_MS)
            }
        }
    }

    private val receiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            when (intent.action) {
                // Dismissal and the app-over-lock marker are cleared before maybeLaunch, so
                // neither vetoes the launch.
                Intent.ACTION_USER_PRESENT -> { noteUnlock(); CoverState.dismissed = false; CoverState.appOverLockScreen = null; walletHandle.hide("unlocked"); maybeLaunch("unlocked") }
                Intent.ACTION_SCREEN_ON -> {
                    maybeLaunch("screen on")
                    updateWalletHandle("screen on")
                    WALLET_RECHECKS_MS.forEach { handler.postDelayed(walletRecheck, it) }
                    scheduleLockScreenCheck()
                    return
                }
                Intent.ACTION_SCREEN_OFF -> {
                    // Screen off ends a wake: per-wake flags reset, every pending Runnable is
                    // removed so none acts on a dark cover, and the edge images and widgets
                    // snapshot are dropped before a face is readied behind the lock screen.
                    CoverState.dismissed = false; CoverState.appOverLockScreen = null
                    shadeOpen = false; pickerOpen = false; walletHandle.hide("screen off")
                    handler.removeCallbacks(walletLook); handler.removeCallbacks(walletRecheck)
                    handler.removeCallbacks(unlockPoll); handler.removeCallbacks(lockScreenCheck)
                    edge.hide(); edge.releaseImages(); CoverState.widgetsSnapshot = null
                    freshFaceBehindLockScreen()
                    return
                }
                SHADE_COLLAPSED, SHADE_EXPANDED -> {
                    // Only the expanded action opens the shade; the collapsed action closes it.
                    shadeOpen = intent.action == SHADE_EXPANDED
                    if (shadeOpen) handler.removeCallbacks(walletLook)
                    updateWalletHandle(if (shadeOpen) "shade opened" else "shade closed")
                    return
                }
                else -> return
            }
        }
    }

    // Fires when the cover preset list setting changes.
    private val presetObserver = object : ContentObserver(handler) {
        override fun onChange(selfChange: Boolean) {
            Log.d("FlipFix", "cover preset switched")
            scheduleLockScreenCheck(PRESET_SWITCH_CHECK_DELAY_MS)
        }
    }

    // Checks the lock screen against the face's preset after a delay, if locked and a check is owed.
    private fun scheduleLockScreenCheck(delayMs: Long = LOCK_SCREEN_CHECK_DELAY_MS) {
        if (!keyguardManager.isKeyguardLocked || !CoverFaceMatcher.needsCheck(this)) return
        // Starting a new chain at 0 also makes an in-flight chain skip its next recheck, since
        // that recheck is only posted while the count is above 0.
        lockChecksThisWake = 0
        // Removing first collapses repeated triggers into one pending check.
        handler.removeCallbacks(lockScreenCheck)
        handler.postDelayed(lockScreenCheck, delayMs)
    }

    private val lockScreenCheck = Runnable { checkLockScreen() }

    private fun checkLockScreen() {
        // Nothing is checked while the face itself is showing.
        if (!keyguardManager.isKeyguardLocked || CoverState.showing) return
        if (!CoverState.isCoverOn(displayManager, powerManager)) return
        if (!CoverFaceMatcher.needsCheck(this)) return
        val appOnIt = CoverState.appOverLockScreen
        if (appOnIt != null) { // an app is covering the lock screen, so a snapshot wouldn't show it
            Log.d("FlipFix", "lock screen not checked: $appOnIt is over it")
            return
        }
        val preset = CoverFaceMatcher.presetStamp(this)
        // recheck is true only for the first check of a chain.
        val recheck = lockChecksThisWake == 0
        val nextDelay = LOCK_SCREEN_RECHECK_DELAYS_MS.getOrNull(lockChecksThisWake)
        lockChecksThisWake++
        capture { shot ->
            if (shot == null) { Log.d("FlipFix", "cover preset check: no snapshot"); return@capture }
            // The bitmap is recycled here because it is never handed to the matcher.
            if (!keyguardManager.isKeyguardLocked) { shot.recycle(); return@capture } // unlocked meanwhile
            // Matching runs off the main thread.
            val shotAt = Date()
            val sentAt = SystemClock.uptimeMillis()
            // The doubt lambda can sleep up to UNLOCK_GUARD_MS, so matching must not run on the
            // main handler.
            Thread {
                if (CoverFaceMatcher.match(
                        applicationContext, shot, shotAt, preset, recheck,
                        { snapshotDoubt(sentAt, preset) },
                    ) && nextDelay != null) {
                    // Check again after the next delay, unless a check is already pending.
                    handler.post {
                        // A count of 0 here means scheduleLockScreenCheck began a new chain
                        // meanwhile, and a pending check means one is already queued; either way
                        // nothing more is posted.
                        if (lockChecksThisWake > 0 && !handler.hasCallbacks(lockScreenCheck))
                            handler.postDelayed(lockScreenCheck, nextDelay)
                    }
                }
            }.start()
        }
    }

    // Waits until UNLOCK_GUARD_MS after the shot, then tells whether the snapshot can be trusted: not if
    // the preset changed, the cover went off, or the cover unlocked within that time after it.
    private fun snapshotDoubt(shotAt: Long, estimate: String): CoverFaceMatcher.Doubt {
        // Example: shot at 10000, shareAt 10700; called at 10200 it sleeps 500 ms. An unlock at
        // 10300 gives 300, within 0..700, so LookAgain; one at 9900 gives -100, outside, so None.
        val shareAt = shotAt + UNLOCK_GUARD_MS
        val wait = shareAt - SystemClock.uptimeMillis()
        if (wait > 0) SystemClock.sleep(wait)
        if (CoverFaceMatcher.presetStamp(this) != estimate)
            return CoverFaceMatcher.Doubt.Discard("the preset changed meanwhile")
        if (!CoverState.isCoverOn(displayManager, powerManager)) return CoverFaceMatcher.Doubt.LookAgain("the cover went off")
        // Reads the volatile field once, so the range test and the message use the same value.
        val unlockedAt = unlockedAt
        if (unlockedAt - shotAt in 0..UNLOCK_GUARD_MS)
            return CoverFaceMatcher.Doubt.LookAgain("the cover unlocked ${unlockedAt - shotAt} ms after it")
        return CoverFaceMatcher.Doubt.None
    }

    override fun onAccessibilityEvent(event: AccessibilityEvent) {
        // Only window state changes on the cover display from other packages go on to
        // onWindowChanged.
        if (event.displayId != CoverState.coverDisplayId(displayManager)) return
        val pkg = event.packageName?.toString()
        if (pkg == packageName || event.eventType != AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED) return
        onWindowChanged(event, pkg)
    }

    private fun onWindowChanged(event: AccessibilityEvent, pkg: String?) {
        // A null class becomes empty, which counts as opened for any package but SYSTEMUI.
        val cls = event.className?.toString() ?: ""
        val subHome = pkg == SYSTEMUI && cls.endsWith(SUB_HOME)
        // Any window that is neither System UI's nor a plain android.* class is an app opening.
        val opened = pkg != SYSTEMUI && !cls.startsWith("android.")
        // A Wallet window whose class starts with android. is taken as its own handle.
        if (pkg == WalletQuickPay.PACKAGE && !opened) {
            // A Wallet window with a plain android.* class is its own handle on the cover.
            walletHandleSeenAt = SystemClock.uptimeMillis()
            Log.d("FlipFix", "Wallet's own handle showed ($cls)")
            handler.removeCallbacks(walletLook)
            noteWalletOnCover(true, "seen over Samsung's cover home")
        } else if (!subHome) {
            handler.removeCallbacks(walletLook)
        }

        if (keyguardManager.isKeyguardLocked) {
            Log.d("FlipFix", "locked cover window: $pkg / $cls")
            // An AOD_SERVICE window with an app class is ignored, while one with an android. class
            // is taken as the preset picker below.
            if (pkg == AOD_SERVICE && opened) {
                // an AOD service Activity changes nothing here
            } else if (opened && pkg != null) {
                if (CoverState.appOverLockScreen != pkg) Log.d("FlipFix", "$pkg is open over the lock screen")
                CoverState.appOverLockScreen = pkg
                walletHandle.hide("$pkg opened")
            } else if (pkg == AOD_SERVICE) {
                pickerOpen = true; walletHandle.hide("preset picker opened")
            } else if (pkg == SYSTEMUI && !subHome) {
                if (pickerOpen) { pickerOpen = false; updateWalletHandle("preset picker closed") }
                if (CoverState.appOverLockScreen != null) lockScreenBack()
            }
        }

        if (subHome) {
            // The locked cover home clears any dismissal and starts polling for the unlock.
            if (keyguardManager.isKeyguardLocked) {
                CoverState.dismissed = false
                walletHandle.hide("unlocking")
                // Samsung's cover home while locked: poll for the unlock that follows.
                startUnlockPoll()
                return
            }
            // Unlocked but dismissed: show the edge strip instead of the face, then queue a
            // widgets snapshot and a look for the Wallet handle.
            if (CoverState.dismissed) {
                edge.show(); scheduleWidgetsCapture(); lookForWalletHandle()
                return
            }
            maybeLaunch("Samsung cover home shown")
            return
        }
        if (opened) {
            // An app opening on the cover hides the strip, and the package is handed to BankGuard.
            if (edge.isShown()) {
                Log.d("FlipFix", "hiding edge strip: $pkg / $cls opened on cover"); edge.hide()
            }
            pkg?.let { BankGuard.onAppOpenedOnCover(this, it) }
        }
    }

    // The app that was over the lock screen has closed: put the face back or redraw it if it's outdated,
    // then check the lock screen again.
    private fun lockScreenBack() {
        val pkg = CoverState.appOverLockScreen
        // The marker is cleared before updateWalletHandle, which would otherwise keep the handle
        // hidden.
        CoverState.appOverLockScreen = null
        updateWalletHandle("$pkg closed")
        // With no live CoverActivity, a face is placed and the check scheduled, and the redraw
        // step is skipped.
        val activity = CoverState.coverActivity?.get() as? CoverActivity ?: run {
            CoverState.placeFace(this, CoverState.coverDisplayId(displayManager), "$pkg closed")
            scheduleLockScreenCheck()
            return
        }
        if (CoverState.faceOutdated && activity.shown) {
            activity.replace("its clock changed while $pkg was open")
        }
        scheduleLockScreenCheck()
    }

    // Plays the exit over a fresh snapshot; covers right away if none arrives within SNAPSHOT_TIMEOUT_MS.
    private fun snapshotAndExit(onCovered: () -> Unit) {
        // done makes onCovered run once, whichever comes first: playExit finishing, a null
        // snapshot, or the timeout.
        var done = false
        val finish: () -> Unit = {
            if (!done) {
                done = true
                onCovered()
            }
        }
        // A null shot, including one refused by capture's rate limit, covers at once and makes the
        // timeout a no-op.
        capture { shot -> if (shot == null) finish() else edge.playExit(shot, finish) }
        handler.postDelayed({ finish() }, SNAPSHOT_TIMEOUT_MS)
    }

    // The handle shows while locked with the cover lit, and nothing is over the lock screen, the shade
    // or the preset picker.
    private fun updateWalletHandle(reason: String) {
        // Every condition must hold to show; any one failing hides, so calling it again after any
        // state change is always enough to correct the handle.
        if (CoverState.isEnabled(this) && WalletQuickPay.handleWanted(this) &&
            CoverState.appOverLockScreen == null && !shadeOpen && !pickerOpen &&
            keyguardManager.isKeyguardLocked &&
            CoverState.isCoverOn(displayManager, powerManager)
        ) walletHandle.show(reason) else walletHandle.hide(reason)
    }

    private fun noteWalletOnCover(on: Boolean, why: String) {
        // Only when setWalletOnCover returns true is the change logged and the handle decision
        // rerun.
        if (CoverState.setWalletOnCover(this, on)) {
            Log.i("FlipFix", "Wallet's own cover handle is ${if (on) "on" else "off"} ($why): FlipFix's follows")
            updateWalletHandle("Wallet's handle ${if (on) "on" else "off"}")
        }
    }

    // Arms one look for Wallet's handle after a recent dismissal, once per dismissal.
    private fun lookForWalletHandle() {
        // Example: dismissed at 5000, now 6000, connected at 2000: 1000 ≤ 3000 and 4000 ≥ 1000, so
        // the look fires at 7500; a second call for the same dismissal is skipped.
        val since = CoverState.dismissedAt
        val now = SystemClock.uptimeMillis()
        if (since != walletLookFor && now - since <= WALLET_LOOK_AFTER_SWIPE_MS &&
            now - connectedAt >= WALLET_LOOK_AFTER_CONNECT_MS &&
            WalletQuickPay.isAvailable(this)
        ) {
            walletLookFor = since
            handler.removeCallbacks(walletLook)
            handler.postDelayed(walletLook, WALLET_LOOK_MS)
        }
    }

    override fun onServiceConnected() {
        super.onServiceConnected()
        // These must be set before anything below, since every path reads them.
        displayManager = getSystemService(DisplayManager::class.java)
        keyguardManager = getSystemService(KeyguardManager::class.java)
        powerManager = getSystemService(PowerManager::class.java)
        // RECEIVER_EXPORTED lets broadcasts from other apps, such as the shade actions, reach this
        // receiver.
        registerReceiver(receiver, IntentFilter().apply {
            addAction(Intent.ACTION_USER_PRESENT)
            addAction(Intent.ACTION_SCREEN_ON)
            addAction(Intent.ACTION_SCREEN_OFF)
            addAction(SHADE_EXPANDED)
            addAction(SHADE_COLLAPSED)
        }, Context.RECEIVER_EXPORTED)

        // Plays the exit over the edge's fresh face if it has one, else over a new snapshot.
        CoverState.exitAnimator = { onCovered ->
            val face = edge.freshFace()
            if (face != null) edge.playExit(face, onCovered) else snapshotAndExit(onCovered)
        }
        // Drag steps pass straight to the edge strip; prepare only offers a snapshot, if one
        // arrives, before the drag starts.
        CoverState.exitDrag = object : CoverState.ExitDrag {
            override fun prepare() {
                capture { s -> s?.let { edge.offerFaceSnapshot(it) } }
            }
            override fun start() = edge.startExitDrag()
            override fun update(progress: Float) = edge.updateExitDrag(progress)
            override fun release(commit: Boolean, onCovered: () -> Unit) =
                edge.releaseExitDrag(commit, onCovered)
        }
        // Once an exit finishes, the widgets behind it are captured after a delay.
        edge.setOnExitFinished { scheduleWidgetsCapture() }

        connectedAt = SystemClock.uptimeMillis()
        Log.i("FlipFix", "accessibility service connected")
        maybeLaunch("service connected")
        updateWalletHandle("service connected")
        scheduleLockScreenCheck()
        // If registering the observer throws, the error is ignored and the service runs without
        // preset change checks.
        try { contentResolver.registerContentObserver(Settings.System.getUriFor("favorite_list_changed"), false, presetObserver) } catch (_: Throwable) {}
    }

    private fun noteUnlock() {
        val now = SystemClock.uptimeMillis()
        // A later report within UNLOCK_GUARD_MS keeps the first time: a poll at 10000 then
        // USER_PRESENT at 10300 leaves 10000, since 300 is not over 700.
        if (now - unlockedAt > UNLOCK_GUARD_MS) unlockedAt = now
    }

    override fun onInterrupt() {}

    private fun maybeLaunch(reason: String) {
        // Checks run in order and the first match is the one logged; "still locked" only counts
        // once the cover is on.
        val veto = when {
            !CoverState.isEnabled(this) -> "FlipFix switched off"
            CoverState.dismissed -> "dismissed until screen off"
            CoverState.showing -> "already showing"
            !CoverState.isCoverOn(displayManager, powerManager) -> "cover screen not on"
            keyguardManager.isKeyguardLocked -> "still locked"
            reason != EDGE_REASON && CoverState.notificationJustOpened() -> "a notification's app is opening"
            else -> null
        }
        if (veto != null) {
            Log.d("FlipFix", "not launching ($reason): $veto")
            // Still locked with no face anywhere: place one behind the lock screen.
            if (veto == "still locked" && CoverState.coverActivity?.get() == null && !CoverState.dismissed)
                CoverState.placeFace(this, CoverState.coverDisplayId(displayManager), reason)
            return
        }
        val now = SystemClock.uptimeMillis()
        // Example: launches at 1000 and 1400 keep only the first; one at 1500 goes through.
        if (now - lastLaunchAt < RELAUNCH_GUARD_MS) return
        lastLaunchAt = now
        if (reason == EDGE_REASON) CoverState.edgeReturnAt = now
        // A launch ends any unlock poll, so the poll can't launch a second time.
        handler.removeCallbacks(unlockPoll)
        if (reason != EDGE_REASON) edge.hide()
        val display = CoverState.coverDisplayId(displayManager)
        val intent = Intent(this, CoverActivity::class.java).addFlags(
            Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_REORDER_TO_FRONT
        )
        // An outdated face is relaunched redrawn, without an animation.
        val redraw = CoverState.faceOutdated
        // Zero animation resources give a redrawn face no transition.
        val options = if (redraw) {
            intent.putExtra(CoverState.EXTRA_REDRAWN, true)
            ActivityOptions.makeCustomAnimation(this, 0, 0)
        } else ActivityOptions.makeBasic()
        // The face opens on the cover display, not the main one.
        options.setLaunchDisplayId(display)
        try {
            startActivity(intent, options.toBundle())
            Log.i("FlipFix", "launched cover face on display $display ($reason${if (redraw) ", redrawn" else ""})")
        } catch (t: Throwable) {
            Log.e("FlipFix", "launch failed ($reason)", t)
        }
    }

    private fun startUnlockPoll() {
        // Restarting the poll moves the deadline 2000 ms on and leaves only one poll queued.
        unlockPollDeadline = SystemClock.uptimeMillis() + UNLOCK_POLL_WINDOW_MS
        handler.removeCallbacks(unlockPoll)
        handler.post(unlockPoll)
    }

    // Screenshots the cover display and hands a software copy to onResult, or null.
    private fun capture(onResult: (Bitmap?) -> Unit) {
        // One at a time and no more often than CAPTURE_INTERVAL_MS; otherwise report no snapshot.
        val now = SystemClock.uptimeMillis()
        // A refused capture calls onResult before this method returns, so callers must handle a
        // synchronous null.
        if (captureInFlight || now - lastCaptureAt < CAPTURE_INTERVAL_MS) { onResult(null); return }
        captureInFlight = true
        lastCaptureAt = now
        try {
            // Callbacks run on mainExecutor, the same thread as the handler.
            takeScreenshot(CoverState.coverDisplayId(displayManager), mainExecutor,
                object : TakeScreenshotCallback {
                    override fun onSuccess(result: ScreenshotResult) {
                        captureInFlight = false
                        // Copy out of the hardware buffer immediately — we own and must close it.
                        val bitmap = runCatching {
                            Bitmap.wrapHardwareBuffer(result.hardwareBuffer, result.colorSpace)
                                ?.copy(Bitmap.Config.ARGB_8888, false)
                        }.getOrNull()
                        result.hardwareBuffer.close()
                        onResult(bitmap)
                    }
                    // Every outcome clears captureInFlight, so one failure doesn't block later
                    // captures.
                    override fun onFailure(errorCode: Int) { captureInFlight = false; Log.w("FlipFix", "cover snapshot failed ($errorCode)"); onResult(null) }
                })
        } catch (t: Throwable) {
            captureInFlight = false
            Log.w("FlipFix", "cover snapshot unavailable", t); onResult(null)
        }
    }

    private val widgetsCapture = Runnable {
        // Only while dismissed with the strip idle; the shot is kept only if the strip is still
        // idle when it arrives.
        if (!CoverState.dismissed || !edge.isIdleStrip()) return@Runnable
        capture { shot ->
            // Keep it only if the strip is still idle.
            if (shot != null && edge.isIdleStrip()) CoverState.widgetsSnapshot = shot
        }
    }

    private fun scheduleWidgetsCapture() {
        // Removing first leaves one pending capture, WIDGETS_CAPTURE_DELAY_MS after the latest
        // request.
        handler.removeCallbacks(widgetsCapture)
        handler.postDelayed(widgetsCapture, WIDGETS_CAPTURE_DELAY_MS)
    }

    override fun onDestroy() {
        // Drops every pending Runnable and message on the shared handler.
        handler.removeCallbacksAndMessages(null)
        try { contentResolver.unregisterContentObserver(presetObserver) } catch (_: Throwable) {}
        // Clearing the hooks stops CoverState from calling into this service after it is gone.
        CoverState.exitAnimator = null
        CoverState.exitDrag = null
        edge.hide()
        walletHandle.hide("service destroyed")
        try { unregisterReceiver(receiver) } catch (_: Throwable) {}
        Log.i("FlipFix", "accessibility service destroyed")
        super.onDestroy()
    }

    // On screen off: place a face behind the lock screen, or redraw the one that is shown.
    private fun freshFaceBehindLockScreen() {
        // With FlipFix off, nothing is placed or redrawn.
        if (!CoverState.isEnabled(this)) return
        val activity = CoverState.coverActivity?.get() as? CoverActivity ?: run {
            CoverState.placeFace(this, CoverState.coverDisplayId(displayManager), "cover off")
            return
        }
        // A face that exists but isn't shown is left as it is.
        if (!activity.shown) return
        activity.replace("cover off")
    }

    /**
     * All times are in milliseconds of uptime.
     */
    private companion object {
        const val AOD_SERVICE = "com.samsung.android.app.aodservice"
        const val CAPTURE_INTERVAL_MS = 350L
        const val EDGE_REASON = "edge swipe right"
        const val LOCK_SCREEN_CHECK_DELAY_MS = 350L
        const val PRESET_SWITCH_CHECK_DELAY_MS = 700L
        const val RELAUNCH_GUARD_MS = 500L
        const val SHADE_COLLAPSED = "com.android.systemui.subscreen.COLLAPSED"
        const val SHADE_EXPANDED = "com.android.systemui.subscreen.EXPANDED"
        const val SNAPSHOT_TIMEOUT_MS = 400L
        const val SUB_HOME = "SubHomeActivity"
        const val SYSTEMUI = "com.android.systemui"
        const val UNLOCK_GUARD_MS = 700L
        const val UNLOCK_POLL_MS = 16L
        const val UNLOCK_POLL_WINDOW_MS = 2000L
        const val WALLET_LOOK_AFTER_CONNECT_MS = 1000L
        const val WALLET_LOOK_AFTER_SWIPE_MS = 3000L
        const val WALLET_LOOK_MS = 1500L
        const val WIDGETS_CAPTURE_DELAY_MS = 600L
        /**
         * Delays after screen on at which walletRecheck reruns the handle decision.
         */
        val WALLET_RECHECKS_MS = longArrayOf(300L, 1000L)
        /**
         * Delays before the second and third lock screen checks of a chain.
         */
        val LOCK_SCREEN_RECHECK_DELAYS_MS = longArrayOf(850L, 1300L)
    }
}
