package io.github.brivirio.flipfix

import android.app.ActivityOptions
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.util.Log

/**
 * Opens Samsung Wallet's quick-pay sheet on a given display, falling back to Wallet's launcher activity.
 */
object WalletQuickPay {
    const val PACKAGE = "com.samsung.android.spay"

    /** Marks the launch as a cover-screen swipe-up. */
    private const val EXTRA_COVER_SWIPE_UP = "extra_from_coverscreen_swipeup"

    private const val SHEET_LINK = "samsungwallet://simplepay/swipeup"

    /**
     * An uninstalled package throws and maps to false. An installed but disabled one also gives
     * false.
     */
    fun isAvailable(context: Context): Boolean =
        runCatching { context.packageManager.getApplicationInfo(PACKAGE, 0).enabled }
            .getOrDefault(false)

    /**
     * Whether the Wallet handle is wanted: the wallet-handle switch and the Wallet-on-cover setting are on,
     * and Wallet is installed and enabled.
     */
    fun handleWanted(context: Context): Boolean =
        CoverState.walletHandleOn(context) &&
            CoverState.walletOnCover(context) &&
            isAvailable(context)

    /**
     * Opens Wallet's quick-pay sheet on [displayId]; if that fails, opens Wallet's launcher activity there
     * instead. [reason] lands in the log.
     */
    fun open(context: Context, displayId: Int, reason: String) {
        // One options bundle serves both launches, so the fallback opens on the same display.
        val launchOptions = ActivityOptions.makeBasic().setLaunchDisplayId(displayId).toBundle()
        // NEW_TASK lets this start from a context that is not an activity, such as a service.
        val quickPay = Intent(Intent.ACTION_VIEW, Uri.parse(SHEET_LINK))
            .setPackage(PACKAGE)
            .putExtra(EXTRA_COVER_SWIPE_UP, true)
            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        try {
            context.startActivity(quickPay, launchOptions)
            Log.i("FlipFix", "opened Wallet's quick-pay sheet on display $displayId ($reason)")
            // Returning here means the launcher fallback runs only when the sheet could not start.
            return
        } catch (t: Throwable) {
            Log.w("FlipFix", "Wallet's quick-pay sheet didn't open ($reason), opening Wallet", t)
        }
        // The fallback carries no swipe-up extra. A null intent means no launcher activity was
        // found, and then nothing opens.
        val launch = context.packageManager.getLaunchIntentForPackage(PACKAGE)
        if (launch == null) {
            Log.w("FlipFix", "Samsung Wallet not installed")
            return
        }
        try {
            context.startActivity(launch.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK), launchOptions)
            Log.i("FlipFix", "opened Wallet on display $displayId ($reason)")
        } catch (t: Throwable) {
            Log.w("FlipFix", "could not open Wallet ($reason)", t)
        }
    }
}
