package com.evvelin.xcertplay

/** The USB Bluetooth dongle attaches that the home screen notes. */
object UsbAttach {
    /** The last USB attach seen: the device name and whether the app may open it. */
    data class Result(val deviceName: String, val granted: Boolean)
}
