// Stand-in for the Wi-Fi security modes the iAP2 protocol tells the iPhone.
package com.evvelin.xcertplay.transport

/** Security of the Wi-Fi network the iPhone is told to join. */
enum class Iap2WirelessSecurity { NONE, WPA2, WPA3 }
