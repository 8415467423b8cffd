package com.evvelin.xcertplay.airplay

/** The headings the wheel-key page and wizard group [WheelAction]s under, in display order. */
enum class WheelKeyGroup { MEDIA, PHONE, SIRI, SHORTCUT, KNOB, VOLUME }
