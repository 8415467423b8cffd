// Stand-in for the BYD SOME/IP HUD service (com.ts.car.someip.service): counts what the app sends instead of sending it.
package com.evvelin.xcertplay.hud

import android.os.Binder
import android.os.IBinder
import java.util.concurrent.atomic.AtomicInteger

/** The HUD path over SOME/IP; the connection task fills [binder] and [started]. */
object BydHudBridge {
    @Volatile var binder: IBinder? = null
    @Volatile var binding = false
    @Volatile var started = false
    @Volatile var showing = false
    val callback: IBinder = Binder()

    /** How many times the current state went out. */
    val sent = AtomicInteger()

    /** Sends the current state once the service has started. */
    fun sendCurrentLocked() {
        if (started) sent.incrementAndGet()
    }

    /** Hides the HUD maneuver. */
    @Synchronized
    fun clear() {
        showing = false
        sendCurrentLocked()
    }
}
