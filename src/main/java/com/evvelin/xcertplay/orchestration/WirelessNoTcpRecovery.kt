package com.evvelin.xcertplay.orchestration

/**
 * What to do when the iPhone joined the car's Wi-Fi but opened no CarPlay connection. With the
 * person present (they tapped connect) the link is rebuilt once; otherwise the connection waits
 * and reports the problem.
 */
class WirelessNoTcpRecovery {
    /** Set when the person starts a connection by hand. */
    @Volatile
    var personConnected = false

    private var rebuilt = false

    /** True once per connection while the person is present: rebuild the Wi-Fi link. */
    @Synchronized
    fun rebuildLink(): Boolean {
        if (!personConnected || rebuilt) return false
        rebuilt = true
        return true
    }

    /** A new connection may rebuild again. */
    @Synchronized
    fun reset() {
        rebuilt = false
    }

    companion object {
        @JvmField
        val shared = WirelessNoTcpRecovery()
    }
}
