/*
 * Handles started requests only. For the reset action it closes the parked Wi-Fi Direct group,
 * then asks the P2P framework to remove the current group. Once the answer or an error arrives, it
 * logs the result, closes the channel and stops itself for that start id.
 */
package com.evvelin.xcertplay

import android.app.Service
import android.content.Intent
import android.net.wifi.p2p.WifiP2pManager
import android.os.IBinder
import android.util.Log
import com.evvelin.xcertplay.compat.closeCompat
import com.evvelin.xcertplay.compat.systemService
import com.evvelin.xcertplay.network.WirelessGroupKeeper

/**
 * Work on the wireless CarPlay link that outlives the screen that asked for it:
 * [ACTION_RESET_WIRELESS] ends the kept and the current Wi-Fi Direct group, so the next
 * connection builds a fresh one.
 */
class AirplayService : Service() {
    override fun onBind(intent: Intent?): IBinder? = null

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // A null intent or any other action just stops the service.
        if (intent?.action == ACTION_RESET_WIRELESS) resetWireless(startId) else stopSelf(startId)
        return START_NOT_STICKY
    }

    private fun resetWireless(startId: Int) {
        WirelessGroupKeeper.shared.closeParked("the person reset CarPlay Wi-Fi")
        val manager = systemService(WifiP2pManager::class.java)
        val channel = manager?.initialize(this, mainLooper, null)
        // Without a P2P manager or channel nothing can be removed, so the service stops at once.
        if (manager == null || channel == null) return stopSelf(startId)
        // Runs once for whichever outcome arrives, with null meaning the group was removed;
        // stopSelf(startId) ends the service only if no newer start has arrived.
        val done = { reason: Int? ->
            Log.i("xcertplay-wifi", "wireless reset: Wi-Fi Direct group removed=${reason == null} (failure reason $reason)")
            channel.closeCompat()
            stopSelf(startId)
        }
        try {
            manager.removeGroup(channel, object : WifiP2pManager.ActionListener {
                override fun onSuccess() = done(null)
                override fun onFailure(reason: Int) = done(reason)
            })
        } catch (_: SecurityException) {
            done(WifiP2pManager.ERROR)
        }
    }

    companion object {
        const val ACTION_RESET_WIRELESS = "com.evvelin.xcertplay.action.RESET_WIRELESS"
    }
}
