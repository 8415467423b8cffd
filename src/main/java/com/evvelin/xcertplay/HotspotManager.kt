package com.evvelin.xcertplay

import android.net.wifi.WifiManager
import com.evvelin.xcertplay.network.LegacySoftApManager

/** The system hotspot's state as the diagnostics report it. */
object HotspotManager {
    /** Whether the hotspot is on or starting; null without a [wifiManager] or when the ROM hides the state. */
    fun readEnabled(wifiManager: WifiManager?): Boolean? = wifiManager?.let(LegacySoftApManager::apState)
        ?.let { it == LegacySoftApManager.AP_ENABLED || it == LegacySoftApManager.AP_ENABLING }
}
