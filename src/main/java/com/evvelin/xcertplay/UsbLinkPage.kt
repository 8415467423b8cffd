/*
 * Builds the USB receiver help page in code: a title, the numbered USB_BT steps with their hints,
 * a closing hint, and a back button that finishes the activity. The body scrolls while the title
 * and button stay in place.
 */
package com.evvelin.xcertplay

import android.content.Context
import android.os.Bundle
import android.widget.LinearLayout
import android.widget.ScrollView
import androidx.activity.ComponentActivity
import com.qipay.R

/** How to connect a USB Bluetooth receiver: the receiver's connection steps with their hints, in order. */
class UsbLinkPage : ComponentActivity() {
    override fun attachBaseContext(newBase: Context) {
        super.attachBaseContext(CarDisplay.wrap(newBase))
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        val dark = Appearance.isDark(this)
        // The theme and Glass palette are chosen before super.onCreate and before Glass.backdrop
        // or Glass.current are read below.
        setTheme(Appearance.activityTheme(dark))
        Glass.use(dark)
        super.onCreate(savedInstanceState)
        val dp = resources.displayMetrics.density
        val root = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            background = Glass.backdrop()
            setPadding((24 * dp).toInt(), (20 * dp).toInt(), (24 * dp).toInt(), (12 * dp).toInt())
        }
        root.addView(DiagnosticPanels.text(this, getString(R.string.bt273_fix_how), 24f, Glass.current.text))
        val body = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL }
        // Numbering uses the index within the filtered list, so USB steps read 1, 2, 3 with no
        // gaps left by other routes.
        ConnectionSteps.WIRELESS.filter { it.route == ConnectionSteps.Route.USB_BT }.forEachIndexed { i, step ->
            body.addView(DiagnosticPanels.text(this, "${i + 1}. " + getString(step.label), 18f, Glass.current.text).apply {
                setPadding(0, (12 * dp).toInt(), 0, 0)
            })
            body.addView(DiagnosticPanels.text(this, getString(step.hint), 15f, Glass.current.muted))
        }
        body.addView(DiagnosticPanels.text(this, getString(R.string.usb_bt_default_hint), 15f, Glass.current.muted).apply {
            setPadding(0, (16 * dp).toInt(), 0, 0)
        })
        // Width MATCH_PARENT, zero height and weight 1 give the scroll view only the height left
        // after the title and button, so the back button stays on screen.
        root.addView(ScrollView(this).apply { addView(body) }, LinearLayout.LayoutParams(-1, 0, 1f))
        root.addView(DiagnosticPanels.button(this, DiagnosticPanels.Action(getString(R.string.back), true) { finish() }))
        setContentView(root)
        CarDisplay.textDirection(window.decorView)
    }
}
