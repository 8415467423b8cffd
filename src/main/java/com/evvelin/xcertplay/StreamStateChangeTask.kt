/*
 * Runnable that applies one stream-state change to one of two receivers, chosen by classId. For an
 * AudioChannelPreview it passes the generation, stream type and flag to
 * AudioChannelPreview.applyStreamState. For a CarPlayHostActivity it drops stale or late changes,
 * then keeps activeScreenStreamTypes in step. On the first activation of stream type 110 it ends
 * any quiet-rebuild wait, logs, may show the gesture hint and may bring the activity forward. On a
 * deactivation it may clear HostLaunch.leftOnPurpose and calls homeInsteadOfWaitingPage. Type 111
 * also toggles the cluster waiting labels, and every accepted change ends with
 * updateDebugOverlays.
 */
package com.evvelin.xcertplay

import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.util.Log
import android.view.View
import com.qipay.R
import com.evvelin.xcertplay.compat.isDestroyedCompat

/**
 * Runnable posted when a stream's state changes: either forwards it to AudioChannelPreview, or applies
 * it to CarPlayHostActivity (picture start/stop, gesture hint, cluster map).
 */
class StreamStateChangeTask private constructor(private val classId: Int, private val target: Any, private val generation: Int, private val streamType: Int, private val active: Boolean) : Runnable {
    override fun run() {
        // classId is fixed by the public constructor that was used: 0 for AudioChannelPreview and
        // 1 for CarPlayHostActivity.
        when (classId) {
            0 -> { val preview = target as com.evvelin.xcertplay.AudioChannelPreview
                AudioChannelPreview.applyStreamState(preview, generation, streamType, active) }
            else -> { val activity = target as com.evvelin.xcertplay.CarPlayHostActivity
                // The return below is inside an inline block, so it exits run() entirely and
                // updateDebugOverlays is skipped for a dropped change.
                run {
                    // A change posted before a restart carries an older generation and is ignored.
                    // For example, generation 3 arriving after restartGeneration became 4 does
                    // nothing, and nothing gets through once shuttingDown is set.
                    if (activity.shuttingDown.get() || generation != activity.restartGeneration) return
                    if (active) {
                        // firstPicture is computed before the add, so it is true only when type
                        // 110 goes from absent to present. A repeated active report for 110 skips
                        // the hint and the reorder.
                        val firstPicture = streamType == 110 && !activity.activeScreenStreamTypes.contains(110)
                        activity.activeScreenStreamTypes.add(streamType)
                        // quietRebuildSince is an uptime stamp, with 0 meaning no wait. The logged
                        // gap is now minus the stamp, e.g. 5200 − 3000 = 2200 ms. Zeroing it and
                        // removing quietRebuildTimeout stops that timeout from firing later.
                        if (firstPicture && activity.quietRebuildSince != 0L) {
                            activity.appendLog("video-load rebuild: picture stream back after " +
                                "${android.os.SystemClock.uptimeMillis() - activity.quietRebuildSince} ms " +
                                "(the cost of the one reconnect; CarPlay stayed in front)")
                            activity.quietRebuildSince = 0L
                            activity.mainHandler.removeCallbacks(activity.quietRebuildTimeout)
                        }
                        if (firstPicture) {
                            // One line when the picture stream first becomes active.
                            com.evvelin.xcertplay.orchestration.ConnectionLog.note(
                                com.evvelin.xcertplay.orchestration.ConnectionLog.Layer.VIDEO,
                                "screen-stream",
                                "setup",
                            )
                            // CarPlay gesture hint: shown at most three times, when the picture starts,
                            // and hidden again after 4 s.
                            val hintView = activity.carPlayHintView
                            // The count from CarPlayHostActivity.hintShows must be below three, and the
                            // preference written is that count plus one; apply() stores it
                            // asynchronously.
                            if (hintView != null && CarPlayHostActivity.hintShows(activity) < 3) {
                                activity.getSharedPreferences("xcertplay_airplay", Context.MODE_PRIVATE)
                                    .edit()
                                    .putInt(
                                        "carplay_gesture_hint_shows",
                                        CarPlayHostActivity.hintShows(activity) + 1,
                                    )
                                    .apply()
                                val multitouch = activity.packageManager.hasSystemFeature(
                                    PackageManager.FEATURE_TOUCHSCREEN_MULTITOUCH,
                                )
                                hintView.text = activity.getString(
                                    if (multitouch) R.string.carplay_gesture_hint
                                    else R.string.carplay_gesture_hint_no_multitouch,
                                )
                                // Keep the hint within the width of the screen.
                                // Falls back to the display width while contentRoot is null or not
                                // yet laid out (width 0), then subtracts 32 dp. For example, 1280
                                // px at density 2 gives 1216 px.
                                val available = (activity.contentRoot?.width?.takeIf { it > 0 }
                                    ?: activity.resources.displayMetrics.widthPixels) - activity.dp(32)
                                hintView.maxWidth = available
                                // Cancelling the running animation and dropping its listener keeps
                                // either from changing alpha or visibility after they are reset
                                // here.
                                hintView.animate().setListener(null).cancel()
                                hintView.alpha = 1f
                                hintView.visibility = View.VISIBLE
                                // Removing before posting leaves only one pending hideCarPlayHint,
                                // so each new picture restarts the 4 s count.
                                activity.mainHandler.removeCallbacks(activity.hideCarPlayHint)
                                activity.mainHandler.postDelayed(activity.hideCarPlayHint, 4_000L)
                                activity.appendLog("CarPlay hint shown (${CarPlayHostActivity.hintShows(activity)}/3, " +
                                    "multitouch=$multitouch)")
                            }
                            // Bring the CarPlay screen to the front once its picture is ready, unless the
                            // person left it on purpose or stopped it without a session left.
                            if (!activity.pageVisible && !activity.isFinishing && !activity.isDestroyedCompat()
                                && !activity.shuttingDown.get()
                            ) {
                                // Branches are tried in order: leftOnPurpose only logs, and a user
                                // stop with no background session stays silent. Anything else
                                // reorders the activity to the front.
                                when {
                                    HostLaunch.leftOnPurpose -> activity.appendLog(
                                        "CarPlay's picture is ready; the person left CarPlay on purpose, staying behind (#289)",
                                    )
                                    HostLaunch.userStopped && !CarPlayBackgroundSession.hasSession() -> {
                                        // Stopped by the person and no session left: stay behind.
                                    }
                                    else -> {
                                        activity.appendLog("CarPlay's picture is ready: opening the CarPlay screen by itself (#289; no tap needed)")
                                        try {
                                            // FLAG_ACTIVITY_REORDER_TO_FRONT moves an existing
                                            // instance in the task forward instead of stacking a
                                            // new one. If the start throws, the fade override is
                                            // skipped as well.
                                            activity.startActivity(Intent(activity, CarPlayHostActivity::class.java).addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT))
                                            activity.overridePendingTransition(R.anim.fa_fade_in, R.anim.fa_fade_out)
                                        } catch (_: Throwable) {
                                            // A refused start is ignored.
                                        }
                                    }
                                }
                            }
                        }
                    } else {
                        // Removing an absent type changes nothing, but homeInsteadOfWaitingPage
                        // still runs for every deactivation, whatever the type.
                        activity.activeScreenStreamTypes.remove(streamType)
                        // Only the end of type 110 resets leftOnPurpose, so the next first
                        // activation of 110 can bring the activity forward again.
                        if (streamType == 110 && HostLaunch.leftOnPurpose) {
                            HostLaunch.leftOnPurpose = false
                            activity.appendLog("CarPlay's picture stopped: the person's earlier leave no longer holds; the next picture opens CarPlay (#289)")
                        }
                        activity.homeInsteadOfWaitingPage("CarPlay's picture stopped", true)
                    }
                    if (streamType == 111) {
                        Log.i("DiPlay-Cluster", "cluster stream active=$active")
                        activity.appendLog("Cluster map: stream active=$active")
                        // The safe call skips a missing cluster presentation. The waiting label
                        // is hidden while the stream is active.
                        activity.genericCluster?.waitingLabel?.visibility = if (active) View.GONE else View.VISIBLE
                    }
                    activity.updateDebugOverlays()
                } }
        }
    }
    constructor(target: com.evvelin.xcertplay.AudioChannelPreview, generation: Int, streamType: Int, active: Boolean) : this(0, target, generation, streamType, active)
    /**
     * The activity constructor takes active before streamType, the reverse of the preview
     * constructor's order.
     */
    constructor(target: com.evvelin.xcertplay.CarPlayHostActivity, generation: Int, active: Boolean, streamType: Int) : this(1, target, generation, streamType, active)
}
