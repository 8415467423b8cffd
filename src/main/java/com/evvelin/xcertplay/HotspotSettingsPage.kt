package com.evvelin.xcertplay

import android.view.Gravity
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import com.evvelin.xcertplay.compat.RealApi
import com.evvelin.xcertplay.network.RenbeDorHotspotName
import com.evvelin.xcertplay.network.SystemHotspotControl
import com.evvelin.xcertplay.orchestration.WifiCredentialQr
import com.evvelin.xcertplay.orchestration.WirelessHotspotMode
import com.evvelin.xcertplay.orchestration.WirelessLinkMemory
import com.evvelin.xcertplay.qr.QrMatrix
import com.qipay.R
import java.lang.ref.WeakReference

/**
 * State of the hotspot and Wi-Fi link part of the settings page, kept across redraws (the drafts,
 * the change that runs and its last result), and the rows it adds beside the card builder's.
 */
object HotspotSettingsPage {
    /** A change of the system hotspot: switch it on, off, or save name, password and band. */
    enum class Kind { ON, OFF, SAVE }

    /** How the last change ended; [code] is the HS failure code, [root] whether it ran through root. */
    data class Result(val ok: Boolean, val kind: Kind, val code: String?, val root: Boolean)

    /** The kit that drew the system hotspot rows, and the one that drew the Wi-Fi link card. */
    @JvmField var shown: WeakReference<SettingsKit>? = null
    var shownPanel: WeakReference<SettingsKit>? = null

    /** Set once the link-memory listener that redraws the card is registered. */
    var listening = false

    var draftName: String? = null
    var draftPassword: String? = null
    var draftBand5: Boolean? = null
    var externalDraft: String? = null

    /** The change under way; null when none runs. */
    @JvmField var running: Kind? = null
    @JvmField var result: Result? = null

    var resultRow: WeakReference<View>? = null
    var nameField: WeakReference<View>? = null
    var passwordField: WeakReference<View>? = null

    /** Scroll the result row into view on the next draw. */
    var reveal = false
    /** Show the system hotspot password field in clear. */
    var showPassword = false
    /** Show the passwords of the credential rows and the external Wi-Fi field in clear. */
    var passwordShown = false

    /** Tells under the password field why the draft cannot be saved; empty and gone when it can. */
    fun updateHint(hint: TextView) {
        val password = draftPassword.orEmpty()
        val bad = password.length !in 8..63 || '\u0000' in password
        hint.text = if (bad) hint.context.getString(R.string.hs273_cause_pw) else ""
        hint.visibility = if (bad) View.VISIBLE else View.GONE
    }

    /**
     * Runs [kind] on a background thread unless a change runs already; the page shows it running
     * and [HotspotSettingsOutcomeRunnable] files the result. SAVE applies the drafts, ON and OFF
     * keep the system's name and password. [discardFailedDrafts] first drops drafts a failed save
     * refused, so the page reads the system's values again.
     */
    @JvmStatic
    @JvmOverloads
    fun start(kit: SettingsKit, kind: Kind, discardFailedDrafts: Boolean, root: Boolean = false) {
        if (running != null) return
        val context = kit.activity.applicationContext
        if (discardFailedDrafts && failedSave()) {
            draftName = null
            draftPassword = null
        }
        val sys = SystemHotspotControl.read(context)
        val name: String
        val password: String
        if (kind == Kind.SAVE) {
            name = draftName.orEmpty().trim()
            password = draftPassword.orEmpty()
        } else {
            name = sys.name ?: draftName?.trim() ?: RenbeDorHotspotName.name(context, null)
            password = sys.password ?: draftPassword ?: RenbeDorHotspotName.password(context)
        }
        val op = when (kind) {
            Kind.ON -> SystemHotspotControl.Op(true, null)
            Kind.OFF -> SystemHotspotControl.Op(false, null)
            Kind.SAVE -> SystemHotspotControl.Op(null, draftBand5)
        }
        running = kind
        result = null
        kit.render()
        Thread(DiPlayBackgroundRunnable(kind, root, context, name, password, op, null), "settings-hotspot")
            .apply { isDaemon = true }.start()
    }

    /** Asks before a change that cuts the CarPlay connection running over this hotspot. */
    @JvmStatic
    fun confirmCarPlay(kit: SettingsKit, onCancel: () -> Unit, onConfirm: () -> Unit) {
        val activity = kit.activity
        val dialog = Appearance.dialog(activity)
            .setTitle(activity.getString(R.string.hs273_switch))
            .setMessage(activity.getString(R.string.car_wifi_new_body_session))
            .setPositiveButton(activity.getString(R.string.apply_and_reconnect)) { _, _ -> onConfirm() }
            .setNegativeButton(activity.getString(R.string.cancel)) { _, _ -> onCancel() }
            .setOnCancelListener { onCancel() }
            .show()
        Appearance.followAppDirection(dialog)
        activity.tallButtons(dialog)
    }

    /** Whether the wireless connection up now runs over the system hotspot (below Android 8 the local hotspot is that too). */
    @JvmStatic
    fun carPlayUsesHotspot(): Boolean = when (WirelessLinkMemory.current?.mode) {
        WirelessHotspotMode.MANUAL -> true
        WirelessHotspotMode.LOCAL_ONLY_HOTSPOT -> RealApi.SDK_INT < 26
        else -> false
    }

    /** Forgets a failed save once the drafts it judged have changed. */
    fun dropStaleResult() {
        if (failedSave()) result = null
    }

    /** The join code of a network; a tap shows it large. */
    fun qr(kit: SettingsKit, container: LinearLayout, name: String, password: String) {
        val activity = kit.activity
        val payload = WifiCredentialQr.payload(name, password,
            if (password.isEmpty()) WifiCredentialQr.Security.NOPASS else WifiCredentialQr.Security.WPA)
        val size = kit.dp(168)
        container.addView(ImageView(activity).apply {
            setImageBitmap(runCatching { QrMatrix.renderText(size, payload) }.getOrNull())
            scaleType = ImageView.ScaleType.FIT_CENTER
            contentDescription = activity.getString(R.string.wifi_card_title)
            setOnClickListener(ViewClickAction(activity, 0, payload))
        }, LinearLayout.LayoutParams(size, size).apply { topMargin = kit.dp(12); gravity = Gravity.CENTER_HORIZONTAL })
        container.addView(activity.label(activity.getString(R.string.wifi_card_hint), 13, Glass.current.muted, false)
            .apply { gravity = Gravity.CENTER_HORIZONTAL; setPadding(0, kit.dp(6), 0, 0) })
    }

    /** Name and password of a network the iPhone joins, with [action] beside the password, then its join code. */
    fun credentials(kit: SettingsKit, container: LinearLayout, ssid: String, password: String, action: View?) {
        val activity = kit.activity
        kit.actionRow(container, activity.getString(R.string.hs273_name), "\u2068$ssid\u2069", emptyList(), null)
        kit.divider(container)
        // Always eight dots, so the masked form does not tell the password's length.
        val shownPassword = if (passwordShown) password else "••••••••"
        val toggle = kit.miniButton(activity.getString(if (passwordShown) R.string.car_wifi_hide else R.string.car_wifi_show),
            SettingsKitAction(kit, 0))
        kit.actionRow(container, activity.getString(R.string.hs273_password), "\u2068$shownPassword\u2069",
            listOfNotNull(toggle, action), null)
        qr(kit, container, ssid, password)
    }

    private fun failedSave(): Boolean = result?.let { !it.ok && it.kind == Kind.SAVE } == true
}
