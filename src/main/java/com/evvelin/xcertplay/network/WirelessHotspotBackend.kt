package com.evvelin.xcertplay.network

/** Which [WirelessHotspotManager] brought the network up. */
enum class WirelessHotspotBackend { WIFI_P2P, EXTERNAL_WIFI, SYSTEM_HOTSPOT, LOCAL_ONLY_HOTSPOT }
