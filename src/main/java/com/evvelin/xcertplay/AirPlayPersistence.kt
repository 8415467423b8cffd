/*
 * Stores and reads CarPlay settings in one private SharedPreferences file, each value under its
 * own key, and also reads a few facts from the device itself: its hardware HEVC decoder, its name
 * and its system hotspot. Every save goes through edit, which applies one batch of changes. Every
 * load supplies a default, and some loads also narrow the stored value. The hotspot sync copies
 * the system's details into the manual hotspot keys, and the icon saver writes a PNG into the
 * app's files directory.
 */
package com.evvelin.xcertplay

import android.content.Context
import android.content.SharedPreferences
import android.graphics.Bitmap
import android.media.MediaCodecList
import android.os.Build
import android.provider.Settings
import com.evvelin.xcertplay.airplay.CarPlayClusterDisplay
import com.evvelin.xcertplay.airplay.CarPlaySize
import com.evvelin.xcertplay.network.SystemHotspotControl
import com.evvelin.xcertplay.orchestration.ManualHotspotBand
import com.evvelin.xcertplay.orchestration.ManualHotspotSecurity
import com.evvelin.xcertplay.orchestration.WirelessHotspotMode
import java.io.File
import java.io.FileOutputStream

/** The CarPlay settings in the preferences `xcertplay_airplay`. */
object AirPlayPersistence {
    private fun prefs(context: Context): SharedPreferences =
        context.getSharedPreferences("xcertplay_airplay", Context.MODE_PRIVATE)

    /**
     * Builds all changes on one editor and hands them to Editor.apply, which updates memory at
     * once and writes to disk in the background, so several puts in one call land together.
     */
    private fun edit(context: Context, change: SharedPreferences.Editor.() -> Unit) = prefs(context).edit().apply(change).apply()

    fun loadWirelessEnabled(context: Context) = prefs(context).getBoolean("wireless_enabled", true)

    // Frame rate: `display_fps_mode` is "auto" or "manual"; the manual rate stays stored while auto is on.
    fun loadFpsAuto(context: Context) = prefs(context).getString("display_fps_mode", "auto") == "auto"

    fun saveFpsAuto(context: Context, auto: Boolean) = edit(context) { putString("display_fps_mode", if (auto) "auto" else "manual") }

    /**
     * A missing rate, or any stored rate other than 60, reads as 30; for example, a stored 45
     * comes back as 30.
     */
    fun loadFps(context: Context) = if (prefs(context).getInt("display_fps", 30) == 60) 60 else 30

    /**
     * Changes only the rate and leaves display_fps_mode as it is, so under auto the value waits
     * for a later switch to manual.
     */
    fun saveFps(context: Context, fps: Int) = edit(context) { putInt("display_fps", fps) }

    /**
     * Sets manual mode and the rate in one edit, so the two keys change together.
     */
    fun saveManualFps(context: Context, fps: Int) = edit(context) { putString("display_fps_mode", "manual"); putInt("display_fps", fps) }

    /** "auto" or the manual rate. */
    fun fpsSummary(context: Context) = if (loadFpsAuto(context)) "auto" else loadFps(context).toString()

    /** Auto picked 30 fps for good on the wireless or the wired link, after 60 fps did not run smoothly. */
    fun loadAutoFps30Locked(context: Context, wireless: Boolean) =
        autoLocks(context).contains(if (wireless) "fps30_wireless" else "fps30_wired")

    fun loadHevcEnabled(context: Context) = prefs(context).getBoolean("hevc_enabled", false)

    fun saveHevcEnabled(context: Context, enabled: Boolean) = edit(context) { putBoolean("hevc_enabled", enabled) }

    fun loadAutoHevcLocked(context: Context) = autoLocks(context).contains("hevc")

    /** The [decoder] was recorded as unable to keep up with HEVC. */
    fun loadHevcUnsustainable(context: Context, decoder: String?) =
        decoder != null && prefs(context).getStringSet("video_hevc_unsustainable_decoders", null)?.contains(decoder) == true

    /** The first hardware HEVC decoder of this head unit. */
    fun hevcDecoderName(): String? = runCatching {
        // Any failure while listing codecs yields null through runCatching, as does a head unit
        // with no matching decoder. The OMX.google. and c2.android. prefixes exclude the
        // platform's software decoders, so only a hardware one is named.
        MediaCodecList(MediaCodecList.REGULAR_CODECS).codecInfos.firstOrNull { info ->
            !info.isEncoder && info.supportedTypes.any { it.equals("video/hevc", true) } &&
                !info.name.startsWith("OMX.google.") && !info.name.startsWith("c2.android.")
        }?.name
    }.getOrNull()

    /**
     * A missing set reads as empty, so every lock check is false until a set is stored.
     */
    private fun autoLocks(context: Context): Set<String> = prefs(context).getStringSet("auto_video_locks_275", null).orEmpty()

    fun loadMediaBufferMillis(context: Context) = prefs(context).getInt("media_buffer_ms", 300)

    fun loadWidthPhysicalMm(context: Context) =
        prefs(context).getInt("display_width_physical_mm", CarPlaySize.DEFAULT.widthMillimeters)

    /**
     * A missing value reads as 10, and stored tenths are clamped to 6..10: a stored 4 reads as 6
     * and a stored 12 as 10.
     */
    fun loadDisplayScaleTenths(context: Context) = prefs(context).getInt("display_scale_tenths", 10).coerceIn(6, 10)

    // Audio channels 0..10; anything else reads as 0.
    fun loadMediaAudioChannel(context: Context) = prefs(context).getInt("media_audio_channel", 0).takeIf { it in 0..10 } ?: 0

    fun saveMediaAudioChannel(context: Context, channel: Int) = edit(context) { putInt("media_audio_channel", channel) }

    /**
     * Uses the same 0..10 range as the media channel, which matches the eleven entries of
     * AudioChannelPreview.CHANNELS.
     */
    fun loadNavigationAudioChannel(context: Context) =
        prefs(context).getInt("navigation_audio_channel", 0).takeIf { it in 0..10 } ?: 0

    fun saveNavigationAudioChannel(context: Context, channel: Int) = edit(context) { putInt("navigation_audio_channel", channel) }

    /**
     * Matches the stored name against the enum entries; a missing or unknown name falls back to
     * MAP_WITH_TURN_CARD.
     */
    fun loadClusterContent(context: Context): CarPlayClusterDisplay.Content =
        CarPlayClusterDisplay.Content.entries.firstOrNull { it.name == prefs(context).getString("cluster_content", null) }
            ?: CarPlayClusterDisplay.Content.MAP_WITH_TURN_CARD

    fun saveClusterContent(context: Context, content: CarPlayClusterDisplay.Content) =
        edit(context) { putString("cluster_content", content.name) }

    fun loadClusterMapScalePercent(context: Context) = prefs(context).getInt("cluster_map_scale_percent", 100)

    fun saveClusterMapScalePercent(context: Context, percent: Int) = edit(context) { putInt("cluster_map_scale_percent", percent) }

    fun loadWirelessHotspotAutoSelect(context: Context) = prefs(context).getBoolean("wireless_hotspot_auto_select", true)

    /** The saved link; a name that is no mode reads as Wi-Fi Direct. */
    fun loadWirelessHotspotMode(context: Context): WirelessHotspotMode =
        WirelessHotspotMode.entries.firstOrNull { it.name == prefs(context).getString("wireless_hotspot_mode", null) }
            ?: WirelessHotspotMode.WIFI_P2P

    fun saveWirelessHotspotMode(context: Context, mode: WirelessHotspotMode) =
        edit(context) { putString("wireless_hotspot_mode", mode.name) }

    fun loadManualHotspotSsid(context: Context): String? = prefs(context).getString("manual_hotspot_ssid", null)

    fun saveManualHotspotSsid(context: Context, ssid: String) = edit(context) { putString("manual_hotspot_ssid", ssid) }

    fun saveManualHotspotPassphrase(context: Context, passphrase: String) =
        edit(context) { putString("manual_hotspot_passphrase", passphrase) }

    fun saveManualHotspotSecurity(context: Context, security: ManualHotspotSecurity) =
        edit(context) { putString("manual_hotspot_security", security.name) }

    fun saveManualHotspotBand(context: Context, band: ManualHotspotBand) = edit(context) { putString("manual_hotspot_band", band.name) }

    /** Back to the automatic channel. */
    fun saveManualHotspotChannel(context: Context) = edit(context) { remove("manual_hotspot_channel") }

    /**
     * Copies the system hotspot's name and password into the manual hotspot settings. True when
     * the system hotspot could be read, so the system manages those details.
     */
    fun syncManualHotspotFromSystem(context: Context): Boolean {
        // A read that throws or returns null ends here with false, and nothing is written.
        val system = runCatching { SystemHotspotControl.read(context) }.getOrNull() ?: return false
        // A null or blank name also returns false, so the stored manual name is never replaced by
        // an empty one.
        val name = system.name?.takeIf { it.isNotBlank() } ?: return false
        // A missing password is stored as empty, which marks the hotspot open below.
        val password = system.password.orEmpty()
        edit(context) {
            putString("manual_hotspot_ssid", name)
            putString("manual_hotspot_passphrase", password)
            // Security follows the password: an empty one gives OPEN and any other gives WPA2,
            // while the band and channel keys are left untouched.
            putString("manual_hotspot_security", (if (password.isEmpty()) ManualHotspotSecurity.OPEN else ManualHotspotSecurity.WPA2).name)
        }
        return true
    }

    fun saveOemLabel(context: Context, label: String) = edit(context) { putString("oem_label", label) }

    /** The head unit's device name, else its model. */
    fun defaultOemLabel(context: Context): String =
        runCatching { Settings.Global.getString(context.contentResolver, "device_name") }.getOrNull()?.takeIf { it.isNotBlank() }
            ?: Build.MODEL

    /** Writes [bitmap] as the icon the iPhone shows for the car (`files/airplay-icon.png`); throws on failure. */
    fun saveCustomAirPlayIcon(context: Context, bitmap: Bitmap) {
        // Overwrites the same file each time. use closes the stream even when compress throws, and
        // PNG ignores the quality argument of 100.
        FileOutputStream(File(context.filesDir, "airplay-icon.png")).use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
    }

    /**
     * Gives two lowercase hex digits per byte, with negative bytes formatted as unsigned: byte
     * values 10 and -1 give 0a and ff, and an empty array gives an empty string.
     */
    fun toHex(bytes: ByteArray): String = bytes.joinToString("") { "%02x".format(it) }
}
