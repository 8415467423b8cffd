package com.evvelin.xcertplay.orchestration

/** The wired network consent: the VPN the wired link runs through was granted or could not be. */
object WiredVpnAuth {
    enum class Outcome { GRANTED, GRANT_FAILED }
}
