package com.evvelin.xcertplay.orchestration

import android.app.Activity
import android.app.AlertDialog
import android.view.WindowManager
import com.evvelin.xcertplay.ConnectionProgress
import java.lang.ref.WeakReference

/** The Wi-Fi join code the iPhone camera reads, and the screen that shows it. */
object WifiCredentialQr {
    enum class Security { WPA, NOPASS }

    /** The open enlarged join-code dialog. */
    @Volatile
    var bigQr: WeakReference<AlertDialog>? = null

    /** The `WIFI:` text; `\ ; , : "` in the name and passphrase are escaped with a backslash. */
    fun payload(ssid: String, password: String, security: Security): String {
        val text = StringBuilder("WIFI:T:").append(if (security == Security.WPA) "WPA" else "nopass")
            .append(";S:").append(escape(ssid)).append(';')
        if (security == Security.WPA) text.append("P:").append(escape(password)).append(';')
        return text.append(';').toString()
    }

    /** Keeps the screen on while the join card is shown in the focused window, so a scan is not cut short. */
    fun focusChanged(activity: Activity, hasFocus: Boolean) {
        val window = activity.window ?: return
        if (hasFocus && ConnectionProgress.state.wifiCardShown) {
            window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        } else {
            window.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        }
    }

    private fun escape(text: String): String = text.replace(Regex("""([\\;,:"])"""), """\\$1""")
}
