/*
 * Runs one of four bodies chosen by classId, reading its three untyped captures with casts that
 * must match that id. With id 0 it saves the cluster-map switch, may remember a cluster candidate,
 * and reconnects. With id 1 it tries a screen rotation behind a ten-second keep-or-revert dialog.
 * With id 2 it applies a Wi-Fi link picked from a list and may close a parked group. Any other id
 * builds a MicrophoneUplink. The secondary constructor puts the activity first and the list
 * second, which is the order branch 2 reads them in.
 */
package com.evvelin.xcertplay

import android.app.AlertDialog
import android.content.Context
import android.util.Log
import com.qipay.R
import com.evvelin.xcertplay.airplay.MicrophoneConfig
import com.evvelin.xcertplay.media.AndroidMediaSink
import com.evvelin.xcertplay.media.MicrophoneTuning.Settings
import com.evvelin.xcertplay.media.MicrophoneUplink
import com.evvelin.xcertplay.network.ExternalWifiManager
import com.evvelin.xcertplay.network.WirelessGroupKeeper
import com.evvelin.xcertplay.orchestration.ManualHotspotBand
import com.evvelin.xcertplay.orchestration.WirelessHotspotMode

/**
 * [classId] selects which body [invoke] runs.
 */
class DiPlayActivityLambda107(
    private val capture0: Any?,
    private val capture1: Any?,
    private val capture2: Any?,
    private val classId: Int,
) : Function1<Any?, Any?> {
    /** Captures for the Wi-Fi link chooser: list, activity, current mode. */
    constructor(list: List<WirelessHotspotMode?>, activity: DiPlayActivity, mode: WirelessHotspotMode) :
        this(activity, list, mode, 2)
    /**
     * Branches 0 to 2 return Unit and the last branch returns a MicrophoneUplink; value is a
     * Boolean for branch 0, a list index for branches 1 and 2, and unused in the last branch.
     */
    override fun invoke(value: Any?): Any? {
        when (classId) {
            0 -> {
                val activity = capture0 as DiPlayActivity
                // Choice and candidate may both be null.
                val choice = capture1 as GenericClusterDisplay.Choice?
                val candidate = capture2 as GenericClusterDisplay.Candidate?
                val on = value as Boolean
                // The switch is stored whatever the other captures hold.
                activity.getSharedPreferences("xcertplay_airplay", Context.MODE_PRIVATE).edit()
                    .putBoolean("cluster_map_enabled", on).apply()
                // The candidate is stored only when the switch turns on, no choice exists and a
                // candidate does; turning the switch off leaves any stored candidate untouched.
                if (on && choice == null && candidate != null) {
                    // Falls back to the activity itself when applicationContext is null.
                    val context: Context = activity.applicationContext ?: activity
                    context.getSharedPreferences("free_auto_cluster_display", Context.MODE_PRIVATE).edit()
                        .putString("name", candidate.name)
                        .putInt("width", candidate.width)
                        .putInt("height", candidate.height)
                        .apply()
                }
                // The placeholder check and the reconnect run for both on and off.
                GenericClusterPlaceholder.ensure(activity)
                activity.reconnectForClusterMap()
                return Unit
            }
            1 -> {
                val activity = capture0 as DiPlayActivity
                val choices = capture1 as Array<ScreenRotation.Choice>
                val saved = capture2 as ScreenRotation.Choice
                val which = value as Int
                // An index outside the array throws here, before anything changes.
                val choice = choices[which]
                // The trial is only held in memory; the choice reaches preferences only when
                // decide(true) runs.
                ScreenRotation.trial = choice
                CarDisplay.landscapeOnPortraitPhone(activity)
                Log.i("xcertplay-boot", "screen rotation: trying ${choice.key} (saved ${saved.key})")
                // One-element holders let the local functions and the Runnable share the remaining
                // seconds and the dialog.
                val seconds = intArrayOf(10)
                val dialogRef = arrayOfNulls<AlertDialog>(1)
                // lateinit because tick posts itself and decide removes it, so both refer to it
                // before it is assigned.
                lateinit var tick: Runnable
                // Removing the pending tick first means a button press stops the countdown, so a
                // late tick cannot revert a kept choice.
                fun decide(keep: Boolean) {
                    activity.handler.removeCallbacks(tick)
                    dialogRef[0]?.dismiss()
                    if (keep) {
                        activity.getSharedPreferences("diplay", Context.MODE_PRIVATE).edit()
                            .putString(ScreenRotation.PREF_ROTATION, choice.key).apply()
                        Log.i("xcertplay-boot", "screen rotation: kept ${choice.key}")
                    } else {
                        ScreenRotation.trial = null
                        CarDisplay.landscapeOnPortraitPhone(activity)
                        Log.i("xcertplay-boot", "screen rotation: reverted to ${saved.key}")
                    }
                    activity.render()
                }
                // Formats the countdown text with the seconds still left.
                fun message() = activity.getString(R.string.screen_rotation_keep_countdown, seconds[0])
                // Counts down once a second and reverts when the time is up.
                tick = Runnable {
                    // Seconds start at 10 and drop once per tick: the first tick shows 9, and the
                    // tenth reaches 0 and reverts, about ten seconds after the dialog opens.
                    seconds[0]--
                    dialogRef[0]?.let { if (it.isShowing) it.setMessage(message()) }
                    if (seconds[0] <= 0) decide(keep = false) else activity.handler.postDelayed(tick, 1000)
                }
                // setCancelable(false) leaves the two buttons and the countdown as the only ways
                // to close the dialog.
                dialogRef[0] = Appearance.dialog(activity)
                    .setTitle(activity.getString(R.string.screen_rotation_keep_title))
                    .setMessage(message())
                    .setPositiveButton(activity.getString(R.string.screen_rotation_keep)) { _, _ -> decide(true) }
                    .setNegativeButton(activity.getString(R.string.screen_rotation_revert)) { _, _ -> decide(false) }
                    .setCancelable(false)
                    .create()
                dialogRef[0]!!.show()
                Appearance.followAppDirection(dialogRef[0]!!)
                // The activity keeps a reference to the open dialog.
                activity.rotationDialog = dialogRef[0]
                // The first tick is scheduled only after the dialog is shown.
                activity.handler.postDelayed(tick, 1000)
                return Unit
            }
            2 -> {
                val list = capture1 as List<WirelessHotspotMode?>
                val activity = capture0 as DiPlayActivity
                val current = capture2 as WirelessHotspotMode
                val which = value as Int
                val prefs = activity.getSharedPreferences("xcertplay_airplay", Context.MODE_PRIVATE)
                // A null entry in the list stands for automatic selection.
                when (val chosen = list[which]) {
                    null -> {
                        // Automatic mode only sets the flag and redraws; no link is applied in
                        // this branch.
                        activity.pendingCarHotspotSetup = false
                        prefs.edit().putBoolean("wireless_hotspot_auto_select", true).apply()
                        activity.render()
                    }
                    WirelessHotspotMode.MANUAL -> {
                        prefs.edit().putBoolean("wireless_hotspot_auto_select", false).apply()
                        // When the system's hotspot details sync, the band is reset to AUTO, the
                        // channel is saved and the manual link is applied; otherwise only the mode
                        // name is written and the user is told what is missing.
                        if (AirPlayPersistence.syncManualHotspotFromSystem(activity)) {
                            activity.pendingCarHotspotSetup = false
                            AirPlayPersistence.saveManualHotspotBand(activity, ManualHotspotBand.AUTO)
                            AirPlayPersistence.saveManualHotspotChannel(activity)
                            activity.applyWirelessLink(WirelessHotspotMode.MANUAL)
                        } else {
                            // Mode is saved, but the car's hotspot name and password are still missing.
                            activity.pendingCarHotspotSetup = true
                            prefs.edit().putString("wireless_hotspot_mode", WirelessHotspotMode.MANUAL.name).apply()
                            activity.toast(activity.getString(R.string.save_the_name_and_password_from_the_car_s_hotspot_settings))
                        }
                    }
                    WirelessHotspotMode.EXTERNAL_WIFI -> {
                        prefs.edit().putBoolean("wireless_hotspot_auto_select", false).apply()
                        activity.pendingCarHotspotSetup = false
                        // The link is applied before the current network is read.
                        activity.applyWirelessLink(WirelessHotspotMode.EXTERNAL_WIFI)
                        // No joined network skips the password lookup and the password prompt.
                        val ssid = ExternalWifiManager.current(activity)?.ssid
                        if (ssid != null) {
                            val saved = activity.getSharedPreferences("xcertplay_external_wifi", Context.MODE_PRIVATE)
                                .getString(ssid, null)
                            // Ask only when no password is stored for this network yet.
                            if (saved.isNullOrEmpty()) activity.askExternalWifiPassword(ssid)
                        }
                    }
                    else -> {
                        prefs.edit().putBoolean("wireless_hotspot_auto_select", false).apply()
                        activity.pendingCarHotspotSetup = false
                        activity.applyWirelessLink(chosen)
                        // LOCAL_ONLY_HOTSPOT also asks for the write-settings permission when
                        // needed.
                        if (chosen == WirelessHotspotMode.LOCAL_ONLY_HOTSPOT) {
                            activity.requestWriteSettingsIfNeeded()
                        }
                    }
                }
                // The check below compares against the link the activity now shows, not the raw
                // choice.
                val after = activity.shownWifiLink()
                // A parked group is closed only when leaving WIFI_P2P while no background CarPlay
                // session exists.
                if (current == WirelessHotspotMode.WIFI_P2P &&
                    after != WirelessHotspotMode.WIFI_P2P &&
                    !CarPlayBackgroundSession.hasSession()
                ) {
                    WirelessGroupKeeper.shared.closeParked("Wi-Fi link changed in settings")
                }
                // auto is logged as true exactly when index 0 was picked.
                Log.i("xcertplay-boot", "settings Wi-Fi link: ${current.name} -> ${after.name} (auto=${which == 0})")
                activity.render()
                // A reconnect is offered after every choice, automatic included.
                activity.offerReconnect("Wi-Fi link")
                return Unit
            }
            else -> {
                // Reached for any classId other than 0, 1 and 2.
                val config = capture0 as MicrophoneConfig
                val settings = capture1 as Settings
                val sink = capture2 as AndroidMediaSink
                return MicrophoneUplink(config, settings, sink.audioReport)
            }
        }
    }
}
