package com.evvelin.xcertplay

import android.Manifest
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageManager
import android.content.res.ColorStateList
import android.graphics.Typeface
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.provider.Settings
import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView
import androidx.activity.ComponentActivity
import androidx.activity.result.contract.ActivityResultContracts
import androidx.core.os.ConfigurationCompat
import com.qipay.R
import com.evvelin.xcertplay.compat.RealApi
import com.evvelin.xcertplay.compat.bluetoothAdapterCompat
import com.evvelin.xcertplay.compat.isDestroyedCompat
import com.evvelin.xcertplay.orchestration.WirelessBtRoute
import com.evvelin.xcertplay.orchestration.WirelessHotspotMode
import com.evvelin.xcertplay.orchestration.WirelessRouteMemory
import java.lang.ref.WeakReference

// Part of DiPlayActivity: the screen's view builders (buttons, chips, cards,
// columns), the car hotspot check, the Bluetooth phone selection flow, and the
// chooser, report and reset dialogs.
class DiPlayActivity : ComponentActivity() {

    companion object {
        @JvmField
        @Volatile
        var resumedScreen: WeakReference<DiPlayActivity>? = null
    }

    var adbCheckGeneration = 0
    var adbStatus: TextView? = null

    val handler = Handler(Looper.getMainLooper())

    val bluetoothPermission =
        registerForActivityResult(ActivityResultContracts.RequestPermission()) { granted ->
            if (granted) {
                choosePhone()
            } else {
                toast(getString(R.string.allow_bluetooth_to_pair_with_your_iphone_otherwise_the_car_d))
            }
        }

    var pairing: IphonePairing? = null
    /**
     * A null uri means the picker was cancelled, which shows the same message as a failed save.
     */
    val export =
        registerForActivityResult(ActivityResultContracts.CreateDocument("text/plain")) { uri ->
            toast(
                if (uri != null && CarReport.save(this, uri)) getString(R.string.report_saved)
                else getString(R.string.could_not_save_the_report)
            )
        }


    fun button(text: String, primary: Boolean, action: () -> Unit) = Button(this).apply {
        this.text = text
        isAllCaps = false
        textSize = 17f
        setTextColor(if (primary) Glass.ON_PRIMARY else Glass.current.text)
        typeface = Typeface.create("sans-serif-medium", Typeface.NORMAL)
        val ripple = ColorStateList.valueOf(Glass.current.ripple)
        setBackgroundCompat(
            this,
            rippleCompat(
                ripple,
                Glass.panel(this@DiPlayActivity, if (primary) Glass.Kind.PRIMARY else Glass.Kind.CONTROL, 22f),
                null
            )
        )
        setPadding(dpToPx(16), dpToPx(10), dpToPx(16), dpToPx(10))
        // TextView's minHeight and View's minimumHeight are separate limits, so both are set to
        // guarantee the 54dp height.
        minHeight = dpToPx(54); minimumHeight = dpToPx(54)
        clearStateListAnimatorCompat(this)
        setOnClickListener { action() }
    }

    // The car's hotspot counts as off only in manual mode without auto-selection.
    fun carHotspotOff(): Boolean =
        !AirPlayPersistence.loadWirelessHotspotAutoSelect(this) &&
            AirPlayPersistence.loadWirelessHotspotMode(this) == WirelessHotspotMode.MANUAL &&
            ConfigurationCompat.isEnabled(this) == false

    fun carHotspotOffDialog() {
        val builder = Appearance.dialog(this).setTitle(getString(R.string.car_hotspot_is_off))
        // A missing SSID is inserted as an empty string.
        val ssid = getSharedPreferences("xcertplay_airplay", 0).getString("manual_hotspot_ssid", null)
        builder.setMessage(getString(R.string.msg_car_hotspot_connect, ssid ?: ""))
            .setPositiveButton(getString(R.string.open_car_settings)) { _, _ ->
                startActivity(Intent(Settings.ACTION_SETTINGS)) }
            .setNeutralButton(getString(R.string.connect)) { _, _ ->
                startActivity(Intent(Settings.ACTION_WIFI_SETTINGS)) }
            .setNegativeButton(getString(R.string.cancel), null).show()
    }

    fun checkAdbAccess(showProgress: Boolean, openPairing: Boolean) {
        val status = adbStatus ?: return
        // Every call takes a fresh generation before the background read, so only the newest check
        // may update the status line; the stale test below compares against it.
        val generation = ++adbCheckGeneration
        status.setTextColor(Glass.current.muted)
        status.text = getString(
            if (showProgress) R.string.adb_checking_may_ask else R.string.adb_checking
        )
        Thread({
            // A failed settings read counts as disabled rather than as an error.
            val enabled = runCatching {
                Settings.Global.getInt(contentResolver, "adb_wifi_enabled", 0) == 1
            }.getOrDefault(false)
            runOnUiThread {
                // A newer check or a rebuilt status view makes this result stale.
                if (isFinishing || isDestroyedCompat() || generation != adbCheckGeneration || adbStatus !== status) {
                    return@runOnUiThread
                }
                status.setTextColor(if (enabled) Glass.current.text else Glass.current.muted)
                status.text = getString(
                    if (enabled) R.string.adb_wireless_connected else {
                        if (RealApi.SDK_INT >= 30) {
                            R.string.adb_not_enabled_open_pairing
                        } else {
                            R.string.adb_not_enabled_enable_then_reconnect
                        }
                    }
                )
                if (!enabled) CarReport.offer(CarReport.Phase.AIRPLAY_AUTHORIZATION, "adb connection not enabled")
                if (!enabled && showProgress && openPairing) {
                    runCatching { startActivity(Intent(Settings.ACTION_APPLICATION_DEVELOPMENT_SETTINGS)) }
                }
                // On API 30+ a failed passive check polls again every 3 s until ADB over Wi-Fi is
                // on. Retries pass showProgress=false, so they never open developer settings
                // themselves, and a stale or superseded result posts no retry, which ends that
                // chain.
                if (!enabled && !showProgress && RealApi.SDK_INT >= 30) {
                    handler.postDelayed({ checkAdbAccess(false, true) }, 3_000L)
                }
            }
        }, "diplay-adb-check").start()
    }

    fun column() = LinearLayout(this).apply {
        orientation = LinearLayout.VERTICAL; layoutParams = LinearLayout.LayoutParams(-1, -2)
    }

    fun carLayout(): Boolean {
        val config = resources.configuration
        // Car layout needs at least 560dp width and a width/height ratio of at least 0.9. For
        // example, 800x480 gives 8000 >= 4320 (car), while 600x800 gives 6000 < 7200 (not car).
        return config.screenWidthDp >= 560 && config.screenWidthDp * 10 >= config.screenHeightDp * 9
    }

    // True when the CarPlay host page or the wheel-keys screen is in front of this screen.
    internal fun carPlayCoversHome(): Boolean {
        // Nothing covers this screen while it is the resumed one.
        if (resumedScreen?.get() == this) return false
        val host = HostLaunch.live?.get()
        if (host != null && host.inFront && host.pageVisible && !host.isFinishing && !host.isDestroyedCompat()) {
            return true
        }
        // For the wheel-keys screen, being in front and not finishing is enough.
        val keys = WheelKeysActivity.inFront?.get() ?: return false
        return !keys.isFinishing
    }

    fun card() = column().apply {
        setBackgroundCompat(this, Glass.panel(this@DiPlayActivity, Glass.Kind.CARD, 26f))
        setPadding(dpToPx(20), dpToPx(18), dpToPx(20), dpToPx(18))
    }

    fun chip(text: String, action: () -> Unit) = Button(this).apply {
        this.text = text; isAllCaps = false; textSize = 16f
        setTextColor(Glass.current.text)
        typeface = Typeface.create("sans-serif-medium", Typeface.NORMAL)
        val ripple = ColorStateList.valueOf(Glass.current.ripple)
        setBackgroundCompat(this, rippleCompat(ripple, Glass.panel(this@DiPlayActivity, Glass.Kind.CONTROL), null))
        setPadding(dpToPx(20), 0, dpToPx(20), 0)
        // Both minimums are cleared so that the 46dp layout height alone sets the chip's size.
        minHeight = 0; minimumHeight = 0
        clearStateListAnimatorCompat(this)
        setOnClickListener { action() }
        layoutParams = LinearLayout.LayoutParams(-2, dpToPx(46)).also {
            setMarginStartCompat(it, dpToPx(10))
        }
    }

    fun chooseAmongPaired(devices: List<BluetoothDevice>) {
        // Devices sharing a name are told apart by the end of their address.
        val labels = devices.map { device ->
            val base = device.name ?: getString(R.string.paired_device)
            // The count includes the device itself, so a clash needs at least two. Unnamed devices
            // compare equal to each other and also get the suffix; for an address ending "9A:BC"
            // the label reads "name · 9A:BC".
            val clash = devices.count { it.name == device.name } > 1
            if (clash) "$base · ${device.address.takeLast(5)}" else base
        }
        Appearance.dialog(this)
            .setTitle(getString(R.string.choose_your_iphone))
            .setItems(labels.toTypedArray()) { _, index ->
                savePhoneAndPair(devices[index].address, devices[index].name)
            }
            .setNeutralButton(getString(R.string.pair_another)) { _, _ ->
                startActivity(Intent(Settings.ACTION_BLUETOOTH_SETTINGS)) }
            .setNegativeButton(getString(R.string.cancel)) { dialog, _ -> dialog.dismiss() }
            .show()
    }


    fun choosePhone() {
        // The order matters: vendor-only Bluetooth wins over a USB adapter, and a USB adapter wins
        // over the paired-list check below.
        if (vendorBluetoothOnly()) {
            offerVendorGuidance(false)
            return
        }
        if (externalBtOn() && usbBluetoothAdapterPresent()) {
            // A USB Bluetooth adapter is present: pair through it.
            pairOverDongle("choosePhone")
            return
        }
        // External Bluetooth without a paired CarPlay iPhone means the receiver is missing.
        if (externalBtOn()) {
            // This also covers a null result, not just an empty list.
            if (pairedCarPlayIphones().isNullOrEmpty()) {
                receiverNotPlugged(false)
                return
            }
        }
        if (RealApi.SDK_INT >= 31 &&
            checkSelfPermission(Manifest.permission.BLUETOOTH_CONNECT) != PackageManager.PERMISSION_GRANTED
        ) {
            // On grant, the permission callback calls choosePhone again, so the flow resumes from
            // the top.
            bluetoothPermission.launch(Manifest.permission.BLUETOOTH_CONNECT)
            return
        }
        if (RealApi.SDK_INT < 31) {
            val legacyAdapter = bluetoothAdapterCompat(this)
            if (legacyAdapter != null) {
                val route = QrBitmap.route(this, legacyAdapter)
                if (route == BluetoothRoute.TURN_ON) {
                    // Inside the brokenUntilMs window, no enable is attempted at all.
                    if (SystemClock.elapsedRealtime() < ConfigurationCompat.brokenUntilMs) {
                        explainCarBluetoothCrash(false)
                        return
                    }
                    val requestedAt = SystemClock.elapsedRealtime()
                    val wasEnabled = runCatching { legacyAdapter.isEnabled }.getOrDefault(false)
                    // requestEnable decides whether the enable lambda runs, and only a true result
                    // schedules the resume.
                    if (ConfigurationCompat.requestEnable(requestedAt, wasEnabled) { legacyAdapter.enable() }) {
                        toast(getString(R.string.turning_on_bluetooth))
                        val resume = {
                            toast(getString(R.string.continuing_pairing_now_allow_your_phone_when_the_car_prompts))
                            choosePhone()
                        }
                        val bluetoothReady = { runCatching { legacyAdapter.isEnabled }.getOrDefault(false) }
                        // Give the adapter a moment to come up before continuing.
                        handler.postDelayed({
                            // This is a single check after 500 ms. If the adapter is not up by
                            // then, nothing resumes and the user has to start again.
                            if (bluetoothReady()) resume()
                        }, 500L)
                        return
                    }
                }
            }
            if (legacyAdapter != null && legacyAdapter.isEnabled) {
                // Any earlier pairing session is stopped before a new one replaces it.
                pairing?.stop()
                val savedAddress = getSharedPreferences("diplay", 0).getString("phone_address", null)
                val preferredDevice = savedAddress?.let {
                    runCatching { legacyAdapter.getRemoteDevice(it) }.getOrNull()
                }
                pairing = IphonePairing(this, legacyAdapter) { device ->
                    savePhoneAndPair(device.address, device.name)
                }.also { view ->
                    val route = QrBitmap.route(this, legacyAdapter)
                    if (route == BluetoothRoute.GUIDE_TO_USB) {
                        // Discovery is never started on this route.
                        view.finished = true
                    } else {
                        // The saved phone is pre-listed without waiting for discovery, but only
                        // while it still qualifies as a candidate.
                        if (preferredDevice != null && IphonePairing.isCandidate(preferredDevice)) {
                            view.found[preferredDevice.address] = preferredDevice
                        }
                        registerReceiver(view.receiver, IntentFilter().apply {
                            addAction(BluetoothDevice.ACTION_FOUND)
                            addAction(BluetoothAdapter.ACTION_DISCOVERY_FINISHED)
                            addAction(BluetoothDevice.ACTION_BOND_STATE_CHANGED)
                        })
                        // Set only after registerReceiver returns, so the flag never claims a
                        // receiver that was not registered.
                        view.receiverRegistered = true
                        view.showList()
                    }
                }
                // Below API 31 with an enabled adapter, the flow always ends here and never
                // reaches the bonded-device list.
                return
            }
        }
        val adapter = bluetoothAdapterCompat(this)
        if (adapter != null && QrBitmap.route(this, adapter) == BluetoothRoute.USE) {
            val iphones = runCatching {
                // Bonded devices are sorted by iPhone kind, then by name. Any failure reading them
                // gives an empty list, which leads to the pair-your-iPhone dialog.
                adapter.bondedDevices.filter { IphonePairing.kind(it) != IphonePairing.Kind.NOT_IPHONE }
                    .sortedWith(compareBy<BluetoothDevice>({ IphonePairing.kind(it) }, { it.name }))
            }.getOrDefault(emptyList())
            if (iphones.isEmpty()) {
                Appearance.dialog(this)
                    .setTitle(getString(R.string.pair_your_iphone))
                    .setMessage(getString(R.string.on_your_iphone_open_settings_bluetooth_and_pair_with_the_c))
                    .setPositiveButton(getString(R.string.open_bluetooth)) { _, _ ->
                        startActivity(Intent(Settings.ACTION_BLUETOOTH_SETTINGS)) }
                    .setNegativeButton(getString(R.string.got_it), null).show()
            } else chooseAmongPaired(iphones)
            return
        }
        Appearance.dialog(this)
            .setTitle(getString(R.string.turn_on_bluetooth))
            .setMessage(getString(R.string.enable_the_car_s_bluetooth_and_pair_your_iphone_first))
            .setPositiveButton(getString(R.string.open_bluetooth)) { _, _ ->
                startActivity(Intent(Settings.ACTION_BLUETOOTH_SETTINGS)) }
            .setNegativeButton(getString(R.string.later), null).show()
    }

    /**
     * Whether an iPhone is ready to start CarPlay: stored USB-adapter link keys
     * with the USB route or adapter in place, or, unless only the vendor's
     * Bluetooth is available, a paired CarPlay iPhone or a saved phone that is
     * still bonded (or whose bond state cannot be read).
     */
    fun carPlayIphoneToStart(): Boolean {
        val prefs = getSharedPreferences("diplay", 0)
        val savedPhone = prefs.getString("phone_address", null)
        // Null when the adapter is missing, off or unreadable. Like an empty set, that lets a
        // saved phone count without a bond check.
        val bondedAddresses = runCatching {
            bluetoothAdapterCompat(this)?.takeIf { it.isEnabled }?.bondedDevices
        }.getOrNull()?.map { it.address }?.toSet()
        val pairedIphones = pairedCarPlayIphones()?.map { it.address } ?: emptyList()
        val vendorOnly = vendorBluetoothOnly()
        val usbAdapter = usbBluetoothAdapterPresent()
        val storedLinkKeys = runCatching {
            (applicationContext ?: this).getSharedPreferences("free_auto_usb_bt_link_keys", 0).all.values
                .count { decode(it as? String) != null }
        }.getOrDefault(0)
        val remembered = WirelessRouteMemory.remembered(this)
        // `&&` binds tighter than `||`. So either USB branch needs stored link keys, and the
        // saved-phone branch needs a non-empty address that is bonded or cannot be checked.
        return remembered?.route == WirelessBtRoute.USB_DONGLE && storedLinkKeys > 0 ||
            usbAdapter && storedLinkKeys > 0 ||
            !vendorOnly && (pairedIphones.isNotEmpty() ||
                !savedPhone.isNullOrEmpty() &&
                (bondedAddresses.isNullOrEmpty() || bondedAddresses.contains(savedPhone)))
    }

    fun chosenPhoneLabel(): String {
        val prefs = getSharedPreferences("diplay", 0)
        if (prefs.getString("phone_address", null) == null) {
            return getString(R.string.phone_not_chosen)
        }
        // An address without a stored name still counts as chosen and falls back to the generic
        // label.
        return prefs.getString("phone_name", null) ?: "Your iPhone"
    }


    fun chooseReportDestination() {
        // Not every constrained head unit ships a handler for ACTION_CREATE_DOCUMENT.
        val result = runCatching { export.launch(reportFileName()) }
        if (result.isFailure) {
            val explanation = if (RealApi.SDK_INT >= 29) {
                getString(R.string.this_head_unit_could_not_open_a_save_location_please_try_s)
            } else {
                getString(R.string.this_head_unit_has_no_available_file_picker_to_save_the_re)
            }
            toast(explanation)
        }
    }

    fun confirmWirelessReset() {
        Appearance.dialog(this).setTitle(getString(R.string.reset_carplay_wi_fi_2))
            .setMessage(
                getString(R.string.this_ends_the_existing_wi_fi_direct_connection_including_o)
            )
            .setPositiveButton(getString(R.string.reset_and_connect)) { _, _ ->
                val fd = AirplayService.activityLastFd
                // With no file descriptor recorded (negative), the dialog closes without resetting
                // or polling.
                if (fd >= 0) {
                    startService(Intent(this, AirplayService::class.java)
                        .setAction(AirplayService.ACTION_RESET_WIRELESS)
                    )
                    pollWirelessReady()
                }
            }
            .setNegativeButton(getString(R.string.cancel), null)
            .show()
    }

}
