/*
 * Polls Wi-Fi Direct group info every 200 ms until no group remains or the deadline passes. When
 * no group remains, it closes the channel and reconnects if the activity is still alive. When the
 * deadline passes, it closes the channel and shows a "still busy" toast. A SecurityException on a
 * repeated request closes the channel and ends the polling.
 */
package com.evvelin.xcertplay

import android.net.wifi.p2p.WifiP2pGroup
import android.net.wifi.p2p.WifiP2pManager
import android.os.SystemClock
import com.qipay.R
import com.evvelin.xcertplay.compat.closeCompat
import com.evvelin.xcertplay.compat.isDestroyedCompat

class DiPlayWirelessGroupResetPoller(
    deadline: Long,
    channel: WifiP2pManager.Channel,
    manager: WifiP2pManager,
    activity: DiPlayActivity
) : WifiP2pManager.GroupInfoListener {

    @JvmField val channel: WifiP2pManager.Channel = channel
    @JvmField val activity: DiPlayActivity = activity
    /**
     * The deadline is on the elapsedRealtime clock; reaching it exactly also counts as expired.
     */
    @JvmField val deadline: Long = deadline
    @JvmField val manager: WifiP2pManager = manager

    override fun onGroupInfoAvailable(group: WifiP2pGroup?) {
        if (group == null) {
            channel.closeCompat()
            if (!activity.isFinishing && !activity.isDestroyedCompat()) {
                activity.connect(true, false)
            }
            return
        }
        if (SystemClock.elapsedRealtime() >= deadline) {
            channel.closeCompat()
            activity.toast(activity.getString(R.string.wi_fi_direct_is_still_busy_close_the_other_projection_app))
            return
        }
        // The old group is still there; check again shortly until the deadline passes.
        activity.handler.postDelayed({
            try {
                // The same listener is passed back, so each reply triggers the next check.
                manager.requestGroupInfo(channel, this)
            } catch (_: SecurityException) {
                channel.closeCompat()
            }
        }, 200L)
    }
}
