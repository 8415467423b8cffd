package com.evvelin.xcertplay

import android.Manifest
import android.app.AlertDialog
import android.app.Dialog
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.content.BroadcastReceiver
import android.content.ClipData
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.ActivityInfo
import android.content.pm.PackageManager
import android.content.res.ColorStateList
import android.content.res.Configuration
import android.graphics.Color
import android.graphics.Typeface
import android.graphics.drawable.ColorDrawable
import android.graphics.drawable.Drawable
import android.graphics.drawable.GradientDrawable
import android.hardware.usb.UsbDevice
import android.hardware.usb.UsbManager
import android.media.AudioManager
import android.net.Uri
import android.net.wifi.WifiConfiguration
import android.net.wifi.WifiManager
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.provider.Settings
import android.text.InputType
import android.text.TextUtils
import android.util.Log
import android.util.TypedValue
import android.view.Gravity
import android.view.KeyEvent
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.view.WindowManager
import android.view.inputmethod.EditorInfo
import android.view.inputmethod.InputMethodManager
import android.widget.Button
import android.widget.CheckBox
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.HorizontalScrollView
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.Switch
import android.widget.TextView
import android.widget.Toast
import androidx.activity.ComponentActivity
import androidx.activity.OnBackPressedCallback
import androidx.activity.result.ActivityResult
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.core.app.NotificationManagerCompat
import androidx.core.content.ContextCompat
import androidx.core.os.ConfigurationCompat
import androidx.core.view.ViewCompat
import androidx.core.view.WindowCompat
import androidx.core.view.WindowInsetsCompat
import androidx.core.view.WindowInsetsControllerCompat
import androidx.core.widget.CompoundButtonCompat
import com.evvelin.xcertplay.airplay.CarPlayAttention
import com.evvelin.xcertplay.airplay.CarPlaySize
import com.evvelin.xcertplay.airplay.SteeringWheelKeys
import com.evvelin.xcertplay.airplay.WheelAction
import com.evvelin.xcertplay.compat.BluetoothStackSupport
import com.evvelin.xcertplay.compat.CarRfcommCheck
import com.evvelin.xcertplay.compat.LowMemoryGate
import com.evvelin.xcertplay.compat.RealApi
import com.evvelin.xcertplay.compat.bluetoothAdapterCompat
import com.evvelin.xcertplay.compat.checkSelfPermissionCompat
import com.evvelin.xcertplay.compat.isDestroyedCompat
import com.evvelin.xcertplay.compat.systemService
import com.evvelin.xcertplay.hud.BydBatteryStatus
import com.evvelin.xcertplay.hud.BydNavigationOutputs
import com.evvelin.xcertplay.hud.BydOutputSettings
import com.evvelin.xcertplay.hud.BydStandaloneHudOutput
import com.evvelin.xcertplay.network.LegacySoftApManager
import com.evvelin.xcertplay.network.RenbeDorHotspotName
import com.evvelin.xcertplay.network.SystemHotspotControl
import com.evvelin.xcertplay.orchestration.ConnectionLog
import com.evvelin.xcertplay.orchestration.DongleState
import com.evvelin.xcertplay.orchestration.ManualHotspotValidation
import com.evvelin.xcertplay.orchestration.RouteTrigger
import com.evvelin.xcertplay.orchestration.UsbStartDecision
import com.evvelin.xcertplay.orchestration.WifiCredentialQr
import com.evvelin.xcertplay.orchestration.WirelessBtRoute
import com.evvelin.xcertplay.orchestration.WirelessHotspotMode
import com.evvelin.xcertplay.orchestration.WirelessLinkMemory
import com.evvelin.xcertplay.orchestration.WirelessNoTcpRecovery
import com.evvelin.xcertplay.orchestration.WirelessRouteMemory
import com.evvelin.xcertplay.orchestration.WirelessRoutePlan
import com.evvelin.xcertplay.update.ApkInstaller
import com.evvelin.xcertplay.update.UpdateChecker
import com.evvelin.xcertplay.usbbt.PreferencesLinkKeyStore
import com.evvelin.xcertplay.usbbt.UsbBtReconnectMonitor
import com.evvelin.xcertplay.usbbt.UsbBtSession
import com.evvelin.xcertplay.usbbt.UsbBtSettings
import com.qipay.R
import com.renbedor.v11.CarUpBackButton
import com.renbedor.v11.ConnectionSettings
import com.renbedor.v11.Home
import com.renbedor.v11.WheelToggle
import java.io.File
import java.lang.ref.WeakReference
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.WeakHashMap

/**
 * ComponentActivity provides the activity-result registry; each registerForActivityResult below
 * runs as a field initializer during construction, which is before the activity starts, as the
 * registry requires.
 */
class DiPlayActivity : ComponentActivity() {
    /**
     * Bumped by every checkAdbAccess call; a background result is applied only while its captured
     * generation still equals this value, so an older check that finishes late never overwrites a
     * newer one.
     */
    var adbCheckGeneration = 0
    /**
     * The text view checkAdbAccess writes into; while null no check starts, and replacing it with
     * a new view makes any pending result stale.
     */
    var adbStatus: TextView? = null
    /** The auto-return label; showAutoReturn keeps it hidden. */
    @JvmField var autoReturnLabel: TextView? = null
    /** True while an automatic start polls for the radios to become ready. */
    var autoStartWaiting = false
    // Whether we consumed back's leading key-down, so the matching key-up can be swallowed too.
    var backPressSeen = false
    /**
     * Counts the 200 ms retries openProjection(true) makes while a landscape-locked layout is
     * still measured as portrait; at most 10 retries are made, and the counter is reset once the
     * intent is built.
     */
    var behindWaits = 0
    /**
     * Keeps the toast that an automatic start will not switch the car's Bluetooth on to one
     * showing per screen instance; nothing in this class resets it.
     */
    var bluetoothOffSaid = false
    /**
     * Receiver from IphonePairing.watchBonding that re-renders on bond changes; null on heads that
     * only have the vendor's Bluetooth or when registering failed, and unregistered in onDestroy.
     */
    var bondWatcher: BroadcastReceiver? = null
    /** Set when the user asked to connect once "Modify system settings" has been granted. */
    var connectAfterWriteSettings = false
    /**
     * Connect pill of the wireless tile or mini card; render nulls it and home() assigns it again,
     * after which applyCard restyles it from the computed card.
     */
    @JvmField var connectButton: FitText? = null
    /** The diagnostics export button, held so an export can disable it while it runs. */
    var exportButton: Button? = null
    /** Re-entrancy guard: true while a diagnostic export is running, so a second save never starts. */
    var exportInProgress = false
    /** The first-run notice dialog. [reopenToCarPlay] treats "the notice is on screen" like
     *  "first-run is pending". */
    var firstRunNoticeDialog: Dialog? = null
    /**
     * Status row at the bottom of the home layout, whose actions go to onRowAction; it is null off
     * the home page, and refreshStatus returns early when both it and status are null.
     */
    @JvmField var homeRow: ConnectionStatusRow? = null
    /** Scroller around the step panel on wide home screens while connecting. */
    var homeStepsScroll: ScrollView? = null
    /**
     * Callback waiting for a host-permission outcome; onDestroy drops it so it never runs against
     * a destroyed screen.
     */
    var hostConsentDone: ((Boolean, Map<String, Boolean>) -> Unit)? = null
    // The last iPhone a pairing connect was started for, and when (elapsed realtime), so the same
    // phone reported again within 30 seconds does not connect again.
    var lastPairedAddress: String? = null
    var lastPairedAt = 0L
    /** The last computed wireless card, wired card, status row and phase. */
    var lastUi: ConnectionUi? = null
    /**
     * Set by onNewIntent for intents that are not a plain reopen (a STAY extra, a USB attach, a
     * page extra or an after-cancel extra); onResume reads it once and clears it, so such a resume
     * never counts as coming back from home.
     */
    var notAReopen = false
    /**
     * The discovery session started by choosePhone below API 31; a running one is stopped before a
     * new one starts and again in onDestroy.
     */
    var pairing: IphonePairing? = null
    /** The automatic connect waiting to run, or null when none is pending. */
    var pendingAutoConnect: Boolean? = null
    /** True when [pendingAutoConnect] came from the boot path; lets [runPendingAutoConnect] route
     *  only that case through [connectWhenRadiosReady]. */
    var pendingAutoConnectAtBoot = false
    /**
     * True when a wireless connect found the saved manual hotspot details invalid and sent the
     * person to the connection page; it survives recreation through onSaveInstanceState and is
     * cleared whenever auto-selection is on.
     */
    @JvmField var pendingCarHotspotSetup = false
    /**
     * Reason for a reconnect, set before calling connect; connect reads and clears it at once, and
     * a non-null value turns a manual connect's trigger into RECONNECT.
     */
    var pendingReconnectReason: String? = null
    /** Set when the connect has to wait for the person to pick a phone. */
    var pendingWireless = false
    /** Set for a quick-switch connect, which keeps the per-connection hotspot override. */
    var quickSwitchConnect = false
    /** Px width of the side-tab rail, 0 when there is none. */
    var railWidthPx = 0
    /** The missing-receiver toast was already shown once. */
    var receiverMissingSaid = false
    /**
     * The reconnect question that is currently open; offerReconnect shows at most one, and each of
     * its buttons and cancelling it clear this field.
     */
    var reconnectOffer: AlertDialog? = null
    /**
     * Dark mode used by the previous render; when it differs from the current mode, render sets
     * the matching theme before painting.
     */
    var renderedDark: Boolean? = null
    /**
     * True when onCreate received a saved state; onResume then skips both the automatic start and
     * the reopen-to-CarPlay check on its first pass.
     */
    var restoredFromState = false
    /**
     * Dialog of a running screen-rotation trial; onDestroy dismisses a showing one and clears
     * ScreenRotation.trial with it.
     */
    var rotationDialog: AlertDialog? = null
    /**
     * Scroll offset saved for the page named by scrollKey; render copies the old scroller's offset
     * here before rebuilding and keepScroll restores it on the new scroller.
     */
    var scrollY = 0
    /**
     * The scroller registered by the most recent keepScroll, read back by render before the views
     * are dropped.
     */
    var scrolled: ScrollView? = null
    /** When set, sections are collected here instead of being added to the layout. */
    var sectionSink: ArrayList<SectionSpec>? = null
    var settingsNavScroll = 0
    // selected settings category in the car layout
    @JvmField var settingsTab = 0
    /**
     * Message set in onCreate when CarPlayAuth.ensure throws; while it is non-null, connect toasts
     * it and stops, automatic starts are skipped, and the home screen shows it as a warning line.
     */
    var setupError: String? = null
    // Set when we start one of our own activities, so onUserLeaveHint skips it.
    var startingOwnActivity = false
    /** An automatic connect held back until the first-run notice is acknowledged. */
    var startupHeldByNotice = false
    /**
     * Index of the next permission group nextStartupPermission asks for; it is saved across
     * recreation so a rotation in the middle of the prompts does not ask for the same groups
     * again.
     */
    var startupPermissionStep = 0
    /**
     * Hint text of the wireless tile or mini card, written by applyCard on every status refresh.
     */
    @JvmField var status: FitText? = null
    /** The focus target built by the most recent [fillSteps]. */
    var stepsFocus: LinearLayout? = null
    /** The container the connection steps list is built into. */
    var stepsList: LinearLayout? = null
    /** Whether the connection steps were last built inline rather than inside the card. */
    var stepsListInline = false
    /** Phase and wireless state the steps list was last built for. */
    var stepsShown: Pair<ConnectionProgress.Phase, Boolean>? = null
    /**
     * Set when connect starts the worker that switches the car's hotspot on; while it stays true,
     * a later connect on that path returns without starting a second worker.
     */
    var switchingHotspotOn = false
    var systemShortcutsOpen = false
    /**
     * Continue button of the update card; showKeptUpdate shows it only while a kept update still
     * has its APK on disk.
     */
    var updateContinueButton: Button? = null
    /**
     * Progress dialog of an update; onDestroy dismisses it, ignoring any exception, and drops the
     * reference.
     */
    var updateProgressDialog: AlertDialog? = null
    /**
     * Status text of the update card; when it is null, installs write their progress into a
     * detached TextView that is never shown.
     */
    var updateStatusView: TextView? = null
    /**
     * Whether render found the USB Bluetooth route together with an attached adapter;
     * wirelessIdleHint reads this snapshot instead of probing the hardware again.
     */
    var usbBtAtRender = false
    /**
     * Cleared at the start of each render, so it only ever refers to a view in the current layout.
     */
    var usbSelfTestButton: WrapRow? = null
    /** Vendor was selected when the UI was last built. */
    var vendorAtRender = false
    var wheelFlash: WheelFlash? = null
    var wheelFlashRow: WrapRow? = null
    var wheelWizardOffered = false
    /** Joined-WiFi card on the home screen (null when not shown). */
    internal var wifiCard: WifiJoinCard? = null
    /**
     * Reset whenever the Wi-Fi card is toggled, so reopening the card starts with the password
     * hidden again.
     */
    var wifiCardPasswordShown = false
    /**
     * Connect pill of the wired tile or mini card, restyled by applyCard.
     */
    @JvmField var wiredButton: FitText? = null
    /**
     * Hint text of the wired tile or mini card; refreshStatus may replace the card's hint with a
     * line about the iPhone on USB.
     */
    @JvmField var wiredStatus: FitText? = null
    /** Shows the "Modify system settings" hint on the home screen. */
    var writeSettingsHint = false

    /**
     * Main-looper handler used for every posted retry, poll and tick in this class, so all of
     * those callbacks run on the UI thread.
     */
    val handler = Handler(Looper.getMainLooper())
    /**
     * Route currently shown; render switches on "home", "settings", "connection", "about",
     * "steps-wl" and "steps-wd", and any other value draws the home layout.
     */
    @JvmField var page = "home"
    /**
     * Earlier routes, newest last; a settings entry carries "#tab" so going back restores the tab,
     * go keeps at most 20 entries, and goBack pops them.
     */
    val backStack = ArrayList<String>()
    /**
     * True until the first onResume has run its start-up branch; several other onResume steps run
     * only once it is false.
     */
    var initialLaunch = true
    /** The transport of the connect that is waiting on the notification permission prompt. */
    var notificationTransport = true

    /**
     * Launched by connect on API 33 and later when POST_NOTIFICATIONS is missing and has not been
     * asked before; its result continues from onNotificationPermissionResult.
     */
    val notificationPermission = registerForActivityResult(ActivityResultContracts.RequestPermission()) {
        onNotificationPermissionResult(it)
    }

    /** Refreshes the status every second while the screen is resumed (posted in onResume, removed in onPause). */
    val tick: Runnable = object : Runnable {
        // Posts itself again after each refresh; onResume removes any queued copy before posting,
        // so only one one-second chain runs at a time.
        override fun run() {
            refreshStatus()
            handler.postDelayed(this, 1000L)
        }
    }

    /**
     * Launched by choosePhone on API 31 and later when BLUETOOTH_CONNECT is not granted.
     */
    val bluetoothPermission = registerForActivityResult(ActivityResultContracts.RequestPermission()) {
        onBluetoothPermissionResult(it)
    }

    /**
     * Result arrives as a map of permission name to granted flag.
     */
    val locationPermission = registerForActivityResult(ActivityResultContracts.RequestMultiplePermissions()) {
        onLocationPermissionResult(it)
    }

    /** Holds the step to re-check when the user comes back from a system settings page. */
    var pendingReturnStep: ReturnStep? = null

    /**
     * Save-as picker for the diagnostic report; chooseReportDestination launches it with a
     * timestamped file name and the chosen Uri, or null when cancelled, goes to onExportTarget.
     */
    val export = registerForActivityResult(ActivityResultContracts.CreateDocument("text/plain")) {
        onExportTarget(it)
    }

    /**
     * Permission request whose map of results goes to onHostPermissionsResult.
     */
    val hostPermissions = registerForActivityResult(ActivityResultContracts.RequestMultiplePermissions()) {
        onHostPermissionsResult(it)
    }

    /**
     * Activity started for a result; the ActivityResult goes to onHostSheetResult.
     */
    val hostSheet = registerForActivityResult(ActivityResultContracts.StartActivityForResult()) {
        onHostSheetResult(it)
    }

    /**
     * Actions deferred until the next resume; onResume copies and clears the list before posting
     * them, and a non-empty list also keeps that resume on home instead of jumping back to
     * CarPlay.
     */
    val afterHomeIsBack = ArrayList<() -> Unit>()

    /**
     * One launch per permission group; each result comes back through onStartupPermissionsResult
     * so the chain can continue with the next group.
     */
    val startupPermissions = registerForActivityResult(ActivityResultContracts.RequestMultiplePermissions()) {
        onStartupPermissionsResult(it)
    }

    /**
     * System prompt to switch Bluetooth on, launched at the end of the start-up permission chain
     * on API 31 and later.
     */
    val enableBluetooth = registerForActivityResult(ActivityResultContracts.StartActivityForResult()) {
        onEnableBluetoothResult(it)
    }

    /**
     * Content picker for an icon image; the Uri, or null when cancelled, goes to
     * onIconImagePicked.
     */
    val iconImagePicker = registerForActivityResult(ActivityResultContracts.GetContent()) {
        onIconImagePicked(it)
    }

    /**
     * Crop step for a picked icon image, answered through onIconImageCropped.
     */
    val iconImageCrop = registerForActivityResult(ActivityResultContracts.StartActivityForResult()) {
        onIconImageCropped(it)
    }

    /**
     * Picker for a brand logo, answered through onBrandLogoPicked.
     */
    val brandLogoPicker = registerForActivityResult(ActivityResultContracts.StartActivityForResult()) {
        onBrandLogoPicked(it)
    }

    /**
     * AppLocale preference at creation; below API 33 onResume compares it with the current
     * preference and recreates the screen when they differ.
     */
    var languagePreferenceAtCreate = "system"
    /**
     * True between onStop and onStart and before the first onStart; onDongleAttached uses it to
     * tell an attach that arrives in the background from one in the foreground.
     */
    var stoppedNow = true
    /**
     * Kept as one lambda instance so onPause can compare it by identity before clearing
     * UsbBtSession.defaultOffer; a fresh lambda would never match and a newer screen's hook would
     * be cleared by mistake.
     */
    val usbDefaultOffer: () -> Unit = { offerUsbDefault() }
    /**
     * Kept as one instance for the same identity reason: onDestroy removes exactly this object
     * from UsbBtSession.listeners.
     */
    val usbBtDiscoverableListener: () -> Unit = { onUsbBtDiscoverable() }
    /**
     * Handed to showAutoReturn on every render.
     */
    var autoReturnState: AutoReturnToCarPlay.State = AutoReturnToCarPlay.State.Off
    /**
     * Installed as ConnectionProgress.listener in onResume; onPause clears the listener only when
     * it is still this object.
     */
    val carPlayAttention: (CarPlayAttention.Reason) -> Unit = { DiPlayActivityCallback(this, 16)(it) }
    /**
     * Page key whose scroll is remembered; keepScroll with a different key resets scrollY to 0 so
     * a new page starts at the top.
     */
    var scrollKey = ""
    /**
     * Settings helper built with this activity.
     */
    val settingsKit = SettingsKit(this)

    // The enabled state last painted on each button, so unchanged cards skip the restyle.
    val appliedEnabled = WeakHashMap<View, Boolean>()

    /** A step the person left for in system settings; re-checked on return (see [returnToStep]). */
    enum class ReturnStep { HOTSPOT, PAIR_IPHONE, BLUETOOTH_PERMISSION, LOCATION }

    /** A settings section collected by [section] while [sectionSink] is set. */
    class SectionSpec(val title: String, val icon: Int?, val build: (LinearLayout) -> Unit)

    /**
     * A verified update kept for later: waiting for the unknown-sources switch, or staged on disk
     * (prefs `free_auto_staged_update`, `files/update/staged.apk`) for the next start.
     */
    class KeptUpdate(
        val available: UpdateChecker.Outcome.Available,
        val apk: File,
        val stagedBootStart: Long = 0L,
    ) {
        /**
         * Set while an install waits for permission to install from unknown sources; onResume
         * checks the setting again and installs once it allows.
         */
        var waitingForUnknownSources = false

        /**
         * Reads back what the staging code wrote into the "free_auto_staged_update" prefs and the
         * fixed APK path.
         */
        companion object {
            /** The staged update, or null when none is recorded or its APK is gone. */
            fun load(context: Context): KeptUpdate? {
                // The record is valid only with a stored versionCode, a non-null versionName and
                // an existing APK file, so clearing either the prefs or the file makes load return
                // null.
                val prefs = context.getSharedPreferences("free_auto_staged_update", Context.MODE_PRIVATE)
                val apk = File(File(context.filesDir, "update"), "staged.apk")
                val versionName = prefs.getString("versionName", null)
                if (!prefs.contains("versionCode") || versionName == null || !apk.isFile) return null
                // Missing string fields fall back to empty strings, size to 0 and notes to null;
                // only versionCode and versionName are required above.
                val manifest = UpdateChecker.Manifest(
                    prefs.getInt("versionCode", 0), versionName, prefs.getString("apk", "") ?: "",
                    prefs.getString("sha256", "") ?: "", prefs.getLong("size", 0L), prefs.getString("notes", null),
                )
                // bootStart defaults to 0 when it was never stored; onResume's boot-change test
                // then sees a value far from the current boot's start time.
                return KeptUpdate(
                    UpdateChecker.Outcome.Available(manifest, prefs.getString("apkUrl", "") ?: ""),
                    apk,
                    prefs.getLong("bootStart", 0L),
                )
            }
        }
    }

    /**
     * Process-wide state shared by every instance of this screen; the fields are volatile because
     * background threads such as update verification read and write them next to the UI thread.
     */
    companion object {
        /**
         * An update kept in memory between attempts; onResume checks again that its APK exists and
         * whether unknown sources are now allowed.
         */
        @JvmField
        @Volatile
        var keptUpdate: KeptUpdate? = null

        // Update waiting to be resumed, and a weak reference to the resumed screen that can take it.
        @JvmField
        @Volatile
        var pendingUpdate: Pair<UpdateChecker.Outcome.Available, File>? = null

        /** The screen that is up and active right now, or null. */
        // Held weakly so a destroyed screen is never kept alive by this static field.
        @JvmField
        @Volatile
        var resumedScreen: WeakReference<DiPlayActivity>? = null

        // The start-up install check runs once per process.
        @Volatile
        var startupInstallChecked = false

        /**
         * Last USB attach handled by logDongleAttach: the device name (empty when unknown) and
         * whether permission was already granted.
         */
        @Volatile
        var lastAttach: UsbAttach.Result? = null

        /**
         * Key in the "diplay" prefs set by startFirstLaunchSetupOnce, so the start-up permission
         * chain runs on the first launch only.
         */
        private const val KEY_START_PERMS_ASKED = "startup_permissions_asked"

        /**
         * Sends the saved report through a chooser with a read grant on the Uri; any exception
         * while starting it, such as no app to handle it, becomes a toast instead.
         */
        fun shareReport(activity: DiPlayActivity, uri: Uri) {
            runCatching {
                val share = Intent(Intent.ACTION_SEND).apply {
                    type = "text/plain"
                    putExtra(Intent.EXTRA_STREAM, uri)
                    // The read grant reaches the receiving app through the ClipData.
                    if (RealApi.SDK_INT >= 16) {
                        clipData = ClipData.newRawUri(activity.getString(R.string.report_clip_label), uri)
                    }
                    addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
                }
                activity.startActivity(Intent.createChooser(share, activity.getString(R.string.share_diagnostic_report)))
            }.onFailure {
                // The report is saved either way; point the user to it when sharing can't start.
                activity.toast(activity.getString(R.string.report_saved_open_it_from_your_file_manager_to_share_it))
            }
        }

        /**
         * Hides the keyboard only when the field is attached to a window, then clears focus so the
         * field does not immediately show the keyboard again.
         */
        fun askExternalWifiPasswordHideKeyboard(field: EditText, activity: DiPlayActivity) {
            field.windowToken?.let {
                (activity.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager).hideSoftInputFromWindow(it, 0)
            }
            field.clearFocus()
        }

        /**
         * Uses whichever of the two fields has a window token for hiding the keyboard, then clears
         * focus from both.
         */
        fun askHotspotCredentialsHideKeyboard(hotspotSsid: EditText, hotspotPass: EditText, activity: DiPlayActivity) {
            val view = hotspotSsid.windowToken ?: hotspotPass.windowToken
            (activity.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager).hideSoftInputFromWindow(view, 0)
            hotspotPass.clearFocus()
            hotspotSsid.clearFocus()
        }

        /**
         * Any USB attach intent counts; the attached device itself is not examined here.
         */
        fun isDongleAttach(intent: Intent?): Boolean =
            intent?.action == UsbManager.ACTION_USB_DEVICE_ATTACHED

        /**
         * Local time formatted with Locale.US so the digits stay ASCII in every app language;
         * milliseconds keep two exports in the same second apart.
         */
        fun reportFileName(): String =
            "RenbeDor-${SimpleDateFormat("yyyyMMdd-HHmmss-SSS", Locale.US).format(Date())}.txt"
    }

    /**
     * Value row that opens a single-choice dialog and calls apply with the picked index.
     */
    fun choice(
        layout: LinearLayout,
        title: String,
        options: List<String>,
        selected: Int,
        optionDescriptions: List<String>? = null,
        reapply: Boolean = true,
        apply: (Int) -> Unit,
    ) {
        // current is captured by the click lambda, so the dialog's checked item follows the last
        // pick rather than the selected value the row was built with.
        var current = selected
        var row: TextView? = null
        // row is declared before this call so the click lambda can update the row's value text
        // after a pick.
        row = valueRow(layout, title, options[selected]) {
            // An option with a non-empty description is shown as two lines, the label and then its
            // description; the row itself only ever shows the label.
            val items = options.mapIndexed { i, option ->
                optionDescriptions?.getOrNull(i)?.takeIf { it.isNotEmpty() }?.let { "$option\n$it" } ?: option
            }.toTypedArray()
            val dialog = Appearance.dialog(this)
                .setTitle(title)
                .setSingleChoiceItems(items, current) { picker, which ->
                    picker.dismiss()
                    // With reapply false, picking the item that is already selected only closes
                    // the dialog and apply is not called.
                    if (which != current || reapply) {
                        current = which
                        row?.text = options[which]
                        apply(which)
                    }
                }
                .setNegativeButton(getString(R.string.cancel), null)
                .create()
            dialog.show()
            Appearance.followAppDirection(dialog)
        }
    }

    // Verification runs off the main thread.
    fun verifyAndInstall(
        progress: TextView,
        checked: UpdateChecker.Outcome.Available,
        apk: File,
        confirmed: Boolean = false,
    ) {
        // The status text is written on the caller's thread before the worker starts, so this must
        // be called from the UI thread.
        progress.text = getString(R.string.update_verifying)
        Thread({
            verifyDownloadedUpdate(apk, checked, confirmed, progress)
        }, "update-verify").apply {
            // A daemon thread does not keep the process alive if the app exits while verification
            // is still running.
            isDaemon = true
            start()
        }
    }

    /**
     * Builds one settings row: a divider, a title column with optional detail, and the action
     * views in a second row, all wrapped in a WrapRow with a 12 dp gap that is returned to the
     * caller.
     */
    fun actionRow(layout: LinearLayout, title: String, detail: CharSequence, actions: List<View>, indented: Boolean): WrapRow {
        divider(layout)
        val text = column()
        // The 28 dp indent is left padding only, not start padding.
        if (indented) {
            text.setPadding(dp(28), 0, 0, 0)
        }
        text.addView(label(title, 17, Glass.current.text, true))
        // The detail is set after the label is built because label accepts only a String;
        // assigning the CharSequence directly keeps any spans it carries.
        if (detail.isNotEmpty()) {
            val detailView = label("", 13, Glass.current.muted, false)
            detailView.text = detail
            detailView.setPadding(0, dp(4), 0, 0)
            text.addView(detailView)
        }
        val buttons = row()
        buttons.gravity = Gravity.CENTER_VERTICAL
        actions.forEachIndexed { i, view ->
            val params = LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT,
            )
            // Every action after the first gets an 8 dp start margin, so a single action sits
            // flush.
            if (i > 0) {
                params.setMarginStartCompat(dp(8))
            }
            buttons.addView(view, params)
        }
        val wrap = WrapRow(this, dp(12))
        // At least 56 dp high, with 8 dp above and below the content.
        wrap.minimumHeight = dp(56)
        wrap.setPadding(0, dp(8), 0, dp(8))
        wrap.addView(text, ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT))
        wrap.addView(buttons, ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT))
        layout.addView(wrap, LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT))
        return wrap
    }

    // Null when the device list can't be read.
    fun appleDeviceOnUsb(): Boolean? = runCatching {
        // Null as well when UsbManager is unavailable, because the safe-call chain ends in null;
        // false only when the device list was read and no device had the Apple vendor id.
        systemService(UsbManager::class.java)?.deviceList?.values?.map { it.vendorId }?.any { it == UsbStartDecision.APPLE_VENDOR_ID }
    }.getOrNull()

    /**
     * While a session runs, the person is asked before reconnecting; otherwise connect starts at
     * once with the saved transport, which defaults to wireless.
     */
    fun applyAndReconnect(reason: String) {
        if (CarPlayBackgroundSession.hasSession()) {
            offerReconnect(reason)
            return
        }
        connect(getSharedPreferences("xcertplay_airplay", Context.MODE_PRIVATE).getBoolean("wireless_enabled", true), false)
    }

    /**
     * Only writes what changed, so the one-second refresh does not relayout unchanged cards;
     * hintOverride replaces the card's own hint when given.
     */
    fun applyCard(card: ConnectionUi.Card, hint: FitText?, button: FitText?, hintOverride: String?) {
        if (hint != null) {
            val text = hintOverride ?: card.hint
            if (hint.text.toString() != text) {
                hint.text = text
            }
            // A warning card colours its hint with the warning tone; every other hint is muted.
            hint.setTextColor(if (card.warn) Glass.current.warning else Glass.current.muted)
        }
        if (button != null) {
            if (button.text.toString() != card.label) {
                button.text = card.label
            }
            // appliedEnabled holds the last enabled value painted per button; a fresh button after
            // render has no entry, so null differs from card.enabled and forces the first paint.
            if (appliedEnabled[button] != card.enabled) {
                appliedEnabled[button] = card.enabled
                button.isEnabled = card.enabled
                button.setTextColor(if (card.enabled) Glass.ON_PRIMARY else Glass.current.muted)
                button.setBackgroundCompat(
                    Glass.panel(this, if (card.enabled) Glass.Kind.PRIMARY else Glass.Kind.CONTROL)
                )
            }
        }
    }

    fun applyWirelessLink(mode: WirelessHotspotMode) {
        // From API 29 on, the local-only hotspot choice is saved as manual.
        val saved = if (mode == WirelessHotspotMode.LOCAL_ONLY_HOTSPOT && RealApi.SDK_INT >= 29) {
            WirelessHotspotMode.MANUAL
        } else {
            mode
        }
        // The mode is stored by enum name; the re-render and the toast tell the person it applies
        // from the next connection.
        getSharedPreferences("xcertplay_airplay", Context.MODE_PRIVATE).edit()
            .putString("wireless_hotspot_mode", saved.name).apply()
        render()
        toast(getString(R.string.saved_for_your_next_connection))
    }

    /**
     * Dialog asking for the password of the Wi-Fi network named ssid; a saved password is read
     * from the "xcertplay_external_wifi" prefs with the ssid as key.
     */
    fun askExternalWifiPassword(ssid: String) {
        val layout = column()
        layout.setPadding(dp(24), dp(12), dp(24), dp(12))
        layout.addView(label(getString(R.string.ext_wifi_current_network, ssid), 16, Glass.current.text, false))
        val note = label(getString(R.string.ext_wifi_enter_password_hint_note), 15, Glass.current.muted, false)
        note.setPadding(0, dp(6), 0, dp(6))
        layout.addView(note)
        val password = EditText(this)
        password.hint = getString(R.string.ext_wifi_password_hint)
        // An empty stored value is treated like no stored value and leaves the field blank.
        val saved = getSharedPreferences("xcertplay_external_wifi", Context.MODE_PRIVATE).getString(ssid, null)
        password.setText(saved?.takeIf { it.isNotEmpty() } ?: "")
        password.setSingleLine()
        // The text class combined with a password variation masks the input; the checkbox below
        // switches between the masked and visible variations.
        password.inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_PASSWORD
        // No extract UI keeps the dialog visible in landscape while typing; the Done action hides
        // the keyboard through the listener below.
        password.imeOptions = EditorInfo.IME_FLAG_NO_EXTRACT_UI or EditorInfo.IME_ACTION_DONE
        password.setOnEditorActionListener { _, actionId, _ ->
            if (actionId == EditorInfo.IME_ACTION_DONE) {
                askExternalWifiPasswordHideKeyboard(password, this)
                true
            } else {
                false
            }
        }
        layout.addView(password)
        val show = CheckBox(this)
        show.text = getString(R.string.show_password)
        show.setOnCheckedChangeListener { _, checked ->
            password.inputType = InputType.TYPE_CLASS_TEXT or if (checked) {
                InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD
            } else {
                InputType.TYPE_TEXT_VARIATION_PASSWORD
            }
            // Changing inputType moves the cursor, so it is put back at the end of the text.
            password.setSelection(password.text.length)
        }
        layout.addView(show)
        // Empty until validation fails; the click listener writes its message here.
        val error = label("", 14, Glass.current.warning, false)
        layout.addView(error)
        val scroll = ScrollView(this)
        scroll.addView(layout)
        // Save is created with a null listener and replaced in the show listener, because the
        // default button listener always dismisses the dialog and a failed validation must keep it
        // open.
        val dialog = Appearance.dialog(this)
            .setTitle(getString(R.string.ext_wifi_password_title))
            .setView(scroll)
            .setPositiveButton(getString(R.string.save), null)
            .setNegativeButton(getString(R.string.cancel)) { _, _ -> askExternalWifiPasswordHideKeyboard(password, this) }
            .create()
        // The positive button only exists once the dialog is shown, so its listener is attached
        // here.
        dialog.setOnShowListener {
            dialog.getButton(AlertDialog.BUTTON_POSITIVE)
                .setOnClickListener(DiPlayPasswordClickListener(dialog, password, error, this, ssid))
        }
        dialog.show()
        Appearance.followAppDirection(dialog)
    }

    /**
     * Explains that installing requires unknown sources to be allowed and offers the matching
     * settings page.
     */
    fun askForUnknownSources() {
        val dialog = Appearance.dialog(this)
            .setTitle(getString(R.string.update_unknown_sources_title))
            .setMessage(getString(R.string.update_unknown_sources_message))
            .setPositiveButton(getString(R.string.update_open_security_settings)) { _, _ -> openUnknownSourcesSettings() }
            .setNegativeButton(getString(R.string.cancel), null)
            .create()
        dialog.show()
        Appearance.followAppDirection(dialog)
    }

    /**
     * Every resource lookup of the activity goes through the context CarDisplay.wrap returns, so
     * it has to be installed here, before onCreate.
     */
    override fun attachBaseContext(newBase: Context) {
        super.attachBaseContext(CarDisplay.wrap(newBase))
    }

    /**
     * Decides from the USB state whether to start wired (false), wireless (true) or nothing (null),
     * and journals the choice.
     */
    fun automaticStartFromUsb(source: String): Boolean? {
        val usb = UsbStartDecision.read(this)
        val decision = UsbStartDecision.decide(usb)
        // Only a WIRED decision maps to false; any other start becomes true when an iPhone is
        // ready per carPlayIphoneToStart, and null when none is, because takeIf keeps only a true
        // value.
        val useCarPlay = when (decision.start) {
            UsbStartDecision.Start.WIRED -> false
            else -> carPlayIphoneToStart().takeIf { it }
        }

        // The journal line records the USB reading, the decision and the resulting start for the
        // boot log.
        Log.i("xcertplay-boot", "auto-start (#271): ${UsbStartDecision.journal(usb, decision, source)} " +
            "→ ${useCarPlay?.let { if (it) "wireless" else "wired" } ?: "nothing (no CarPlay iPhone to start wireless)"}")
        return useCarPlay
    }

    /** Small glass square with a tinted icon centered in it. */
    fun badge(iconRes: Int, baseDp: Int, iconDp: Int): FrameLayout {
        val frame = FrameLayout(this)
        frame.backgroundCompat = Glass.panel(this, Glass.Kind.BADGE)
        // The badge only decorates a title that carries its own text, so accessibility skips it.
        ViewCompat.setImportantForAccessibility(frame, ViewCompat.IMPORTANT_FOR_ACCESSIBILITY_NO)

        val icon = ImageView(this)
        icon.setImageResource(iconRes)
        icon.imageTintCompat = ColorStateList.valueOf(Glass.current.badgeIcon)
        frame.addView(icon, FrameLayout.LayoutParams(dp(iconDp), dp(iconDp), Gravity.CENTER))
        // Callers that add the badge with their own layout params replace these.
        frame.layoutParams = LinearLayout.LayoutParams(dp(baseDp), dp(baseDp))
        return frame
    }

    /**
     * Bluetooth was asked to turn on and did not. See [explainCarBluetoothCrash].
     */
    fun bluetoothDidNotStayOn(adapter: BluetoothAdapter, explain: Boolean) {
        // Still on its way is not the same as broken: only off or turning off counts as broken.
        val state = runCatching { adapter.state }.getOrDefault(BluetoothAdapter.STATE_OFF)

        // A failed state read defaults to OFF, so an unreadable adapter counts as broken. Example:
        // STATE_TURNING_ON takes this first branch and only shows a status; STATE_OFF or
        // STATE_TURNING_OFF takes the second.
        if (state != BluetoothAdapter.STATE_OFF && state != BluetoothAdapter.STATE_TURNING_OFF) {
            Log.i("xcertplay-boot", "car Bluetooth still turning on after 10 s " +
                "(state=$state); not calling it broken")
            SettingsKit.showStatus(getString(R.string.turning_on_bluetooth), this)
        } else {
            // Treat Bluetooth as broken for the next two minutes.
            BluetoothRoute.brokenUntilMs = SystemClock.elapsedRealtime() + 120000L
            // explain chooses between the brief toast and the full dialog that offers the wired
            // link.
            explainCarBluetoothCrash(explain)
        }
    }

    /** Portrait layouts put their actions into a bottom bar; the car layout does not. */
    fun bottomActions(): Boolean {
        // Example: a 400×700 dp portrait screen is not a car layout (narrower than 560 dp) and is
        // taller than wide, so its actions go into a bottom bar.
        val configuration = resources.configuration
        return !carLayout() && configuration.screenHeightDp > configuration.screenWidthDp
    }

    /** Brings this screen to the front so a dialog can show, unless CarPlay covers it. */
    internal fun bringToFrontForDialog(reason: String) {
        if (!isFinishing && !isDestroyedCompat()) {
            // When this screen is already the resumed one nothing is started, because its dialogs
            // can show as it is.
            if (resumedScreen?.get() !== this) {
                if (carPlayCoversHome()) {
                    Log.i("xcertplay-boot", "$reason: CarPlay is in front; the dialog waits for Free Auto's home")
                    return
                }
                Log.i("xcertplay-boot", "$reason: bringing Free Auto home forward so the dialog can show")
                try {
                    // SINGLE_TOP with REORDER_TO_FRONT brings the existing instance forward
                    // through onNewIntent, and the STAY extra makes onNewIntent mark that resume
                    // as not a reopen, so the screen does not bounce back to CarPlay.
                    startActivity(
                        Intent(this, DiPlayActivity::class.java)
                            .putExtra("com.evvelin.xcertplay.extra.STAY", true)
                            .addFlags(
                                Intent.FLAG_ACTIVITY_SINGLE_TOP or
                                    Intent.FLAG_ACTIVITY_REORDER_TO_FRONT or
                                    Intent.FLAG_ACTIVITY_NO_ANIMATION
                            )
                    )
                    // Suppresses the transition so bringing the screen forward does not animate.
                    overridePendingTransition(0, 0)
                } catch (e: Throwable) {
                }
            }
        }
    }

    /**
     * Assembles the copyable diagnostic report locally: a head-unit header block, then the
     * environment snapshot and the logs. Every log line is passed through DiagnosticRedactor,
     * and both parts are scrubbed again before the text is returned.
     */
    fun buildDiagnosticReportText(context: Context): String {
        val report = StringBuilder()
        // A package without a version name reports a fixed fallback string.
        val versionName = packageManager.getPackageInfo(packageName, 0).versionName ?: "0.1.0-beta.1"
        report.append("QiPlay ").append(versionName).append(" · private beta diagnostic report").append('\n')
        // A health check that throws is reported as degraded with only the exception's class name,
        // never its message.
        val redactionCheck = runCatching { DiagnosticRedactor.reportHealthLine() }
        redactionCheck.exceptionOrNull()?.let { thrown ->
            report.append("Redaction: 脱敏降级 / DEGRADED — ").append(thrown.javaClass.simpleName)
        } ?: report.append(redactionCheck.getOrNull())
        report.append('\n')
        // The report shows RealApi.SDK_INT; when it is below RealApi.CLAIMED, the build's own
        // SDK_INT is appended as the claimed level.
        val buildSdk = Build.VERSION.SDK_INT
        val realSdk = RealApi.SDK_INT
        report.append("Android ").append(Build.VERSION.RELEASE).append(" / API ").append(realSdk)
            .append(if (realSdk < RealApi.CLAIMED) " (claimed $buildSdk)" else "").append('\n')
        report.append("Head unit: ").append(Build.MANUFACTURER).append(' ').append(Build.MODEL).append('\n')
        // Last remembered iPhone, product tokens only.
        val rememberedPrefs = context.applicationContext
            .getSharedPreferences("free_auto_last_iphone", Context.MODE_PRIVATE)
        // The block appears only when a model was remembered; missing fields read "not_reported"
        // and a missing time reads 0.
        rememberedPrefs.getString("model", null)?.let { model ->
            val os = rememberedPrefs.getString("ios", "not_reported")
            val source = rememberedPrefs.getString("airplay", "not_reported")
            val wallMs = rememberedPrefs.getLong("when_elapsed_wall", 0L)
            report.append("Last iPhone (product tokens only): model=").append(model)
                .append(" ios=").append(os).append(" airplaySrc=").append(source)
                .append(" rememberedAtWallMs=").append(wallMs).append('\n')
        }
        // The saved transport, wireless or USB, from AirPlayPersistence.
        report.append("Connection: ").append(if (AirPlayPersistence.loadWirelessEnabled(context)) "wireless" else "USB").append('\n')
        report.append("Authentication: local experimental beta identity; no remote fallback").append('\n')
        // Only whether setupError is set is reported, never its text.
        report.append("CarPlay setup: ").append(if (setupError == null) "ready" else "authentication unavailable").append('\n')
        report.append(buildString {
            append("Saved video preference (may differ from active session): ")
            append(if (AirPlayPersistence.loadHevcEnabled(context)) "HEVC" else "H.264")
            append("; fps ").append(AirPlayPersistence.fpsSummary(context))
            append("; music buffer ").append(AirPlayPersistence.loadMediaBufferMillis(context)).append(" ms")
        }).append('\n')
        // The saved physical width in millimetres is mapped to a CarPlaySize and its label is
        // reported.
        report.append("CarPlay size: ").append(CarPlaySize.fromWidthMillimeters(AirPlayPersistence.loadWidthPhysicalMm(context)).label).append('\n')
        // The saved scale is stored in tenths; multiplying by 10 gives the percent shown, so 8
        // reads as 80%.
        report.append("Saved resolution preference (may differ from active session): ")
            .append(AirPlayPersistence.loadDisplayScaleTenths(context) * 10).append('%').append('\n')
        report.append("Session: ")
            .append(if (CarPlayBackgroundSession.active) "active" else if (CarPlayBackgroundSession.hasSession()) "connecting" else "stopped").append('\n')
        // Product tokens only — board/hardware/build; identify the head unit without personal data.
        report.append("Head-unit board: ").append(Build.BOARD)
            .append("; hardware: ").append(Build.HARDWARE)
            .append("; build: ").append(Build.DISPLAY).append("\n\n")

        // The header is scrubbed on its own below; the report body starts fresh here.
        val headUnitBlock = report.toString()
        report.setLength(0)

        // --- Environment snapshot; every line is run through DiagnosticRedactor.
        run {
            // Each probe adds one "name: value" line; all of them are redacted line by line before
            // entering the report.
            val env = StringBuilder()
            env.append("--- Environment (captured at export) ---").append('\n')
            val appContext = context.applicationContext
            val snapLines = ArrayList<String>()
            // One "key: value" line; a failing probe reports the exception type instead.
            fun probe(name: String, block: () -> String?) {
                // block's result goes through toString, so a probe that returns null is reported
                // as the text "null" rather than failing.
                snapLines.add("$name: " + runCatching { block().toString() }.getOrElse { "error ${it.javaClass.simpleName}" })
            }
            // Each probe body also catches its own errors; the runCatching inside probe is a
            // second net for anything that still throws.
            probe("App") {
                runCatching { DiagnosticEnvironment.appVersion(appContext).toString() }.getOrElse { "error ${it.javaClass.simpleName}" }
            }
            probe("Android") {
                runCatching { DiagnosticEnvironment.androidSummary().toString() }.getOrElse { "error ${it.javaClass.simpleName}" }
            }
            probe("RealApi") {
                runCatching { RealApi.describe().toString() }.getOrElse { "error ${it.javaClass.simpleName}" }
            }
            probe("Device") {
                runCatching { DiagnosticEnvironment.deviceSummary().toString() }.getOrElse { "error ${it.javaClass.simpleName}" }
            }
            probe("Chip") {
                runCatching { DiagnosticEnvironment.chipSummary().toString() }.getOrElse { "error ${it.javaClass.simpleName}" }
            }
            probe("Screen") {
                runCatching { DiagnosticEnvironment.screenSummary(appContext).toString() }.getOrElse { "error ${it.javaClass.simpleName}" }
            }
            probe("Build") {
                runCatching { DiagnosticEnvironment.buildSummary().toString() }.getOrElse { "error ${it.javaClass.simpleName}" }
            }
            probe("Kernel") {
                runCatching { DiagnosticEnvironment.kernelSummary().toString() }.getOrElse { "error ${it.javaClass.simpleName}" }
            }
            probe("Uptime") {
                runCatching { DiagnosticEnvironment.uptimeSummary().toString() }.getOrElse { "error ${it.javaClass.simpleName}" }
            }
            probe("WallClock") {
                runCatching { DiagnosticEnvironment.wallClockSummary().toString() }.getOrElse { "error ${it.javaClass.simpleName}" }
            }
            probe("EchoCancel") {
                runCatching { DiagnosticEnvironment.echoCancelSummary().toString() }.getOrElse { "error ${it.javaClass.simpleName}" }
            }
            probe("NetworkAdbRisk") {
                runCatching { DiagnosticEnvironment.networkAndAdbRiskSummary().toString() }.getOrElse { "error ${it.javaClass.simpleName}" }
            }
            probe("Memory") {
                runCatching { DiagnosticEnvironment.memorySummary().toString() }.getOrElse { "error ${it.javaClass.simpleName}" }
            }
            probe("last_kmsg") {
                runCatching { DiagnosticEnvironment.lastKmsgSummary().toString() }.getOrElse { "error ${it.javaClass.simpleName}" }
            }
            probe("System log buffer filter") {
                runCatching { DiagnosticEnvironment.logcatFilterSummary().toString() }.getOrElse { "error ${it.javaClass.simpleName}" }
            }
            probe("ROM") {
                runCatching { DiagnosticEnvironment.romSummary().toString() }.getOrElse { "error ${it.javaClass.simpleName}" }
            }
            // Permissions are listed by API level so the report never checks permissions the
            // running platform does not define.
            val runtimePermissions = buildList {
                add(Manifest.permission.ACCESS_FINE_LOCATION)
                add(Manifest.permission.ACCESS_COARSE_LOCATION)
                add(Manifest.permission.RECORD_AUDIO)
                if (RealApi.SDK_INT >= 31) add(Manifest.permission.BLUETOOTH_CONNECT)
                if (RealApi.SDK_INT >= 33) {
                    add(Manifest.permission.NEARBY_WIFI_DEVICES)
                    add(Manifest.permission.POST_NOTIFICATIONS)
                }
            }
            probe("Runtime permissions") {
                // Granted permissions appear bare and missing ones with a leading "!". Example:
                // record audio granted and fine location missing gives
                // "!android.permission.ACCESS_FINE_LOCATION, ...,
                // android.permission.RECORD_AUDIO".
                runtimePermissions.joinToString { perm ->
                    if (ContextCompat.checkSelfPermission(appContext, perm) == PackageManager.PERMISSION_GRANTED) "$perm"
                    else "!$perm"
                }
            }
            probe("Modify system settings (automatic hotspot, Android 6-7.1)") {
                // Outside API 23–25 this permission is not needed, so it reads "granted"; within
                // that range canWrite decides.
                if (RealApi.SDK_INT < 23 || RealApi.SDK_INT >= 26 || Settings.System.canWrite(appContext)) "granted" else "missing"
            }
            probe("Battery optimisation ignored") {
                runCatching { DiagnosticEnvironment.batteryOptimisationIgnored(appContext).toString() }.getOrElse { "error ${it.javaClass.simpleName}" }
            }
            probe("Notifications enabled") {
                runCatching { NotificationManagerCompat.from(appContext).areNotificationsEnabled().toString() }.getOrElse { "error ${it.javaClass.simpleName}" }
            }
            probe("VPN consent this boot (wired)") {
                // Reports whether consent was given and the boot id the consent is bound to.
                if (VpnModeController.readConsented(appContext)) "granted (consent-bound boot=${VpnModeController.currentBootId(appContext)})" else "missing"
            }
            probe("Vendor autostart page") {
                // Reports the vendor label, null when none, and whether the decline prompt was
                // seen before.
                val shownBefore = AutostartPermissionHelper.wasDeclineSeen(appContext)
                "vendor=${AutostartPermissionHelper.vendorLabelOrNull()} declineShownBefore=$shownBefore"
            }
            probe("MIUI permission page") {
                val shownBefore = MiuiPermissionHelper.wasDeclineSeen(appContext)
                "declineShownBefore=$shownBefore"
            }
            probe("Bluetooth") {
                // An unknown Bluetooth availability reads "unknown".
                BlueToothBridge.systemAvailabilityOrNull()?.label ?: "unknown"
            }
            // The Wi-Fi manager may be null here; both probes that use it handle a null manager
            // themselves.
            val wifiManager = runCatching {
                systemService(appContext, WifiManager::class.java)
            }.getOrNull()
            probe("Wi-Fi") {
                runCatching { DiagnosticEnvironment.wifiSummary(wifiManager).toString() }.getOrElse { "error ${it.javaClass.simpleName}" }
            }
            probe("Hotspot (system)") {
                // Below API 18 the hotspot state is reported as unsupported; a null from
                // readEnabled reads "unknown".
                if (RealApi.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR2) "unsupported"
                else HotspotManager.readEnabled(wifiManager)?.toString() ?: "unknown"
            }
            probe("RenbeDor connection") {
                // A missing connection reads "absent"; otherwise it is marked inferred or
                // confirmed.
                val conn = RenbeDorPrefs.getConnection(appContext)
                val conf = conn?.let { if (RenbeDorPrefs.isInferredConnection(appContext)) "inferred" else "confirmed" } ?: "absent"
                "$conn($conf)"
            }
            probe("RenbeDor startup") {
                "${RenbeDorPrefs.getStartup(appContext) ?: "absent"} (seamless fixed)"
            }
            probe("RenbeDor video") {
                val errs = RenbeDorPrefs.isErrsDriver(appContext)
                "errs=$errs"
            }
            probe("Interfaces") {
                runCatching { DiagnosticEnvironment.interfacesSummary().toString() }.getOrElse { "error ${it.javaClass.simpleName}" }
            }
            probe("Hotspot IPv6 link-local check") {
                runCatching { DiagnosticEnvironment.hotspotIpv6Check(appContext).toString() }.getOrElse { "error ${it.javaClass.simpleName}" }
            }
            probe("Hotspot clients (/proc/net/arp)") {
                runCatching { DiagnosticEnvironment.hotspotClientsSummary().toString() }.getOrElse { "error ${it.javaClass.simpleName}" }
            }
            // redact returns null for a line that must be dropped whole; only non-null results
            // reach the report.
            for (raw in snapLines) {
                DiagnosticRedactor.redact(raw)?.let { env.append(it).append('\n') }
            }
            // A blank line separates this section from the next.
            env.append('\n')
            report.append(env)
        }

        // --- Connection log, copied under the log's lock so a concurrent append can't interleave.
        run {
            val connLog = synchronized(ConnectionLog) {
                val logText = StringBuilder()
                logText.append("--- Connection log ---").append('\n')
                val entries = ConnectionLog.entries
                // An empty connection log still produces its header and the "(empty)" line.
                if (entries.isEmpty()) {
                    logText.append("(empty)").append('\n')
                } else {
                    for (e in entries) {
                        // Entries are formatted while the lock is held; redaction happens after
                        // the lock is released.
                        logText.append(e.line()).append('\n')
                    }
                }
                logText.toString()
            }
            // Each line is redacted again before it lands in the report.
            for (line in connLog.lines()) {
                DiagnosticRedactor.redact(line)?.let { report.append(it).append('\n') }
            }
            report.append('\n')
        }

        // --- Crash / stall records from filesDir/logs.
        run {
            val logsDir = File(context.applicationContext.filesDir, "logs")
            // In the else branch: all ".log" files except the session report names, oldest first,
            // followed by the stall and exit-info files when they exist and are non-empty; a
            // missing logs directory yields an empty list.
            val rotated: List<File> = if (!logsDir.isDirectory) emptyList()
            else (logsDir.listFiles { file ->
                file.isFile && file.name.endsWith(".log") &&
                    !SessionLogFile.REPORT_NAMES.contains(file.name)
            }?.sortedBy { it.lastModified() } ?: emptyList()) +
                listOf("main-stall.log", "last-exit-info.log")
                    .map { File(logsDir, it) }
                    .filter { it.isFile && it.length() > 0 }
            // The section header is written only when there is at least one file.
            if (rotated.isNotEmpty()) {
                report.append("--- Crash / stall records ---").append('\n')
                for (file in rotated) {
                    report.append("--- ${file.name} ---").append('\n')
                    // An unreadable file contributes no lines, but its name header is still
                    // written.
                    val lines = runCatching { file.readLines() }.getOrDefault(emptyList())
                    for (line in lines) {
                        DiagnosticRedactor.redact(line)?.let { report.append(it).append('\n') }
                    }
                }
                report.append('\n')
            }
        }

        // --- last_kmsg tail: the last 32 KiB of the previous boot's kernel log, decoded as UTF-8.
        run {
            val kmsg = File("/proc/last_kmsg")
            // A file that is missing or unreadable, or whose read fails, gives no lines and the
            // section is skipped.
            val lastKmsgLines: List<String> = if (!kmsg.exists() || !kmsg.canRead()) emptyList() else {
                val raw = runCatching { kmsg.readBytes() }.getOrNull()
                if (raw == null) emptyList() else {
                    val keep = 32768
                    // Example: a 100 000-byte file keeps bytes 67 232 to the end; a file of 32 768
                    // bytes or fewer is used whole.
                    val window = if (raw.size > keep) raw.copyOfRange(raw.size - keep, raw.size) else raw
                    String(window, Charsets.UTF_8).lineSequence().filter { it.isNotBlank() }.toList()
                }
            }
            if (lastKmsgLines.isNotEmpty()) {
                report.append("--- last_kmsg (tail) ---\n")
                for (line in lastKmsgLines) {
                    DiagnosticRedactor.redact(line)?.let { report.append(it).append('\n') }
                }
                report.append('\n')
            }
        }

        // --- Head unit check, captured at export.
        report.append("--- Head unit check (captured at export) ---\n")
        // A failing head unit check becomes a single line naming the exception type; blank lines
        // are dropped either way.
        val checkLines = runCatching { HeadUnitCheck.collect(context).toText() }
            .getOrElse { "head unit check failed: ${it.javaClass.simpleName}" }
            .lineSequence().filter { it.isNotBlank() }.toList()
        for (line in checkLines) {
            DiagnosticRedactor.redact(line)?.let { report.append(it).append('\n') }
        }

        // --- Last display negotiation.
        report.append("\n--- Last display negotiation (timestamps distinguish it from current settings) ---\n")
        // Appended without per-line redaction; the final scrub below still runs over it.
        report.append(DisplayDiagnosticSnapshot.report(context)).append("\n\n")

        // --- QiPlay session logs.
        for (name in SessionLogFile.REPORT_NAMES) {
            // Each report name is read from filesDir/logs; names without a file are skipped
            // without a header.
            val file = File(context.filesDir, "logs/$name")
            if (!file.isFile) continue
            report.append("--- $name ---").append('\n')
            // useLines reads lazily and closes the reader even when redaction throws.
            file.bufferedReader(Charsets.UTF_8).useLines { lines ->
                for (line in lines) {
                    DiagnosticRedactor.redact(line)?.let { report.append(it).append('\n') }
                }
            }
        }
        report.append('\n')

        // --- logcat: the files recorded while running if present, otherwise a live read.
        run {
            // The previous run's recording comes first, then the current one; either may be
            // missing.
            val files = listOf(File(context.filesDir, "logs/logcat-previous.log"), File(context.filesDir, "logs/logcat.log"))
                .filter { it.isFile }
            val lines = files.flatMap { file -> runCatching { file.readLines() }.getOrDefault(emptyList()) }
            // More than one recorded line counts as a recording and is condensed to the newest
            // 6000; otherwise the log is read live.
            if (lines.size > 1) {
                report.append("--- Free Auto logcat recorded while running (newest 6000 lines, repeats collapsed) ---\n")
                DiagnosticEnvironment.condense(lines, 6000).forEach { line ->
                    DiagnosticRedactor.redact(line)?.let { report.append(it).append('\n') }
                }
            } else {
                report.append("--- Free Auto logcat (newest 4000 lines, repeats collapsed) ---\n")
                // From API 23 the buffers are named; if one of them can't be opened, read the defaults.
                val logcatRead = runCatching {
                    if (RealApi.SDK_INT >= 23) {
                        val requested = DiagnosticEnvironment.appLogcatRead("main", "system", "crash")
                        // A requested buffer that logcat cannot open shows up as text in the
                        // output, so the output is searched for those messages and the read is
                        // repeated with the default buffers.
                        if (requested.any {
                                it.contains("Unable to open") || it.contains("Unknown buffer")
                            }) {
                            DiagnosticEnvironment.appLogcatRead()
                        } else {
                            requested
                        }
                    } else {
                        DiagnosticEnvironment.appLogcatRead()
                    }
                }
                // A failed read becomes one line naming the exception type; an empty or
                // separator-only read gets an explanatory line instead.
                val emitLines: List<String> = logcatRead.fold(
                    onSuccess = { logcatLines ->
                        val hasContent = logcatLines.isNotEmpty() && logcatLines.any { line ->
                            line.isNotBlank() && !line.startsWith("---------")
                        }
                        if (hasContent) {
                            DiagnosticEnvironment.condense(logcatLines, 4000)
                        } else {
                            // Name the Android 4.0 limit rather than reporting a bare empty read.
                            listOf(
                                if (RealApi.SDK_INT < 16) {
                                    "logcat empty: Android 4.0 does not let an app read its own log; only the session logs above are available"
                                } else {
                                    "logcat empty"
                                }
                            )
                        }
                    },
                    onFailure = { listOf("logcat unavailable: ${it.javaClass.simpleName}") }
                )
                for (line in emitLines) {
                    DiagnosticRedactor.redact(line)?.let { report.append(it).append('\n') }
                }
            }
        }

        // Scrub the header keeping environment keys and the body without them, both against the
        // report secrets; if scrubbing fails, every line is masked whole instead.
        return runCatching {
            // Secrets that fail to load become an empty list, so scrubbing still runs, only
            // without the report's own secrets.
            val secrets = runCatching { reportSecrets(context) }.getOrDefault(emptyList())
            val redactedHeadUnitBlock = DiagnosticRedactor.scrubReport(headUnitBlock, secrets, keepEnvironmentKeys = true)
            val redactedReportBody = DiagnosticRedactor.scrubReport(report.toString(), secrets, keepEnvironmentKeys = false)
            "$redactedHeadUnitBlock\n$redactedReportBody"
        }.getOrElse { thrown ->
            DiagnosticRedactor.maskWholeReport("$headUnitBlock$report") +
                "\n\n[脱敏降级 / redaction degraded: ${thrown.javaClass.simpleName}; every line masked whole]"
        }
    }

    /**
     * Standard glass button: primary buttons use the filled PRIMARY panel with ON_PRIMARY text,
     * others the CONTROL panel; onClick returns Any? so callers can pass expression lambdas.
     */
    fun button(text: String, primary: Boolean = false, onClick: () -> Any?) = Button(this).apply {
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
        // TextView.minHeight and View.minimumHeight are separate limits, so both are set to reach
        // the 54 dp minimum.
        minHeight = dpToPx(54); minimumHeight = dpToPx(54)
        // Removes the press elevation animation so the flat glass panel does not change on touch.
        clearStateListAnimatorCompat(this)
        setOnClickListener { onClick() }
    }

    // The car's hotspot counts as off only in manual mode without auto-selection.
    fun carHotspotOff(): Boolean =
        !AirPlayPersistence.loadWirelessHotspotAutoSelect(this) &&
            AirPlayPersistence.loadWirelessHotspotMode(this) == WirelessHotspotMode.MANUAL &&
            SystemHotspotControl.isEnabled(this) == false

    fun carHotspotOffDialog() {
        // The stored manual hotspot name fills the message; with none saved the placeholder gets
        // an empty string.
        val builder = Appearance.dialog(this).setTitle(getString(R.string.car_hotspot_is_off))
        val ssid = getSharedPreferences("xcertplay_airplay", Context.MODE_PRIVATE).getString("manual_hotspot_ssid", null)
        builder.setMessage(getString(R.string.msg_car_hotspot_connect, ssid ?: ""))
            .setPositiveButton(getString(R.string.open_car_settings)) { _, _ ->
                startActivity(Intent(Settings.ACTION_SETTINGS)) }
            .setNeutralButton(getString(R.string.connect)) { _, _ ->
                startActivity(Intent(Settings.ACTION_WIFI_SETTINGS)) }
            .setNegativeButton(getString(R.string.cancel), null).show()
    }

    /**
     * Returns at once when no status view is built. The setting is read on a worker thread and the
     * result is applied on the UI thread, but only while this is still the newest check for the
     * same view.
     */
    fun checkAdbAccess(showProgress: Boolean, openPairing: Boolean) {
        val status = adbStatus ?: return
        val generation = ++adbCheckGeneration
        status.setTextColor(Glass.current.muted)
        status.text = getString(
            if (showProgress) R.string.adb_checking_may_ask else R.string.adb_checking
        )
        Thread({
            val enabled = runCatching {
                // Reads the global "adb_wifi_enabled" setting; any failure reads as off.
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
                        // API 30 and later offer wireless pairing, so the message points there;
                        // older versions ask to enable it and reconnect.
                        if (RealApi.SDK_INT >= 30) {
                            R.string.adb_not_enabled_open_pairing
                        } else {
                            R.string.adb_not_enabled_enable_then_reconnect
                        }
                    }
                )
                if (!enabled) CarReport.offer(CarReport.Phase.AIRPLAY_AUTHORIZATION, "adb connection not enabled")
                // Developer settings open only for a check started by the person that asked for
                // it.
                if (!enabled && showProgress && openPairing) {
                    runCatching { startActivity(Intent(Settings.ACTION_APPLICATION_DEVELOPMENT_SETTINGS)) }
                }
                // A silent check on API 30+ that finds ADB off schedules a follow-up after 3 s
                // with showProgress false; that follow-up meets the same rule, so polling repeats
                // every 3 s until ADB is on, a newer check starts, or the status view is rebuilt
                // or removed.
                if (!enabled && !showProgress && RealApi.SDK_INT >= 30) {
                    handler.postDelayed({ checkAdbAccess(false, true) }, 3_000L)
                }
            }
        }, "diplay-adb-check").start()
    }

    fun column() = LinearLayout(this).apply {
        // -1 and -2 are MATCH_PARENT and WRAP_CONTENT.
        orientation = LinearLayout.VERTICAL; layoutParams = LinearLayout.LayoutParams(-1, -2)
    }

    fun carLayout(): Boolean {
        val config = resources.configuration
        // At least 560 dp wide and width at least nine tenths of height. Example: 1024×600 dp
        // passes; 600×800 dp fails, because 6000 < 7200.
        return config.screenWidthDp >= 560 && config.screenWidthDp * 10 >= config.screenHeightDp * 9
    }

    // True when the CarPlay host page or the wheel-keys screen is in front of this screen.
    internal fun carPlayCoversHome(): Boolean {
        // Never covered while this screen is the resumed one.
        if (resumedScreen?.get() == this) return false
        val host = HostLaunch.live?.get()
        // The host counts only when it is in front, its page is visible and it is neither
        // finishing nor destroyed.
        if (host != null && host.inFront && host.pageVisible && !host.isFinishing && !host.isDestroyedCompat()) {
            return true
        }
        // Otherwise only a wheel-keys screen in front that is not finishing covers home.
        val keys = WheelKeysActivity.inFront?.get() ?: return false
        return !keys.isFinishing
    }

    fun card() = column().apply {
        // 26 dp corner radius with 20 dp side and 18 dp vertical padding.
        setBackgroundCompat(this, Glass.panel(this@DiPlayActivity, Glass.Kind.CARD, 26f))
        setPadding(dpToPx(20), dpToPx(18), dpToPx(20), dpToPx(18))
    }

    /**
     * A 46 dp-high action chip with a 10 dp start margin; minHeight is zeroed so the button's
     * default minimum cannot exceed 46 dp.
     */
    fun chip(text: String, action: () -> Unit) = Button(this).apply {
        this.text = text; isAllCaps = false; textSize = 16f
        setTextColor(Glass.current.text)
        typeface = Typeface.create("sans-serif-medium", Typeface.NORMAL)
        val ripple = ColorStateList.valueOf(Glass.current.ripple)
        setBackgroundCompat(this, rippleCompat(ripple, Glass.panel(this@DiPlayActivity, Glass.Kind.CONTROL), null))
        setPadding(dpToPx(20), 0, dpToPx(20), 0)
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
            // Example: two devices named "iPhone" with addresses ending "EE:FF" and "12:34" become
            // "iPhone · EE:FF" and "iPhone · 12:34"; two unnamed devices also clash, because null
            // names compare equal.
            val clash = devices.count { it.name == device.name } > 1
            if (clash) "$base · ${device.address.takeLast(5)}" else base
        }
        // Picking an item saves that phone and connects through savePhoneAndPair; the neutral
        // button opens Bluetooth settings to pair another.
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


    /**
     * Gets an iPhone ready for a wireless start, trying in order: vendor-only guidance, the USB
     * adapter's own pairing, the missing-receiver notice, the Bluetooth permission, discovery
     * below API 31, and finally the bonded list.
     */
    fun choosePhone() {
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
            // A null result (adapter off or unreadable) counts as empty here too.
            if (pairedCarPlayIphones().isNullOrEmpty()) {
                receiverNotPlugged(false)
                return
            }
        }
        if (RealApi.SDK_INT >= 31 &&
            checkSelfPermission(Manifest.permission.BLUETOOTH_CONNECT) != PackageManager.PERMISSION_GRANTED
        ) {
            bluetoothPermission.launch(Manifest.permission.BLUETOOTH_CONNECT)
            return
        }
        // Below API 31 the app may switch Bluetooth on itself and run its own discovery.
        if (RealApi.SDK_INT < 31) {
            val legacyAdapter = bluetoothAdapterCompat(this)
            if (legacyAdapter != null) {
                val route = BluetoothRoute.of(this, legacyAdapter)
                if (route == BluetoothRoute.TURN_ON) {
                    // Within the window set by bluetoothDidNotStayOn, enable is not called again
                    // and the crash note is shown instead.
                    if (SystemClock.elapsedRealtime() < BluetoothRoute.brokenUntilMs) {
                        explainCarBluetoothCrash(false)
                        return
                    }
                    val requestedAt = SystemClock.elapsedRealtime()
                    val wasEnabled = runCatching { legacyAdapter.isEnabled }.getOrDefault(false)
                    // requestEnable decides whether enable is called; after a request, one check
                    // 500 ms later resumes choosePhone if the adapter is on, and no further retry
                    // is scheduled from here.
                    if (BluetoothRoute.requestEnable(requestedAt, wasEnabled) { legacyAdapter.enable() }) {
                        toast(getString(R.string.turning_on_bluetooth))
                        val resume = {
                            toast(getString(R.string.continuing_pairing_now_allow_your_phone_when_the_car_prompts))
                            choosePhone()
                        }
                        val bluetoothReady = { runCatching { legacyAdapter.isEnabled }.getOrDefault(false) }
                        // Give the adapter a moment to come up before continuing.
                        handler.postDelayed({
                            if (bluetoothReady()) resume()
                        }, 500L)
                        return
                    }
                }
            }
            // An adapter that is now on starts discovery; an adapter that is still off falls
            // through to the checks below.
            if (legacyAdapter != null && legacyAdapter.isEnabled) {
                // Any earlier discovery is stopped before a new IphonePairing replaces it.
                pairing?.stop()
                val savedAddress = getSharedPreferences("diplay", Context.MODE_PRIVATE).getString("phone_address", null)
                // The saved phone is looked up by address; a malformed address gives null instead
                // of throwing.
                val preferredDevice = savedAddress?.let {
                    runCatching { legacyAdapter.getRemoteDevice(it) }.getOrNull()
                }
                pairing = IphonePairing(this, legacyAdapter) { device ->
                    savePhoneAndPair(device.address, device.name)
                }.also { newPairing ->
                    val route = BluetoothRoute.of(this, legacyAdapter)
                    if (route == BluetoothRoute.GUIDE_TO_USB) {
                        // Discovery is never started on this route.
                        newPairing.finished = true
                    } else {
                        // The saved phone is seeded into the found list when
                        // IphonePairing.isCandidate accepts it, so it is listed before discovery
                        // reports it.
                        if (preferredDevice != null && IphonePairing.isCandidate(preferredDevice)) {
                            newPairing.found[preferredDevice.address] = preferredDevice
                        }
                        // The receiver listens for found devices, the end of discovery and bond
                        // changes before the list is shown.
                        registerReceiver(newPairing.receiver, IntentFilter().apply {
                            addAction(BluetoothDevice.ACTION_FOUND)
                            addAction(BluetoothAdapter.ACTION_DISCOVERY_FINISHED)
                            addAction(BluetoothDevice.ACTION_BOND_STATE_CHANGED)
                        })
                        newPairing.receiverRegistered = true
                        newPairing.showList()
                    }
                }
                return
            }
        }
        // Reached on API 31 and later, or below it when the adapter was missing; the bonded list
        // is used when the route is USE.
        val adapter = bluetoothAdapterCompat(this)
        if (adapter != null && BluetoothRoute.of(this, adapter) == BluetoothRoute.USE) {
            val iphones = runCatching {
                // Devices that are not iPhones are dropped; the rest are sorted by kind in enum
                // order, then by name.
                adapter.bondedDevices.filter { IphonePairing.kind(it) != IphonePairing.Kind.NOT_IPHONE }
                    .sortedWith(compareBy<BluetoothDevice>({ IphonePairing.kind(it) }, { it.name }))
            }.getOrDefault(emptyList())
            // No bonded iPhone: explains how to pair from the iPhone's side.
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
        // Bluetooth not usable: asks the person to switch it on and pair first.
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
        val prefs = getSharedPreferences("diplay", Context.MODE_PRIVATE)
        val savedPhone = prefs.getString("phone_address", null)
        // Null when the adapter is off, missing or unreadable; a null set makes a saved phone
        // count as still bonded.
        val bondedAddresses = runCatching {
            bluetoothAdapterCompat(this)?.takeIf { it.isEnabled }?.bondedDevices
        }.getOrNull()?.map { it.address }?.toSet()
        val pairedIphones = pairedCarPlayIphones()?.map { it.address } ?: emptyList()
        val vendorOnly = vendorBluetoothOnly()
        val usbAdapter = usbBluetoothAdapterPresent()
        // Counts the stored link keys that still decode; a value that is not a String is passed to
        // decode as null.
        val storedLinkKeys = runCatching {
            (applicationContext ?: this).getSharedPreferences("free_auto_usb_bt_link_keys", Context.MODE_PRIVATE).all.values
                .count { PreferencesLinkKeyStore.decode(it as? String) != null }
        }.getOrDefault(0)
        val remembered = WirelessRouteMemory.remembered(this)
        // Example: a remembered USB_DONGLE route with one decodable key is true without looking at
        // the car's Bluetooth; with no keys and no adapter, a saved phone counts when the bonded
        // set is null or empty or contains its address.
        return remembered?.route == WirelessBtRoute.USB_DONGLE && storedLinkKeys > 0 ||
            usbAdapter && storedLinkKeys > 0 ||
            !vendorOnly && (pairedIphones.isNotEmpty() ||
                !savedPhone.isNullOrEmpty() &&
                (bondedAddresses.isNullOrEmpty() || bondedAddresses.contains(savedPhone)))
    }

    fun chosenPhoneLabel(): String {
        val prefs = getSharedPreferences("diplay", Context.MODE_PRIVATE)
        // Without a saved address the label says no phone is chosen, even if a name was stored.
        if (prefs.getString("phone_address", null) == null) {
            return getString(R.string.phone_not_chosen)
        }
        return prefs.getString("phone_name", null) ?: "Your iPhone"
    }


    fun chooseReportDestination() {
        // Not every constrained head unit ships a handler for ACTION_CREATE_DOCUMENT.
        val result = runCatching { export.launch(reportFileName()) }
        if (result.isFailure) {
            // The explanation differs by API level: from API 29 it suggests trying again, before
            // it says no picker is available.
            val explanation = if (RealApi.SDK_INT >= 29) {
                getString(R.string.this_head_unit_could_not_open_a_save_location_please_try_s)
            } else {
                getString(R.string.this_head_unit_has_no_available_file_picker_to_save_the_re)
            }
            toast(explanation)
        }
    }

    fun confirmWirelessReset() {
        // The positive action is handled by DiPlayActivityClickListener with id 0.
        Appearance.dialog(this).setTitle(getString(R.string.reset_carplay_wi_fi_2))
            .setMessage(
                getString(R.string.this_ends_the_existing_wi_fi_direct_connection_including_o)
            )
            .setPositiveButton(getString(R.string.reset_and_connect), DiPlayActivityClickListener(this, 0))
            .setNegativeButton(getString(R.string.cancel), null)
            .show()
    }

    fun connect(wireless: Boolean, automatic: Boolean) {
        // Any connect ends an automatic wait started by connectWhenRadiosReady.
        autoStartWaiting = false
        // A quick-switch connect keeps the per-connection hotspot override; any other
        // connect clears it.
        if (!quickSwitchConnect) WirelessLinkMemory.overrideForThisConnection = null
        quickSwitchConnect = false
        // Read after the clearing above, so it is non-null only for a quick-switch connect.
        val overrideMode = WirelessLinkMemory.overrideForThisConnection
        // The reconnect reason is consumed here, whatever the outcome of this connect.
        val reconnectReason = pendingReconnectReason
        pendingReconnectReason = null
        // An automatic connect never disturbs a session that already runs.
        if (automatic && CarPlayBackgroundSession.hasSession()) {
            Log.i(
                "xcertplay-boot",
                "automatic connect(wireless=$wireless) skipped: a CarPlay session is running"
            )
            return
        }
        // A disconnect tap sets userStopped; automatic starts respect it until a manual connect
        // clears it on the next line.
        if (automatic && HostLaunch.userStopped) {
            Log.i("xcertplay-boot", "automatic connect(wireless=$wireless) skipped: the person tapped disconnect")
            return
        }
        if (!automatic) HostLaunch.userStopped = false
        // A tap counts as the person being present for the no-TCP recovery.
        if (!automatic) WirelessNoTcpRecovery.shared.personConnected = true
        if (!automatic) HostLaunch.leftOnPurpose = false
        Log.i(
            "xcertplay-boot",
            "connect(wireless=$wireless, automatic=$automatic, reconnect=${reconnectReason ?: "none"}): " +
                "CarPlay opens by itself once its picture is live (#289)"
        )
        // Checked after the manual-connect flags are reset but before any route work; calling
        // firstRunNoticePending also shows the notice when needed.
        if (firstRunNoticePending()) {
            Log.i("xcertplay-boot", "connect(wireless=$wireless, automatic=$automatic) held: first-run notice not acknowledged")
            return
        }
        // Manual with a reconnect reason gives RECONNECT, manual gives TAP, automatic with the
        // AUTO_START extra gives BOOT, and any other automatic start gives APP_OPEN.
        val trigger =
            when {
                !automatic && reconnectReason != null -> RouteTrigger.RECONNECT
                !automatic -> RouteTrigger.TAP
                intent?.getBooleanExtra("com.evvelin.xcertplay.extra.AUTO_START", false) == true -> RouteTrigger.BOOT
                else -> RouteTrigger.APP_OPEN
            }
        // Only a wireless connect cares whether the head unit has only the vendor's Bluetooth.
        val vendorOnly = wireless && vendorBluetoothOnly()
        // For wireless, plan the Bluetooth route from the dongle, the car's stack and
        // the remembered route.
        val wirelessDecision: WirelessRoutePlan.Decision?
        if (wireless) {
            val dongle = UsbBtSession.dongle(this)
            // A running USB Bluetooth session counts as READY before any permission check;
            // otherwise a missing dongle is ABSENT and one without permission is NOT_ALLOWED.
            val dongleState = when {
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
                // Example: a cached UNUSABLE verdict 45 s old makes carUnusable true; at 61 s it
                // is false, and the stored verdict is not consulted because the cache is non-null.
                CarRfcommCheck.cached == CarRfcommCheck.Verdict.UNUSABLE && now - CarRfcommCheck.cachedAt < 60000L
            } else {
                runCatching {
                    val rfcommPrefs = applicationContext.getSharedPreferences("car_rfcomm", Context.MODE_PRIVATE)
                    // The stored verdict applies only when it was written for this exact build
                    // fingerprint.
                    rfcommPrefs.getString("fingerprint", null) == (Build.FINGERPRINT ?: "") &&
                        rfcommPrefs.getBoolean("unusable", false) &&
                        !rfcommPrefs.getBoolean("hung", false)
                }.getOrDefault(false)
            }
            val carBt = WirelessRoutePlan.carBtOf(stack, carUnusable)
            // Whether any stored USB Bluetooth link key still decodes.
            val hasLinkKeys = runCatching {
                val context: Context = applicationContext ?: this
                context.getSharedPreferences("free_auto_usb_bt_link_keys", Context.MODE_PRIVATE).all.values
                    .count { PreferencesLinkKeyStore.decode(it as? String) != null } > 0
            }.getOrDefault(false)
            val carBluetoothOn = externalBtOn()
            val iphonesPaired = !pairedCarPlayIphones().isNullOrEmpty()
            // Arguments are positional in WirelessRoutePlan.Input's declared order; the fourth is
            // passed as a constant true.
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
            // The decision's first element is the chosen Bluetooth route; the journal line records
            // input and decision.
            wirelessDecision = WirelessRoutePlan.decide(input)
            Log.i("xcertplay-boot", "wireless ${WirelessRoutePlan.journal(input, wirelessDecision)}")
        } else {
            wirelessDecision = null
        }
        // The trigger is recorded for wireless connects only.
        if (wireless) WirelessRouteMemory.trigger = trigger
        // A vendor-only head always takes the USB path; otherwise only when the plan chose
        // USB_DONGLE and an adapter is attached.
        val usbRoute = vendorOnly ||
            (wirelessDecision?.first == WirelessBtRoute.USB_DONGLE && usbBluetoothAdapterPresent())
        // Vendor-only Bluetooth with no USB adapter cannot start wireless at all, so the guidance
        // is shown instead.
        if (vendorOnly && !usbBluetoothAdapterPresent()) {
            Log.i(
                "xcertplay-boot",
                "wireless start refused: this head unit has no AOSP Bluetooth stack and no USB Bluetooth adapter"
            )
            offerVendorGuidance(automatic)
            return
        }
        // External Bluetooth switched on, no usable USB route, and a plan that did not fall back
        // to the car's Bluetooth mean the receiver is missing.
        if (wireless && !usbRoute && externalBtOn() && wirelessDecision?.first != WirelessBtRoute.CAR_BLUETOOTH) {
            receiverNotPlugged(automatic)
            return
        }
        // A per-connection override turns auto-selection off for this attempt.
        val autoHotspot = AirPlayPersistence.loadWirelessHotspotAutoSelect(this) &&
            overrideMode == null
        if (wireless && autoHotspot) {
            pendingCarHotspotSetup = false
            // With auto-selection the manual hotspot details are refreshed from the system, and
            // any earlier "save your hotspot first" state is dropped.
            AirPlayPersistence.syncManualHotspotFromSystem(this)
        }
        if (wireless && pendingCarHotspotSetup) {
            val message = getString(R.string.save_your_hotspot_details_in_connection_setup_first)
            toast(message)
            go("connection")
            return
        }
        // A setup error blocks every connect; its message is shown and nothing else happens.
        setupError?.let {
            toast(it)
            return
        }
        val mode = overrideMode ?: AirPlayPersistence.loadWirelessHotspotMode(this)
        if (wireless && mode == WirelessHotspotMode.MANUAL) AirPlayPersistence.syncManualHotspotFromSystem(this)
        // Example: a saved name "Car" with passphrase "abc" fails the 8–63 length rule, so
        // pendingCarHotspotSetup is set and the person is sent to connection setup.
        if (wireless && !autoHotspot && mode == WirelessHotspotMode.MANUAL) {
            val passphrase = getSharedPreferences("xcertplay_airplay", Context.MODE_PRIVATE).getString("manual_hotspot_passphrase", null).orEmpty()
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
                carHotspotOffDialog()
                return
            }
            // Below 8.0 with settings writable, a worker switches the hotspot on; without that
            // permission, requestWriteSettingsIfNeeded prompts or sets the home hint instead. Both
            // branches end this connect.
            if (!switchingHotspotOn && !requestWriteSettingsIfNeeded(automatic, true)) {
                val message = getString(R.string.turning_on_hotspot)
                toast(message)
                switchingHotspotOn = true
                Thread(DiPlayActivityLambda6(this, 9), "car-hotspot-on").start()
                return
            }
            return
        }
        // The local-only hotspot mode also needs permission to modify system settings before it
        // can start.
        if (wireless && !autoHotspot && mode == WirelessHotspotMode.LOCAL_ONLY_HOTSPOT &&
            requestWriteSettingsIfNeeded(automatic, true)
        ) {
            return
        }
        // On API 23–25 with auto-selection, a hotspot known to be off needs that permission; an on
        // or unknown (null) state lets the connect continue.
        if (wireless && autoHotspot && RealApi.SDK_INT in Build.VERSION_CODES.M..<Build.VERSION_CODES.O) {
            val running = SystemHotspotControl.isOnOrStarting(this)
            if (running == false && requestWriteSettingsIfNeeded(automatic, true)) return
        }
        writeSettingsHint = false
        // Below API 31 the car's adapter may be switched on for a manual connect on the car
        // Bluetooth route.
        if (wireless && !usbRoute && RealApi.SDK_INT < Build.VERSION_CODES.S) {
            val carBluetooth = bluetoothAdapterCompat(this)
            // An automatic start never switches the car's Bluetooth on.
            if (carBluetooth != null && BluetoothRoute.of(this, carBluetooth) == BluetoothRoute.TURN_ON && automatic) {
                Log.i("xcertplay-boot", "automatic wireless start: car Bluetooth is off; not switching it on")
                if (!bluetoothOffSaid) {
                    bluetoothOffSaid = true
                    toast(getString(R.string.bt_off_not_switched_on))
                }
                return
            }
            // A manual connect reaches this point with the car's Bluetooth still off.
            if (carBluetooth != null && BluetoothRoute.of(this, carBluetooth) == BluetoothRoute.TURN_ON) {
                if (SystemClock.elapsedRealtime() < BluetoothRoute.brokenUntilMs) {
                    explainCarBluetoothCrash(automatic)
                    return
                }
                val requestAt = SystemClock.elapsedRealtime()
                val enabled = runCatching { carBluetooth.isEnabled }.getOrDefault(false)
                // After an enable request, postDelayedCheck polls every 500 ms: an adapter that
                // comes on retries this connect, and one still off after 10 s goes to
                // adapterCheck.
                if (BluetoothRoute.requestEnable(requestAt, enabled, { carBluetooth.enable() })) {
                    toast(getString(R.string.turning_on_bluetooth))
                    // Taken from uptimeMillis, the clock postDelayedCheck compares against.
                    val requestedAt = SystemClock.uptimeMillis()
                    val retry = retryConnect(automatic)
                    val recheck = adapterCheck(carBluetooth, automatic)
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
            // Only a bonded list that was read and is non-empty can rule the saved phone out; an
            // unreadable list keeps it.
            selectedPhone != null && selectedPhone.isNotEmpty() && !bondedPhones.isNullOrEmpty() && selectedPhone !in bondedPhones
        } else false
        val carplay = if (wireless && !usbRoute) pairedCarPlayIphones() else null
        // With two or more paired CarPlay iPhones, an automatic start always asks which one, and a
        // manual one asks only when no usable phone is saved.
        if (wireless && carplay != null && carplay.size >= 2 && (automatic || selectedPhone == null || selectedPhoneMissing)) {
            pendingWireless = true
            chooseAmongPaired(carplay)
            return
        }
        if (wireless && !usbRoute && (selectedPhone == null || selectedPhoneMissing)) {
            // The first bonded iPhone, preferring a connected one, is saved and used; with none at
            // all, choosePhone takes over and the connect waits on pendingWireless.
            val phone = pairedIphone()
            if (phone == null) {
                pendingWireless = true
                choosePhone()
                return
            }
            // A blank or unreadable name is saved as "iPhone".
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
            // The flag is stored before launching, so the prompt is never shown again even if the
            // person dismissed it.
            prefs.edit().putBoolean("notification_asked", true).apply()
            notificationTransport = wireless
            notificationPermission.launch(Manifest.permission.POST_NOTIFICATIONS)
            return
        }
        // The attempt is built now and runs either at once or after the running session stops.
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
     * Polls every second, for up to 30 s from startedAt (uptime), until Bluetooth and the hotspot
     * are ready, then connects as an automatic start.
     */
    fun connectWhenRadiosReady(wireless: Boolean, startedAt: Long) {
        // The wait ends with the screen.
        if (isDestroyedCompat()) return
        // A pending notice parks the plan: runPendingAutoConnect does nothing while
        // startupHeldByNotice is set.
        val notice = firstRunNoticePending()
        if (notice) {
            autoStartWaiting = false
            pendingAutoConnect = wireless
            pendingAutoConnectAtBoot = true
            startupHeldByNotice = true
            return
        }
        autoStartWaiting = true
        // warmUp runs only on the first pass, within 500 ms of the start.
        if (SystemClock.uptimeMillis() - startedAt < 500L) {
            BluetoothRoute.warmUp(this)
        }
        val bluetoothRoute = if (wireless) BluetoothRoute.of(this, bluetoothAdapterCompat(this)) else null
        // A remembered USB route waits up to 30 seconds for its adapter to appear.
        if (wireless && WirelessRouteMemory.remembered(this)?.route == WirelessBtRoute.USB_DONGLE) {
            // The USB adapter is looked for again on every one-second pass.
            val usbPresent = usbBluetoothAdapterPresent()
            val waitedMs = SystemClock.uptimeMillis() - startedAt
            if (usbPresent) {
                Log.i("xcertplay-boot", "auto-start connect: remembered external Bluetooth is on USB (waitedMs=$waitedMs)")
                connect(true, true)
                return
            }
            val trigger = RouteTrigger.BOOT
            // Waits in one-second steps. Example: an adapter that appears at 7 s connects on the
            // first pass after it shows up; none by 30 s falls through to the ordinary checks
            // below.
            if (trigger != RouteTrigger.TAP && waitedMs < 30000L) {
                // Logged only on the first pass, so the wait adds a single line.
                if (waitedMs < 500L) {
                    Log.i("xcertplay-boot", "auto-start: waiting for the remembered external Bluetooth on USB")
                }
                handler.postDelayed({ connectWhenRadiosReady(wireless, startedAt) }, 1000L)
                return
            }
            Log.i("xcertplay-boot", "auto-start: remembered external Bluetooth not on USB after $waitedMs ms; fallback")
        }
        // Vendor-only Bluetooth connects at once; connect then picks the USB route or shows the
        // vendor guidance.
        if (bluetoothRoute == BluetoothRoute.GUIDE_TO_USB) {
            connect(true, true)
            return
        }
        // A wired start has a null route and counts as Bluetooth-ready.
        val bluetoothReady = bluetoothRoute == null || bluetoothRoute == BluetoothRoute.USE ||
            bluetoothRoute == BluetoothRoute.GUIDE_TO_USB
        val hotspotReady = !(wireless && carHotspotOff())
        val waitedMs = SystemClock.uptimeMillis() - startedAt
        // Example: Bluetooth ready but hotspot off at 12 s polls again; at 30 s it connects anyway
        // and connect handles whatever is still missing.
        if ((bluetoothReady && hotspotReady) || waitedMs >= 30000L) {
            Log.i("xcertplay-boot", "auto-start connect wireless=$wireless waitedMs=$waitedMs bluetooth=$bluetoothReady hotspot=$hotspotReady")
            connect(wireless, true)
            return
        }
        handler.postDelayed({ connectWhenRadiosReady(wireless, startedAt) }, 1000L)
    }

    /**
     * Assemble the link's live state for the connection UI. Order decides which screen wins when
     * two would apply.
     */
    fun connectionInput(): ConnectionUi.Input {
        // Either a background session or a host that is connecting counts as running.
        val runningCp = CarPlayBackgroundSession.hasSession() || HostLaunch.connecting()
        // Drop a stale "stop" marker once the iPhone is gone from USB.
        if (ConnectionProgress.state.iphoneAfterCancel && appleDeviceOnUsb() == false) {
            ConnectionProgress.clearIphoneAfterCancel()
        }

        // While a session runs, the live wireless preference drives the step list.
        val liveWireless = getSharedPreferences("xcertplay_airplay", MODE_PRIVATE)
            .getBoolean("wireless_enabled", true)
        // Example: a session runs while progress is IDLE, so progress is copied with the live
        // transport; progress for the other transport becomes a fresh State for the live one;
        // otherwise progress is used as it is.
        val state = when {
            runningCp && ConnectionProgress.state.phase == ConnectionProgress.Phase.IDLE ->
                ConnectionProgress.state.copy(wireless = liveWireless)
            runningCp && ConnectionProgress.state.wireless != liveWireless ->
                ConnectionProgress.State(wireless = liveWireless)
            else -> ConnectionProgress.state
        }
        // Active needs both a running session and CarPlayBackgroundSession.active.
        val active = runningCp && CarPlayBackgroundSession.active

        val ready = when {
            // A setup error is a cable-path problem; don't cover it with a wireless pairing prompt.
            setupError != null -> ConnectionUi.WirelessReady.OK
            // && binds tighter than ||: this branch applies for vendorAtRender alone, or for
            // external Bluetooth on together with either an adapter present or no paired iPhone.
            vendorAtRender || externalBtOn() &&
                (usbBluetoothAdapterPresent() || pairedCarPlayIphones().isNullOrEmpty()) -> {
                // USB Bluetooth dongle: a dongle that isn't allowed yet, a missing dongle, or no stored
                // link key blocks - in that order.
                if (UsbBtSession.attachedDongle(this)
                        ?.let { UsbBtSession.hasPermission(this, it) } == false)
                    ConnectionUi.WirelessReady.RECEIVER_NOT_ALLOWED
                else
                    UsbBtSession.dongle(this)?.let { d ->
                        when {
                            // A dongle without permission blocks first; then at least one
                            // decodable link key makes it OK; otherwise the phone still needs
                            // pairing. No dongle at all gives NO_RECEIVER.
                            !UsbBtSession.hasPermission(this, d) ->
                                ConnectionUi.WirelessReady.RECEIVER_NOT_ALLOWED
                            runCatching {
                                (applicationContext ?: this)
                                    .getSharedPreferences("free_auto_usb_bt_link_keys", MODE_PRIVATE)
                                    .all.values.count { PreferencesLinkKeyStore.decode(it as? String) != null }
                            }.getOrDefault(0) > 0 -> ConnectionUi.WirelessReady.OK
                            else -> ConnectionUi.WirelessReady.NOT_PAIRED
                        }
                    } ?: ConnectionUi.WirelessReady.NO_RECEIVER
            }
            // A remembered usable phone or any paired CarPlay iPhone makes wireless ready.
            rememberedWirelessIphone() || !pairedCarPlayIphones().isNullOrEmpty() ->
                ConnectionUi.WirelessReady.OK
            else -> ConnectionUi.WirelessReady.NOT_PAIRED
        }

        // The iPhone name is filled only for a wireless state with a saved address on a head that
        // is not vendor-only; the name falls back to "Your iPhone".
        return ConnectionUi.Input(
            state,
            runningCp,
            active,
            UsbBtReconnectMonitor.status,
            ready,
            wirelessIdleHint(),
            appleDeviceOnUsb() == true,
            if (state.wireless && !vendorAtRender)
                (getSharedPreferences("diplay", MODE_PRIVATE).getString("phone_name", null) ?: "Your iPhone")
                    .takeIf { getSharedPreferences("diplay", MODE_PRIVATE)
                        .getString("phone_address", null) != null }
            else null,
            ConnectionProgress.clock(),
        )
    }

    override fun dispatchKeyEvent(event: KeyEvent): Boolean {
        if (event.keyCode == KeyEvent.KEYCODE_BACK) {
            // Only the first key-down arms backPressSeen; repeats and the up then pass through,
            // and the up disarms it.
            if (event.action == KeyEvent.ACTION_DOWN && event.repeatCount == 0) {
                backPressSeen = true
            } else if (backPressSeen) {
                if (event.action == KeyEvent.ACTION_UP) backPressSeen = false
            } else {
                // A BACK whose key-down we never saw: swallow it.
                return true
            }
        }
        // down excludes auto-repeats, so a held wheel key counts once.
        val down = event.action == KeyEvent.ACTION_DOWN && event.repeatCount == 0
        val up = event.action == KeyEvent.ACTION_UP
        // While a CarPlay session runs, wheel keys go to CarPlay first.
        if (CarPlayBackgroundSession.hasSession() &&
            CarPlayMediaKeys.onWheelKey(event.keyCode, down, up)) {
            return true
        }
        // The wheel's MODE key opens CarPlay on release; both press and release are consumed while
        // a session runs.
        if (CarPlayBackgroundSession.hasSession() &&
            SteeringWheelKeys.builtInAction(event.keyCode) == WheelAction.MODE) {
            if (up) openProjection(false)
            return true
        }
        return super.dispatchKeyEvent(event)
    }

    /**
     * Truncates toward zero. Example: at density 1.5, dp(3) is 4.
     */
    fun dp(v: Int): Int = (v * resources.displayMetrics.density).toInt()

    /** Runs [block] only while [feature] is switched on; otherwise tells the person it is off. */
    fun diIfAllowed(feature: DiFeature, block: () -> Unit) {
        // CAPTURE_WHEEL_KEYS is the only feature handled; WheelToggle decides it.
        when (feature) {
            DiFeature.CAPTURE_WHEEL_KEYS ->
                if (WheelToggle.enabled(this)) block() else toast(getString(R.string.wheel_keys_learning_off))
        }
    }

    /** Adds a one-pixel divider line once the layout holds more than one child. */
    fun divider(parent: LinearLayout) {
        // An empty layout or one holding only a header gets no divider, so the first row under a
        // section's header never starts with a line.
        if (parent.childCount <= 1) return
        parent.addView(View(this).apply {
            setBackgroundColor(Glass.current.divider)
        }, LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 1))
    }

    /** Lets the user edit the stored update base URL. */
    fun editUpdateSourceUrl() {
        // Edits the "update_base_url" string in the "xcertplay_airplay" prefs; the value is
        // trimmed before it is saved and an empty text is stored as empty.
        val title = getString(R.string.update_source_url)
        val current = getSharedPreferences("xcertplay_airplay", MODE_PRIVATE)
            .getString("update_base_url", null) ?: ""
        val onSave = { url: String ->
            getSharedPreferences("xcertplay_airplay", MODE_PRIVATE).edit()
                .putString("update_base_url", url.trim()).apply()
            render()
        }
        val input = EditText(this).apply {
            setText(current)
            setSingleLine()
            inputType = InputType.TYPE_CLASS_TEXT
        }
        Appearance.dialog(this).setTitle(title).setView(input)
            .setPositiveButton(getString(R.string.save)) { _, _ -> onSave(input.text.toString()) }
            .setNegativeButton(getString(R.string.cancel), null).show()
    }

    /** Ends a screen rotation trial, keeping [choice] or going back to [previous]. */
    fun endRotationTrial(choice: ScreenRotation.Choice, previous: ScreenRotation.Choice, persistChoice: Boolean) {
        // Ignored when no trial runs or another choice is on trial.
        if (ScreenRotation.trial != choice) return
        if (persistChoice) {
            // commit writes the choice synchronously before the trial is cleared.
            getSharedPreferences("diplay", MODE_PRIVATE).edit().putString("screen_rotation", choice.key).commit()
        }
        ScreenRotation.trial = null
        val outcome = if (persistChoice) "kept ${choice.key}" else "back to ${previous.key}"
        Log.i("xcertplay-boot", "screen rotation: $outcome")
        CarDisplay.landscapeOnPortraitPhone(this)
        if (!persistChoice) {
            Toast.makeText(this, getString(R.string.screen_rotation_reverted), Toast.LENGTH_LONG).show()
        }
        render()
    }

    /**
     * Tells the user that car Bluetooth keeps turning off. A brief note is shown at most once;
     * otherwise a dialog offers the wired path.
     */
    fun explainCarBluetoothCrash(brief: Boolean) {
        Log.w("xcertplay-boot", "car Bluetooth will not stay on; not calling enable() again this cooldown")
        if (brief) {
            // Brief notes check BluetoothRoute.announced, so only the first one is shown.
            if (BluetoothRoute.announced) return
            BluetoothRoute.announced = true
            Toast.makeText(this, getString(R.string.car_bluetooth_wont_stay_on), Toast.LENGTH_LONG).show()
            return
        }
        // The positive button switches the saved transport to wired and re-renders.
        Appearance.dialog(this).setTitle(getString(R.string.car_bluetooth_wont_stay_on_title))
            .setMessage(getString(R.string.car_bluetooth_wont_stay_on_body))
            .setPositiveButton(getString(R.string.tile_wired_action)) { _, _ ->
                getSharedPreferences("xcertplay_airplay", MODE_PRIVATE).edit()
                    .putBoolean("wireless_enabled", false).apply()
                render()
            }
            .setNegativeButton(getString(R.string.got_it), null).show()
    }

    /** Writes the diagnostics report to [uri] on a background thread. */
    fun exportDiagnostics(uri: Uri?) {
        // exportInProgress makes a second tap a no-op; the button is disabled and shows the saving
        // text while the worker runs.
        if (exportInProgress) return
        exportInProgress = true
        exportButton?.let {
            it.isEnabled = false
            it.text = getString(R.string.saving_report)
        }
        val appContext = applicationContext
        // The file name is fixed before the worker starts.
        val fileName = reportFileName()
        Thread(DiPlayActivityRunnable(0, this, appContext, uri, fileName), "diplay-export").start()
    }

    /** Whether the USB Bluetooth transport is on and has a controller to use. */
    fun externalBtOn(): Boolean = runCatching {
        // Any failure reads as off. On means the setting is enabled and there is an adapter now, a
        // remembered controller, or an armed force-claim.
        val adapterPresent = usbBluetoothAdapterPresent()
        UsbBtSettings.enabled(this) &&
            (adapterPresent || UsbBtSettings.lastController(this) != null ||
                UsbBtSettings.forceClaimArmed(this))
    }.getOrDefault(false)

    /** Rebuilds the connection steps into [stepsList] and records what was shown. */
    fun fillSteps(wireless: Boolean, inline: Boolean) {
        // Does nothing when no list container was built.
        val list = stepsList ?: return
        stepsListInline = inline
        val input = stepsUi(wireless)
        // !inline asks ConnectionUi.fill for the carded form; the returned view becomes the focus
        // target.
        stepsFocus = ConnectionUi.fill(this, list, input, wireless, !inline, { render() })
        // Phase as derived throughout this class: no session gives IDLE, an active one CONNECTED,
        // CONNECTED progress without an active session RECONNECTING, IDLE progress during a
        // session CONNECTING, otherwise progress's own phase.
        val phase = when {
            !input.sessionRunning -> ConnectionProgress.Phase.IDLE
            input.sessionActive -> ConnectionProgress.Phase.CONNECTED
            else -> when (val p = input.progress.phase) {
                ConnectionProgress.Phase.CONNECTED -> ConnectionProgress.Phase.RECONNECTING
                ConnectionProgress.Phase.IDLE -> ConnectionProgress.Phase.CONNECTING
                else -> p
            }
        }
        // refreshStatus compares this pair with the current one to decide between refilling the
        // list and a full render.
        stepsShown = Pair(phase, wireless)
    }


    /**
     * Shows the first-run notice if it is enabled and not yet acknowledged. Returns true while the
     * notice is pending; its button only works after a 10 second countdown.
     */
    fun firstRunNoticePending(): Boolean {
        // When disabled by resource or already acknowledged, the notice is never pending.
        if (!resources.getBoolean(R.bool.first_run_notice_enabled) ||
            getSharedPreferences("first_run_notice", MODE_PRIVATE).getBoolean("acknowledged", false)) {
            return false
        }
        // An already-showing notice or a finishing activity reports pending without building a
        // second dialog, so callers may ask as often as they like.
        if (firstRunNoticeDialog?.isShowing == true || isFinishing) return true
        Log.i("xcertplay-boot", "first-run notice shown; every automatic CarPlay start waits for it")
        // Acknowledging runs DiPlayActivityLambda12 with id 0 and then re-renders.
        val onAcknowledged = { DiPlayActivityLambda12(this, 0)(); render() }
        val palette = Glass.current
        val density = resources.displayMetrics.density
        val title = TextView(this).apply {
            text = getString(R.string.first_run_notice_title)
            textSize = 20f
            setTypeface(Typeface.DEFAULT, Typeface.BOLD)
            setTextColor(palette.text)
        }
        // Paddings in px: 24 dp at the sides, 20 dp on top, 10 dp between parts.
        val side = (24 * density).toInt()
        val top = (20 * density).toInt()
        val small = (10 * density).toInt()
        title.setPadding(side, top, side, small)
        NoticeTitleGlyph.setTitle(title, getString(R.string.first_run_notice_title), palette.text)
        val body = TextView(this).apply {
            text = getString(R.string.first_run_notice_body)
            textSize = 16f
            setTextColor(palette.text)
            setLineSpacing((3 * density).toInt().toFloat(), 1f)
            setPadding(side, (2 * density).toInt(), side, (12 * density).toInt())
        }
        val scroll = ScrollView(this).apply {
            isVerticalScrollBarEnabled = true
            isScrollbarFadingEnabled = false
            addView(body, ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT))
        }
        val button = Button(this).apply {
            tag = "first-run-notice-button"
            isAllCaps = false
            textSize = 17f
            typeface = Typeface.create("sans-serif-medium", Typeface.NORMAL)
            val horizontal = (16 * density).toInt()
            setPadding(horizontal, small, horizontal, small)
            val minHeightPx = (54 * density).toInt()
            minHeight = minHeightPx
            minimumHeight = minHeightPx
        }
        clearStateListAnimatorCompat(button)
        val layout = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            addView(title, LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT))
            addView(scroll, LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1f))
            addView(button, LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT).apply {
                setMargins(side, small, side, top)
            })
        }
        // Dialog theme follows the current palette's dark flag.
        val dialog = Dialog(this, if (palette.dark) R.style.Theme_Xcertplay_Dialog else R.style.Theme_Xcertplay_Dialog_Light)
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
        dialog.setContentView(layout)
        // Not cancelable, not by touching outside, and the key listener returns true for BACK, so
        // only the button can close the notice.
        dialog.setCancelable(false)
        dialog.setCanceledOnTouchOutside(false)
        dialog.setOnKeyListener { _, keyCode, _ -> keyCode == KeyEvent.KEYCODE_BACK }
        val noticeHandler = Handler(Looper.getMainLooper())
        // Taken from uptimeMillis, which the countdown and the click both measure against.
        val shownAt = SystemClock.uptimeMillis()
        // Button text and state for the seconds left on the countdown.
        val showState = { secondsLeft: Int ->
            button.isEnabled = secondsLeft <= 0
            button.text = if (secondsLeft > 0) "${getString(R.string.got_it)} ($secondsLeft)" else getString(R.string.got_it)
            button.setTextColor(if (secondsLeft > 0) palette.muted else palette.text)
        }
        val tick = object : Runnable {
            override fun run() {
                if (!dialog.isShowing) return
                // Example: 3.4 s after showing, left is 10 − 3 = 7; once left reaches 0 the button
                // enables and the tick stops reposting.
                val left = 10 - ((SystemClock.uptimeMillis() - shownAt) / 1000L).toInt()
                showState(left.coerceAtLeast(0))
                if (left > 0) noticeHandler.postDelayed(this, 1000L)
            }
        }
        button.setOnClickListener {
            // The click checks the elapsed time again, so even an enabled button cannot
            // acknowledge before 10 s.
            if (SystemClock.uptimeMillis() - shownAt < 10_000L) return@setOnClickListener
            getSharedPreferences("first_run_notice", MODE_PRIVATE).edit().putBoolean("acknowledged", true).apply()
            noticeHandler.removeCallbacks(tick)
            dialog.dismiss()
            onAcknowledged()
        }
        // Any way the dialog goes away also stops the countdown.
        dialog.setOnDismissListener { noticeHandler.removeCallbacks(tick) }
        // Starts disabled with 10 seconds shown.
        showState(10)
        dialog.show()
        dialog.window?.let { window ->
            val metrics = dialog.context.resources.displayMetrics
            // Width is the smaller of 90% of the screen and 760 dp; height wraps the content.
            window.setLayout(minOf((metrics.widthPixels * 0.9f).toInt(), (760 * metrics.density).toInt()),
                ViewGroup.LayoutParams.WRAP_CONTENT)
            if (Build.VERSION.SDK_INT < 30) {
                window.addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN)
            }
        }
        dialog.window?.decorView?.let { CarDisplay.textDirection(it) }
        // The first tick runs one second after showing.
        noticeHandler.postDelayed(tick, 1000L)
        Log.i("xcertplay-notice", "first-run notice shown (countdown 10s)")
        // Stored so later calls see it showing and onConfigurationChanged can resize it.
        firstRunNoticeDialog = dialog
        return true
    }

    /**
     * Below Android 8, shows the RenbeDor hotspot's name when the running access point uses it, and
     * its password when the access point is WPA-PSK with that password. Returns whether anything
     * was added.
     */
    fun renbeDorHotspotDetails(parent: LinearLayout): Boolean {
        // From API 26 nothing is shown and false is returned.
        if (RealApi.SDK_INT >= 26) return false
        val ap = runCatching {
            val manager = applicationContext.getSystemService(WIFI_SERVICE) as WifiManager
            // getWifiApConfiguration is not public API, so it is called through reflection; any
            // failure leaves the configuration null.
            WifiManager::class.java.getMethod("getWifiApConfiguration").invoke(manager) as? WifiConfiguration
        }.getOrNull()
        // Without a chosen name, the persisted suffix forms "RenbeDor-<suffix>".
        val ssid = RenbeDorHotspotName.chosenName(this)
            ?: RenbeDorHotspotName.persistedSuffix(this)?.let { "RenbeDor-$it" }
        val password = RenbeDorHotspotName.chosenPassword(this)
            ?: RenbeDorHotspotName.persistedPassword(this)
        // Details are shown only when the running access point's SSID matches the RenbeDor name.
        if (ap == null || ssid == null || RenbeDorHotspotName.unquoted(ap.SSID) != ssid) return false
        // The password is shown only when one is stored, the access point uses WPA-PSK and the
        // stored password matches it.
        val details = HotspotDetailsShown.Words(
            ssid,
            if (password != null && RenbeDorHotspotName.isPsk(ap) &&
                RenbeDorHotspotName.passwordMatches(ap, password)) password else null,
            false,
        )
        val header = label(getString(R.string.free_auto_hotspot_title), 18, Glass.current.text, true).apply {
            setPadding(0, dp(14), 0, 0)
        }
        parent.addView(header)
        parent.addView(label(getString(R.string.free_auto_hotspot_desc), 15, Glass.current.muted, false).apply {
            setPadding(0, dp(6), 0, dp(6))
        })
        // Selectable so the name can be copied.
        parent.addView(label("${getString(R.string.hotspot_name)}: ${details.name}", 16, Glass.current.text, false).apply {
            setTextIsSelectable(true)
        })
        details.password?.let { pw ->
            parent.addView(label("${getString(R.string.hotspot_password)}: $pw", 16, Glass.current.text, false).apply {
                setTextIsSelectable(true)
                setPadding(0, dp(4), 0, 0)
            })
        }
        return true
    }


    /** Navigates to route [r], remembering the current page (at most 20 entries back). */
    fun go(r: String) {
        // ConnectionSettings.route may redirect the requested route. Example: on settings tab 3,
        // go("about") pushes "settings#3"; with 21 entries the oldest is dropped; going home
        // clears the history, and going to the same page adds nothing.
        val next = ConnectionSettings.route(this, r)
        if (next.equals("home")) backStack.clear()
        else if (!next.equals(page)) {
            backStack.add(if (page == "settings") "settings#$settingsTab" else page)
            while (backStack.size > 20) backStack.removeAt(0)
        }
        page = next
        render()
    }

    fun home(main: LinearLayout, wide: Boolean, settings: ViewGroup) {
        main.orientation = LinearLayout.VERTICAL
        // A new status row is built on every home build; its actions go to onRowAction.
        homeRow = ConnectionStatusRow(this) { onRowAction(it) }

        val home = column()
        if (homeCompact()) {
            // Connecting or connected: two mini cards above the step panel.
            val state = ConnectionProgress.state
            // Mini cards are drawn compact below a 380dp content width.
            val homeRail = if (railWidthPx == 0) 0 else (railWidthPx / resources.displayMetrics.density).toInt() + 16
            // The rail width is converted to dp plus a 16 dp gap. Example: a 1280 dp wide screen
            // with a 160 dp rail gives (1280 − 176 − 52) / 2 = 526 dp per card, so the cards are
            // not stacked.
            val contentDp = resources.configuration.let {
                if (wide) (it.screenWidthDp - homeRail - 52) / 2 else it.screenWidthDp - 40
            }
            // Passed to miniCard as noBadge, so narrow cards drop their icon.
            val stackCards = contentDp < 380
            val cards = LinearLayout(this).apply {
                orientation = if (wide) LinearLayout.HORIZONTAL else LinearLayout.VERTICAL
                // This local name shadows the wifiCard field inside apply; the field is set
                // further down.
                val wifiCard = miniCard(
                    R.drawable.ic_dp_connection, getString(R.string.tile_wireless_title),
                    stackCards,
                ) { onCard(true) }.also {
                    // The card's detail text and pill become the status and connect views.
                    status = it.second; connectButton = it.third
                }
                val usbCard = miniCard(
                    R.drawable.ic_dp_usb, getString(R.string.tile_wired_title),
                    stackCards,
                ) { onCard(false) }.also {
                    wiredStatus = it.second; wiredButton = it.third
                }
                // Side by side with equal weight and a 12 dp gap, or stacked with a 10 dp gap.
                if (orientation == LinearLayout.HORIZONTAL) {
                    addView(wifiCard.first, LinearLayout.LayoutParams(0, -1, 1f))
                    addView(usbCard.first, LinearLayout.LayoutParams(0, -1, 1f).apply { setMarginStartCompat(dp(12)) })
                } else {
                    addView(wifiCard.first, LinearLayout.LayoutParams(-1, -2))
                    addView(usbCard.first, LinearLayout.LayoutParams(-1, -2).apply { topMargin = dp(10) })
                }
            }
            home.addView(cards, LinearLayout.LayoutParams(-1, -2))

            // Joined-WiFi card, then the step notice and step list.
            val panel = column()
            // Reset before the card is built, so a hidden card leaves the field null, which
            // refreshStatus uses to tell layouts apart.
            wifiCard = null
            if (state.wifiCardShown) {
                // The card reads from and acts through DiPlayActivityLambda12 ids 20 and 21.
                WifiJoinCard(
                    this,
                    { DiPlayActivityLambda12(this, 20)() as Boolean },
                    { DiPlayActivityLambda12(this, 21)() },
                ).also {
                    wifiCard = it
                    it.bind(WirelessLinkMemory.current)
                }.let { panel.addView(it, LinearLayout.LayoutParams(-1, -2).apply { topMargin = dp(10) }) }
            }
            if (state.stepsExpanded) {
                // The notice names how many steps this transport has.
                panel.addView(label(getString(
                    if (state.wireless) R.string.steps_inline_wl_102 else R.string.steps_inline_wd_102,
                    ConnectionSteps.of(state.wireless).size,
                ), 15, Glass.current.muted, true), LinearLayout.LayoutParams(-1, -2).apply { topMargin = dp(10) })
                stepsList = card().apply {
                    setPadding(dp(14), dp(10), dp(14), dp(12))
                }.also {
                    panel.addView(it, LinearLayout.LayoutParams(-1, -2).apply { topMargin = dp(6) })
                }
                // The inline fill builds the list without its own card.
                fillSteps(state.wireless, true)
            } else {
                stepsList = null
            }

            if (wide) {
                // Wide: the panel scrolls above the status row.
                val scroller = ScrollView(this).apply {
                    isFillViewport = false
                    addView(panel, ViewGroup.LayoutParams(-1, -2))
                    tag = "home-steps-scroll"
                }
                homeStepsScroll = scroller
                home.addView(scroller, LinearLayout.LayoutParams(-1, 0, 1f))
                home.addView(homeRow, LinearLayout.LayoutParams(-1, -2).apply { topMargin = dp(10) })
                // When no Wi-Fi card is shown, DiPlayActivityLambda6 with id 7 is posted to run
                // after the scroller is laid out.
                if (!state.wifiCardShown) scroller.post(DiPlayActivityLambda6(this, 7))
            } else {
                homeStepsScroll = null
                // Narrow screens put the status row above the panel, without a scroller.
                home.addView(homeRow, LinearLayout.LayoutParams(-1, -2).apply { topMargin = dp(10) })
                home.addView(panel, LinearLayout.LayoutParams(-1, -2))
            }
        } else {
            // Idle: two full tiles, side by side when wide, stacked otherwise.
            stepsList = null
            wifiCard = null
            homeStepsScroll = null
            // Screens under 500 dp high get compact tiles.
            val compactHome = resources.configuration.screenHeightDp < 500
            val tiles = LinearLayout(this).apply {
                orientation = if (wide) LinearLayout.HORIZONTAL else LinearLayout.VERTICAL
                // One FitBox.Group is shared by both tiles.
                val group = FitBox.Group()
                // Builds a tile with its two-line hint and connect pill; returns the tile, hint and pill.
                fun tile(icon: Int, title: String, indicator: Boolean, hint: String, hintSp: Int, action: String, onClick: () -> Unit): Pair<Pair<FrameLayout, LinearLayout>, Pair<FitText, FitText>> {
                    val t = this@DiPlayActivity.tile(icon, title, indicator, compactHome, group, onClick)
                    // A two-line hint whose height reserves two lines plus padding even for short
                    // text.
                    val statusText = FitText(context, 2, 11f).apply {
                        styled(hintSp, Glass.current.muted, this, hint, false)
                        tileHint(this)
                        t.second.addView(this, LinearLayout.LayoutParams(-1, paddingTop + paddingBottom + lineHeight * 2))
                    }
                    val actionPill = pill(action, compactHome).also {
                        t.second.addView(it, pillParams(compactHome))
                    }
                    return t to (statusText to actionPill)
                }
                val wirelessHint = wirelessIdleHint()
                val (wirelessTile, wirelessParts) = tile(R.drawable.ic_dp_connection, getString(R.string.tile_wireless_title), true, wirelessHint, if (compactHome) 15 else 17, getString(R.string.card_connect)) { onCard(true) }
                status = wirelessParts.first; connectButton = wirelessParts.second
                val (wiredTile, wiredParts) = tile(R.drawable.ic_dp_usb, getString(R.string.tile_wired_title), false, getString(R.string.tile_wired_hint), if (compactHome) 15 else 17, getString(R.string.card_connect)) { onCard(false) }
                wiredStatus = wiredParts.first; wiredButton = wiredParts.second
                if (wide) {
                    addView(wirelessTile.first, LinearLayout.LayoutParams(0, -1, 1f))
                    addView(View(context), LinearLayout.LayoutParams(dp(18), 1))
                    addView(wiredTile.first, LinearLayout.LayoutParams(0, -1, 1f))
                } else {
                    // Narrow screens stack the tiles at a fixed 230 dp each with a 16 dp gap.
                    addView(wirelessTile.first, LinearLayout.LayoutParams(-1, dp(230)))
                    addView(View(context).apply { layoutParams = LinearLayout.LayoutParams(1, dp(16)) })
                    addView(wiredTile.first, LinearLayout.LayoutParams(-1, dp(230)))
                }
            }
            if (wide) home.addView(tiles, LinearLayout.LayoutParams(-1, 0, 1f))
            else home.addView(tiles)
            home.addView(homeRow, LinearLayout.LayoutParams(-1, -2).apply { topMargin = dp(12) })
        }

        // From API 26, a car hotspot known to be off shows a chip to its settings and a warning
        // line.
        val carhotspotBlocked = RealApi.SDK_INT >= 26 && carHotspotOff()
        // The settings hint shows only while the permission is still missing.
        val settingsHint = writeSettingsHint && !LegacySoftApManager.canWriteSettings(this)
        if (carhotspotBlocked || settingsHint) {
            home.addView(row().apply {
                gravity = Gravity.CENTER_VERTICAL
                // Without the settings hint, a spacer pushes the hotspot chip to the end.
                if (settingsHint) {
                    addView(label(getString(R.string.write_settings_hint), 14, Glass.current.warning, false).apply {
                        maxLines = 2; ellipsize = TextUtils.TruncateAt.END; gravity = Gravity.CENTER_VERTICAL or Gravity.END
                    }, LinearLayout.LayoutParams(0, -2, 1f))
                    // The chip asks for the permission as a manual request that connects once it
                    // is granted.
                    addView(chip(getString(R.string.write_settings_allow)) { requestWriteSettingsIfNeeded(false, true) })
                } else {
                    addView(View(this@DiPlayActivity), LinearLayout.LayoutParams(0, 1, 1f))
                }
                if (carhotspotBlocked) {
                    addView(chip(getString(R.string.open_car_hotspot_settings)) { openCarHotspotSettings() })
                }
            }, LinearLayout.LayoutParams(-1, -2).apply { topMargin = dp(10) })
        }
        if (carhotspotBlocked) {
            val ssid = getSharedPreferences("xcertplay_airplay", MODE_PRIVATE).getString("manual_hotspot_ssid", null)
            home.addView(label(getString(R.string.msg_car_hotspot_off, ssid ?: ""),
                 14, Glass.current.warning, false).apply { setPadding(0, dp(6), 0, 0) })
        }
        setupError?.let { home.addView(label(it, 15, Glass.current.warning, false).apply { setPadding(0, dp(6), 0, 0) }) }
        // Wide layouts put home and the settings rail side by side, the rail at railWidthPx.
        if (wide) {
            val content = row()
            content.addView(home, LinearLayout.LayoutParams(0, -1, 1f))
            content.addView(View(this), LinearLayout.LayoutParams(dp(16), 1))
            content.addView(settings, LinearLayout.LayoutParams(railWidthPx, -1))
            main.addView(content, LinearLayout.LayoutParams(-1, 0, 1f))
        } else {
            // With bottom actions the home column stands alone; otherwise the settings rail sits beside it.
            if (bottomActions()) {
                main.addView(home)
            } else {
                val content = row()
                content.addView(home, LinearLayout.LayoutParams(0, -2, 1f))
                content.addView(View(this), LinearLayout.LayoutParams(dp(16), 1))
                content.addView(settings, LinearLayout.LayoutParams(railWidthPx, -1))
                main.addView(content)
            }
        }
    }

    /**
     * True while the steps or the WiFi card are shown and a session is connecting,
     * reconnecting or connected.
     */
    fun homeCompact(): Boolean {
        val state = ConnectionProgress.state
        // Returns before connectionInput, which reads USB, Bluetooth and preferences, when neither
        // steps nor the Wi-Fi card is shown.
        if (!state.stepsExpanded && !state.wifiCardShown) return false
        val input = connectionInput()
        val phase = when {
            !input.sessionRunning -> ConnectionProgress.Phase.IDLE
            input.sessionActive -> ConnectionProgress.Phase.CONNECTED
            else -> when (input.progress.phase) {
                ConnectionProgress.Phase.CONNECTED ->
                    ConnectionProgress.Phase.RECONNECTING
                ConnectionProgress.Phase.IDLE ->
                    ConnectionProgress.Phase.CONNECTING
                else -> input.progress.phase
            }
        }
        return phase != ConnectionProgress.Phase.IDLE
    }

    /**
     * Validates a hotspot name/passphrase pair and returns the error message, or null when valid.
     * The name must not be blank and fit in 32 UTF-8 bytes; the passphrase is empty or 8–63
     * characters; neither may contain a NUL character.
     */
    fun hotspotError(ssid: String, passphrase: String): String? {
        val error = when {
            ssid.isBlank() -> ManualHotspotValidation.Error.EMPTY_NAME
            // Checks run in order and only the first failure is reported. Example: a name of 11
            // characters that each take three UTF-8 bytes is 33 bytes and fails as too long.
            ssid.encodeToByteArray().size > 32 -> ManualHotspotValidation.Error.LONG_NAME
            '\u0000' in ssid || '\u0000' in passphrase -> ManualHotspotValidation.Error.INVALID_CHARACTER
            // Example: "abcdefg" (7 characters) fails the length check, while an empty passphrase
            // passes.
            passphrase.isNotEmpty() && passphrase.length !in 8..63 -> ManualHotspotValidation.Error.PASSWORD_LENGTH
            else -> null
        }
        return error?.let {
            getString(when (it) {
                ManualHotspotValidation.Error.EMPTY_NAME -> R.string.hotspot_error_empty_name
                ManualHotspotValidation.Error.LONG_NAME -> R.string.hotspot_error_long_name
                ManualHotspotValidation.Error.INVALID_CHARACTER -> R.string.hotspot_error_invalid_character
                ManualHotspotValidation.Error.PASSWORD_LENGTH -> R.string.hotspot_error_password_length
            })
        }
    }

    /**
     * When [wide], lays the sections built by [build] out as pairs of equal-height columns;
     * otherwise builds them straight into [page].
     */
    fun inColumns(page: LinearLayout, wide: Boolean, build: LinearLayout.() -> Unit) {
        // Narrow layouts build the sections directly into the page.
        if (!wide) return build(page)
        val specs = ArrayList<SectionSpec>()
        sectionSink = specs
        // build runs once with sectionSink set, so section() records specs instead of adding
        // cards; finally clears the sink even when build throws.
        try { build(page) } finally { sectionSink = null }
        // Sections are laid out in pairs; an odd count leaves the last one alone in its row.
        for (row in specs.chunked(2)) {
            val equalRow = EqualHeightRow(this)
            row.forEachIndexed { i, spec ->
                if (i > 0) equalRow.addView(View(this), LinearLayout.LayoutParams(dp(18), 1))
                val sectionCard = sectionCard(spec.title, spec.icon, spec.build)
                // Trailing buttons hug the bottom edge; a spacer before them absorbs the equalized height.
                var firstControl = sectionCard.childCount
                // Example: a card holding header, text, Button, Button ends with firstControl 2,
                // so a weighted spacer is inserted at index 2; the header at index 0 is never
                // passed.
                while (firstControl > 1 && sectionCard.getChildAt(firstControl - 1) is Button) firstControl--
                if (firstControl != sectionCard.childCount) {
                    sectionCard.addView(View(this), firstControl, LinearLayout.LayoutParams(1, 0, 1f))
                }
                equalRow.addView(sectionCard, LinearLayout.LayoutParams(0, -2, 1f))
            }
            if (row.size == 1) { // balance the lone stack; it must not stretch across the page
                equalRow.addView(View(this), LinearLayout.LayoutParams(dp(18), 1))
                equalRow.addView(View(this), LinearLayout.LayoutParams(0, 1, 1f))
            }
            page.addView(equalRow, LinearLayout.LayoutParams(-1, -2).apply { bottomMargin = dp(18) })
        }
    }


    /** Pops back-stack entries until one names a different page, then renders it; falls back to home. */
    fun goBack() {
        while (backStack.isNotEmpty()) {
            val previous = backStack.removeAt(backStack.lastIndex)
            // Example: a stack of ["home", "settings#2"] on page "about" pops "settings#2" and
            // shows settings on tab 2; entries equal to the current page are discarded.
            val previousPage = previous.substringBefore('#')
            if (previousPage != page) {
                page = previousPage
                if (previousPage == "settings") previous.substringAfter('#').toIntOrNull()?.let { settingsTab = it }
                render()
                return
            }
        }
        // An empty stack ends on home.
        page = "home"
        render()
    }

    /**
     * Stores the update and hands it to the resumed screen, if that is another
     * instance that is neither finishing nor destroyed.
     */
    fun handUpdateOn(available: UpdateChecker.Outcome.Available, file: File) {
        // pendingUpdate is static, so another instance's resumePendingUpdate finds it; when this
        // is the resumed screen, nothing runs now and the next onResume picks the update up.
        pendingUpdate = available to file
        resumedScreen?.get()?.takeUnless { it === this || it.isFinishing || it.isDestroyedCompat() }?.resumePendingUpdate()
    }

    /**
     * On a Bluetooth recovery page, goes home and stops the CarPlay session, returning to
     * that page afterwards. Does nothing on other pages.
     */
    fun handleBluetoothRecovery() {
        // The page name is captured before going home, so the callback can act on it once the
        // session has stopped.
        val recoveryPage = page.takeIf { it == "reconnect" || it == "pair-iphone" || it == "use-wired" } ?: return
        // The page is left first, then the session is stopped; DiPlayAction runs on the UI thread
        // once the stop completes.
        go("home")
        stopCarPlaySession("CarPlay screen asked for Bluetooth recovery: $recoveryPage", DiPlayAction(0, this, recoveryPage))
    }

    fun installStaged(reason: String) {
        // Does nothing when no staged update is recorded or its APK is gone.
        val staged = KeptUpdate.load(this) ?: return
        val outcome = staged.available
        Log.i(
            "DiPlayUpdate",
            "installing the kept update ${outcome.manifest.versionName}: $reason",
        )
        // Progress goes to the update card's status view, or to a detached TextView when no card
        // is built.
        verifyAndInstall(updateStatusView ?: TextView(this), outcome, staged.apk)
    }

    fun installViaSystemIntent(file: File, view: TextView) {
        view.text = getString(R.string.update_installing)
        // A throwing install shows the failure text with the exception's message, empty when it
        // has none.
        runCatching { ApkInstaller.installWithIntent(this, file) }.exceptionOrNull()?.let {
            view.text = getString(R.string.update_install_failed, it.message ?: "")
        }
    }

    fun installedVersionCode(): Int {
        val info = packageManager.getPackageInfo(packageName, 0)
        // toInt keeps the low 32 bits of longVersionCode, which hold the classic versionCode.
        return if (RealApi.SDK_INT >= 28) info.longVersionCode.toInt() else info.versionCode
    }

    fun iphonePaired(device: BluetoothDevice, automatic: Boolean) {
        // The notice check also shows the notice, and the pairing is not acted on until it is
        // acknowledged.
        if (isFinishing || isDestroyedCompat() || firstRunNoticePending()) return
        if (IphonePairing.kind(device) == IphonePairing.Kind.NOT_IPHONE) {
            toast(getString(R.string.pair_not_iphone))
            return
        }
        val savedAddress = getSharedPreferences("diplay", Context.MODE_PRIVATE).getString("phone_address", null)
        // An automatic pairing of another iPhone does not take over a running background session.
        if (automatic && savedAddress != null && savedAddress != device.address && CarPlayBackgroundSession.active) {
            return
        }
        val now = SystemClock.elapsedRealtime()
        // Example: the same address reported at 10 s and 25 s connects once; reported again at 41
        // s it connects again.
        if (lastPairedAddress == device.address && now - lastPairedAt < 30000L) return
        lastPairedAddress = device.address
        lastPairedAt = now
        val name = runCatching { device.name }.getOrNull()?.takeIf { !it.isBlank() } ?: "iPhone"
        val address = device.address
        getSharedPreferences("diplay", Context.MODE_PRIVATE).edit()
            .putString("phone_address", address)
            .putString("phone_name", name)
            .apply()
        pendingWireless = false
        // The transport is set to wireless before the connect so the saved preference matches it.
        getSharedPreferences("xcertplay_airplay", Context.MODE_PRIVATE).edit().putBoolean("wireless_enabled", true).apply()
        render()
        toast(getString(R.string.pair_done_connecting, name))
        // A running session is stopped first and the new phone connects afterwards.
        if (CarPlayBackgroundSession.hasSession()) {
            stopCarPlaySession("a new iPhone pairing finished: connect to it") { connect(true, false) }
        } else {
            connect(true, false)
        }
    }

    /**
     * A different key means another page, so the saved offset starts over at 0.
     */
    fun keepScroll(scrolled: ScrollView, scrollKey: String) {
        if (scrollKey != this.scrollKey) {
            this.scrollKey = scrollKey
            this.scrollY = 0
        }
        this.scrolled = scrolled
        val scrollY = this.scrollY
        if (scrollY > 0) {
            // Posted so it runs after layout; a scrollTo before layout would be clamped to zero
            // content height.
            scrolled.post { scrolled.scrollTo(0, scrollY) }
        }
    }

    fun label(text: String, size: Int, color: Int, bold: Boolean): TextView {
        val view = TextView(this)
        styled(size, color, view, text, bold)
        return view
    }

    /**
     * Records the attach in lastAttach, stores permission facts in the
     * "renbedor_usb_bt_permission" prefs, and logs it; granted is null when the intent carries no
     * device.
     */
    fun logDongleAttach(intent: Intent?, behind: Boolean) {
        val device = if (intent != null) {
            runCatching { intent.getParcelableExtra<UsbDevice>("device") }.getOrNull()
        } else {
            null
        }
        val dongle = device?.let { UsbBtSession.summary(it) } ?: "unknown"
        val granted = if (device != null) UsbBtSession.hasPermission(this, device) else null
        val deviceName = device?.deviceName
        SystemClock.elapsedRealtime()
        lastAttach = UsbAttach.Result(deviceName ?: "", granted == true)
        if (granted == true && device != null) {
            runCatching {
                val prefs = (applicationContext ?: this).getSharedPreferences("renbedor_usb_bt_permission", Context.MODE_PRIVATE)
                // The id is vendor and product as four-digit lowercase hex; the prefs are written
                // only when a stored value differs.
                val id = String.format("%04x:%04x", device.vendorId, device.productId)
                if (!prefs.getBoolean("authorized", false) ||
                    prefs.getString("how", null) != "attach" ||
                    prefs.getString("dongle", null) != id
                ) {
                    prefs.edit().putBoolean("authorized", true).putString("how", "attach")
                        .putString("dongle", id).apply()
                }
            }
        }
        // A refused device sets default_offer, unless default_made is already true.
        if (granted == false && device != null) {
            runCatching {
                val prefs = (applicationContext ?: this).getSharedPreferences("renbedor_usb_bt_permission", Context.MODE_PRIVATE)
                if (!prefs.getBoolean("default_made", false)) {
                    prefs.edit().putBoolean("default_offer", true).apply()
                }
            }
        }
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

    /**
     * Example: step −3 gives lowerLabel + " 30 %", step 2 gives upperLabel + " 20 %", and step 0
     * the centre-default text.
     */
    fun markerStepLabel(lowerLabel: String, step: Int, upperLabel: String): String {
        if (step == 0) {
            return getString(R.string.marker_centre_default)
        }
        if (step < 0) {
            return lowerLabel + " " + -step * 10 + " %"
        }
        return upperLabel + " " + step * 10 + " %"
    }

    fun matchButton(topMarginDp: Int): LinearLayout.LayoutParams {
        // Full width, wrapped height, with the given top margin in dp.
        val params = LinearLayout.LayoutParams(-1, -2)
        params.topMargin = dp(topMarginDp)
        return params
    }

    /**
     * A compact button with a 56 dp minimum height and 64 dp minimum width, on the CONTROL panel
     * with an 18 dp radius.
     */
    fun miniButton(text: String, onClick: () -> Any?): Button {
        val button = Button(this)
        button.text = text
        button.isAllCaps = false
        button.textSize = 15f
        button.setTextColor(Glass.current.text)
        button.typeface = Typeface.create("sans-serif-medium", Typeface.NORMAL)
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

    /**
     * Returns the card, its detail text and its pill; noBadge drops the icon badge for narrow
     * layouts.
     */
    fun miniCard(glyph: Int, title: String, noBadge: Boolean, onClick: () -> Unit): Triple<LinearLayout, FitText, FitText> {
        val card = row()
        card.gravity = Gravity.CENTER_VERTICAL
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
        val titleView = FitText(this, 1, 12f)
        styled(18, Glass.current.text, titleView, title, true)
        texts.addView(titleView, LinearLayout.LayoutParams(-1, -2))
        val detailView = FitText(this, 2, 11f)
        styled(14, Glass.current.muted, detailView, "", false)
        texts.addView(detailView, LinearLayout.LayoutParams(-1, -2))
        card.addView(texts, LinearLayout.LayoutParams(0, -2, 1f))
        // The compact pill, enlarged to 16 sp with 18 dp side padding.
        val connectPill = pill(getString(R.string.card_connect), true)
        connectPill.textSize = 16f
        connectPill.setPadding(dp(18), 0, dp(18), 0)
        connectPill.isClickable = true
        connectPill.isFocusable = true
        // pill() hides itself from accessibility; here it becomes a focusable, announced control
        // because it has its own click.
        ViewCompat.setImportantForAccessibility(connectPill, ViewCompat.IMPORTANT_FOR_ACCESSIBILITY_AUTO)
        connectPill.setOnClickListener { onClick() }
        val pillParams = LinearLayout.LayoutParams(-2, dp(48))
        pillParams.setMarginStartCompat(dp(10))
        card.addView(connectPill, pillParams)
        return Triple(card, detailView, connectPill)
    }

    fun nextConnectionNote(layout: LinearLayout) {
        if (CarPlayBackgroundSession.hasSession()) {
            // Shown only while a session runs.
            layout.addView(label(getString(R.string.setting_applies_next_connection), 14, Glass.current.muted, false))
        }
    }

    /**
     * Builds the permission groups for this API level and asks for the first group with anything
     * missing; every launcher result calls this again.
     */
    fun nextStartupPermission() {
        val steps = buildList {
            val sdk = RealApi.SDK_INT
            if (sdk >= 23) {
                // BLUETOOTH_CONNECT is not asked on vendor-only heads.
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
                // Below API 23 there are no runtime permissions, so the list stays empty and the
                // loop is skipped.
                add(StartupPermission(listOf("android.permission.RECORD_AUDIO"), R.string.permission_reason_microphone))
            }
        }
        // One permission group per call; the launcher's result calls back here for the next one.
        while (startupPermissionStep < steps.size && !isFinishing) {
            // The step index advances before asking, so a group is never asked twice.
            val step = steps[startupPermissionStep++]
            // A group whose permissions are all held is skipped without a prompt.
            val missing = step.permissions.filter { checkSelfPermissionCompat(it) != PackageManager.PERMISSION_GRANTED }
            if (missing.isEmpty()) continue
            toast(getString(step.reason))
            // When launching throws, the loop moves on to the next group.
            if (runCatching { startupPermissions.launch(missing.toTypedArray()) }.isSuccess) return
        }
        // After all groups, on API 31 and later with BLUETOOTH_CONNECT granted, an adapter that is
        // off is offered to be switched on; an unreadable state reads as on and skips the prompt.
        val adapter = runCatching { bluetoothAdapterCompat() }.getOrNull()
        if (RealApi.SDK_INT >= 31 && adapter != null &&
            checkSelfPermissionCompat("android.permission.BLUETOOTH_CONNECT") == PackageManager.PERMISSION_GRANTED
        ) {
            val enabled = runCatching { adapter.isEnabled }.getOrDefault(true)
            if (!enabled && BluetoothRoute.of(this, adapter) == BluetoothRoute.TURN_ON) {
                val launched = runCatching {
                    enableBluetooth.launch(Intent("android.bluetooth.adapter.action.REQUEST_ENABLE"))
                }
                if (launched.isSuccess) return
            }
        }
        // Reached when nothing is left to ask; the held automatic connect runs now.
        runPendingAutoConnect()
    }

    fun offerReconnect(setting: String) {
        // No session means nothing to reconnect, so nothing is asked.
        if (!CarPlayBackgroundSession.hasSession()) return
        val open = reconnectOffer
        if (open != null && open.isShowing) return
        Log.i("xcertplay-boot", "setting changed during CarPlay ($setting): asking before reconnecting")
        val dialog = Appearance.dialog(this)
            .setTitle(getString(R.string.setting_reconnect_title))
            .setMessage(getString(R.string.setting_reconnect_body))
            .setPositiveButton(getString(R.string.setting_reconnect_now)) { _, _ ->
                reconnectOffer = null
                // The positive button stops the session and connects wirelessly, whatever the
                // saved transport.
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
        // Acknowledgement is stored in the "diplay" prefs.
        val acknowledged = getSharedPreferences("diplay", Context.MODE_PRIVATE).getBoolean("vendor_bluetooth_notice_acknowledged", false)
        val show = when {
            // The full dialog shows when not yet acknowledged and not yet shown in this process;
            // otherwise a tap gets a toast and an automatic start stays silent.
            !acknowledged && !VendorBluetoothNotice.shownThisProcess -> VendorBluetoothNotice.Show.DIALOG
            automatic -> VendorBluetoothNotice.Show.NOTHING
            else -> VendorBluetoothNotice.Show.TOAST
        }
        if (show == VendorBluetoothNotice.Show.DIALOG) {
            VendorBluetoothNotice.shownThisProcess = true
        }
        when (show) {
            VendorBluetoothNotice.Show.DIALOG -> {
                val dialog = Appearance.dialog(this)
                    .setTitle(getString(R.string.vendor_bluetooth_title))
                    .setMessage(getString(R.string.vendor_bluetooth_body))
                    .setPositiveButton(getString(R.string.tile_wired_action), DiPlayActivityClickListener(this, 7))
                    .setNeutralButton(getString(R.string.vendor_bluetooth_test_adapter), DiPlayActivityClickListener(this, 8))
                    .setNegativeButton(getString(R.string.got_it), DiPlayActivityClickListener(this, 9))
                    .create()
                dialog.show()
                // On car layouts the dialog is widened to the smaller of 90% of the screen and 760
                // dp.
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

    fun onCard(wireless: Boolean) {
        // With no computed UI yet, the card action defaults to CONNECT.
        val card = lastUi?.let { if (wireless) it.wireless else it.wired }
        when (card?.action ?: ConnectionUi.CardAction.CONNECT) {
            ConnectionUi.CardAction.CONNECT -> {
                if (wireless && vendorBluetoothOnly() && !usbBluetoothAdapterPresent()) {
                    offerVendorGuidance(false)
                    return
                }
                // No session: connect directly on this card's transport.
                if (!CarPlayBackgroundSession.hasSession()) {
                    connect(wireless, false)
                    return
                }
                // A session on the same transport is simply opened.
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
            // Asks for USB permission for the attached dongle; with none attached nothing happens.
            ConnectionUi.CardAction.USB_PERMISSION -> UsbBtSession.attachedDongle(this)?.let { requestUsb(it) }
            ConnectionUi.CardAction.CHOOSE_PHONE ->
                if (vendorAtRender) connect(true, false) else choosePhone()
            ConnectionUi.CardAction.NONE -> Unit
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        // The theme is set before super.onCreate so every view created from here on uses it.
        val dark = Appearance.isDark(this)
        setTheme(Appearance.activityTheme(dark))
        // Installed before anything below reads HostLaunch state.
        HostLaunch.install(application)
        super.onCreate(savedInstanceState)

        // A receiver attach while the wheel-key wizard or the head-unit check is open
        // never opens a second home.
        if (savedInstanceState == null && isDongleAttach(intent)) {
            // Either the wheel-keys screen is open or a live head-unit check screen exists.
            if ((WheelKeysActivity.opened?.get() != null) ||
                HeadUnitCheckActivity.openScreen?.get()?.let { !it.isFinishing && !it.destroyed } == true) {
                val other = HostLaunch.home?.get()
                    ?.takeIf { it !== this && !it.isFinishing && !it.isDestroyedCompat() }
                // With the wizard open, or without another live home, the attach is only logged;
                // otherwise it is handed to that home. Either way this new instance finishes
                // without animation.
                if (!(WheelKeysActivity.opened?.get() != null) && other != null) {
                    Log.i("xcertplay-boot", "external Bluetooth attached while the head-unit check is open: no second home; delivered to the existing one")
                    other.onDongleAttached(intent)
                } else {
                    logDongleAttach(intent, true)
                    Log.i("xcertplay-boot", "external Bluetooth attached while the wheel-key wizard / check is open: it stays in front")
                }
                finish()
                overridePendingTransition(0, 0)
                return
            }
        }
        // A snapshot that throws counts as not critical.
        val memCritical = runCatching { LowMemoryGate.snapshot(this).critical }.getOrDefault(false)
        if (memCritical) Log.i("xcertplay-boot", "memory critical: logcat recording off")
        else {
            // Record logcat right away only with enough heap and free memory; otherwise later.
            val snapshot = LowMemoryGate.snapshot(this)
            // Example: a 128 MB heap class with 1 GB available starts recording now; with 512 MB
            // available it starts 2.5 s later; an availMb below 1 also starts now.
            if (RealApi.SDK_INT >= 19 && snapshot.heapClassMb > 64 &&
                (snapshot.availMb < 1L || snapshot.availMb >= 768L)) {
                LogcatRecorder.start(this)
            } else {
                window.decorView.postDelayed({ LogcatRecorder.start(this) }, 2500L)
            }
        }

        // Held weakly so this static reference never keeps a destroyed screen alive.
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
        // Built only when the car's own Bluetooth stack is in use; a registration failure leaves
        // it null.
        bondWatcher =
            if (vendorBluetoothOnly()) {
                null
            } else runCatching {
                IphonePairing.watchBonding(this) { render() }
            }.getOrNull()
        // Compared by onResume below API 33 to catch a language change.
        languagePreferenceAtCreate = AppLocale.preference(this)
        // Navigation outputs start only when the standalone HUD output is available.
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
        // Any throw while loading authentication becomes the localized setup error; success leaves
        // it null.
        setupError = runCatching { CarPlayAuth.ensure(this) }.exceptionOrNull()?.let {
            Log.e("DiPlaySetup", "CarPlay authentication could not be loaded", it)
            getString(R.string.setup_error_auth)
        }
        // Restored state also brings back the pending hotspot setup, permission step and settings
        // tab.
        restoredFromState = savedInstanceState != null
        pendingCarHotspotSetup = savedInstanceState?.getBoolean("pending_car_hotspot") ?: false
        startupPermissionStep = savedInstanceState?.getInt("startup_permission_step") ?: 0
        settingsTab = savedInstanceState?.getInt("settings_tab") ?: 0
        // Applies the screen orientation rules before the first render.
        CarDisplay.landscapeOnPortraitPhone(this)
        // The page comes from saved state first, then the intent's page extra, else home.
        page = savedInstanceState?.getString("page")
            ?: intent.getStringExtra("page") ?: "home"
        // The back stack is restored as saved, with any "#tab" suffixes intact.
        savedInstanceState?.getStringArrayList("back_stack")?.let(backStack::addAll)
        render()
        // Recovery pages run only when the first-run notice is not pending.
        if (!firstRunNoticePending()) {
            if (page == "wireless-recovery") {
                go("home")
                confirmWirelessReset()
            }
            handleBluetoothRecovery()
        }
        // Back walks the stack and finishes the activity once it is empty.
        onBackPressedDispatcher.addCallback(this, object : OnBackPressedCallback(true) {
            override fun handleOnBackPressed() {
                if (backStack.isNotEmpty()) goBack() else finish()
            }
        })
    }

    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
        // The layout is rebuilt, so carLayout and bottomActions read the new configuration.
        CarDisplay.onConfigurationChanged(this)
        render()
        // Keep the first-run notice sized to the new screen.
        firstRunNoticeDialog?.window?.let {
            val dm = it.context.resources.displayMetrics
            // Keeps the notice at the smaller of 90% of the new width and 760 dp.
            it.setLayout(minOf((dm.widthPixels * 0.9f).toInt(), (760 * dm.density).toInt()), WindowManager.LayoutParams.WRAP_CONTENT)
            if (Build.VERSION.SDK_INT < 30) @Suppress("DEPRECATION")
            it.addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN)
        }
    }

    override fun onDestroy() {
        // Process-wide references are cleared only when they still point at this instance.
        if (HostLaunch.home?.get() === this) HostLaunch.home = null
        hostConsentDone = null
        firstRunNoticeDialog?.takeIf { it.isShowing }?.dismiss()
        firstRunNoticeDialog = null
        // Ending a showing rotation dialog also ends its trial.
        rotationDialog?.takeIf { it.isShowing }?.let {
            rotationDialog?.dismiss()
            ScreenRotation.trial = null
        }
        // Discovery is stopped so its receiver does not outlive the screen.
        pairing?.stop(); pairing = null
        UsbBtSession.listeners.remove(usbBtDiscoverableListener)
        updateProgressDialog?.let { dialog ->
            runCatching { dialog.dismiss() }
        }
        updateProgressDialog = null
        if (resumedScreen?.get() === this) resumedScreen = null
        // Unregistering is wrapped because a receiver may no longer be registered.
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
        // Read once so logging and the decision below use the same value.
        val stoppedNow = stoppedNow
        logDongleAttach(intent, stoppedNow)
        // In the background with a session running or connecting, the screen stays behind.
        if (stoppedNow && (CarPlayBackgroundSession.hasSession() || HostLaunch.connecting())) {
            Log.i("xcertplay-boot", "external Bluetooth attached while CarPlay runs: Free Auto stays behind")
            moveTaskToBack(true)
            return
        }
        // Nothing starts while the first-run notice is pending.
        if (!firstRunNoticePending()) {
            val decision = UsbStartDecision.decide(UsbStartDecision.read(this))
            val start = decision.start
            val usbDongleStart = start == UsbStartDecision.Start.USB_DONGLE
            Log.i("xcertplay-boot", "external Bluetooth attached (#271): usb.start=" + start + " reason=" + decision.reason)
            // Starts only when the decision picks USB_DONGLE, setup is fine, nothing runs,
            // connects or waits, auto_connect is on (default true) and an iPhone is ready.
            if (usbDongleStart && setupError == null && !CarPlayBackgroundSession.hasSession() &&
                !HostLaunch.connecting() && !autoStartWaiting &&
                getSharedPreferences("diplay", MODE_PRIVATE).getBoolean("auto_connect", true) &&
                carPlayIphoneToStart()) {
                Log.i("xcertplay-boot", "external Bluetooth attached: automatic wireless start over it")
                // Posted so it runs after the current call returns, and started as a manual
                // connect (automatic false), so an earlier disconnect tap does not block it and is
                // cleared.
                handler.post { connect(true, false) }
            }
        }
    }

    override fun onNewIntent(intent: Intent) {
        if (intent.getBooleanExtra("com.evvelin.xcertplay.extra.STAY", false)) {
            // Neither a reopen nor a new task intent.
            notAReopen = true
            super.onNewIntent(intent)
            return
        }
        // A USB attach is handled without replacing the activity's intent.
        if (isDongleAttach(intent)) {
            notAReopen = true
            super.onNewIntent(intent)
            onDongleAttached(intent)
            return
        }
        super.onNewIntent(intent)
        // Later getIntent calls, such as connect's trigger, see this intent.
        setIntent(intent)
        // A page extra means the intent targets a page, not a plain reopen.
        intent.getStringExtra("page")?.let { notAReopen = true }
        // The after-cancel note is recorded and home is drawn; the page is set again just below.
        if (intent.getBooleanExtra("com.evvelin.xcertplay.extra.IPHONE_AFTER_CANCEL", false)) {
            notAReopen = true
            ConnectionProgress.noteIphonePluggedAfterCancel()
            page = "home"
            render()
        }
        // The page extra, or home; the back stack is cleared because the intent starts a fresh
        // path.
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
        // An AUTO_START intent asks automaticStartFromUsb for the transport, only with no setup
        // error, no session and auto_connect on.
        val autoStart = if (intent.getBooleanExtra("com.evvelin.xcertplay.extra.AUTO_START", false) &&
            setupError == null && !CarPlayBackgroundSession.hasSession() &&
            getSharedPreferences("diplay", MODE_PRIVATE).getBoolean("auto_connect", true)) {
            automaticStartFromUsb("BOOT")
        } else null
        autoStart?.let { wireless ->
            // An automatic start waits until the first-run notice is closed.
            if (setupNoticePending) {
                pendingAutoConnect = wireless
                pendingAutoConnectAtBoot = true
                startupHeldByNotice = true
            } else connectWhenRadiosReady(wireless, SystemClock.uptimeMillis())
        }
    }

    override fun onPause() {
        // Losing the screen also tells the QR helper that focus is gone.
        WifiCredentialQr.focusChanged(this, false)
        handler.removeCallbacks(tick)
        // Each shared hook is cleared only if it still holds this instance's object, so a newer
        // screen's hook survives.
        if (resumedScreen?.get() === this) resumedScreen = null
        if (ConnectionProgress.listener === carPlayAttention)
            ConnectionProgress.listener = null
        if (GenericClusterPlaceholder.owner === this)
            GenericClusterPlaceholder.dismiss("owner paused")
        if (UsbBtSession.defaultOffer === usbDefaultOffer)
            UsbBtSession.defaultOffer = null
        super.onPause()
    }

    override fun onResume() {
        super.onResume()
        // A resume ends any start of another activity that onUserLeaveHint would otherwise skip.
        startingOwnActivity = false
        // A locale change lands here as a resume. Before Android 13 the
        // Resources still hold the old language, so recreate once.
        if (RealApi.SDK_INT < 33 &&
            AppLocale.preference(this) != languagePreferenceAtCreate
        ) {
            recreate()
            return
        }
        // Marks this instance as the one that can take a handed-on update.
        resumedScreen = WeakReference(this)
        // The home-key path flags itself; take the flag once, unless this
        // resume was marked as not being a reopen.
        val comingFromHome = synchronized(HostLaunch) {
            // Taken under the HostLaunch lock so a single resume consumes the flag.
            val was = HostLaunch.homeReopen
            HostLaunch.homeReopen = false; was
        } && !notAReopen
        notAReopen = false
        // Deferred actions also keep this resume on home.
        val afterHome = afterHomeIsBack.isNotEmpty()
        if (afterHomeIsBack.isNotEmpty()) {
            val deferred = afterHomeIsBack.toList(); afterHomeIsBack.clear()
            handler.post { deferred.forEach { it() } }
        }
        // A resume also restarts the idle clock.
        val now = SystemClock.uptimeMillis()
        AutoReturnToCarPlay.shared.touched(now)
        ConnectionProgress.listener = carPlayAttention
        resumePendingUpdate()
        // Posted so the refresh runs after the resume finishes.
        handler.post { refreshStatus() }
        UsbBtSession.defaultOffer = usbDefaultOffer
        // Posted so a held automatic connect runs after the resume; it does nothing while no plan
        // is set or the notice holds start-up.
        handler.post { runPendingAutoConnect() }
        // Removing before posting keeps exactly one tick chain running.
        handler.removeCallbacks(tick)
        handler.post(tick)
        // Only after coming back from the settings page, never on the first launch.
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
            val pending = pendingReturnStep
            var done: ReturnStep? = null
            if (pending != null) {
                pendingReturnStep = null
                // A step counts as done when the hotspot is not known off, an iPhone is bonded,
                // BLUETOOTH_CONNECT is granted (or not needed below API 31), or fine location is
                // granted.
                val satisfied = when (pending) {
                    ReturnStep.HOTSPOT -> !carHotspotOff()
                    ReturnStep.PAIR_IPHONE -> pairedIphone() != null
                    ReturnStep.BLUETOOTH_PERMISSION -> RealApi.SDK_INT < 31 ||
                        checkSelfPermission(android.Manifest.permission.BLUETOOTH_CONNECT) == PackageManager.PERMISSION_GRANTED
                    ReturnStep.LOCATION -> checkSelfPermissionCompat(
                        this, android.Manifest.permission.ACCESS_FINE_LOCATION
                    ) == PackageManager.PERMISSION_GRANTED
                }
                if (satisfied) done = pending
            }
            // Posted so the step continues after the resume completes.
            done?.let { step -> handler.post { returnToStep(step) } }
        }
        // A reopen from home may end this resume by going back to CarPlay.
        if (!initialLaunch && reopenToCarPlay(comingFromHome, afterHome)) return
        GenericClusterPlaceholder.ensure(this)
        // Only these pages are re-rendered, picking up changes made while away.
        if (!initialLaunch && (page == "home" || page == "settings" || page == "connection")) render()
        if (!initialLaunch) keptUpdate?.let { pending ->
            // The cached APK is gone: start over, never a dead install.
            if (!pending.apk.isFile()) {
                keptUpdate = null
                showKeptUpdate()
            } else if (pending.waitingForUnknownSources) {
                val setting = unknownSourcesSetting()
                if (RealApi.SDK_INT >= 26 || setting == null || setting != 0) {
                    pending.waitingForUnknownSources = false
                    Log.i("DiPlayUpdate", "unknown sources on now: installing the kept update")
                    verifyAndInstall(updateStatusView ?: TextView(this), pending.available, pending.apk)
                } else showKeptUpdate()
            } else showKeptUpdate()
        }
        if (initialLaunch) run {
            initialLaunch = false
            // An automatic start only happens on a fresh, not restored launch without a page
            // extra, with auto_connect on, no setup error and no session.
            if (setupError == null && !CarPlayBackgroundSession.hasSession() && !restoredFromState &&
                getSharedPreferences("diplay", Context.MODE_PRIVATE).getBoolean("auto_connect", true) &&
                intent.getStringExtra("page") == null
            ) {
                val bootAttach = intent.getBooleanExtra("com.evvelin.xcertplay.extra.AUTO_START", false)
                // The plan is either wireless or wired; a null answer leaves pendingAutoConnect
                // unchanged.
                automaticStartFromUsb(if (bootAttach) "BOOT" else "APP_OPEN")?.let { wireless ->
                    pendingAutoConnect = wireless
                    pendingAutoConnectAtBoot = bootAttach
                }
            }
            // The notice holds start-up, and the plan waits for its acknowledgement.
            if (firstRunNoticePending()) {
                startupHeldByNotice = true
                Log.i("xcertplay-boot", "start-up held by the first-run notice (auto-connect=${pendingAutoConnect != null})")
                return
            }
            // A plain launch may go straight back to a running CarPlay picture.
            if (!restoredFromState && intent.getStringExtra("page") == null &&
                !intent.getBooleanExtra("com.evvelin.xcertplay.extra.STAY", false) && !isDongleAttach(intent) &&
                reopenToCarPlay(comingFromHome, afterHome)
            ) return
            // startupInstallChecked marks the once-per-process check; alreadyChecked keeps its
            // previous value for the test below.
            val alreadyChecked = startupInstallChecked
            startupInstallChecked = true
            KeptUpdate.load(this)?.let { staged ->
                if (staged.available.manifest.versionCode <= installedVersionCode()) {
                    getSharedPreferences("free_auto_staged_update", Context.MODE_PRIVATE).edit().clear().commit()
                    try { java.io.File(java.io.File(filesDir, "update"), "staged.apk").delete() } catch (_: Throwable) {}
                } else {
                    // A launcher start (not an automatic one), or a staged
                    // update from another boot, installs before CarPlay.
                    val launcherStart = intent?.action == Intent.ACTION_MAIN &&
                        intent?.hasCategory(Intent.CATEGORY_LAUNCHER) == true &&
                        !intent.getBooleanExtra("com.evvelin.xcertplay.extra.AUTO_START", false)
                    val stagedAt = staged.stagedBootStart
                    // currentTimeMillis − elapsedRealtime is this boot's start in wall-clock time;
                    // more than 2 minutes from the stored value means another boot. A stored 0
                    // therefore always counts as changed.
                    val bootChanged = java.lang.Math.abs(
                        System.currentTimeMillis() - SystemClock.elapsedRealtime() - stagedAt
                    ) > 120_000L
                    // Installs before CarPlay only once per process, with no session, and for a
                    // launcher start or a staged update from another boot; the pending connect is
                    // dropped.
                    if (!CarPlayBackgroundSession.hasSession() && !alreadyChecked && (launcherStart || bootChanged)) {
                        pendingAutoConnect = null
                        installStaged("start-up before CarPlay (launcher=$launcherStart)")
                        return
                    }
                }
            }
            // The first launch runs the permission chain and marks the plan as boot, so it later
            // goes through connectWhenRadiosReady; later launches run the plan now.
            if (startFirstLaunchSetupOnce()) pendingAutoConnectAtBoot = true else runPendingAutoConnect()
        }
    }

    fun onRowAction(action: ConnectionUi.RowAction) {
        // The step pages fix the transport; an after-cancel iPhone forces wired.
        val progress = connectionInput().progress
        // The steps pages fix the transport; otherwise the progress decides.
        val wireless = when {
            page == "steps-wl" -> true
            page == "steps-wd" || progress.iphoneAfterCancel -> false
            else -> progress.wireless
        }
        when (action) {
            ConnectionUi.RowAction.TOGGLE_STEPS -> {
                ConnectionProgress.toggleStepsExpanded()
                refreshStatus(); render()
            }
            ConnectionUi.RowAction.CANCEL, ConnectionUi.RowAction.STOP, ConnectionUi.RowAction.DISCONNECT,
            ConnectionUi.RowAction.STOP_RECONNECT -> {
                // Disabled until the next bind in refreshStatus enables it again.
                homeRow?.isEnabled = false
                WirelessLinkMemory.overrideForThisConnection = null; val reason = "the person tapped ${action.name.lowercase(Locale.US)}"
                // Blocks automatic starts until a manual connect.
                HostLaunch.userStopped = true
                // Read and set under the ConnectionProgress lock so the collapse happens as one
                // step.
                synchronized(ConnectionProgress) {
                    if (ConnectionProgress.state.stepsExpanded) {
                        ConnectionProgress.set(ConnectionProgress.state.copy(stepsExpanded = false))
                    }
                }
                stopCarPlaySession(reason) {
                    Log.i("xcertplay-boot", "stopped: $reason")
                    DiPlayAction(reason, this)()
                    render()
                }
            }
            // Retrying clears the after-cancel mark first.
            ConnectionUi.RowAction.RETRY, ConnectionUi.RowAction.RETRY_WIRELESS -> { ConnectionProgress.clearIphoneAfterCancel(); connect(wireless, false) }
            ConnectionUi.RowAction.USE_WIFI_P2P -> {
                // The override lasts for this connection only.
                WirelessLinkMemory.overrideForThisConnection = WirelessHotspotMode.WIFI_P2P
                Log.i("xcertplay-boot", "quick switch: Wi-Fi Direct for this connection (setting unchanged)")
                ConnectionProgress.handled(getString(R.string.qs_handled_wifi_direct))
                // Tells the next connect to keep the override instead of clearing it.
                quickSwitchConnect = true
                connect(true, false)
            }
            ConnectionUi.RowAction.TOGGLE_WIFI_CARD -> {
                ConnectionProgress.toggleWifiCard()
                wifiCardPasswordShown = false
                // Toggling the card hides the password again.
                refreshStatus(); render()
            }
            ConnectionUi.RowAction.USE_WIRELESS, ConnectionUi.RowAction.USE_WIRED ->
                { ConnectionProgress.clearIphoneAfterCancel(); connect(action == ConnectionUi.RowAction.USE_WIRELESS, false) }
            // The waiting screen's own row actions (STEPS … END) are handled there.
            else -> Unit
        }
    }

    override fun onSaveInstanceState(outState: Bundle) {
        // The keys match what onCreate reads back.
        outState.putString("page", page)
        outState.putStringArrayList("back_stack", backStack)
        outState.putBoolean("pending_car_hotspot", pendingCarHotspotSetup)
        outState.putInt("startup_permission_step", startupPermissionStep)
        outState.putInt("settings_tab", settingsTab)
        super.onSaveInstanceState(outState)
    }

    override fun onStart() {
        super.onStart()
        // Foreground again; onDongleAttached treats attaches as foreground.
        stoppedNow = false
    }
    override fun onStop() {
        // Set before the stop completes so attaches from now on count as background.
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
        // The skip is taken once and the flag cleared.
        if (startingOwnActivity) { startingOwnActivity = false; return }
        HostLaunch.leavingToAnotherApp()
    }
    override fun onWindowFocusChanged(hasFocus: Boolean) {
        super.onWindowFocusChanged(hasFocus)
        // The QR helper is told about every window focus change.
        WifiCredentialQr.focusChanged(this, hasFocus)
    }

    fun openCarClientWifiSettings() {
        // When the Wi-Fi settings intent resolves to a particular car-settings package, the
        // launcher home opens first so the Wi-Fi panel opens above it.
        val ordinary = Intent(Settings.ACTION_WIFI_SETTINGS)
        // When BYD car settings answers, go to the car home first so the
        // Wi-Fi panel opens above it.
        val destination = getPackageManager().resolveActivity(ordinary, 0)
            ?.activityInfo?.packageName
        if (destination == "com.byd.carsettings") {
            runCatching {
                startActivity(Intent(Intent.ACTION_MAIN)
                    .addCategory(Intent.CATEGORY_HOME))
            }
        }
        openSystem(ordinary)
    }

    fun openCarWifiSettings() {
        // Tries the tether settings action first.
        val tethering = Intent("com.android.settings.WIFI_TETHER_SETTINGS")
        val resolved = getPackageManager().resolveActivity(tethering, 0)
        val target = resolved?.activityInfo?.packageName
        if (target == "com.byd.carsettings") {
            runCatching {
                startActivity(Intent(Intent.ACTION_MAIN)
                    .addCategory(Intent.CATEGORY_HOME))
            }
        }
        // Only a resolved target that starts without throwing ends here.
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
            // The old tether activity is started only when it resolves and starts successfully.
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
        // REORDER_TO_FRONT brings an existing host forward instead of creating another.
        val intent = Intent(this, CarPlayHostActivity::class.java).addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT)
        // The decor view is used when it has been laid out, otherwise the content view, which may
        // still have zero size.
        val content = window?.decorView?.takeIf { it.width > 0 && it.height > 0 } ?: findViewById<View>(android.R.id.content)
        // A landscape-locked activity still laid out as portrait waits a
        // little for its rotation before opening behind.
        val locked = requestedOrientation.let {
            it == ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE ||
                it == ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE ||
                it == ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE ||
                it == ActivityInfo.SCREEN_ORIENTATION_USER_LANDSCAPE
        }
        // Example: landscape-locked but measured 600×1024 retries every 200 ms; behindWaits++
        // compares before incrementing, so ten retries are made and the eleventh call proceeds.
        if (behind && locked && content != null && content.height > content.width && behindWaits++ < 10) {
            handler.postDelayed({ openProjection(true) }, 200L); return
        }
        behindWaits = 0
        // A foreground open clears the left-on-purpose mark.
        if (!behind) HostLaunch.leftOnPurpose = false
        // BEHIND extras are added only with a laid-out size, so the host gets real dimensions.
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

    /** Open a system Settings page inside [SystemPageActivity], logging what resolved and whether it opened. */
    fun openSettingsPage(page: SystemSettingsShortcuts.Page) {
        val resolved = SystemSettingsShortcuts.resolve(this, page)
        // Nothing resolves: the toast differs for the main settings page and any other page.
        if (resolved == null) {
            Log.i("xcertplay-boot", "system settings ${page}: nothing resolves")
            toast(
                getString(
                    if (page == SystemSettingsShortcuts.Page.SETTINGS)
                        R.string.system_settings_missing
                    else R.string.open_this_setting_from_your_car_s_settings_app
                )
            )
            return
        }
        val opened = runCatching {
            startActivity(Intent(this, SystemPageActivity::class.java)
                .putExtra("com.evvelin.xcertplay.extra.SYSTEM_PAGE", resolved.intent)
                .addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION))
        }
        Log.i(
            "xcertplay-boot",
            "system settings $page: ${resolved.label} opened=${opened.isSuccess}" +
                (opened.exceptionOrNull()?.let { " (${it.javaClass.simpleName})" }.orEmpty())
        )
        // A failed start and a resumable page each get their own toast; a plain success shows
        // nothing.
        when {
            opened.isFailure -> toast(getString(R.string.open_this_setting_from_your_car_s_settings_app))
            resolved.resumable -> toast(getString(R.string.tether_page_crashes_wifi_instead))
        }
    }

    /** Open an intent, toasting on failure. */
    fun openSystem(intent: Intent) {
        // Any exception becomes the "open it from the car's settings" toast.
        runCatching { startActivity(intent) }
            .onFailure { toast(getString(R.string.open_this_setting_from_your_car_s_settings_app)) }
    }

    /** Launch a system settings intent, remembering [step] so it can be re-checked on return. */
    fun openSystemFor(
        step: ReturnStep?,
        intent: Intent,
    ) {
        // Stored before starting; a failed start clears it so onResume does not re-check a step
        // that never began.
        pendingReturnStep = step
        runCatching { startActivity(intent) }
            .onFailure {
                pendingReturnStep = null
                toast(getString(R.string.open_this_setting_from_your_car_s_settings_app))
            }
    }

    /** Pair through the external Bluetooth receiver: re-open its discoverable window if it runs, else connect. */
    fun pairOverDongle(source: String) {
        // Logs and toasts with the receiver's name before acting.
        val name = UsbBtSettings.name(this)
        val running = UsbBtSession.isRunning()
        Log.i(
            "xcertplay-boot",
            "$source: external Bluetooth on with a receiver: the receiver's own pairing " +
                "(running=$running) (#286)"
        )
        toast(getString(R.string.usb_bt_ready, name))
        // A running session reopens discoverability and reconnects the known player on a worker;
        // otherwise a manual wireless connect starts.
        if (running) Thread({
            UsbBtSession.reopenDiscoverable()
            UsbBtSession.connectKnownPlayer()
        }, "usb-bt-discoverable-286").start()
        else connect(true, false)
    }

    /**
     * Bonded iPhones usable for CarPlay, with the remembered phone first; null when the vendor
     * Bluetooth is the only one or the adapter is off or unreadable.
     */
    fun pairedCarPlayIphones(): List<BluetoothDevice>? {
        // Vendor-only heads have no usable bonded list.
        if (vendorBluetoothOnly()) return null
        val bonded = runCatching {
            bluetoothAdapterCompat()?.takeIf { it.isEnabled }?.bondedDevices?.toList()
        }.getOrNull() ?: return null
        val remembered = getSharedPreferences("diplay", Context.MODE_PRIVATE).getString("phone_address", null)
        // sortedBy on a Boolean puts false first, so the remembered address leads; the sort is
        // stable and keeps the others in bonded order.
        return bonded.filter { device ->
            val kind = IphonePairing.kind(device)
            // The remembered phone counts unless it is known not to be an iPhone.
            kind == IphonePairing.Kind.IPHONE ||
                (remembered != null && device.address == remembered && kind != IphonePairing.Kind.NOT_IPHONE)
        }.sortedBy { it.address != remembered }
    }

    /** A bonded iPhone, preferring one that is currently connected. */
    fun pairedIphone(): BluetoothDevice? {
        // Null when the adapter is missing or off.
        val adapter = bluetoothAdapterCompat()?.takeIf { it.isEnabled } ?: return null
        val iphones = runCatching {
            // Only devices IphonePairing classes as IPHONE; other kinds are left out here.
            adapter.bondedDevices.filter { IphonePairing.kind(it) == IphonePairing.Kind.IPHONE }
        }.getOrDefault(emptyList())
        // isConnected is hidden API, so it is reached by reflection.
        val connected = iphones.firstOrNull { device ->
            runCatching {
                BluetoothDevice::class.java.getMethod("isConnected").invoke(device) == true
            }.getOrDefault(false)
        }
        // Without a connected one, the first bonded iPhone is used.
        return connected ?: iphones.firstOrNull()
    }

    /** Explain a missing permission and offer the app's settings page. */
    fun permissionHelp(title: String, body: String, step: ReturnStep?) {
        // The settings button remembers step so it is re-checked on return.
        Appearance.dialog(this).setTitle(title).setMessage(body)
            .setPositiveButton(getString(R.string.app_settings)) { _, _ ->
                openSystemFor(
                    step,
                    Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.fromParts("package", packageName, null))
                )
            }
            .setNegativeButton(getString(R.string.later), null).show()
    }

    /** A filled primary action pill; [compact] uses the smaller text size. */
    fun pill(label: String, compact: Boolean): FitText {
        // Compact pills use 16 sp, full ones 18 sp; the action pill is hidden from accessibility
        // because its tile carries the click.
        val size = if (compact) 16 else 18
        val text = FitText(this, 1, 12f)
        styled(size, Glass.ON_PRIMARY, text, label, true)
        text.gravity = Gravity.CENTER
        text.tag = "tile-action"
        text.setBackgroundCompat(Glass.panel(this, Glass.Kind.PRIMARY))
        text.setPadding(dpToPx(12), 0, dpToPx(12), 0)
        text.maxLines = 1
        text.ellipsize = TextUtils.TruncateAt.END
        ViewCompat.setImportantForAccessibility(text, ViewCompat.IMPORTANT_FOR_ACCESSIBILITY_NO)
        return text
    }

    /** Layout params for a pill, sized to the space left beside the rail. */
    fun pillParams(compact: Boolean): LinearLayout.LayoutParams {
        // Example: a 360 dp non-car screen without rail gives 360 − 48 − 72 = 240 dp; a 1280 dp
        // car screen with a 160 dp rail gives (1280 − 176 − 58) / 2 − 72 = 451, capped at 260.
        val railWidthPx = this.railWidthPx
        val railDp = if (railWidthPx == 0) 0
            else (railWidthPx / resources.displayMetrics.density).toInt() + 16
        var widthDp = resources.configuration.screenWidthDp - railDp
        if (carLayout()) {
            widthDp -= 58
            widthDp /= 2
        } else {
            widthDp -= 48
        }
        widthDp -= 72
        val params = LinearLayout.LayoutParams(
            dpToPx(minOf(260, widthDp)),
            dpToPx(if (compact) 46 else 54)
        )
        // Compact pills are 46 dp high with a 10 dp top margin, full ones 54 dp with 14 dp.
        params.topMargin = dpToPx(if (compact) 10 else 14)
        return params
    }

    /** Rail outline chip running [onClick] when tapped. */
    fun railChip(label: String, description: String?, onClick: () -> Unit): FitText {
        // Two lines shrinking to 11 sp, and at least 13 sp when it fits on one line.
        val text = FitText(this, 2, 11f)
        text.oneLineMinSp = 13f
        text.text = label
        text.textSize = 17f
        text.setTextColor(Glass.current.text)
        text.gravity = Gravity.CENTER
        text.typeface = Typeface.create("sans-serif-medium", Typeface.NORMAL)
        val ripple = ColorStateList.valueOf(Glass.current.ripple)
        text.setBackgroundCompat(rippleCompat(ripple, Glass.panel(this, Glass.Kind.CONTROL, 22f), null))
        text.setPadding(dpToPx(14), dpToPx(4), dpToPx(14), dpToPx(4))
        text.clearStateListAnimatorCompat()
        text.isClickable = true
        text.isFocusable = true
        // A description is set only when given; otherwise the visible label is read.
        if (description != null) {
            text.contentDescription = description
        }
        text.setOnClickListener { onClick() }
        return text
    }

    /** No external receiver is plugged in: a one-time toast when [quiet], else a dialog. */
    fun receiverNotPlugged(quiet: Boolean) {
        Log.i(
            "xcertplay-boot",
            "wireless: external Bluetooth on, no receiver plugged in (BT-01-NODONGLE); car Bluetooth steps not shown (#286)"
        )
        // The code in the title is the same one the log line carries.
        val title = getString(R.string.bt283_not_plugged) + " (BT-01-NODONGLE)"
        // Quiet calls toast once per screen instance and never show the dialog.
        if (quiet) {
            if (!receiverMissingSaid) {
                receiverMissingSaid = true
                toast(title)
            }
            return
        }
        val dialog = Appearance.dialog(this).setTitle(title)
            .setMessage(getString(R.string.bt286_no_receiver_body))
            .setPositiveButton(getString(R.string.got_it), null).create()
        dialog.show()
        // Widened on car layouts like the other dialogs.
        if (carLayout()) {
            dialog.window?.setLayout(
                minOf((resources.displayMetrics.widthPixels * 0.9f).toInt(), dpToPx(760)),
                ViewGroup.LayoutParams.WRAP_CONTENT
            )
        }
        Appearance.followAppDirection(dialog)
    }

    fun reconnectForClusterMap() {
        // Offers the reconnect with "cluster map" as the reason.
        offerReconnect("cluster map")
    }

    /** Re-bind the status cards and steps to the current connection state, re-rendering when the layout no longer fits. */
    fun refreshStatus() {
        // The step pages take the separate path at the end.
        if (page != "steps-wl" && page != "steps-wd") {
            // Nothing is built to update.
            if (status == null && homeRow == null) return
            val input = connectionInput()
            val phase = ConnectionUi.phase(input)
            val card = ConnectionUi.card(this, input, phase, true)
            val wiredCard = ConnectionUi.card(this, input, phase, false)
            var row = ConnectionUi.row(this, input, phase)
            // The last computed UI is kept for onCard.
            lastUi = ConnectionUi(card, wiredCard, row, phase)
            applyCard(card, status, connectButton, null)
            // During a wired connecting or reconnecting phase, the wired hint is replaced: an
            // iPhone on USB gets the connecting text, otherwise the no-iPhone text.
            val wiredLine = if (phase != ConnectionProgress.Phase.IDLE && !input.progress.wireless &&
                phase != ConnectionProgress.Phase.CONNECTED && phase != ConnectionProgress.Phase.STUCK
            ) getString(
                if (input.iphoneOnUsb) R.string.connecting_to_your_iphone else R.string.setup_no_iphone_title
            ) else null
            applyCard(wiredCard, wiredStatus, wiredButton, wiredLine)
            // Short car screens drop the row's third line while idle.
            if (carLayout() && resources.configuration.screenHeightDp < 420 && phase == ConnectionProgress.Phase.IDLE) {
                row = ConnectionUi.Row(row.tone, row.title, null, row.paths, row.segments, row.buttons)
            }
            val homeRow = this.homeRow
            if (homeRow != null) {
                // Re-enabled after a stop tap disabled it.
                homeRow.isEnabled = true
                homeRow.bind(row)
                // Lets Home adjust the row after each bind.
                Home.afterStatusBind(this)
            }
            if (page == "home") {
                val compact = homeCompact()
                // Any of these fields set means the compact layout was built.
                val built = homeStepsScroll != null || stepsList != null || wifiCard != null
                // Example: a compact phase with steps expanded but stepsList null does not match,
                // so the whole screen is rendered again.
                val sameLayout = compact == built && (!compact ||
                    (ConnectionProgress.state.stepsExpanded == (stepsList != null) &&
                        ConnectionProgress.state.wifiCardShown == (wifiCard != null)))
                if (sameLayout) {
                    // A matching layout is only refilled in place.
                    if (stepsList != null) {
                        fillSteps(ConnectionProgress.state.wireless, true)
                    }
                    wifiCard?.bind(WirelessLinkMemory.current)
                    return
                }
                render()
            }
            return
        }
        val wireless = page == "steps-wl"
        val shown = stepsShown
        // Before the first fill, stepsShown is null and the list is simply filled.
        if (shown != null) {
            val input = stepsUi(wireless)
            val phase = when {
                !input.sessionRunning -> ConnectionProgress.Phase.IDLE
                input.sessionActive -> ConnectionProgress.Phase.CONNECTED
                else -> when (val progressPhase = input.progress.phase) {
                    ConnectionProgress.Phase.CONNECTED -> ConnectionProgress.Phase.RECONNECTING
                    ConnectionProgress.Phase.IDLE -> ConnectionProgress.Phase.CONNECTING
                    else -> progressPhase
                }
            }
            // A different phase or transport than last time needs a full render, since titles and
            // rail actions change too.
            if (shown != Pair(phase, wireless)) {
                render()
                return
            }
        }
        fillSteps(wireless, stepsListInline)
    }

    fun refuseUpdate(message: String) {
        // Shows message with an OK button and no other action.
        val dialog = Appearance.dialog(this).setTitle(getString(R.string.update_refused_title))
            .setMessage(message).setPositiveButton(getString(android.R.string.ok), null).create()
        dialog.show()
        Appearance.followAppDirection(dialog)
    }

    /**
     * Whether a remembered phone is still usable; true when the bonded list can't be read or is
     * empty.
     */
    fun rememberedWirelessIphone(): Boolean {
        val address = getSharedPreferences("diplay", Context.MODE_PRIVATE).getString("phone_address", null) ?: return false
        val bonded = runCatching {
            bluetoothAdapterCompat()?.takeIf { it.isEnabled }?.bondedDevices
        }.getOrNull()
        // An unreadable or empty bonded list makes the saved phone count as usable.
        if (bonded.isNullOrEmpty()) return true
        // The saved address must be bonded and not known to be a non-iPhone.
        return bonded.any {
            it.address == address && IphonePairing.kind(it) != IphonePairing.Kind.NOT_IPHONE
        }
    }

    // Lays out the main screen: the action rail, the title bar, and the body for the current page.
    fun render() {
        // The route is normalized before anything reads page.
        ConnectionSettings.normalizeRoute(this)
        // Route flags are sampled once per render; wirelessIdleHint and connectionInput read these
        // snapshots.
        vendorAtRender = vendorBluetoothOnly()
        usbBtAtRender = (vendorAtRender || externalBtOn()) && usbBluetoothAdapterPresent()
        usbSelfTestButton = null
        // Saves the old scroller's offset before its views are dropped.
        scrolled?.let { scrollY = it.scrollY }
        // Every view reference is cleared first; the builder that runs this time sets only the
        // ones its page has, so views from the previous layout are never written to.
        status = null
        connectButton = null
        wiredStatus = null
        wiredButton = null
        homeRow = null
        stepsList = null
        lastUi = null
        homeStepsScroll = null
        wifiCard = null
        val dark = Appearance.isDark(this)
        // A dark-mode change since the last render switches the theme first.
        if (renderedDark != null && renderedDark != dark) setTheme(Appearance.activityTheme(dark))
        renderedDark = dark
        // rebind glass tokens for this render and paint the window bars with its base colour
        val palette = Glass.use(dark)
        val base = palette.base
        // The window background and both system bars take the palette's base colour.
        window.setBackgroundDrawable(ColorDrawable(base))
        window.setStatusBarColorCompat(base)
        window.setNavigationBarColorCompat(base)
        // Light status-bar icons in dark mode, dark icons in light mode.
        WindowInsetsControllerCompat(window, window.decorView).isAppearanceLightStatusBars = !dark
        val car = carLayout()
        // actions sit either in a bottom row or in a side rail
        val bottomRail = bottomActions()
        // A bottom bar is a plain horizontal row; a side rail is a SplitColumn.
        val rail: ViewGroup = if (bottomRail) {
            LinearLayout(this).apply { orientation = LinearLayout.HORIZONTAL }
        } else {
            SplitColumn(this, 12.dpToPx(), 46.dpToPx(), 0)
        }
        rail.tag = "action-rail"
        // the steps pages lead with the action that fits the session's phase
        val zh = ConfigurationCompat.getLocales(resources.configuration).get(0)?.language == "zh"
        val actions = mutableListOf<FitText>()
        if (page == "steps-wd" || page == "steps-wl") {
            val isWl = page == "steps-wl"
            val ui = stepsUi(isWl)
            val phase = when {
                !ui.sessionRunning -> ConnectionProgress.Phase.IDLE
                ui.sessionActive -> ConnectionProgress.Phase.CONNECTED
                else -> when (ui.progress.phase) {
                    ConnectionProgress.Phase.CONNECTED -> ConnectionProgress.Phase.RECONNECTING
                    ConnectionProgress.Phase.IDLE -> ConnectionProgress.Phase.CONNECTING
                    else -> ui.progress.phase
                }
            }
            // The first rail chip: connect when idle, cancel while connecting, stop while
            // reconnecting, none when connected or stuck.
            val primary = when (phase) {
                ConnectionProgress.Phase.IDLE -> getString(
                    if (isWl) R.string.steps_connect_wl else R.string.steps_connect_wd
                ) to { connect(isWl, false) }
                ConnectionProgress.Phase.CONNECTING -> getString(R.string.cancel) to { onRowAction(ConnectionUi.RowAction.CANCEL) }
                ConnectionProgress.Phase.RECONNECTING -> getString(R.string.row_stop_reconnect) to { onRowAction(ConnectionUi.RowAction.STOP_RECONNECT) }
                ConnectionProgress.Phase.CONNECTED, ConnectionProgress.Phase.STUCK -> null
            }
            if (primary != null) actions += railChip(primary.first, null, primary.second)
        }
        // wheelTabIndex builds the sections into a sink to find the wheel tab; its −1 never
        // matches a tab.
        if (page == "settings" && carLayout() && settingsTab == wheelTabIndex()) {
            actions += railChip(getString(R.string.wheel_keys_start), null) { startWheelWizard(null) }
        }
        val langChip = railChip(
            if (zh) "English" else "\u4e2d\u6587",
            getString(R.string.language_app_language)
        ) { setAppLanguage(if (zh) "en" else "zh") }
        // A long press returns to following the system language.
        langChip.setOnLongClickListener {
            setAppLanguage(null)
            true
        }
        // The language chip is always present.
        actions += langChip
        if (page == "home") {
            actions += railChip(getString(R.string.settings), null) {
                backStack.add(page)
                page = "settings"
                render()
            }
        }
        // off the home page with nothing to go back to, an armed auto-return with a
        // live session turns Back into a return to CarPlay
        val resumeCast = page != "home" && backStack.isEmpty() &&
                AutoReturnToCarPlay.shared.armed && CarPlayBackgroundSession.hasSession()
        actions += railChip(
            if (page == "home") getString(R.string.car_home)
            else if (resumeCast) getString(R.string.video_back_to_carplay)
            else getString(R.string.back),
            null
        ) {
            // Finishing this screen is the way back to CarPlay here.
            if (resumeCast) {
                finish()
            } else if (backStack.isNotEmpty()) {
                goBack()
            } else if (page != "home") {
                page = "home"
                render()
            } else {
                finish()
            }
        }
        if (bottomRail) {
            // No side rail, so layouts reserve no width for it.
            railWidthPx = 0
            for (action in actions) {
                action.setOneLineMinSp(13f)
                action.textSize = 22f
                if (action.layoutParams == null) {
                    action.layoutParams = ViewGroup.LayoutParams(
                        ViewGroup.LayoutParams.WRAP_CONTENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT
                    )
                }
            }
            // Example: 1080 px wide at density 2 gives 1000 px of content and a 28 px gap; with
            // four actions cellW is (1000 − 84) / 4 = 229 px.
            val railContentWidth = resources.displayMetrics.widthPixels - 40.dpToPx()
            val gap = 14.dpToPx()
            // Give every action a stable equal slice, then let the final paint
            // use one shared text size.
            val cellW = (railContentWidth - gap * (actions.size - 1)) / actions.size
            for (action in actions) {
                action.measure(
                    View.MeasureSpec.makeMeasureSpec(cellW, View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED)
                )
            }
            // textSize is read after measuring each action at the cell width, and the smallest is
            // then applied to all so the bar uses one size.
            val uniformText = actions.minOf { it.textSize }
            actions.forEachIndexed { index, action ->
                action.setTextSize(TypedValue.COMPLEX_UNIT_PX, uniformText)
                rail.addView(
                    action,
                    LinearLayout.LayoutParams(
                        0,
                        LinearLayout.LayoutParams.MATCH_PARENT,
                        1f
                    ).also { if (index > 0) it.setMarginStartCompat(14.dpToPx()) }
                )
            }
        } else {
            val unspecifiedSpec = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED)
            for (a in actions) if (a.layoutParams == null) a.layoutParams = ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT
            )
            for (a in actions) a.measure(unspecifiedSpec, unspecifiedSpec)
            // The rail cap is 17% of the screen width, kept within 100–180 dp. Example: 800 dp
            // gives 136 dp, 1280 dp gives 180 dp, 500 dp gives 100 dp; the widest chip is then
            // clamped to that range.
            val railMax = (resources.configuration.screenWidthDp * 0.17f).toInt().coerceIn(100, 180).dpToPx()
            val railMin = 100.dpToPx()
            railWidthPx = actions.maxOf { it.measuredWidth }.coerceIn(railMin, railMax)
            val railWidthSpec = View.MeasureSpec.makeMeasureSpec(railWidthPx, View.MeasureSpec.EXACTLY)
            // Measured again at the final rail width before the shared text size is taken.
            for (a in actions) a.measure(railWidthSpec, unspecifiedSpec)
            val railText = actions.minOf { it.textSize }
            actions.forEach { action ->
                action.setTextSize(TypedValue.COMPLEX_UNIT_PX, railText)
                rail.addView(action)
            }
        }

        val col = column()
        // The page column sits on the glass backdrop.
        col.setBackgroundCompat(Glass.backdrop())
        col.setPadding(20.dpToPx(), 10.dpToPx(), 20.dpToPx(), 0)

        // title band: app icon on home, the page title and the auto-return label
        col.addView(row().apply {
            gravity = Gravity.CENTER_VERTICAL
            // Only home shows the app icon before its title.
            if (page == "home") addView(ImageView(this@DiPlayActivity).apply {
                setImageResource(R.drawable.ic_carplay)
                contentDescription = getString(R.string.carplay)
            }, LinearLayout.LayoutParams(30.dpToPx(), 30.dpToPx()).apply { setMarginEndCompat(12.dpToPx()) })
            addView(label(
                when (page) {
                    "steps-wl", "steps-wd" -> {
                        val isWl = page == "steps-wl"
                        val ui = stepsUi(isWl)
                        val phase = when {
                            !ui.sessionRunning -> ConnectionProgress.Phase.IDLE
                            ui.sessionActive -> ConnectionProgress.Phase.CONNECTED
                            else -> when (ui.progress.phase) {
                                ConnectionProgress.Phase.CONNECTED -> ConnectionProgress.Phase.RECONNECTING
                                ConnectionProgress.Phase.IDLE -> ConnectionProgress.Phase.CONNECTING
                                else -> ui.progress.phase
                            }
                        }
                        getString(
                            if (phase == ConnectionProgress.Phase.STUCK) {
                                if (isWl) R.string.steps_title_wl_stuck else R.string.steps_title_wd_stuck
                            } else if (isWl && phase == ConnectionProgress.Phase.RECONNECTING) {
                                R.string.steps_title_wl_reconnect
                            } else if (isWl) {
                                R.string.steps_title_wl
                            } else {
                                R.string.steps_title_wd
                            }
                        )
                    }
                    "settings" -> getString(R.string.settings)
                    "connection" -> getString(R.string.connection_setup)
                    "about" -> getString(R.string.about)
                    else -> getString(R.string.diplay)
                },
                22, Glass.current.text, true
            ).apply { maxLines = 1; ellipsize = TextUtils.TruncateAt.END },
                LinearLayout.LayoutParams(0, 52.dpToPx(), 1f))
            // auto-return label — muted, single line; showAutoReturn keeps it hidden
            addView(label("", 15, Glass.current.muted, false).apply {
                maxLines = 1
                ellipsize = TextUtils.TruncateAt.END
                visibility = View.GONE
                maxWidth = (resources.displayMetrics.widthPixels * 0.5f).toInt()
                autoReturnLabel = this
            }, LinearLayout.LayoutParams(-2, 52.dpToPx()).apply { setMarginStartCompat(14.dpToPx()) })
            // Runs after autoReturnLabel is assigned, so the new label gets the current visibility.
            showAutoReturn(autoReturnState)
        })

        // car layout: home and settings share the remaining height with the rail
        if (car && (page == "home" || page == "settings")) {
            val carRow = LinearLayout(this).apply { orientation = LinearLayout.HORIZONTAL }
            col.addView(carRow, LinearLayout.LayoutParams(-1, 0, 1f).apply {
                topMargin = 12.dpToPx()
                bottomMargin = 14.dpToPx()
            })

            // The car settings page shows a tab strip and one section at a time.
            if (page == "settings") {
                val tabBar = column()
                val sections = ArrayList<SectionSpec>()
                sectionSink = sections
                // settings() runs with the sink set, so nothing is added to tabBar; only the specs
                // are collected.
                try { settings(tabBar) } finally { sectionSink = null }
                if (sections.isNotEmpty()) {
                    // Clamped to the collected sections. Example: tab 14 with 12 sections becomes
                    // 11.
                    settingsTab = settingsTab.coerceIn(0, sections.lastIndex)
                    val tabs = column().apply { orientation = LinearLayout.HORIZONTAL }
                    // A vertical scroller wraps a horizontal one holding the tab strip.
                    val tabScroll = ScrollView(this@DiPlayActivity).apply {
                        isVerticalScrollBarEnabled = false
                        addView(HorizontalScrollView(this@DiPlayActivity).apply {
                            isHorizontalScrollBarEnabled = false
                            addView(tabs)
                        })
                    }
                    sections.forEachIndexed { index, spec ->
                        val selected = index == settingsTab
                        val select: () -> Unit = {
                            settingsTab = index
                            render()
                        }
                        tabs.addView(row().apply {
                            gravity = Gravity.CENTER_VERTICAL
                            minimumHeight = 44.dpToPx()
                            setPadding(6.dpToPx(), 4.dpToPx(), 6.dpToPx(), 4.dpToPx())
                            // the selected tab is a filled chip; the others stay transparent
                            val chipFill: Drawable =
                                if (selected) Glass.panel(this@DiPlayActivity, Glass.Kind.SELECTED, 18f)
                                else ColorDrawable(Color.TRANSPARENT)
                            setBackgroundCompat(rippleCompat(
                                ColorStateList.valueOf(Glass.current.ripple),
                                chipFill,
                                GradientDrawable().apply {
                                    setColor(Color.WHITE)
                                    cornerRadius = 18.dpToPx().toFloat()
                                }
                            ))
                            isClickable = true
                            isFocusable = true
                            contentDescription = spec.title
                            setOnClickListener { select() }
                            val inkColor = if (selected) Glass.current.text else Glass.current.muted
                            addView(ImageView(this@DiPlayActivity).apply {
                                setImageResource(spec.icon ?: R.drawable.ic_dp_permissions)
                                setImageTintCompat(ColorStateList.valueOf(inkColor))
                                ViewCompat.setImportantForAccessibility(this, View.IMPORTANT_FOR_ACCESSIBILITY_NO)
                                // A section without an icon gets a transparent placeholder so
                                // titles stay aligned.
                                alpha = if (spec.icon == null) 0f else 1f
                            }, LinearLayout.LayoutParams(20.dpToPx(), 20.dpToPx()).apply { setMarginEndCompat(12.dpToPx()) })
                            val titleView = FitText(this@DiPlayActivity, 2, 11f)
                            styled(16, inkColor, titleView, spec.title, selected)
                            titleView.maxLines = 2
                            addView(titleView, LinearLayout.LayoutParams(-2, -2, 0f))
                        }, LinearLayout.LayoutParams(-2, -2, 0f).apply {
                            if (index > 0) topMargin = 4.dpToPx()
                        })
                    }
                    // Inserted at index 1, right below the title band.
                    col.addView(tabScroll, 1, LinearLayout.LayoutParams(-1, -2, 0f))
                    // bring the selected tab into view once laid out
                    tabScroll.post {
                        // The path is tab scroller, horizontal scroller, tab strip; settingsTab is
                        // read when the post runs.
                        val strip = (tabScroll.getChildAt(0) as? ViewGroup)?.getChildAt(0) as? ViewGroup
                        val selectedTab = strip?.getChildAt(settingsTab) ?: return@post
                        tabScroll.scrollTo(0, selectedTab.top)
                    }
                    View(this)
                    LinearLayout.LayoutParams(18.dpToPx(), 1)

                    val detail = column()
                    // Only the selected section's card is built.
                    val selectedSpec = sections[settingsTab]
                    detail.addView(
                        sectionCard(selectedSpec.title, selectedSpec.icon, selectedSpec.build),
                        LinearLayout.LayoutParams(-1, 0, 1f)
                    )
                    val detailScroll = ScrollView(this@DiPlayActivity).apply {
                        isFillViewport = true
                        addView(detail, ViewGroup.LayoutParams(-1, -1))
                    }
                    // Each tab remembers its own scroll position.
                    keepScroll(detailScroll, "settings/$settingsTab")
                    carRow.addView(detailScroll, LinearLayout.LayoutParams(0, -1, 0.62f))
                    View(this)
                    LinearLayout.LayoutParams(16.dpToPx(), 1)
                    carRow.addView(rail, LinearLayout.LayoutParams(railWidthPx, -1))
                }
            } else {
                // The car home puts the rail beside the home content.
                home(carRow, true, rail)
            }
        } else {
        // main surface scrolls beside the rail
        val mid = column()
        // The middle column scrolls and fills the viewport.
        mid.setPadding(0, 12.dpToPx(), 0, 20.dpToPx())
        val midrow = row()
        val midscroll = ScrollView(this).apply { isFillViewport = true; addView(mid) }
        // keep the scroll position across re-renders
        keepScroll(midscroll, page)
        midrow.addView(midscroll, LinearLayout.LayoutParams(0, -1, 1f))
        col.addView(midrow, LinearLayout.LayoutParams(-1, 0, 1f))
        // Connection and about pages are laid out in columns on car layouts.
        when (page) {
            "settings" -> { settings(mid) }
            "connection" -> inColumns(mid, car) { connection() }
            "about" -> inColumns(mid, car) { about() }
            "steps-wd", "steps-wl" -> {
                val wl = page == "steps-wl"
                // Step pages build their list in its own card.
                val card = card().also { stepsList = it }
                mid.addView(card)
                fillSteps(wl, false)
                // Posted so the refresh sees the laid-out list.
                card.post { refreshStatus() }
            }
            else -> home(mid, false, rail)
        }

        // A bottom bar is 96 dp high with an 8 dp bottom margin.
        if (bottomActions()) {
            mid.setPadding(0, 12.dpToPx(), 0, 12.dpToPx())
            val params = LinearLayout.LayoutParams(-1, 96.dpToPx())
            params.bottomMargin = 8.dpToPx()
            col.addView(rail, params)
        } else if (rail.parent == null) {
            midrow.addView(View(this), LinearLayout.LayoutParams(16.dpToPx(), 1))
            midrow.addView(rail, LinearLayout.LayoutParams(railWidthPx, -1).apply {
                topMargin = 12.dpToPx()
                bottomMargin = 20.dpToPx()
            })
        }
        }

        setContentView(col)
        // Installed after setContentView, on the new content.
        CarUpBackButton.install(this)
        // top padding clears the status bar, at least 28dp
        val sidePad = 20.dpToPx()
        // The framework's status_bar_height dimension, when it exists, with a floor of 28 dp.
        val topPad = run {
            val id = resources.getIdentifier("status_bar_height", "dimen", "android")
            val sys = if (id > 0) runCatching { resources.getDimensionPixelSize(id) }.getOrDefault(0) else 0
            maxOf(sys, 28.dpToPx())
        }
        val bottomPad = 12.dpToPx()
        col.setPadding(sidePad, topPad, sidePad, bottomPad)
        ViewCompat.setOnApplyWindowInsetsListener(col) { v, insets ->
            val bars = insets.getInsets(WindowInsetsCompat.Type.systemBars())
            // A zero inset falls back to the fixed paddings.
            v.setPadding(sidePad, bars.top.takeIf { it > 0 } ?: topPad, sidePad,
                bars.bottom.takeIf { it > 0 } ?: bottomPad)
            // Consumed so child views do not pad for the bars again.
            WindowInsetsCompat.CONSUMED
        }
        ViewCompat.requestApplyInsets(col)

        if (resumedScreen?.get() === this && page != "home" &&
            page != "steps-wl" && page != "steps-wd") {
        }

        // apply the app's text direction to the whole window
        CarDisplay.textDirection(window.decorView)

        // Fills the freshly built views with the current state.
        refreshStatus()
        // Home adjustments run last, over the finished layout.
        Home.apply(this)
    }

    fun reopenToCarPlay(reopened: Boolean, holdOnHome: Boolean): Boolean {
        // Only a reopen from home can go back to CarPlay.
        if (!reopened) {
            return false
        }
        val session = CarPlayBackgroundSession
        // A live picture needs a running active session streaming pictures, no disconnect tap and
        // no failure code on the picture.
        val pictureLive = session.hasSession() && CarPlayBackgroundSession.active &&
            CarPlayBackgroundSession.pictureStream && !HostLaunch.userStopped &&
            ConnectionProgress.state.picture?.failedCode == null
        // firstRunNoticePending may show the notice as a side effect.
        val blocked = setupError != null || firstRunNoticePending() || holdOnHome ||
            firstRunNoticeDialog?.isShowing == true
        val leftOnPurpose = HostLaunch.leftOnPurpose
        val toCarPlay = reopened && pictureLive && !leftOnPurpose && !blocked
        Log.i(
            "xcertplay-boot",
            "re-opened (#270): picture=" + (if (pictureLive) "live" else "none") + " session=" + session.hasSession() +
                " active=" + CarPlayBackgroundSession.active + " stream=" + CarPlayBackgroundSession.pictureStream +
                " leftOnPurpose=" + HostLaunch.leftOnPurpose + " blocked=" + blocked + " \u2192 " +
                (if (toCarPlay) "CarPlay" else "home"),
        )
        if (toCarPlay) {
            openProjection(false)
        }
        return toCarPlay
    }

    /**
     * Collects strings that must not appear in the report: hotspot passwords, the car Wi-Fi
     * passphrase, the chosen phone's name and bonded device names, each unless generic; null
     * entries are kept in the list.
     */
    fun reportSecrets(context: Context): List<String?> = buildList {
        add(RenbeDorHotspotName.persistedPassword(context))
        add(context.getSharedPreferences("xcertplay_airplay", Context.MODE_PRIVATE).getString("manual_hotspot_passphrase", null) ?: "")
        val carWifi = (context.applicationContext ?: context).getSharedPreferences("free_auto_car_wifi", Context.MODE_PRIVATE)
        val words = carWifi.getString("ssid", null)?.takeUnless { it.isBlank() }?.let { ssid ->
            carWifi.getString("passphrase", null)?.takeUnless { it.isBlank() }?.let { passphrase ->
                HotspotDetailsShown.Words(ssid, passphrase, false)
            }
        }
        add(words?.password)
        // The phone name counts only while an address is saved; without one it becomes null.
        var phoneName: String? = context.getSharedPreferences("diplay", Context.MODE_PRIVATE).getString("phone_name", null) ?: "Your iPhone"
        if (context.getSharedPreferences("diplay", Context.MODE_PRIVATE).getString("phone_address", null) == null) {
            phoneName = null
        }
        add(phoneName?.takeUnless { DiagnosticRedactor.isGenericDeviceLabel(it) })
        // Any failure while reading bonded devices keeps whatever was collected before it.
        try {
            bluetoothAdapterCompat()?.bondedDevices?.forEach { device ->
                val deviceName = device.name ?: return@forEach
                if (!DiagnosticRedactor.isGenericDeviceLabel(deviceName)) {
                    add(deviceName)
                }
            }
        } catch (_: Throwable) {
        }
    }

    fun requestWriteSettingsIfNeeded(automatic: Boolean = false, connectAfterWriteSettings: Boolean = false): Boolean {
        // False means nothing is needed; true tells the caller to stop its current action.
        if (LegacySoftApManager.canWriteSettings(this)) {
            return false
        }
        // Automatic starts never open the settings page; they leave a hint on the home screen.
        if (automatic) {
            Log.i("xcertplay-boot", "automatic connection waits for Modify system settings; hint on the home screen")
            writeSettingsHint = true
            page = "home"
            backStack.clear()
            render()
            return true
        }
        // Stored on the field, so onResume can continue the connect on return.
        this.connectAfterWriteSettings = connectAfterWriteSettings
        Toast.makeText(this, getString(R.string.allow_modify_system_settings), Toast.LENGTH_LONG).show()
        try {
            startActivity(Intent("android.settings.action.MANAGE_WRITE_SETTINGS", Uri.parse("package:$packageName")))
        } catch (_: Throwable) {
        }
        return true
    }

    fun resolutionScaleCaption(step: Int): String {
        // Example: step 7 gives 70%; step 10 or more shows the native label followed by the
        // percent.
        val percent = step * 10
        if (step >= 10) {
            return getString(R.string.resolution_native) + " \u00b7 " + percent + "%"
        }
        return getString(R.string.resolution_scale_pct, percent)
    }

    fun resumePendingUpdate() {
        val update = pendingUpdate ?: return
        val (available, file) = update
        // Taken and cleared before the file check, so a missing file drops the update for good.
        pendingUpdate = null
        if (file.isFile) {
            verifyAndInstall(updateStatusView ?: TextView(this), available, file)
        }
    }

    fun rotationLabel(choice: ScreenRotation.Choice): String {
        // A choice with degrees shows them; one without shows the automatic label.
        choice.degrees?.let { return getString(R.string.screen_rotation_degrees, it) }
        return getString(R.string.screen_rotation_auto)
    }

    fun row(): LinearLayout {
        val layout = LinearLayout(this)
        layout.orientation = LinearLayout.HORIZONTAL
        layout.layoutParams = LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.MATCH_PARENT,
            LinearLayout.LayoutParams.WRAP_CONTENT,
        )
        return layout
    }

    fun runDiagnosticExport(threadName: String, write: (Context) -> Any?, done: (Any?) -> Any?) {
        // Shares the guard with exportDiagnostics, so only one export runs at a time.
        if (exportInProgress) {
            return
        }
        exportInProgress = true
        exportButton?.let {
            it.isEnabled = false
            it.text = getString(R.string.saving_report)
        }
        val appContext = applicationContext
        Thread({
            val result = write(appContext)
            // The result is handed back on the UI thread.
            handler.post { done(result) }
        }, threadName).start()
    }

    fun runPendingAutoConnect() {
        // While start-up is held by the notice, the plan is kept for its acknowledgement.
        val wireless = pendingAutoConnect?.takeUnless { startupHeldByNotice } ?: return
        pendingAutoConnect = null
        // Boot plans wait for the radios first.
        if (pendingAutoConnectAtBoot) {
            connectWhenRadiosReady(wireless, SystemClock.uptimeMillis())
            return
        }
        handler.post { openProjection(wireless) }
    }

    fun section(parent: LinearLayout, title: String, icon: Int?, body: (LinearLayout) -> Unit) {
        val sink = sectionSink
        // While a sink is set the section is only recorded; wide layouts and the car tabs build it
        // later.
        if (sink != null) {
            sink.add(SectionSpec(title, icon, body))
            return
        }
        val card = sectionCard(title, icon, body)
        val params = LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.MATCH_PARENT,
            LinearLayout.LayoutParams.WRAP_CONTENT,
        )
        // Stacked sections are 18 dp apart.
        params.bottomMargin = dpToPx(18)
        parent.addView(card, params)
    }

    fun sectionCard(title: String, icon: Int?, body: (LinearLayout) -> Unit): LinearLayout {
        val card = card()
        val header = row()
        header.gravity = Gravity.CENTER_VERTICAL
        header.setPadding(0, 0, 0, dpToPx(14))
        if (icon != null) {
            // Section badges are 36 dp with a 20 dp icon.
            val iconBadge = badge(icon, 36, 20)
            val params = LinearLayout.LayoutParams(dpToPx(36), dpToPx(36))
            params.setMarginEndCompat(dpToPx(12))
            header.addView(iconBadge, params)
        }
        header.addView(
            label(title, 19, Glass.current.text, true),
            LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1.0f),
        )
        card.addView(header)
        // The body is built into the card below its header.
        body(card)
        return card
    }

    fun settings(layout: LinearLayout) {
        val diagnosticsIcon = R.drawable.ic_dp_diagnostics
        // The order of the section calls is the tab order; wheelTabIndex finds the wheel section
        // by its title.
        section(layout, getString(R.string.connection), R.drawable.ic_dp_connection) { connectionSettings(it) }
        section(layout, getString(R.string.settings_bluetooth_title), R.drawable.ic_dp_bluetooth) { bluetoothSettings(it) }
        section(layout, getString(R.string.settings_appearance_language), R.drawable.ic_dp_appearance) { appearanceSettings(it) }
        section(layout, getString(R.string.car_identity_title), R.drawable.ic_dp_car_badge) { carIdentitySettings(it) }
        val displayIcon = R.drawable.ic_dp_display
        section(layout, getString(R.string.display_and_performance), displayIcon) { displaySettings(it) }
        section(layout, getString(R.string.audio_routing), R.drawable.ic_dp_audio) { audioSettings(it) }
        section(layout, getString(R.string.wheel_keys_title), R.drawable.ic_dp_automation) { wheelKeySettings(it) }
        val navigationIcon = R.drawable.ic_dp_navigation
        section(layout, getString(R.string.location), navigationIcon) { locationSettings(it) }
        // The cluster section appears on supported versions when Appearance.bydPresent is false
        // and either a candidate display exists or the cluster map is on with a choice made.
        if (Appearance.supportedSdk() && !Appearance.bydPresent(this) && (
                Appearance.candidates(this).isNotEmpty() ||
                    getSharedPreferences("xcertplay_airplay", Context.MODE_PRIVATE).getBoolean("cluster_map_enabled", false) &&
                    Appearance.choice(this) != null
                )
        ) {
            section(layout, getString(R.string.cluster_generic_section), displayIcon) { clusterSettings(it) }
        }
        // The navigation section shows when the HUD output is available or either named package is
        // installed.
        if (BydStandaloneHudOutput.available(this) ||
            runCatching { packageManager.getPackageInfo("com.byd.amapservice", 0) }.isSuccess ||
            runCatching { packageManager.getPackageInfo("com.ts.car.someip.service", 0) }.isSuccess
        ) {
            section(layout, getString(R.string.byd_navigation), navigationIcon) { bydNavigationSettings(it) }
        }
        section(layout, getString(R.string.online_update_title), diagnosticsIcon) { updateSettings(it) }
        section(layout, getString(R.string.settings_help_title), diagnosticsIcon) { helpSettings(it) }
        section(layout, getString(R.string.about), R.drawable.ic_dp_about) { aboutSettings(it) }
    }

    fun showAutoReturn(state: AutoReturnToCarPlay.State) {
        autoReturnLabel?.visibility = View.GONE
    }

    fun showChannelDialog(title: String, current: Int, previewOnSelect: Boolean, onSave: (Int) -> Unit) {
        val preview = AudioChannelPreview { applicationContext }
        // Eleven options, 0 to 10, each labelled by its channel name.
        val options = (0..10).map {
            ChoiceOption(it.toString(), getString(AudioChannelPreview.CHANNELS[it.coerceIn(0, 10)]), true)
        }
        // current is clamped to the option range; selecting previews when previewOnSelect allows,
        // dismissing stops the preview, saving calls onSave.
        ChoiceDialog.show(
            this,
            title,
            options,
            current.coerceIn(0, 10),
            getString(R.string.save),
            getString(R.string.cancel),
            { index: Int -> preview.play(index, previewOnSelect) },
            { preview.stop() },
            { index: Int -> onSave(index) },
        )
    }

    fun showDiagnosticNotice(title: String, message: String) {
        // Dialog buttons are made 56 dp tall.
        tallButtons(
            Appearance.dialog(this).setTitle(title).setMessage(message)
                .setPositiveButton(getString(R.string.done), null).show(),
        )
    }

    fun showDongleDefaultHintOnce() {
        // The flag is stored the first time, so the hint toast shows once per install; a prefs
        // failure skips it.
        val firstTime = runCatching {
            val prefs = (applicationContext ?: this).getSharedPreferences("renbedor_usb_bt_permission", Context.MODE_PRIVATE)
            if (!prefs.getBoolean("hint_shown", false)) {
                prefs.edit().putBoolean("hint_shown", true).apply()
                true
            } else {
                false
            }
        }.getOrDefault(false)
        if (firstTime) {
            Toast.makeText(this, R.string.usb_bt_default_hint, Toast.LENGTH_LONG).show()
        }
    }

    fun showKeptUpdate() {
        // A kept update whose APK is gone counts as none.
        val kept = keptUpdate?.takeIf { it.apk.isFile }
        // The continue button shows only with a usable kept update.
        updateContinueButton?.visibility = if (kept != null) View.VISIBLE else View.GONE
        if (kept != null) {
            updateStatusView?.text = getString(
                if (kept.waitingForUnknownSources) R.string.update_kept_unknown_sources else R.string.update_kept_ready,
                kept.available.manifest.versionName,
            )
        }
    }

    fun showReceiverHelp() {
        val dialog = Appearance.dialog(this).setTitle(getString(R.string.wl_need_title))
            .setMessage(getString(R.string.wl_need_body)).setPositiveButton(getString(R.string.got_it), null)
            .create()
        dialog.show()
        // Widened on car layouts like the other dialogs.
        if (carLayout()) {
            dialog.window?.setLayout(
                minOf((resources.displayMetrics.widthPixels * 0.9f).toInt(), dpToPx(760)),
                ViewGroup.LayoutParams.WRAP_CONTENT,
            )
        }
        Appearance.followAppDirection(dialog)
    }

    fun shownVersion(): String {
        val versionName = packageManager.getPackageInfo(packageName, 0).versionName
        // Left-to-right embedding with non-breaking hyphens, so the version never wraps or flips.
        return "\u202a" + (versionName ?: "0.1.0-beta.1").replace('-', '\u2011') + "\u202c"
    }

    fun shownWifiLink(): WirelessHotspotMode {
        // An explicit selection in connection settings wins.
        val selected = ConnectionSettings.selectedMode(this)
        if (selected != null) {
            return selected
        }
        val autoSelect = AirPlayPersistence.loadWirelessHotspotAutoSelect(this)
        val launch = AirPlayPersistence.loadWirelessHotspotMode(this)
        val live = WirelessLinkMemory.current?.mode
        val lastUp = WirelessLinkMemory.lastUp(this)
        var candidate: WirelessHotspotMode? = null
        if (autoSelect) {
            val carWifi = (applicationContext ?: this).getSharedPreferences("free_auto_car_wifi", Context.MODE_PRIVATE)
            val ssid = carWifi.getString("ssid", null)?.takeIf { it.isNotBlank() }
            val passphrase = if (ssid != null) carWifi.getString("passphrase", null)?.takeIf { it.isNotBlank() } else null
            val savedCarWifi = if (ssid != null && passphrase != null) HotspotDetailsShown.Words(ssid, passphrase, false) else null
            val candidates = runCatching {
                WirelessLinkMemory.candidates(this, AirPlayPersistence.loadManualHotspotSsid(this), false)
            }.getOrDefault(emptyList())
            // Saved car Wi-Fi credentials make Wi-Fi Direct the candidate; otherwise the first
            // remembered candidate.
            candidate = if (savedCarWifi != null) WirelessHotspotMode.WIFI_P2P else candidates.firstOrNull()
        }
        // Live mode first, then (with auto-selection) the last mode that came up or the candidate,
        // then the saved launch mode.
        return live ?: (if (autoSelect) lastUp ?: candidate else null) ?: launch
    }

    override fun startActivityForResult(intent: Intent, requestCode: Int, options: Bundle?) {
        // Activity.startActivity also goes through startActivityForResult, so starts from this
        // screen mark startingOwnActivity.
        startingOwnActivity = true
        HostLaunch.pageStarted(intent, packageName)
        super.startActivityForResult(intent, requestCode, options)
    }

    fun startFirstLaunchSetupOnce(): Boolean {
        val sp = getSharedPreferences("diplay", Context.MODE_PRIVATE)
        // Runs only once per install.
        if (sp.getBoolean(KEY_START_PERMS_ASKED, false)) return false
        sp.edit().putBoolean(KEY_START_PERMS_ASKED, true).apply()
        // The chain starts from its first group.
        startupPermissionStep = 0
        nextStartupPermission()
        return true
    }

    fun startWheelWizard(preselect: WheelAction?) {
        val intent = Intent(this, WheelKeysActivity::class.java)
        preselect?.let {
            // The preselected action is passed by its storage key.
            intent.putExtra("com.evvelin.xcertplay.extra.WHEEL_ACTION", it.storageKey)
        }
        startActivity(intent)
    }

    fun stepsUi(wireless: Boolean): ConnectionUi.Input {
        val input = connectionInput()
        val active = input.sessionActive
        val running = input.sessionRunning
        val progress = input.progress
        // Progress belonging to the other transport.
        if (progress.wireless != wireless) {
            val phase = when {
                !running -> ConnectionProgress.Phase.IDLE
                active -> ConnectionProgress.Phase.CONNECTED
                progress.phase == ConnectionProgress.Phase.CONNECTED -> ConnectionProgress.Phase.RECONNECTING
                progress.phase == ConnectionProgress.Phase.IDLE -> ConnectionProgress.Phase.CONNECTING
                else -> progress.phase
            }
            // During a session on the other transport, this transport's list shows fresh and not
            // running.
            if (phase != ConnectionProgress.Phase.IDLE) {
                return ConnectionUi.Input(
                    ConnectionProgress.State(wireless = wireless),
                    false,
                    false,
                    input.reconnect,
                    input.wirelessReady,
                    input.wirelessIdleHint,
                    input.iphoneOnUsb,
                    input.iphoneName,
                    input.now,
                )
            }
        }
        // Otherwise progress is relabelled with this transport, and the running flags apply only
        // when the transports match.
        return ConnectionUi.Input(
            progress.copy(wireless = wireless),
            running && progress.wireless == wireless,
            active && progress.wireless == wireless,
            input.reconnect,
            input.wirelessReady,
            input.wirelessIdleHint,
            input.iphoneOnUsb,
            input.iphoneName,
            input.now,
        )
    }

    fun stopCarPlaySession(reason: String, then: () -> Any?) {
        Log.i("xcertplay-boot", "stopping the running CarPlay session: $reason")
        // then runs on the UI thread after the session has stopped.
        CarPlayBackgroundSession.stop { runOnUiThread { then() } }
    }

    fun storedSsid(): String {
        return getSharedPreferences("xcertplay_airplay", Context.MODE_PRIVATE).getString("manual_hotspot_ssid", null) ?: ""
    }

    fun styled(sizeSp: Int, color: Int, view: TextView, text: String, medium: Boolean) {
        view.text = text
        view.setTextSize(sizeSp.toFloat())
        view.setTextColor(color)
        view.gravity = Gravity.CENTER_VERTICAL
        val family = if (medium) {
            "sans-serif-medium"
        } else {
            "sans-serif"
        }
        // Weight comes only from the family name.
        view.typeface = Typeface.create(family, Typeface.NORMAL)
        // 3 dp extra line spacing for every styled text.
        view.setLineSpacing(dpToPx(3).toFloat(), 1.0f)
    }

    fun systemHotspotChosen(): Boolean {
        val autoSelect = AirPlayPersistence.loadWirelessHotspotAutoSelect(this)
        // Persisted "current" from a past session only counts while a session runs.
        val live = (WirelessLinkMemory.current?.mode)
            ?.takeIf { CarPlayBackgroundSession.hasSession() }
        val launch = AirPlayPersistence.loadWirelessHotspotMode(this)
        val lastUp = WirelessLinkMemory.lastUp(this)
        var candidate: WirelessHotspotMode? = null
        if (autoSelect) {
            val carWifi = (applicationContext ?: this).getSharedPreferences("free_auto_car_wifi", Context.MODE_PRIVATE)
            val ssid = carWifi.getString("ssid", null)?.takeIf { it.isNotBlank() }
            val passphrase = if (ssid != null) carWifi.getString("passphrase", null)?.takeIf { it.isNotBlank() } else null
            val savedCarWifi = if (ssid != null && passphrase != null) HotspotDetailsShown.Words(ssid, passphrase, false) else null
            val candidates = runCatching {
                WirelessLinkMemory.candidates(this, AirPlayPersistence.loadManualHotspotSsid(this), false)
            }.getOrDefault(emptyList())
            candidate = if (savedCarWifi != null) WirelessHotspotMode.WIFI_P2P else candidates.firstOrNull()
        }
        val sdk = RealApi.SDK_INT
        // Without auto-selection the saved mode decides; with it, the live mode, then the last
        // mode that came up, then the candidate, else OTHER.
        val rowMode = when {
            !autoSelect -> CarWifiRow.of(sdk, launch)
            live != null -> CarWifiRow.of(sdk, live)
            lastUp != null -> CarWifiRow.of(sdk, lastUp)
            candidate != null -> CarWifiRow.of(sdk, candidate)
            else -> CarWifiRow.Mode.OTHER
        }
        // The row mode is mapped by name to CarWifiRowMode.
        return CarWifiRowMode.valueOf(rowMode.name) == CarWifiRowMode.SYSTEM
    }

    fun tallButtons(dialog: AlertDialog) {
        // Buttons a dialog does not have are skipped through the null check.
        for (type in listOf(DialogInterface.BUTTON_POSITIVE, DialogInterface.BUTTON_NEGATIVE, DialogInterface.BUTTON_NEUTRAL)) {
            dialog.getButton(type)?.apply {
                minHeight = dpToPx(56)
                minimumHeight = dpToPx(56)
            }
        }
    }

    fun tile(iconRes: Int, title: String, primary: Boolean, compact: Boolean, fitGroup: FitBox.Group, onClick: () -> Unit): Pair<FrameLayout, LinearLayout> {
        val column = column().apply {
            gravity = Gravity.CENTER_HORIZONTAL
        }
        val badgeSizeDp = if (compact) 60 else 76
        // The badge is dropped on car layouts shorter than 420dp. When compact, the sizes shrink:
        // a 60dp badge with 30 instead of 76 with 38, and a 23 title instead of 27.
        if (!carLayout() || resources.configuration.screenHeightDp >= 420) {
            // Badge sizes: 60 dp with a 30 dp icon when compact, 76 dp with 38 dp otherwise.
            val badgeView = badge(iconRes, badgeSizeDp, if (compact) 30 else 38)
            column.addView(badgeView, LinearLayout.LayoutParams(dpToPx(badgeSizeDp), dpToPx(badgeSizeDp)))
        }
        val titleView = label(title, if (compact) 23 else 27, Glass.current.text, true).apply {
            gravity = Gravity.CENTER
            setPadding(0, dpToPx(if (compact) 8 else 14), 0, 0)
            maxLines = 1
            ellipsize = TextUtils.TruncateAt.END
        }
        column.addView(titleView, LinearLayout.LayoutParams(-1, -2))
        val tileFrame = FrameLayout(this).apply {
            // Primary tiles use TILE_PRIMARY, others TILE, with a 30 dp radius.
            val panel = Glass.panel(this@DiPlayActivity, if (primary) Glass.Kind.TILE_PRIMARY else Glass.Kind.TILE, 30.0f)
            val drawable = rippleCompat(ColorStateList.valueOf(Glass.current.ripple), panel, null)
            setBackgroundCompat(drawable)
            isClickable = true
            isFocusable = true
            contentDescription = title
            setOnClickListener { onClick() }
        }
        // The FitBox pads the column and sits inside the clickable frame.
        val fitBox = FitBox(this, fitGroup).apply {
            setPadding(dpToPx(16), dpToPx(if (compact) 10 else 16), dpToPx(16), dpToPx(if (compact) 10 else 16))
            addView(column)
        }
        tileFrame.addView(fitBox, FrameLayout.LayoutParams(-1, -1))
        return tileFrame to column
    }

    fun tileHint(text: FitText) {
        text.gravity = Gravity.CENTER
        text.setPadding(0, dpToPx(6), 0, 0)
        text.setLines(2)
        text.ellipsize = TextUtils.TruncateAt.END
        // Reserve room for both lines even when the hint is short.
        text.minimumHeight = text.lineHeight * 2 + text.paddingTop
    }

    fun toast(message: String) {
        // Every toast from this screen is long.
        Toast.makeText(this, message, Toast.LENGTH_LONG).show()
    }

    /**
     * checked is only the initial checked state. The listener is attached after isChecked
     * is set, so the initial value never reaches callback.
     */
    fun toggle(layout: LinearLayout, title: String, detail: String, checked: Boolean, callback: (Boolean) -> Any?) {
        divider(layout)
        val toggleRow = row().apply {
            gravity = Gravity.CENTER_VERTICAL
            val verticalPadding = dpToPx(12)
            setPadding(0, verticalPadding, 0, verticalPadding)
        }
        val titles = column()
        titles.addView(label(title, 17, Glass.current.text, true))
        titles.addView(label(detail, 13, Glass.current.muted, false).apply {
            setPadding(0, dpToPx(4), dpToPx(16), 0)
        })
        toggleRow.addView(titles, LinearLayout.LayoutParams(0, -2, 1.0f))
        val switch = Switch(this).apply {
            contentDescription = title
            isChecked = checked
            minHeight = dpToPx(56)
            val thumbColor = ColorStateList.valueOf(Glass.current.accent)
            // Tinting is applied only from API 21.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                CompoundButtonCompat.setButtonTintList(this, thumbColor)
            }
            setOnCheckedChangeListener { _, isChecked -> callback(isChecked) }
        }
        toggleRow.addView(switch)
        layout.addView(toggleRow)
    }

    fun unknownSourcesSetting(): Int? {
        // API 26 and later have a per-app permission instead, so null is returned.
        if (RealApi.SDK_INT >= 26) return null
        return try {
            Settings.Secure.getInt(contentResolver, "install_non_market_apps")
        } catch (_: Throwable) {
            null
        }
    }

    fun usbBluetoothAdapterPresent(): Boolean {
        // True when UsbBtSession finds a dongle.
        return UsbBtSession.dongle(this) != null
    }

    fun valueRow(layout: LinearLayout, title: String, valueText: String, onClick: () -> Any?): TextView {
        divider(layout)
        val row = row().apply {
            gravity = Gravity.CENTER_VERTICAL
            minimumHeight = dpToPx(56)
            val verticalPadding = dpToPx(10)
            setPadding(0, verticalPadding, 0, verticalPadding)
            val touchFeedback = rippleCompat(ColorStateList.valueOf(Glass.current.ripple),
                ColorDrawable(Color.TRANSPARENT), ColorDrawable(Color.WHITE))
            setBackgroundCompat(touchFeedback)
            isClickable = true
            isFocusable = true
            contentDescription = title
        }
        // The whole row is clickable.
        row.setOnClickListener { onClick() }
        val labelView = label(title, 17, Glass.current.text, true)
        row.addView(labelView, LinearLayout.LayoutParams(0, -2, 1.0f))
        val valueView = label(valueText, 15, Glass.current.accent, false)
        // The value hugs the end edge.
        valueView.gravity = Gravity.END or Gravity.CENTER_VERTICAL
        valueView.maxLines = 2
        valueView.ellipsize = TextUtils.TruncateAt.END
        val chevron = label("›", 22, Glass.current.muted, false)
        // The value box is built with the label and the chevron and holds the value text.
        val rowValue = RowValueBox(this, labelView, chevron, dpToPx(10))
        rowValue.addView(valueView, FrameLayout.LayoutParams(-2, -2, Gravity.END or Gravity.CENTER_VERTICAL))
        val rowLp = LinearLayout.LayoutParams(-2, -2)
        rowLp.setMarginStartCompat(dpToPx(12))
        row.addView(rowValue, rowLp)
        val arrowLp = LinearLayout.LayoutParams(-2, -2)
        arrowLp.setMarginStartCompat(dpToPx(10))
        row.addView(chevron, arrowLp)
        layout.addView(row)
        // The value view is returned so callers can update it after a choice.
        return valueView
    }

    fun vendorBluetoothOnly(): Boolean {
        val adapter: BluetoothAdapter? = runCatching { bluetoothAdapterCompat(this) }.getOrNull()
        // Vendor-only means the route for this adapter, even a null one, is GUIDE_TO_USB.
        return BluetoothRoute.of(this, adapter) == BluetoothRoute.GUIDE_TO_USB
    }

    fun volumeKeyWarning(layout: LinearLayout, channel: Int) {
        // The voice-call and music streams show no warning.
        if (channel == AudioManager.STREAM_VOICE_CALL || channel == AudioManager.STREAM_MUSIC) return
        val warning = getString(R.string.volume_keys_cannot_reach)
        layout.addView(label(warning, 13, Glass.current.warning, false).apply {
            setPadding(0, 0, 0, dpToPx(8))
        })
    }

    fun wheelTabIndex(): Int {
        // Builds the settings sections into a throwaway sink to learn the wheel section's
        // position; −1 when it is absent.
        val layout = column()
        val sections = ArrayList<SectionSpec>()
        sectionSink = sections
        try {
            settings(layout)
        } finally {
            sectionSink = null
        }
        var index = 0
        for (section in sections) {
            if (section.title == getString(R.string.wheel_keys_title)) {
                return index
            }
            index++
        }
        return -1
    }

    fun wirelessIdleHint(): String {
        // Checks run in order: setup error, USB Bluetooth route, vendor-only, remembered phone,
        // unpaired.
        if (setupError != null) {
            return getString(R.string.setup_needs_attention)
        }
        if (usbBtAtRender) {
            // Count the stored link keys that still decode.
            val linkKeys = runCatching {
                (applicationContext ?: this).getSharedPreferences("free_auto_usb_bt_link_keys", Context.MODE_PRIVATE).all.values
                    .count { PreferencesLinkKeyStore.decode(it as? String) != null }
            }.getOrDefault(0)
            // A decodable link key means the USB receiver is ready; otherwise the hint asks to
            // pair it by name.
            return if (linkKeys > 0) {
                getString(R.string.usb_bt_tile_ready)
            } else {
                getString(R.string.usb_bt_tile_pair, UsbBtSettings.name(this))
            }
        }
        if (vendorAtRender) {
            return getString(R.string.vendor_bluetooth_tile_hint)
        }
        if (rememberedWirelessIphone()) {
            val prefix = getString(R.string.status_ready_for_prefix)
            val phoneName = getSharedPreferences("diplay", Context.MODE_PRIVATE).getString("phone_name", null)
            // The saved name, or "Your iPhone" when none is stored.
            return prefix + (phoneName ?: "Your iPhone")
        }
        return getString(R.string.tile_wireless_unpaired)
    }

    override fun startActivityForResult(intent: Intent, requestCode: Int) {
        // The two-argument overload marks its starts the same way.
        startingOwnActivity = true
        HostLaunch.pageStarted(intent, packageName)
        super.startActivityForResult(intent, requestCode)
    }

    // The result launchers' callbacks; their bodies are the DiPlayActivityResultCallback ids.
    private fun onNotificationPermissionResult(granted: Boolean) = DiPlayActivityResultCallback(0, this).onActivityResult(granted)
    /**
     * Each result is routed to DiPlayActivityResultCallback under its own id.
     */
    private fun onBrandLogoPicked(result: ActivityResult) = DiPlayActivityResultCallback(1, this).onActivityResult(result)
    private fun onBluetoothPermissionResult(granted: Boolean) = DiPlayActivityResultCallback(2, this).onActivityResult(granted)
    private fun onLocationPermissionResult(grants: Map<String, Boolean>) = DiPlayActivityResultCallback(3, this).onActivityResult(grants)
    private fun onExportTarget(uri: Uri?) = DiPlayActivityResultCallback(4, this).onActivityResult(uri)
    private fun onHostPermissionsResult(grants: Map<String, Boolean>) = DiPlayActivityResultCallback(5, this).onActivityResult(grants)
    private fun onHostSheetResult(result: ActivityResult) = DiPlayActivityResultCallback(6, this).onActivityResult(result)
    private fun onStartupPermissionsResult(grants: Map<String, Boolean>) = DiPlayActivityResultCallback(7, this).onActivityResult(grants)
    private fun onIconImageCropped(result: ActivityResult) = DiPlayActivityResultCallback(8, this).onActivityResult(result)
    private fun onEnableBluetoothResult(result: ActivityResult) = DiPlayActivityResultCallback(9, this).onActivityResult(result)
    private fun onIconImagePicked(uri: Uri?) = DiPlayActivityResultCallback(10, this).onActivityResult(uri)

    // The settings sections, the connection page and the about page; their bodies are the card
    // builders.
    fun connectionSettings(layout: LinearLayout) { DiPlayCardBuilder(this, 1)(layout) }
    /**
     * Each section body is built by DiPlayCardBuilder under its own id.
     */
    fun bluetoothSettings(layout: LinearLayout) { DiPlayCardBuilder(this, 5)(layout) }
    fun appearanceSettings(layout: LinearLayout) { DiPlayCardBuilder(this, 6)(layout) }
    fun carIdentitySettings(layout: LinearLayout) { DiPlayCardBuilder(this, 7)(layout) }
    fun displaySettings(layout: LinearLayout) { DiPlayCardBuilder(this, 8)(layout) }
    fun audioSettings(layout: LinearLayout) { DiPlayCardBuilder(this, 9)(layout) }
    fun wheelKeySettings(layout: LinearLayout) { DiPlayCardBuilder(this, 10)(layout) }
    fun locationSettings(layout: LinearLayout) { DiPlayCardBuilder(this, 11)(layout) }
    fun clusterSettings(layout: LinearLayout) { DiPlayCardBuilder(this, 12)(layout) }
    /**
     * The "cluster" tag lets cardFor and redraw find this card again.
     */
    fun bydNavigationSettings(layout: LinearLayout) { layout.tag = "cluster"; DiPlayCardBuilder(this, 13)(layout) }
    fun updateSettings(layout: LinearLayout) { DiPlayCardBuilder(this, 2)(layout) }
    fun helpSettings(layout: LinearLayout) { DiPlayCardBuilder(this, 3)(layout) }
    fun aboutSettings(layout: LinearLayout) { DiPlayCardBuilder(this, 4)(layout) }
    /**
     * The connection and about pages build through DiPlayActivityCallback ids 0 and 4.
     */
    fun LinearLayout.connection() { DiPlayActivityCallback(this@DiPlayActivity, 0)(this) }
    fun LinearLayout.about() { DiPlayActivityCallback(this@DiPlayActivity, 4)(this) }

    /** The settings card on screen built under [key] ("cluster": the HUD and cluster card), or null. */
    fun cardFor(key: String): LinearLayout? = window.decorView.findViewWithTag(key)

    /** Builds the body of [card] again below its header, so options that follow a new choice show at once. */
    fun redraw(key: String, card: LinearLayout) {
        // Keeps child 0, the header, and removes the rest.
        card.removeViews(1, card.childCount - 1)
        // Only the "cluster" key rebuilds a body; any other key leaves the card empty below its
        // header.
        when (key) { "cluster" -> bydNavigationSettings(card) }
    }

    /** Looks again for the HUD outputs and cluster services, which decide the cards shown. */
    fun detectAfterFeatureChange() = render()

    /** The one-time ADB setup of Usage Access for the automatic cluster map, unless [skipPermissionRequest]. */
    fun detectHeadUnit(skipPermissionRequest: Boolean) {
        // The setup runs through DiPlayActivityLambda12 with id 1 unless skipped.
        if (!skipPermissionRequest) DiPlayActivityLambda12(this, 1)()
    }

    /** "Apply and reconnect" of the HUD card; the reconnect offer tells when it applies later. */
    fun applyHudAndReconnect() = applyAndReconnect("HUD and cluster")

    /**
     * Same truncating conversion as dp.
     */
    fun dpToPx(v: Int): Int = dp(v)
    @JvmName("dpToPxOf")
    fun Int.dpToPx(): Int = dp(this)

    /** Asks for USB permission for the Bluetooth receiver [device]; the screen redraws with the answer. */
    fun requestUsb(device: UsbDevice) {
        // The screen comes forward first so the system's permission dialog can show.
        bringToFrontForDialog("USB permission for the Bluetooth receiver")
        // The handler is set before the request so the answer re-renders.
        UsbBtSession.permissionResult = { render() }
        UsbBtSession.requestPermission(this, device)
        // The default-hint toast appears once per install.
        showDongleDefaultHintOnce()
    }

    /** An update was installed over the running app: offer to restart it so the new version runs. */
    fun showRestartAfterUpdate() {
        // A finishing screen does not offer the restart.
        if (isFinishing) return
        tallButtons(Appearance.dialog(this).setTitle(getString(R.string.update_installed))
            .setPositiveButton(getString(R.string.bt273_restart)) { _, _ ->
                startActivity(Intent.makeRestartActivityTask(componentName))
                // The process exits after starting a fresh task, so the new code is loaded on the
                // next start.
                Runtime.getRuntime().exit(0)
            }
            .setNegativeButton(getString(R.string.later), null).show())
    }

    /** The libraries this app bundles, with their licences (About page). */
    fun openSourceCreditsText(): String = listOf(
        "AndroidX (Activity, Core, Lifecycle) — Apache License 2.0",
        "Kotlin standard library — Apache License 2.0",
        "ZXing — Apache License 2.0",
        "Concentus (Opus codec) — BSD 3-Clause License",
    ).joinToString("\n")

    /** A yes/no dialog: [onConfirm] runs when the [confirmRes] button is pressed. */
    fun showConfirm(titleRes: Int, messageRes: Int, confirmRes: Int, onConfirm: () -> Unit) {
        // The dialog's buttons are made 56 dp tall.
        tallButtons(Appearance.dialog(this).setTitle(getString(titleRes)).setMessage(getString(messageRes))
            .setPositiveButton(getString(confirmRes)) { _, _ -> onConfirm() }
            .setNegativeButton(getString(R.string.cancel), null).show())
    }

    /**
     * A single-choice dialog with a description under each label; [onPick] gets the saved index.
     * With [reapply] false, saving the option already selected does nothing.
     */
    fun showChoice(title: String, labels: List<String>, selected: Int, descriptions: List<String>, reapply: Boolean, onPick: (Int) -> Unit) =
        ChoiceDialog.show(this, title, labels.mapIndexed { i, label -> ChoiceOption(label, descriptions.getOrElse(i) { "" }, true) },
            selected, getString(R.string.save), getString(R.string.cancel)) { if (it != selected || reapply) onPick(it) }

    /** Offers the USB Bluetooth receiver as the default (body: DiPlayActivityLambda6 id 4). */
    fun offerUsbDefault() = DiPlayActivityLambda6(this, 4).run()

    /** The USB Bluetooth receiver changed its discoverable state: show it on the status row. */
    fun onUsbBtDiscoverable() = runOnUiThread { if (!isFinishing) refreshStatus() }

    /** A running connection asks home to act: back to CarPlay once its picture shows, or the steps when it is stuck. */
    fun onCarPlayAttention(reason: CarPlayAttention.Reason) {
        // A finishing or destroyed screen ignores the request.
        if (isFinishing || isDestroyedCompat()) return
        when (reason) {
            CarPlayAttention.Reason.PICTURE_SHOWN -> reopenToCarPlay(false, false)
            // A stuck connection brings home forward and refreshes the row and steps.
            CarPlayAttention.Reason.STUCK -> {
                bringToFrontForDialog("CarPlay connection stuck")
                refreshStatus()
            }
        }
    }

    /**
     * Starts the connection once every check in [connect] passed: stores the transport that the
     * CarPlay screen runs, marks the attempt as connecting, and opens the CarPlay screen, which
     * starts the session.
     */
    fun connectAttempt(wireless: Boolean, automatic: Boolean): () -> Unit = {
        getSharedPreferences("xcertplay_airplay", Context.MODE_PRIVATE).edit().putBoolean("wireless_enabled", wireless).apply()
        HostLaunch.userStopped = false
        ConnectionProgress.set(ConnectionProgress.State(phase = ConnectionProgress.Phase.CONNECTING, wireless = wireless,
            startedAt = ConnectionProgress.clock(), automatic = automatic))
        openProjection(false)
    }

    /** Connects again once the car's Bluetooth came on. */
    fun retryConnect(automatic: Boolean): () -> Unit = { connect(true, automatic) }

    /** The last look at the adapter once the wait is over (body: DiPlayActivityLambda54 id 2). */
    fun adapterCheck(adapter: BluetoothAdapter, automatic: Boolean): () -> Any? = DiPlayActivityLambda54(this, 2, adapter)

    /** Checks the adapter every 500 ms after an enable request: on runs [retry]; still off after 10 s runs [recheck]. */
    fun postDelayedCheck(adapter: BluetoothAdapter, retry: () -> Unit, requestedAt: Long, recheck: () -> Any?): Runnable =
        object : Runnable {
            // Example: an adapter that comes on at 1.7 s is seen by the check at 2.0 s and the
            // connect retries; one still off 10 s after the request goes to recheck; a finishing
            // screen stops polling.
            override fun run() {
                when {
                    isFinishing || isDestroyedCompat() -> Unit
                    runCatching { adapter.isEnabled }.getOrDefault(false) -> retry()
                    SystemClock.uptimeMillis() - requestedAt < 10_000L -> handler.postDelayed(this, 500L)
                    else -> recheck()
                }
            }
        }

    /** The person chose this iPhone (paired now or before): remember it and connect to it wirelessly. */
    fun savePhoneAndPair(address: String, name: String?) {
        // A blank or missing name is saved as "iPhone".
        val shown = name?.takeIf { it.isNotBlank() } ?: "iPhone"
        getSharedPreferences("diplay", Context.MODE_PRIVATE).edit().putString("phone_address", address).putString("phone_name", shown).apply()
        pendingWireless = false
        // The transport is set to wireless before connecting.
        getSharedPreferences("xcertplay_airplay", Context.MODE_PRIVATE).edit().putBoolean("wireless_enabled", true).apply()
        render()
        toast(getString(R.string.pair_done_connecting, shown))
        connect(true, false)
    }

    /** Continues the step the person left for in system settings, now that it is done. */
    fun returnToStep(step: ReturnStep) {
        // Each step continues where the person left: the hotspot reconnects, pairing or permission
        // goes back to choosePhone, and location turns reporting on and offers a reconnect.
        when (step) {
            ReturnStep.HOTSPOT -> connect(true, false)
            ReturnStep.PAIR_IPHONE, ReturnStep.BLUETOOTH_PERMISSION -> choosePhone()
            ReturnStep.LOCATION -> {
                getSharedPreferences("xcertplay_airplay", Context.MODE_PRIVATE).edit().putBoolean("location_reporting_enabled", true).apply()
                render()
                offerReconnect("location reporting")
            }
        }
    }

    /** Opens the car's hotspot settings and re-checks the hotspot on return. */
    fun openCarHotspotSettings() {
        // Unlike openSystemFor, the step stays set even when no settings page opens.
        pendingReturnStep = ReturnStep.HOTSPOT
        openCarWifiSettings()
    }

    /** Lets this app install packages: the per-app switch from Android 8, the security page before. */
    fun openUnknownSourcesSettings() = openSystem(
        if (RealApi.SDK_INT >= 26) Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, Uri.parse("package:$packageName"))
        else Intent(Settings.ACTION_SECURITY_SETTINGS)
    )

    /** Saves the app language ([tag] null follows the system) and rebuilds the screen in it. */
    fun setAppLanguage(tag: String?) {
        // A null tag is stored as "system", which follows the device language.
        AppLocale.save(this, tag ?: "system")
        // recreate is posted 80 ms later on the decor view.
        window.decorView.postDelayed({ recreate() }, 80)
    }

    /**
     * Verifies the downloaded APK (called off the main thread) and hands the verdict to the UI
     * thread. While CarPlay runs and the person did not confirm, a good update is kept for the
     * next start instead of installed.
     */
    fun verifyDownloadedUpdate(apk: File, checked: UpdateChecker.Outcome.Available, confirmed: Boolean, progress: TextView) {
        // Runs on the verification worker thread.
        val verdict = ApkInstaller.verify(applicationContext, apk, checked)
        // The keep flag is true when the person did not confirm and a session runs; the UI-thread
        // runnable then keeps the update instead of installing it.
        runOnUiThread(DiPlayUpdateResultRunnable(this, checked, apk, verdict, !confirmed && CarPlayBackgroundSession.hasSession(), progress))
    }
}
