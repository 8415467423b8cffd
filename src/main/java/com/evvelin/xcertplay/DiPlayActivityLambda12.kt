/*
 * Runs one of about thirty UI actions for DiPlayActivity, picked by the integer id given at
 * construction, so each instance acts as a no-argument callback. Most branches pass straight to an
 * activity method, such as render, choosePhone, onCard or onRowAction. A few build their own
 * dialogs: the usage-access setup with its copyable adb command, the wheel-key clear confirmation,
 * the rotation picker, the iPhone switcher and the update-install prompt. The branches share state
 * only through activity fields, SharedPreferences and the BluetoothRoute counters. Id 29 matches
 * no branch, so it reaches the fallback that opens Bluetooth settings.
 */
package com.evvelin.xcertplay

import android.app.AlertDialog
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.graphics.Typeface
import android.util.Log
import android.view.ViewGroup
import android.widget.Button
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.Toast

import com.qipay.R

import java.io.File

// Click and state handlers that DiPlayActivity hands out as plain functions.
// [classId] selects which one runs; 20 returns whether the Wi-Fi card shows its
// password, all others return Unit.
class DiPlayActivityLambda12(private val activity: DiPlayActivity, private val classId: Int) : Function0<Any> {

    /**
     * The when is a statement, so every branch falls through to the final return of Unit. Only
     * branch 20 returns early with a value.
     */
    override fun invoke(): Any {
        when (classId) {
            0 -> {
                // The stored dialog reference is cleared first, so the activity no longer holds
                // the acknowledged notice.
                activity.firstRunNoticeDialog = null
                Log.i("xcertplay-boot", "first-run notice acknowledged; start-up carries on (held=${activity.startupHeldByNotice})")
                // Start-up resumes here only when the notice held it back. The flag is cleared
                // before resuming, so a second acknowledgement does nothing more.
                if (activity.startupHeldByNotice) {
                    activity.startupHeldByNotice = false
                    // When startFirstLaunchSetupOnce returns true, auto-connect is only marked as
                    // pending for later. Otherwise it runs at once.
                    if (activity.startFirstLaunchSetupOnce())
                        activity.pendingAutoConnectAtBoot = true
                    else
                        activity.runPendingAutoConnect()
                }
            }
            1 -> {
                // The command includes this app's own package name, so what the user copies grants
                // usage access to exactly this app.
                val command =
                    "adb shell appops set ${activity.packageName} GET_USAGE_STATS allow"
                val body = activity.column().apply {
                    setPadding(activity.dpToPx(24), activity.dpToPx(12), activity.dpToPx(24), activity.dpToPx(12))
                    addView(activity.label(activity.getString(R.string.one_time_setup_on_this_car), 20, Glass.current.text, true))
                    addView(activity.label(activity.getString(R.string.usage_access_lets_diplay_follow_the_instrument_theme_and_m), 15, Glass.current.muted, false))
                    addView(activity.label(activity.getString(R.string.s_1_connect_a_computer_with_adb_installed_to_the_car_using), 16, Glass.current.text, false))
                    // Using a monospace font and selectable text lets the command be read and
                    // selected by hand, as well as copied with the button below.
                    val cmdView = activity.label(command, 16, Glass.current.text, false).apply {
                        typeface = Typeface.MONOSPACE
                        setTextIsSelectable(true)
                        setPadding(0, activity.dpToPx(16), 0, activity.dpToPx(16))
                    }
                    addView(cmdView)
                    val copyRow = activity.button(activity.getString(R.string.copy_command), false) {
                        // If the clipboard service lookup returns null, the tap copies nothing and
                        // shows no message.
                        activity.getSystemService(Context.CLIPBOARD_SERVICE)?.let { svc ->
                            (svc as ClipboardManager).setPrimaryClip(ClipData.newPlainText("adb command", command))
                        }
                    }
                    addView(copyRow, activity.matchButton(0))
                    addView(activity.label(activity.getString(R.string.cluster_adb_multi_device, activity.packageName), 14, Glass.current.muted, false))
                    addView(activity.label(activity.getString(R.string.s_3_tap_check_and_enable_below_this_enables_the_cluster_ma), 16, Glass.current.text, false))
                }
                // The status line reflects access at the moment the dialog is built. The positive
                // button's handler updates it later.
                val statusView =
                    activity.label(activity.getString(if (DiLink51ClusterMonitor.hasAccess(activity)) R.string.permission_enabled_ready else R.string.permission_not_enabled), 16, Glass.current.text, false)
                body.addView(statusView)
                // The positive button gets a null listener here and a real one in the show
                // listener. AlertDialog closes the dialog after a button's own listener runs, but
                // a click listener set with getButton after show keeps it open, so the user can
                // check again.
                val dlg = Appearance.dialog(activity)
                    .setTitle(activity.getString(R.string.automatic_cluster_map_setup))
                    .setView(ScrollView(activity).apply { addView(body) })
                    .setNegativeButton(activity.getString(R.string.close), null)
                    .setPositiveButton(activity.getString(R.string.check_and_enable), null)
                    .create()
                dlg.setOnShowListener {
                    dlg.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener {
                        // Access is read before ensureAccess runs, so the message can tell an
                        // already-granted permission from one just granted.
                        val alreadyEnabled = DiLink51ClusterMonitor.hasAccess(activity)
                        val changed = DiLink51ClusterMonitor.ensureAccess(activity)
                        val msg = when {
                            alreadyEnabled -> R.string.permission_already_enabled
                            changed -> R.string.permission_enabled_toast
                            else -> R.string.permission_not_enabled
                        }
                        // The result is checked again rather than trusting the return value of
                        // ensureAccess. Example: not enabled before, changed true and hasAccess
                        // now true gives finished true, the permission_enabled_toast message and
                        // the button text enabled_check_again.
                        val finished = alreadyEnabled || DiLink51ClusterMonitor.hasAccess(activity)
                        (it as? Button)?.text = activity.getString(if (finished) R.string.enabled_check_again else R.string.check_and_enable)
                        statusView.text = activity.getString(if (finished) R.string.permission_enabled_ready else R.string.permission_not_enabled)
                        // A success uses a normal toast. Any other outcome goes through
                        // Appearance.tallToast.
                        if (finished)
                            Toast.makeText(activity, msg, Toast.LENGTH_SHORT).show()
                        else
                            Appearance.tallToast(activity, activity.getString(msg), Toast.LENGTH_SHORT)
                    }
                }
                dlg.show()
                // Called after show, when the dialog window exists.
                Appearance.followAppDirection(dlg)
            }
            2 -> {
                activity.applyAndReconnect("cluster screen")
            }
            3 -> {
                activity.startActivity(Intent(activity, HeadUnitCheckActivity::class.java))
            }
            4 -> {
                activity.startWheelWizard(null)
            }
            5 -> {
                // Key roles are cleared only from the positive button; Cancel leaves them
                // unchanged.
                Appearance.dialog(activity)
                    .setTitle(activity.getString(R.string.wheel_keys_clear_all))
                    .setMessage(activity.getString(R.string.wheel_keys_only_after_learning))
                    .setPositiveButton(activity.getString(R.string.wheel_keys_clear_all)) { _, _ ->
                        DiLink51ClusterMonitor.clearAllKeyRoles(activity)
                        Toast.makeText(activity,
                            R.string.wheel_keys_cleared_toast, Toast.LENGTH_LONG).show()
                        // After clearing, the activity is asked to offer a reconnect tagged "wheel
                        // keys".
                        activity.offerReconnect("wheel keys")
                    }
                    .setNegativeButton(activity.getString(R.string.cancel), null)
                    .show()
            }
            6 -> {
                activity.brandLogoPicker.launch(Intent(activity, CarBrandPickerActivity::class.java))
            }
            7 -> {
                runCatching { activity.iconImagePicker.launch("image/*") }
                    .onFailure { Toast.makeText(activity, activity.getString(R.string.no_image_picker), Toast.LENGTH_LONG).show() }
            }
            8 -> {
                // Resets the custom icon by deleting the stored file and blanking the OEM label,
                // then redraws. delete just returns false when the file is absent.
                File(activity.filesDir, "airplay-icon.png").delete()
                AirPlayPersistence.saveOemLabel(activity, "")
                activity.render()
            }
            9 -> {
                activity.onCard(true)
            }
            10 -> {
                activity.onCard(false)
            }
            11 -> {
                activity.onRowAction(ConnectionUi.RowAction.CANCEL)
            }
            12 -> {
                activity.onRowAction(ConnectionUi.RowAction.STOP_RECONNECT)
            }
            13 -> {
                // The enum order sets the row indices, and the saved choice's index becomes the
                // initial selection.
                val rotChoices = ScreenRotation.Choice.values()
                val current = ScreenRotation.saved(activity)
                // The chosen index goes to DiPlayActivityLambda107 with id 1, together with the
                // choices and the previous value, and the screen is then re-rendered.
                ChoiceDialog.show(
                    activity,
                    activity.getString(R.string.screen_rotation),
                    rotChoices.map { choice ->
                        ChoiceOption(
                            activity.rotationLabel(choice),
                            activity.getString(when (choice) {
                                // This when lists every enum constant and has no else, so adding a
                                // Choice will not compile until it gets a help string here.
                                ScreenRotation.Choice.AUTO -> R.string.rot_help_auto
                                ScreenRotation.Choice.R0 -> R.string.rot_help_0
                                ScreenRotation.Choice.R90 -> R.string.rot_help_90
                                ScreenRotation.Choice.R180 -> R.string.rot_help_180
                                ScreenRotation.Choice.R270 -> R.string.rot_help_270
                            }),
                            true,
                        )
                    },
                    rotChoices.indexOf(current),
                    activity.getString(R.string.save),
                    activity.getString(R.string.cancel),
                ) { index ->
                    DiPlayActivityLambda107(activity, rotChoices, current, 1)(index)
                    activity.render()
                }
                // rotationDialog is set to null as soon as ChoiceDialog.show returns.
                activity.rotationDialog = null
            }
            14 -> {
                // Branches 14 and 15 write the same preference with opposite values. Branch 15
                // also clears pendingCarHotspotSetup. apply writes in the background.
                activity.getSharedPreferences("xcertplay_airplay", Context.MODE_PRIVATE)
                    .edit().putBoolean("wireless_hotspot_auto_select", false).apply()
                activity.render()
            }
            15 -> {
                activity.pendingCarHotspotSetup = false
                activity.getSharedPreferences("xcertplay_airplay", Context.MODE_PRIVATE)
                    .edit().putBoolean("wireless_hotspot_auto_select", true).apply()
                activity.render()
            }
            16 -> {
                activity.choosePhone()
            }
            17 -> {
                // Pairing over the dongle takes priority whenever external Bluetooth is on and a
                // USB adapter is present.
                if (activity.externalBtOn() && activity.usbBluetoothAdapterPresent()) {
                    activity.pairOverDongle("switchIphone")
                } else {
                    val phones = activity.pairedCarPlayIphones()
                    when {
                        // A null list and an empty list both fall back to the plain phone chooser.
                        phones == null ->
                            activity.choosePhone()
                        phones.isEmpty() ->
                            activity.choosePhone()
                        else -> {
                            // The saved address from the "diplay" preferences marks which row is
                            // the current phone.
                            val currentAddr = activity.getSharedPreferences("diplay",
                                Context.MODE_PRIVATE).getString("phone_address", null)
                            val lay = activity.column().apply {
                                setPadding(activity.dpToPx(24), activity.dpToPx(8), activity.dpToPx(24), activity.dpToPx(4))
                            }
                            lay.addView(activity.label(
                                activity.getString(if (phones.size == 1) R.string.switch_iphone_only_one
                                    else R.string.switch_iphone_hint), 14, Glass.current.muted, false).apply {
                                setPadding(0, 0, 0, activity.dpToPx(8))
                            })
                            // The row callbacks refer to the dialog before it is assigned. They
                            // can only run after it is created and shown, so the lateinit is set
                            // by then.
                            lateinit var dialog: AlertDialog
                            phones.forEach { d ->
                                val name = try { d.name } catch (_: Throwable) { null }
                                // A null or blank name becomes paired_device. Example: two phones
                                // named "iPhone" at addresses ending "AA:BB" and "CC:DD" get the
                                // rows "iPhone · AA:BB" and "iPhone · CC:DD".
                                val base = name?.ifBlank { null }
                                    ?: activity.getString(R.string.paired_device)
                                // Same-named phones get the tail of their address so the rows can be told apart.
                                val title = if (phones.count { (try { it.name } catch (_: Throwable) { null }) == name } > 1)
                                    "$base · ${d.address.takeLast(5)}" else base
                                val isCurrent = d.address == currentAddr
                                activity.valueRow(
                                    lay, title, activity.getString(if (isCurrent) R.string.switch_iphone_current
                                        else R.string.switch_iphone_connect),
                                ) {
                                    dialog.dismiss()
                                    // Tapping the current phone re-runs pairing through
                                    // DiPlayAction id 0. Any other phone is saved and paired under
                                    // its base name, without the address tail.
                                    if (isCurrent) DiPlayAction(0, activity, "pair-iphone")()
                                    else activity.savePhoneAndPair(d.address, base)
                                }
                            }
                            // With a single phone, a chip is added that closes the dialog and
                            // opens the system Bluetooth page.
                            if (phones.size == 1)
                                lay.addView(activity.chip(activity.getString(R.string.open_bluetooth)) {
                                    dialog.dismiss()
                                    // No branch matches id 29, so this call reaches the else
                                    // branch.
                                    DiPlayActivityLambda12(activity, 29)()
                                }, activity.dpToPx(46).let {
                                    LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, it).apply {
                                        topMargin = activity.dpToPx(12)
                                    }
                                })
                            // The dialog is created only after all rows exist, which fills the
                            // lateinit before show.
                            dialog = Appearance.dialog(activity)
                                .setTitle(activity.getString(R.string.switch_iphone))
                                .setView(ScrollView(activity).apply { addView(lay) })
                                .setNegativeButton(activity.getString(R.string.cancel), null)
                                .create()
                            dialog.show()
                            Appearance.followAppDirection(dialog)
                        }
                    }
                }
            }
            18 -> {
                activity.onCard(true)
            }
            19 -> {
                activity.onCard(false)
            }
            // The only branch that returns a value, a Boolean.
            20 -> return activity.wifiCardPasswordShown
            21 -> {
                // The flag is toggled and then refreshStatus is called so the card shows the new
                // state.
                activity.wifiCardPasswordShown = !activity.wifiCardPasswordShown
                activity.refreshStatus()
            }
            22 -> {
                activity.editUpdateSourceUrl()
            }
            23 -> {
                // While a CarPlay session is active, installing needs a confirmation. tallButtons
                // receives the already-shown dialog.
                if (CarPlayBackgroundSession.hasSession()) {
                    activity.tallButtons(Appearance.dialog(activity)
                        .setTitle(activity.getString(R.string.update_install_now_title))
                        .setMessage(activity.getString(R.string.update_install_now_body))
                        .setPositiveButton(activity.getString(R.string.update_install_now)) { _, _ -> activity.installStaged("the person tapped install now") }
                        .setNegativeButton(activity.getString(R.string.cancel), null)
                        .show())
                } else {
                    // No CarPlay session is running, so the update installs without asking.
                    activity.installStaged("the person tapped install now")
                }
            }
            24 -> {
                activity.choosePhone()
            }
            25 -> {
                activity.connect(true, false)
            }
            26 -> {
                activity.render()
            }
            27 -> {
                // Reset the attempt counter and the broken-until time before picking a phone again.
                BluetoothRoute.attemptsInWindow = 0
                BluetoothRoute.brokenUntilMs = 0L
                // The announced flag is reset together with the counter and the time.
                BluetoothRoute.announced = false
                activity.choosePhone()
            }
            28 -> {
                activity.startActivity(Intent(activity, HeadUnitCheckActivity::class.java))
            }
            else -> {
                // Reached by id 29 and by any id that no branch matches.
                activity.openSettingsPage(
                    SystemSettingsShortcuts.Page.BLUETOOTH,
                )
            }
        }
        // Every branch except 20 ends here.
        return Unit
    }
}
