/*
 * Runs one of many user-facing actions on a DiPlayActivity, chosen by an integer id fixed at
 * construction. Each branch works inside activity.run, so bare calls such as openSettingsPage,
 * connect or render go to that activity. The branches open system settings pages, reset the Wi-Fi
 * Direct group, start diagnostic exports, build help and hotspot-credential dialogs, trigger
 * reconnects, and reset cluster marker offsets. Branch 15 reads the "xcertplay_airplay"
 * preferences and the else branch writes them. Every branch but 18 ends in Unit; branch 18 yields
 * whatever Ipv6RouteRepair.openAdb returns.
 */
package com.evvelin.xcertplay

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.net.wifi.p2p.WifiP2pManager
import android.os.SystemClock
import android.provider.Settings
import android.text.InputType
import android.text.method.HideReturnsTransformationMethod
import android.text.method.PasswordTransformationMethod
import android.view.inputmethod.EditorInfo
import android.widget.CheckBox
import android.widget.EditText
import android.widget.ScrollView
import androidx.core.view.ViewCompat
import com.qipay.R
import com.evvelin.xcertplay.airplay.CarPlayClusterDisplay
import com.evvelin.xcertplay.compat.closeCompat
import com.evvelin.xcertplay.compat.systemService
import com.evvelin.xcertplay.network.Ipv6RouteRepair
import com.evvelin.xcertplay.usbbt.UsbBtSettings

/**
 * classId picks the branch each time invoke runs, so one instance always does the same thing; any
 * id outside 0 to 28, negatives included, falls to the else branch.
 */
class DiPlayActivityLambda46(val activity: DiPlayActivity, val classId: Int) : Function0<Any?> {
  override fun invoke(): Any? = when (classId) {
      0 -> {
        activity.run {
            // A null manager counts as no Wi-Fi Direct support: only a status message is shown,
            // and no channel is opened.
            val manager = systemService(this, WifiP2pManager::class.java)
            if (manager == null) {
                SettingsKit.showStatus(getString(R.string.this_head_unit_does_not_support_wi_fi_direct), this)
            } else {
                // The channel uses the main looper, so the group-info callback below runs on the
                // main thread; no disconnect listener is given.
                val channel = manager.initialize(this, mainLooper, null)
                try {
                    // An existing group is removed first; then the group is polled until it is gone
                    // (then connect) or the 5 s deadline passes.
                    manager.requestGroupInfo(channel) { group ->
                        if (group != null) manager.removeGroup(channel, null)
                        // The deadline uses elapsedRealtime, so wall-clock changes do not affect
                        // it; a call at 120000 ms gives a deadline of 125000 ms. The poller also
                        // gets the first group result directly, which can still be non-null
                        // because removeGroup was only just requested.
                        DiPlayWirelessGroupResetPoller(SystemClock.elapsedRealtime() + 5_000L, channel, manager, this)
                            .onGroupInfoAvailable(group)
                    }
                } catch (_: SecurityException) {
                    // A SecurityException means the group request was refused, so the channel
                    // opened above is closed before the permission help is shown.
                    channel.closeCompat()
                    permissionHelp(
                        getString(R.string.wireless_permissions),
                        getString(
                            R.string.allow_nearby_devices_and_on_older_android_versions_locatio,
                        ),
                        null,
                    )
                }
            }
        }
        Unit
    }
      1 -> {
        activity.run {
            openSettingsPage(SystemSettingsShortcuts.Page.APP_INFO)
        }
        Unit
    }
      2 -> {
        activity.run {
            openSettingsPage(SystemSettingsShortcuts.Page.SOUND)
        }
        Unit
    }
      3 -> {
        activity.run {
            openSettingsPage(SystemSettingsShortcuts.Page.DEVELOPER)
        }
        Unit
    }
      4 -> {
        activity.run {
            val vendor = AutostartSettings.vendorIntent(this)
           // vendorIntent can return null; the app-details screen for this package is then used
           // instead, with NEW_TASK added.
           openSystem(
                vendor
                    ?: Intent(
                        Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                        Uri.parse("package:$packageName"),
                    ).addFlags(
                        Intent.FLAG_ACTIVITY_NEW_TASK,
                    ),
            )
        }
        Unit
    }
      5 -> {
        activity.run {
             // tallButtons gets the dialog that show() returns. Save and the on-screen view go to
             // click listeners 16 and 17, and Cancel has no listener.
             tallButtons(
                Appearance.dialog(this)
                    .setTitle(getString(R.string.save_diagnostic_report))
                    .setMessage(getString(R.string.diag_save_body))
                    .setPositiveButton(
                        getString(R.string.save),
                        DiPlayActivityClickListener(this, 16),
                    ).setNeutralButton(
                        getString(R.string.diag_view_on_screen),
                        DiPlayActivityClickListener(this, 17),
                    ).setNegativeButton(getString(R.string.cancel), null)
                    .show(),
            )
        }
        Unit
    }
      6 -> {
        activity.run {
            // Each export takes a tag and two callbacks; branches 7 and 21 pass the same tag and
            // callback ids.
            runDiagnosticExport(
                "renbedor-diag-view",
                DiPlayActivityCallback(this, 19),
                DiPlayActivityCallback(this, 20),
            )
        }
        Unit
    }
      7 -> {
        activity.run {
            runDiagnosticExport(
                "renbedor-diag-http",
                DiPlayActivityCallback(this, 21),
                DiPlayActivityCallback(this, 22),
            )
        }
        Unit
    }
      8 -> {
        // The report file name is computed once, before the export starts, and passed to the USB
        // writer.
        val fileName = DiPlayActivity.reportFileName()
        activity.run {
            runDiagnosticExport(
                "renbedor-diag-usb",
                DiagnosticUsbExportWriter(fileName, 1, this),
                DiPlayActivityCallback(this, 23),
            )
        }
        Unit
    }
      9 -> {
        activity.run {
            // The USB Bluetooth message and Pair button need both checks to pass; && skips the
            // adapter check when externalBtOn() is false.
            val paired = externalBtOn() && usbBluetoothAdapterPresent()
            Appearance.dialog(this)
                .setTitle(getString(R.string.wireless_connection_help))
                .setMessage(
                    if (paired) {
                        getString(R.string.usb_bt_ready, UsbBtSettings.name(this))
                    } else {
                        getString(R.string.pair_your_iphone_with_the_car_s_bluetooth_keep_wi_fi_on_an)
                    },
                ).apply {
                    // Pair is added only in the paired case, while Got it and the Wi-Fi reset
                    // button (listener 19) always appear.
                    if (paired) {
                        setNegativeButton(
                            getString(R.string.wl_pair),
                            DiPlayActivityClickListener(activity, 18),
                        )
                    }
                }.setPositiveButton(getString(R.string.got_it), null)
                .setNeutralButton(
                    getString(R.string.reset_carplay_wi_fi),
                    DiPlayActivityClickListener(activity, 19),
                ).show()
        }
        Unit
    }
      10 -> {
        activity.run {
            // xor true flips the flag (false becomes true, true becomes false), and render() then
            // redraws with the new value.
            systemShortcutsOpen = systemShortcutsOpen xor true
           render()
        }
        Unit
    }
      11 -> {
        activity.run {
            openSettingsPage(SystemSettingsShortcuts.Page.SETTINGS)
        }
        Unit
    }
      12 -> {
        activity.run {
            openSettingsPage(SystemSettingsShortcuts.Page.WIFI)
        }
        Unit
    }
      13 -> {
        activity.run {
            openSettingsPage(SystemSettingsShortcuts.Page.TETHER)
        }
        Unit
    }
      14 -> {
        activity.run {
            openCarWifiSettings()
        }
        Unit
    }
      15 -> {
        activity.run {
            // The retry callback is created first so it can be handed to the dialog's show
            // listener below.
            val retry = CarHotspotDetailsSaveCallback(8, this)
            val body = column()
            body.setPadding(
                dp(24), dp(12), dp(24), dp(
                    12,
                ),
            )
            body.addView(
                label(
                    getString(
                        R.string.copy_these_from_the_car_s_hotspot_settings_use_5_ghz_if_av,
                    ),
                    16,
                    Glass.current.muted,
                    false,
                ),
            )
            val ssid =
                EditText(activity).apply {
                    hint = getString(R.string.hotspot_name)
                    // The password comes straight from the preferences; orEmpty turns a missing
                    // value into an empty field.
                    setText(storedSsid())
                    setSingleLine()
                }
            val psk =
                EditText(activity).apply {
                    hint = getString(R.string.hotspot_password)
                    setText(
                        getSharedPreferences("xcertplay_airplay", Context.MODE_PRIVATE)
                            .getString("manual_hotspot_passphrase", null)
                            .orEmpty(),
                    )
                    setSingleLine()
                    // The password variation masks the text until the checkbox below reveals it.
                    inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_PASSWORD
                }
            // NO_EXTRACT_UI keeps the keyboard from switching to full-screen text editing, so the
            // dialog stays visible.
            ssid.imeOptions = EditorInfo.IME_ACTION_NEXT or EditorInfo.IME_FLAG_NO_EXTRACT_UI
            psk.imeOptions = EditorInfo.IME_ACTION_DONE or EditorInfo.IME_FLAG_NO_EXTRACT_UI
            // Next moves focus to the password field and returns true to consume the action; any
            // other action returns false and keeps its default handling.
            ssid.setOnEditorActionListener { _, action, _ ->
                if (action ==
                    EditorInfo.IME_ACTION_NEXT
                ) {
                    psk.requestFocus()
                    true
                } else {
                    false
                }
            }
            // Only Done returns true, and then the keyboard is hidden through the helper.
            psk.setOnEditorActionListener { _, action, _ ->
                (action == EditorInfo.IME_ACTION_DONE).also { if (it) DiPlayActivity.askHotspotCredentialsHideKeyboard(ssid, psk, activity) }
            }
            body.addView(ssid)
            body.addView(psk)
            body.addView(
                CheckBox(activity).apply {
                    text = getString(R.string.show_password)
                    // Swapping the transformation method shows or masks the password, and
                    // setSelection puts the cursor back at the end of the text.
                    setOnCheckedChangeListener { _, shown ->
                        psk.transformationMethod =
                            if (shown) {
                                HideReturnsTransformationMethod.getInstance()
                            } else {
                                PasswordTransformationMethod.getInstance()
                            }
                        psk.setSelection(psk.length())
                    }
                },
            )
            // The error label starts empty. The polite live region makes accessibility services
            // read new error text without interrupting speech.
            val error =
                label("", 14, Glass.current.warning, false).apply {
                    ViewCompat.setAccessibilityLiveRegion(this, ViewCompat.ACCESSIBILITY_LIVE_REGION_POLITE)
                }
            body.addView(error)
            // Save and Hide keyboard get no listener here, while Cancel gets
            // DiPlayDialogButtonListener with both fields. The dialog is created rather than shown
            // so the show listener can be set first.
            val dialog =
                Appearance.dialog(this)
                    .setTitle(getString(R.string.car_hotspot_details))
                    .setView(
                        ScrollView(this).apply {
                            addView(body)
                        },
                    ).setPositiveButton(getString(R.string.save_details), null)
                    .setNegativeButton(getString(R.string.cancel), DiPlayDialogButtonListener(psk, ssid, activity))
                    .setNeutralButton(getString(R.string.hide_keyboard), null)
                    .create()
            // The show listener receives the dialog, both fields, the error label and the retry
            // callback, and it runs when the dialog first appears.
            dialog.setOnShowListener(CarHotspotDetailsShowListener(dialog, psk, ssid, error, retry, activity))

            dialog.show()
            // Layout direction is applied after show(), once the dialog window exists.
            Appearance.followAppDirection(dialog)
        }
        Unit
    }
      16 -> {
        activity.run {
            openCarClientWifiSettings()
        }
        Unit
    }
      17 -> {
        activity.run {
            installStaged("install now, CarPlay stopped")
        }
        Unit
    }
      18 -> {
        activity.run {
            // This branch has no trailing Unit, so invoke returns the value of this call.
            Ipv6RouteRepair.openAdb(this, false, 5555)
        }
    }
      19 -> {
        activity.run {
            openCarWifiSettings()
        }
        Unit
    }
      20 -> {
        activity.run {
            openCarClientWifiSettings()
        }
        Unit
    }
      21 -> {
        activity.run {
            runDiagnosticExport(
                "renbedor-diag-http",
                DiPlayActivityCallback(this, 21),
                DiPlayActivityCallback(this, 22),
            )
        }
        Unit
    }
      22 -> {
        activity.run {
            connect(true, false)
        }
        Unit
    }
      23 -> {
        activity.run {
            // Navigation goes to home before the retry action runs.
            go("home")
            onRowAction(ConnectionUi.RowAction.RETRY)
        }
        Unit
    }
      24 -> {
        activity.run {
            startWheelWizard(null)
        }
        Unit
    }
      25 -> {
        activity.run {
            go("settings")
        }
        Unit
    }
      26 -> {
        activity.run {
            connect(false, false)
        }
        Unit
    }
      27 -> {
        // This branch calls the activity directly instead of inside run.
        activity.requestWriteSettingsIfNeeded()

        Unit
    }
      28 -> {
        activity.run {
            openCarWifiSettings()
        }
        Unit
    }
      else -> {
        // coerceIn clamps 0 into the allowed step range: with a range of -3..3 it stays 0, and
        // with 2..10 it becomes 2. An empty range would throw.
        activity.getSharedPreferences(
              "xcertplay_airplay",
              Context.MODE_PRIVATE,
          ).edit()
              .putInt(
                  "cluster_marker_horizontal_step",
                  0.coerceIn(CarPlayClusterDisplay.horizontalSteps),
              ).apply()
          // The vertical step is reset the same way, in its own edit.
          activity.getSharedPreferences(
              "xcertplay_airplay",
              Context.MODE_PRIVATE,
          ).edit()
              .putInt(
                  "cluster_marker_vertical_step",
                  0.coerceIn(CarPlayClusterDisplay.verticalSteps),
              ).apply()
        // apply() updates the in-memory preferences at once, so render and the reconnect that
        // follow see both reset steps when they read them in this process.
        activity.render()
          activity.reconnectForClusterMap()
          Unit
      }
    }
}
