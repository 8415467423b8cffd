package com.evvelin.xcertplay

import com.evvelin.xcertplay.orchestration.WirelessHotspotMode

/** Which car Wi-Fi row the settings show for a wireless link mode. */
object CarWifiRow {

    /** SYSTEM: the car's own system hotspot carries the link. */
    enum class Mode { SYSTEM, OTHER }

    /** From API 29 the local-only hotspot is run as the system hotspot (see applyWirelessLink). */
    @JvmStatic
    fun of(sdk: Int, mode: WirelessHotspotMode): Mode = when {
        mode == WirelessHotspotMode.MANUAL -> Mode.SYSTEM
        mode == WirelessHotspotMode.LOCAL_ONLY_HOTSPOT && sdk >= 29 -> Mode.SYSTEM
        else -> Mode.OTHER
    }
}

typealias CarWifiRowMode = CarWifiRow.Mode
