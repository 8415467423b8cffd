package com.evvelin.xcertplay.orchestration

/** The security of a hotspot the person set up by hand: open without a passphrase. */
enum class ManualHotspotSecurity { OPEN, WPA2 }
