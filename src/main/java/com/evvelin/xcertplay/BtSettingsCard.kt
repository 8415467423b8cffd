/*
 * Builds the Bluetooth section of the settings screen, top to bottom, into the given layout each
 * time the activity invokes it. It shows the car's own Bluetooth state, then the USB receiver: any
 * stored failure with its fix button, the receiver status, the enable switch, the device name, the
 * discoverable switch and one row per paired peer. Shared state lives in
 * ExternalBluetoothSettingsPage and UsbBtSession. Their callbacks call refresh, which uses the
 * remembered kit to draw the card again. Values the user is still editing, such as the draft name,
 * survive that redraw.
 */
package com.evvelin.xcertplay

import android.bluetooth.BluetoothDevice
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.provider.Settings
import android.view.Gravity
import android.view.ViewGroup
import android.widget.LinearLayout
import com.qipay.R
import com.evvelin.xcertplay.compat.RealApi
import com.evvelin.xcertplay.compat.bluetoothAdapterCompat
import com.evvelin.xcertplay.orchestration.WirelessBtRoute
import com.evvelin.xcertplay.orchestration.WirelessRouteMemory
import com.evvelin.xcertplay.usbbt.PreferencesLinkKeyStore
import com.evvelin.xcertplay.usbbt.UsbBtHost
import com.evvelin.xcertplay.usbbt.UsbBtSession
import com.evvelin.xcertplay.usbbt.UsbBtSettings
import java.lang.ref.WeakReference

/**
 * Fills the external Bluetooth card of the settings: the built-in route row, the
 * receiver status, the enable toggle, the name field, discoverability and the
 * list of paired devices.
 */
class BtSettingsCard(private val activity: DiPlayActivity) : (LinearLayout) -> Unit {

    /**
     * Rebuilds every row from current session and preference state. Buttons only start actions on
     * ExternalBluetoothSettingsPage, which later trigger a refresh and so a fresh call here.
     */
    override fun invoke(p: LinearLayout) {
        val kit = activity.settingsKit
        // Remember the shown kit so that session callbacks can refresh it.
        ExternalBluetoothSettingsPage.shown = WeakReference(kit)
        // The container takes focus before its children, so building the card does not hand focus
        // to a child such as the name field.
        p.isFocusableInTouchMode = true
        p.descendantFocusability = ViewGroup.FOCUS_BEFORE_DESCENDANTS
        // The flag keeps the session listener from being added again on each redraw. Without it,
        // every render would add one more listener, and a single session event would refresh the
        // page several times.
        if (!ExternalBluetoothSettingsPage.listening) {
            ExternalBluetoothSettingsPage.listening = true
            UsbBtSession.listeners.add { ExternalBluetoothSettingsPage.refresh() }
        }
        // This callback is assigned, not added, so repeated redraws leave only one permission
        // callback in place.
        UsbBtSession.permissionResult = { ExternalBluetoothSettingsPage.refresh() }
        with(kit) {
            val builtin = activity.getString(R.string.bt273_builtin_title)
            // The car's own Bluetooth counts as connected when the wireless session runs on the
            // remembered car route, or when the saved phone or an iPhone is bonded and connected.
            val builtinOn = runCatching {
                // All four checks must pass for this shortcut. An unset wireless_enabled
                // preference counts as true. Any connection on the USB receiver rules the shortcut
                // out.
                if (CarPlayBackgroundSession.hasSession()
                    && activity.getSharedPreferences("xcertplay_airplay", Context.MODE_PRIVATE).getBoolean("wireless_enabled", true)
                    && UsbBtSession.connectedAddresses().isEmpty()
                    && WirelessRouteMemory.remembered(activity)?.route == WirelessBtRoute.CAR_BLUETOOTH
                ) return@runCatching true
                val adapter = activity.bluetoothAdapterCompat()
                // With no adapter, or with Bluetooth switched off, the reflective checks below are
                // skipped.
                if (adapter == null || !adapter.isEnabled) return@runCatching false
                val phoneAddress = activity.getSharedPreferences("diplay", Context.MODE_PRIVATE).getString("phone_address", null)
                // A null bonded set becomes empty, so any() returns false.
                val bonded: Set<BluetoothDevice> = adapter.bondedDevices ?: emptySet()
                bonded.any { device ->
                    val name = runCatching { device.name }.getOrNull() ?: ""
                    (device.address == phoneAddress || name.contains("iPhone", ignoreCase = true))
                        && runCatching {
                            // The connected flag is read by reflection. If the call throws or
                            // returns something other than a Boolean, the result is null, and that
                            // device does not count. For example, the saved phone can be bonded,
                            // but if isConnected throws, the row still shows "not connected".
                            device.javaClass.getMethod("isConnected").invoke(device) as? Boolean
                        }.getOrNull() == true
                }
            }.getOrDefault(false)
            val builtinValue = activity.getString(if (builtinOn) R.string.bt273_builtin_connected else R.string.bt273_not_connected)
            // The route row has exactly one button, which opens the system Bluetooth settings, and
            // no highlight colour.
            p.actionRow(builtin, builtinValue, listOf(miniButton(activity.getString(R.string.bt273_open_system)) {
                activity.startActivity(Intent(Settings.ACTION_BLUETOOTH_SETTINGS))
            }), null)
            val title = activity.getString(R.string.bt_external_title)
            p.blockTitle(title)

            // Without USB host support, only a message is shown, and the receiver, name,
            // discoverable and paired sections are skipped entirely.
            if (!activity.packageManager.hasSystemFeature(PackageManager.FEATURE_USB_HOST)) {
                val msg = activity.getString(R.string.bt_no_usb_host)
                p.addView(activity.label(msg, 15, Glass.current.muted, false))
            } else {
                // A stored failure adds one row above the receiver row. Its code chooses the fix
                // button. BT-06 and BT-07 share receiverAction, and codes not listed get a row
                // without a button.
                ExternalBluetoothSettingsPage.failure?.let { f ->
                    val fix: Pair<String, () -> Unit>? = when (f.code) {
                        "BT-01-NODONGLE" -> activity.getString(R.string.bt273_fix_how) to {
                            activity.startActivity(Intent(activity, UsbLinkPage::class.java))
                        }
                        "BT-02-OFF" -> activity.getString(R.string.bt273_fix_on) to {
                            activity.startActivity(UsbBtSession.systemDialog())
                        }
                        "BT-03-NOPERM" -> activity.getString(R.string.bt273_fix_authorize) to {
                            ExternalBluetoothSettingsPage.askPermission(activity, kit)
                        }
                        "BT-05-NAME" -> activity.getString(R.string.bt273_fix_name_reset) to {
                            ExternalBluetoothSettingsPage.resetName(activity, kit)
                        }
                        "BT-07-KERNEL" -> ExternalBluetoothSettingsPage.receiverAction(kit)
                        "BT-06-SELFTEST" -> ExternalBluetoothSettingsPage.receiverAction(kit)
                        else -> null
                    }
                    // One line: numbered reason + QR tag, with the fix as its button.
                    val tag = SettingsKit.small(activity, f.code)
                    val block = p.actionRow(activity.getString(f.messageRes), tag,
                        listOfNotNull(fix?.let { miniButton(it.first, it.second) }), Glass.current.bad)
                    // Comparison is by identity, so a failure is scrolled into view only once.
                    // Later redraws of the same failure object leave focus alone. The post waits
                    // until the row is attached before asking its parent for focus.
                    if (f !== ExternalBluetoothSettingsPage.revealed) {
                        ExternalBluetoothSettingsPage.revealed = f
                        block.post { block.parent?.requestChildFocus(block, block) }
                    }
                }
                val dg = activity.getString(R.string.bt273_receiver)
                // A null dongle status means no receiver is plugged in, and the row offers the
                // "how to connect" page instead.
                val status = UsbBtSession.dongle(activity)
                // Every branch ends with an actionRow call, so this holds whatever actionRow
                // returns for the single receiver row that gets drawn.
                val selfTestBtn =
                if (status == null) p.actionRow(dg, activity.getString(R.string.bt273_not_plugged),
                    listOf(miniButton(activity.getString(R.string.bt273_fix_how)) {
                        activity.startActivity(Intent(activity, UsbLinkPage::class.java))
                    }), Glass.current.warning)
                else {
                    val lastStatus = UsbBtSession.lastStatus
                    val info = lastStatus?.controller?.takeIf { c -> c.address != null }
                    val known = UsbBtSettings.lastController(activity)
                    // Either the live session's own values or the ones saved earlier.
                    val manuf = info?.version?.manufacturer ?: known?.manufacturer
                    val hci = info?.version?.lmpVersion ?: known?.lmpVersion
                    val parts = ArrayList<String>()
                    ((if (RealApi.SDK_INT >= 21) status.productName else null)?.trim()?.takeIf { s -> s.isNotEmpty() }
                        ?: manuf?.let { UsbBtSettings.MAKERS[it] })?.let { parts.add(it) }
                    // getOrNull leaves out an lmp version outside the table instead of throwing.
                    hci?.let(UsbBtSettings.CORE_VERSIONS::getOrNull)
                        ?.let { parts.add(activity.getString(R.string.bt273_version, it)) }
                    // Isolate marks keep the address readable inside right-to-left text.
                    (info?.address?.toString() ?: known?.address)
                        ?.let {
                            parts.add(activity.getString(R.string.bt273_address,
                                "\u2068" + UsbBtSettings.maskedAddress(it) + "\u2069"))
                        }
                    // Without USB permission, the status ends with "not authorized", and the only
                    // button asks for permission.
                    if (!UsbBtSession.hasPermission(activity, status)) {
                        parts.add(activity.getString(R.string.bt273_not_authorized))
                        p.actionRow(dg, parts.joinToString(" \u00b7 "),
                            listOf(miniButton(activity.getString(R.string.bt273_fix_authorize)) {
                                ExternalBluetoothSettingsPage.askPermission(activity, kit)
                            }), Glass.current.warning)
                    } else {
                        // A recorded receiver failure takes priority. Otherwise a FAILED session
                        // phase is reported as BT-06-SELFTEST.
                        val dead = ExternalBluetoothSettingsPage.receiverFailure
                            ?: if (lastStatus?.phase == UsbBtHost.Phase.FAILED) "BT-06-SELFTEST" else null
                        if (dead != null) {
                            // Dead transport: one line with numbered title, QR tag and one button.
                            val t = activity.getString(
                                if (dead == "BT-07-KERNEL") R.string.bt273_fail_open
                                else R.string.bt273_receiver_no_answer
                            )
                            // The collected name, version and address parts are joined with middle
                            // dots, with the failure code tag at the end.
                            val v = parts.plus(SettingsKit.small(activity, dead)).joinToString(" \u00b7 ")
                            val fix = ExternalBluetoothSettingsPage.receiverAction(kit)
                            val btnFix = miniButton(fix.first, fix.second)
                            p.actionRow(t, v, listOf(btnFix), Glass.current.bad)
                        } else {
                            // "Test ok" appears only while the session runs and sits in the
                            // discoverable phase. Any other healthy state just reads "authorized".
                            val t = activity.getString(
                                if (UsbBtSession.isRunning() && lastStatus?.phase == UsbBtHost.Phase.DISCOVERABLE)
                                    R.string.bt273_test_ok else R.string.bt273_authorized
                            )
                            parts.add(t)
                            p.actionRow(dg, parts.joinToString(" \u00b7 "), emptyList(), null)
                        }
                    }
                }
                activity.usbSelfTestButton = selfTestBtn

                // carrier decides whether the switch below can be used. When it is false, enabled
                // only chooses nothing, because the disabled switch shows the "not plugged" text.
                val carrier = UsbBtSession.dongle(activity) != null
                val enabled = UsbBtSettings.enabled(activity)
                if (!carrier) {
                    // Without a dongle the switch stays visible but disabled, with the reason as its status.
                    p.toggle(activity.getString(R.string.bt_external_title),
                        activity.getString(R.string.bt283_not_plugged), false) {}
                    // This disables the switch added just before it, so it must follow that toggle
                    // call directly.
                    p.disableLastToggle()
                } else p.toggle(activity.getString(R.string.bt_external_title),
                    activity.getString(if (enabled) R.string.bt273_on else R.string.bt273_off), enabled) { on ->
                        ExternalBluetoothSettingsPage.setEnabled(kit, on)
                    }

                // ---- Device name ----
                if (ExternalBluetoothSettingsPage.draftName == null) {
                    ExternalBluetoothSettingsPage.draftName = UsbBtSettings.name(activity)
                }
                p.divider()
                val nameLabel = activity.label(activity.getString(R.string.bt273_name), 17, Glass.current.text, true)
                nameLabel.setPadding(0, dp(10), 0, dp(2))
                p.addView(nameLabel)
                val row = LinearLayout(activity).apply { orientation = LinearLayout.HORIZONTAL; gravity = Gravity.CENTER_VERTICAL }
                val nameField = field(ExternalBluetoothSettingsPage.draftName.orEmpty(), 32, false, true,
                    activity.getString(R.string.bt273_name)) { ExternalBluetoothSettingsPage.draftName = it }
                // A weak reference lets other page code reach the current field without keeping a
                // discarded view alive.
                ExternalBluetoothSettingsPage.nameField = WeakReference(nameField)
                row.addView(nameField, LinearLayout.LayoutParams(0, -2, 1f))
                row.addView(miniButton(activity.getString(R.string.save)) { ExternalBluetoothSettingsPage.saveName(kit) },
                    LinearLayout.LayoutParams(-2, -2).also { setMarginStartCompat(it, dp(8)) })
                p.addView(row, LinearLayout.LayoutParams(-1, -2).apply { bottomMargin = dp(6) })

                // ---- Discoverable ----
                // Only a running receiver in the discoverable phase counts as live status.
                val liveStatus = UsbBtSession.lastStatus
                    ?.takeIf { UsbBtSession.isRunning() && it.phase == UsbBtHost.Phase.DISCOVERABLE }
                val offByPerson = liveStatus != null && liveStatus.discoverableOffByPerson
                // Order matters here. A missing dongle wins over everything, and a switched-off
                // setting wins over the plain "off". For example, with the feature enabled and the
                // receiver running but not yet discoverable, liveStatus is null and the status
                // reads "off".
                val statusDiscover = when {
                    !carrier -> activity.getString(R.string.bt283_not_plugged)
                    liveStatus == null && !enabled -> activity.getString(R.string.bt273_cause_off)
                    liveStatus == null -> activity.getString(R.string.bt273_off)
                    liveStatus.discoverable -> activity.getString(R.string.bt273_disc_auto)   // truly discoverable, not the asked-for one
                    offByPerson -> activity.getString(R.string.bt273_disc_off)
                    else -> activity.getString(R.string.bt273_disc_connected)
                }
                // The switch is on only with a live status that the person has not turned off. It
                // is disabled whenever there is no live status.
                p.toggle(activity.getString(R.string.bt273_discoverable),
                    statusDiscover, liveStatus != null && !offByPerson) { ExternalBluetoothSettingsPage.setDiscoverable(kit, it) }
                if (liveStatus == null) p.disableLastToggle()

                // ---- Paired ----
                p.blockTitle(activity.getString(R.string.bt273_paired_title))
                // While the driver runs, the session holds the link keys; otherwise they are read
                // from the stored preferences.
                val drv = UsbBtSession.driver
                // If a driver exists but its host or key store is null, the Elvis falls through to
                // the stored preferences as well.
                val peers = drv?.host?.linkKeys?.addresses()
                    ?: PreferencesLinkKeyStore(activity.applicationContext ?: activity, 0).addresses()
                val live = UsbBtSession.connectedAddresses()
                // With no peers, a single placeholder row is shown, and the loop adds nothing.
                if (peers.isEmpty()) p.actionRow(activity.getString(R.string.bt273_no_paired), "", emptyList(), null)
                for (bd in peers) {
                    val up = bd in live
                    // A name saved under the peer's key is preferred. Otherwise the masked address
                    // is shown.
                    val label = UsbBtSettings.prefs(activity).getString("peer_name_" + bd.key(), null)
                        ?: UsbBtSettings.maskedAddress(bd.toString())
                    val fail = ExternalBluetoothSettingsPage.failed[bd]
                    val state =
                        when {
                            // A connection in progress outranks both connected and failed, and its
                            // row gets no buttons, so it cannot be started twice.
                            ExternalBluetoothSettingsPage.busy == bd -> activity.getString(R.string.bt273_connecting)
                            up -> activity.getString(R.string.bt273_connected)
                            // A failed connection attempt shows its reason and QR tag until the next try.
                            fail != null -> activity.getString(R.string.bt273_fail_connect) + " \u00b7 " + SettingsKit.small(activity, fail)
                            else -> activity.getString(R.string.bt273_not_connected)
                        }
                    // Each idle peer gets two buttons: disconnect or connect/retry, and unpair.
                    val buttons =
                        if (ExternalBluetoothSettingsPage.busy == bd) emptyList()
                        else listOf(
                            if (up) miniButton(activity.getString(R.string.bt273_disconnect)) {
                                ExternalBluetoothSettingsPage.disconnect(kit, bd)
                            }
                            else miniButton(
                                activity.getString(if (fail != null) R.string.bt273_retry else R.string.bt273_connect)
                            ) { ExternalBluetoothSettingsPage.connect(kit, bd) },
                            miniButton(activity.getString(R.string.bt273_unpair)) {
                                ExternalBluetoothSettingsPage.unpair(kit, bd, label)
                            },
                        )
                    // A connected peer is tinted good and a failed one bad. Otherwise the row has
                    // no colour.
                    val c = when {
                        up -> Glass.current.good
                        fail != null -> Glass.current.bad
                        else -> null
                    }
                    p.actionRow(label, state, buttons, c)
                }
            }
        }
    }
}
