package com.evvelin.xcertplay

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.util.Log
import androidx.activity.ComponentActivity
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.core.os.ConfigurationCompat
import com.qipay.R
import com.evvelin.xcertplay.compat.BluetoothStackSupport
import com.evvelin.xcertplay.compat.CarRfcommCheck
import com.evvelin.xcertplay.compat.RealApi
import com.evvelin.xcertplay.compat.bluetoothAdapterCompat
import com.evvelin.xcertplay.orchestration.DongleState
import com.evvelin.xcertplay.orchestration.RouteTrigger
import com.evvelin.xcertplay.orchestration.WirelessBtRoute
import com.evvelin.xcertplay.orchestration.WirelessHotspotMode
import com.evvelin.xcertplay.orchestration.WirelessLinkMemory
import com.evvelin.xcertplay.orchestration.WirelessNoTcpRecovery
import com.evvelin.xcertplay.orchestration.WirelessRouteMemory
import com.evvelin.xcertplay.orchestration.WirelessRoutePlan
import com.evvelin.xcertplay.usbbt.UsbBtSession
import kotlin.ResultKt
import kotlin.UnsignedKt

class DiPlayActivity : ComponentActivity() {
    var pendingCarHotspotSetup = false
    var setupError: String? = null
    /** Set when the connect has to wait for the person to pick a phone. */
    var pendingWireless: Boolean = false
    /** True while an automatic start polls for the radios to become ready. */
    var autoStartWaiting = false
    var pendingAutoConnect: Boolean? = null
    var pendingAutoConnectAtBoot = false
    /** An automatic connect held back until the first-run notice is acknowledged. */
    var startupHeldByNotice = false
    /** Set for a quick-switch connect, which keeps the per-connection hotspot override. */
    var quickSwitchConnect = false
    var bluetoothOffSaid = false
    var pendingReconnectReason: String? = null
    var switchingHotspotOn = false
    var writeSettingsHint = false
    val handler = Handler(Looper.getMainLooper())
    /** The transport of the connect that is waiting on the notification permission prompt. */
    var notificationTransport = true
    /**
     * Registered as a field so it exists before the activity starts, as the result API requires;
     * its result always resumes the connect as a tap, whatever started it.
     */
    val notificationPermission: ActivityResultLauncher<String> =
        registerForActivityResult(ActivityResultContracts.RequestPermission()) {
            connect(notificationTransport, false)
        }

    /**
     * Checks run in a fixed order and any of them can end this call early. An automatic call is
     * dropped while a session runs or after the person tapped disconnect; a tap instead stops the
     * running session below.
     */
    fun connect(wireless: Boolean, automatic: Boolean) {
        autoStartWaiting = false
        // A quick-switch connect keeps the per-connection hotspot override; any other
        // connect clears it.
        if (!quickSwitchConnect) WirelessLinkMemory.overrideForThisConnection = null
        // Cleared at once so the override survives only the one connect that asked for it.
        quickSwitchConnect = false
        val overrideMode = WirelessLinkMemory.overrideForThisConnection
        val reconnectReason = pendingReconnectReason
        // The reason is consumed here, before any early return, so a held or skipped connect drops
        // it.
        pendingReconnectReason = null
        if (automatic && CarPlayBackgroundSession.hasSession()) {
            Log.i(
                "xcertplay-boot",
                "automatic connect(wireless=$wireless) skipped: a CarPlay session is running"
            )
            return
        }
        if (automatic && HostLaunch.userStopped) {
            Log.i("xcertplay-boot", "automatic connect(wireless=$wireless) skipped: the person tapped disconnect")
            return
        }
        // A tap re-enables automatic connects that a disconnect had stopped.
        if (!automatic) HostLaunch.userStopped = false
        // A tap counts as the person being present for the no-TCP recovery.
        if (!automatic) WirelessNoTcpRecovery.shared.personConnected = true
        if (!automatic) SunTimes.leftOnPurpose = false
        Log.i(
            "xcertplay-boot",
            "connect(wireless=$wireless, automatic=$automatic, reconnect=${reconnectReason ?: "none"}): " +
                "CarPlay opens by itself once its picture is live (#289)"
        )
        // This comes after the tap bookkeeping, so a held tap still counts as the person being
        // present.
        if (firstRunNoticePending()) {
            Log.i("xcertplay-boot", "connect(wireless=$wireless, automatic=$automatic) held: first-run notice not acknowledged")
            return
        }
        val trigger =
            when {
                !automatic && reconnectReason != null -> RouteTrigger.RECONNECT
                !automatic -> RouteTrigger.TAP
                // The auto-start extra tells a boot start from a plain app open; a reconnect
                // reason only matters for taps.
                intent?.getBooleanExtra("com.evvelin.xcertplay.extra.AUTO_START", false) == true -> RouteTrigger.BOOT
                else -> RouteTrigger.APP_OPEN
            }
        val vendorOnly = wireless && vendorBluetoothOnly()
        // For wireless, plan the Bluetooth route from the dongle, the car's stack and
        // the remembered route.
        val wirelessDecision: WirelessRoutePlan.Decision?
        if (wireless) {
            val dongle = UsbBtSession.dongle(this)
            val dongleState = when {
                // A running USB session counts as ready before the dongle lookup, which may return
                // null mid-session.
                UsbBtSession.isRunning() -> DongleState.READY
                dongle == null -> DongleState.ABSENT
                UsbBtSession.hasPermission(this, dongle) -> DongleState.READY
                else -> DongleState.NOT_ALLOWED
            }
            val rememberedRoute = WirelessRouteMemory.remembered(this)?.route
            val host = runCatching { bluetoothAdapterCompat(this) }.getOrNull()
            val stack = runCatching { BluetoothStackSupport.classify(this, host) }.getOrNull()
            val now = SystemClock.elapsedRealtime()
            // The car's RFCOMM counts as unusable from a fresh cached verdict, or from a
            // stored one for this exact build that did not hang.
            val carUnusable = if (CarRfcommCheck.cached != null) {
                // A cached verdict expires after 60 s, e.g. cachedAt 10000 and now 75000 give
                // 65000 ms, so it no longer counts. An expired cached verdict does not fall back
                // to the stored one.
                CarRfcommCheck.cached == CarRfcommCheck.Verdict.UNUSABLE && now - CarRfcommCheck.cachedAt < 60000L
            } else {
                runCatching {
                    val rfcommPrefs = applicationContext.getSharedPreferences("car_rfcomm", 0)
                    // The stored verdict only holds for the same build; any read failure counts as
                    // usable.
                    rfcommPrefs.getString("fingerprint", null) == (Build.FINGERPRINT ?: "") &&
                        rfcommPrefs.getBoolean("unusable", false) &&
                        !rfcommPrefs.getBoolean("hung", false)
                }.getOrDefault(false)
            }
            val carBt = ConfigurationCompat.carBtOf(stack, carUnusable)
            // Whether any stored USB Bluetooth link key still decodes.
            val hasLinkKeys = runCatching {
                val context: Context = applicationContext ?: this
                context.getSharedPreferences("free_auto_usb_bt_link_keys", 0).all.values
                    .count { UnsignedKt.decode(it as? String) != null } > 0
            }.getOrDefault(false)
            val carBluetoothOn = externalBtOn()
            val iphonesPaired = !pairedCarPlayIphones().isNullOrEmpty()
            val input =
                WirelessRoutePlan.Input(
                    rememberedRoute,
                    carBt,
                    dongleState,
                    true,
                    trigger,
                    hasLinkKeys,
                    carBluetoothOn,
                    iphonesPaired,
                )
            wirelessDecision = ResultKt.decide(input)
            Log.i("xcertplay-boot", "wireless ${ResultKt.journal(input, wirelessDecision)}")
        } else {
            wirelessDecision = null
        }
        if (wireless) WirelessRouteMemory.trigger = trigger
        // Vendor-only stacks always go over USB; a planned USB route needs the adapter to be
        // present.
        val usbRoute = vendorOnly ||
            (wirelessDecision?.first == WirelessBtRoute.USB_DONGLE && usbBluetoothAdapterPresent())
        if (vendorOnly && !usbBluetoothAdapterPresent()) {
            Log.i(
                "xcertplay-boot",
                "wireless start refused: this head unit has no AOSP Bluetooth stack and no USB Bluetooth adapter"
            )
            offerVendorGuidance(automatic)
            return
        }
        // External Bluetooth is on, but the plan did not pick it and no USB route exists, so the
        // receiver is reported as not plugged in.
        if (wireless && !usbRoute && externalBtOn() && wirelessDecision?.first != WirelessBtRoute.CAR_BLUETOOTH) {
            receiverNotPlugged(automatic)
            return
        }
        // Auto-select applies only without a per-connection override, and it drops any pending
        // manual setup.
        val autoHotspot = AirPlayPersistence.loadWirelessHotspotAutoSelect(this) &&
            overrideMode == null
        if (wireless && autoHotspot) {
            pendingCarHotspotSetup = false
            AirPlayPersistence.syncManualHotspotFromSystem(this)
        }
        if (wireless && pendingCarHotspotSetup) {
            val message = getString(R.string.save_your_hotspot_details_in_connection_setup_first)
            toast(message)
            go("connection")
            return
        }
        // A setup error blocks every connect until it is cleared.
        setupError?.let {
            toast(it)
            return
        }
        val mode = overrideMode ?: AirPlayPersistence.loadWirelessHotspotMode(this)
        if (wireless && mode == WirelessHotspotMode.MANUAL) AirPlayPersistence.syncManualHotspotFromSystem(this)
        // A manual hotspot needs a stored name and password that pass hotspotError; a missing
        // password is checked too.
        if (wireless && !autoHotspot && mode == WirelessHotspotMode.MANUAL) {
            val passphrase = getSharedPreferences("xcertplay_airplay", 0).getString("manual_hotspot_passphrase", null).orEmpty()
            if (hotspotError(storedSsid(), passphrase) != null) {
                pendingCarHotspotSetup = true
                go("connection")
                val message = getString(R.string.save_the_name_and_password_from_the_car_s_hotspot_settings)
                toast(message)
                return
            }
        }
        if (wireless && overrideMode == null && carHotspotOff()) {
            // From Android 8.0 on, the person is asked to switch the car's hotspot on.
            if (RealApi.SDK_INT >= Build.VERSION_CODES.O) {
                // Android 8.0 and later only prompt; the hotspot is not switched on from here.
                carHotspotOffDialog()
                return
            }
            // switchingHotspotOn keeps a second tap from starting another thread. A true result
            // from requestWriteSettingsIfNeeded ends this connect, and every branch here returns.
            if (!switchingHotspotOn && !requestWriteSettingsIfNeeded(automatic, true)) {
                val message = getString(R.string.turning_on_hotspot)
                toast(message)
                switchingHotspotOn = true
                Thread(carHotspotOnTask(), "car-hotspot-on").start()
                return
            }
            return
        }
        if (wireless && !autoHotspot && mode == WirelessHotspotMode.LOCAL_ONLY_HOTSPOT &&
            requestWriteSettingsIfNeeded(automatic, true)
        ) {
            return
        }
        if (wireless && autoHotspot && RealApi.SDK_INT in Build.VERSION_CODES.M..<Build.VERSION_CODES.O) {
            val running = ConfigurationCompat.isOnOrStarting(this)
            // Only a hotspot known to be off asks for write settings; an unknown state (null) goes
            // on.
            if (running == false && requestWriteSettingsIfNeeded(automatic, true)) return
        }
        writeSettingsHint = false
        // Below Android 12, with no USB route, the car's own adapter must be on.
        if (wireless && !usbRoute && RealApi.SDK_INT < Build.VERSION_CODES.S) {
            val carBluetooth = bluetoothAdapterCompat(this)
            // An automatic start never switches the car's Bluetooth on.
            if (carBluetooth != null && QrBitmap.route(this, carBluetooth) == BluetoothRoute.TURN_ON && automatic) {
                Log.i("xcertplay-boot", "automatic wireless start: car Bluetooth is off; not switching it on")
                // The notice is shown once per activity, not on every automatic retry.
                if (!bluetoothOffSaid) {
                    bluetoothOffSaid = true
                    toast(getString(R.string.bt_off_not_switched_on))
                }
                return
            }
            if (carBluetooth != null && QrBitmap.route(this, carBluetooth) == BluetoothRoute.TURN_ON) {
                // Until brokenUntilMs, enabling is not tried again and the reason is explained.
                if (SystemClock.elapsedRealtime() < ConfigurationCompat.brokenUntilMs) {
                    explainCarBluetoothCrash(automatic)
                    return
                }
                val requestAt = SystemClock.elapsedRealtime()
                val enabled = runCatching { carBluetooth.isEnabled }.getOrDefault(false)
                if (ConfigurationCompat.requestEnable(requestAt, enabled, { carBluetooth.enable() })) {
                    toast(getString(R.string.turning_on_bluetooth))
                    val requestedAt = SystemClock.uptimeMillis()
                    val retry = retryConnect(automatic)
                    val recheck = adapterCheck(carBluetooth, automatic)
                    // The adapter is rechecked 500 ms after the enable request; this connect ends
                    // here.
                    handler.postDelayed(postDelayedCheck(carBluetooth, retry, requestedAt, recheck), 500L)
                    return
                }
            }
        }
        val prefsDiplay = getSharedPreferences("diplay", Context.MODE_PRIVATE)
        val selectedPhone = prefsDiplay.getString("phone_address", null)
        // A stored phone that is no longer among the bonded devices is treated as not chosen.
        val selectedPhoneMissing = if (!usbRoute) {
            val bondedPhones = runCatching {
                bluetoothAdapterCompat(this)?.takeIf { it.isEnabled }?.bondedDevices?.map { it.address }?.toSet()
            }.getOrNull()
            // With Bluetooth off or the bond list unreadable or empty, a stored phone is never
            // called missing.
            selectedPhone != null && selectedPhone.isNotEmpty() && !bondedPhones.isNullOrEmpty() && selectedPhone !in bondedPhones
        } else false
        val carplay = if (wireless && !usbRoute) pairedCarPlayIphones() else null
        // With two or more paired CarPlay iPhones, an automatic connect always asks, even with a
        // stored phone.
        if (wireless && carplay != null && carplay.size >= 2 && (automatic || selectedPhone == null || selectedPhoneMissing)) {
            pendingWireless = true
            chooseAmongPaired(carplay)
            return
        }
        if (wireless && !usbRoute && (selectedPhone == null || selectedPhoneMissing)) {
            // With a single candidate, it is saved as the chosen phone and the connect goes on.
            val phone = pairedIphone()
            if (phone == null) {
                pendingWireless = true
                choosePhone()
                return
            }
            val name = runCatching { phone.name }.getOrNull().takeUnless { it.isNullOrBlank() } ?: "iPhone"
            val address = phone.address
            prefsDiplay.edit().putString("phone_address", address).putString("phone_name", name).apply()
            toast(getString(R.string.using_paired_iphone, name))
            render()
        }
        val prefs = getSharedPreferences("diplay", Context.MODE_PRIVATE)
        // The notification permission is asked once; the connect resumes from its result.
        if (RealApi.SDK_INT >= Build.VERSION_CODES.TIRAMISU && this.checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED &&
            !prefs.getBoolean("notification_asked", false)
        ) {
            // Saved before the prompt, so a denial is not asked again.
            prefs.edit().putBoolean("notification_asked", true).apply()
            // Kept so the result callback resumes with the same transport.
            notificationTransport = wireless
            notificationPermission.launch(Manifest.permission.POST_NOTIFICATIONS)
            return
        }
        // Built before any session stop so the same attempt runs once the stop finishes.
        val attempt = connectAttempt(wireless, automatic)
        if (CarPlayBackgroundSession.hasSession()) {
            // A running session is stopped first, then the connect starts over this link.
            stopCarPlaySession(
                reconnectReason
                    ?: "connect(wireless=$wireless) tapped: start it again over this link",
                { attempt() },
            )
        } else {
            attempt()
        }
    }

    /**
     * Polls every 1000 ms on the main looper until the radios are ready. After 30000 ms from
     * startedAt it connects anyway, e.g. startedAt 1000 and now 31500 give 30500.
     */
    fun connectWhenRadiosReady(wireless: Boolean, startedAt: Long) {
        val notice = firstRunNoticePending()
        // With the notice pending, the automatic connect is stored and polling stops until the
        // notice is acknowledged.
        if (notice) {
            autoStartWaiting = false
            pendingAutoConnect = wireless
            pendingAutoConnectAtBoot = true
            startupHeldByNotice = true
            return
        }
        autoStartWaiting = true
        // Only the first pass falls inside 500 ms, since later passes come at least 1000 ms after
        // startedAt.
        if (SystemClock.uptimeMillis() - startedAt < 500L) {
            QrBitmap.run(this)
        }
        val bluetoothRoute = if (wireless) QrBitmap.route(this, bluetoothAdapterCompat(this)) else null
        // A remembered USB route waits up to 30 seconds for its adapter to appear.
        if (wireless && WirelessRouteMemory.remembered(this)?.route == WirelessBtRoute.USB_DONGLE) {
            val usbPresent = usbBluetoothAdapterPresent()
            val waitedMs = SystemClock.uptimeMillis() - startedAt
            // Once the remembered USB adapter appears, the connect starts without waiting for the
            // other radios.
            if (usbPresent) {
                Log.i("xcertplay-boot", "auto-start connect: remembered external Bluetooth is on USB (waitedMs=$waitedMs)")
                connect(true, true)
                return
            }
            val trigger = RouteTrigger.BOOT
            if (trigger != RouteTrigger.TAP && waitedMs < 30000L) {
                // The wait is logged only on the first pass.
                if (waitedMs < 500L) {
                    Log.i("xcertplay-boot", "auto-start: waiting for the remembered external Bluetooth on USB")
                }
                handler.postDelayed({ connectWhenRadiosReady(wireless, startedAt) }, 1000L)
                return
            }
            Log.i("xcertplay-boot", "auto-start: remembered external Bluetooth not on USB after $waitedMs ms; fallback")
        }
        // Guidance toward USB does not wait for anything.
        if (bluetoothRoute == BluetoothRoute.GUIDE_TO_USB) {
            connect(true, true)
            return
        }
        val bluetoothReady = bluetoothRoute == null || bluetoothRoute == BluetoothRoute.USE ||
            bluetoothRoute == BluetoothRoute.GUIDE_TO_USB
        val hotspotReady = !(wireless && carHotspotOff())
        val waitedMs = SystemClock.uptimeMillis() - startedAt
        if ((bluetoothReady && hotspotReady) || waitedMs >= 30000L) {
            Log.i("xcertplay-boot", "auto-start connect wireless=$wireless waitedMs=$waitedMs bluetooth=$bluetoothReady hotspot=$hotspotReady")
            connect(wireless, true)
            return
        }
        handler.postDelayed({ connectWhenRadiosReady(wireless, startedAt) }, 1000L)
    }

}
