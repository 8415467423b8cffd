package com.evvelin.xcertplay.network

import com.evvelin.xcertplay.transport.Iap2WirelessSecurity
import java.net.Inet6Address

/** What the iPhone needs to join the network, and the local interface and address it is reached on. */
data class WirelessHotspotInfo(
    val ssid: String,
    val password: String,
    val security: Iap2WirelessSecurity,
    val channel: Int,
    val frequencyMHz: Int?,
    val bssid: String?,
    val interfaceName: String,
    val hostAddress: Inet6Address,
    val band: String,
    val backend: WirelessHotspotBackend,
)
