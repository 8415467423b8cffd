/*
 * Turns the toggle events of a DiPlayActivity into saved settings and follow-up actions. Each
 * handler first writes its value with apply() into one of two preference files, xcertplay_airplay
 * or diplay_byd_outputs, and then calls back into the activity. Depending on the toggle, it then
 * runs an ADB access check, offers a reconnect, requests a location permission or reconnects for
 * the cluster map. The handler keeps no state of its own; everything lives in the activity and its
 * preferences.
 */
package com.evvelin.xcertplay

import android.content.Context
import android.content.pm.PackageManager
import android.widget.LinearLayout
import com.qipay.R
import com.evvelin.xcertplay.compat.checkSelfPermissionCompat

// Callbacks bound to a DiPlayActivity: they add the intro labels to a card and react
// to the activity's toggle switches, saving each new value and asking for a reconnect
// or a permission check where needed.
internal class DiPlayToggleHandler(private val activity: DiPlayActivity) {

    fun addTitleLabel(parent: LinearLayout) {
        parent.addView(activity.label(activity.getString(R.string.an_independent_carplay_receiver_for_android_head_units_wir), 17, Glass.current.text, false))
    }

    fun addSubtitleLabel(parent: LinearLayout) {
        // The subtitle string is formatted with the version returned by activity.shownVersion().
        parent.addView(activity.label(activity.getString(R.string.receiver_based_on_xcertplay_licensed_under_gpl_3_0_diplay, activity.shownVersion()), 16, Glass.current.muted, false))
    }

    fun onLocationReportingChanged(enabled: Boolean) {
        activity.getSharedPreferences("xcertplay_airplay", Context.MODE_PRIVATE).edit().putBoolean("location_reporting_enabled", enabled).apply()
        // Without fine location the reconnect is not offered on this path.
        if (enabled && activity.checkSelfPermissionCompat(android.Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            // The request asks for both fine and coarse location through the activity's launcher,
            // so the reconnect is not offered on this call.
            activity.locationPermission.launch(arrayOf(android.Manifest.permission.ACCESS_FINE_LOCATION, android.Manifest.permission.ACCESS_COARSE_LOCATION))
        } else {
            activity.offerReconnect("location reporting")
        }
    }

    /**
     * Turning this off only saves the value; no check and no reconnect follow.
     */
    fun onClusterStreamPauseChanged(enabled: Boolean) {
        activity.getSharedPreferences("diplay_byd_outputs", Context.MODE_PRIVATE).edit().putBoolean("cluster_stream_pause", enabled).apply()
        if (enabled) {
            activity.checkAdbAccess(true, false)
        }
    }

    /**
     * When on, this passes whether a CarPlay background session exists and offers no reconnect;
     * when off, it offers a reconnect instead.
     */
    fun onBatteryToIphoneChanged(enabled: Boolean) {
        activity.getSharedPreferences("diplay_byd_outputs", Context.MODE_PRIVATE).edit().putBoolean("battery_to_iphone", enabled).apply()
        if (enabled) {
            activity.checkAdbAccess(true, CarPlayBackgroundSession.hasSession())
        } else {
            activity.offerReconnect("car battery for the iPhone")
        }
    }

    fun onWheelSpeedChanged(enabled: Boolean) {
        activity.getSharedPreferences("diplay_byd_outputs", Context.MODE_PRIVATE).edit().putBoolean("wheel_speed_to_iphone", enabled).apply()
        if (enabled) {
            activity.checkAdbAccess(true, false)
        }
        // A reconnect is offered for both on and off, and after the ADB check when the toggle is
        // on; video while parked follows the same pattern.
        activity.offerReconnect("wheel speed for tunnels")
    }

    fun onVideoWhileParkedChanged(enabled: Boolean) {
        activity.getSharedPreferences("diplay_byd_outputs", Context.MODE_PRIVATE).edit().putBoolean("video_while_parked", enabled).apply()
        if (enabled) {
            activity.checkAdbAccess(true, false)
        }
        activity.offerReconnect("video while parked")
    }

    fun onClusterMapChanged(enabled: Boolean) {
        activity.getSharedPreferences("xcertplay_airplay", Context.MODE_PRIVATE).edit().putBoolean("cluster_map_enabled", enabled).apply()
        // The reconnect runs on every change without an offer. The value is saved first, and
        // apply() updates the in-memory preferences at once.
        activity.reconnectForClusterMap()
    }
}
