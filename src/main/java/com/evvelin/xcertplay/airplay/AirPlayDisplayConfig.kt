package com.evvelin.xcertplay.airplay

/** One display the head unit offers CarPlay: stream size, physical size, rate, input and areas. */
data class AirPlayDisplayConfig(
    @JvmField val widthPixels: Int,
    @JvmField val heightPixels: Int,
    @JvmField val widthPhysicalMm: Int,
    @JvmField val heightPhysicalMm: Int,
    @JvmField val fps: Int,
    /** The display's main input: touch screen, knob or touchpad, as CarPlay numbers them. */
    @JvmField val primaryInputDevice: Int,
    @JvmField val viewArea: AirPlayInsets?,
    @JvmField val safeArea: AirPlayInsets?,
    @JvmField val safeAreaDrawOutside: Boolean,
    @JvmField val initialUrl: String?,
    /** CarPlay display feature bits (knob, low-fidelity touch, high-fidelity touch …). */
    @JvmField val features: Int,
)
