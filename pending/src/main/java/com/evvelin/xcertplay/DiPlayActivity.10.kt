package com.evvelin.xcertplay

import android.bluetooth.BluetoothAdapter
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.PackageManager
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.provider.Settings
import android.util.Log
import android.view.View
import android.widget.TextView
import androidx.activity.ComponentActivity
import androidx.core.os.ConfigurationCompat
import androidx.core.view.MenuHostHelper
import com.qipay.R
import com.evvelin.xcertplay.compat.RealApi
import com.evvelin.xcertplay.compat.checkSelfPermissionCompat
import com.evvelin.xcertplay.network.LegacySoftApManager
import com.evvelin.xcertplay.orchestration.WifiCredentialQr
import com.evvelin.xcertplay.orchestration.WirelessHotspotMode
import com.evvelin.xcertplay.orchestration.WirelessLinkMemory
import java.io.File
import java.lang.ref.WeakReference
import java.util.Locale
import kotlin.defaultOffer
import kotlin.load

class DiPlayActivity : ComponentActivity() {
    val handler = Handler(Looper.getMainLooper())
    var page = "home"
    val backStack = ArrayList<String>()
    var initialLaunch = true
    var behindWaits = 0
    var quickSwitchConnect = false
    lateinit var returnResume: MenuHostHelper
    lateinit var tick: Runnable
    val afterHomeIsBack = ArrayList<() -> Unit>()
    var languagePreferenceAtCreate: String? = null
    // Set when we start one of our own activities, so onUserLeaveHint skips it.
    var startingOwnActivity = false
    var connectAfterWriteSettings = false
    var writeSettingsHint = false
    var setupError: String? = null
    var restoredFromState = false
    var startupHeldByNotice = false
    var startupPermissionStep = 0
    var pendingCarHotspotSetup = false
    var wifiCardPasswordShown = false
    companion object {
        @Volatile var resumedScreen: WeakReference<DiPlayActivity>? = null
        // The start-up install check runs once per process.
        var startupInstallChecked = false

        @Volatile var keptUpdate: KeptUpdate? = null
    }

    var updateStatusView: TextView? = null

    var homeRow: ConnectionStatusRow? = null

    // Auto-connect decided at start-up; it runs once start-up is through.
    var pendingAutoConnect: Boolean? = null
    var pendingAutoConnectAtBoot = false

    var notAReopen = false
    var settingsTab = 0
    override fun onResume() {
        super.onResume()
        startingOwnActivity = false
        // A locale change lands here as a resume. Before Android 13 the
        // Resources still hold the old language, so recreate once.
        if (RealApi.SDK_INT < 33 &&
            AppLocale.preference(this) != languagePreferenceAtCreate
        ) {
            // Nothing below runs on an instance about to be replaced.
            recreate()
            return
        }
        resumedScreen = WeakReference(this)
        // The home-key path flags itself; take the flag once, unless this
        // resume was marked as not being a reopen.
        val comingFromHome = synchronized(SunTimes) {
            val was = SunTimes.homeReopen
            SunTimes.homeReopen = false; was
        } && !notAReopen
        notAReopen = false
        val afterHome = afterHomeIsBack.isNotEmpty()
        if (afterHomeIsBack.isNotEmpty()) {
            // Copied before clearing so a callback that queues another one lands in the list for
            // the next resume, not this loop. Posting runs them after this resume finishes.
            val deferred = afterHomeIsBack.toList(); afterHomeIsBack.clear()
            handler.post { deferred.forEach { it() } }
        }
        // A resume also restarts the idle clock.
        val now = SystemClock.uptimeMillis()
        AutoReturnToCarPlay.shared.touched(now)
        ConfigurationCompat.listener = carPlayAttention
        resumePendingUpdate()
        handler.post { refreshStatus() }
        defaultOffer = usbDefaultOffer
        handler.post { runPendingAutoConnect() }
        // Removing first keeps a single tick chain running however often the activity resumes.
        handler.removeCallbacks(tick)
        handler.post(tick)
        // Only a return from the system settings screen is acted on, never the first resume.
        if (connectAfterWriteSettings && !initialLaunch) {
            connectAfterWriteSettings = false
            if (LegacySoftApManager.canWriteSettings(this)) {
                writeSettingsHint = false
                handler.post { runPendingAutoConnect() }
            } else {
                Log.i("xcertplay-boot", "back from Modify system settings without it; hint on the home screen")
                writeSettingsHint = true
            }
        }
        // A journey step that sent the person elsewhere is taken once; it
        // continues only if the step is now done.
        if (!initialLaunch) {
            // The pending step is cleared before checking, so it is acted on at most once even
            // when it is not yet satisfied.
            val pending = returnResume.mMenuProviders
            var done: ReturnStep? = null
            if (pending != null) {
                returnResume.mMenuProviders = null
                val step = pending as ReturnStep
                val satisfied = when (step) {
                    ReturnStep.ENABLE_CAR_HOTSPOT -> !carHotspotOff()
                    ReturnStep.TRUST_IPHONE -> pairedIphone() != null
                    ReturnStep.ALLOW_BLUETOOTH -> RealApi.SDK_INT < 31 ||
                        checkSelfPermission(android.Manifest.permission.BLUETOOTH_CONNECT) == PackageManager.PERMISSION_GRANTED
                    ReturnStep.ALLOW_LOCATION -> checkSelfPermissionCompat(
                        this, android.Manifest.permission.ACCESS_FINE_LOCATION
                    ) == PackageManager.PERMISSION_GRANTED
                }
                if (satisfied) done = step
            }
            done?.let { step -> handler.post { returnToStep(step) } }
        }
        // Returns before rendering when the resume hands straight back to the host screen.
        if (!initialLaunch && reopenToCarPlay(comingFromHome, afterHome)) return
        GenericClusterPlaceholder.ensure(this)
        if (!initialLaunch && (page == "home" || page == "settings" || page == "connection")) render()
        if (!initialLaunch) keptUpdate?.let { pending ->
            // The cached APK is gone: start over, never a dead install.
            if (!pending.apk.isFile()) {
                keptUpdate = null
                showKeptUpdate()
            } else if (pending.waitingForUnknownSources) {
                val setting = unknownSourcesSetting()
                // From Android 8 the permission is per app, so the return here is taken as the
                // go-ahead. Earlier, a missing or non-zero setting also counts as on.
                if (RealApi.SDK_INT >= 26 || setting == null || setting != 0) {
                    pending.waitingForUnknownSources = false
                    Log.i("DiPlayUpdate", "unknown sources on now: installing the kept update")
                    verifyAndInstall(updateStatusView ?: TextView(this), this, pending.available, pending.apk)
                } else showKeptUpdate()
            } else showKeptUpdate()
        }
        if (initialLaunch) run {
            initialLaunch = false
            // Auto-connect is only planned on a fresh start with no setup error, no live
            // background session, the preference on (default true) and no explicit page.
            if (setupError == null && !CarPlayBackgroundSession.hasSession() && !restoredFromState &&
                getSharedPreferences("diplay", 0).getBoolean("auto_connect", true) &&
                intent.getStringExtra("page") == null
            ) {
                val bootAttach = intent.getBooleanExtra("com.evvelin.xcertplay.extra.AUTO_START", false)
                automaticStartFromUsb(if (bootAttach) "BOOT" else "APP_OPEN")?.let { forHotspot ->
                    pendingAutoConnect = forHotspot
                    pendingAutoConnectAtBoot = bootAttach
                }
            }
            // The planned auto-connect is kept and runs once the notice is through.
            if (firstRunNoticePending()) {
                startupHeldByNotice = true
                Log.i("xcertplay-boot", "start-up held by the first-run notice (auto-connect=${pendingAutoConnect != null})")
                return
            }
            if (!restoredFromState && intent.getStringExtra("page") == null &&
                !intent.getBooleanExtra("com.evvelin.xcertplay.extra.STAY", false) && !isDongleAttach(intent) &&
                reopenToCarPlay(comingFromHome, afterHome)
            ) return
            // Read before setting, so only the first start-up in this process may install a staged
            // update before the host opens.
            val alreadyChecked = startupInstallChecked
            startupInstallChecked = true
            load(this)?.let { staged ->
                if (staged.available.manifest.versionCode <= installedVersionCode()) {
                    // The staged update is not newer, so its record and APK are dropped; commit
                    // writes synchronously before start-up goes on.
                    getSharedPreferences("free_auto_staged_update", 0).edit().clear().commit()
                    try { java.io.File(java.io.File(filesDir, "update"), "staged.apk").delete() } catch (_: Throwable) {}
                } else {
                    // A launcher start (not an automatic one), or a staged
                    // update from another boot, installs before CarPlay.
                    val launcherStart = intent?.action == Intent.ACTION_MAIN &&
                        intent?.hasCategory(Intent.CATEGORY_LAUNCHER) == true &&
                        !intent.getBooleanExtra("com.evvelin.xcertplay.extra.AUTO_START", false)
                    val stagedAt = staged.stagedBootStart
                    // currentTimeMillis minus elapsedRealtime is the wall-clock time of this boot.
                    // Differing from the staged value by over two minutes means another boot, e.g.
                    // boot at 999_600_000 and staged at 999_650_000 differ by 50_000, so it counts
                    // as the same boot.
                    val bootChanged = java.lang.Math.abs(
                        System.currentTimeMillis() - SystemClock.elapsedRealtime() - stagedAt
                    ) > 120_000L
                    // Any earlier auto-connect plan is dropped because the install takes over this
                    // start-up.
                    if (!CarPlayBackgroundSession.hasSession() && !alreadyChecked && (launcherStart || bootChanged)) {
                        pendingAutoConnect = null
                        installStaged("start-up before CarPlay (launcher=$launcherStart)")
                        return
                    }
                }
            }
            // When first-launch setup starts, auto-connect waits for it and is marked as a boot
            // start.
            if (startFirstLaunchSetupOnce()) pendingAutoConnectAtBoot = true else runPendingAutoConnect()
        }
    }

    fun onRowAction(action: ConnectionUi.RowAction) {
        val progress = connectionInput().progress
        // The steps pages fix the transport; otherwise the progress decides.
        val wireless = when {
            page == "steps-wl" -> true
            // After a cancel from the iPhone side the retry is wired.
            page == "steps-wd" || progress.iphoneAfterCancel -> false
            else -> progress.wireless
        }
        when (action) {
            ConnectionUi.RowAction.TOGGLE_STEPS -> {
                ConnectionProgress.toggleStepsExpanded()
                refreshStatus(); render()
            }
            ConnectionUi.RowAction.CANCEL, ConnectionUi.RowAction.STOP, ConnectionUi.RowAction.DISCONNECT -> {
                // Disabled at once so repeated taps cannot start a second stop.
                homeRow?.isEnabled = false
                WirelessLinkMemory.overrideForThisConnection = null; val reason = "the person tapped ${action.name.lowercase(Locale.US)}"
                // This flag makes openProjection refuse to open unless a session is still live.
                HostLaunch.userStopped = true
                // Read and change under the same lock so a concurrent update is not lost.
                synchronized(ConnectionProgress) {
                    if (ConnectionProgress.state.stepsExpanded) {
                        ConnectionProgress.set(ConnectionProgress.state.copy(stepsExpanded = false))
                    }
                }
                stopCarPlaySession(reason) {
                    Log.i("xcertplay-boot", "stopped: $reason")
                    render()
                }
            }
            ConnectionUi.RowAction.RETRY_WIRELESS -> { ConnectionProgress.clearIphoneAfterCancel(); connect(wireless, false) }
            ConnectionUi.RowAction.USE_WIFI_P2P -> {
                // The override lasts for this connection only.
                WirelessLinkMemory.overrideForThisConnection = WirelessHotspotMode.WIFI_P2P
                Log.i("xcertplay-boot", "quick switch: Wi-Fi Direct for this connection (setting unchanged)")
                ConnectionProgress.handled(getString(R.string.qs_handled_wifi_direct))
                // Marks this connect as a quick switch.
                quickSwitchConnect = true
                connect(true, false)
            }
            ConnectionUi.RowAction.TOGGLE_WIFI_CARD -> {
                ConnectionProgress.toggleWifiCard()
                // A toggled card always starts with its password hidden.
                wifiCardPasswordShown = false
                refreshStatus(); render()
            }
            ConnectionUi.RowAction.USE_WIRELESS, ConnectionUi.RowAction.USE_WIRED ->
                { ConnectionProgress.clearIphoneAfterCancel(); connect(action == ConnectionUi.RowAction.USE_WIRELESS, false) }
        }
    }

    override fun onSaveInstanceState(outState: Bundle) {
        // Only these values survive recreation; every other field starts from its default in the
        // new instance.
        outState.putString("page", page)
        outState.putStringArrayList("back_stack", backStack)
        outState.putBoolean("pending_car_hotspot", pendingCarHotspotSetup)
        outState.putInt("startup_permission_step", startupPermissionStep)
        outState.putInt("settings_tab", settingsTab)
        super.onSaveInstanceState(outState)
    }

    var stoppedNow = false
    override fun onStart() {
        super.onStart()
        stoppedNow = false
    }
    override fun onStop() {
        // Set before super so code reached from onStop already sees the stopped state.
        stoppedNow = true
        super.onStop()
    }

    override fun onUserInteraction() {
        super.onUserInteraction()
        val shared = AutoReturnToCarPlay.shared
        SystemClock.uptimeMillis()
        synchronized(shared) {}
    }
    // Home press or a switch to another app; our own activity starts are skipped.
    override fun onUserLeaveHint() {
        super.onUserLeaveHint()
        // Taken once, so only the start that set it is skipped.
        if (startingOwnActivity) { startingOwnActivity = false; return }
        SunTimes.leavingToAnotherApp()
    }
    override fun onWindowFocusChanged(hasFocus: Boolean) {
        super.onWindowFocusChanged(hasFocus)
        WifiCredentialQr.focusChanged(this, hasFocus)
    }

    fun openCarClientWifiSettings() {
        val ordinary = Intent(Settings.ACTION_WIFI_SETTINGS)
        // When BYD car settings answers, go to the car home first so the
        // Wi-Fi panel opens above it.
        val destination = getPackageManager().resolveActivity(ordinary, 0)
            ?.activityInfo?.packageName
        // When the car settings package handles Wi-Fi, the home screen is started first so the
        // panel opens above it.
        if (destination == "com.byd.carsettings") {
            runCatching {
                startActivity(Intent(Intent.ACTION_MAIN)
                    .addCategory(Intent.CATEGORY_HOME))
            }
        }
        openSystem(ordinary)
    }

    fun openCarWifiSettings() {
        val tethering = Intent("com.android.settings.WIFI_TETHER_SETTINGS")
        val resolved = getPackageManager().resolveActivity(tethering, 0)
        val target = resolved?.activityInfo?.packageName
        if (target == "com.byd.carsettings") {
            runCatching {
                startActivity(Intent(Intent.ACTION_MAIN)
                    .addCategory(Intent.CATEGORY_HOME))
            }
        }
        // A null target means nothing handles the tether intent; a failing start also falls
        // through.
        if (target != null && runCatching { startActivity(tethering) }.isSuccess) return
        // Before Android 8 try the old tether settings activity; below
        // Android 5 only when a Bluetooth adapter is present.
        if (RealApi.SDK_INT < 26 && (RealApi.SDK_INT >= 21 ||
                runCatching { BluetoothAdapter.getDefaultAdapter() != null }.getOrDefault(true))
        ) {
            val direct = Intent()
                .setClassName(
                    "com.android.settings",
                    "com.android.settings.Settings\$TetherSettingsActivity"
                )
            if (runCatching { getPackageManager().resolveActivity(direct, 0) != null }
                    .getOrDefault(false) &&
                runCatching { startActivity(direct) }.isSuccess
            ) return
        }

        // Fall back to the main settings screen with a hint.
        toast(getString(R.string.open_personal_hotspot_in_settings))
        openSystem(Intent(Settings.ACTION_SETTINGS))
    }

    fun openProjection(behind: Boolean) {
        // No host opens while the first-run notice is still pending.
        if (firstRunNoticePending()) return
        // After the person tapped Disconnect, only a live session may reopen.
        if (HostLaunch.userStopped && !CarPlayBackgroundSession.hasSession()) {
            Log.w("xcertplay-boot", "CarPlay not opened: the person tapped disconnect", Throwable("open path"))
            return
        }
        // Reorder brings an existing host to the front rather than stacking a new one.
        val intent = Intent(this, CarPlayHostActivity::class.java).addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT)
        // The decor view is used only once laid out; otherwise the content view is measured.
        val content = window?.decorView?.takeIf { it.width > 0 && it.height > 0 } ?: findViewById<View>(android.R.id.content)
        // A landscape-locked activity still laid out as portrait waits a
        // little for its rotation before opening behind.
        val locked = requestedOrientation.let {
            it == ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE ||
                it == ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE ||
                it == ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE ||
                it == ActivityInfo.SCREEN_ORIENTATION_USER_LANDSCAPE
        }
        // The post-increment allows ten retries of 200 ms, about two seconds, before opening
        // anyway; the counter resets once the open goes ahead.
        if (behind && locked && content != null && content.height > content.width && behindWaits++ < 10) {
            handler.postDelayed({ openProjection(true) }, 200L); return
        }
        behindWaits = 0
        // An open the person asked for clears the left-on-purpose mark.
        if (!behind) SunTimes.leftOnPurpose = false
        // The behind extras are added only when a real size is known, so the transition choice
        // below follows whether they were set.
        if (behind && content != null && content.width > 0 && content.height > 0)
            intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION).putExtra("com.evvelin.xcertplay.extra.BEHIND", true)
                .putExtra("com.evvelin.xcertplay.extra.WIDTH", content.width)
                .putExtra("com.evvelin.xcertplay.extra.HEIGHT", content.height)
        startActivity(intent)
        // BEHIND hands the host DiPlay's content size and opens without a
        // transition; a normal open keeps the fade.
        if (intent.getBooleanExtra("com.evvelin.xcertplay.extra.BEHIND", false)) overridePendingTransition(0, 0)
        else overridePendingTransition(R.anim.fa_fade_in, R.anim.fa_fade_out)
    }
}
