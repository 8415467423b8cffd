/*
 * Builds the settings cards of DiPlayActivity and handles their row, switch and button callbacks,
 * choosing the work by the classId fixed at construction. Each instance is a one-argument
 * function: id 0 takes a RowAction, most ids from 1 to 15 take a card's LinearLayout to fill, and
 * every id from 16 up takes a switch's Boolean. The card code reads SharedPreferences and
 * AirPlayPersistence for current values, adds rows through the activity's and SettingsKit's view
 * helpers, and wraps each click in another callback object. The connection card keeps drafts, live
 * views and the last hotspot result in HotspotSettingsPage's shared fields, so a rebuilt card
 * shows them again.
 */
package com.evvelin.xcertplay

import android.content.Context
import android.content.res.ColorStateList
import android.media.AudioManager
import android.text.Spannable
import android.text.SpannableString
import android.text.style.ForegroundColorSpan
import android.view.Gravity
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.SeekBar
import android.widget.TextView
import androidx.core.content.edit
import com.evvelin.xcertplay.airplay.AirPlayDisplaySettings
import com.evvelin.xcertplay.airplay.CarPlaySize
import com.evvelin.xcertplay.compat.RealApi
import com.evvelin.xcertplay.media.MediaAudioBuffer
import com.evvelin.xcertplay.network.ExternalWifiManager
import com.evvelin.xcertplay.network.RenbeDorHotspotName
import com.evvelin.xcertplay.network.SystemHotspotControl
import com.evvelin.xcertplay.network.WifiP2pGroupManager
import com.evvelin.xcertplay.orchestration.WirelessHotspotMode
import com.evvelin.xcertplay.orchestration.WirelessLinkMemory
import com.qipay.R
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
     * Each branch casts o to the type its caller passes, so a mismatched argument throws
     * ClassCastException. Branches that build a card here fall through to the final return Unit;
     * ids handed to a helper return whatever that helper returns.
     */
    override fun invoke(o: Any?): Any? {
        when (classId) {
            0 -> {
                // Id 0 only forwards the tapped row's action to the activity.
                val action = o as ConnectionUi.RowAction
                activity.onRowAction(action)
            }
            1 -> {
                val container = o as LinearLayout
                // Id 1 builds the connection card in a fixed order: the two iPhone rows, the
                // wireless link picker, a panel for the link mode now shown, then the two start-up
                // switches.
                activity.valueRow(
                    container,
                    activity.getString(R.string.choose_iphone),
                    activity.chosenPhoneLabel(),
                    DiPlayActivityLambda12(activity, 16)
                )
                val switchTitle = activity.getString(R.string.switch_iphone)
                // When pairedCarPlayIphones() gives null, the switch row's value is empty;
                // otherwise it shows the formatted count of the returned list.
                val paired = activity.pairedCarPlayIphones()
                val pairedLabel: String = paired?.let {
                    activity.getString(R.string.switch_iphone_paired, it.size)
                } ?: ""
                activity.valueRow(
                    container,
                    switchTitle,
                    pairedLabel,
                    DiPlayActivityLambda12(activity, 17)
                )
                // Wi-Fi Direct is offered only when the package manager reports the wifi.direct
                // system feature.
                val hasP2p: Boolean = activity.packageManager.hasSystemFeature("android.hardware.wifi.direct")
                // The system hotspot and external Wi-Fi options are both enabled exactly when this
                // check reports that Wi-Fi is present.
                val noWifi: Boolean = NoticeTitleGlyph.noWifi(activity)
                val wifiUsable = !noWifi
                val sdk = RealApi.SDK_INT
                // Local-only hotspot is offered only from SDK 19 through SDK 28; on SDK 29 and
                // later its option is disabled and its description shows the unavailable text.
                val localOnlyOk = sdk < 29 && sdk >= 19
                // Below SDK 26 the system hotspot description says it is ready; from SDK 26 it
                // shows the setup text instead, unless Wi-Fi is missing.
                val systemReady = sdk < 26
                // Index i of modes must match index i of options below, because the picker returns
                // an index and the stored mode is read back by position; index 0 is null, meaning
                // automatic.
                val modes: List<WirelessHotspotMode?> = listOf(
                    null,
                    WirelessHotspotMode.WIFI_P2P,
                    WirelessHotspotMode.MANUAL,
                    WirelessHotspotMode.LOCAL_ONLY_HOTSPOT,
                    WirelessHotspotMode.EXTERNAL_WIFI
                )
                // The third argument of each option is whether it can be picked; Automatic is
                // always enabled, the others follow the checks above.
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
                // The auto-select flag wins over any stored mode. Otherwise the stored mode is
                // looked up in modes, and a mode not in the list gives -1, which is raised to 0 so
                // Automatic is shown instead of an out-of-range index.
                val selectedIndex: Int = if (AirPlayPersistence.loadWirelessHotspotAutoSelect(activity)) {
                    0
                } else {
                    modes.indexOf(AirPlayPersistence.loadWirelessHotspotMode(activity)).coerceAtLeast(0)
                }
                // With Automatic selected, the value names the link that shownWifiLink() resolves
                // to inside the auto caption; the when needs no else because it covers all four
                // modes. Any other index shows that option's own label.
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
                // The picker action receives the same options and modes lists, so the chosen index
                // maps back to a mode the same way selectedIndex was derived.
                activity.valueRow(container, activity.getString(R.string.wireless_link_row), linkValue,
                    DiPlayActivityWirelessAction(activity, options, selectedIndex, modes, shownLink))
                val kit = activity.settingsKit
                val uiSelected: WirelessHotspotMode = activity.shownWifiLink()
                // Held weakly, so this static field does not keep the settings kit or its activity
                // alive after the card goes away.
                HotspotSettingsPage.shownPanel = WeakReference(kit)
                // With the container focusable in touch mode and taking focus before its
                // descendants, a rebuilt card can hold focus itself instead of handing it to the
                // first text field.
                container.isFocusableInTouchMode = true
                container.descendantFocusability = ViewGroup.FOCUS_BEFORE_DESCENDANTS
                // The listening flag lives on HotspotSettingsPage, so the WirelessLinkMemory
                // listener is added once, not once per rebuild of this card.
                if (!HotspotSettingsPage.listening) {
                    HotspotSettingsPage.listening = true
                    WirelessLinkMemory.listeners.add(HotspotPanelAction(5))
                }
                val ctx = kit.activity
                // The remembered link counts only when it belongs to the mode shown now.
                val recorded = WirelessLinkMemory.current?.takeIf { (it.mode as WirelessHotspotMode) == uiSelected }
                // Wi-Fi Direct panel: shows pending, a first-use note, or the group's credentials.
                if (uiSelected == WirelessHotspotMode.WIFI_P2P) {
                    // A pending renewal takes priority, so the pending row is shown even when
                    // credentials are known.
                    val relogin = WifiP2pGroupManager.prefs(ctx).getBoolean("renew_requested", false)
                    // Credentials come from the remembered link first, then from the saved ssid
                    // and passphrase; both saved values must be non-blank, otherwise auto is null.
                    val auto: Pair<String, String>? = if (recorded != null) {
                        Pair(recorded.ssid, recorded.passphrase)
                    } else {
                        val prefs = WifiP2pGroupManager.prefs(ctx)
                        val words = prefs.getString("ssid", null)?.takeIf { it.isNotBlank() }?.let { n ->
                            prefs.getString("passphrase", null)?.takeIf { it.isNotBlank() }
                                ?.let { pw -> HotspotDetailsShown.Words(n, pw, false) }
                        }
                        words?.let { Pair(it.name, it.password) }
                    }
                    // The renew button is built up front but only placed when credentials are
                    // shown.
                    val renew = kit.miniButton(ctx.getString(R.string.wifi273_renew), SettingsKitAction(kit, 15))
                    when {
                        relogin ->
                            kit.actionRow(container, ctx.getString(R.string.wifi_direct),
                                ctx.getString(R.string.car_wifi_pending), emptyList(), null)
                        auto == null ->
                            kit.actionRow(container, ctx.getString(R.string.wifi_direct),
                                ctx.getString(R.string.wifi273_after_first), emptyList(), null)
                        else ->
                            HotspotSettingsPage.credentials(kit, container, auto.first, auto.second, renew)
                    }
                } else if (uiSelected == WirelessHotspotMode.MANUAL ||
                        (uiSelected == WirelessHotspotMode.LOCAL_ONLY_HOTSPOT && sdk < 26)) {
                    // System hotspot: state, on/off switch and editable name, password and band.
                    HotspotSettingsPage.shown = WeakReference(kit)
                    container.isFocusableInTouchMode = true
                    container.descendantFocusability = ViewGroup.FOCUS_BEFORE_DESCENDANTS
                    // Every system hotspot row below reads this one snapshot, so the state line,
                    // switch, drafts and QR code agree within a build.
                    val sys = SystemHotspotControl.read(ctx)
                    // Drafts are filled only while null, so text the user typed survives rebuilds
                    // of the card. The name falls back from the system name to the chosen name,
                    // then "RenbeDor-" plus the persisted suffix, then a generated name.
                    if (HotspotSettingsPage.draftName == null)
                        HotspotSettingsPage.draftName = sys.name ?: RenbeDorHotspotName.chosenName(ctx)
                            ?: RenbeDorHotspotName.persistedSuffix(ctx)?.let { "RenbeDor-" + it }
                            ?: RenbeDorHotspotName.name(ctx, null)
                    // Password fallback: the system password, then the chosen one, the persisted
                    // one, and finally a generated one.
                    if (HotspotSettingsPage.draftPassword == null) HotspotSettingsPage.draftPassword = sys.password
                        ?: RenbeDorHotspotName.chosenPassword(ctx) ?: RenbeDorHotspotName.persistedPassword(ctx)
                            ?: RenbeDorHotspotName.password(ctx)
                    // A system that does not report the band counts as 2.4 GHz, so the draft
                    // starts as false.
                    if (HotspotSettingsPage.draftBand5 == null) HotspotSettingsPage.draftBand5 = sys.band5 ?: false
                    // sys.on is three-valued: null means the state could not be read and shows the
                    // unknown text.
                    val status = ctx.getString(when (sys.on) {
                        true -> R.string.hs273_state_on
                        false -> R.string.hs273_state_off
                        null -> R.string.hs273_state_unknown
                    })
                    val clients = sys.clients
                    // The client count appears only while the hotspot is reported on and a count
                    // exists; otherwise the row's second line is empty.
                    val meta = if (sys.on == true && clients != null)
                        ctx.getString(R.string.hs273_clients, clients) else null
                    kit.actionRow(container, status, meta.orEmpty(), emptyList(),
                        if (sys.on == true) Glass.current.good else null)
                    // Cleared first so a stale row from an earlier build is never revealed; each
                    // branch below stores the row it adds.
                    HotspotSettingsPage.resultRow = null
                    // A running operation wins over a stored result. The let block ends with an
                    // assignment and so returns Unit, which means the elvis branch runs only when
                    // running is null.
                    HotspotSettingsPage.running?.let { busy ->
                        val working = ctx.getString(when (busy) {
                            HotspotSettingsPage.Kind.ON -> R.string.hs273_running_on
                            HotspotSettingsPage.Kind.OFF -> R.string.hs273_running_off
                            HotspotSettingsPage.Kind.SAVE -> R.string.hs273_running_save
                        })
                        HotspotSettingsPage.resultRow = WeakReference(
                            kit.actionRow(container, working, "", emptyList(), Glass.current.accent))
                    } ?: HotspotSettingsPage.result?.let { res ->
                        if (res.ok) {
                            val done = ctx.getString(when (res.kind) {
                                HotspotSettingsPage.Kind.ON -> R.string.hs273_done_on
                                HotspotSettingsPage.Kind.OFF -> R.string.hs273_done_off
                                HotspotSettingsPage.Kind.SAVE -> R.string.hs273_done_save
                            })
                            HotspotSettingsPage.resultRow = WeakReference(
                                kit.actionRow(container, done, "", emptyList(), Glass.current.good))
                        } else {
                            // A failure without a code is treated as a denial, which also picks
                            // the root-permission suggestion below.
                            val code = res.code ?: "HS-01-DENIED"
                            val head = ctx.getString(when (res.kind) {
                                HotspotSettingsPage.Kind.ON -> R.string.hs273_fail_on
                                HotspotSettingsPage.Kind.OFF -> R.string.hs273_fail_off
                                HotspotSettingsPage.Kind.SAVE -> R.string.hs273_fail_save
                            })
                            // The button offered next to the failure, chosen by its error code.
                            val fix: Pair<String, () -> Unit>? = when (code) {
                                "HS-02-PW" -> Pair(ctx.getString(R.string.hs273_fix_pw), HotspotPanelAction(29))
                                "HS-01-DENIED" -> Pair(ctx.getString(when (res.kind) {
                                    HotspotSettingsPage.Kind.ON -> R.string.hs273_fix_root_on
                                    HotspotSettingsPage.Kind.OFF -> R.string.hs273_fix_root_off
                                    HotspotSettingsPage.Kind.SAVE -> R.string.hs273_fix_root_save
                                }), HotspotChangeRetryAction(kit, res, 0))
                                "HS-06-WRITE" -> Pair(ctx.getString(R.string.hs273_fix_write), SettingsKitAction(kit, 8))
                                "HS-03-NAME" -> Pair(ctx.getString(R.string.hs273_fix_name), HotspotPanelAction(1))
                                "HS-04-ROOT" -> Pair(ctx.getString(R.string.bt273_retry), HotspotChangeRetryAction(kit, res, 1))
                                "HS-05-TIMEOUT" -> Pair(ctx.getString(R.string.bt273_retry), HotspotChangeRetryAction(kit, res, 2))
                                else -> null
                            }
                            val small = SettingsKit.small(ctx, code)
                            // Unknown error codes get no suggestion button, leaving the action
                            // list empty.
                            val actions = listOfNotNull(fix?.let { kit.miniButton(it.first, it.second) })
                            HotspotSettingsPage.resultRow = WeakReference(
                                kit.actionRow(container, head, small, actions, Glass.current.bad))
                        }
                    }
                    // Reveal the result row once, after it has been laid out.
                    if (HotspotSettingsPage.reveal) {
                        // reveal is one-shot: it is cleared before posting, and the runnable is
                        // posted to the row so it runs after the view has been attached and laid
                        // out.
                        HotspotSettingsPage.reveal = false
                        HotspotSettingsPage.resultRow?.get()?.let { shown ->
                            shown.post(SettingsKitViewRunnable(shown, 0))
                        }
                    }
                    // While switching on or off, the switch shows the target state: ON gives true,
                    // OFF gives false. During SAVE, or with nothing running, it shows the real
                    // state, so a hotspot reported on displays true.
                    val knownOn = HotspotSettingsPage.running?.let {
                        if (it == HotspotSettingsPage.Kind.SAVE) null else it == HotspotSettingsPage.Kind.ON
                    } ?: (sys.on == true)
                    kit.toggle(container, ctx.getString(R.string.hs273_switch), "", knownOn,
                        SettingsSwitchHandler(kit, 0))
                    kit.divider(container)
                    kit.activity.label(ctx.getString(R.string.hs273_name), 17, Glass.current.text, true)
                        .apply { setPadding(0, kit.dp(10), 0, kit.dp(2)) }.also { container.addView(it) }
                    // Each edit writes straight into the draft, so the next rebuild refills the
                    // field from the draft rather than from the system.
                    val nameField = kit.field(HotspotSettingsPage.draftName.orEmpty(), 32, false, true,
                        ctx.getString(R.string.hs273_name), { HotspotSettingsPage.draftName = it })
                    HotspotSettingsPage.nameField = WeakReference(nameField)
                    container.addView(nameField, LinearLayout.LayoutParams(-1, -2))
                    kit.divider(container)
                    kit.activity.label(ctx.getString(R.string.hs273_password), 17, Glass.current.text, true)
                        .apply { setPadding(0, kit.dp(10), 0, kit.dp(2)) }.also { container.addView(it) }
                    val hint = kit.activity.label("", 13, Glass.current.bad, false)
                    // The password field opens masked or shown according to showPassword, and
                    // every edit also refreshes the hint label.
                    val pwField = kit.field(HotspotSettingsPage.draftPassword.orEmpty(), 63, true, HotspotSettingsPage.showPassword,
                        ctx.getString(R.string.hs273_password), { HotspotSettingsPage.draftPassword = it; HotspotSettingsPage.updateHint(hint) })
                    HotspotSettingsPage.passwordField = WeakReference(pwField)
                    container.addView(pwField, LinearLayout.LayoutParams(-1, -2))
                    // Called once before the first edit so the hint matches the draft that was
                    // filled in above.
                    HotspotSettingsPage.updateHint(hint)
                    container.addView(hint)
                    // FlowRow with an 8 dp gap; its buttons toggle the password visibility and
                    // request new credentials.
                    val pwRow = FlowRow(ctx, kit.dp(8)).apply {
                        setPadding(0, kit.dp(6), 0, 0)
                        addView(kit.miniButton(ctx.getString(
                            if (HotspotSettingsPage.showPassword) R.string.car_wifi_hide else R.string.car_wifi_show),
                            SettingsKitAction(kit, 12)),
                            ViewGroup.LayoutParams(-2, -2))
                        addView(kit.miniButton(ctx.getString(R.string.wifi273_renew),
                            SettingsKitAction(kit, 13)),
                            ViewGroup.LayoutParams(-2, -2))
                    }
                    container.addView(pwRow, LinearLayout.LayoutParams(-1, -2))
                    // The band switch appears only on hardware reporting 5 GHz support, and it
                    // changes only the draft; nothing reaches the system until Save.
                    if (sys.supports5GHz) kit.toggle(container,
                        ctx.getString(R.string.hs273_band5), "",
                        HotspotSettingsPage.draftBand5 == true, { HotspotSettingsPage.draftBand5 = it })
                    // Save applies the drafts; the switch above acts on its own through
                    // SettingsSwitchHandler.
                    container.addView(kit.activity.button(ctx.getString(R.string.save), true,
                        SettingsKitAction(kit, 14)),
                        LinearLayout.LayoutParams(-1, -2).apply { topMargin = kit.dp(12) })
                    // Offer the current credentials as a joinable QR code.
                    val scanName = sys.name ?: RenbeDorHotspotName.chosenName(ctx)
                    val scanPassword = sys.password ?: RenbeDorHotspotName.chosenPassword(ctx)
                    // The QR uses the system's values, or the chosen ones, never the drafts, so
                    // unsaved edits are not offered; with either value missing no QR is drawn.
                    if (scanName != null && scanPassword != null)
                        HotspotSettingsPage.qr(kit, container, scanName, scanPassword)
                } else if (uiSelected == WirelessHotspotMode.LOCAL_ONLY_HOTSPOT) {
                    // Reached for local-only hotspot on SDK 26 and later, since lower versions
                    // take the system hotspot panel above.
                    if (recorded != null) {
                        HotspotSettingsPage.credentials(kit, container, recorded.ssid, recorded.passphrase, null)
                    } else {
                        kit.actionRow(container, ctx.getString(R.string.wifi_link_local),
                            ctx.getString(R.string.wifi273_local_pending), emptyList(), null)
                    }
                } else {
                    // External Wi-Fi panel, keyed by the SSID of the current connection.
                    val key = ExternalWifiManager.current(ctx)?.ssid
                    if (key == null) {
                        kit.actionRow(container, ctx.getString(R.string.external_wifi),
                            ctx.getString(R.string.wifi273_ext_none), emptyList(), null)
                    } else {
                        // Passwords are stored per SSID, with the SSID as the preference key; an
                        // empty stored string counts as no password.
                        val saved = ctx.getSharedPreferences("xcertplay_external_wifi", Context.MODE_PRIVATE)
                            .getString(key, null)?.takeIf { it.isNotEmpty() }
                        if (saved != null) {
                            val changeLabel = ctx.getString(R.string.wifi273_ext_change)
                            HotspotSettingsPage.credentials(kit, container, key, saved,
                                kit.miniButton(changeLabel, ExternalWifiPasswordAction(ctx, key, kit)))
                        } else {
                            // U+2068 and U+2069 are the Unicode first-strong isolate and pop
                            // directional isolate marks, so an SSID in a right-to-left script
                            // cannot reorder the text around it.
                            kit.actionRow(container, ctx.getString(R.string.hs273_name),
                                "\u2068$key\u2069", emptyList(), null)
                            kit.divider(container)
                            kit.activity.label(ctx.getString(R.string.wifi273_ext_password), 17,
                                Glass.current.text, true).apply { setPadding(0, kit.dp(10), 0, kit.dp(2)) }
                                .also { container.addView(it) }
                            // The password field and its Save button share one horizontal row.
                            val row = LinearLayout(ctx).apply { orientation = LinearLayout.HORIZONTAL
                                gravity = Gravity.CENTER_VERTICAL }
                            // Width 0 with weight 1 lets the field take all width that the
                            // wrap-content Save button leaves.
                            row.addView(kit.field(HotspotSettingsPage.externalDraft.orEmpty(), 63, true,
                                HotspotSettingsPage.passwordShown,
                                ctx.getString(R.string.wifi273_ext_password), { HotspotSettingsPage.externalDraft = it }),
                                LinearLayout.LayoutParams(0, -2, 1f))
                            // This Save gets the kit as its first argument, while the change
                            // button above passes the context first.
                            val saveButton = kit.miniButton(ctx.getString(R.string.save),
                                ExternalWifiPasswordAction(kit, ctx, key))
                            val saveParams = LinearLayout.LayoutParams(-2, -2)
                            saveParams.setMarginStartCompat(kit.dp(8))
                            row.addView(saveButton, saveParams)
                            container.addView(row, LinearLayout.LayoutParams(-1, -2))
                        }
                    }
                }
                val autoConnectTitle = activity.getString(R.string.connect_when_diplay_opens)
                // Both start-up switches default to on when their preference was never written.
                activity.toggle(
                    container,
                    autoConnectTitle,
                    activity.getString(R.string.auto_connect_paired_iphone_desc),
                    activity.getSharedPreferences("diplay", Context.MODE_PRIVATE).getBoolean("auto_connect", true),
                    DiPlayActivityCallback(activity, 13)
                )
                val bootTitle = activity.getString(R.string.open_after_the_car_starts)
                activity.toggle(
                    container,
                    bootTitle,
                    activity.getString(R.string.availability_depends_on_your_head_unit_s_startup_settings),
                    activity.getSharedPreferences("xcertplay_airplay", Context.MODE_PRIVATE).getBoolean("auto_start_on_boot", true),
                    DiPlayActivityCallback(activity, 15)
                )
                return Unit
            }
            2 -> {
                // Id 2 builds the online update card.
                val card = o as LinearLayout
                val hint = activity.getString(R.string.online_update_hint)
                card.addView(activity.label(hint, 15, Glass.current.muted, false))
                // A missing or blank update URL is shown as the not-set text; the row still opens
                // the same editor.
                var baseUrl: String = activity.getSharedPreferences("xcertplay_airplay", Context.MODE_PRIVATE)
                    .getString("update_base_url", null) ?: ""
                val sourceTitle = activity.getString(R.string.update_source_url)
                if (baseUrl.isBlank()) {
                    baseUrl = activity.getString(R.string.update_source_not_set)
                }
                activity.valueRow(card, sourceTitle, baseUrl, DiPlayActivityLambda12(activity, 22))
                val updateStrip = activity.label("", 14, Glass.current.muted, false)
                updateStrip.setPadding(0, activity.dpToPx(10), 0, 0)
                // The status label and the continue button are stored on the activity, so later
                // update steps can change them after this build returns.
                activity.updateStatusView = updateStrip
                val checkLabel = activity.getString(R.string.check_for_updates)
                card.addView(activity.button(checkLabel, true, DiPlayActivityUpdateAction(activity, updateStrip, 0)),
                    activity.matchButton(12))
                card.addView(updateStrip)
                // The staged-update row appears only when a kept update loads, and its title
                // includes the manifest's versionName.
                val staged = DiPlayActivity.KeptUpdate.load(activity)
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
                val continueButton = activity.button(continueLabel, false, DiPlayActivityUpdateAction(activity, updateStrip, 1))
                activity.updateContinueButton = continueButton
                card.addView(continueButton, activity.matchButton(10))
                // Runs after both updateStatusView and updateContinueButton are assigned.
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
                // Id 3 builds the help and diagnostics card; the network ADB switch defaults to
                // on.
                activity.toggle(
                    card,
                    activity.getString(R.string.keep_network_adb_title),
                    activity.getString(R.string.keep_network_adb_desc),
                    activity.getSharedPreferences("xcertplay_airplay", Context.MODE_PRIVATE)
                        .getBoolean("keep_network_adb_ipv6", true),
                    DiPlayActivityCallback(activity, 12)
                )
                val checkTitle = activity.getString(R.string.head_unit_check)
                // The summary needs exactly three verdicts and a saved check time above 0; if
                // either is missing, summary is null and the row shows an empty second line.
                val check = HeadUnitCapabilities.words(activity).takeIf { it.size == 3 }
                val summary: String? = check?.let {
                    // The time is formatted as 24-hour HH:mm with Locale.US, independent of the
                    // device's locale.
                    val at = activity.getSharedPreferences("free_auto_check_summary", Context.MODE_PRIVATE).getLong("at", 0L)
                        .takeIf { t -> t > 0L }
                    at?.let { ms ->
                        activity.getString(R.string.check_summary_port, it[0].first, it[1].first, it[2].first,
                            SimpleDateFormat("HH:mm", Locale.US).format(Date(ms)))
                    }
                }
                // Colour each verdict word of the summary by its status.
                val colored: CharSequence = summary?.let { text ->
                    val spannable = SpannableString(text)
                    // The cursor moves forward through the text, so verdict words are matched left
                    // to right and a repeated word colours its next occurrence.
                    var cursor = 0
                    HeadUnitCapabilities.words(activity).forEach { (word, level) ->
                        val at = text.indexOf(word, cursor).takeIf { idx -> idx >= 0 } ?: return@forEach
                        // PASS and CONNECT_PORT both use the good colour; the when covers all four
                        // statuses, so it needs no else.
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
                // All four export buttons are disabled while an export runs, and only the Save
                // button also switches to the saving label. It is kept on the activity so the
                // export flow can reach it, which is why the list below may use !! right after
                // assigning it.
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
                // The storage note shares the SDK 19 through 28 range used for local-only hotspot:
                // those versions get the choose-location text, others the downloads text.
                val sdk = RealApi.SDK_INT
                val storageNote: String =
                    activity.getString(
                        if (sdk < 29 && sdk >= 19) {
                            R.string.choose_where_to_save_your_report
                        } else {
                            R.string.reports_save_to_downloads_diplay
                        },
                    )
                // The two strings are joined with no separator, so any spacing must be in the
                // resources.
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
                // Shortcut rows are built only while the section is expanded; the expand button
                // before this toggles the flag.
                if (activity.systemShortcutsOpen) {
                    // Eight shortcuts always appear, and the app-permissions one is appended only
                    // when AutostartSettings returns an intent.
                    val shortcuts: List<Pair<String, () -> Any?>> = listOf<Pair<String, () -> Any?>>(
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
                    ) + listOfNotNull<Pair<String, () -> Any?>>(
                        AutostartSettings.miuiPermissionIntent(activity)?.let { intent ->
                            activity.getString(R.string.open_app_permissions) to
                                DiPlayActivityLambda54(activity, 4, intent)
                        },
                    )
                    // Every shortcut gets its own row whose single Open button runs its action.
                    shortcuts.forEach { (label, action) ->
                        activity.actionRow(
                            card,
                            label,
                            "",
                            listOf(
                                activity.miniButton(
                                    activity.getString(R.string.row_open),
                                    action,
                                ),
                            ),
                            true,
                        )
                    }
                }
                return Unit
            }
            4 -> {
                // Id 4 builds the About card, with the shown version in both the heading and the
                // licence line.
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
            5 -> return buildBluetoothCard(o)
            6 -> return buildAppearanceCard(o)
            7 -> return buildCarBrandCard(o)
            8 -> return buildDisplayCard(o)
            9 -> return buildAudioCard(o)
            10 -> return buildWheelCard(o)
            // Id 11 builds the location card; its switch defaults to off.
            11 -> {
                val card = o as LinearLayout
                // The switch callback is another builder with id 16, which hands the Boolean to
                // onLocationReportingChanged.
                activity.toggle(
                    card,
                    activity.getString(R.string.report_location_to_iphone),
                    activity.getString(R.string.sends_precise_android_location_as_carplay_gps_data_when_th),
                    activity.getSharedPreferences("xcertplay_airplay", Context.MODE_PRIVATE).getBoolean("location_reporting_enabled", false),
                    DiPlayCardBuilder(activity, 16),
                )
                activity.nextConnectionNote(card)
            }
            12 -> return buildClusterCard(o)
            13 -> return buildHudCard(o)
            14 -> return addTitleLabel(o)
            15 -> return addSubtitleLabel(o)
            16 -> return onLocationReportingChanged(o)
            // Id 17 only stores the navigation output flag; it does not rebuild the screen.
            17 -> {
                val enabled = o as Boolean
                activity.getSharedPreferences("diplay_byd_outputs", Context.MODE_PRIVATE).edit()
                    .putBoolean("navigation_enabled", enabled)
                    .apply()
            }
            18 -> return onClusterStreamPauseChanged(o)
            19 -> return onBatteryToIphoneChanged(o)
            20 -> return onWheelSpeedChanged(o)
            21 -> return onVideoWhileParkedChanged(o)
            22 -> return onClusterMapChanged(o)
            else -> {
                // Every id not listed above, including 23 and up and negative ids, lands here and
                // stores the automatic cluster layout flag. It then re-renders the screen and
                // reconnects, in that order.
                val enabled = o as Boolean
                activity.getSharedPreferences("diplay_cluster_layout", Context.MODE_PRIVATE).edit()
                    .putBoolean("automatic", enabled)
                    .apply()
                activity.render()
                activity.reconnectForClusterMap()
            }
        }
        return Unit
    }

    /**
     * Receiver used by with(host) in buildDisplayCard; it is the same object as activity.
     */
    private val host: DiPlayActivity get() = activity

    // The section bodies and toggles of the ids above, kept in their own classes.
    private fun buildBluetoothCard(o: Any?): Any? = BtSettingsCard(activity)(o as LinearLayout)
    /**
     * Each helper below creates a new builder or handler for the one call and passes o through,
     * cast where the target needs a LinearLayout or Boolean.
     */
    private fun buildAppearanceCard(o: Any?): Any? = DiPlayActivityCards(activity).buildAppearanceCard(o as LinearLayout)
    private fun buildCarBrandCard(o: Any?): Any? = DiPlayActivityCards(activity).buildCarBrandCard(o as LinearLayout)
    private fun buildAudioCard(o: Any?): Any? = activity.buildAudioCard(o)
    private fun buildWheelCard(o: Any?): Any? = DiPlayWheelClusterCardBuilder(activity).buildWheelCard(o)
    private fun buildClusterCard(o: Any?): Any? = DiPlayWheelClusterCardBuilder(activity).buildClusterCard(o)
    private fun buildHudCard(o: Any?): Any? = HudCardBuilder(activity)(o as LinearLayout)
    private fun addTitleLabel(o: Any?): Any? = DiPlayToggleHandler(activity).addTitleLabel(o as LinearLayout)
    private fun addSubtitleLabel(o: Any?): Any? = DiPlayToggleHandler(activity).addSubtitleLabel(o as LinearLayout)
    private fun onLocationReportingChanged(o: Any?): Any? = DiPlayToggleHandler(activity).onLocationReportingChanged(o as Boolean)
    private fun onClusterStreamPauseChanged(o: Any?): Any? = DiPlayToggleHandler(activity).onClusterStreamPauseChanged(o as Boolean)
    private fun onBatteryToIphoneChanged(o: Any?): Any? = DiPlayToggleHandler(activity).onBatteryToIphoneChanged(o as Boolean)
    private fun onWheelSpeedChanged(o: Any?): Any? = DiPlayToggleHandler(activity).onWheelSpeedChanged(o as Boolean)
    private fun onVideoWhileParkedChanged(o: Any?): Any? = DiPlayToggleHandler(activity).onVideoWhileParkedChanged(o as Boolean)
    private fun onClusterMapChanged(o: Any?): Any? = DiPlayToggleHandler(activity).onClusterMapChanged(o as Boolean)

    /**
     * Builds the display card: rotation, CarPlay size, resolution scale, music buffer, frame rate,
     * HEVC, right-hand drive and full screen. Settings go to the xcertplay_airplay preferences or
     * AirPlayPersistence as soon as they change.
     */
    private fun buildDisplayCard(p1: Any?): Any? { with(host) {
                val content = p1 as LinearLayout
                // The row's click invokes a new id-13 lambda object straight away.
                valueRow(content, getString(R.string.screen_rotation), rotationLabel(ScreenRotation.saved(host))) { DiPlayActivityLambda12(host, 13)() }
                label(getString(R.string.screen_rotation_desc), 13, Glass.current.muted, false)
                    .also { it.setPadding(0, 0, 0, dpToPx(8)); content.addView(it) }

                // The size options follow the order of CarPlaySize.entries, which is also the
                // index the picker returns.
                val sizes = CarPlaySize.entries
                // Snap the saved physical width (clamped to 100..400 mm) to the nearest 50 mm step.
                val saved = CarPlaySize.fromWidthMillimeters(
                    (getSharedPreferences("xcertplay_airplay", Context.MODE_PRIVATE)
                        .getInt("display_width_physical_mm", CarPlaySize.DEFAULT.widthMillimeters)
                        .coerceIn(100, 400) - 75) / 50 * 50 + 100
                )
                // The when covers the three sizes, so it needs no else. Picking an option saves
                // that size with the default physical size basis.
                choice(content, getString(R.string.carplay_size), sizes.map { getString(when (it) { CarPlaySize.LARGE -> R.string.option_size_large; CarPlaySize.MEDIUM -> R.string.option_size_medium; CarPlaySize.SMALL -> R.string.option_size_small }) },
                    sizes.indexOf(saved)) { index ->
                    AirPlayDisplaySettings.saveAppliedSize(host, sizes[index], AirPlayDisplaySettings.DEFAULT_PHYSICAL_SIZE_BASIS)
                }
                label(getString(R.string.changes_the_size_of_carplay_icons_and_text_applying_a_size), 14,
                    Glass.current.muted, false).also { it.setPadding(0, 0, 0, dpToPx(18)); content.addView(it) }

                divider(content)
                // The stored scale is in tenths, clamped to 6..10 with 10 as default. For example,
                // a stored 12 becomes 10 and a stored 3 becomes 6.
                val scaleTenths = getSharedPreferences("xcertplay_airplay", Context.MODE_PRIVATE)
                    .getInt("display_scale_tenths", 10)
                    .coerceIn(6, 10)
                val scaleReadout = label(resolutionScaleCaption(scaleTenths), 16, Glass.current.text, true)

                label(getString(R.string.resolution), 17, Glass.current.text, true).apply {
                    setPadding(0, dpToPx(8), 0, 0)
                    content.addView(this)
                }
                scaleReadout.setPadding(0, dpToPx(4), 0, 0)
                content.addView(scaleReadout)

                // The slider spans 0..4, mapped to tenths by adding 6.
                val slider = SeekBar(host).apply {
                    max = 4
                    // For example, 8 tenths puts the thumb at 2. Progress is set before the
                    // listener is attached, so this initial value triggers no callback.
                    progress = scaleTenths - 6
                    setSplitTrackCompat()
                    setProgressTintCompat(ColorStateList.valueOf(Glass.current.accent))
                    setThumbTintCompat(ColorStateList.valueOf(Glass.current.accent))
                    // Dragging only updates the readout; the value is written once, when the thumb
                    // is released.
                    setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {
                        override fun onProgressChanged(bar: SeekBar, value: Int, fromUser: Boolean) {
                            val tenths = value + 6
                            scaleReadout.text = resolutionScaleCaption(tenths)
                        }
                        override fun onStartTrackingTouch(bar: SeekBar) = Unit
                        // Writes the released position, for example 4 becomes 10 tenths, then
                        // refreshes the readout to match.
                        override fun onStopTrackingTouch(bar: SeekBar) {
                            val tenths = 6 + bar.progress
                            getSharedPreferences("xcertplay_airplay", Context.MODE_PRIVATE).edit {
                                putInt("display_scale_tenths", tenths)
                            }
                            scaleReadout.text = resolutionScaleCaption(tenths)
                        }
                    })
                }
                content.addView(slider, LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT).apply {
                    topMargin = dpToPx(4)
                    bottomMargin = dpToPx(8)
                })
                label(getString(R.string.resolution_slider_hint), 13, Glass.current.muted, false).also {
                    it.setPadding(0, 0, 0, dpToPx(8))
                    content.addView(it)
                }

                // Every preset needs a label here and a help text below; a preset value without
                // one throws IllegalArgumentException while the card is built.
                val bufferLabels = MediaAudioBuffer.presets.map {
                    getString(when (it) {
                        0 -> R.string.music_buffer_minimum
                        50 -> R.string.music_buffer_50_ms
                        100 -> R.string.music_buffer_100_ms
                        150 -> R.string.music_buffer_150_ms
                        300 -> R.string.s_300_ms_default
                        500 -> R.string.s_500_ms
                        1000 -> R.string.s_1000_ms_most_stable
                        else -> throw IllegalArgumentException("no label for a $it ms music buffer")
                    })
                }
                val bufferTitle = getString(R.string.music_buffer)
                // The stored buffer (300 ms when unset) is passed through sanitize before lookup,
                // and a result that is not a preset gives -1, which becomes the first option.
                val bufferIndex = MediaAudioBuffer.presets.indexOf(
                    MediaAudioBuffer.sanitize(
                        getSharedPreferences("xcertplay_airplay", Context.MODE_PRIVATE).getInt("media_buffer_ms", 300)
                    )
                ).coerceAtLeast(0)
                val bufferHelp = MediaAudioBuffer.presets.map {
                    getString(when (it) {
                        0 -> R.string.buf_help_minimum
                        50 -> R.string.buf_help_50
                        100 -> R.string.buf_help_100
                        150 -> R.string.buf_help_150
                        300 -> R.string.buf_help_300
                        500 -> R.string.buf_help_500
                        1000 -> R.string.buf_help_1000
                        else -> throw IllegalArgumentException("no explanation for a $it ms music buffer")
                    })
                }
                // The picker saves the preset's millisecond value, not its index.
                choice(content, bufferTitle, bufferLabels, bufferIndex, optionDescriptions = bufferHelp) { index ->
                    getSharedPreferences("xcertplay_airplay", Context.MODE_PRIVATE).edit {
                        putInt("media_buffer_ms", MediaAudioBuffer.presets[index])
                    }
                }
                label(getString(R.string.music_buffer_desc), 13, Glass.current.muted, false).also {
                    it.setPadding(0, 0, 0, dpToPx(8))
                    content.addView(it)
                }

                val frameRateTitle = getString(R.string.frame_rate)
                // The Automatic caption shows the locked text when either of the two 30 fps lock
                // flags is set.
                val autoFpsCaption = getString(
                    if (AirPlayPersistence.loadAutoFps30Locked(host, false) || AirPlayPersistence.loadAutoFps30Locked(host, true))
                        R.string.frame_rate_auto_locked else R.string.frame_rate_auto
                )
                // Selection: Automatic when the auto flag is set, 60 fps when the stored rate is
                // 60, otherwise 30 fps, so any other stored rate shows as 30.
                choice(content, frameRateTitle,
                    listOf(autoFpsCaption, getString(R.string.s_30_fps_lighter_load), getString(R.string.s_60_fps_smoother_motion)),
                    when { AirPlayPersistence.loadFpsAuto(host) -> 0; AirPlayPersistence.loadFps(host) == 60 -> 2; else -> 1 }) { index ->
                    AirPlayPersistence.saveFpsAuto(host, index == 0)
                    // Choosing Automatic leaves the stored fixed rate untouched, so switching back
                    // to a fixed rate starts from a rate that was really saved.
                    if (index != 0) AirPlayPersistence.saveFps(host, if (index == 2) 60 else 30)
                }
                // The status paragraph appears only in automatic mode.
                if (AirPlayPersistence.loadFpsAuto(host)) {
                    // Sentences are joined by appendAutoStatus: the description, then the last
                    // pick if one parses, then the lock note.
                    val autoStatus = StringBuilder().apply {
                        appendAutoStatus(getString(R.string.frame_rate_auto_desc))
                        // The last auto pick is stored as "<fps>|<rest>".
                        getSharedPreferences("xcertplay_airplay", Context.MODE_PRIVATE)
                            .getString("display_fps_auto_last", null)
                            ?.let { last ->
                                last.substringBefore('|').toIntOrNull()?.let { fps ->
                                    Pair(AirPlayDisplaySettings.sanitizeFps(fps), last.substringAfter('|'))
                                }
                            }
                            ?.let {
                                val (fps, codec) = it
                                // The text before the first '|' must parse as an integer;
                                // otherwise no last-pick sentence is added. The rate is passed
                                // through sanitizeFps before display.
                                appendAutoStatus(getString(R.string.frame_rate_auto_last, fps))
                            }
                        // The lock note uses the same two flags as the Automatic caption.
                        if (AirPlayPersistence.loadAutoFps30Locked(host, false) || AirPlayPersistence.loadAutoFps30Locked(host, true)) appendAutoStatus(getString(R.string.frame_rate_auto_locked_desc))
                    }.toString()
                    label(autoStatus, 13, Glass.current.muted, false).also { it.setPadding(0, 0, 0, dpToPx(8)); content.addView(it) }
                }
                toggle(content, getString(R.string.efficient_video),
                    getString(R.string.use_hevc_leave_off_for_the_widest_head_unit_compatibility),
                    AirPlayPersistence.loadHevcEnabled(host)) {
                    AirPlayPersistence.saveHevcEnabled(host, it)
                }
                // A warning caption is worked out only when HEVC is on and the software decoder
                // preference is off; otherwise there is none.
                val hevcCaption = if (
                    AirPlayPersistence.loadHevcEnabled(host) &&
                    !getSharedPreferences("xcertplay_airplay", Context.MODE_PRIVATE)
                            .getBoolean("hevc_software_decoder", false)
                ) {
                    // Look up the hardware HEVC decoder once and remember the answer, found or not.
                    val cached = NoticeTitleGlyph.cached
                    // The cache is a one-element array, so a missing decoder is cached as null and
                    // the codec list is not queried again. Below SDK 21 no query is made and null
                    // is stored.
                    val hardwareDecoder = if (cached != null) cached[0] else {
                        (if (RealApi.SDK_INT >= 21) {
                            NoticeTitleGlyph.decoders("video/hevc").firstOrNull { NoticeTitleGlyph.isHardware(it) }
                        } else null).also { NoticeTitleGlyph.cached = arrayOf(it) }
                    }
                    when {
                        // Checks run in order: no hardware decoder, then the auto lock, then the
                        // unsustainable flag for the current decoder name. Only the first match is
                        // shown.
                        hardwareDecoder == null -> getString(R.string.hevc_auto_no_hardware)
                        AirPlayPersistence.loadAutoHevcLocked(host) -> getString(R.string.hevc_auto_locked)
                        AirPlayPersistence.loadHevcUnsustainable(
                            host,
                            AirPlayPersistence.hevcDecoderName()
                        ) -> getString(R.string.hevc_fallback)
                        else -> null
                    }
                } else null
                hevcCaption?.let { caption ->
                    label(caption, 13, Glass.current.warning, false).also {
                        it.setPadding(0, 0, 0, dpToPx(8))
                        content.addView(it)
                    }
                }
                // Right-hand drive, off by default.
                toggle(content, getString(R.string.right_hand_drive),
                    getString(R.string.place_carplay_s_controls_closer_to_the_driver),
                    getSharedPreferences("xcertplay_airplay", Context.MODE_PRIVATE)
                        .getBoolean("right_hand_drive", false)) {
                    // Writes the switch's new value at once.
                    getSharedPreferences("xcertplay_airplay", Context.MODE_PRIVATE)
                        .edit { putBoolean("right_hand_drive", it) }
                }
                // Full screen: on only while both the top and the bottom bar are hidden.
                toggle(content, getString(R.string.full_screen),
                    getString(R.string.hide_the_car_s_system_bars_while_carplay_is_open),
                    getSharedPreferences("xcertplay_airplay", Context.MODE_PRIVATE).getBoolean("hide_top_bar", true) && getSharedPreferences("xcertplay_airplay", Context.MODE_PRIVATE).getBoolean("hide_bottom_bar", true)) {
                    // Both bar flags get the same value, so the switch reads back on only while
                    // both are true.
                    getSharedPreferences("xcertplay_airplay", Context.MODE_PRIVATE).edit {
                        putBoolean("hide_top_bar", it)
                        putBoolean("hide_bottom_bar", it)
                    }
                }
                // Final note closing the display card.
                label(getString(R.string.apply_reconnects_carplay_for_size_resolution_music_buffer),
                    13, Glass.current.muted, false).also { it.setPadding(0, dpToPx(12), 0, 0); content.addView(it) }
            }
        return Unit
    }
}

/**
 * Builds the audio card from toggles and two stream pickers, writing to the xcertplay_airplay
 * preferences and AirPlayPersistence.
 */
private fun DiPlayActivity.buildAudioCard(card: Any?): Unit {
                val content = card as LinearLayout
                // Audio focus defaults to off.
                toggle(content, getString(R.string.contrib_audio_home_toggle_audio_focus),
                    getString(R.string.contrib_audio_home_toggle_audio_focus_desc),
                    getSharedPreferences("xcertplay_airplay", Context.MODE_PRIVATE).getBoolean("audio_focus_enabled", false)) {
                    getSharedPreferences("xcertplay_airplay", Context.MODE_PRIVATE).edit { putBoolean("audio_focus_enabled", it) }
                }
                // Shown only where the resource configuration enables it.
                if (resources.getBoolean(R.bool.config_advanced_audio_channel_mapping)) {
                    toggle(content, getString(R.string.advanced_audio_channel_mapping),
                        getString(R.string.use_usage_content_type_routing_instead_of_stream_type),
                        getSharedPreferences("xcertplay_airplay", Context.MODE_PRIVATE)
                            .getBoolean("advanced_audio_channel_mapping", false)) {
                        getSharedPreferences("xcertplay_airplay", Context.MODE_PRIVATE).edit { putBoolean("advanced_audio_channel_mapping", it) }
                    }
                }
                // --- audio routing ---
                // The row is declared before assignment so its own click handler can update its
                // text after a new stream is saved.
                var mediaStreamRow: TextView? = null
                // The dialog reads the stored channel at click time, not at build time, so it
                // starts from the latest saved value; choosing a channel saves it and updates this
                // row's text.
                mediaStreamRow = valueRow(content, getString(R.string.contrib_audio_home_media_channel_label),
                    audioStreamLabel(AirPlayPersistence.loadMediaAudioChannel(this))
                ) { showChannelDialog(getString(R.string.contrib_audio_home_media_channel_label), AirPlayPersistence.loadMediaAudioChannel(this), false) { AirPlayPersistence.saveMediaAudioChannel(this, it); mediaStreamRow?.text = audioStreamLabel(it) } }
                // Given the channel read at build time, so the warning matches the row as first
                // drawn.
                volumeKeyWarning(content, AirPlayPersistence.loadMediaAudioChannel(this))
                // Name the stream the volume keys last reported, if any.
                runCatching {
                    // runCatching returns null when the read throws, as SharedPreferences.getInt
                    // does when the key holds a non-int value, and -1 means no stream recorded;
                    // either way no line is added.
                    getSharedPreferences("free_auto_key_volume", Context.MODE_PRIVATE)
                        .getInt("last_stream", -1).takeIf { it >= 0 }
                }.getOrNull()?.let { stream ->
                    val streamName = when (stream) {
                        // Known stream numbers get their constant's name and any other gets the
                        // plain text STREAM. The number always follows in parentheses, so 3 shows
                        // as STREAM_MUSIC (3).
                        AudioManager.STREAM_MUSIC -> "STREAM_MUSIC"
                        AudioManager.STREAM_VOICE_CALL -> "STREAM_VOICE_CALL"
                        AudioManager.STREAM_SYSTEM -> "STREAM_SYSTEM"
                        AudioManager.STREAM_RING -> "STREAM_RING"
                        AudioManager.STREAM_ALARM -> "STREAM_ALARM"
                        AudioManager.STREAM_DTMF -> "STREAM_DTMF"
                        6 -> "STREAM_BLUETOOTH_SCO"
                        AudioManager.STREAM_NOTIFICATION -> "STREAM_NOTIFICATION"
                        AudioManager.STREAM_ACCESSIBILITY -> "STREAM_ACCESSIBILITY"
                        9 -> "STREAM_TTS"
                        else -> "STREAM"
                    }
                    label(getString(R.string.volume_keys_stream, "$streamName ($stream)"),
                        13, Glass.current.muted, false).also { it.setPadding(0, 0, 0, dpToPx(8)); content.addView(it) }
                }
                var navigationStreamRow: TextView? = null
                // Navigation row, built the same way as the media row above, with its own saved
                // channel.
                navigationStreamRow = valueRow(content, getString(R.string.contrib_audio_home_nav_channel_label),
                    audioStreamLabel(AirPlayPersistence.loadNavigationAudioChannel(this))
                ) { showChannelDialog(getString(R.string.contrib_audio_home_nav_channel_label), AirPlayPersistence.loadNavigationAudioChannel(this), false) { AirPlayPersistence.saveNavigationAudioChannel(this, it); navigationStreamRow?.text = audioStreamLabel(it) } }
                volumeKeyWarning(content, AirPlayPersistence.loadNavigationAudioChannel(this))
                label(getString(R.string.contrib_audio_home_nav_channel_note),
                    14, Glass.current.muted, false).also { it.setPadding(0, dpToPx(8), 0, dpToPx(18)); content.addView(it) }
                // Call audio on the media stream defaults to off.
                toggle(content, getString(R.string.audio277_call_on_media),
                    getString(R.string.audio277_call_on_media_desc),
                    getSharedPreferences("xcertplay_airplay", Context.MODE_PRIVATE).getBoolean("call_audio_on_media", false)) {
                    getSharedPreferences("xcertplay_airplay", Context.MODE_PRIVATE).edit { putBoolean("call_audio_on_media", it) }
                }
}

/** Names an audio channel (0..10) as the channel pickers list it. */
private fun DiPlayActivity.audioStreamLabel(channel: Int): String =
    getString(AudioChannelPreview.CHANNELS[channel.coerceIn(0, 10)])

/** Adds one sentence of the automatic frame-rate status, a space apart from the one before. */
private fun StringBuilder.appendAutoStatus(sentence: String) {
    // An empty builder takes the sentence as it is, so the status text never begins with a space.
    if (isNotEmpty()) append(' ')
    append(sentence)
}
