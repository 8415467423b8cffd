package com.evvelin.xcertplay

import android.app.AlertDialog
import android.app.Dialog
import android.content.BroadcastReceiver
import android.content.ClipData
import android.content.Context
import android.content.Intent
import android.hardware.usb.UsbManager
import android.net.Uri
import android.os.Handler
import android.os.Looper
import android.text.InputType
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.EditorInfo
import android.view.inputmethod.InputMethodManager
import android.widget.Button
import android.widget.CheckBox
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import androidx.activity.ComponentActivity
import androidx.activity.`ComponentActivity$5`
import androidx.activity.result.contract.ActivityResultContracts
import androidx.core.view.MenuHostHelper
import com.qipay.R
import com.evvelin.xcertplay.compat.RealApi
import com.evvelin.xcertplay.compat.systemService
import com.evvelin.xcertplay.orchestration.WirelessHotspotMode
import com.evvelin.xcertplay.update.UpdateChecker
import java.io.File
import java.lang.ref.WeakReference
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.WeakHashMap
import org.bouncycastle.math.ec.`WNafUtil$3`

class DiPlayActivity : ComponentActivity() {
    var adbCheckGeneration = 0
    var adbStatus: TextView? = null
    var autoReturnLabel: TextView? = null
    var autoStartWaiting = false
    var backPressSeen = false
    var behindWaits = 0
    var bluetoothOffSaid = false
    var bondWatcher: BroadcastReceiver? = null
    var connectAfterWriteSettings = false
    var connectButton: FitText? = null
    var exportButton: Button? = null
    var exportInProgress = false
    var firstRunNoticeDialog: Dialog? = null
    var homeRow: ConnectionStatusRow? = null
    var homeStepsScroll: ScrollView? = null
    var hostConsentDone: Runnable? = null
    var lastPairedAddress: String? = null
    var lastPairedAt = 0L
    var lastUi: `WNafUtil$3`? = null
    var notAReopen = false
    var pairing: IphonePairing? = null
    var pendingAutoConnect: Boolean? = null
    var pendingAutoConnectAtBoot = false
    var pendingCarHotspotSetup = false
    var pendingReconnectReason: String? = null
    var pendingWireless = false
    var quickSwitchConnect = false
    var railWidthPx = 0
    var receiverMissingSaid = false
    var reconnectOffer: AlertDialog? = null
    var renderedDark: Boolean? = null
    var restoredFromState = false
    var rotationDialog: AlertDialog? = null
    var scrollY = 0
    var scrolled: ScrollView? = null
    var sectionSink: ArrayList<Any>? = null
    var settingsNavScroll = 0
    var settingsTab = 0
    var setupError: String? = null
    var startingOwnActivity = false
    var startupHeldByNotice = false
    var startupPermissionStep = 0
    var status: FitText? = null
    var stepsFocus: LinearLayout? = null
    var stepsList: LinearLayout? = null
    var stepsListInline = false
    var stepsShown: Pair<*, *>? = null
    var switchingHotspotOn = false
    var systemShortcutsOpen = false
    var updateContinueButton: Button? = null
    var updateProgressDialog: AlertDialog? = null
    var updateStatusView: TextView? = null
    var usbBtAtRender = false
    var usbSelfTestButton: WrapRow? = null
    var vendorAtRender = false
    var wheelFlash: WheelFlash? = null
    var wheelFlashRow: WrapRow? = null
    var wheelWizardOffered = false
    var wifiCard: WifiJoinCard? = null
    var wifiCardPasswordShown = false
    var wiredButton: FitText? = null
    var wiredStatus: FitText? = null
    var writeSettingsHint = false

    /**
     * Runnables posted here run on the UI thread, so they may touch views directly.
     */
    val handler = Handler(Looper.getMainLooper())
    /**
     * The screen shown now. It starts at home, and backStack holds the pages to return to.
     */
    var page = "home"
    val backStack = ArrayList<String>()
    var initialLaunch = true
    var notificationTransport = true

    /**
     * Result launchers are registered in field initializers because registerForActivityResult must
     * run before the activity reaches STARTED. Registering later from a click handler would throw.
     */
    val notificationPermission = registerForActivityResult(ActivityResultContracts.GetContent(3)) {
        onNotificationPermissionResult(it)
    }

    val tick = `ComponentActivity$5`(this, 1)

    val bluetoothPermission = registerForActivityResult(ActivityResultContracts.GetContent(3)) {
        onBluetoothPermissionResult(it)
    }

    val locationPermission = registerForActivityResult(ActivityResultContracts.GetContent(2)) {
        onLocationPermissionResult(it)
    }

    val returnResume = MenuHostHelper(11, false)

    val export = registerForActivityResult(ActivityResultContracts.GetContent(1)) {
        onExportTarget(it)
    }

    val hostPermissions = registerForActivityResult(ActivityResultContracts.GetContent(2)) {
        onHostPermissionsResult(it)
    }

    val hostSheet = registerForActivityResult(ActivityResultContracts.GetContent(4)) {
        onHostSheetResult(it)
    }

    val afterHomeIsBack = ArrayList<Any>()

    val startupPermissions = registerForActivityResult(ActivityResultContracts.GetContent(2)) {
        onStartupPermissionsResult(it)
    }

    val enableBluetooth = registerForActivityResult(ActivityResultContracts.GetContent(4)) {
        onEnableBluetoothResult(it)
    }

    val iconImagePicker = registerForActivityResult(ActivityResultContracts.GetContent(0)) {
        onIconImagePicked(it)
    }

    val iconImageCrop = registerForActivityResult(ActivityResultContracts.GetContent(4)) {
        onIconImageCropped(it)
    }

    val brandLogoPicker = registerForActivityResult(ActivityResultContracts.GetContent(4)) {
        onBrandLogoPicked(it)
    }

    var languagePreferenceAtCreate = "system"
    var stoppedNow = true
    val usbDefaultOffer = Runnable { offerUsbDefault() }
    val usbBtDiscoverableListener = Runnable { onUsbBtDiscoverable() }
    var autoReturnState: AutoReturnToCarPlay.State = AutoReturnToCarPlay.State.Off
    val carPlayAttention = Runnable { onCarPlayAttention() }
    var scrollKey = ""
    val settingsKit = object : SettingsKit {}

    // The enabled state last painted on each button, so unchanged cards skip the restyle.
    val appliedEnabled = WeakHashMap<View, Boolean>()

    companion object {
        // Companion state is shared by every instance of this screen. @Volatile makes a write from
        // one thread visible to the others right away.
        @Volatile
        var keptUpdate: KeptUpdate? = null

        @Volatile
        var pendingUpdate: Pair<*, *>? = null

        // Held weakly so a destroyed screen is never kept alive by this static field.
        @Volatile
        var resumedScreen: WeakReference<DiPlayActivity>? = null

        @Volatile
        var startupInstallChecked = false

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

        fun hideKeyboardAskWifi(field: EditText, activity: DiPlayActivity) {
            // windowToken is null once the field is detached, and then there is no keyboard to
            // hide.
            field.windowToken?.let {
                (activity.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager).hideSoftInputFromWindow(it, 0)
            }
            field.clearFocus()
        }

        fun hideKeyboardHotspot(hotspotSsid: EditText, hotspotPass: EditText, activity: DiPlayActivity) {
            // Whichever field is still attached gives the token. Both are cleared afterwards, so
            // neither keeps focus or pulls the keyboard back up.
            val view = hotspotSsid.windowToken ?: hotspotPass.windowToken
            (activity.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager).hideSoftInputFromWindow(view, 0)
            hotspotPass.clearFocus()
            hotspotSsid.clearFocus()
        }

        fun isDongleAttach(intent: Intent?): Boolean =
            intent?.action == UsbManager.ACTION_USB_DEVICE_ATTACHED

        fun reportFileName(): String =
            "RenbeDor-${SimpleDateFormat("yyyyMMdd-HHmmss-SSS", Locale.US).format(Date())}.txt"
    }

    fun choice(
        layout: LinearLayout,
        title: String,
        options: List<String>,
        selected: Int,
        reapply: Boolean = true,
        hints: List<String> = emptyList(),
        apply: (Int) -> Unit,
    ) {
        // Tracks the latest pick, so reopening the dialog preselects it rather than the initial
        // index.
        var current = selected
        var row: TextView? = null
        // row is assigned only after valueRow returns. The click lambda reads it later, which is
        // why it is a nullable var.
        row = valueRow(layout, title, options[selected]) {
            val items = options.mapIndexed { i, option ->
                hints.getOrNull(i)?.takeIf { it.isNotEmpty() }?.let { "$option\n$it" } ?: option
            }.toTypedArray()
            val dialog = Appearance.dialog(this)
                .setTitle(title)
                .setSingleChoiceItems(items, current) { picker, which ->
                    picker.dismiss()
                    // With reapply false, picking the option already selected only closes the
                    // dialog. With reapply true, apply runs again for the same index.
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
        progress.text = getString(R.string.update_verifying)
        // A daemon thread does not hold the process open if the app exits mid-verify. The
        // verifying text is set first, on the caller's thread.
        Thread({
            verifyDownloadedUpdate(apk, checked, confirmed, progress)
        }, "update-verify").apply {
            isDaemon = true
            start()
        }
    }

    fun actionRow(layout: LinearLayout, title: String, detail: CharSequence, actions: List<View>, indented: Boolean): WrapRow {
        divider(layout)
        val text = column()
        // The 28dp start padding sets the text under its parent row. Only the text column is
        // indented, not the buttons.
        if (indented) {
            text.setPadding(dp(28), 0, 0, 0)
        }
        text.addView(label(title, 17, Glass.current.text, true))
        // An empty detail adds no view, so the title sits alone without an empty 4dp gap below it.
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
            // Only the gaps between buttons get the 8dp margin, so the first button lines up with
            // the row start.
            if (i > 0) {
                params.setMarginStartCompat(dp(8))
            }
            buttons.addView(view, params)
        }
        // WrapRow is given a 12dp gap and the text at full width. The buttons follow the text in
        // the same WrapRow, and 56dp is the least height the row takes.
        val wrap = WrapRow(this, dp(12))
        wrap.minimumHeight = dp(56)
        wrap.setPadding(0, dp(8), 0, dp(8))
        wrap.addView(text, ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT))
        wrap.addView(buttons, ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT))
        layout.addView(wrap, LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT))
        return wrap
    }

    // 0x5ac is Apple's USB vendor id; null when the device list can't be read.
    fun appleDeviceOnUsb(): Boolean? = runCatching {
        systemService(UsbManager::class.java)?.deviceList?.values?.map { it.vendorId }?.any { it == 0x5ac }
    }.getOrNull()

    fun applyAndReconnect(reason: String) {
        // While a background session is live, the user is asked before reconnecting instead of
        // having it torn down at once.
        if (CarPlayBackgroundSession.hasSession()) {
            offerReconnect(reason)
            return
        }
        // wireless_enabled defaults to true when it was never saved.
        connect(getSharedPreferences("xcertplay_airplay", Context.MODE_PRIVATE).getBoolean("wireless_enabled", true), false)
    }

    fun applyCard(card: ConnectionUi.Card, hint: FitText?, button: FitText?, hintOverride: String?) {
        if (hint != null) {
            val text = hintOverride ?: card.hint
            // The text is only reassigned when it differs, so repeated renders with the same card
            // leave the view untouched.
            if (hint.text.toString() != text) {
                hint.text = text
            }
            // The hint colour is set on every call, whether or not the text changed.
            hint.setTextColor(if (card.warn) Glass.current.warning else Glass.current.muted)
        }
        if (button != null) {
            if (button.text.toString() != card.label) {
                button.text = card.label
            }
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
        getSharedPreferences("xcertplay_airplay", Context.MODE_PRIVATE).edit()
            .putString("wireless_hotspot_mode", saved.name).apply()
        render()
        toast(getString(R.string.saved_for_your_next_connection))
    }

    fun askExternalWifiPassword(ssid: String) {
        val layout = column()
        layout.setPadding(dp(24), dp(12), dp(24), dp(12))
        layout.addView(label(getString(R.string.ext_wifi_current_network, ssid), 16, Glass.current.text, false))
        val note = label(getString(R.string.ext_wifi_enter_password_hint_note), 15, Glass.current.muted, false)
        note.setPadding(0, dp(6), 0, dp(6))
        layout.addView(note)
        val password = EditText(this)
        password.hint = getString(R.string.ext_wifi_password_hint)
        // Passwords are kept per SSID. A stored empty string is shown as an empty field, the same
        // as none saved.
        val saved = getSharedPreferences("xcertplay_external_wifi", Context.MODE_PRIVATE).getString(ssid, null)
        password.setText(saved?.takeIf { it.isNotEmpty() } ?: "")
        password.setSingleLine()
        password.inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_PASSWORD
        // NO_EXTRACT_UI keeps the keyboard from taking over the whole screen in landscape, so the
        // dialog stays visible.
        password.imeOptions = EditorInfo.IME_FLAG_NO_EXTRACT_UI or EditorInfo.IME_ACTION_DONE
        password.setOnEditorActionListener { _, actionId, _ ->
            if (actionId == EditorInfo.IME_ACTION_DONE) {
                hideKeyboardAskWifi(password, this)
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
        val error = label("", 14, Glass.current.warning, false)
        layout.addView(error)
        val scroll = ScrollView(this)
        scroll.addView(layout)
        val dialog = Appearance.dialog(this)
            .setTitle(getString(R.string.ext_wifi_password_title))
            .setView(scroll)
            .setPositiveButton(getString(R.string.save), null)
            .setNegativeButton(getString(R.string.cancel)) { _, _ -> hideKeyboardAskWifi(password, this) }
            .create()
        dialog.setOnShowListener {
            dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener {
                // Saving overwrites any earlier password for this SSID, and an empty field is
                // stored as an empty string.
                getSharedPreferences("xcertplay_external_wifi", Context.MODE_PRIVATE).edit()
                    .putString(ssid, password.text.toString()).apply()
                hideKeyboardAskWifi(password, this)
                dialog.dismiss()
            }
        }
        dialog.show()
        Appearance.followAppDirection(dialog)
    }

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

    override fun attachBaseContext(newBase: Context) {
        // The wrapped context is handed to super, so this activity's base context is the
        // CarDisplay-wrapped one and not newBase itself.
        super.attachBaseContext(CarDisplay.wrap(newBase))
    }
}
