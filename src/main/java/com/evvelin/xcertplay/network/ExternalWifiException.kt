package com.evvelin.xcertplay.network

import java.io.IOException

/** Why the car's Wi-Fi network cannot carry CarPlay; the message tells the person what to do. */
class ExternalWifiException(val reason: Reason, message: String) : IOException(message) {
    enum class Reason { HOTSPOT_ON, WIFI_OFF, NOT_CONNECTED, ENTERPRISE, PASSWORD_NEEDED, CHANNEL_UNKNOWN }
}
