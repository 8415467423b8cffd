// Stand-in for the AirPlay pair-setup record of the iPhone; the Wi-Fi station reader reuses its four fields.
package com.evvelin.xcertplay.airplay

/**
 * A pair-setup record: [identity], [sessionKey], [srp] and [pairings]. Java reads the fields
 * directly, and the current Wi-Fi station is handed over in the same shape (SSID, security,
 * frequency in MHz, BSSID).
 */
class PairSetup(
    @JvmField var identity: Any?,
    @JvmField var sessionKey: Any?,
    @JvmField var srp: Any?,
    @JvmField var pairings: Any?,
)
