package com.evvelin.xcertplay.network

/** The VPN consent the wired connection needs. */
object VpnConsentGrant {
    /** How consent was sought; [detail] is shown when it did not hold. */
    data class Grant(val detail: String)
}
