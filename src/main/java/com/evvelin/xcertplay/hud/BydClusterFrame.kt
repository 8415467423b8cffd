package com.evvelin.xcertplay.hud

/** One maneuver as the BYD HUD shows it: street, turn icon, roundabout exit (0 = none), distance. */
data class BydClusterFrame(
    @JvmField val road: String,
    @JvmField val icon: Int,
    @JvmField val roundaboutExit: Int,
    @JvmField val distanceMeters: Int,
)
