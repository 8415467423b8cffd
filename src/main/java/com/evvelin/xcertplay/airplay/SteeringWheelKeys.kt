package com.evvelin.xcertplay.airplay

import android.content.Context
import android.view.KeyEvent
import com.evvelin.xcertplay.WheelFlash

/**
 * The steering-wheel key map: which key codes the app leaves alone, which codes already mean an
 * action, the learned key per action (preferences "xcertplay_airplay", "wheel_key_<action>"), and
 * the names the pages show.
 */
object SteeringWheelKeys {
    private const val PREFS = "xcertplay_airplay"
    private const val KEY_PREFIX = "wheel_key_"

    /** Codes that reach the app through a media session, so CarPlay gets them without learning. */
    val MEDIA_SESSION_KEYS: Set<Int> = setOf(
        KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE, KeyEvent.KEYCODE_MEDIA_NEXT, KeyEvent.KEYCODE_MEDIA_PREVIOUS,
        KeyEvent.KEYCODE_MEDIA_PLAY, KeyEvent.KEYCODE_MEDIA_PAUSE, KeyEvent.KEYCODE_MEDIA_STOP,
        KeyEvent.KEYCODE_HEADSETHOOK,
    )

    /** Codes the system keeps for itself; they are never bound. */
    val RESERVED: Set<Int> = setOf(
        KeyEvent.KEYCODE_POWER, KeyEvent.KEYCODE_SLEEP, KeyEvent.KEYCODE_WAKEUP,
        KeyEvent.KEYCODE_SOFT_SLEEP, KeyEvent.KEYCODE_APP_SWITCH,
    )

    private val BUILT_IN = mapOf(
        KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE to WheelAction.PLAY_PAUSE,
        KeyEvent.KEYCODE_HEADSETHOOK to WheelAction.PLAY_PAUSE,
        KeyEvent.KEYCODE_MEDIA_NEXT to WheelAction.NEXT,
        KeyEvent.KEYCODE_MEDIA_PREVIOUS to WheelAction.PREVIOUS,
        KeyEvent.KEYCODE_MEDIA_PLAY to WheelAction.PLAY,
        KeyEvent.KEYCODE_MEDIA_PAUSE to WheelAction.PAUSE,
        KeyEvent.KEYCODE_CALL to WheelAction.CALL,
        KeyEvent.KEYCODE_ENDCALL to WheelAction.HANG_UP,
        KeyEvent.KEYCODE_VOICE_ASSIST to WheelAction.SIRI,
        KeyEvent.KEYCODE_SEARCH to WheelAction.SIRI,
        KeyEvent.KEYCODE_BUTTON_MODE to WheelAction.MODE,
        KeyEvent.KEYCODE_VOLUME_UP to WheelAction.VOLUME_UP,
        KeyEvent.KEYCODE_VOLUME_DOWN to WheelAction.VOLUME_DOWN,
        KeyEvent.KEYCODE_VOLUME_MUTE to WheelAction.VOLUME_MUTE,
    )

    /** Set by the wizard when it finishes; the settings page takes it and highlights the rows. */
    var pendingFlash: WheelFlash? = null

    /** The action an Android key code stands for without any learning, or null. */
    fun builtInAction(keyCode: Int): WheelAction? = BUILT_IN[keyCode]

    fun load(ctx: Context): Map<WheelAction, Int> {
        val prefs = ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        return WheelAction.entries.filter { prefs.contains(KEY_PREFIX + it.storageKey) }
            .associateWith { prefs.getInt(KEY_PREFIX + it.storageKey, 0) }
    }

    /** Replaces the whole learned map. */
    fun save(ctx: Context, map: Map<WheelAction, Int>) {
        val edit = ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit()
        WheelAction.entries.forEach { edit.remove(KEY_PREFIX + it.storageKey) }
        map.forEach { (action, code) -> edit.putInt(KEY_PREFIX + action.storageKey, code) }
        edit.apply()
    }

    /** Forgets every learned key, every stored verdict and that the wizard was completed. */
    fun clearAll(ctx: Context) {
        val edit = ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().remove("wheel_keys_wizard_done")
        WheelAction.entries.forEach { edit.remove(KEY_PREFIX + it.storageKey).remove("wheel_verdict_" + it.storageKey) }
        edit.apply()
    }

    fun name(ctx: Context, action: WheelAction): String = label(ctx, NAMES.getValue(action))

    /** The name as it reads inside a sentence ("Press … on the steering wheel"). */
    fun shortName(ctx: Context, action: WheelAction): String = label(ctx, SHORT_NAMES[action] ?: NAMES.getValue(action))

    /** The name of an AudioManager stream type; an unknown type reads as its number. */
    fun stream(ctx: Context, stream: Int): String = STREAMS.getOrNull(stream)?.let { label(ctx, it) } ?: "#$stream"

    private fun label(ctx: Context, text: Pair<String, String>): String =
        if (ctx.resources.configuration.locales[0]?.language == "zh") text.second else text.first

    private val NAMES = mapOf(
        WheelAction.PLAY_PAUSE to ("Play / pause" to "播放/暂停"),
        WheelAction.NEXT to ("Next track" to "下一曲"),
        WheelAction.PREVIOUS to ("Previous track" to "上一曲"),
        WheelAction.PLAY to ("Play" to "播放"),
        WheelAction.PAUSE to ("Pause" to "暂停"),
        WheelAction.CALL to ("Answer / call" to "接听/拨号"),
        WheelAction.HANG_UP to ("Hang up" to "挂断"),
        WheelAction.SIRI to ("Siri" to "Siri"),
        WheelAction.HOME to ("CarPlay home" to "CarPlay 主页"),
        WheelAction.BACK to ("Back" to "返回"),
        WheelAction.MODE to ("Mode (switch app)" to "模式（切换应用）"),
        WheelAction.OPEN_MAPS to ("Open Maps" to "打开地图"),
        WheelAction.OPEN_MUSIC to ("Open Music" to "打开音乐"),
        WheelAction.KNOB_LEFT to ("Knob left" to "旋钮左转"),
        WheelAction.KNOB_RIGHT to ("Knob right" to "旋钮右转"),
        WheelAction.KNOB_SELECT to ("Knob press" to "旋钮按下"),
        WheelAction.VOLUME_UP to ("Volume up" to "音量加"),
        WheelAction.VOLUME_DOWN to ("Volume down" to "音量减"),
        WheelAction.VOLUME_MUTE to ("Mute" to "静音"),
    )

    private val SHORT_NAMES = mapOf(
        WheelAction.PLAY_PAUSE to ("play/pause" to "播放/暂停"),
        WheelAction.NEXT to ("next" to "下一曲"),
        WheelAction.PREVIOUS to ("previous" to "上一曲"),
        WheelAction.HOME to ("home" to "主页"),
        WheelAction.MODE to ("mode" to "模式"),
    )

    // Indexed by AudioManager.STREAM_* (0..10).
    private val STREAMS = listOf(
        "Call" to "通话", "System" to "系统", "Ring" to "铃声", "Music" to "媒体", "Alarm" to "闹钟",
        "Notification" to "通知", "Bluetooth call" to "蓝牙通话", "System enforced" to "系统强制",
        "Dial tones" to "拨号音", "Speech" to "语音播报", "Accessibility" to "无障碍",
    )
}
