package com.evvelin.xcertplay

import android.content.Context
import android.content.res.ColorStateList
import android.media.AudioManager
import android.widget.LinearLayout
import android.widget.SeekBar
import android.widget.TextView
import androidx.core.content.edit
import com.qipay.R
import com.evvelin.xcertplay.airplay.AirPlayDisplaySettings
import com.evvelin.xcertplay.airplay.CarPlaySize
import com.evvelin.xcertplay.compat.RealApi
import com.evvelin.xcertplay.media.MediaAudioBuffer

/**
 * Builds the video settings card. The argument must be the card's LinearLayout, otherwise the cast
 * throws. Rows are added in display order, and every change is written to the "xcertplay_airplay"
 * preferences as soon as it is made.
 */
internal class DiPlayCardBuilder(private val host: DiPlayActivity) : (Any?) -> Any? {
    override fun invoke(p1: Any?): Any? { with(host) {
                val content = p1 as LinearLayout
                valueRow(content, getString(R.string.screen_rotation), rotationLabel(ScreenRotation.saved(host))) { chooseRotation(getString(R.string.screen_rotation)) }
                label(getString(R.string.screen_rotation_desc), 13, Glass.current.muted, false)
                    .also { it.setPadding(0, 0, 0, dpToPx(8)); content.addView(it) }

                // For example, a saved 180 mm gives (180 - 75) / 50 * 50 + 100 = 200, and 124 mm
                // gives 100.
                val sizes = CarPlaySize.entries
                // Snap the saved physical width (clamped to 100..400 mm) to the nearest 50 mm step.
                val saved = CarPlaySize.fromWidthMillimeters(
                    (getSharedPreferences("xcertplay_airplay", Context.MODE_PRIVATE)
                        .getInt("display_width_physical_mm", CarPlaySize.DEFAULT.widthMillimeters)
                        .coerceIn(100, 400) - 75) / 50 * 50 + 100
                )
                choice(content, getString(R.string.carplay_size), sizes.map { getString(when (it) { CarPlaySize.LARGE -> R.string.option_size_large; CarPlaySize.MEDIUM -> R.string.option_size_medium; CarPlaySize.SMALL -> R.string.option_size_small }) },
                    sizes.indexOf(saved)) { index ->
                    AirPlayDisplaySettings.saveAppliedSize(host, sizes[index], AirPlayDisplaySettings.DEFAULT_PHYSICAL_SIZE_BASIS)
                }
                label(getString(R.string.changes_the_size_of_carplay_icons_and_text_applying_a_size), 14,
                    Glass.current.muted, false).also { it.setPadding(0, 0, 0, dpToPx(18)); content.addView(it) }

                divider(content)
                // The slider holds only 0..4, so the stored tenths are clamped to 6..10 and
                // shifted by 6. A stored 8 shows as progress 2.
                val scaleTenths = getSharedPreferences("xcertplay_airplay", Context.MODE_PRIVATE)
                    .getInt("display_scale_tenths", 10)
                    .coerceIn(6, 10)
                // The readout is created first so the slider listener can update it, but it is
                // added to the card after the title so that it appears below it.
                val scaleReadout = label(resolutionScaleCaption(scaleTenths), 16, Glass.current.text, true)

                label(getString(R.string.resolution), 17, Glass.current.text, true).apply {
                    setPadding(0, dpToPx(8), 0, 0)
                    content.addView(this)
                }
                scaleReadout.setPadding(0, dpToPx(4), 0, 0)
                content.addView(scaleReadout)

                val slider = SeekBar(host).apply {
                    max = 4
                    progress = scaleTenths - 6
                    setSplitTrackCompat()
                    setProgressTintCompat(ColorStateList.valueOf(Glass.current.accent))
                    setThumbTintCompat(ColorStateList.valueOf(Glass.current.accent))
                    setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {
                        // Dragging only refreshes the caption. The value is written once, when the
                        // touch ends.
                        override fun onProgressChanged(bar: SeekBar, value: Int, fromUser: Boolean) {
                            val tenths = value + 6
                            scaleReadout.text = resolutionScaleCaption(tenths)
                        }
                        override fun onStartTrackingTouch(bar: SeekBar) = Unit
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

                // Each preset needs a matching label here and a help text below, or building this
                // card throws. Both lists keep the order of MediaAudioBuffer.presets, so a chosen
                // index maps straight back to its millisecond value.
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
                // indexOf gives -1 when the sanitized value is not among the presets.
                // coerceAtLeast(0) then selects the first preset instead of passing an invalid
                // index to choice.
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
                choice(content, bufferTitle, bufferLabels, bufferIndex, descriptions = bufferHelp) { index ->
                    getSharedPreferences("xcertplay_airplay", Context.MODE_PRIVATE).edit {
                        putInt("media_buffer_ms", MediaAudioBuffer.presets[index])
                    }
                }
                label(getString(R.string.music_buffer_desc), 13, Glass.current.muted, false).also {
                    it.setPadding(0, 0, 0, dpToPx(8))
                    content.addView(it)
                }

                val frameRateTitle = getString(R.string.frame_rate)
                // The auto caption reads as locked if either of the two lock flags is set.
                val autoFpsCaption = getString(
                    if (AirPlayPersistence.loadAutoFps30Locked(host, false) || AirPlayPersistence.loadAutoFps30Locked(host, true))
                        R.string.frame_rate_auto_locked else R.string.frame_rate_auto
                )
                // Index 0 is auto, 1 is 30 fps and 2 is 60 fps. Any saved rate other than 60 shows
                // as 30.
                choice(content, frameRateTitle,
                    listOf(autoFpsCaption, getString(R.string.s_30_fps_lighter_load), getString(R.string.s_60_fps_smoother_motion)),
                    when { AirPlayPersistence.loadFpsAuto(host) -> 0; AirPlayPersistence.loadFps(host) == 60 -> 2; else -> 1 }) { index ->
                    AirPlayPersistence.saveFpsAuto(host, index == 0)
                    // Choosing auto leaves the last manual rate stored, so switching back later
                    // restores it.
                    if (index != 0) AirPlayPersistence.saveFps(host, if (index == 2) 60 else 30)
                }
                if (AirPlayPersistence.loadFpsAuto(host)) {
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
                                appendAutoStatus(getString(R.string.frame_rate_auto_last, fps))
                            }
                        if (AirPlayPersistence.loadAutoFps30Locked(host, false) || AirPlayPersistence.loadAutoFps30Locked(host, true)) appendAutoStatus(getString(R.string.frame_rate_auto_locked_desc))
                    }.toString()
                    label(autoStatus, 13, Glass.current.muted, false).also { it.setPadding(0, 0, 0, dpToPx(8)); content.addView(it) }
                } else {
                    val manualFps = AirPlayPersistence.loadFps(host)
                }
                toggle(content, getString(R.string.efficient_video),
                    getString(R.string.use_hevc_leave_off_for_the_widest_head_unit_compatibility),
                    AirPlayPersistence.loadHevcEnabled(host)) {
                    AirPlayPersistence.saveHevcEnabled(host, it)
                }
                // The warning is only considered while HEVC is on and the software decoder
                // preference is off.
                val hevcCaption = if (
                    AirPlayPersistence.loadHevcEnabled(host) &&
                    !getSharedPreferences("xcertplay_airplay", Context.MODE_PRIVATE)
                            .getBoolean("hevc_software_decoder", false)
                ) {
                    // Look up the hardware HEVC decoder once and remember the answer, found or not.
                    val cached = QrBitmap.cached
                    val hardwareDecoder = if (cached != null) cached[0] else {
                        (if (RealApi.SDK_INT >= 21) {
                            NoticeTitleGlyph.decoders("video/hevc").firstOrNull { NoticeTitleGlyph.isHardware(it) }
                        } else null).also { QrBitmap.cached = arrayOf(it) }
                    }
                    when {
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
                    getSharedPreferences("xcertplay_airplay", Context.MODE_PRIVATE)
                        .edit { putBoolean("right_hand_drive", it) }
                }
                // Full screen: on only while both the top and the bottom bar are hidden.
                toggle(content, getString(R.string.full_screen),
                    getString(R.string.hide_the_car_s_system_bars_while_carplay_is_open),
                    getSharedPreferences("xcertplay_airplay", Context.MODE_PRIVATE).getBoolean("hide_top_bar", true) && getSharedPreferences("xcertplay_airplay", Context.MODE_PRIVATE).getBoolean("hide_bottom_bar", true)) {
                    getSharedPreferences("xcertplay_airplay", Context.MODE_PRIVATE).edit {
                        putBoolean("hide_top_bar", it)
                        putBoolean("hide_bottom_bar", it)
                    }
                }
                label(getString(R.string.apply_reconnects_carplay_for_size_resolution_music_buffer),
                    13, Glass.current.muted, false).also { it.setPadding(0, dpToPx(12), 0, 0); content.addView(it) }
            }
        return Unit
    }
}

/**
 * Builds the audio settings card into the given LinearLayout, and the cast throws for any other
 * type. Toggles and stream choices are saved immediately.
 */
private fun DiPlayActivity.buildAudioCard(card: Any?): Unit {
                val content = card as LinearLayout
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
                val mediaStreamLabel: (Int) -> String = { audioStreamLabel(it) }
                // The row is declared before assignment so its own click handler can update its
                // text after a new stream is saved.
                var mediaStreamRow: TextView? = null
                mediaStreamRow = valueRow(content, getString(R.string.contrib_audio_home_media_channel_label),
                    mediaStreamLabel(AirPlayPersistence.loadMediaAudioChannel(this))
                ) { prompt("Media audio stream", AIRPLAY_CHANNEL_OPTIONS, AirPlayPersistence.loadMediaAudioChannel(this)) { AirPlayPersistence.saveMediaAudioChannel(this, it); mediaStreamRow?.text = mediaStreamLabel(it) } }
                volumeKeyWarning(content, AirPlayPersistence.loadMediaAudioChannel(this))
                // Name the stream the volume keys last reported, if any.
                runCatching {
                    getSharedPreferences("free_auto_key_volume", Context.MODE_PRIVATE)
                        .getInt("last_stream", -1).takeIf { it >= 0 }
                }.getOrNull()?.let { stream ->
                    val streamName = when (stream) {
                        AudioManager.STREAM_MUSIC -> "STREAM_MUSIC"
                        AudioManager.STREAM_VOICE_CALL -> "STREAM_VOICE_CALL"
                        AudioManager.STREAM_SYSTEM -> "STREAM_SYSTEM"
                        AudioManager.STREAM_RING -> "STREAM_RING"
                        AudioManager.STREAM_ALARM -> "STREAM_ALARM"
                        AudioManager.STREAM_DTMF -> "STREAM_DTMF"
                        // Streams 6 and 9 are written as numbers because AudioManager has no
                        // public constants for them. Unknown values fall back to "STREAM", and the
                        // number is still shown.
                        6 -> "STREAM_BLUETOOTH_SCO"
                        AudioManager.STREAM_NOTIFICATION -> "STREAM_NOTIFICATION"
                        AudioManager.STREAM_ACCESSIBILITY -> "STREAM_ACCESSIBILITY"
                        9 -> "STREAM_TTS"
                        else -> "STREAM"
                    }
                    label(getString(R.string.volume_keys_stream, "$streamName ($stream)"),
                        13, Glass.current.muted, false).also { it.setPadding(0, 0, 0, dpToPx(8)); content.addView(it) }
                }
                val navigationStreamLabel: (Int) -> String = { audioStreamLabel(it) }
                var navigationStreamRow: TextView? = null
                // The same self-referencing pattern as the media row, applied to the navigation
                // stream.
                navigationStreamRow = valueRow(content, getString(R.string.contrib_audio_home_nav_channel_label),
                    navigationStreamLabel(AirPlayPersistence.loadNavigationAudioChannel(this))
                ) { prompt("Navigation audio stream", AIRPLAY_CHANNEL_OPTIONS, AirPlayPersistence.loadNavigationAudioChannel(this)) { AirPlayPersistence.saveNavigationAudioChannel(this, it); navigationStreamRow?.text = navigationStreamLabel(it) } }
                volumeKeyWarning(content, AirPlayPersistence.loadNavigationAudioChannel(this))
                label(getString(R.string.contrib_audio_home_nav_channel_note),
                    14, Glass.current.muted, false).also { it.setPadding(0, dpToPx(8), 0, dpToPx(18)); content.addView(it) }
                toggle(content, getString(R.string.audio277_call_on_media),
                    getString(R.string.audio277_call_on_media_desc),
                    getSharedPreferences("xcertplay_airplay", Context.MODE_PRIVATE).getBoolean("call_audio_on_media", false)) {
                    getSharedPreferences("xcertplay_airplay", Context.MODE_PRIVATE).edit { putBoolean("call_audio_on_media", it) }
                }
}
