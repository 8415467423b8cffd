package com.evvelin.xcertplay.airplay

/** Edges in pixels of an area inside the CarPlay stream (the view area or the safe area). */
data class AirPlayInsets(
    @JvmField val top: Int,
    @JvmField val bottom: Int,
    @JvmField val left: Int,
    @JvmField val right: Int,
)
