package com.evvelin.xcertplay

import android.app.AlertDialog
import android.app.Dialog
import android.content.BroadcastReceiver
import android.content.Intent
import android.content.res.Configuration
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.util.Log
import android.view.WindowManager
import androidx.activity.ComponentActivity
import androidx.activity.OnBackPressedCallback
import androidx.core.view.WindowCompat
import androidx.core.view.WindowInsetsCompat
import androidx.core.view.WindowInsetsControllerCompat
import com.qipay.R
import com.evvelin.xcertplay.compat.LowMemoryGate
import com.evvelin.xcertplay.compat.RealApi
import com.evvelin.xcertplay.compat.isDestroyedCompat
import com.evvelin.xcertplay.hud.BydBatteryStatus
import com.evvelin.xcertplay.hud.BydNavigationOutputs
import com.evvelin.xcertplay.hud.BydOutputSettings
import com.evvelin.xcertplay.hud.BydStandaloneHudOutput
import com.evvelin.xcertplay.orchestration.UsbStartDecision
import com.evvelin.xcertplay.orchestration.WifiCredentialQr
import com.evvelin.xcertplay.usbbt.UsbBtSession
import java.lang.ref.WeakReference

class DiPlayActivity : ComponentActivity() {
    var autoStartWaiting = false
    var bondWatcher: BroadcastReceiver? = null
    var firstRunNoticeDialog: Dialog? = null
    var hostConsentDone: (() -> Unit)? = null
    var lastUi: ConnectionUi? = null
    var notAReopen = false
    var pairing: IphonePairing? = null
    var pendingAutoConnect: Boolean? = null
    var pendingAutoConnectAtBoot = false
    var pendingCarHotspotSetup = false
    var restoredFromState = false
    var rotationDialog: AlertDialog? = null
    var settingsTab = 0
    var setupError: String? = null
    var startupHeldByNotice = false
    var startupPermissionStep = 0
    var updateProgressDialog: AlertDialog? = null
    var vendorAtRender = false
    val handler = Handler(Looper.getMainLooper())
    // Current screen key; backStack holds the screens Back returns to.
    var page = "home"
    val backStack = ArrayList<String>()
    val tick: Runnable
    var languagePreferenceAtCreate: String? = null
    var stoppedNow = false
    val usbDefaultOffer: () -> Unit
    val usbBtDiscoverableListener: () -> Unit
    val carPlayAttention: () -> Unit

    fun onCard(wireless: Boolean) {
        val card = lastUi?.let { if (wireless) it.wireless else it.wired }
        // Without a rendered card the default action is CONNECT.
        when (card?.action ?: ConnectionUi.CardAction.CONNECT) {
            ConnectionUi.CardAction.CONNECT -> {
                if (wireless && vendorBluetoothOnly() && !usbBluetoothAdapterPresent()) {
                    offerVendorGuidance(false)
                    return
                }
                if (!CarPlayBackgroundSession.hasSession()) {
                    connect(wireless, false)
                    return
                }
                // The stored transport defaults to wireless. When it matches the requested one,
                // the running session is reopened instead of restarted.
                if (getSharedPreferences("xcertplay_airplay", MODE_PRIVATE)
                        .getBoolean("wireless_enabled", true) == wireless) {
                    openProjection(false)
                    return
                }
                // A session runs over the other transport: ask before switching.
                Appearance.dialog(this)
                    .setTitle(getString(if (wireless) R.string.switch_to_wireless_title else R.string.switch_to_wired_title))
                    .setMessage(getString(if (wireless) R.string.switch_to_wireless_body else R.string.switch_to_wired_body))
                    .setPositiveButton(getString(R.string.switch_confirm)) { _, _ -> connect(wireless, false) }
                    .setNegativeButton(getString(R.string.cancel), null)
                    .show()
            }
            ConnectionUi.CardAction.OPEN -> openProjection(false)
            ConnectionUi.CardAction.RECEIVER ->
                if (vendorAtRender) showReceiverHelp() else receiverNotPlugged(false)
            ConnectionUi.CardAction.USB_PERMISSION -> {
                val device = UsbBtSession.attachedDongle(this)
                if (device != null) {
                    bringToFrontForDialog("USB permission for the Bluetooth receiver")
                    UsbBtSession.permissionResult = { render() }
                    UsbBtSession.requestPermission(this, device)
                    showDongleDefaultHintOnce()
                }
            }
            ConnectionUi.CardAction.CHOOSE_PHONE ->
                if (vendorAtRender) connect(true, false) else choosePhone()
            ConnectionUi.CardAction.NONE -> Unit
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        val dark = Appearance.isDark(this)
        setTheme(Appearance.activityTheme(dark))
        SunTimes.install(application)
        super.onCreate(savedInstanceState)

        // A receiver attach while the wheel-key wizard or the head-unit check is open
        // never opens a second home.
        if (savedInstanceState == null && isDongleAttach(intent)) {
            if (QrBitmap.isOpen() ||
                HeadUnitCheckActivity.openScreen?.get()?.let { !it.isFinishing && !it.destroyed } == true) {
                val other = HostLaunch.home?.get()
                    ?.takeIf { it !== this && !it.isFinishing && !it.isDestroyedCompat() }
                // With the wheel-key wizard open, nothing is forwarded. With only the head-unit
                // check open, an existing, live home other than this one gets the attach.
                if (!QrBitmap.isOpen() && other != null) {
                    Log.i("xcertplay-boot", "external Bluetooth attached while the head-unit check is open: no second home; delivered to the existing one")
                    other.onDongleAttached(intent)
                } else {
                    logDongleAttach(intent, true)
                    Log.i("xcertplay-boot", "external Bluetooth attached while the wheel-key wizard / check is open: it stays in front")
                }
                // This instance ends before it is registered as home below, so a forwarding
                // instance never replaces the real one.
                finish()
                overridePendingTransition(0, 0)
                return
            }
        }
        val memCritical = runCatching { LowMemoryGate.snapshot(this).critical }.getOrDefault(false)
        if (memCritical) Log.i("xcertplay-boot", "memory critical: logcat recording off")
        else {
            // Record logcat right away only with enough heap and free memory; otherwise later.
            val snapshot = LowMemoryGate.snapshot(this)
            // Logcat starts at once only from SDK 19, with a heap class above 64 MB and at least
            // 768 MB free; a free reading below 1 MB also counts as enough. For example,
            // heapClassMb 128 with availMb 512 waits 2.5 s instead.
            if (RealApi.SDK_INT >= 19 && snapshot.heapClassMb > 64 &&
                (snapshot.availMb < 1L || snapshot.availMb >= 768L)) {
                LogcatRecorder.start(this)
            } else {
                window.decorView.postDelayed({ LogcatRecorder.start(this) }, 2500L)
            }
        }

        HostLaunch.home = WeakReference(this)
        // A launcher start or an automatic start clears an earlier user stop.
        if (savedInstanceState == null) {
            val intent = getIntent()
            when {
                intent?.hasCategory(Intent.CATEGORY_LAUNCHER) == true -> HostLaunch.userStopped = false
                intent?.getBooleanExtra("com.evvelin.xcertplay.extra.AUTO_START", false) == true ->
                    HostLaunch.userStopped = false
            }
        }
        getIntent()?.let { fresh ->
            if (fresh.getBooleanExtra("com.evvelin.xcertplay.extra.IPHONE_AFTER_CANCEL", false))
                ConnectionProgress.noteIphonePluggedAfterCancel()
        }
        // A receiver attach during a live CarPlay session sends this screen to the background.
        if (savedInstanceState == null && isDongleAttach(intent)) {
            logDongleAttach(intent, true)
            if (CarPlayBackgroundSession.hasSession() || HostLaunch.connecting()) {
                Log.i(
                    "xcertplay-boot",
                    "external Bluetooth attached while CarPlay runs: Free Auto stays behind"
                )
                moveTaskToBack(true)
            }
        }
        // No bonding watcher in vendor-Bluetooth-only mode; a failed registration also leaves it
        // null.
        bondWatcher =
            if (vendorBluetoothOnly()) {
                null
            } else runCatching {
                IphonePairing.watchBonding(this) { render() }
            }.getOrNull()
        languagePreferenceAtCreate = AppLocale.preference(this)
        if (BydStandaloneHudOutput.available(applicationContext)) {
            BydNavigationOutputs.start(applicationContext)
        }
        if (BydOutputSettings.batteryToIphone(applicationContext)) {
            BydBatteryStatus.start(applicationContext)
        }
        // Full screen: the status bar stays hidden.
        WindowCompat.setDecorFitsSystemWindows(window, true)
        if (RealApi.SDK_INT < 30) {
            @Suppress("DEPRECATION")
            window.addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN)
        }
        WindowInsetsControllerCompat(window, window.decorView).hide(WindowInsetsCompat.Type.statusBars())
        // Stays null on success. A non-null message blocks automatic starts later.
        setupError = runCatching { CarPlayAuth.ensure(this) }.exceptionOrNull()?.let {
            Log.e("DiPlaySetup", "CarPlay authentication could not be loaded", it)
            getString(R.string.setup_error_auth)
        }
        restoredFromState = savedInstanceState != null
        pendingCarHotspotSetup = savedInstanceState?.getBoolean("pending_car_hotspot") ?: false
        startupPermissionStep = savedInstanceState?.getInt("startup_permission_step") ?: 0
        settingsTab = savedInstanceState?.getInt("settings_tab") ?: 0
        CarDisplay.landscapeOnPortraitPhone(this)
        // A saved page wins over the intent extra, then home.
        page = savedInstanceState?.getString("page")
            ?: intent.getStringExtra("page") ?: "home"
        savedInstanceState?.getStringArrayList("back_stack")?.let(backStack::addAll)
        render()
        // Recovery prompts wait while the first-run notice is pending.
        if (!firstRunNoticePending()) {
            // The wireless-recovery page is never kept: go home, then ask for confirmation.
            if (page == "wireless-recovery") {
                go("home")
                confirmWirelessReset()
            }
            handleBluetoothRecovery()
        }
        onBackPressedDispatcher.addCallback(this, object : OnBackPressedCallback(true) {
            override fun handleOnBackPressed() {
                // An empty back stack closes the screen.
                val previous = backStack.removeLastOrNull()
                if (previous != null) {
                    page = previous
                    render()
                } else finish()
            }
        })
    }

    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
        CarDisplay.onConfigurationChanged(this)
        render()
        // Keep the first-run notice sized to the new screen.
        firstRunNoticeDialog?.window?.let {
            val dm = it.context.resources.displayMetrics
            // 90% of the screen width, at most 760 dp. For example, 1920 px at density 2 gives
            // min(1728, 1520) = 1520 px.
            it.setLayout(minOf((dm.widthPixels * 0.9f).toInt(), (760 * dm.density).toInt()), WindowManager.LayoutParams.WRAP_CONTENT)
            // Below API 30 the flag is needed again for the dialog's own window.
            if (Build.VERSION.SDK_INT < 30) @Suppress("DEPRECATION")
            it.addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN)
        }
    }

    override fun onDestroy() {
        // Clear the shared reference only if it still points here; a newer instance may already
        // have replaced it.
        if (HostLaunch.home?.get() === this) HostLaunch.home = null
        hostConsentDone = null
        firstRunNoticeDialog?.takeIf { it.isShowing }?.dismiss()
        firstRunNoticeDialog = null
        // The rotation trial is cleared only when its dialog was still showing.
        rotationDialog?.takeIf { it.isShowing }?.let {
            rotationDialog?.dismiss()
            ScreenRotation.trial = null
        }
        pairing?.stop(); pairing = null
        UsbBtSession.listeners.remove(usbBtDiscoverableListener)
        updateProgressDialog?.let { dialog ->
            runCatching { dialog.dismiss() }
        }
        updateProgressDialog = null
        if (resumedScreen?.get() === this) resumedScreen = null
        bondWatcher?.let { receiver ->
            runCatching { unregisterReceiver(receiver) }
        }
        bondWatcher = null
        // The USB receiver is released only when the app really leaves and nothing connects.
        if (isFinishing && isTaskRoot && !CarPlayBackgroundSession.hasSession() && !HostLaunch.connecting()) {
            runCatching { UsbBtSession.releaseForExit("Free Auto closed") }
        }
        super.onDestroy()
    }

    internal fun onDongleAttached(intent: Intent) {
        // Read the field once so the log line and the check below use the same value.
        val stoppedNow = stoppedNow
        logDongleAttach(intent, stoppedNow)
        // When the screen is stopped and CarPlay runs or connects, the attach only sends this task
        // back.
        if (stoppedNow && (CarPlayBackgroundSession.hasSession() || HostLaunch.connecting())) {
            Log.i("xcertplay-boot", "external Bluetooth attached while CarPlay runs: Free Auto stays behind")
            moveTaskToBack(true)
            return
        }
        if (!firstRunNoticePending()) {
            val decision = UsbStartDecision.decide(UsbStartDecision.read(this))
            val start = decision.start
            val usbDongleStart = start == UsbStartDecision.Start.USB_DONGLE
            Log.i("xcertplay-boot", "external Bluetooth attached (#271): usb.start=" + start + " reason=" + decision.reason)
            // An automatic wireless start needs every one of these: a USB receiver start decision,
            // no setup error, no session or connection in progress, no pending automatic start,
            // auto-connect on (default true) and an iPhone to start.
            if (usbDongleStart && setupError == null && !CarPlayBackgroundSession.hasSession() &&
                !HostLaunch.connecting() && !autoStartWaiting &&
                getSharedPreferences("diplay", MODE_PRIVATE).getBoolean("auto_connect", true) &&
                carPlayIphoneToStart()) {
                Log.i("xcertplay-boot", "external Bluetooth attached: automatic wireless start over it")
                // Posted so connect runs after the current intent is fully handled.
                handler.post { connect(true, false) }
            }
        }
    }

    override fun onNewIntent(intent: Intent) {
        // The current intent and page stay as they are, and the back stack is kept.
        if (intent.getBooleanExtra("com.evvelin.xcertplay.extra.STAY", false)) {
            // Neither a reopen nor a new task intent.
            notAReopen = true
            super.onNewIntent(intent)
            return
        }
        // A receiver attach does not replace the intent or change the page.
        if (isDongleAttach(intent)) {
            notAReopen = true
            super.onNewIntent(intent)
            onDongleAttached(intent)
            return
        }
        super.onNewIntent(intent)
        setIntent(intent)
        intent.getStringExtra("page")?.let { notAReopen = true }
        if (intent.getBooleanExtra("com.evvelin.xcertplay.extra.IPHONE_AFTER_CANCEL", false)) {
            notAReopen = true
            ConnectionProgress.noteIphonePluggedAfterCancel()
            page = "home"
            render()
        }
        // A new intent resets navigation: the given page or home, with an empty back stack.
        page = intent.getStringExtra("page") ?: "home"
        backStack.clear()
        render()
        val setupNoticePending = firstRunNoticePending()
        if (!setupNoticePending) {
            if (page == "wireless-recovery") {
                go("home")
                confirmWirelessReset()
            }
            handleBluetoothRecovery()
        }
        // A null result means no automatic start; otherwise it carries the transport to connect
        // with.
        val autoStart = if (intent.getBooleanExtra("com.evvelin.xcertplay.extra.AUTO_START", false) &&
            setupError == null && !CarPlayBackgroundSession.hasSession() &&
            getSharedPreferences("diplay", MODE_PRIVATE).getBoolean("auto_connect", true)) {
            automaticStartFromUsb("BOOT")
        } else null
        autoStart?.let { notificationTransport ->
            // An automatic start waits until the first-run notice is closed.
            if (setupNoticePending) {
                pendingAutoConnect = notificationTransport
                pendingAutoConnectAtBoot = true
                startupHeldByNotice = true
            } else connectWhenRadiosReady(notificationTransport, SystemClock.uptimeMillis())
        }
    }

    override fun onPause() {
        WifiCredentialQr.focusChanged(this, false)
        // Each shared hook is cleared only while it still belongs to this instance, so a newer
        // screen's hooks survive this pause.
        handler.removeCallbacks(tick)
        if (resumedScreen?.get() === this) resumedScreen = null
        if (ConnectionProgress.listener === carPlayAttention)
            ConnectionProgress.listener = null
        if (GenericClusterPlaceholder.owner === this)
            GenericClusterPlaceholder.dismiss("owner paused")
        if (UsbBtSession.defaultOffer === usbDefaultOffer)
            UsbBtSession.defaultOffer = null
        super.onPause()
    }

    companion object {
        /**
         * Read and written from other threads; volatile makes a new reference visible at once.
         */
        @Volatile
        @JvmField
        var resumedScreen: WeakReference<DiPlayActivity>? = null
    }
}
