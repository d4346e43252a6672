package io.github.brivirio.flipfix

import android.app.Activity
import android.app.NotificationManager
import android.content.ComponentName
import android.content.Intent
import android.content.res.ColorStateList
import android.graphics.drawable.GradientDrawable
import android.graphics.drawable.RippleDrawable
import android.os.Bundle
import android.provider.Settings
import android.util.TypedValue
import android.view.Gravity
import android.view.View
import android.widget.Button
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.Switch
import android.widget.TextView

/**
 * The launcher screen, built in code: FlipFix and the Wallet handle on or off, whether FlipFix
 * has the access it needs, and the apps it is paused for.
 */
class SettingsActivity : Activity() {

    private lateinit var list: LinearLayout

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        list = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(dp(16), dp(8), dp(16), dp(24))
        }
        setContentView(ScrollView(this).apply { addView(list) })
    }

    // Access may have been granted in the system's screens meanwhile.
    override fun onResume() {
        super.onResume()
        build()
    }

    private fun build() {
        list.removeAllViews()
        card(
            switch("FlipFix", "The face on the cover screen", CoverState.isEnabled(this)) { on ->
                CoverState.setEnabled(this, on)
                // As the tile does: off also turns accessibility off and closes the face.
                if (!on) {
                    AccessibilityToggle.set(this, false, "switched off in settings")
                    CoverState.finishCover()
                }
            },
            if (WalletQuickPay.isAvailable(this)) {
                switch("Wallet handle", "A bar at the bottom-left of the locked cover opens Wallet", CoverState.walletHandleOn(this)) {
                    CoverState.setWalletHandleOn(this, it)
                }
            } else null,
        )

        header("Access")
        val listener = ComponentName(this, FlipNotificationListener::class.java)
        card(
            access(
                "Notification access",
                "Icons and media on the face, and when the cover is lit",
                getSystemService(NotificationManager::class.java).isNotificationListenerAccessGranted(listener),
                Intent(Settings.ACTION_NOTIFICATION_LISTENER_SETTINGS),
            ),
            access(
                "Secure settings",
                "Lets FlipFix switch its accessibility service. Grant it from a computer: adb shell pm grant " +
                    "$packageName android.permission.WRITE_SECURE_SETTINGS",
                AccessibilityToggle.canToggle(this),
                Intent(Settings.ACTION_ACCESSIBILITY_SETTINGS),
            ),
        )

        header("Paused for")
        val paused = BankGuard.pausedApps(this)
        if (paused.isEmpty()) {
            card(text("No apps", "FlipFix pauses itself for apps you choose from its banking-app notification"))
            return
        }
        card(*paused.sortedBy { BankGuard.label(this, it) }.map { pkg ->
            row(text(BankGuard.label(this, pkg), pkg), Button(this).apply {
                text = "Remove"
                setTextColor(getColor(R.color.ff_danger))
                setOnClickListener {
                    BankGuard.setPausedApps(this@SettingsActivity, BankGuard.pausedApps(this@SettingsActivity) - pkg)
                    build()
                }
            })
        }.toTypedArray())
        list.addView(Button(this).apply {
            text = "Forget all"
            setTextColor(getColor(R.color.ff_danger))
            setOnClickListener {
                BankGuard.forgetAll(this@SettingsActivity)
                build()
            }
        })
    }

    private fun header(title: String) = list.addView(TextView(this).apply {
        text = title
        setTextColor(getColor(R.color.ff_accent))
        setTextSize(TypedValue.COMPLEX_UNIT_SP, 14f)
        setPadding(dp(4), dp(20), dp(4), dp(8))
    })

    // Rows on a rounded card, with dividers between them.
    private fun card(vararg rows: View?) {
        val card = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            background = GradientDrawable().apply {
                setColor(getColor(R.color.ff_card))
                cornerRadius = dp(16).toFloat()
            }
            clipToOutline = true
        }
        rows.filterNotNull().forEachIndexed { i, row ->
            if (i > 0) card.addView(View(this).apply { setBackgroundColor(getColor(R.color.ff_divider)) },
                LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 1))
            card.addView(row)
        }
        list.addView(card)
    }

    private fun text(title: String, detail: String) = LinearLayout(this).apply {
        orientation = LinearLayout.VERTICAL
        addView(TextView(context).apply {
            text = title
            setTextColor(getColor(R.color.ff_text))
            setTextSize(TypedValue.COMPLEX_UNIT_SP, 17f)
        })
        addView(TextView(context).apply {
            text = detail
            setTextColor(getColor(R.color.ff_text_secondary))
            setTextSize(TypedValue.COMPLEX_UNIT_SP, 13f)
        })
        setPadding(dp(16), dp(14), dp(16), dp(14))
    }

    // [middle] takes the width the others leave.
    private fun row(middle: View, end: View, start: View? = null) = LinearLayout(this).apply {
        gravity = Gravity.CENTER_VERTICAL
        setPaddingRelative(if (start != null) dp(16) else 0, 0, dp(12), 0)
        start?.let { addView(it) }
        addView(middle, LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f))
        addView(end)
    }

    private fun switch(title: String, detail: String, on: Boolean, changed: (Boolean) -> Unit) = row(
        text(title, detail),
        Switch(this).apply {
            contentDescription = title
            isChecked = on
            setOnCheckedChangeListener { _, checked -> changed(checked) }
        },
    )

    // A status row: granted or needed, and a chevron to the system screen that grants it.
    private fun access(title: String, detail: String, granted: Boolean, screen: Intent) = row(
        text(title, detail),
        icon(R.drawable.ic_chevron, "open"),
        icon(if (granted) R.drawable.ic_status_ok else R.drawable.ic_status_needed, if (granted) "granted" else "needed"),
    ).apply {
        background = RippleDrawable(ColorStateList.valueOf(getColor(R.color.ff_ripple)), null, null)
        setOnClickListener { startActivity(screen) }
    }

    private fun icon(res: Int, description: String) = ImageView(this).apply {
        setImageResource(res)
        contentDescription = description
        minimumWidth = dp(24)
        minimumHeight = dp(24)
    }

    private fun dp(v: Int) = (v * resources.displayMetrics.density).toInt()
}
