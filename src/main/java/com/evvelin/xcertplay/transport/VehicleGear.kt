package com.evvelin.xcertplay.transport

/** The car's gear selector position. */
enum class VehicleGear { PARK, REVERSE, NEUTRAL, DRIVE }
