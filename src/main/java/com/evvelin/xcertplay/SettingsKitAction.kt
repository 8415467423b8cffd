/*
 * Runs one of fifteen settings actions picked by classId. Most actions change shared state held in
 * HotspotSettingsPage or ExternalBluetoothSettingsPage and then call kit.render() so the page redraws from
 * that state. The actions cover hotspot drafts and saves, the USB Bluetooth receiver's name and
 * restarts, system settings pages, and a confirmation dialog for a new car Wi-Fi connection. Input
 * is checked before anything is stored. A failed check is written into the shared state and shown
 * by the following render.
 */
package com.evvelin.xcertplay

import android.content.Intent
import android.net.Uri
import android.provider.Settings
import android.util.Log
import com.qipay.R
import com.evvelin.xcertplay.network.RenbeDorHotspotName
import com.evvelin.xcertplay.usbbt.UsbBtSettings

/**
 * Button actions of the settings page built on [kit].
 *
 * @param classId Selects which of the bundled actions [invoke] runs.
 */
class SettingsKitAction(
  private val kit: SettingsKit,
  private val classId: Int,
) : () -> Unit {
  override fun invoke() {
    when (classId) {
    0 -> run {
      // Flips the flag, so each tap toggles visibility before the redraw.
      HotspotSettingsPage.passwordShown = !HotspotSettingsPage.passwordShown
      kit.render()
    }
    1 -> run {
      kit.activity.showReceiverHelp()
    }
    2 -> run {
      kit.activity.showReceiverHelp()
    }
    3 -> run {
      ExternalBluetoothSettingsPage.switchOn(kit)
    }
    4 -> run {
      kit.activity.openSettingsPage(SystemSettingsShortcuts.Page.BLUETOOTH)
    }

    5 -> run {
      ExternalBluetoothSettingsPage.restart(kit)
    }
    6 -> run {
      Log.i("xcertplay-boot", "usb bt receiver: the person replugged it; opening again")
      // The flag is cleared before restart is called, so that call does not see it as set.
      ExternalBluetoothSettingsPage.restartTried = false
      ExternalBluetoothSettingsPage.restart(kit)
    }
    7 -> run {
      val activity = kit.activity
      // A null draft counts as empty, and trimming makes an all-space name such as "   " blank, so
      // it fails below.
      val name = (ExternalBluetoothSettingsPage.draftName ?: "").trim()
      // A blank name is rejected here before anything is saved
      val failure = if (name.isBlank()) {
        ExternalBluetoothSettingsPage.Failure(R.string.hs273_fail_save, "BT-05-NAME")
      } else {
        null
      }
      if (failure != null) {
        // The failure is kept on the page state and the render shows it; nothing is written to
        // preferences.
        ExternalBluetoothSettingsPage.failure = failure
        kit.render()
        return@run
      }
      // commit() writes synchronously, so the name is stored before the draft, toast and redraw
      // below.
      UsbBtSettings.prefs(activity).edit().putString("name", name).commit()
      // The draft now holds the trimmed name, so the field shows exactly what was saved.
      ExternalBluetoothSettingsPage.draftName = name
      ExternalBluetoothSettingsPage.failure = null
      activity.toast(activity.getString(R.string.hs273_done_save))
      kit.render()
      // The saved name is passed on to the receiver in the background
      ExternalBluetoothSettingsPage.background("settings-usb-bt-rename") {
        ExternalBluetoothSettingsPage.rename(name)
      }
    }
    8 -> run {
      val context = kit.activity
      // If no activity can handle the intent, the exception is caught and a toast is shown instead
      // of crashing.
      runCatching {
        context.startActivity(
          Intent(
            Settings.ACTION_MANAGE_WRITE_SETTINGS,
            Uri.parse("package:${context.packageName}"),
          ),
        )
      }.onFailure {
        context.toast(context.getString(R.string.open_this_setting_from_your_car_s_settings_app))
      }
      // Makes the run block yield Unit rather than the Result from runCatching.
      Unit
    }
    9 -> run {
      kit.render()
    }
    10 -> run {
      HotspotSettingsPage.start(kit, HotspotSettingsPage.Kind.OFF, discardFailedDrafts = false)
    }
    11 -> run {
      HotspotSettingsPage.start(kit, HotspotSettingsPage.Kind.SAVE, discardFailedDrafts = false)
    }
    12 -> run {
      HotspotSettingsPage.showPassword = !HotspotSettingsPage.showPassword
      kit.render()
    }
    13 -> run {
      // The new password replaces the draft and is made visible, so the user can read what was
      // generated.
      HotspotSettingsPage.draftPassword = RenbeDorHotspotName.generatePassword()
      HotspotSettingsPage.showPassword = true
      HotspotSettingsPage.dropStaleResult()
      kit.render()
    }
    14 -> run {
      // Ignore the tap while a hotspot change is still running
      if (HotspotSettingsPage.running != null) return@run

      val name = (HotspotSettingsPage.draftName ?: "").trim()
      val password = HotspotSettingsPage.draftPassword ?: ""
      // Name: not blank, at most 32 UTF-8 bytes, no NUL; password: 8..63 chars, no NUL
      val failure =
        when {
          // The limit is in bytes, not characters: eleven 3-byte UTF-8 characters make 33 bytes
          // and are rejected.
          name.isBlank() || name.toByteArray(Charsets.UTF_8).size > 32 ||
            '\u0000' in name -> "HS-03-NAME"
          // A 7-character or 64-character password fails; 8 and 63 pass.
          password.length !in 8..63 || '\u0000' in password -> "HS-02-PW"
          else -> null
        }
      if (failure != null) {
        // A failed SAVE result carries the failure code, and reveal is set so the render shows it.
        HotspotSettingsPage.result = HotspotSettingsPage.Result(
          false,
          HotspotSettingsPage.Kind.SAVE,
          failure,
          false,
        )
        HotspotSettingsPage.reveal = true
        kit.render()
        return@run
      }
      // Ask first when CarPlay currently runs over the hotspot
      if (HotspotSettingsPage.carPlayUsesHotspot()) {
        // The empty callback changes nothing; the other starts the same SAVE as the else branch.
        HotspotSettingsPage.confirmCarPlay(
          kit,
          {},
          { HotspotSettingsPage.start(kit, HotspotSettingsPage.Kind.SAVE, discardFailedDrafts = false) },
        )
      } else {
        HotspotSettingsPage.start(kit, HotspotSettingsPage.Kind.SAVE, discardFailedDrafts = false)
      }
    }
    else -> run {
      val context = kit.activity
      // The session note is appended only while a background session exists; otherwise an empty
      // string is added.
      val session =
        if (CarPlayBackgroundSession.hasSession()) {
          "\n" + context.getString(R.string.car_wifi_new_body_session)
        } else {
          ""
        }
      context.tallButtons(
        Appearance.dialog(context)
          .setTitle(context.getString(R.string.car_wifi_new_title))
          .setMessage(context.getString(R.string.car_wifi_new_body) + session)
          .setPositiveButton(context.getString(R.string.car_wifi_new_confirm)) { d, which ->
            CarPlayBackgroundSession.disarm()
            // The background session is disarmed before the new password is asked for (the
            // listener's last branch, any id from 20 up).
            DiPlayActivityClickListener(context, 20).onClick(d, which)
          }
          .setNegativeButton(context.getString(R.string.cancel), null)
          .show(),
      )
    }
    }
  }

}
