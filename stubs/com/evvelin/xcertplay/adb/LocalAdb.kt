// Stand-in for the head unit's own adb daemon reached over the local network; there is no adb here, so every call reports that.
package com.evvelin.xcertplay.adb

/** Connections to the local adb daemon. */
object LocalAdb {
    /** What connecting to a port gave. */
    enum class Access { GRANTED, NOT_AUTHORIZED, UNREACHABLE }

    /** Connects to the daemon on [port]; unreachable here. */
    fun connect(port: Int): Access = Access.UNREACHABLE
}
