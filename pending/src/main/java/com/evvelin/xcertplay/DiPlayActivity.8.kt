package com.evvelin.xcertplay

import android.app.AlertDialog
import android.bluetooth.BluetoothDevice
import android.content.Intent
import android.content.res.ColorStateList
import android.graphics.Typeface
import android.hardware.usb.UsbDevice
import android.os.SystemClock
import android.util.Log
import android.widget.Button
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import androidx.activity.ComponentActivity
import androidx.activity.result.contract.ActivityResultContracts
import androidx.core.view.ViewCompat
import com.qipay.R
import com.evvelin.xcertplay.compat.MediaCodecCompat
import com.evvelin.xcertplay.compat.RealApi
import com.evvelin.xcertplay.compat.bluetoothAdapterCompat
import com.evvelin.xcertplay.compat.checkSelfPermissionCompat
import com.evvelin.xcertplay.compat.isDestroyedCompat
import com.evvelin.xcertplay.network.AdbNmsRouteRepair
import com.evvelin.xcertplay.orchestration.WirelessRouteMemory
import com.evvelin.xcertplay.update.ApkInstaller
import com.evvelin.xcertplay.usbbt.UsbBtSession
import java.io.File
import kotlin.ResultKt
import kotlin.UnsignedKt
import org.bouncycastle.pqc.crypto.mldsa.Poly

public class DiPlayActivity : ComponentActivity() {
    var scrolled: ScrollView? = null

    // Scroll memory: the key identifies the open page; a different key resets the remembered offset.
    var scrollKey: String? = null
    var scrollY: Int = 0

    // The last iPhone a pairing connect was started for, and when (elapsed realtime), so the same
    // phone reported again within 30 seconds does not connect again.
    var lastPairedAddress: String? = null
    var lastPairedAt = 0L

    var updateStatusView: TextView? = null

    val startupPermissions =
        registerForActivityResult(ActivityResultContracts.RequestMultiplePermissions()) {
            // Each result continues the startup chain on the UI thread.
            runOnUiThread { nextStartupPermission() }
        }
    val enableBluetooth =
        registerForActivityResult(ActivityResultContracts.StartActivityForResult()) {
            runOnUiThread { runPendingAutoConnect() }
        }
    var startupPermissionStep = 0
    var pendingWireless = false

    var reconnectOffer: AlertDialog? = null

    fun installStaged(reason: String) {
        val staged = UnsignedKt.load(this) ?: return
        val outcome = staged.available
        Log.i(
            "DiPlayUpdate",
            "installing the kept update ${outcome.manifest.versionName}: $reason",
        )
        // Without a status view, progress goes to a detached TextView and is not shown.
        verifyAndInstall(updateStatusView ?: TextView(this), this, outcome, staged.apk)
    }

    fun installViaSystemIntent(file: File, view: TextView) {
        view.text = getString(R.string.update_installing)
        // A failed install leaves its message in the view, or an empty string when the exception
        // has none.
        runCatching { ApkInstaller.installWithIntent(this, file) }.exceptionOrNull()?.let {
            view.text = getString(R.string.update_install_failed, it.message ?: "")
        }
    }

    fun installedVersionCode(): Int {
        val info = packageManager.getPackageInfo(packageName, 0)
        // longVersionCode exists from API 28; toInt keeps only its low 32 bits.
        return if (RealApi.SDK_INT >= 28) info.longVersionCode.toInt() else info.versionCode
    }

    fun iphonePaired(device: BluetoothDevice, automatic: Boolean) {
        if (isFinishing || isDestroyedCompat() || firstRunNoticePending()) return
        if (IphonePairing.kind(device) == IphonePairing.Kind.NOT_IPHONE) {
            toast(getString(R.string.pair_not_iphone))
            return
        }
        val savedAddress = getSharedPreferences("diplay", 0).getString("phone_address", null)
        // An automatic pairing of another iPhone does not take over a running background session.
        if (automatic && savedAddress != null && savedAddress != device.address && CarPlayBackgroundSession.active) {
            return
        }
        val now = SystemClock.elapsedRealtime()
        // Elapsed realtime is used so wall-clock changes cannot shorten or stretch the window. For
        // example, a pairing at 10000 followed by the same address at 35000 is 25 s apart and is
        // ignored, while one at 41000 connects again.
        if (lastPairedAddress == device.address && now - lastPairedAt < 30000L) return
        lastPairedAddress = device.address
        lastPairedAt = now
        // A blank name, or one that cannot be read, falls back to "iPhone".
        val name = runCatching { device.name }.getOrNull()?.takeIf { !it.isBlank() } ?: "iPhone"
        val address = device.address
        getSharedPreferences("diplay", 0).edit()
            .putString("phone_address", address)
            .putString("phone_name", name)
            .apply()
        // Pairing is treated as a choice of wireless: it clears any pending wireless start and
        // turns the wireless preference on before connecting.
        pendingWireless = false
        getSharedPreferences("xcertplay_airplay", 0).edit().putBoolean("wireless_enabled", true).apply()
        render()
        toast(getString(R.string.pair_done_connecting, name))
        // A running session is stopped first, and the new connect runs only from the stop
        // callback, so two sessions never overlap.
        if (CarPlayBackgroundSession.hasSession()) {
            stopCarPlaySession("a new iPhone pairing finished: connect to it") { connect(true, false) }
        } else {
            connect(true, false)
        }
    }

    fun keepScroll(scrolled: ScrollView, scrollKey: String) {
        // A different key means a different page, so the old offset is dropped.
        if (scrollKey != this.scrollKey) {
            this.scrollKey = scrollKey
            this.scrollY = 0
        }
        this.scrolled = scrolled
        val scrollY = this.scrollY
        // The scroll is posted so it runs after layout; an offset of 0 needs no scroll.
        if (scrollY > 0) {
            scrolled.post { scrolled.scrollTo(0, scrollY) }
        }
    }

    fun label(text: String, size: Int, color: Int, bold: Boolean): TextView {
        val view = TextView(this)
        styled(size, color, view, text, bold)
        return view
    }

    fun logDongleAttach(intent: Intent?, behind: Boolean) {
        val device = if (intent != null) {
            runCatching { intent.getParcelableExtra<UsbDevice>("device") }.getOrNull()
        } else {
            null
        }
        val dongle = device?.let { MediaCodecCompat.of(it).summary() } ?: "unknown"
        val granted = if (device != null) UsbBtSession.hasPermission(this, device) else null
        val deviceName = device?.deviceName
        SystemClock.elapsedRealtime()
        ResultKt.lastAttach = AdbNmsRouteRepair.Result(deviceName ?: "", granted == true)
        if (granted == true && device != null) {
            runCatching {
                val prefs = (applicationContext ?: this).getSharedPreferences("renbedor_usb_bt_permission", 0)
                // The id is the vendor and product ids as four hex digits each, e.g. 0x1234 and
                // 0x5 give "1234:0005".
                val id = String.format("%04x:%04x", device.vendorId, device.productId)
                // Prefs are rewritten only when one of the three stored values differs, so
                // repeated attaches of the same dongle cause no writes.
                if (!prefs.getBoolean("authorized", false) ||
                    prefs.getString("how", null) != "attach" ||
                    prefs.getString("dongle", null) != id
                ) {
                    prefs.edit().putBoolean("authorized", true).putString("how", "attach")
                        .putString("dongle", id).apply()
                }
            }
        }
        if (granted == false && device != null) {
            runCatching {
                val prefs = (applicationContext ?: this).getSharedPreferences("renbedor_usb_bt_permission", 0)
                // The default offer is flagged only while no default has been made yet.
                if (!prefs.getBoolean("default_made", false)) {
                    prefs.edit().putBoolean("default_offer", true).apply()
                }
            }
        }
        // granted is null only when no device could be read from the intent.
        val permission = when (granted) {
            true -> "persisted"
            false -> "not-granted"
            null -> "unknown"
        }
        val route = WirelessRouteMemory.remembered(this)?.route ?: "none"
        Log.i(
            "xcertplay-boot",
            "external Bluetooth attached (USB filter, #268): $dongle permission=$permission behind=$behind route.remembered=$route",
        )
    }

    fun markerStepLabel(lowerLabel: String, step: Int, upperLabel: String): String {
        if (step == 0) {
            return getString(R.string.marker_centre_default)
        }
        // Each step is 10%: step -3 gives "lower 30 %", step 2 gives "upper 20 %", and 0 shows the
        // centre text.
        if (step < 0) {
            return lowerLabel + " " + -step * 10 + " %"
        }
        return upperLabel + " " + step * 10 + " %"
    }

    fun matchButton(topMarginDp: Int): LinearLayout.LayoutParams {
        // -1 is match_parent width and -2 is wrap_content height.
        val params = LinearLayout.LayoutParams(-1, -2)
        params.topMargin = dp(topMarginDp)
        return params
    }

    fun miniButton(text: String, onClick: () -> Unit): Button {
        val button = Button(this)
        button.text = text
        button.isAllCaps = false
        button.textSize = 15f
        button.setTextColor(Glass.current.text)
        button.typeface = Typeface.create("sans-serif-medium", 0)
        val ripple = ColorStateList.valueOf(Glass.current.ripple)
        button.setBackgroundCompat(rippleCompat(ripple, Glass.panel(this, Glass.Kind.CONTROL, 18f), null))
        button.setPadding(dp(14), dp(6), dp(14), dp(6))
        button.minHeight = dp(56)
        button.minimumHeight = dp(56)
        button.minWidth = dp(64)
        button.minimumWidth = dp(64)
        button.clearStateListAnimatorCompat()
        button.maxLines = 1
        button.setOnClickListener { onClick() }
        return button
    }

    fun miniCard(glyph: Int, title: String, noBadge: Boolean, onClick: () -> Unit): Poly {
        val card = row()
        // 16 is Gravity.CENTER_VERTICAL.
        card.gravity = 16
        card.setBackgroundCompat(Glass.panel(this, Glass.Kind.CARD, 20f))
        card.setPadding(dp(14), dp(8), dp(14), dp(8))
        card.minimumHeight = dp(64)
        card.contentDescription = title
        card.tag = "mini-card"
        if (!noBadge) {
            val icon = badge(glyph, 40, 22)
            val iconParams = LinearLayout.LayoutParams(dp(40), dp(40))
            iconParams.setMarginEndCompat(dp(12))
            card.addView(icon, iconParams)
        }
        val texts = column()
        val titleColor = Glass.current.text
        val titleView = FitText(this, 1, 12f)
        styled(18, titleColor, titleView, title, true)
        texts.addView(titleView, LinearLayout.LayoutParams(-1, -2))
        val mutedColor = Glass.current.muted
        val detailView = FitText(this, 2, 11f)
        styled(14, mutedColor, detailView, "", false)
        texts.addView(detailView, LinearLayout.LayoutParams(-1, -2))
        // Zero width with weight 1 lets the text column take the space left between badge and
        // pill.
        card.addView(texts, LinearLayout.LayoutParams(0, -2, 1f))
        val connectPill = pill(getString(R.string.card_connect), true)
        connectPill.textSize = 16f
        connectPill.setPadding(dp(18), 0, dp(18), 0)
        connectPill.isClickable = true
        connectPill.isFocusable = true
        // 0 is importantForAccessibility auto.
        ViewCompat.setImportantForAccessibility(connectPill, 0)
        connectPill.setOnClickListener { onClick() }
        val pillParams = LinearLayout.LayoutParams(-2, dp(48))
        pillParams.setMarginStartCompat(dp(10))
        card.addView(connectPill, pillParams)
        return Poly(card, detailView, connectPill, 2)
    }

    fun nextConnectionNote(layout: LinearLayout) {
        if (CarPlayBackgroundSession.hasSession()) {
            layout.addView(label(getString(R.string.setting_applies_next_connection), 14, Glass.current.muted, false))
        }
    }

    fun nextStartupPermission() {
        // The list is rebuilt on every call while startupPermissionStep indexes into it, so its
        // order and SDK gates must stay the same between calls.
        val steps = buildList {
            val sdk = RealApi.SDK_INT
            if (sdk >= 23) {
                if (sdk >= 31 && !vendorBluetoothOnly()) {
                    add(StartupPermission(listOf("android.permission.BLUETOOTH_CONNECT"), R.string.permission_reason_bluetooth))
                }
                if (sdk >= 33) {
                    add(StartupPermission(listOf("android.permission.NEARBY_WIFI_DEVICES"), R.string.permission_reason_nearby_wifi))
                }
                add(
                    StartupPermission(
                        listOf("android.permission.ACCESS_COARSE_LOCATION", "android.permission.ACCESS_FINE_LOCATION"),
                        R.string.permission_reason_location,
                    ),
                )
                add(StartupPermission(listOf("android.permission.RECORD_AUDIO"), R.string.permission_reason_microphone))
            }
        }
        // One permission group per call; the launcher's result calls back here for the next one.
        while (startupPermissionStep < steps.size && !isFinishing) {
            val step = steps[startupPermissionStep++]
            // 0 is PERMISSION_GRANTED; a group whose permissions are all held is skipped without a
            // prompt.
            val missing = step.permissions.filter { checkSelfPermissionCompat(it) != 0 }
            if (missing.isEmpty()) continue
            toast(getString(step.reason))
            // If launching throws, the loop moves on to the next group instead of stalling the
            // chain.
            if (runCatching { startupPermissions.launch(missing.toTypedArray()) }.isSuccess) return
        }
        // Only after all groups are done: on API 31+, with BLUETOOTH_CONNECT held, offer to turn
        // the adapter on. The result callback then continues to runPendingAutoConnect.
        val adapter = runCatching { bluetoothAdapterCompat() }.getOrNull()
        if (RealApi.SDK_INT >= 31 && adapter != null &&
            checkSelfPermissionCompat("android.permission.BLUETOOTH_CONNECT") == 0
        ) {
            // If the state cannot be read, the adapter is treated as enabled, so no enable prompt
            // is shown.
            val enabled = runCatching { adapter.isEnabled }.getOrDefault(true)
            if (!enabled && QrBitmap.route(this, adapter) == BluetoothRoute.TURN_ON) {
                val launched = runCatching {
                    enableBluetooth.launch(Intent("android.bluetooth.adapter.action.REQUEST_ENABLE"))
                }
                if (launched.isSuccess) return
            }
        }
        // Reached whenever no permission or enable prompt is left waiting for a result.
        runPendingAutoConnect()
    }

    fun offerReconnect(setting: String) {
        if (!CarPlayBackgroundSession.hasSession()) return
        // Only one reconnect offer is shown at a time; each button and cancel clear the field so a
        // later change can ask again.
        val open = reconnectOffer
        if (open != null && open.isShowing) return
        Log.i("xcertplay-boot", "setting changed during CarPlay ($setting): asking before reconnecting")
        val dialog = Appearance.dialog(this)
            .setTitle(getString(R.string.setting_reconnect_title))
            .setMessage(getString(R.string.setting_reconnect_body))
            .setPositiveButton(getString(R.string.setting_reconnect_now)) { _, _ ->
                reconnectOffer = null
                stopCarPlaySession(setting) { connect(true, false) }
            }
            .setNegativeButton(getString(R.string.setting_reconnect_later)) { _, _ -> reconnectOffer = null }
            .setOnCancelListener { reconnectOffer = null }
            .create()
        dialog.show()
        Appearance.followAppDirection(dialog)
        reconnectOffer = dialog
    }

    fun offerVendorGuidance(automatic: Boolean) {
        val acknowledged = getSharedPreferences("diplay", 0).getBoolean("vendor_bluetooth_notice_acknowledged", false)
        // The dialog appears at most once per process and only until the user acknowledges it.
        // After that, automatic starts stay silent and manual ones get a toast.
        val show = when {
            !acknowledged && !QrBitmap.shownThisProcess -> VendorBluetoothNotice.Show.DIALOG
            automatic -> VendorBluetoothNotice.Show.NOTHING
            else -> VendorBluetoothNotice.Show.TOAST
        }
        if (show == VendorBluetoothNotice.Show.DIALOG) {
            QrBitmap.shownThisProcess = true
        }
        when (show) {
            VendorBluetoothNotice.Show.DIALOG -> {
                val dialog = Appearance.dialog(this)
                    .setTitle(getString(R.string.vendor_bluetooth_title))
                    .setMessage(getString(R.string.vendor_bluetooth_body))
                    .setPositiveButton(getString(R.string.tile_wired_action)) { _, _ -> connect(false, false) }
                    .setNeutralButton(getString(R.string.vendor_bluetooth_test_adapter)) { _, _ -> connect(true, false) }
                    .setNegativeButton(getString(R.string.got_it)) { _, _ ->
                        getSharedPreferences("diplay", 0).edit()
                            .putBoolean("vendor_bluetooth_notice_acknowledged", true).apply()
                    }
                    .create()
                dialog.show()
                // On the car layout the width is capped at 90% of the screen or 760 dp, whichever
                // is smaller. For example, a 1920 px screen gives 1728 px before the cap; -2 keeps
                // the height at wrap_content.
                if (carLayout()) {
                    dialog.window?.setLayout(
                        minOf((resources.displayMetrics.widthPixels * 0.9f).toInt(), dp(760)),
                        -2,
                    )
                }
                Appearance.followAppDirection(dialog)
            }
            VendorBluetoothNotice.Show.TOAST -> toast(getString(R.string.vendor_bluetooth_use_usb))
            VendorBluetoothNotice.Show.NOTHING ->
                Log.i("xcertplay-boot", "vendor Bluetooth: already explained, automatic start stays quiet")
        }
    }
}
