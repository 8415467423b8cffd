package com.evvelin.xcertplay

import android.text.TextUtils
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.ScrollView
import androidx.activity.ComponentActivity
import com.qipay.R
import com.evvelin.xcertplay.compat.RealApi
import com.evvelin.xcertplay.compat.isDestroyedCompat
import com.evvelin.xcertplay.network.LegacySoftApManager
import com.evvelin.xcertplay.orchestration.ManualHotspotValidation
import com.evvelin.xcertplay.orchestration.WirelessLinkMemory
import com.evvelin.xcertplay.update.UpdateChecker
import java.io.File
import java.lang.ref.WeakReference
import org.bouncycastle.math.ec.`WNafUtil$3`

class DiPlayActivity : ComponentActivity() {

    lateinit var status: FitText
    lateinit var connectButton: FitText
    lateinit var wiredStatus: FitText
    lateinit var wiredButton: FitText
    lateinit var homeRow: ConnectionStatusRow

    /** Step list on the home screen, filled by fillSteps. */
    var stepsList: LinearLayout? = null
    /** Joined-WiFi card on the home screen (null when not shown). */
    var wifiCard: WifiJoinCard? = null
    /** Scroller around the step panel on wide home screens while connecting. */
    var homeStepsScroll: ScrollView? = null

    var railWidthPx = 0
    /** Collects section specs while inColumns builds them. */
    var sectionSink: ArrayList<SectionSpec>? = null
    var settingsTab = 0
    var setupError: String? = null
    var writeSettingsHint = false
    var page = "home"
    val backStack = ArrayList<String>()

    fun home(main: LinearLayout, wide: Boolean, settings: ViewGroup) {
        main.orientation = LinearLayout.VERTICAL
        homeRow = ConnectionStatusRow(this) { this.connectWireless() }

        val home = column()
        // Both branches assign status, connectButton, wiredStatus and wiredButton, so the lateinit
        // fields are set after every render.
        if (homeCompact()) {
            // Connecting or connected: two mini cards above the step panel.
            val state = ConnectionProgress.state
            // Mini cards are drawn compact below a 380dp content width.
            val homeRail = if (railWidthPx == 0) 0 else (railWidthPx / resources.displayMetrics.density).toInt() + 16
            // Worked example, wide: screenWidthDp 1000 and railWidthPx 480 at density 2 give
            // homeRail 256, so (1000 - 256 - 52) / 2 = 346dp per card, below 380, and the cards
            // stack.
            val contentDp = resources.configuration.let {
                if (wide) (it.screenWidthDp - homeRail - 52) / 2 else it.screenWidthDp - 40
            }
            val stackCards = contentDp < 380
            val cards = LinearLayout(this).apply {
                orientation = if (wide) LinearLayout.HORIZONTAL else LinearLayout.VERTICAL
                val wifiCard = miniCard(
                    R.drawable.ic_dp_connection, getString(R.string.tile_wireless_title),
                    stackCards,
                ) { onPrimaryTap() }.also {
                    status = it.engine as FitText; connectButton = it.symmetric as FitText
                }
                val usbCard = miniCard(
                    R.drawable.ic_dp_usb, getString(R.string.tile_wired_title),
                    stackCards,
                ) { connectWired() }.also {
                    wiredStatus = it.engine as FitText; wiredButton = it.symmetric as FitText
                }
                if (orientation == LinearLayout.HORIZONTAL) {
                    addView(wifiCard.coeffs as LinearLayout, LinearLayout.LayoutParams(0, -1, 1f))
                    addView(usbCard.coeffs as LinearLayout, LinearLayout.LayoutParams(0, -1, 1f).apply { setMarginStartCompat(dp(12)) })
                } else {
                    addView(wifiCard.coeffs as LinearLayout, LinearLayout.LayoutParams(-1, -2))
                    addView(usbCard.coeffs as LinearLayout, LinearLayout.LayoutParams(-1, -2).apply { topMargin = dp(10) })
                }
            }
            home.addView(cards, LinearLayout.LayoutParams(-1, -2))

            // Joined-WiFi card, then the step notice and step list.
            val panel = column()
            // Cleared before the rebuild so a card from an earlier render is not kept when the
            // card is hidden.
            wifiCard = null
            if (state.wifiCardShown) {
                WifiJoinCard(
                    this,
                    { onPrimaryTap() },
                    { openWifiSettings() },
                ).also {
                    wifiCard = it
                    it.bind(WirelessLinkMemory.current)
                }.let { panel.addView(it, LinearLayout.LayoutParams(-1, -2).apply { topMargin = dp(10) }) }
            }
            if (state.stepsExpanded) {
                panel.addView(label(getString(
                    if (state.wireless) R.string.steps_inline_wl_102 else R.string.steps_inline_wd_102,
                    ConnectionSteps.of(state.wireless).size,
                ), 15, Glass.current.muted, true), LinearLayout.LayoutParams(-1, -2).apply { topMargin = dp(10) })
                stepsList = card().apply {
                    setPadding(dp(14), dp(10), dp(14), dp(12))
                }.also {
                    panel.addView(it, LinearLayout.LayoutParams(-1, -2).apply { topMargin = dp(6) })
                }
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
                // Posted so the scroll runs after the panel has been laid out.
                if (!state.wifiCardShown) scroller.post { scrollToJoinOffer(scroller, panel) }
            } else {
                homeStepsScroll = null
                home.addView(homeRow, LinearLayout.LayoutParams(-1, -2).apply { topMargin = dp(10) })
                home.addView(panel, LinearLayout.LayoutParams(-1, -2))
            }
        } else {
            // Idle: two full tiles, side by side when wide, stacked otherwise.
            stepsList = null
            wifiCard = null
            homeStepsScroll = null
            // Tiles and pills are built compact on screens shorter than 500dp.
            val compactHome = resources.configuration.screenHeightDp < 500
            val tiles = LinearLayout(this).apply {
                orientation = if (wide) LinearLayout.HORIZONTAL else LinearLayout.VERTICAL
                val group = FitBox.Group()
                // Builds a tile with its two-line hint and connect pill; returns the tile, hint and pill.
                fun tile(icon: Int, title: String, indicator: Boolean, hint: String, hintSp: Int, action: String, onClick: () -> Unit): Pair<`WNafUtil$3`, Pair<FitText, FitText>> {
                    val t = this@DiPlayActivity.tile(icon, title, indicator, compactHome, group, onClick)
                    // The hint height is fixed at two lines plus padding, so tiles stay aligned
                    // whatever the hint length.
                    val statusText = FitText(context, 2, 11f).apply {
                        styled(hintSp, Glass.current.muted, hint, false)
                        tileHint(this)
                        (t.`val$pointMap` as LinearLayout).addView(this, LinearLayout.LayoutParams(-1, paddingTop + paddingBottom + lineHeight * 2))
                    }
                    val actionPill = pill(action, compactHome).also {
                        (t.`val$pointMap` as LinearLayout).addView(it, pillParams(compactHome))
                    }
                    return t to (statusText to actionPill)
                }
                val wirelessHint = wirelessIdleHint()
                val (wirelessTile, wirelessParts) = tile(R.drawable.ic_dp_connection, getString(R.string.tile_wireless_title), true, wirelessHint, if (compactHome) 15 else 17, getString(R.string.card_connect)) { onPrimaryTap() }
                status = wirelessParts.first; connectButton = wirelessParts.second
                val (wiredTile, wiredParts) = tile(R.drawable.ic_dp_usb, getString(R.string.tile_wired_title), false, getString(R.string.tile_wired_hint), if (compactHome) 15 else 17, getString(R.string.card_connect)) { connectWired() }
                wiredStatus = wiredParts.first; wiredButton = wiredParts.second
                if (wide) {
                    addView(wirelessTile.`val$fromWNaf` as FrameLayout, LinearLayout.LayoutParams(0, -1, 1f))
                    addView(View(context), LinearLayout.LayoutParams(dp(18), 1))
                    addView(wiredTile.`val$fromWNaf` as FrameLayout, LinearLayout.LayoutParams(0, -1, 1f))
                } else {
                    addView(wirelessTile.`val$fromWNaf` as FrameLayout, LinearLayout.LayoutParams(-1, dp(230)))
                    addView(View(context).apply { layoutParams = LinearLayout.LayoutParams(1, dp(16)) })
                    addView(wiredTile.`val$fromWNaf` as FrameLayout, LinearLayout.LayoutParams(-1, dp(230)))
                }
            }
            if (wide) home.addView(tiles, LinearLayout.LayoutParams(-1, 0, 1f))
            else home.addView(tiles)
            home.addView(homeRow, LinearLayout.LayoutParams(-1, -2).apply { topMargin = dp(12) })
        }

        // The car-hotspot check applies only from API 26.
        val carhotspotBlocked = RealApi.SDK_INT >= 26 && carHotspotOff()
        val settingsHint = writeSettingsHint && !LegacySoftApManager.canWriteSettings(this)
        if (carhotspotBlocked || settingsHint) {
            home.addView(row().apply {
                gravity = Gravity.CENTER_VERTICAL
                // Without the settings hint, a spacer pushes the hotspot chip to the end.
                if (settingsHint) {
                    addView(label(getString(R.string.write_settings_hint), 14, Glass.current.warning, false).apply {
                        maxLines = 2; ellipsize = TextUtils.TruncateAt.END; gravity = Gravity.CENTER_VERTICAL or Gravity.END
                    }, LinearLayout.LayoutParams(0, -2, 1f))
                    addView(chip(getString(R.string.write_settings_allow)) { grantWriteSettings() })
                } else {
                    addView(View(this@DiPlayActivity), LinearLayout.LayoutParams(0, 1, 1f))
                }
                if (carhotspotBlocked) {
                    addView(chip(getString(R.string.open_car_hotspot_settings)) { openCarHotspotSettings() })
                }
            }, LinearLayout.LayoutParams(-1, -2).apply { topMargin = dp(10) })
        }
        if (carhotspotBlocked) {
            // A missing saved SSID is shown as an empty name in the message.
            val ssid = getSharedPreferences("xcertplay_airplay", MODE_PRIVATE).getString("manual_hotspot_ssid", null)
            home.addView(label(getString(R.string.msg_car_hotspot_off, ssid ?: ""),
                 14, Glass.current.warning, false).apply { setPadding(0, dp(6), 0, 0) })
        }
        setupError?.let { home.addView(label(it, 15, Glass.current.warning, false).apply { setPadding(0, dp(6), 0, 0) }) }
        if (wide) {
            val content = row()
            content.addView(home, LinearLayout.LayoutParams(0, -1, 1f))
            content.addView(View(this), LinearLayout.LayoutParams(dp(16), 1))
            // The settings rail takes exactly railWidthPx; the home column and the 16dp gap share
            // the rest.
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
        // With neither steps nor the WiFi card shown, the idle tiles are used whatever the session
        // state is.
        if (!state.stepsExpanded && !state.wifiCardShown) return false
        val input = connectionInput()
        // A running session that is not yet active is never shown as connected or idle: a stale
        // CONNECTED progress reads as RECONNECTING and IDLE reads as CONNECTING, so the compact
        // layout stays up between attempts.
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
            // Order matters: a blank name is reported before length, and a NUL before passphrase
            // length.
            ssid.isBlank() -> ManualHotspotValidation.Error.EMPTY_NAME
            // The limit counts UTF-8 bytes, not characters: 11 three-byte characters make 33 bytes
            // and fail, while 32 ASCII characters pass.
            ssid.encodeToByteArray().size > 32 -> ManualHotspotValidation.Error.LONG_NAME
            '\u0000' in ssid || '\u0000' in passphrase -> ManualHotspotValidation.Error.INVALID_CHARACTER
            // Passphrase length counts UTF-16 chars; an empty passphrase is accepted and skips
            // this check.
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
        if (!wide) return build(page)
        val specs = ArrayList<SectionSpec>()
        // While the sink is set, sections built by the block are collected into specs rather than
        // added to the page.
        sectionSink = specs
        // The finally clears the sink even when build throws, so a later narrow build is never
        // captured.
        try { build(page) } finally { sectionSink = null }
        for (row in specs.chunked(2)) {
            val equalRow = EqualHeightRow(this)
            row.forEachIndexed { i, spec ->
                if (i > 0) equalRow.addView(View(this), LinearLayout.LayoutParams(dp(18), 1))
                val sectionCard = sectionCard(spec.title, spec.icon, spec.build)
                // Trailing buttons hug the bottom edge; a spacer before them absorbs the equalized height.
                var firstControl = sectionCard.childCount
                // Stops at index 1, so the first child is never counted as a trailing control. For
                // children [title, text, Button, Button], firstControl ends at 2.
                while (firstControl > 1 && sectionCard.getChildAt(firstControl - 1) is Button) firstControl--
                if (firstControl != sectionCard.childCount) {
                    // The weight-1 spacer takes up the height added by EqualHeightRow, pushing the
                    // trailing buttons to the card's bottom edge.
                    sectionCard.addView(View(this), firstControl, LinearLayout.LayoutParams(1, 0, 1f))
                }
                equalRow.addView(sectionCard, LinearLayout.LayoutParams(0, -2, 1f))
            }
            // The 18dp gap and weight-1 filler mirror a paired row, so the lone card keeps half
            // the width.
            if (row.size == 1) { // balance the lone stack; it must not stretch across the page
                equalRow.addView(View(this), LinearLayout.LayoutParams(dp(18), 1))
                equalRow.addView(View(this), LinearLayout.LayoutParams(0, 1, 1f))
            }
            page.addView(equalRow, LinearLayout.LayoutParams(-1, -2).apply { bottomMargin = dp(18) })
        }
    }

    companion object {
        // Update waiting to be resumed, and a weak reference to the resumed screen that can take it.
        @Volatile @JvmField var pendingUpdate: Pair<UpdateChecker.Outcome.Available, File>? = null
        /**
         * Both fields are volatile so a write from one thread is seen by others.
         */
        @Volatile @JvmField var resumedScreen: WeakReference<DiPlayActivity>? = null
    }

    /** Pops back-stack entries until one names a different page, then renders it; falls back to home. */
    fun goBack() {
        while (backStack.isNotEmpty()) {
            val previous = backStack.removeAt(backStack.lastIndex)
            // Entries have the form "page" or "page#tab"; entries that name the current page are
            // dropped without rendering.
            val previousPage = previous.substringBefore('#')
            if (previousPage != page) {
                page = previousPage
                // The tab is restored only when the suffix is a number; a plain "settings" entry
                // makes toIntOrNull null and leaves settingsTab unchanged.
                if (previousPage == "settings") previous.substringAfter('#').toIntOrNull()?.let { settingsTab = it }
                render()
                return
            }
        }
        // An exhausted stack always ends on home.
        page = "home"
        render()
    }

    /**
     * Stores the update and hands it to the resumed screen, if that is another
     * instance that is neither finishing nor destroyed.
     */
    fun handUpdateOn(available: UpdateChecker.Outcome.Available, file: File) {
        // Stored first, so the update stays pending when no other screen can take it now.
        pendingUpdate = available to file
        // The calling instance is skipped, as are screens that are finishing or destroyed; the
        // weak reference may already be cleared.
        resumedScreen?.get()?.takeUnless { it === this || it.isFinishing || it.isDestroyedCompat() }?.resumePendingUpdate()
    }

    /**
     * On a Bluetooth recovery page, goes home and stops the CarPlay session, returning to
     * that page afterwards. Does nothing on other pages.
     */
    fun handleBluetoothRecovery() {
        // The page name is captured before going home, so the callback can reopen it once the
        // session has stopped.
        val recoveryPage = page.takeIf { it == "reconnect" || it == "pair-iphone" || it == "use-wired" } ?: return
        go("home")
        stopCarPlaySession("CarPlay screen asked for Bluetooth recovery: $recoveryPage") { go(recoveryPage) }
    }
}
