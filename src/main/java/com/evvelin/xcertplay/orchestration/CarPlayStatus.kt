package com.evvelin.xcertplay.orchestration

/** A stage of a wired or wireless connection, as [CarPlayController] reports it to its listener. */
sealed class CarPlayStatus {
    // Wired: the MFi coprocessor on USB.
    object DiscoveringMfi : CarPlayStatus()
    object WaitingForMfi : CarPlayStatus()
    object RequestingMfiPermission : CarPlayStatus()
    object MfiReady : CarPlayStatus()

    // Wired: the iPhone on USB, its trust and the control channel.
    object DiscoveringIphone : CarPlayStatus()
    object WaitingForIphone : CarPlayStatus()
    object RequestingIphonePermission : CarPlayStatus()
    object WaitingForReenumeration : CarPlayStatus()
    object SelectingConfiguration : CarPlayStatus()
    object OpeningDataPaths : CarPlayStatus()
    object Pairing : CarPlayStatus()
    object WaitingForIphoneTrust : CarPlayStatus()
    object WaitingForIphoneUnlock : CarPlayStatus()
    object ConnectingControl : CarPlayStatus()
    object RunningControl : CarPlayStatus()
    object ControlEnded : CarPlayStatus()

    // Wireless: the car's Wi-Fi, Bluetooth, then the iPhone joining.
    object StartingHotspot : CarPlayStatus()
    data class HotspotReady(val ssid: String, val band: String, val channel: Int, val backend: Any) : CarPlayStatus()
    object WaitingForPairedIphone : CarPlayStatus()
    /** Waiting for a known iPhone to come back after the link dropped. */
    class WaitingForIphoneReconnect : CarPlayStatus()
    object ConnectingBluetooth : CarPlayStatus()
    data class SwitchingBluetoothRoute(
        val code: String,
        val from: WirelessBtRoute?,
        val to: WirelessBtRoute,
        val evidence: String,
    ) : CarPlayStatus()
    /** [joinedHotspot] is null while the join is unknown; [noTcp] when it joined but opened no connection. */
    data class WaitingForIphoneWifi(val joinedHotspot: Boolean?, val noTcp: Boolean) : CarPlayStatus()
    data class SwitchingWifiLink(
        val afterSeconds: Number,
        val from: WirelessHotspotMode?,
        val to: WirelessHotspotMode,
        val evidence: String,
    ) : CarPlayStatus()
    object RunningWireless : CarPlayStatus()
    object WirelessActive : CarPlayStatus()

    // Both paths.
    object AttachingNetwork : CarPlayStatus()
    data class Failed(val message: String, val wifiResetRequired: Boolean = false) : CarPlayStatus()
}
