package com.evvelin.xcertplay

import android.app.AlertDialog
import android.bluetooth.BluetoothAdapter
import android.content.DialogInterface
import android.content.Intent
import android.content.res.ColorStateList
import android.graphics.Typeface
import android.graphics.drawable.ColorDrawable
import android.os.Build
import android.os.Bundle
import android.provider.Settings
import android.text.TextUtils
import android.util.Log
import android.view.Gravity
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.Switch
import android.widget.TextView
import android.widget.Toast

import androidx.activity.ComponentActivity
import androidx.core.util.ObjectsCompat
import androidx.core.widget.CompoundButtonCompat.Api21Impl
import com.renbedor.v11.ConnectionSettings
import com.qipay.R
import com.evvelin.xcertplay.airplay.WheelAction
import com.evvelin.xcertplay.compat.bluetoothAdapterCompat
import com.evvelin.xcertplay.compat.RealApi
import com.evvelin.xcertplay.orchestration.WirelessHotspotMode
import com.evvelin.xcertplay.orchestration.WirelessLinkMemory
import com.evvelin.xcertplay.usbbt.UsbBtSession
import com.evvelin.xcertplay.usbbt.UsbBtSettings
import kotlin.UnsignedKt

import org.bouncycastle.math.ec.`WNafUtil$3`

class DiPlayActivity : ComponentActivity() {
    // Filled by settings() while it builds, so the section list can be read back.
    @JvmField
    var sectionSink: ArrayList<SectionSpec>? = null

    @JvmField
    var setupError: String? = null

    @JvmField
    var startingOwnActivity = false

    @JvmField
    var startupPermissionStep = 0

    @JvmField
    var usbBtAtRender = false

    @JvmField
    var vendorAtRender = false

    /**
     * Precedence is: explicit selection, then the live link, then (only with auto-select) the last
     * link that came up or a guessed candidate, then the launch setting. Unlike
     * systemHotspotChosen, the live link here is not gated on a running session.
     */
    fun shownWifiLink(): WirelessHotspotMode? {
        val selected = ConnectionSettings.selectedMode(this)
        if (selected != null) {
            return selected
        }
        val autoSelect = AirPlayPersistence.loadWirelessHotspotAutoSelect(this)
        val launch = AirPlayPersistence.loadWirelessHotspotMode(this)
        val live = WirelessLinkMemory.current?.mode as WirelessHotspotMode?
        val lastUp = WirelessLinkMemory.lastUp(this)
        var candidate: WirelessHotspotMode? = null
        if (autoSelect) {
            val carWifi = (applicationContext ?: this).getSharedPreferences("free_auto_car_wifi", 0)
            val ssid = carWifi.getString("ssid", null)?.takeIf { it.isNotBlank() }
            val passphrase = if (ssid != null) carWifi.getString("passphrase", null)?.takeIf { it.isNotBlank() } else null
            val savedCarWifi = if (ssid != null && passphrase != null) HotspotDetailsShown.Words(ssid, passphrase, false) else null
            val candidates = runCatching {
                ObjectsCompat.candidates(this, AirPlayPersistence.loadManualHotspotSsid(this), false)
            }.getOrDefault(emptyList())
            // A saved car Wi-Fi needs both a non-blank SSID and a non-blank passphrase. When
            // present it forces WIFI_P2P over the first candidate. A failing candidate lookup
            // counts as no candidates.
            candidate = if (savedCarWifi != null) WirelessHotspotMode.WIFI_P2P else candidates.firstOrNull()
        }
        return live ?: (if (autoSelect) lastUp ?: candidate else null) ?: launch
    }

    /**
     * The flag is set before super, so it is already true while the launch is in progress. The
     * two-argument overload below does the same.
     */
    override fun startActivityForResult(intent: Intent, requestCode: Int, options: Bundle?) {
        startingOwnActivity = true
        SunTimes.pageStarted(intent, packageName)
        super.startActivityForResult(intent, requestCode, options)
    }

    /**
     * The asked flag is written before the permission chain starts. If the activity is recreated
     * midway, the chain is not restarted. Returns true only on the call that started it.
     */
    fun startFirstLaunchSetupOnce(): Boolean {
        val sp = getSharedPreferences("diplay", 0)
        if (sp.getBoolean(KEY_START_PERMS_ASKED, false)) return false
        sp.edit().putBoolean(KEY_START_PERMS_ASKED, true).apply()
        startupPermissionStep = 0
        nextStartupPermission()
        return true
    }

    fun startWheelWizard(preselect: WheelAction?) {
        val intent = Intent(this, WheelKeysActivity::class.java)
        preselect?.let {
            intent.putExtra("com.evvelin.xcertplay.extra.WHEEL_ACTION", it.storageKey)
        }
        startActivity(intent)
    }

    /**
     * The tile's transport is given by wireless. Progress from the other transport is never shown.
     * While that session runs, this tile gets a fresh State with both flags false. The derived
     * phase is IDLE exactly when the session is not running.
     */
    fun stepsUi(wireless: Boolean): ConnectionUi.Input {
        val input = connectionInput()
        val ready = input.sessionActive
        val r = input.sessionRunning
        val progress = input.progress
        if (progress.wireless != wireless) {
            val phase = when {
                !r -> ConnectionProgress.Phase.IDLE
                ready -> ConnectionProgress.Phase.CONNECTED
                progress.phase == ConnectionProgress.Phase.CONNECTED -> ConnectionProgress.Phase.RECONNECTING
                progress.phase == ConnectionProgress.Phase.IDLE -> ConnectionProgress.Phase.CONNECTING
                else -> progress.phase
            }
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
        // Running and active are only reported when the progress belongs to this tile's transport.
        // Otherwise both are false, though the progress is still copied over.
        return ConnectionUi.Input(
            progress.copy(wireless = wireless),
            r && progress.wireless == wireless,
            ready && progress.wireless == wireless,
            input.reconnect,
            input.wirelessReady,
            input.wirelessIdleHint,
            input.iphoneOnUsb,
            input.iphoneName,
            input.now,
        )
    }

    fun stopCarPlaySession(reason: String, then: () -> Unit) {
        Log.i("xcertplay-boot", "stopping the running CarPlay session: $reason")
        // then() is posted to the UI thread whatever thread stop completes on.
        CarPlayBackgroundSession.stop { runOnUiThread { then() } }
    }

    /**
     * Empty string when no SSID is stored.
     */
    fun storedSsid(): String {
        return getSharedPreferences("xcertplay_airplay", 0).getString("manual_hotspot_ssid", null) ?: ""
    }

    fun styled(tile: Int, action: Int, tab: TextView, str: String, main: Boolean) {
        tab.text = str
        tab.setTextSize(tile.toFloat())
        tab.setTextColor(action)
        tab.gravity = Gravity.CENTER_VERTICAL
        val key = if (main) {
            "sans-serif-medium"
        } else {
            "sans-serif"
        }
        // Style 0 is Typeface.NORMAL. Weight comes only from the family name.
        tab.typeface = Typeface.create(key, 0)
        tab.setLineSpacing(dpToPx(3).toFloat(), 1.0f)
    }

    /**
     * Without auto-select the launch setting decides on its own, even while a different link is
     * live.
     */
    fun systemHotspotChosen(): Boolean {
        val autoSelect = AirPlayPersistence.loadWirelessHotspotAutoSelect(this)
        // Persisted "current" from a past session only counts while a session runs.
        val live = (WirelessLinkMemory.current?.mode as WirelessHotspotMode?)
            ?.takeIf { CarPlayBackgroundSession.hasSession() }
        val launch = AirPlayPersistence.loadWirelessHotspotMode(this)
        val lastUp = WirelessLinkMemory.lastUp(this)
        var candidate: WirelessHotspotMode? = null
        if (autoSelect) {
            val carWifi = (applicationContext ?: this).getSharedPreferences("free_auto_car_wifi", 0)
            val ssid = carWifi.getString("ssid", null)?.takeIf { it.isNotBlank() }
            val passphrase = if (ssid != null) carWifi.getString("passphrase", null)?.takeIf { it.isNotBlank() } else null
            val savedCarWifi = if (ssid != null && passphrase != null) HotspotDetailsShown.Words(ssid, passphrase, false) else null
            val candidates = runCatching {
                ObjectsCompat.candidates(this, AirPlayPersistence.loadManualHotspotSsid(this), false)
            }.getOrDefault(emptyList())
            candidate = if (savedCarWifi != null) WirelessHotspotMode.WIFI_P2P else candidates.firstOrNull()
        }
        val sdk = RealApi.SDK_INT
        val rowMode = when {
            !autoSelect -> QrBitmap.of(sdk, launch)
            live != null -> QrBitmap.of(sdk, live)
            lastUp != null -> QrBitmap.of(sdk, lastUp)
            candidate != null -> QrBitmap.of(sdk, candidate)
            else -> CarWifiRow.Mode.OTHER
        }
        // Mapped by enum name. valueOf throws IllegalArgumentException if CarWifiRowMode has no
        // constant with that name.
        return CarWifiRowMode.valueOf(rowMode.name) == CarWifiRowMode.SYSTEM
    }

    /**
     * Call after show(). getButton returns null for buttons the dialog lacks, and those are
     * skipped.
     */
    fun tallButtons(dialog: AlertDialog) {
        for (type in listOf(DialogInterface.BUTTON_POSITIVE, DialogInterface.BUTTON_NEGATIVE, DialogInterface.BUTTON_NEUTRAL)) {
            dialog.getButton(type)?.apply {
                // TextView's minHeight and View's minimumHeight are separate floors. Both are
                // raised so the 56dp height holds.
                minHeight = dpToPx(56)
                minimumHeight = dpToPx(56)
            }
        }
    }

    fun tile(content: Int, trailing: String, leading: Boolean, loading: Boolean, picture: FitBox.Group, paddingDp: () -> Unit): `WNafUtil$3` {
        val column = column().apply {
            gravity = Gravity.CENTER_HORIZONTAL
        }
        val badgeSizeDp = if (loading) 60 else 76
        // The badge is dropped on car layouts shorter than 420dp. When loading, the sizes shrink:
        // a 60dp badge with 30 instead of 76 with 38, and a 23 title instead of 27.
        if (!carLayout() || resources.configuration.screenHeightDp >= 420) {
            val badgeView = badge(content, badgeSizeDp, if (loading) 30 else 38)
            column.addView(badgeView, LinearLayout.LayoutParams(dpToPx(badgeSizeDp), dpToPx(badgeSizeDp)))
        }
        val titleView = label(trailing, if (loading) 23 else 27, Glass.current.text, true).apply {
            gravity = Gravity.CENTER
            setPadding(0, dpToPx(if (loading) 8 else 14), 0, 0)
            maxLines = 1
            ellipsize = TextUtils.TruncateAt.END
        }
        column.addView(titleView, LinearLayout.LayoutParams(-1, -2))
        val originalTile = FrameLayout(this).apply {
            val panel = Glass.panel(this@DiPlayActivity, if (leading) Glass.Kind.TILE_PRIMARY else Glass.Kind.TILE, 30.0f)
            val drawable = rippleCompat(ColorStateList.valueOf(Glass.current.ripple), panel, null)
            setBackgroundCompat(drawable)
            isClickable = true
            isFocusable = true
            contentDescription = trailing
            setOnClickListener { paddingDp() }
        }
        val fitBox = FitBox(this, picture).apply {
            setPadding(dpToPx(16), dpToPx(if (loading) 10 else 16), dpToPx(16), dpToPx(if (loading) 10 else 16))
            addView(column)
        }
        originalTile.addView(fitBox, FrameLayout.LayoutParams(-1, -1))
        return `WNafUtil$3`(originalTile, column, 3, false)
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
        Toast.makeText(this, message, Toast.LENGTH_LONG).show()
    }

    /**
     * askForPermission is only the initial checked state. The listener is attached after isChecked
     * is set, so the initial value never reaches callback.
     */
    fun toggle(layout: LinearLayout, title: String, intent: String, askForPermission: Boolean, callback: (Boolean) -> Unit) {
        divider(layout)
        val toggleRow = row().apply {
            gravity = Gravity.CENTER_VERTICAL
            val verticalPadding = dpToPx(12)
            setPadding(0, verticalPadding, 0, verticalPadding)
        }
        val titles = column()
        titles.addView(label(title, 17, Glass.current.text, true))
        titles.addView(label(intent, 13, Glass.current.muted, false).apply {
            setPadding(0, dpToPx(4), dpToPx(16), 0)
        })
        toggleRow.addView(titles, LinearLayout.LayoutParams(0, -2, 1.0f))
        val switch = Switch(this).apply {
            contentDescription = title
            isChecked = askForPermission
            minHeight = dpToPx(56)
            val thumbColor = ColorStateList.valueOf(Glass.current.accent)
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                Api21Impl.setButtonTintList(this, thumbColor)
            }
            setOnCheckedChangeListener { _, isChecked -> callback(isChecked) }
        }
        toggleRow.addView(switch)
        layout.addView(toggleRow)
    }

    /**
     * Null on API 26 and later, and also when the setting is absent or unreadable.
     * Settings.Secure.getInt throws SettingNotFoundException for a missing key.
     */
    fun unknownSourcesSetting(): Int? {
        if (RealApi.SDK_INT >= 26) return null
        return try {
            Settings.Secure.getInt(contentResolver, "install_non_market_apps")
        } catch (_: Throwable) {
            null
        }
    }

    fun usbBluetoothAdapterPresent(): Boolean {
        return UsbBtSession.dongle(this) != null
    }

    fun valueRow(layout: LinearLayout, title: String, valueText: String, onClick: () -> Unit): TextView {
        divider(layout)
        val row = row().apply {
            gravity = Gravity.CENTER_VERTICAL
            minimumHeight = dpToPx(56)
            val verticalPadding = dpToPx(10)
            setPadding(0, verticalPadding, 0, verticalPadding)
            val touchFeedback = rippleCompat(ColorStateList.valueOf(Glass.current.ripple),
                ColorDrawable(0), ColorDrawable(-1))
            setBackgroundCompat(touchFeedback)
            isClickable = true
            isFocusable = true
            contentDescription = title
        }
        row.setOnClickListener { onClick() }
        val labelView = label(title, 17, Glass.current.text, true)
        row.addView(labelView, LinearLayout.LayoutParams(0, -2, 1.0f))
        val v = label(valueText, 15, Glass.current.accent, false)
        // Gravity.END | Gravity.CENTER_VERTICAL, so the value hugs the end edge.
        v.gravity = 8388629
        v.maxLines = 2
        v.ellipsize = TextUtils.TruncateAt.END
        val chevron = label("›", 22, Glass.current.muted, false)
        val rowValue = RowValueBox(this, labelView, chevron, dpToPx(10))
        rowValue.addView(v, FrameLayout.LayoutParams(-2, -2, 8388629))
        val rowLp = LinearLayout.LayoutParams(-2, -2)
        rowLp.setMarginStartCompat(dpToPx(12))
        row.addView(rowValue, rowLp)
        val arrowLp = LinearLayout.LayoutParams(-2, -2)
        arrowLp.setMarginStartCompat(dpToPx(10))
        row.addView(chevron, arrowLp)
        layout.addView(row)
        // The value view is returned so the caller can update its text later.
        return v
    }

    fun vendorBluetoothOnly(): Boolean {
        val adapter: BluetoothAdapter? = runCatching { bluetoothAdapterCompat(this) }.getOrNull()
        return QrBitmap.route(this, adapter) == BluetoothRoute.GUIDE_TO_USB
    }

    fun volumeKeyWarning(layout: LinearLayout, leaving: Int) {
        // Values 0 and 3 show no warning.
        if (leaving == 0 || leaving == 3) return
        val warning = getString(R.string.volume_keys_cannot_reach)
        layout.addView(label(warning, 13, Glass.current.warning, false).apply {
            setPadding(0, 0, 0, dpToPx(8))
        })
    }

    /**
     * Builds the whole settings UI into a throwaway column only to collect section specs. The sink
     * is cleared in finally so later settings() calls don't append to this list, even if building
     * throws. Returns -1 when no section matches.
     */
    fun wheelTabIndex(): Int {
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
            // Titles are compared as localized strings, so the match follows the current locale.
            if (section.title == getString(R.string.wheel_keys_title)) {
                return index
            }
            index++
        }
        return -1
    }

    /**
     * Order of precedence: setup error, USB Bluetooth, vendor Bluetooth, remembered iPhone, then
     * unpaired.
     */
    fun wirelessIdleHint(): String {
        if (setupError != null) {
            return getString(R.string.setup_needs_attention)
        }
        if (usbBtAtRender) {
            // Count the stored link keys that still decode.
            val linkKeys = runCatching {
                (applicationContext ?: this).getSharedPreferences("free_auto_usb_bt_link_keys", 0).all.values
                    .count { UnsignedKt.`decode$shared_release`(it as? String) != null }
            }.getOrDefault(0)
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
            val phoneName = getSharedPreferences("diplay", 0).getString("phone_name", null)
            // Used when no phone name has been stored.
            return prefix + (phoneName ?: "Your iPhone")
        }
        return getString(R.string.tile_wireless_unpaired)
    }

    override fun startActivityForResult(intent: Intent, requestCode: Int) {
        startingOwnActivity = true
        SunTimes.pageStarted(intent, packageName)
        super.startActivityForResult(intent, requestCode)
    }

    companion object {
        private const val KEY_START_PERMS_ASKED = "startup_permissions_asked"
    }
}
