/*
 * Answers one Wi-Fi P2P ActionListener callback in one of two roles, set by the constructor.
 * classId 0 follows a group reset from the activity; classId 1 follows a createGroup for a
 * WifiP2pGroupManager start attempt. The three fields hold different types in each role and are
 * cast back in each branch. In role 1 both callbacks take the manager's stateLock and mark the
 * request answered, so only the first callback counts; they call notifyAll when they set a result
 * or the created flag.
 */
package com.evvelin.xcertplay

import android.net.wifi.p2p.WifiP2pManager
import android.os.SystemClock
import com.qipay.R
import com.evvelin.xcertplay.compat.closeCompat
import com.evvelin.xcertplay.network.P2pCreateRejected
import com.evvelin.xcertplay.network.P2pCreationRequest
import com.evvelin.xcertplay.network.WifiP2pGroupManager

class WirelessGroupListener : WifiP2pManager.ActionListener {
    private val manager: Any
    private val channel: Any
    private val owner: Any
    private val classId: Int

    /**
     * Role 1: manager holds the attempt, channel holds the group manager and owner holds the
     * request, whatever the names say.
     */
    constructor(attempt: WifiP2pGroupManager.StartAttempt, manager: WifiP2pGroupManager, request: P2pCreationRequest) {
        classId = 1
        this.manager = attempt
        channel = manager
        owner = request
    }

    constructor(channel: WifiP2pManager.Channel, manager: WifiP2pManager, activity: DiPlayActivity) {
        classId = 0
        this.manager = manager
        this.channel = channel
        owner = activity
    }

    override fun onFailure(code: Int) {
        when (classId) {
            // A failed reset closes the channel before telling the user.
            0 -> {
                (channel as WifiP2pManager.Channel).closeCompat()
                val activity = owner as DiPlayActivity
                activity.toast(
                    activity.getString(R.string.could_not_reset_wi_fi_direct_close_the_other_projection_ap)
                )
            }
            else -> {
                val manager = channel as WifiP2pGroupManager
                synchronized(manager.stateLock) {
                    val request = owner as P2pCreationRequest
                    val attempt = this.manager as WifiP2pGroupManager.StartAttempt
                    // answered set to true marks the request as answered, so only the
                    // first callback counts. A replaced request is ignored too. This return leaves
                    // onFailure itself, so no diagnostic is logged.
                    if (request.answered || attempt.request !== request) {
                        return
                    }
                    request.answered = true
                    request.result = P2pCreateRejected(
                        code,
                        "Wi-Fi P2P createGroup failed: ${
                            manager.failureReason(code)
                        } (code=$code)",
                    )
                    manager.stateLock.notifyAll()
                }
                // The diagnostic is written after the lock is released.
                manager.diagnostic(
                    "Wi-Fi P2P create rejected code=$code reason=${
                        manager.failureReason(code)
                    }",
                )
            }
        }
    }

    override fun onSuccess() {
        when (classId) {
            0 -> {
                // The poller gets a deadline 4 seconds ahead on the elapsed-realtime clock, which
                // keeps counting during deep sleep.
                val end = SystemClock.elapsedRealtime() + 4_000L
                val p2pManager = manager as WifiP2pManager
                val p2pChannel = channel as WifiP2pManager.Channel
                val activity = owner as DiPlayActivity
                p2pManager.requestGroupInfo(p2pChannel, DiPlayWirelessGroupResetPoller(end, p2pChannel, p2pManager, activity))
            }
            else -> {
                // The channel is read outside the lock, so a stale group can still be removed with
                // it afterwards.
                val attempt = manager as WifiP2pGroupManager.StartAttempt
                val activeChannel = attempt.channel
                val manager = channel as WifiP2pGroupManager
                var staleSuccess = false
                synchronized(manager.stateLock) {
                    val request = owner as P2pCreationRequest
                    if (request.answered) {
                        return@synchronized
                    }
                    request.answered = true
                    // createSucceeded is set even when the success turns out to be stale.
                    attempt.createSucceeded = true
                    // A success is stale when the manager has moved to another attempt, the
                    // attempt holds another request, it was stopped, or the manager is closed; in
                    // that case no waiter is woken.
                    if (manager.startAttempt !== attempt ||
                        attempt.request !== request ||
                        attempt.stopped ||
                        manager.closed
                    ) {
                        staleSuccess = true
                        return@synchronized
                    }
                    manager.created = true
                    manager.stateLock.notifyAll()
                }
                // A stale group is removed outside the lock, by the observed name or else the
                // requested one; without a channel nothing is removed.
                if (staleSuccess && activeChannel != null) {
                    val name = manager.observedCreatedName ?: manager.requestedName
                    manager.removeGroup(activeChannel, false, name)
                }
            }
        }
    }
}
