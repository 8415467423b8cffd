package com.evvelin.xcertplay

import android.app.Dialog
import android.graphics.Typeface
import android.net.Uri
import android.net.wifi.WifiConfiguration
import android.net.wifi.WifiManager
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.text.InputType
import android.util.Log
import android.view.KeyEvent
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.view.WindowManager
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import android.widget.Toast

import androidx.activity.ComponentActivity
import androidx.core.os.ConfigurationCompat
import androidx.core.util.ObjectsCompat
import com.renbedor.v11.ConnectionSettings
import com.qipay.R
import com.evvelin.xcertplay.airplay.WheelAction
import com.evvelin.xcertplay.compat.RealApi
import com.evvelin.xcertplay.network.RenbeDorHotspotName
import com.evvelin.xcertplay.usbbt.UsbBtReconnectMonitor
import com.evvelin.xcertplay.usbbt.UsbBtSession
import com.evvelin.xcertplay.usbbt.UsbBtSettings
import kotlin.UnsignedKt

class DiPlayActivity : ComponentActivity() {

    /** The container the connection steps list is built into. */
    var stepsList: LinearLayout? = null
    /** Whether the connection steps were last built inline rather than inside the card. */
    var stepsListInline = false
    /** Phase and wireless state the steps list was last built for. */
    var stepsShown: Pair<ConnectionProgress.Phase, Boolean>? = null
    /** The focus target built by the most recent [fillSteps]. */
    var stepsFocus: LinearLayout? = null
    var setupError: String? = null
    /** Vendor was selected when the UI was last built. */
    var vendorAtRender = false

    var exportButton: Button? = null
    var exportInProgress = false

    /**
     * Assemble the link's live state for the connection UI. Order decides which screen wins when
     * two would apply.
     */
    fun connectionInput(): ConnectionUi.Input {
        // A launch still connecting counts as running, so the session UI shows before the session
        // exists.
        val runningCp = CarPlayBackgroundSession.hasSession() || HostLaunch.connecting()
        // Drop a stale "stop" marker once the iPhone is gone from USB.
        if (ConnectionProgress.state.iphoneAfterCancel && appleDeviceOnUsb() == false) {
            ConnectionProgress.clearIphoneAfterCancel()
        }

        // While a session runs, the live wireless preference drives the step list.
        val liveWireless = getSharedPreferences("xcertplay_airplay", MODE_PRIVATE)
            .getBoolean("wireless_enabled", true)
        // A running session whose recorded wireless mode differs from the live preference gets a
        // fresh `State` built only from that preference. Progress recorded for the other mode is
        // not shown.
        val state = when {
            runningCp && ConnectionProgress.state.phase == ConnectionProgress.Phase.IDLE ->
                ConnectionProgress.state.copy(wireless = liveWireless)
            runningCp && ConnectionProgress.state.wireless != liveWireless ->
                ConnectionProgress.State(wireless = liveWireless)
            else -> ConnectionProgress.state
        }
        val active = runningCp && CarPlayBackgroundSession.active

        val ready = when {
            // A setup error is a cable-path problem; don't cover it with a wireless pairing prompt.
            setupError != null -> ConnectionUi.WirelessReady.OK
            // `&&` binds tighter than `||`, so `vendorAtRender` alone is enough to enter the
            // dongle branch. Otherwise the external transport must be on, and either a dongle is
            // present or no paired CarPlay iPhone exists.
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
                            !UsbBtSession.hasPermission(this, d) ->
                                ConnectionUi.WirelessReady.RECEIVER_NOT_ALLOWED
                            // Counts stored link keys that decode. Any failure reading the
                            // preferences counts as zero, which gives NOT_PAIRED.
                            runCatching {
                                (applicationContext ?: this)
                                    .getSharedPreferences("free_auto_usb_bt_link_keys", MODE_PRIVATE)
                                    .all.values.count { UnsignedKt.`decode$shared_release`(it as? String) != null }
                            }.getOrDefault(0) > 0 -> ConnectionUi.WirelessReady.OK
                            else -> ConnectionUi.WirelessReady.NOT_PAIRED
                        }
                    } ?: ConnectionUi.WirelessReady.NO_RECEIVER
            }
            // Without the dongle path, a remembered wireless iPhone or any paired CarPlay iPhone
            // counts as ready.
            rememberedWirelessIphone() || !pairedCarPlayIphones().isNullOrEmpty() ->
                ConnectionUi.WirelessReady.OK
            else -> ConnectionUi.WirelessReady.NOT_PAIRED
        }

        // Positional arguments; their order must match `ConnectionUi.Input`.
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
            if (event.action == KeyEvent.ACTION_DOWN && event.repeatCount == 0) {
                backPressSeen = true
            } else if (backPressSeen) {
                if (event.action == KeyEvent.ACTION_UP) backPressSeen = false
            } else {
                // A BACK whose key-down we never saw: swallow it.
                return true
            }
        }
        // Only the first key-down counts; auto-repeats are neither down nor up here.
        val down = event.action == KeyEvent.ACTION_DOWN && event.repeatCount == 0
        val up = event.action == KeyEvent.ACTION_UP
        // While a CarPlay session runs, wheel keys go to CarPlay first.
        if (CarPlayBackgroundSession.hasSession() &&
            CarPlayMediaKeys.onWheelKey(event.keyCode, down, up)) {
            return true
        }
        // MODE is consumed on both down and up but acts only on up, so one press opens the
        // projection once.
        if (CarPlayBackgroundSession.hasSession() &&
            ObjectsCompat.actionFor(event.keyCode) == WheelAction.MODE) {
            if (up) openProjection(false)
            return true
        }
        return super.dispatchKeyEvent(event)
    }

    /**
     * Truncates; for example, 16 dp at density 2.75 gives 44 px.
     */
    fun dp(v: Int): Int = (v * resources.displayMetrics.density).toInt()

    /** Adds a one-pixel divider line once the layout holds more than one child. */
    fun divider(parent: LinearLayout) {
        // With zero or one child nothing is added. Otherwise the 1 px line is appended after the
        // last child.
        if (parent.childCount <= 1) return
        parent.addView(View(this).apply {
            setBackgroundColor(Glass.current.divider)
        }, LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 1))
    }

    /** Lets the user edit the stored update base URL. */
    fun editUpdateSourceUrl() {
        val title = getString(R.string.update_source_url)
        // An unset URL is shown as an empty field.
        val current = getSharedPreferences("xcertplay_airplay", MODE_PRIVATE)
            .getString("update_base_url", null) ?: ""
        // The URL is stored trimmed; an empty entry is stored as "".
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
    fun endRotationTrial(choice: ScreenRotation.Choice, previous: ScreenRotation.Choice, keep: Boolean) {
        // A stale call whose trial has already ended or changed does nothing.
        if (ScreenRotation.trial != choice) return
        if (keep) {
            // `commit()` writes synchronously, so the kept choice is stored before the orientation
            // is applied again.
            getSharedPreferences("diplay", MODE_PRIVATE).edit().putString("screen_rotation", choice.key).commit()
        }
        ScreenRotation.trial = null
        val outcome = if (keep) "kept ${choice.key}" else "back to ${previous.key}"
        Log.i("xcertplay-boot", "screen rotation: $outcome")
        CarDisplay.landscapeOnPortraitPhone(this)
        if (!keep) {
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
            // The brief note is skipped while `announced` stays set. The log above is still
            // written every time.
            if (ConfigurationCompat.announced) return
            ConfigurationCompat.announced = true
            Toast.makeText(this, getString(R.string.car_bluetooth_wont_stay_on), Toast.LENGTH_LONG).show()
            return
        }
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
    fun exportDiagnostics(uri: Uri) {
        // One export at a time. The flag and button are not restored in this method.
        if (exportInProgress) return
        exportInProgress = true
        exportButton?.let {
            it.isEnabled = false
            it.text = getString(R.string.saving_report)
        }
        // The thread gets the application context, so it does not hold on to the activity.
        val appContext = applicationContext
        val fileName = reportFileName()
        Thread({ writeDiagnostics(appContext, uri, fileName) }, "diplay-export").start()
    }

    /** Whether the USB Bluetooth transport is on and has a controller to use. */
    fun externalBtOn(): Boolean = runCatching {
        val adapterPresent = usbBluetoothAdapterPresent()
        UsbBtSettings.enabled(this) &&
            (adapterPresent || UsbBtSettings.lastController(this) != null ||
                UsbBtSettings.forceClaimArmed(this))
    }.getOrDefault(false)

    /** Rebuilds the connection steps into [stepsList] and records what was shown. */
    fun fillSteps(wireless: Boolean, inline: Boolean) {
        val list = stepsList ?: return
        stepsListInline = inline
        val input = stepsUi(wireless)
        stepsFocus = QrBitmap.fill(this, list, input, wireless, !inline, { render() })
        // The shown phase comes from the session, not the raw progress. With no session it is
        // always IDLE. A running but inactive session that was CONNECTED reads as RECONNECTING,
        // and one still IDLE reads as CONNECTING.
        val phase = when {
            !input.sessionRunning -> ConnectionProgress.Phase.IDLE
            input.sessionActive -> ConnectionProgress.Phase.CONNECTED
            else -> when (val p = input.progress.phase) {
                ConnectionProgress.Phase.CONNECTED -> ConnectionProgress.Phase.RECONNECTING
                ConnectionProgress.Phase.IDLE -> ConnectionProgress.Phase.CONNECTING
                else -> p
            }
        }
        // The derived phase is recorded, not `input.progress.phase`.
        stepsShown = Pair(phase, wireless)
    }

    /** The first-run notice dialog while it is up. */
    var firstRunNoticeDialog: Dialog? = null

    /**
     * Shows the first-run notice if it is enabled and not yet acknowledged. Returns true while the
     * notice is pending; its button only works after a 10 second countdown.
     */
    fun firstRunNoticePending(): Boolean {
        if (!resources.getBoolean(R.bool.first_run_notice_enabled) ||
            getSharedPreferences("first_run_notice", MODE_PRIVATE).getBoolean("acknowledged", false)) {
            return false
        }
        // Already showing, or the activity is finishing: report pending without building a second
        // dialog.
        if (firstRunNoticeDialog?.isShowing == true || isFinishing) return true
        Log.i("xcertplay-boot", "first-run notice shown; every automatic CarPlay start waits for it")
        val onAcknowledged = { render() }
        val palette = Glass.current
        val density = resources.displayMetrics.density
        val title = TextView(this).apply {
            text = getString(R.string.first_run_notice_title)
            textSize = 20f
            setTypeface(Typeface.DEFAULT, Typeface.BOLD)
            setTextColor(palette.text)
        }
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
            // TextView `minHeight` and View `minimumHeight` are separate limits. Both are set so
            // neither lets the button shrink below 54 dp.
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
        val dialog = Dialog(this, if (palette.dark) R.style.Theme_Xcertplay_Dialog else R.style.Theme_Xcertplay_Dialog_Light)
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
        dialog.setContentView(layout)
        dialog.setCancelable(false)
        dialog.setCanceledOnTouchOutside(false)
        // BACK is swallowed, so the notice can only be closed through its button.
        dialog.setOnKeyListener { _, keyCode, _ -> keyCode == KeyEvent.KEYCODE_BACK }
        val noticeHandler = Handler(Looper.getMainLooper())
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
                // Seconds left are computed from elapsed uptime, so late ticks don't drift.
                // Example: 3.4 s elapsed gives 10 - 3 = 7.
                val left = 10 - ((SystemClock.uptimeMillis() - shownAt) / 1000L).toInt()
                showState(left.coerceAtLeast(0))
                // Rescheduling stops once the countdown reaches zero.
                if (left > 0) noticeHandler.postDelayed(this, 1000L)
            }
        }
        button.setOnClickListener {
            // The time check stands on its own, so a click that lands while the button is still
            // enabled early is ignored.
            if (SystemClock.uptimeMillis() - shownAt < 10_000L) return@setOnClickListener
            getSharedPreferences("first_run_notice", MODE_PRIVATE).edit().putBoolean("acknowledged", true).apply()
            noticeHandler.removeCallbacks(tick)
            dialog.dismiss()
            onAcknowledged()
        }
        // Any dismissal stops the ticking, not just the button path.
        dialog.setOnDismissListener { noticeHandler.removeCallbacks(tick) }
        // The button starts disabled, showing 10, before the dialog appears.
        showState(10)
        dialog.show()
        dialog.window?.let { window ->
            val metrics = dialog.context.resources.displayMetrics
            // Example: 1080 px wide at density 2.75 gives min(972, 2090) = 972 px.
            window.setLayout(minOf((metrics.widthPixels * 0.9f).toInt(), (760 * metrics.density).toInt()),
                ViewGroup.LayoutParams.WRAP_CONTENT)
            // FLAG_FULLSCREEN is added only below API 30.
            if (Build.VERSION.SDK_INT < 30) {
                window.addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN)
            }
        }
        dialog.window?.decorView?.let { CarDisplay.textDirection(it) }
        noticeHandler.postDelayed(tick, 1000L)
        Log.i("xcertplay-notice", "first-run notice shown (countdown 10s)")
        // Kept so a repeated call sees `isShowing` and does not stack dialogs.
        firstRunNoticeDialog = dialog
        return true
    }

    /**
     * Below Android 8, shows the RenbeDor hotspot's name when the running access point uses it, and
     * its password when the access point is WPA-PSK with that password. Returns whether anything
     * was added.
     */
    fun renbeDorHotspotDetails(parent: LinearLayout): Boolean {
        // From API 26 nothing is shown and `false` is returned.
        if (RealApi.SDK_INT >= 26) return false
        val ap = runCatching {
            val manager = applicationContext.getSystemService(WIFI_SERVICE) as WifiManager
            // Reflection is used. Any failure, or a result that is not a `WifiConfiguration`,
            // yields null, so nothing is added.
            WifiManager::class.java.getMethod("getWifiApConfiguration").invoke(manager) as? WifiConfiguration
        }.getOrNull()
        // Without a chosen name, the persisted suffix forms "RenbeDor-<suffix>".
        val ssid = RenbeDorHotspotName.chosenName(this)
            ?: RenbeDorHotspotName.persistedSuffix(this)?.let { "RenbeDor-$it" }
        val password = RenbeDorHotspotName.chosenPassword(this)
            ?: RenbeDorHotspotName.persistedPassword(this)
        // Details are shown only when the running access point's SSID matches the RenbeDor name.
        if (ap == null || ssid == null || RenbeDorHotspotName.unquoted(ap.SSID) != ssid) return false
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

    // Whether we consumed back's leading key-down, so the matching key-up can be swallowed too.
    var backPressSeen = false

    val handler = Handler(Looper.getMainLooper())
    val backStack = ArrayList<String>()
    var page = "home"

    /** Which settings tab is selected. */
    var settingsTab = 0

    /** Navigates to route [r], remembering the current page (at most 20 entries back). */
    fun go(r: String) {
        // The route can rewrite `r`; history is based on the resolved page.
        val next = ConnectionSettings.route(this, r)
        // Going home clears all back history.
        if (next.equals("home")) backStack.clear()
        else if (!next.equals(page)) {
            // The settings page is saved together with its tab, so going back restores that tab.
            backStack.add(if (page == "settings") "settings#$settingsTab" else page)
            // Only the 20 most recent entries are kept; the oldest is dropped first.
            while (backStack.size > 20) backStack.removeAt(0)
        }
        page = next
        render()
    }
}
