package com.evvelin.xcertplay.airplay

import java.util.Locale

/**
 * What a steering-wheel key can do in CarPlay. The declaration order is the order the wizard
 * asks for the keys; [storageKey] names the action in preferences and intents.
 */
enum class WheelAction(val group: WheelKeyGroup) {
    PLAY_PAUSE(WheelKeyGroup.MEDIA),
    NEXT(WheelKeyGroup.MEDIA),
    PREVIOUS(WheelKeyGroup.MEDIA),
    PLAY(WheelKeyGroup.MEDIA),
    PAUSE(WheelKeyGroup.MEDIA),
    CALL(WheelKeyGroup.PHONE),
    HANG_UP(WheelKeyGroup.PHONE),
    SIRI(WheelKeyGroup.SIRI),
    HOME(WheelKeyGroup.SHORTCUT),
    BACK(WheelKeyGroup.SHORTCUT),
    MODE(WheelKeyGroup.SHORTCUT),
    OPEN_MAPS(WheelKeyGroup.SHORTCUT),
    OPEN_MUSIC(WheelKeyGroup.SHORTCUT),
    KNOB_LEFT(WheelKeyGroup.KNOB),
    KNOB_RIGHT(WheelKeyGroup.KNOB),
    KNOB_SELECT(WheelKeyGroup.KNOB),
    VOLUME_UP(WheelKeyGroup.VOLUME),
    VOLUME_DOWN(WheelKeyGroup.VOLUME),
    VOLUME_MUTE(WheelKeyGroup.VOLUME);

    val storageKey: String = name.lowercase(Locale.ROOT)

    companion object {
        /** The default selection of the wizard: the keys most wheels have. */
        val COMMON: Collection<WheelAction> = listOf(PLAY_PAUSE, NEXT, PREVIOUS, CALL, HANG_UP, SIRI)

        fun forStorageKey(key: String?): WheelAction? = entries.firstOrNull { it.storageKey == key }
    }
}
