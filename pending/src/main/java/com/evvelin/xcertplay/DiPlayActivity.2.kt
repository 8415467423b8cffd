package com.evvelin.xcertplay

import android.bluetooth.BluetoothAdapter
import android.content.Intent
import android.content.res.ColorStateList
import android.os.SystemClock
import android.util.Log
import android.view.Gravity
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import androidx.activity.ComponentActivity
import androidx.core.os.ConfigurationCompat
import androidx.core.view.ViewCompat
import com.qipay.R
import com.evvelin.xcertplay.compat.isDestroyedCompat
import com.evvelin.xcertplay.orchestration.UsbStartDecision
import java.lang.ref.WeakReference

class DiPlayActivity : ComponentActivity() {

    companion object {
        /** The screen that is up and active right now, or null. */
        @JvmField
        @Volatile
        var resumedScreen: WeakReference<DiPlayActivity>? = null
    }

    /**
     * Decides from the USB state whether to start wired (false), wireless (true) or nothing (null),
     * and journals the choice.
     */
    fun automaticStartFromUsb(source: String): Boolean? {
        val usb = ConfigurationCompat.read_2(this)
        val decision = ConfigurationCompat.decide(usb)
        // WIRED maps to false. Any other decision goes wireless only when carPlayIphoneToStart()
        // is true; takeIf turns its false into null, meaning start nothing.
        val useCarPlay = when (decision.start) {
            UsbStartDecision.Start.WIRED -> false
            else -> carPlayIphoneToStart().takeIf { it }
        }

        Log.i("xcertplay-boot", "auto-start (#271): ${ConfigurationCompat.journal(usb, decision, source)} " +
            "→ ${useCarPlay?.let { if (it) "wireless" else "wired" } ?: "nothing (no CarPlay iPhone to start wireless)"}")
        return useCarPlay
    }

    /** Small glass square with a tinted icon centered in it. */
    fun badge(iconRes: Int, baseDp: Int, iconDp: Int): FrameLayout {
        val frame = FrameLayout(this)
        val palette = Glass.DARK
        frame.backgroundCompat = Glass.panel(this, Glass.Kind.BADGE)
        ViewCompat.setImportantForAccessibility(frame, ViewCompat.IMPORTANT_FOR_ACCESSIBILITY_NO)

        val icon = ImageView(this)
        icon.setImageResource(iconRes)
        icon.imageTintCompat = ColorStateList.valueOf(Glass.current.badgeIcon)
        frame.addView(icon, FrameLayout.LayoutParams(dp(iconDp), dp(iconDp), Gravity.CENTER))
        // LinearLayout params, so the badge is sized for a LinearLayout parent. For example,
        // baseDp 40 gives a 40 dp square.
        frame.layoutParams = LinearLayout.LayoutParams(dp(baseDp), dp(baseDp))
        return frame
    }

    /**
     * Bluetooth was asked to turn on and did not. See [explainCarBluetoothCrash].
     */
    fun bluetoothDidNotStayOn(adapter: BluetoothAdapter, explain: Boolean) {
        // Still on its way is not the same as broken: only off or turning off counts as broken.
        val state = runCatching { adapter.state }.getOrDefault(BluetoothAdapter.STATE_OFF)

        // A state read that throws falls back to STATE_OFF, so an unreadable adapter also counts
        // as broken.
        if (state != BluetoothAdapter.STATE_OFF && state != BluetoothAdapter.STATE_TURNING_OFF) {
            Log.i("xcertplay-boot", "car Bluetooth still turning on after 10 s " +
                "(state=$state); not calling it broken")
            SettingsKit.showStatus(getString(R.string.turning_on_bluetooth), this)
        } else {
            // Treat Bluetooth as broken for the next two minutes.
            ConfigurationCompat.brokenUntilMs = SystemClock.elapsedRealtime() + 120000L
            explainCarBluetoothCrash(explain)
        }
    }

    /** Portrait layouts put their actions into a bottom bar; the car layout does not. */
    fun bottomActions(): Boolean {
        val configuration = resources.configuration
        // A square screen (height equal to width) counts as landscape, so it gets no bottom bar.
        return !carLayout() && configuration.screenHeightDp > configuration.screenWidthDp
    }

    /** Brings this screen to the front so a dialog can show, unless CarPlay covers it. */
    internal fun bringToFrontForDialog(reason: String) {
        // A screen that is finishing or destroyed is never brought forward.
        if (!isFinishing && !isDestroyedCompat()) {
            // Identity check: nothing to do when this very instance is already the resumed screen.
            if (resumedScreen?.get() !== this) {
                if (carPlayCoversHome()) {
                    Log.i("xcertplay-boot", "$reason: CarPlay is in front; the dialog waits for Free Auto's home")
                    return
                }
                Log.i("xcertplay-boot", "$reason: bringing Free Auto home forward so the dialog can show")
                try {
                    // SINGLE_TOP with REORDER_TO_FRONT moves an existing DiPlayActivity forward
                    // instead of stacking a new copy on top of it.
                    startActivity(
                        Intent(this, DiPlayActivity::class.java)
                            .putExtra("com.evvelin.xcertplay.extra.STAY", true)
                            .addFlags(
                                Intent.FLAG_ACTIVITY_SINGLE_TOP or
                                    Intent.FLAG_ACTIVITY_REORDER_TO_FRONT or
                                    Intent.FLAG_ACTIVITY_NO_ANIMATION
                            )
                    )
                    // Paired with FLAG_ACTIVITY_NO_ANIMATION so the move to the front shows no
                    // transition.
                    overridePendingTransition(0, 0)
                } catch (e: Throwable) {
                }
            }
        }
    }
}
