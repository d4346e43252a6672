/*
 * Decides, for each app reported as opened on the cover screen, whether to suspend FlipFix, ignore
 * the app, or post a notification asking the user. The notification buttons broadcast to
 * BankGuardReceiver with the action and package, and answer() stores such a choice in a paused or
 * not-needed set in shared preferences. Suspending records the package in CoverState.suspendedFor
 * and turns off the accessibility service through AccessibilityToggle. askedThisScreenOn lives
 * only in memory and must be cleared by onScreenOff() before an app can be asked again.
 */
package io.github.brivirio.flipfix

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.util.Log
import io.github.brivirio.flipfix.CoverState.TAG

/**
 * Offers to pause FlipFix for financial-looking apps opened on the cover screen.
 *
 * Rules:
 *  - NEVER_ASK apps are never asked about.
 *  - User-paused apps get FlipFix suspended for them.
 *  - Other unknown financial-looking apps get ONE notification per screen-on.
 */
object BankGuard {
    private const val PREFS = "bank_guard"
    private const val KEY_PAUSED = "paused_apps"
    private const val KEY_NOT_NEEDED = "not_needed_apps"
    private const val CHANNEL = "bank_guard"

    private val NEVER_ASK = setOf(
        "com.samsung.android.spay",
        "com.google.android.apps.walletnfcrel",
    )
    /**
     * Any word counts on an exact token match, but a substring match needs a word of four or more
     * letters, so "pay" matches only a whole token.
     */
    private val FINANCE_WORDS = listOf(
        "bank", "banking", "finance", "financial", "", "pay", "wallet", "credit",
        "money", "invest", "trading", "trade", "broker", "crypto", "card",
        "loan", "cash",
    )

    const val ACTION_PAUSE = "io.github.brivirio.flipfix.action.PAUSE_FOR_APP"
    const val ACTION_NOT_NEEDED = "io.github.brivirio.flipfix.action.NOT_NEEDED"
    const val EXTRA_PACKAGE = "package"

    // ask at most once per app per screen-on
    private val askedThisScreenOn = mutableSetOf<String>()

    fun onScreenOff() = askedThisScreenOn.clear()

    fun pausedApps(context: Context): Set<String> =
        prefs(context).getStringSet(KEY_PAUSED, emptySet())!!.toSet()

    /**
     * Both stored answers are cleared, but askedThisScreenOn still holds until the next
     * screen-off.
     */
    fun forgetAll(context: Context) =
        prefs(context).edit().remove(KEY_PAUSED).remove(KEY_NOT_NEEDED).apply()

    // replaces the whole set of paused apps
    fun setPausedApps(context: Context, packages: Set<String>) {
        prefs(context).edit().putStringSet(KEY_PAUSED, packages).apply()
        Log.i(TAG, "bank guard: paused apps set to $packages")
    }

    /** handles a package that came up on the cover screen */
    fun onAppOpenedOnCover(context: Context, pkg: String) {
        // A paused app is suspended even if it is also in NEVER_ASK or the not-needed set, and the
        // per-screen-on limit never applies to it.
        if (pkg in pausedApps(context)) {
            suspendFor(context, pkg)
            return
        }
        if (pkg in NEVER_ASK || pkg in notNeeded(context)) return
        if (pkg in askedThisScreenOn) return
        if (!looksFinancial(context, pkg)) return

        // The app is marked before ask(), so it is not asked again this screen-on even if ask()
        // returns early because notifications are off.
        askedThisScreenOn += pkg
        ask(context, pkg)
    }

    fun suspendFor(context: Context, pkg: String) {
        CoverState.suspendedFor = pkg
        AccessibilityToggle.set(context, false, "paused for $pkg")
    }

    /**
     * Falls back to the package name if the lookup throws, such as for a package that is not
     * installed.
     */
    fun label(context: Context, pkg: String) = runCatching {
        val pm = context.packageManager
        pm.getApplicationLabel(pm.getApplicationInfo(pkg, 0)).toString()
    }.getOrDefault(pkg)

    private fun looksFinancial(ctx: Context, pkg: String): Boolean {
        // Example: "com.example.mybank" labelled "My Bank" gives tokens com, example, mybank, my
        // and bank; "mybank" contains "bank", so the app looks financial.
        val tokens = (pkg.lowercase().split('.') + label(ctx, pkg).lowercase().split(' '))
            .filter { it.isNotBlank() }
        return tokens.any { tok -> FINANCE_WORDS.any { it == tok || (it.length >= 4 && tok.contains(it)) } }
    }

    private fun ask(ctx: Context, pkg: String) {
        val nm = ctx.getSystemService(NotificationManager::class.java)
        if (!nm.areNotificationsEnabled()) {
            Log.w(TAG, "cannot ask about $pkg: notifications not allowed for FlipFix")
            return
        }
        nm.createNotificationChannel(
            NotificationChannel(CHANNEL, "Banking apps", NotificationManager.IMPORTANCE_HIGH)
                .apply { description = "Asks whether FlipFix should pause itself while a banking app is open" }
        )
        val name = label(ctx, pkg)

        val notification = Notification.Builder(ctx, CHANNEL)
            .setSmallIcon(R.drawable.ic_flipfix)
            .setContentTitle("Looks like you opened $name")
            .setContentText("Pause FlipFix while it's open? Banking apps may refuse to run otherwise.")
            .setAutoCancel(true)
            .addAction(
                Notification.Action.Builder(
                    null, "Pause for this app", action(ctx, ACTION_PAUSE, pkg)
                ).build()
            )
            .addAction(
                Notification.Action.Builder(
                    null, "Not needed", action(ctx, ACTION_NOT_NEEDED, pkg)
                ).build()
            )
            .build()

        // The package hash is the notification id, so answer() can cancel it and a repeat ask for
        // the same app replaces the earlier one.
        nm.notify(pkg.hashCode(), notification)
        Log.i(TAG, "asked about $pkg ($name)")
    }

    /**
     * The request code includes the package because extras do not tell PendingIntents apart;
     * without it, FLAG_UPDATE_CURRENT would give every app's button the latest package.
     */
    private fun action(ctx: Context, action: String, pkg: String): PendingIntent =
        PendingIntent.getBroadcast(
            ctx,
            (action + pkg).hashCode(),
            Intent(ctx, BankGuardReceiver::class.java)
                .setAction(action)
                .putExtra(EXTRA_PACKAGE, pkg),
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
        )

    internal fun answer(context: Context, action: String, pkg: String) {
        // Any action other than ACTION_PAUSE is stored as not needed.
        val key = if (action == ACTION_PAUSE) KEY_PAUSED else KEY_NOT_NEEDED
        val p = prefs(context)
        // A new set is built with + instead of changing the set from getStringSet, which
        // SharedPreferences forbids modifying.
        p.edit()
            .putStringSet(key, p.getStringSet(key, emptySet())!! + pkg)
            .apply()

        context.getSystemService(NotificationManager::class.java).cancel(pkg.hashCode())
        Log.i(TAG, "bank guard: $pkg -> ${if (action == ACTION_PAUSE) "pause" else "not needed"}")

        if (action == ACTION_PAUSE) suspendFor(context, pkg)
    }

    private fun notNeeded(ctx: Context) = prefs(ctx).getStringSet(KEY_NOT_NEEDED, emptySet())!!

    private fun prefs(ctx: Context) = ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
}
