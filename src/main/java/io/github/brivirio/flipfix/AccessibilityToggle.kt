/*
 * Turns this app's CoverAccessibilityService on or off by rewriting the colon-separated list of
 * enabled services in secure settings, which needs WRITE_SECURE_SETTINGS. set() returns early if
 * isEnabled() already matches, then checks the permission, and only then rewrites the list.
 */
package io.github.brivirio.flipfix

import android.Manifest
import android.content.ComponentName
import android.content.Context
import android.content.pm.PackageManager
import android.provider.Settings
import android.util.Log
import io.github.brivirio.flipfix.CoverState.TAG

object AccessibilityToggle {

    fun canToggle(context: Context): Boolean =
        context.checkSelfPermission(Manifest.permission.WRITE_SECURE_SETTINGS) ==
            PackageManager.PERMISSION_GRANTED

    fun isEnabled(context: Context): Boolean {
        val me = component(context)
        // Compares parsed ComponentNames, not raw strings, so short and full class-name forms of
        // the same service both match.
        return enabledServices(context).any { ComponentName.unflattenFromString(it) == me }
    }

    // true iff accessibility now matches `enabled` (toggling, or already there)
    fun set(context: Context, enabled: Boolean, reason: String): Boolean {
        if (isEnabled(context) == enabled) return true
        if (!canToggle(context)) {
            Log.w(TAG, "cannot switch accessibility ($reason): WRITE_SECURE_SETTINGS not granted")
            return false
        }

        val me = component(context)
        // Every entry for this service is dropped before it is re-added once, so enabling never
        // duplicates it and disabling removes all copies, while other services keep their order.
        var services = enabledServices(context).filter { ComponentName.unflattenFromString(it) != me }
        if (enabled) services = services + me.flattenToString()

        val resolver = context.contentResolver
        Settings.Secure.putString(
            resolver,
            Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES,
            services.joinToString(":")
        )
        if (enabled) {
            Settings.Secure.putInt(resolver, Settings.Secure.ACCESSIBILITY_ENABLED, 1)
        }
        Log.i(TAG, "accessibility service ${if (enabled) "" else "OFF"} ($reason)")
        return true
    }

    private fun component(ctx: Context) = ComponentName(ctx, CoverAccessibilityService::class.java)

    /**
     * A missing setting gives an empty list, and blank pieces from empty input or stray colons are
     * dropped.
     */
    private fun enabledServices(ctx: Context): List<String> =
        (Settings.Secure.getString(ctx.contentResolver, Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES)
            ?: "")
            .split(':')
            .filter { it.isNotBlank() }
}
