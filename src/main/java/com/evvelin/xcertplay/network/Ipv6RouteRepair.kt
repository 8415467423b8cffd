package com.evvelin.xcertplay.network

import android.content.Context
import com.evvelin.xcertplay.adb.LocalAdb

/** Repairs the hotspot's IPv6 routes with shell rights, which the app gets from the head unit's own adbd. */
object Ipv6RouteRepair {
    /**
     * Connects to the local adbd on [port] and gives what the connection allows. [offerKey] asks
     * for the app's key to be offered to the person; the local adb connection offers none yet.
     */
    @Suppress("UNUSED_PARAMETER")
    fun openAdb(context: Context, offerKey: Boolean, port: Int): LocalAdb.Access = LocalAdb.connect(port)
}
