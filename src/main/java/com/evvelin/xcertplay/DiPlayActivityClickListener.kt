/*
 * Handles a confirmation dialog's click by running the action fixed by the id given at
 * construction, not by which button was pressed. The actions stop the CarPlay session, open
 * Bluetooth, Wi-Fi or security settings, reconnect, record the vendor Bluetooth notice, clear
 * steering-wheel keys, export diagnostics, or ask for a new car Wi-Fi password. They work through
 * the owning activity's navigation state (page, backStack, settingsTab) and shared preference
 * files, and most end by re-rendering or showing a message.
 */
package com.evvelin.xcertplay

import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.net.wifi.p2p.WifiP2pManager
import android.os.Looper
import android.util.Log
import android.widget.Toast

import com.evvelin.xcertplay.network.WifiP2pGroupManager

import com.qipay.R
import com.evvelin.xcertplay.airplay.WheelAction
import com.evvelin.xcertplay.airplay.SteeringWheelKeys
import com.evvelin.xcertplay.compat.RealApi
import com.evvelin.xcertplay.network.RenbeDorHotspotName
import com.evvelin.xcertplay.network.WirelessGroupKeeper

/**
 * Ids 0 through 19 have their own branches; any other id falls through to the Wi-Fi password
 * renewal at the end.
 */
public class DiPlayActivityClickListener(private val activity: DiPlayActivity, private val actionId: Int) : DialogInterface.OnClickListener {
    public override fun onClick(dialog: DialogInterface, which: Int) {
        when (this.actionId) {
          0->{
            // Branches 0 and 12 both go through stopCarPlaySession with the same callback type,
            // differing only in reason text and selector (0 versus 17).
            activity.stopCarPlaySession("the person confirmed resetting CarPlay Wi-Fi", DiPlayActivityLambda46(
               activity,
              0
            )
            )
          }

          1->{
            SettingsKit.showStatus(activity.getString(R.string.setting_applies_next_connection), activity)
          }

          2->{
            // Branches 2 and 3 do the same thing: open Bluetooth settings with PAIR_IPHONE as the
            // step to resume on return.
            activity.openSystemFor(
              DiPlayActivity.ReturnStep.PAIR_IPHONE, Intent("android.settings.BLUETOOTH_SETTINGS")
            )
          }

          3->{
            activity.openSystemFor(
              DiPlayActivity.ReturnStep.PAIR_IPHONE, Intent("android.settings.BLUETOOTH_SETTINGS")
            )
          }

          4->{
            // The return step is set on the activity before opening Wi-Fi settings, because
            // openCarWifiSettings takes no step argument.
            activity.pendingReturnStep = DiPlayActivity.ReturnStep.HOTSPOT
            activity.openCarWifiSettings()
          }

          5->{
            activity.connect(true, false)
          }

          6->{
            activity.connect(false, false)
          }

          7->{
            // The acknowledgement is saved with apply, which writes in the background, before the
            // reconnect starts.
            activity.getSharedPreferences("diplay", Context.MODE_PRIVATE).edit().putBoolean("vendor_bluetooth_notice_acknowledged", true).apply()
            activity.connect(false, false)
          }

          8->{
            activity.getSharedPreferences("diplay", Context.MODE_PRIVATE).edit().putBoolean("vendor_bluetooth_notice_acknowledged", true).apply()
            val bluTitle = activity.getString(R.string.settings_bluetooth_title)
            // The current page goes onto the back stack only when it is not already settings, so
            // staying on settings adds no entry.
            if (activity.page != "settings") {
              activity.backStack.add(if (activity.page == "settings") "settings#" + activity.settingsTab else activity.page)
            }
            activity.page = "settings"
            // In car layout the settings content is built into a scratch column only to collect
            // its section list through sectionSink; the finally block clears the sink even if
            // building throws.
            if (activity.carLayout()) {
              val soak = activity.column()
              val sections = ArrayList<DiPlayActivity.SectionSpec>()
              activity.sectionSink = sections
              try {
                activity.settings(soak)
              } finally {
                activity.sectionSink = null
              }
              // Picks the tab of the first section titled like the Bluetooth heading; for sections
              // [General, Bluetooth, Audio] that is tab 1, and with no match it is tab 0.
              var bluTab = -1
              var i = 0
              for (spec in sections) {
                if (spec.title == bluTitle) {
                  bluTab = i
                  break
                }
                i++
              }
              activity.settingsTab = if (bluTab >= 0) bluTab else 0
              activity.settingsNavScroll = 0x3fffffff
            }
            activity.render()
            val testButton = activity.usbSelfTestButton
            // Posting runs after the render just requested; nothing is posted when there is no
            // self-test button.
            testButton?.post(SettingsKitViewRunnable(testButton, 2))
          }

          9->{
            activity.getSharedPreferences("diplay", Context.MODE_PRIVATE).edit().putBoolean("vendor_bluetooth_notice_acknowledged", true).apply()
          }

          10->{
            activity.openSystem(Intent("android.settings.BLUETOOTH_SETTINGS"))
          }

          11->{
            activity.pendingWireless = false
          }

          12->{
            activity.stopCarPlaySession("install the downloaded update now (the person confirmed)", DiPlayActivityLambda46(
               activity,
            17
            )
            )
          }

          13->{
            // Saves an empty key map, then drops the wizard-done flag and every per-action verdict
            // key, such as wheel_verdict_ plus each storageKey, in a single apply.
            SteeringWheelKeys.save(activity, emptyMap())
            val wheelPrefs = activity.getSharedPreferences("xcertplay_airplay", Context.MODE_PRIVATE).edit().remove("wheel_keys_wizard_done")
            for (wheelAction in WheelAction.entries) {
              wheelPrefs.remove("wheel_verdict_" + wheelAction.storageKey)
            }
            wheelPrefs.apply()
            Toast.makeText(activity, activity.getString(R.string.wheel_keys_cleared), Toast.LENGTH_SHORT).show()
            activity.render()
          }

          14->{
            val wantedAction = "android.settings.SECURITY_SETTINGS"
            // Any exception from starting the system page is caught and shown as a hint to use the
            // car's own settings app.
            runCatching {
              activity.startActivity(
                Intent(activity, SystemPageActivity::class.java).putExtra(
                  "com.evvelin.xcertplay.extra.SYSTEM_PAGE", Intent(
                    wantedAction
                  )
                ).addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION)
              )
            }.exceptionOrNull()
              ?.let {
                SettingsKit.showStatus(
                  activity.getString(R.string.open_this_setting_from_your_car_s_settings_app), activity
                )
              }
          }

          15->{
            activity.chooseReportDestination()
          }

          16->{
            // Only API levels 19 to 28 get the destination chooser; every other level exports
            // straight away with a null destination.
            if (RealApi.SDK_INT < 29 && RealApi.SDK_INT >= 19) {
              activity.chooseReportDestination()
            } else {
              activity.exportDiagnostics(null)
            }
          }

          17->{
            activity.runDiagnosticExport("renbedor-diag-view", DiPlayActivityCallback(
               activity,
            19
            ), DiPlayActivityCallback(
               activity,
            20
            ))
          }

          18->{
            activity.pairOverDongle("wirelessHelp")
          }

          19->{
            activity.confirmWirelessReset()
          }

          else->{
            val context = activity.applicationContext
            if (activity.systemHotspotChosen()) {
              // Under the hotspot-name lock, both stored passwords are removed and renewal is
              // marked pending; commit writes synchronously before the lock is released.
              synchronized(RenbeDorHotspotName.lock) { RenbeDorHotspotName.prefs(context).edit().remove("password").remove("chosen_password").putBoolean("password_renew_pending", true).commit()
                Unit
              }
            } else {
              (if (context.applicationContext != null) context.applicationContext else context).getSharedPreferences("free_auto_car_wifi", Context.MODE_PRIVATE).edit().putBoolean("renew_requested", true).commit()
            }
            // The parked Wi-Fi group is closed and renewal finished only when the system hotspot
            // is not in use and no background CarPlay session exists.
            if (!activity.systemHotspotChosen() && !CarPlayBackgroundSession.hasSession()) {
              WirelessGroupKeeper.shared.closeParked("a new Wi-Fi password was asked for")
              if (WifiP2pGroupManager.prefs(context).getBoolean("renew_requested", false)) {
                val netId = WifiP2pGroupManager.prefs(context).getInt("net_id", -1)
                // From Android 10 on, or when no network id was saved (the default is -1), renewal
                // is marked done without removing a group.
                if (RealApi.SDK_INT >= 29 || netId < 0) {
                  WifiP2pGroupManager.renewDone(context)
                } else {
                  // Below Android 10 the saved P2P group is removed before the renewal counts as done
                  val appContext = if (context.applicationContext != null) context.applicationContext else context
                  // Any exception or a null channel yields false, so renewDone is not called and
                  // the request stays pending.
                  val deleted = runCatching {
                    val manager = appContext.getSystemService("wifip2p") as WifiP2pManager
                    val channel = manager.initialize(appContext, Looper.getMainLooper(), null)
                    if (channel != null) WifiP2pGroupManager.deletePersistentGroup(manager, channel, netId) else false
                  }.getOrDefault(false)
                  if (deleted) {
                    WifiP2pGroupManager.renewDone(context)
                  }
                }
              }
            }
            // The message is logged and shown whichever storage path was taken.
            Log.i("xcertplay-boot", "new car Wi-Fi password asked for (session=${CarPlayBackgroundSession.hasSession()})")
            val doneText = activity.getString(R.string.car_wifi_new_done)
            activity.toast(doneText)
            activity.render()
          }

        }
    }
}
