package com.evvelin.xcertplay.hud

/**
 * The current maneuver of the iPhone's route guidance: Apple's maneuver type number, the road
 * after the maneuver and the distance left to it.
 */
data class BydAppleManeuver(val maneuverType: Int, val roadName: String?, val distanceMeters: Int)
