package com.evvelin.xcertplay

import android.bluetooth.BluetoothDevice
import android.content.Intent
import android.content.res.ColorStateList
import android.graphics.Typeface
import android.net.Uri
import android.provider.Settings
import android.text.TextUtils
import android.util.Log
import android.view.Gravity
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.ScrollView
import androidx.activity.ComponentActivity
import androidx.core.view.MenuHostHelper
import androidx.core.view.ViewCompat
import com.renbedor.v11.Home
import com.qipay.R
import com.evvelin.xcertplay.compat.bluetoothAdapterCompat
import com.evvelin.xcertplay.orchestration.WirelessLinkMemory
import com.evvelin.xcertplay.usbbt.UsbBtSession
import com.evvelin.xcertplay.usbbt.UsbBtSettings
import org.bouncycastle.math.ec.`WNafUtil$3`

class DiPlayActivity : ComponentActivity() {

    var page = "home"

    /** Holds the step to re-check when the user comes back from a system settings page. */
    val returnResume: MenuHostHelper
    var connectButton: FitText? = null
    var wiredButton: FitText? = null
    var status: FitText? = null
    var wiredStatus: FitText? = null
    var homeRow: ConnectionStatusRow? = null
    var homeStepsScroll: ScrollView? = null
    var stepsList: LinearLayout? = null
    /** The phase and wireless flag the steps page was last rendered for. */
    var stepsShown: Pair<ConnectionProgress.Phase, Boolean>? = null
    var stepsListInline = false

    var wifiCard: WifiJoinCard? = null
    /** Px width of the side-tab rail, 0 when there is none. */
    var railWidthPx = 0

    /** The missing-receiver toast was already shown once. */
    var receiverMissingSaid = false
    /** The last computed wireless card, wired card, status row and phase. */
    var lastUi: `WNafUtil$3`? = null

    /** Open a system Settings page inside [SystemPageActivity], logging what resolved and whether it opened. */
    fun openSettingsPage(page: SystemSettingsShortcuts.Page) {
        val resolved = SunTimes.resolve(this, page)
        // A null result gets a different toast for the main Settings page than for a specific
        // page.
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
        // A missing activity or a refused launch is caught and logged instead of crashing.
        val opened = runCatching {
            startActivity(Intent(this, SystemPageActivity::class.java)
                .putExtra("com.evvelin.xcertplay.extra.SYSTEM_PAGE", resolved.sessionID as Intent)
                .addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION))
        }
        Log.i(
            "xcertplay-boot",
            "system settings $page: ${resolved.sessionParameters} opened=${opened.isSuccess}" +
                (opened.exceptionOrNull()?.let { " (${it.javaClass.simpleName})" }.orEmpty())
        )
        // The failure toast takes precedence; a page flagged resumable that did open gets its own
        // hint.
        when {
            opened.isFailure -> toast(getString(R.string.open_this_setting_from_your_car_s_settings_app))
            resolved.resumable -> toast(getString(R.string.tether_page_crashes_wifi_instead))
        }
    }

    /** Open an intent, toasting on failure. */
    fun openSystem(intent: Intent) {
        runCatching { startActivity(intent) }
            .onFailure { toast(getString(R.string.open_this_setting_from_your_car_s_settings_app)) }
    }

    /** Launch a system settings intent, remembering [step] so it can be re-checked on return. */
    fun openSystemFor(
        step: ReturnStep,
        intent: Intent,
    ) {
        // The step is stored before launching, so it can be re-checked on return.
        returnResume.mMenuProviders = step
        runCatching { startActivity(intent) }
            .onFailure {
                // The launch failed, so the step is cleared and no stale re-check happens on the
                // next resume.
                returnResume.mMenuProviders = null
                toast(getString(R.string.open_this_setting_from_your_car_s_settings_app))
            }
    }

    /** Pair through the external Bluetooth receiver: re-open its discoverable window if it runs, else connect. */
    fun pairOverDongle(source: String) {
        val name = UsbBtSettings.name(this)
        val running = UsbBtSession.isRunning()
        Log.i(
            "xcertplay-boot",
            "$source: external Bluetooth on with a receiver: the receiver's own pairing " +
                "(running=$running) (#286)"
        )
        toast(getString(R.string.usb_bt_ready, name))
        // The receiver calls run on their own thread, off the UI thread.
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
        // Null rather than an empty list, so callers can tell "cannot know" apart from "no
        // iPhones".
        if (vendorBluetoothOnly()) return null
        val bonded = runCatching {
            // Reading bonded devices can throw SecurityException without Bluetooth permission, and
            // that also yields null.
            bluetoothAdapterCompat()?.takeIf { it.isEnabled }?.bondedDevices?.toList()
        }.getOrNull() ?: return null
        val remembered = getSharedPreferences("diplay", 0).getString("phone_address", null)
        val addressOf: (BluetoothDevice) -> String? = { it.address }
        return bonded.filter { device ->
            val kind = IphonePairing.kind(device)
            // The remembered phone counts unless it is known not to be an iPhone.
            kind == IphonePairing.Kind.IPHONE ||
                (remembered != null && addressOf(device) == remembered && kind != IphonePairing.Kind.NOT_IPHONE)
        }.sortedBy { addressOf(it) != remembered }
    }

    /** A bonded iPhone, preferring one that is currently connected. */
    fun pairedIphone(): BluetoothDevice? {
        val adapter = bluetoothAdapterCompat()?.takeIf { it.isEnabled } ?: return null
        val iphones = runCatching {
            adapter.bondedDevices.filter { IphonePairing.kind(it) == IphonePairing.Kind.IPHONE }
        }.getOrDefault(emptyList())
        // isConnected is hidden API, so it is reached by reflection.
        val connected = iphones.firstOrNull { device ->
            runCatching {
                // invoke returns Any?, so it is compared with true. A reflection failure counts as
                // not connected.
                BluetoothDevice::class.java.getMethod("isConnected").invoke(device) == true
            }.getOrDefault(false)
        }
        // With none connected, the first bonded iPhone is used, or null if there are none.
        return connected ?: iphones.firstOrNull()
    }

    /** Explain a missing permission and offer the app's settings page. */
    fun permissionHelp(titleRes: String, body: String, step: ReturnStep) {
        Appearance.dialog(this).setTitle(titleRes).setMessage(body)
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
        val railWidthPx = this.railWidthPx
        // Rail px are turned into dp, plus a 16 dp gap. For example, 160 px at density 2 gives 80
        // + 16 = 96 dp.
        val railDp = if (railWidthPx == 0) 0
            else (railWidthPx / resources.displayMetrics.density).toInt() + 16
        var widthDp = resources.configuration.screenWidthDp - railDp
        // On car layouts pills sit in two columns, so the width is halved. For example, at 1280 dp
        // with no rail: (1280 - 58) / 2 - 72 = 539, which is capped to 260 dp.
        if (carLayout()) {
            widthDp -= 58
            widthDp /= 2
        } else {
            // On a 360 dp phone with no rail: 360 - 48 - 72 = 240 dp.
            widthDp -= 48
        }
        widthDp -= 72
        val params = LinearLayout.LayoutParams(
            dpToPx(minOf(260, widthDp)),
            dpToPx(if (compact) 46 else 54)
        )
        params.topMargin = dpToPx(if (compact) 10 else 14)
        return params
    }

    /** Rail outline chip running [onClick] when tapped. */
    fun railChip(label: String, description: String?, onClick: () -> Unit): FitText {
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
        val title = getString(R.string.bt283_not_plugged) + " (BT-01-NODONGLE)"
        if (quiet) {
            // The toast is shown once per activity instance, so repeated quiet checks stay silent.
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
        if (carLayout()) {
            // On car screens the dialog is 90% of the screen width, capped at 760 dp. For example,
            // 1920 px wide gives 1728 px when 760 dp is larger.
            dialog.window?.setLayout(
                minOf((resources.displayMetrics.widthPixels * 0.9f).toInt(), dpToPx(760)),
                ViewGroup.LayoutParams.WRAP_CONTENT
            )
        }
        Appearance.followAppDirection(dialog)
    }

    fun reconnectForClusterMap() {
        offerReconnect("cluster map")
    }

    /** Re-bind the status cards and steps to the current connection state, re-rendering when the layout no longer fits. */
    fun refreshStatus() {
        if (page != "steps-wl" && page != "steps-wd") {
            // The home views are not built yet, so there is nothing to bind.
            if (status == null && homeRow == null) return
            val input = connectionInput()
            val phase = QrBitmap.phase(input)
            val card = QrBitmap.card(this, input, phase, true)
            val wiredCard = QrBitmap.card(this, input, phase, false)
            var row = QrBitmap.row(this, input, phase)
            // Cached before the views are touched, so the last computed cards, row and phase are
            // kept even if binding fails.
            lastUi = `WNafUtil$3`(card, wiredCard, row, phase)
            applyCard(card, status, connectButton, null)
            // The wired card gets an extra line only while a wired attempt is in progress, meaning
            // not idle, connected or stuck.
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
                homeRow.isEnabled = true
                homeRow.bind(row)
                Home.afterStatusBind(this)
            }
            if (page == "home") {
                val compact = homeCompact()
                val built = homeStepsScroll != null || stepsList != null || wifiCard != null
                // The layout still fits when compactness matches whether compact parts exist and,
                // if compact, the expanded steps and Wi-Fi card match the shared state. Otherwise
                // render() rebuilds the page.
                val sameLayout = compact == built && (!compact ||
                    (ConnectionProgress.state.stepsExpanded == (stepsList != null) &&
                        ConnectionProgress.state.wifiCardShown == (wifiCard != null)))
                if (sameLayout) {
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
        // With nothing rendered yet there is no phase to compare, so the list is filled straight
        // away.
        if (shown != null) {
            val input = stepsUi(wireless)
            // A session that is running but not active never shows CONNECTED: a progress of
            // CONNECTED reads as RECONNECTING, and IDLE reads as CONNECTING.
            val phase = when {
                !input.sessionRunning -> ConnectionProgress.Phase.IDLE
                input.sessionActive -> ConnectionProgress.Phase.CONNECTED
                else -> when (val progressPhase = input.progress.phase) {
                    ConnectionProgress.Phase.CONNECTED -> ConnectionProgress.Phase.RECONNECTING
                    ConnectionProgress.Phase.IDLE -> ConnectionProgress.Phase.CONNECTING
                    else -> progressPhase
                }
            }
            // The steps page was built for a specific phase and wireless flag; when either has
            // changed, the whole page is rebuilt instead of refilled in place.
            if (shown != Pair(phase, wireless)) {
                render()
                return
            }
        }
        // Reached when nothing was shown yet or the phase is unchanged, so the list is refilled in
        // place.
        fillSteps(wireless, stepsListInline)
    }

    fun refuseUpdate(message: String) {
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
        // Without a remembered address there is no phone to keep.
        val address = getSharedPreferences("diplay", 0).getString("phone_address", null) ?: return false
        val bonded = runCatching {
            bluetoothAdapterCompat()?.takeIf { it.isEnabled }?.bondedDevices
        }.getOrNull()
        // An unreadable or empty bonded list keeps the remembered phone rather than dropping it.
        if (bonded.isNullOrEmpty()) return true
        return bonded.any {
            // A phone of unknown kind still counts. Only a known non-iPhone is rejected.
            it.address == address && IphonePairing.kind(it) != IphonePairing.Kind.NOT_IPHONE
        }
    }
}
