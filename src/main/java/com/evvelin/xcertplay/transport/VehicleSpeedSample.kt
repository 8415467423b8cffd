package com.evvelin.xcertplay.transport

/** One wheel-speed reading, stamped with elapsedRealtime. */
data class VehicleSpeedSample(val elapsedMs: Long, val metersPerSecond: Double)
