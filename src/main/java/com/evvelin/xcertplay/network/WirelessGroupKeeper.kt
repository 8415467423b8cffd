package com.evvelin.xcertplay.network

import android.os.Handler
import android.os.Looper
import android.util.Log
import com.evvelin.xcertplay.DiPlayActivityLambda54
import kotlin.jvm.internal.Ref

/**
 * Keeps the Wi-Fi Direct group of an ended session up for a while, so the next session can take
 * it over instead of building a new one; a group nobody takes within 180 s is closed.
 */
class WirelessGroupKeeper {
    /** A kept group; [generation] tells it from groups kept later. */
    class Parked(val generation: Int, val manager: WirelessHotspotManager)

    /** Guarded by this keeper. */
    var parked: Parked? = null
    var log: (String) -> Unit = { Log.i("xcertplay-wifi", it) }
    private var generation = 0
    private val handler = Handler(Looper.getMainLooper())

    /** Keeps [manager]; a group kept before is closed. */
    fun park(manager: WirelessHotspotManager) {
        val stamp = Ref.IntRef()
        val previous = synchronized(this) {
            stamp.element = ++generation
            parked.also { parked = Parked(stamp.element, manager) }
        }
        previous?.let { runCatching { it.manager.close() } }
        handler.postDelayed({ DiPlayActivityLambda54(this, 11, stamp).invoke() }, 180_000L)
    }

    /** Takes the kept group over, or null when none is kept. */
    fun claim(): WirelessHotspotManager? = synchronized(this) { parked.also { parked = null } }?.manager

    fun closeParked(reason: String) {
        val manager = claim() ?: return
        log("wireless: closing the kept Wi-Fi Direct group: $reason")
        runCatching { manager.close() }
    }

    companion object {
        @JvmField val shared = WirelessGroupKeeper()
    }
}
