package com.evvelin.xcertplay.network

/** Route repair through adb and the network management service. */
object AdbNmsRouteRepair {
    /** The last USB attach seen: the device name and whether the app may open it. */
    data class Result(val deviceName: String, val granted: Boolean)
}
