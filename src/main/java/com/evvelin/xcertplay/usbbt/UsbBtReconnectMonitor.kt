package com.evvelin.xcertplay.usbbt

import android.os.Handler
import android.os.Looper

/**
 * Brings the phone back when its link to the receiver drops without the person asking: tries the
 * known phone every [INTERVAL_MS], at most [MAX_ATTEMPTS] times. [status] is set while it tries.
 */
object UsbBtReconnectMonitor {
    data class Status(val address: BdAddr, val attempts: Int)

    const val INTERVAL_MS = 5_000L
    const val MAX_ATTEMPTS = 5

    @Volatile
    var status: Status? = null
        private set

    private val main = Handler(Looper.getMainLooper())
    private val retry = Runnable { attempt() }

    /** Follows the receiver's connections: a lost one starts the retries; a connection, a stop or a drop the person asked for ends them. */
    fun onConnections(before: Set<BdAddr>, now: Set<BdAddr>, endedOnPurpose: Boolean) {
        val lost = (before - now).firstOrNull()
        if (endedOnPurpose || now.isNotEmpty()) {
            cancel()
        } else if (lost != null && status == null) {
            status = Status(lost, 0)
            main.postDelayed(retry, INTERVAL_MS)
        }
    }

    private fun attempt() {
        val current = status ?: return
        UsbBtSession.connectKnownPlayer()
        if (current.address in UsbBtSession.connectedAddresses() || current.attempts + 1 >= MAX_ATTEMPTS) return cancel()
        status = current.copy(attempts = current.attempts + 1)
        main.postDelayed(retry, INTERVAL_MS)
    }

    private fun cancel() {
        main.removeCallbacks(retry)
        status = null
    }
}
