package com.evvelin.xcertplay

import android.app.Dialog
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.util.Log
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import androidx.activity.ComponentActivity
import com.qipay.R
import com.evvelin.xcertplay.compat.bluetoothAdapterCompat
import com.evvelin.xcertplay.hud.BydStandaloneHudOutput
import com.evvelin.xcertplay.network.RenbeDorHotspotName
import com.evvelin.xcertplay.network.LegacySoftApManager
import com.evvelin.xcertplay.update.UpdateChecker
import java.io.File

class DiPlayActivity : ComponentActivity() {

    companion object {
        @JvmField
        @Volatile
        var keptUpdate: KeptUpdate? = null

        @JvmField
        @Volatile
        var pendingUpdate: Pair<UpdateChecker.Outcome.Available, File>? = null
    }

    val handler = Handler(Looper.getMainLooper())

    var page: String = "home"

    val backStack = ArrayList<String>()

    var setupError: String? = null

    /** The automatic connect waiting to run, or null when none is pending. */
    var pendingAutoConnect: Boolean? = null

    /** True when [pendingAutoConnect] came from the boot path; lets [runPendingAutoConnect] route
     *  only that case through [connectWhenRadiosReady]. */
    var pendingAutoConnectAtBoot = false

    /** Set when the user asked to connect once "Modify system settings" has been granted. */
    var connectAfterWriteSettings = false

    /** Shows the "Modify system settings" hint on the home screen. */
    var writeSettingsHint = false

    var updateStatusView: TextView? = null

    var updateContinueButton: Button? = null

    /** The first-run notice dialog. [reopenToCarPlay] treats "the notice is on screen" like
     *  "first-run is pending". */
    var firstRunNoticeDialog: Dialog? = null

    /** Re-entrancy guard: true while a diagnostic export is running, so a second save never starts. */
    var exportInProgress = false

    /** The diagnostics export button, held so an export can disable it while it runs. */
    var exportButton: Button? = null

    /** The auto-return label; hidden when auto-return is off. */
    var autoReturnLabel: TextView? = null

    /** When set, sections are collected here instead of being added to the layout. */
    var sectionSink: ArrayList<SectionSpec>? = null

    /**
     * Goes straight back to the projection only when a background session is streaming a picture
     * that the user did not stop and that has no failure code, the user did not leave on purpose,
     * and nothing holds the home screen. Returns true only when openProjection was called.
     */
    fun reopenToCarPlay(reopened: Boolean, holdOnHome: Boolean): Boolean {
        if (!reopened) {
            return false
        }
        val session = CarPlayBackgroundSession
        val pictureLive = session.hasSession() && CarPlayBackgroundSession.active &&
            CarPlayBackgroundSession.pictureStream && !HostLaunch.userStopped &&
            ConnectionProgress.state.picture?.failedCode == null
        // A first-run notice still on screen blocks the return just as a pending first-run does.
        val blocked = setupError != null || firstRunNoticePending() || holdOnHome ||
            firstRunNoticeDialog?.isShowing == true
        val leftOnPurpose = SunTimes.leftOnPurpose
        val toCarPlay = reopened && pictureLive && !leftOnPurpose && !blocked
        Log.i(
            "xcertplay-boot",
            "re-opened (#270): picture=" + (if (pictureLive) "live" else "none") + " session=" + session.hasSession() +
                " active=" + CarPlayBackgroundSession.active + " stream=" + CarPlayBackgroundSession.pictureStream +
                " leftOnPurpose=" + SunTimes.leftOnPurpose + " blocked=" + blocked + " \u2192 " +
                (if (toCarPlay) "CarPlay" else "home"),
        )
        if (toCarPlay) {
            openProjection(false)
        }
        return toCarPlay
    }

    /**
     * Collects the identifying values of this install: the hotspot passwords, the car Wi-Fi
     * passphrase, the phone name and the bonded Bluetooth names. Entries may be null or empty, and
     * generic device labels are left out.
     */
    fun reportSecrets(context: Context): List<String?> = buildList {
        add(RenbeDorHotspotName.persistedPassword(context))
        // A missing manual passphrase is added as "" rather than null.
        add(context.getSharedPreferences("xcertplay_airplay", 0).getString("manual_hotspot_passphrase", null) ?: "")
        val carWifi = (context.applicationContext ?: context).getSharedPreferences("free_auto_car_wifi", 0)
        // The car Wi-Fi password counts only when both the ssid and the passphrase are non-blank.
        val words = carWifi.getString("ssid", null)?.takeUnless { it.isBlank() }?.let { ssid ->
            carWifi.getString("passphrase", null)?.takeUnless { it.isBlank() }?.let { passphrase ->
                HotspotDetailsShown.Words(ssid, passphrase, false)
            }
        }
        add(words?.password)
        var phoneName: String? = context.getSharedPreferences("diplay", 0).getString("phone_name", null) ?: "Your iPhone"
        // With no stored phone address the name is dropped, so the "Your iPhone" fallback only
        // applies to a known phone.
        if (context.getSharedPreferences("diplay", 0).getString("phone_address", null) == null) {
            phoneName = null
        }
        add(phoneName?.takeUnless { DiagnosticRedactor.isGenericDeviceLabel(it) })
        // Bluetooth access can throw, for example without the connect permission. Any failure just
        // leaves the bonded names out.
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

    /**
     * Returns true when the caller must stop because "Modify system settings" is not granted. The
     * automatic path only shows the home hint and never opens system settings.
     */
    fun requestWriteSettingsIfNeeded(automatic: Boolean, connectAfterWriteSettings: Boolean): Boolean {
        if (LegacySoftApManager.canWriteSettings(this)) {
            return false
        }
        if (automatic) {
            Log.i("xcertplay-boot", "automatic connection waits for Modify system settings; hint on the home screen")
            writeSettingsHint = true
            page = "home"
            backStack.clear()
            render()
            return true
        }
        // Remembered so the connect can resume once the user comes back with the permission.
        this.connectAfterWriteSettings = connectAfterWriteSettings
        Toast.makeText(this, getString(R.string.allow_modify_system_settings), Toast.LENGTH_LONG).show()
        try {
            // If the settings screen cannot be opened, this still returns true and the connect
            // stays on hold.
            startActivity(Intent("android.settings.action.MANAGE_WRITE_SETTINGS", Uri.parse("package:$packageName")))
        } catch (_: Throwable) {
        }
        return true
    }

    /**
     * Steps are tenths of native resolution. For example, 7 gives "70%", and 10 or more gives the
     * native label with "100%".
     */
    fun resolutionScaleCaption(step: Int): String {
        val percent = step * 10
        if (step >= 10) {
            return getString(R.string.resolution_native) + " \u00b7 " + percent + "%"
        }
        return getString(R.string.resolution_scale_pct, percent)
    }

    fun resumePendingUpdate() {
        val update = pendingUpdate ?: return
        val (available, file) = update
        // Cleared before installing so the update is resumed at most once. A file that is gone is
        // dropped silently.
        pendingUpdate = null
        if (file.isFile) {
            // Without a status view, a detached TextView takes the progress text, which is then
            // never shown.
            verifyAndInstall(updateStatusView ?: TextView(this), this, available, file)
        }
    }

    fun rotationLabel(choice: ScreenRotation.Choice): String {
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

    /**
     * Runs write on a new named thread with the application context, then delivers its result to
     * done on the main thread. Nothing here clears exportInProgress, so later calls return at once
     * until it is cleared.
     */
    fun runDiagnosticExport(threadName: String, write: (Context) -> Any?, done: (Any?) -> Unit) {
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
            handler.post { done(result) }
        }, threadName).start()
    }

    fun runPendingAutoConnect() {
        val extras = pendingAutoConnect ?: return
        // Cleared first so a second call cannot run the same connect twice.
        pendingAutoConnect = null
        if (pendingAutoConnectAtBoot) {
            // Only the boot path waits for the radios, timed from now. Other requests are posted
            // so the projection opens after the current main-thread work.
            connectWhenRadiosReady(extras, SystemClock.uptimeMillis())
            return
        }
        handler.post { openProjection(extras) }
    }

    fun section(parent: LinearLayout, title: String, icon: Int?, body: (LinearLayout) -> Unit) {
        val sink = sectionSink
        // While collecting into the sink, body is not run now; it is stored with the spec.
        if (sink != null) {
            sink.add(SectionSpec(title, icon, body))
            return
        }
        val card = sectionCard(title, icon, body)
        val params = LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.MATCH_PARENT,
            LinearLayout.LayoutParams.WRAP_CONTENT,
        )
        params.bottomMargin = dpToPx(18)
        parent.addView(card, params)
    }

    fun sectionCard(title: String, icon: Int?, body: (LinearLayout) -> Unit): LinearLayout {
        val card = card()
        val header = row()
        header.gravity = Gravity.CENTER_VERTICAL
        header.setPadding(0, 0, 0, dpToPx(14))
        if (icon != null) {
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
        body(card)
        return card
    }

    fun settings(layout: LinearLayout) {
        val diagnosticsIcon = R.drawable.ic_dp_diagnostics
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
        // Because && binds tighter than ||, the cluster section appears on a supported SDK without
        // BYD when there are candidates, or when the cluster map was enabled and a choice is still
        // stored.
        if (Appearance.supportedSdk() && !Appearance.bydPresent(this) && (
                Appearance.candidates(this).isNotEmpty() ||
                    getSharedPreferences("xcertplay_airplay", 0).getBoolean("cluster_map_enabled", false) &&
                    Appearance.choice(this) != null
                )
        ) {
            section(layout, getString(R.string.cluster_generic_section), displayIcon) { clusterSettings(it) }
        }
        // getPackageInfo throws for a missing package, so a successful runCatching means that
        // service is installed.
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

    fun showAutoReturn(state: AutoReturnToCarPlay.State.Off) {
        autoReturnLabel?.visibility = View.GONE
    }

    fun showChannelDialog(title: String, current: Int, previewOnSelect: Boolean, onSave: (Int) -> Unit) {
        val preview = AudioChannelPreview { applicationContext }
        // Eleven channel options, 0 through 10. The current value is clamped so an out-of-range
        // setting still selects a row.
        val options = (0..10).map {
            ChoiceOption(it.toString(), getString(QrBitmap.CHANNELS[it.coerceIn(0, 10)]), true)
        }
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
        tallButtons(
            Appearance.dialog(this).setTitle(title).setMessage(message)
                .setPositiveButton(getString(R.string.done), null).show(),
        )
    }

    fun showDongleDefaultHintOnce() {
        val firstTime = runCatching {
            val prefs = (applicationContext ?: this).getSharedPreferences("renbedor_usb_bt_permission", 0)
            // The flag is written before the toast, so the hint appears at most once. A
            // preferences failure counts as already shown.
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
        // A kept update whose apk was deleted is treated as none, which hides the continue button.
        val kept = keptUpdate?.takeIf { it.apk.isFile }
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
        // On car layouts the dialog takes 90% of the screen width, capped at 760dp. For example, a
        // 1000px screen gives 900px unless 760dp is smaller.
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
}
