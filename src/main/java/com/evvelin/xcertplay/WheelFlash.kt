package com.evvelin.xcertplay

import com.evvelin.xcertplay.airplay.WheelAction

/**
 * What a wizard run left for the settings page to highlight: the actions it went through, those
 * skipped, and how many were updated.
 */
data class WheelFlash(val actions: List<WheelAction>, val skipped: Set<WheelAction>, val updated: Int)
