package com.evvelin.xcertplay.network

import java.io.IOException

/** A way to give the iPhone a Wi-Fi network to join: a Wi-Fi Direct group or the car's own Wi-Fi. */
interface WirelessHotspotManager {
    /** Number of devices joined to the network, or null when the backend cannot tell. */
    fun associatedClients(): Int?

    fun close()

    /** Called once CarPlay runs over this network, so a backend can remember what worked. */
    fun onCarPlayConfirmed()

    /** Brings the network up and blocks until it is usable or [timeoutMillis] passes. */
    @Throws(IOException::class)
    fun start(timeoutMillis: Long): WirelessHotspotInfo
}
