/*
 * Runnable that writes the result of an ADB access check into a status TextView and may then
 * trigger a reconnect so the car battery reading reaches the iPhone. It acts only while the view
 * is still the activity's adbStatus, the generation matches adbCheckGeneration and the activity is
 * neither finishing nor destroyed, so a result that arrives late is dropped. Text and colour both
 * follow status.state, and a null status is shown as a failed check.
 */
package com.evvelin.xcertplay

import android.widget.TextView
import com.qipay.R
import com.evvelin.xcertplay.compat.isDestroyedCompat
import com.evvelin.xcertplay.hud.BydAdbAccess
import com.evvelin.xcertplay.hud.BydClusterNaviMode
import com.evvelin.xcertplay.hud.BydOutputSettings
import kotlin.math.roundToInt

class DiPlayActivityAdbStatusAction(private val activity: DiPlayActivity, private val view: TextView, private val generation: Int, private val status: BydAdbAccess.Status?, private val applyBattery: Boolean) : Runnable {
    override fun run() {
        // Any result whose generation differs from the activity's current counter is ignored, so
        // an older check cannot overwrite a newer one's text.
        if (activity.adbStatus == view && generation == activity.adbCheckGeneration && !activity.isFinishing && !activity.isDestroyedCompat) {
            view.setTextColor(if (status?.state == BydAdbAccess.State.READY)
                Glass.current.muted else Glass.current.warning)
            view.text = when (status?.state) {
                BydAdbAccess.State.READY -> {
                    val parts = mutableListOf(activity.getString(R.string.adb_access_ready))
                    // The dashboard sentence is added only when a navi mode was read;
                    // dashboardShowsMap picks its wording, and the mode's own label is embedded in
                    // it.
                    status.dashboardMode?.let { mode ->
                        parts += activity.getString(
                            if (status.dashboardShowsMap) R.string.adb_dashboard_sends_map
                            else R.string.adb_dashboard_does_not_send_map,
                            activity.getString(when (mode) {
                                BydClusterNaviMode.OFF -> R.string.navi_mode_off
                                BydClusterNaviMode.TURN_ON_BY_NAVI -> R.string.navi_mode_turn_on_by_navi
                                BydClusterNaviMode.SMALL -> R.string.navi_mode_small
                                BydClusterNaviMode.FULL -> R.string.navi_mode_full
                            }),
                        )
                    }
                    val batteryPercent = status.batteryPercent
                    // With a reading, the percent is rounded (72.6 shows as 73) and a missing
                    // range shows as 0. Without one, the unreadable notice is added only when
                    // battery forwarding to the iPhone is on.
                    batteryPercent?.let { percent ->
                        parts += activity.getString(R.string.adb_battery_reading, percent.roundToInt(), status.rangeKm ?: 0)
                    } ?: activity.getString(R.string.adb_battery_unreadable).also {
                        if (BydOutputSettings.batteryToIphone(activity)) parts += it
                    }
                    val reconnect = activity.getString(R.string.adb_battery_reconnect)
                    // The reconnect hint needs forwarding on and a reading present, and the
                    // unreadable notice needs a missing reading, so the two are never added
                    // together.
                    if (BydOutputSettings.batteryToIphone(activity) && batteryPercent != null) parts += reconnect
                    parts.joinToString(" ")
                }
                BydAdbAccess.State.NOT_GRANTED -> activity.getString(R.string.adb_not_approved)
                BydAdbAccess.State.OFF_OR_USB_ONLY -> activity.getString(R.string.adb_off)
                BydAdbAccess.State.TLS_ONLY -> activity.getString(R.string.adb_pairing_only)
                null -> activity.getString(R.string.adb_check_failed)
            }
            // A reconnect happens only when the caller asked for it and a usable READY reading is
            // being forwarded; every other case only updates the text.
            if (applyBattery && BydOutputSettings.batteryToIphone(activity)
                && status?.state == BydAdbAccess.State.READY && status.batteryPercent != null
            ) {
                activity.applyAndReconnect("car battery for the iPhone")
            }
        }
    }
}
