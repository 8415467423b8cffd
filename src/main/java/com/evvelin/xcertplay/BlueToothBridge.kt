package com.evvelin.xcertplay

import android.bluetooth.BluetoothAdapter

/** The head unit's own Bluetooth as the diagnostics report it. */
object BlueToothBridge {
    enum class Availability(val label: String) { NO_ADAPTER("no adapter"), OFF("off"), TURNING_ON("turning on"), ON("on"), TURNING_OFF("turning off") }

    /** The state of the system Bluetooth adapter, or null when it cannot be read (e.g. no permission). */
    fun systemAvailabilityOrNull(): Availability? = runCatching {
        @Suppress("DEPRECATION")
        when (BluetoothAdapter.getDefaultAdapter()?.state) {
            null -> Availability.NO_ADAPTER
            BluetoothAdapter.STATE_ON -> Availability.ON
            BluetoothAdapter.STATE_TURNING_ON -> Availability.TURNING_ON
            BluetoothAdapter.STATE_TURNING_OFF -> Availability.TURNING_OFF
            else -> Availability.OFF
        }
    }.getOrNull()
}
