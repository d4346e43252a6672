package io.github.brivirio.flipfix

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

/** Receives the two actions of [BankGuard]'s notification and hands them to [BankGuard.answer]. */
class BankGuardReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        val action = intent.action ?: return
        val pkg = intent.getStringExtra(BankGuard.EXTRA_PACKAGE) ?: return
        BankGuard.answer(context, action, pkg)
    }
}
