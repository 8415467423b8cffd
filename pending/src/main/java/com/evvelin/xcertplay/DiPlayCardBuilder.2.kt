package com.evvelin.xcertplay

import android.text.Spannable
import android.text.SpannableString
import android.text.style.ForegroundColorSpan
import android.view.Gravity
import android.view.ViewGroup
import android.widget.LinearLayout
import androidx.activity.`ComponentActivity$$ExternalSyntheticLambda0`
import androidx.core.util.ObjectsCompat
import com.qipay.R
import com.evvelin.xcertplay.compat.MediaCodecCompat
import com.evvelin.xcertplay.compat.RealApi
import com.evvelin.xcertplay.network.RenbeDorHotspotName
import com.evvelin.xcertplay.network.SystemHotspotControl
import com.evvelin.xcertplay.orchestration.WirelessHotspotMode
import com.evvelin.xcertplay.orchestration.WirelessLinkMemory
import kotlin.io.`TextStreamsKt$$ExternalSyntheticLambda0`
import java.lang.ref.WeakReference
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

// Builds the settings cards of DiPlayActivity and runs their callbacks,
// picking the work by a class id.
class DiPlayCardBuilder(
    val activity: DiPlayActivity,
    val classId: Int
) : Function1<Any?, Any?> {
    /**
     * Picks the work by classId. Ids 5–10, 12–16 and 18–22 hand off to their own methods and
     * return what those return. Every other id returns Unit, and any id above 22 falls into the
     * else branch.
     */
    override fun invoke(o: Any?): Any? {
        when (classId) {
            0 -> {
                val action = o as ConnectionUi.RowAction
                activity.onRowAction(action)
            }
            1 -> {
                val container = o as LinearLayout
                activity.valueRow(
                    container,
                    activity.getString(R.string.choose_iphone),
                    activity.chosenPhoneLabel(),
                    DiPlayActivityLambda12(activity, 16)
                )
                val switchTitle = activity.getString(R.string.switch_iphone)
                val paired = activity.pairedCarPlayIphones()
                // A null paired list leaves the value empty. Otherwise the count is formatted into
                // the text, so 3 phones give the switch_iphone_paired string filled with 3.
                val pairedLabel: String = paired?.let {
                    activity.getString(R.string.switch_iphone_paired, it.size)
                } ?: ""
                activity.valueRow(
                    container,
                    switchTitle,
                    pairedLabel,
                    DiPlayActivityLambda12(activity, 17)
                )
                val hasP2p: Boolean = activity.packageManager.hasSystemFeature("android.hardware.wifi.direct")
                val noWifi: Boolean = NoticeTitleGlyph.noWifi(activity)
                val wifiUsable = !noWifi
                val sdk = RealApi.SDK_INT
                // Local-only hotspot is offered only on API 19 through 28. At 29 and above it is
                // shown but cannot be chosen.
                val localOnlyOk = sdk < 29 && sdk >= 19
                // Below API 26 the system hotspot is shown as ready. From 26 the setup text is
                // shown instead, but the option stays selectable whenever Wi-Fi is usable.
                val systemReady = sdk < 26
                // Must stay index-aligned with options. Entry 0 is null and stands for automatic,
                // so a mode's position here is its row in the choice list.
                val modes: List<WirelessHotspotMode?> = listOf(
                    null,
                    WirelessHotspotMode.WIFI_P2P,
                    WirelessHotspotMode.MANUAL,
                    WirelessHotspotMode.LOCAL_ONLY_HOTSPOT,
                    WirelessHotspotMode.EXTERNAL_WIFI
                )
                val options: List<ChoiceOption> = listOf(
                    ChoiceOption(
                        activity.getString(R.string.wireless_link_automatic),
                        activity.getString(R.string.wifi_link_auto_desc),
                        true
                    ),
                    ChoiceOption(
                        activity.getString(R.string.wifi_direct),
                        activity.getString(if (hasP2p) R.string.wifi_link_p2p_ok else R.string.wifi_link_p2p_no),
                        hasP2p
                    ),
                    ChoiceOption(
                        activity.getString(R.string.wifi_link_system),
                        activity.getString(
                            if (noWifi) {
                                R.string.wifi_link_system_no
                            } else if (systemReady) {
                                R.string.wifi_link_system_ok
                            } else {
                                R.string.wifi_link_system_setup
                            }
                        ),
                        wifiUsable
                    ),
                    ChoiceOption(
                        activity.getString(R.string.wifi_link_local),
                        activity.getString(if (localOnlyOk) R.string.wifi_link_local_ok else R.string.wifi_link_local_no),
                        localOnlyOk
                    ),
                    ChoiceOption(
                        activity.getString(R.string.external_wifi),
                        activity.getString(R.string.wifi_link_external_desc),
                        wifiUsable
                    )
                )
                // The auto-select flag wins over any saved mode. A saved mode missing from the
                // list gives indexOf -1, which is raised to 0 and so reads as automatic. A null
                // saved mode matches entry 0 and also reads as automatic.
                val selectedIndex: Int = if (AirPlayPersistence.loadWirelessHotspotAutoSelect(activity)) {
                    0
                } else {
                    modes.indexOf(AirPlayPersistence.loadWirelessHotspotMode(activity)).coerceAtLeast(0)
                }
                // In automatic mode the value names the link actually in use, such as Wi-Fi
                // Direct, instead of just saying automatic.
                val linkValue: String = if (selectedIndex == 0) {
                    val autoLabel = activity.getString(
                        when (activity.shownWifiLink()) {
                            WirelessHotspotMode.WIFI_P2P -> R.string.wifi_direct
                            WirelessHotspotMode.MANUAL -> R.string.wifi_link_system
                            WirelessHotspotMode.LOCAL_ONLY_HOTSPOT -> R.string.wifi_link_local
                            WirelessHotspotMode.EXTERNAL_WIFI -> R.string.external_wifi
                        }
                    )
                    activity.getString(R.string.wifi273_auto_value, autoLabel)
                } else {
                    options[selectedIndex].label
                }
                val shownLink = activity.shownWifiLink()
                activity.valueRow(container, activity.getString(R.string.wireless_link_row), linkValue,
                    DiPlayActivityLambda229(activity, options, selectedIndex, modes, shownLink))
                val kit = activity.settingsKit
                val uiSelected: WirelessHotspotMode = activity.shownWifiLink()
                // Held weakly so this static slot does not keep the settings kit, and its
                // activity, from being collected.
                QrBitmap.shownPanel = WeakReference(kit)
                container.isFocusableInTouchMode = true
                container.descendantFocusability = ViewGroup.FOCUS_BEFORE_DESCENDANTS
                // The flag makes the memory listener register once per process, however many times
                // this card is rebuilt.
                if (!QrBitmap.listening) {
                    QrBitmap.listening = true
                    WirelessLinkMemory.listeners.add(SessionLogFileLambda1(5))
                }
                val ctx = kit.activity
                // The remembered link counts only when it belongs to the mode shown now.
                val recorded = WirelessLinkMemory.current?.takeIf { (it.mode as WirelessHotspotMode) == uiSelected }
                if (uiSelected == WirelessHotspotMode.WIFI_P2P) {
                    // A pending renew takes precedence over any known credentials in the when
                    // below.
                    val relogin = ObjectsCompat.prefs(ctx).getBoolean("renew_requested", false)
                    // Credentials remembered for the shown mode come first. Stored prefs are used
                    // only when both ssid and passphrase are present and not blank. If either is
                    // missing, auto is null.
                    val auto: Pair<String, String>? = if (recorded != null) {
                        Pair(recorded.ecLevel as String, recorded.version as String)
                    } else {
                        val prefs = ObjectsCompat.prefs(ctx)
                        val words = prefs.getString("ssid", null)?.takeIf { it.isNotBlank() }?.let { n ->
                            prefs.getString("passphrase", null)?.takeIf { it.isNotBlank() }
                                ?.let { pw -> HotspotDetailsShown.Words(n, pw, false) }
                        }
                        words?.let { Pair(it.name, it.password) }
                    }
                    val renew = kit.miniButton(ctx.getString(R.string.wifi273_renew), WifiModeDetailsLambda0(kit, 15))
                    // Order matters. A pending renew shows the waiting text even if credentials
                    // exist, and missing credentials show the first-connection text.
                    when {
                        relogin ->
                            kit.actionRow(container, ctx.getString(R.string.wifi_direct),
                                ctx.getString(R.string.car_wifi_pending), emptyList(), null)
                        auto == null ->
                            kit.actionRow(container, ctx.getString(R.string.wifi_direct),
                                ctx.getString(R.string.wifi273_after_first), emptyList(), null)
                        else ->
                            QrBitmap.credentials(kit, container, auto.first, auto.second, renew)
                    }
                } else if (uiSelected == WirelessHotspotMode.MANUAL ||
                        (uiSelected == WirelessHotspotMode.LOCAL_ONLY_HOTSPOT && sdk < 26)) {
                    // System hotspot: state, on/off switch and editable name, password and band.
                    QrBitmap.shown = WeakReference(kit)
                    container.isFocusableInTouchMode = true
                    container.descendantFocusability = ViewGroup.FOCUS_BEFORE_DESCENDANTS
                    // Read once per build. Every row below reflects this single snapshot of the
                    // system hotspot.
                    val sys = SystemHotspotControl.read(ctx)
                    // Drafts are filled only while null, so text the user typed survives rebuilds
                    // of the card. The name falls back from the system name to the chosen name,
                    // then "RenbeDor-" plus the persisted suffix, then a generated name.
                    if (QrBitmap.draftName == null)
                        QrBitmap.draftName = sys.name ?: RenbeDorHotspotName.chosenName(ctx)
                            ?: RenbeDorHotspotName.persistedSuffix(ctx)?.let { "RenbeDor-" + it }
                            ?: RenbeDorHotspotName.name(ctx, null)
                    if (QrBitmap.draftPassword == null) QrBitmap.draftPassword = sys.password
                        ?: RenbeDorHotspotName.chosenPassword(ctx) ?: RenbeDorHotspotName.persistedPassword(ctx)
                            ?: RenbeDorHotspotName.password(ctx)
                    // A system that does not report the band starts the draft on the 2.4 GHz
                    // setting (false).
                    if (QrBitmap.draftBand5 == null) QrBitmap.draftBand5 = sys.band5 ?: false
                    // sys.on is tri-state, and null (state not readable) gets its own unknown
                    // text.
                    val status = ctx.getString(when (sys.on) {
                        true -> R.string.hs273_state_on
                        false -> R.string.hs273_state_off
                        null -> R.string.hs273_state_unknown
                    })
                    val clients = sys.clients
                    // The client count is shown only when the hotspot is known to be on and a
                    // count was read.
                    val meta = if (sys.on == true && clients != null)
                        ctx.getString(R.string.hs273_clients, clients) else null
                    kit.actionRow(container, status, meta.orEmpty(), emptyList(),
                        if (sys.on == true) Glass.current.good else null)
                    // Cleared first so a row reference from an earlier build is never revealed
                    // after this rebuild.
                    QrBitmap.resultRow = null
                    // An operation still running is shown instead of the last result. The result
                    // row appears only when nothing is running.
                    QrBitmap.running?.let { busy ->
                        val working = ctx.getString(when (busy) {
                            HotspotSettingsPage.Kind.ON -> R.string.hs273_running_on
                            HotspotSettingsPage.Kind.OFF -> R.string.hs273_running_off
                            HotspotSettingsPage.Kind.SAVE -> R.string.hs273_running_save
                        })
                        QrBitmap.resultRow = WeakReference(
                            kit.actionRow(container, working, "", emptyList(), Glass.current.accent))
                    } ?: QrBitmap.result?.let { res ->
                        if (res.ok) {
                            val done = ctx.getString(when (res.kind) {
                                HotspotSettingsPage.Kind.ON -> R.string.hs273_done_on
                                HotspotSettingsPage.Kind.OFF -> R.string.hs273_done_off
                                HotspotSettingsPage.Kind.SAVE -> R.string.hs273_done_save
                            })
                            QrBitmap.resultRow = WeakReference(
                                kit.actionRow(container, done, "", emptyList(), Glass.current.good))
                        } else {
                            // A failure without a code is handled as HS-01-DENIED, both for the
                            // button offered and for the small text.
                            val code = res.code ?: "HS-01-DENIED"
                            val head = ctx.getString(when (res.kind) {
                                HotspotSettingsPage.Kind.ON -> R.string.hs273_fail_on
                                HotspotSettingsPage.Kind.OFF -> R.string.hs273_fail_off
                                HotspotSettingsPage.Kind.SAVE -> R.string.hs273_fail_save
                            })
                            // The button offered next to the failure, chosen by its error code.
                            val fix: Pair<String, () -> Unit>? = when (code) {
                                "HS-02-PW" -> Pair(ctx.getString(R.string.hs273_fix_pw), ChoiceDialogLambda1(29))
                                "HS-01-DENIED" -> Pair(ctx.getString(when (res.kind) {
                                    HotspotSettingsPage.Kind.ON -> R.string.hs273_fix_root_on
                                    HotspotSettingsPage.Kind.OFF -> R.string.hs273_fix_root_off
                                    HotspotSettingsPage.Kind.SAVE -> R.string.hs273_fix_root_save
                                }), HotspotSettingsPageLambda7(kit, res, 0))
                                "HS-06-WRITE" -> Pair(ctx.getString(R.string.hs273_fix_write), WifiModeDetailsLambda0(kit, 8))
                                "HS-03-NAME" -> Pair(ctx.getString(R.string.hs273_fix_name), SessionLogFileLambda1(1))
                                "HS-04-ROOT" -> Pair(ctx.getString(R.string.bt273_retry), HotspotSettingsPageLambda7(kit, res, 1))
                                "HS-05-TIMEOUT" -> Pair(ctx.getString(R.string.bt273_retry), HotspotSettingsPageLambda7(kit, res, 2))
                                else -> null
                            }
                            val small = QrBitmap.small(ctx, code)
                            // Codes not listed above get no button, leaving the failure row with
                            // an empty action list.
                            val actions = listOfNotNull(fix?.let { kit.miniButton(it.first, it.second) })
                            QrBitmap.resultRow = WeakReference(
                                kit.actionRow(container, head, small, actions, Glass.current.bad))
                        }
                    }
                    // Reveal the result row once, after it has been laid out.
                    if (QrBitmap.reveal) {
                        // Cleared before posting so later rebuilds do not reveal the row again.
                        // The post waits for layout, which the reveal needs.
                        QrBitmap.reveal = false
                        QrBitmap.resultRow?.get()?.let { shown ->
                            shown.post(SettingsKitKtLambda0(shown, 0))
                        }
                    }
                    // While ON runs the switch shows on, and while OFF runs it shows off. During
                    // SAVE, or when idle, the let yields null and the switch falls back to whether
                    // the system reports on, with unknown counting as off.
                    val knownOn = QrBitmap.running?.let {
                        if (it == HotspotSettingsPage.Kind.SAVE) null else it == HotspotSettingsPage.Kind.ON
                    } ?: (sys.on == true)
                    kit.toggle(container, ctx.getString(R.string.hs273_switch), "", knownOn,
                        HotspotSettingsPageLambda0(kit, 0))
                    kit.divider(container)
                    kit.activity.label(ctx.getString(R.string.hs273_name), 17, Glass.current.text, true)
                        .apply { setPadding(0, kit.dp(10), 0, kit.dp(2)) }.also { container.addView(it) }
                    // The limits of 32 and 63 characters match the Wi-Fi network name and WPA
                    // passphrase lengths. The password field is the one created with masking.
                    val nameField = kit.field(QrBitmap.draftName.orEmpty(), 32, false, true,
                        ctx.getString(R.string.hs273_name), GlassLambda0(28))
                    // The fields are held weakly so the static holder does not keep the views
                    // alive after the card is rebuilt.
                    QrBitmap.nameField = WeakReference(nameField)
                    container.addView(nameField, LinearLayout.LayoutParams(-1, -2))
                    kit.divider(container)
                    kit.activity.label(ctx.getString(R.string.hs273_password), 17, Glass.current.text, true)
                        .apply { setPadding(0, kit.dp(10), 0, kit.dp(2)) }.also { container.addView(it) }
                    val hint = kit.activity.label("", 13, Glass.current.bad, false)
                    val pwField = kit.field(QrBitmap.draftPassword.orEmpty(), 63, true, QrBitmap.showPassword,
                        ctx.getString(R.string.hs273_password), `TextStreamsKt$$ExternalSyntheticLambda0`(2, hint))
                    QrBitmap.passwordField = WeakReference(pwField)
                    container.addView(pwField, LinearLayout.LayoutParams(-1, -2))
                    // The hint gets its text before it is added, so it appears with the current
                    // password's state from the first frame.
                    QrBitmap.updateHint(hint)
                    container.addView(hint)
                    val pwRow = FlowRow(ctx, kit.dp(8)).apply {
                        setPadding(0, kit.dp(6), 0, 0)
                        addView(kit.miniButton(ctx.getString(
                            if (QrBitmap.showPassword) R.string.car_wifi_hide else R.string.car_wifi_show),
                            WifiModeDetailsLambda0(kit, 12)),
                            ViewGroup.LayoutParams(-2, -2))
                        addView(kit.miniButton(ctx.getString(R.string.wifi273_renew),
                            WifiModeDetailsLambda0(kit, 13)),
                            ViewGroup.LayoutParams(-2, -2))
                    }
                    container.addView(pwRow, LinearLayout.LayoutParams(-1, -2))
                    // The 5 GHz switch appears only when the system reports support. The draft
                    // value is kept either way.
                    if (sys.supports5GHz) kit.toggle(container,
                        ctx.getString(R.string.hs273_band5), "",
                        QrBitmap.draftBand5 == true, GlassLambda0(29))
                    container.addView(kit.activity.button(ctx.getString(R.string.save), true,
                        WifiModeDetailsLambda0(kit, 14)),
                        LinearLayout.LayoutParams(-1, -2).apply { topMargin = kit.dp(12) })
                    // Offer the current credentials as a joinable QR code.
                    val scanName = sys.name ?: RenbeDorHotspotName.chosenName(ctx)
                    val scanPassword = sys.password ?: RenbeDorHotspotName.chosenPassword(ctx)
                    // Unlike the drafts, the QR uses only the system or chosen credentials, never
                    // persisted or generated fallbacks. If either part is unknown, no code is
                    // shown.
                    if (scanName != null && scanPassword != null)
                        QrBitmap.qr(kit, container, scanName, scanPassword)
                } else if (uiSelected == WirelessHotspotMode.LOCAL_ONLY_HOTSPOT) {
                    if (recorded != null) {
                        // Local-only credentials exist only once a link has been recorded for this
                        // mode. Until then a pending row is shown.
                        QrBitmap.credentials(kit, container, recorded.ecLevel as String, recorded.version as String, null)
                    } else {
                        kit.actionRow(container, ctx.getString(R.string.wifi_link_local),
                            ctx.getString(R.string.wifi273_local_pending), emptyList(), null)
                    }
                } else {
                    // External Wi-Fi passwords are stored per network under this identity. With no
                    // current network there is nothing to key them by.
                    val key = MediaCodecCompat.current(ctx)?.identity as String?
                    if (key == null) {
                        kit.actionRow(container, ctx.getString(R.string.external_wifi),
                            ctx.getString(R.string.wifi273_ext_none), emptyList(), null)
                    } else {
                        val saved = ctx.getSharedPreferences("xcertplay_external_wifi", 0)
                            .getString(key, null)?.takeIf { it.isNotEmpty() }
                        if (saved != null) {
                            val changeLabel = ctx.getString(R.string.wifi273_ext_change)
                            QrBitmap.credentials(kit, container, key, saved,
                                kit.miniButton(changeLabel, WifiModeDetailsLambda3(ctx, key, kit)))
                        } else {
                            kit.actionRow(container, ctx.getString(R.string.hs273_name),
                                "\u2068$key\u2069", emptyList(), null)
                            kit.divider(container)
                            kit.activity.label(ctx.getString(R.string.wifi273_ext_password), 17,
                                Glass.current.text, true).apply { setPadding(0, kit.dp(10), 0, kit.dp(2)) }
                                .also { container.addView(it) }
                            val row = LinearLayout(ctx).apply { orientation = LinearLayout.HORIZONTAL
                                gravity = Gravity.CENTER_VERTICAL }
                            // Zero width with weight 1 lets the field take all space left beside
                            // the save button.
                            row.addView(kit.field(QrBitmap.externalDraft.orEmpty(), 63, true,
                                QrBitmap.passwordShown,
                                ctx.getString(R.string.wifi273_ext_password), WifiModeDetailsLambda4(0)),
                                LinearLayout.LayoutParams(0, -2, 1f))
                            val saveButton = kit.miniButton(ctx.getString(R.string.save),
                                WifiModeDetailsLambda3(kit, ctx, key))
                            val saveParams = LinearLayout.LayoutParams(-2, -2)
                            // A start margin rather than a left one, so the gap stays beside the
                            // field in right-to-left layouts.
                            saveParams.setMarginStartCompat(kit.dp(8))
                            row.addView(saveButton, saveParams)
                            container.addView(row, LinearLayout.LayoutParams(-1, -2))
                        }
                    }
                }
                val autoConnectTitle = activity.getString(R.string.connect_when_diplay_opens)
                activity.toggle(
                    container,
                    autoConnectTitle,
                    activity.getString(R.string.auto_connect_paired_iphone_desc),
                    activity.getSharedPreferences("diplay", 0).getBoolean("auto_connect", true),
                    DiPlayActivityLambda10(activity, 13)
                )
                val bootTitle = activity.getString(R.string.open_after_the_car_starts)
                activity.toggle(
                    container,
                    bootTitle,
                    activity.getString(R.string.availability_depends_on_your_head_unit_s_startup_settings),
                    activity.getSharedPreferences("xcertplay_airplay", 0).getBoolean("auto_start_on_boot", true),
                    DiPlayActivityLambda10(activity, 15)
                )
                return Unit
            }
            2 -> {
                val card = o as LinearLayout
                val hint = activity.getString(R.string.online_update_hint)
                card.addView(activity.label(hint, 15, Glass.current.muted, false))
                var baseUrl: String = activity.getSharedPreferences("xcertplay_airplay", 0)
                    .getString("update_base_url", null) ?: ""
                val sourceTitle = activity.getString(R.string.update_source_url)
                // A blank stored URL shows the not-set text in the URL's place. It is only
                // displayed, never saved.
                if (baseUrl.isBlank()) {
                    baseUrl = activity.getString(R.string.update_source_not_set)
                }
                activity.valueRow(card, sourceTitle, baseUrl, DiPlayActivityLambda12(activity, 22))
                val updateStrip = activity.label("", 14, Glass.current.muted, false)
                updateStrip.setPadding(0, activity.dpToPx(10), 0, 0)
                // Stored on the activity so later update checks can write their status into this
                // strip.
                activity.updateStatusView = updateStrip
                val checkLabel = activity.getString(R.string.check_for_updates)
                card.addView(activity.button(checkLabel, true, DiPlayActivityLambda180(activity, updateStrip, 0)),
                    activity.matchButton(12))
                card.addView(updateStrip)
                // A staged update adds an install row naming its version. With none staged, the
                // row is left out.
                val staged = kotlin.load(activity)
                if (staged != null) {
                    val stagedTitle = activity.getString(R.string.update_staged, staged.available.manifest.versionName)
                    val description = activity.getString(R.string.update_staged_desc)
                    val installLabel = activity.getString(R.string.update_install_now)
                    activity.actionRow(
                        card,
                        stagedTitle,
                        description,
                        listOf(activity.miniButton(installLabel, DiPlayActivityLambda12(activity, 23))),
                        false
                    )
                }
                val continueLabel = activity.getString(R.string.update_continue_install)
                val continueButton = activity.button(continueLabel, false, DiPlayActivityLambda180(activity, updateStrip, 1))
                // Stored before showKeptUpdate runs, so that call can find both the strip and this
                // button.
                activity.updateContinueButton = continueButton
                card.addView(continueButton, activity.matchButton(10))
                activity.showKeptUpdate()
                activity.label(activity.getString(R.string.online_update_verify_note), 13, Glass.current.muted, false).also {
                    it.setPadding(0, activity.dpToPx(8), 0, 0)
                    card.addView(it)
                }
            }
            3 -> {
                val card = o as LinearLayout
                val helpHint = activity.getString(R.string.settings_help_hint)
                card.addView(activity.label(helpHint, 15, Glass.current.muted, false))
                activity.toggle(
                    card,
                    activity.getString(R.string.keep_network_adb_title),
                    activity.getString(R.string.keep_network_adb_desc),
                    activity.getSharedPreferences("xcertplay_airplay", 0)
                        .getBoolean("keep_network_adb_ipv6", true),
                    DiPlayActivityLambda10(activity, 12)
                )
                val checkTitle = activity.getString(R.string.head_unit_check)
                // The summary is built only when exactly three check words exist, since the format
                // takes three.
                val check = QrBitmap.words(activity).takeIf { it.size == 3 }
                val summary: String? = check?.let {
                    // A stored time of 0 means the check never ran, so no summary is shown.
                    val at = activity.getSharedPreferences("free_auto_check_summary", 0).getLong("at", 0L)
                        .takeIf { t -> t > 0L }
                    at?.let { ms ->
                        activity.getString(R.string.check_summary_port, it[0].first, it[1].first, it[2].first,
                            SimpleDateFormat("HH:mm", Locale.US).format(Date(ms)))
                    }
                }
                // Colour each verdict word of the summary by its status.
                val colored: CharSequence = summary?.let { text ->
                    val spannable = SpannableString(text)
                    // Each search starts after the previous match, so a word repeated in the list
                    // colours its next occurrence. A word not found is skipped and the cursor
                    // stays put.
                    var cursor = 0
                    QrBitmap.words(activity).forEach { (word, level) ->
                        val at = text.indexOf(word, cursor).takeIf { idx -> idx >= 0 } ?: return@forEach
                        // PASS and CONNECT_PORT share the good colour. Every status maps to a
                        // colour, so each found word is tinted.
                        val tint = when (level) {
                            HeadUnitCapabilities.Status.PASS, HeadUnitCapabilities.Status.CONNECT_PORT ->
                                Glass.current.good
                            HeadUnitCapabilities.Status.INSPECT ->
                                Glass.current.warning
                            HeadUnitCapabilities.Status.UNSUPPORTED ->
                                Glass.current.bad
                        }
                        spannable.setSpan(
                            ForegroundColorSpan(tint),
                            at, at + word.length,
                            Spannable.SPAN_EXCLUSIVE_EXCLUSIVE,
                        )
                        cursor = at + word.length
                    }
                    spannable
                } ?: ""
                val open = activity.miniButton(
                    activity.getString(R.string.row_open),
                    DiPlayActivityLambda12(activity, 28),
                )
                activity.actionRow(
                    card,
                    checkTitle,
                    colored,
                    listOf(open),
                    false,
                )
                // The save button is kept on the activity so its label and enabled state can
                // change when an export starts or ends. All four export buttons are disabled while
                // one is running.
                activity.exportButton = activity.miniButton(
                    activity.getString(
                        if (activity.exportInProgress) R.string.saving_report else R.string.save,
                    ),
                    DiPlayActivityLambda46(activity, 5),
                ).apply { isEnabled = activity.exportInProgress.not() }
                val viewOnScreen = activity.miniButton(
                    activity.getString(R.string.diag_view_on_screen),
                    DiPlayActivityLambda46(activity, 6),
                ).apply { isEnabled = activity.exportInProgress.not() }
                val downloadFallback = activity.miniButton(
                    activity.getString(R.string.diag_phone_download),
                    DiPlayActivityLambda46(activity, 7),
                ).apply { isEnabled = activity.exportInProgress.not() }
                val bundleExport = activity.miniButton(
                    activity.getString(R.string.diag_usb_export),
                    DiPlayActivityLambda46(activity, 8),
                ).apply { isEnabled = activity.exportInProgress.not() }
                activity.actionRow(
                    card,
                    activity.getString(R.string.save_diagnostic_report),
                    activity.getString(R.string.diag_save_row_desc),
                    listOf(viewOnScreen, downloadFallback, bundleExport, activity.exportButton!!),
                    false,
                )
                val sdk = RealApi.SDK_INT
                val storageNote: String =
                    activity.getString(
                        if (sdk < 29 && sdk >= 19) {
                            R.string.choose_where_to_save_your_report
                        } else {
                            R.string.reports_save_to_downloads_diplay
                        },
                    )
                activity.label(
                    storageNote +
                        activity.getString(R.string.nothing_is_sent_automatically_protocol_payloads_and_creden),
                    13,
                    Glass.current.muted,
                    false,
                ).apply {
                    setPadding(0, 0, 0, activity.dpToPx(8))
                }.also {
                    card.addView(it)
                }
                activity.valueRow(card, activity.getString(R.string.wireless_connection_help), "",
                    DiPlayActivityLambda46(activity, 9))
                activity.actionRow(
                    card,
                    activity.getString(R.string.settings_system_shortcuts),
                    activity.getString(R.string.system_settings_row_desc),
                    listOf(
                        activity.miniButton(
                            activity.getString(
                                if (activity.systemShortcutsOpen) R.string.row_collapse else R.string.row_expand,
                            ),
                            DiPlayActivityLambda46(activity, 10),
                        ),
                    ),
                    false,
                )
                if (activity.systemShortcutsOpen) {
                    // The app-permissions shortcut is appended only when a permission intent is
                    // found for this device. Otherwise the list ends with the autostart entry.
                    val shortcuts: List<Pair<String, () -> Unit>> = listOf<Pair<String, () -> Unit>>(
                        activity.getString(R.string.system_settings_open) to
                            DiPlayActivityLambda46(activity, 11),
                        activity.getString(R.string.sys_wifi) to
                            DiPlayActivityLambda46(activity, 12),
                        activity.getString(R.string.sys_hotspot) to
                            DiPlayActivityLambda46(activity, 13),
                        activity.getString(R.string.sys_bluetooth) to
                            DiPlayActivityLambda12(activity, 29),
                        activity.getString(R.string.sys_app_info) to
                            DiPlayActivityLambda46(activity, 1),
                        activity.getString(R.string.sys_sound) to
                            DiPlayActivityLambda46(activity, 2),
                        activity.getString(R.string.sys_developer) to
                            DiPlayActivityLambda46(activity, 3),
                        activity.getString(R.string.open_autostart_settings) to
                            DiPlayActivityLambda46(activity, 4),
                    ) + listOfNotNull<Pair<String, () -> Unit>>(
                        AutostartSettings.miuiPermissionIntent(activity)?.let { intent ->
                            activity.getString(R.string.open_app_permissions) to
                                DiPlayActivityLambda54(activity, 4, intent)
                        },
                    )
                    // Each shortcut gets its own row whose open button runs that entry's action.
                    shortcuts.forEach { (label, action) ->
                        activity.actionRow(
                            card,
                            label,
                            "",
                            listOf(
                                activity.miniButton(
                                    activity.getString(R.string.row_open),
                                    `ComponentActivity$$ExternalSyntheticLambda0`(3, action),
                                ),
                            ),
                            true,
                        )
                    }
                }
                return Unit
            }
            4 -> {
                val card = o as LinearLayout
                val heading = activity.getString(R.string.about_public_preview_prefix) + activity.shownVersion()
                card.addView(activity.label(heading, 15, Glass.current.accent, true))
                val intro = activity.label(
                    activity.getString(R.string.an_independent_carplay_receiver_for_android_head_units_wir),
                    15,
                    Glass.current.text,
                    false
                )
                intro.setPadding(0, activity.dpToPx(8), 0, 0)
                card.addView(intro)
                val openSource = activity.label(
                    activity.getString(R.string.made_possible_by_open_source),
                    15,
                    Glass.current.text,
                    true
                )
                openSource.setPadding(0, activity.dpToPx(16), 0, 0)
                card.addView(openSource)
                activity.label(
                    activity.getString(
                        R.string.receiver_based_on_xcertplay_licensed_under_gpl_3_0_diplay,
                        activity.shownVersion()
                    ),
                    14,
                    Glass.current.muted,
                    false
                ).also {
                    it.setPadding(0, activity.dpToPx(6), 0, 0)
                    card.addView(it)
                }
            }
            5 -> return invokeLambda72(o)
            6 -> return invokeLambda73(o)
            7 -> return invokeLambda74(o)
            8 -> return invokeLambda75(o)
            9 -> return invokeLambda76(o)
            10 -> return invokeLambda77(o)
            11 -> {
                val card = o as LinearLayout
                activity.toggle(
                    card,
                    activity.getString(R.string.report_location_to_iphone),
                    activity.getString(R.string.sends_precise_android_location_as_carplay_gps_data_when_th),
                    activity.getSharedPreferences("xcertplay_airplay", 0).getBoolean("location_reporting_enabled", false),
                    DiPlayCardBuilder(activity, 16),
                )
                activity.nextConnectionNote(card)
            }
            12 -> return invokeLambda79(o)
            13 -> return invokeLambda80(o)
            14 -> return invokeLambda81(o)
            15 -> return invokeLambda82(o)
            16 -> return invokeLambda86(o)
            17 -> {
                // Only writes the flag. Nothing here re-renders or reconnects.
                val enabled = o as Boolean
                activity.getSharedPreferences("diplay_byd_outputs", 0).edit()
                    .putBoolean("navigation_enabled", enabled)
                    .apply()
            }
            18 -> return invokeLambda90(o)
            19 -> return invokeLambda91(o)
            20 -> return invokeLambda94(o)
            21 -> return invokeLambda95(o)
            22 -> return invokeLambda98(o)
            else -> {
                // Every id above 22 lands here. The setting is saved first, so the render and the
                // reconnect for the cluster map both run with the new value.
                val enabled = o as Boolean
                activity.getSharedPreferences("diplay_cluster_layout", 0).edit()
                    .putBoolean("automatic", enabled)
                    .apply()
                activity.render()
                activity.reconnectForClusterMap()
            }
        }
        return Unit
    }
}
