package com.evvelin.xcertplay.orchestration

/** The Wi-Fi link the iPhone joins for wireless CarPlay; stored by [name] in `wireless_hotspot_mode`. */
enum class WirelessHotspotMode { WIFI_P2P, LOCAL_ONLY_HOTSPOT, MANUAL, EXTERNAL_WIFI }
