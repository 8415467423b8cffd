/*
 * Runs one of many small main-thread jobs for CarPlayHostActivity, picked by classId, and each job
 * reads and writes the activity's shared fields directly. Most jobs re-check activity state when
 * they run, such as the current problem, finishing, visibility or shuttingDown, so a job that runs
 * late does nothing. The longest job applies a queued display size. It saves that size, refreshes
 * the resolution menu, then starts, restarts or only logs CarPlay. The gesture job turns an
 * expired touch deadline into a gesture action and always re-arms the gesture timer.
 */
package com.evvelin.xcertplay

import android.content.Context
import android.os.SystemClock
import android.util.Log
import android.widget.Toast
import com.qipay.R
import com.evvelin.xcertplay.compat.isDestroyedCompat
import com.evvelin.xcertplay.orchestration.CarPlayStatus
import com.evvelin.xcertplay.orchestration.SetupProblem

/**
 * classId picks the branch in run. Id 0 and any id above 16 other than 8 both re-measure the video
 * view.
 */
class CarPlayHostLambda7(val activity: com.evvelin.xcertplay.CarPlayHostActivity, val classId: Int) : Runnable {

    override fun run() {
        // Sends the view's current width and height to scheduleDisplaySize. If there is no view
        // yet, nothing is scheduled.
        if (this.classId == 0) {
            val videoView = this.activity.videoView
            if (videoView != null) {
                this.activity.scheduleDisplaySize(videoView.width, videoView.height)
            }
            return
        }
        if (this.classId == 1) {
            // Acts only while SYSTEM_HOTSPOT_LOCKED is still the current problem. If the problem
            // was cleared or replaced meanwhile, this run is a no-op.
            if (this.activity.setupProblem == SetupProblem.SYSTEM_HOTSPOT_LOCKED) {
                val receiver = this.activity.hotspotStateReceiver
                if (receiver != null) {
                    // unregisterReceiver throws for a receiver that is not registered, so the
                    // failure is caught and the field is nulled anyway.
                    runCatching { this.activity.unregisterReceiver(receiver) }
                }
                this.activity.hotspotStateReceiver = null
                // Drops any still-queued hotspotOffResume post before clearing the problem and
                // restarting.
                this.activity.mainHandler.removeCallbacks(this.activity.hotspotOffResume)
                this.activity.clearProblem()
                this.activity.restartCarPlay("Reconnecting: the system hotspot was switched off; Free Auto opens its own")
            }
            return
        }
        if (this.classId == 2) {
            // A nonzero quietRebuildSince means a rebuild is being timed. It is zeroed before
            // going home, so a second queued copy of this check does nothing.
            if (this.activity.quietRebuildSince != 0L) {
                this.activity.appendLog("video-load rebuild: no picture after 45 s; Free Auto's home shows the steps")
                this.activity.quietRebuildSince = 0L
                this.activity.homeInsteadOfWaitingPage("no CarPlay picture after the video-load rebuild", true)
            }
            return
        }
        if (this.classId == 3) {
            // Fires only while the back key is still held and its long press was not already
            // handled, so one hold gives one long press.
            if (this.activity.backDown && !this.activity.backLongDone) {
                this.activity.onBackLongPress("held 600 ms")
            }
            return
        }
        if (this.classId != 4) {
            if (this.classId == 5) {
                // Fullscreen is reapplied only on a live, visible page.
                if (!this.activity.isFinishing() && !this.activity.isDestroyedCompat() && this.activity.pageVisible) {
                    this.activity.applyFullscreenMode()
                }
            } else if (this.classId == 6) {
                this.activity.checkVisibleFrame(false)
            } else if (this.classId == 7) {
                // logLines entries carry an elapsedRealtime stamp in first, so ages use the same
                // clock.
                val now = SystemClock.elapsedRealtime()
                val logLines = this.activity.logLines
                // Lines older than LOG_MAX_AGE_MS are dropped; the check comes back when the oldest
                // line left is due.
                while (logLines.isNotEmpty() && now - logLines.first().first >= CarPlayHostActivity.LOG_MAX_AGE_MS) {
                    logLines.removeFirst()
                }
                // Removing first keeps at most one expiry post queued. Example: oldest line
                // stamped 1000 and now 1500 gives a repost after LOG_MAX_AGE_MS − 500 ms. An empty
                // list posts nothing.
                this.activity.mainHandler.removeCallbacks(this.activity.expireOldLogLines)
                val oldest = logLines.firstOrNull()
                if (oldest != null) {
                    this.activity.mainHandler.postDelayed(this.activity.expireOldLogLines, oldest.first + CarPlayHostActivity.LOG_MAX_AGE_MS - now)
                }
            } else if (this.classId != 8) {
                if (this.classId != 9) {
                    if (this.classId == 10) {
                        // The problem is shown only in wired mode, after a wait has started, while
                        // the status is waiting for or discovering the iPhone, and when
                        // iphoneOnUsb() is not true (false or null).
                        if (this.activity.wirelessEnabled || this.activity.waitingForIphoneSince == 0L || !(this.activity.lastStatus == CarPlayStatus.WaitingForIphone || this.activity.lastStatus == CarPlayStatus.DiscoveringIphone) || this.activity.iphoneOnUsb() == true) {
                        } else {
                            this.activity.showProblem(SetupProblem.NO_IPHONE_ON_USB, null)
                        }
                    } else if (this.classId == 11) {
                        this.activity.maybeStartCarPlay()
                    } else if (this.classId == 12) {
                        // Executors are shut here only if the host is destroyed and the shutdown
                        // path has not already claimed them.
                        if (this.activity.hostDestroyed && !this.activity.shuttingDown.get()) {
                            this.activity.airPlayCommandExecutor.shutdown()
                            this.activity.teardownExecutor.shutdown()
                        }
                    } else if (this.classId == 13) {
                        if (!this.activity.isFinishing() && !this.activity.isDestroyedCompat()) {
                            Toast.makeText(this.activity, R.string.usb_bt_default_hint, Toast.LENGTH_LONG).show()
                        }
                    } else if (this.classId == 14) {
                        this.activity.bringForwardForDialog("USB permission")
                    } else if (this.classId == 15) {
                        Toast.makeText(this.activity, this.activity.getString(R.string.this_head_unit_cannot_use_the_smaller_size_at_this_resolut), Toast.LENGTH_LONG).show()
                    } else if (this.classId == 16) {
                        this.activity.applyVideoFit()
                    } else {
                        val videoView = this.activity.videoView
                        if (videoView != null) {
                            this.activity.scheduleDisplaySize(videoView.width, videoView.height)
                        }
                    }
                } else {
                    // Fades the hint out over 600 ms. The listener takes over at the end of the
                    // fade, and a null view skips all of it.
                    this.activity.carPlayHintView?.animate()?.alpha(0f)?.setDuration(600L)?.setListener(CarPlayHostActivity.HideCarPlayHintListener(this.activity))
                }
            } else {
                // The pending size is taken and cleared, so a repeated run finds null and returns.
                var pendingDisplaySize = this.activity.pendingDisplaySize
                if (pendingDisplaySize != null) {
                    this.activity.pendingDisplaySize = null
                    val applyDisplaySize = this.activity.applyDisplaySize
                    val mainHandler = this.activity.mainHandler
                    if (!this.activity.shuttingDown.get()) {
                        // A size equal to the active one needs no work.
                        if (pendingDisplaySize != this.activity.activeDisplaySize) {
                            // The size is applied now if the page is visible and not waiting for
                            // focus after a lock, or if no size was ever set. Otherwise it is only
                            // marked for later.
                            if (this.activity.pageVisible && !this.activity.waitingForFocusAfterLock || this.activity.activeDisplaySize == null) {
                                // Shortly after a cover ended, wait for the view to settle before taking a new size.
                                if (this.activity.activeDisplaySize != null && this.activity.coverEndedAtUptime > 0L) {
                                    val sinceCoverEnded = SystemClock.uptimeMillis() - this.activity.coverEndedAtUptime
                                    var viewSize: CarPlayHostActivity.DisplaySize? = null
                                    var videoView = this.activity.videoView
                                    if (videoView != null) {
                                        // A view not yet laid out, with width or height zero or
                                        // below, counts as no measurement.
                                        if (videoView.width <= 0 || videoView.height <= 0) {
                                            videoView = null
                                        }
                                        if (videoView != null) {
                                            viewSize = this.activity.viewContentSize(videoView.width, videoView.height)
                                        }
                                    }
                                    // If the view is already back at the active size, the pending
                                    // size came from a passing cover and is dropped.
                                    if (viewSize == this.activity.activeDisplaySize) {
                                        Log.i("xcertplay-usb", "display ${pendingDisplaySize.width}x${pendingDisplaySize.height} after a cover was passing; the view is back at its size")
                                        return
                                    }
                                    // Example: cover ended 500 ms ago. The pending size is put
                                    // back and retried after 1500 ms, replacing any earlier queued
                                    // retry.
                                    if (sinceCoverEnded < 2000L) {
                                        this.activity.pendingDisplaySize = pendingDisplaySize
                                        mainHandler.removeCallbacks(applyDisplaySize)
                                        mainHandler.postDelayed(applyDisplaySize, (2000L - sinceCoverEnded))
                                        return
                                    }
                                    // After the 2 s settle, the view's own measured size wins over
                                    // the queued one.
                                    if (viewSize != null) {
                                        pendingDisplaySize = viewSize
                                    }

                                    // Any value of zero or below turns this cover check off until
                                    // a new cover sets the field again.
                                    this.activity.coverEndedAtUptime = -10000L
                                    if (pendingDisplaySize == this.activity.activeDisplaySize) {
                                        return
                                    }
                                }

                                // previousSize decides what follows: a first detection starts
                                // CarPlay, a change during a handshake reset is only logged, and
                                // any other change restarts CarPlay.
                                val previousSize = this.activity.activeDisplaySize
                                this.activity.activeDisplaySize = pendingDisplaySize
                                val width = pendingDisplaySize.width
                                val height = pendingDisplaySize.height
                                if (width > 0 && height > 0) {
                                    // Sizes are stored under "w" and "h". A preferences failure is
                                    // swallowed, so the new size still gets applied.
                                    runCatching {
                                        this.activity.getSharedPreferences("free_auto_startup_size", Context.MODE_PRIVATE).edit().putInt("w", width).putInt("h", height).apply()
                                    }
                                }

                                this.activity.recordDetectedMaximum(pendingDisplaySize)
                                this.activity.updateResolutionMenu()
                                if (previousSize == null) {
                                    this.activity.appendLog("Display detected: ${width}x${height}")
                                    this.activity.maybeStartCarPlay()
                                } else if (this.activity.handshakeResetInProgress) {
                                    this.activity.appendLog("Display updated while handshake is reset: ${previousSize.width}x${previousSize.height} -> ${width}x${height}")
                                } else {
                                    this.activity.restartCarPlay("Display changed ${previousSize.width}x${previousSize.height} -> ${width}x${height}")
                                }
                            } else {
                                this.activity.sizeChangedWhileHidden = true
                            }
                        }
                    }
                }
            }
        } else {
            val gestures = this.activity.gestures
            // Acts only once the deadline has passed. A held back touch turns into PASS with a
            // FLUSH, and a top-edge hold turns into SWALLOW with OPEN_MENU. Every other state
            // gives no decision.
            val decision = if (SystemClock.uptimeMillis() >= gestures.deadline) {
                when (gestures.state) {
                    CarPlayGestures.State.HOLD_BACK -> {
                        gestures.state = CarPlayGestures.State.PASS
                        CarPlayGestures.Decision(CarPlayGestures.Action.FLUSH, "no second finger within 100 ms")
                    }
                    CarPlayGestures.State.EDGE_HOLD -> {
                        gestures.state = CarPlayGestures.State.SWALLOW
                        CarPlayGestures.Decision(CarPlayGestures.Action.OPEN_MENU, "top-edge hold")
                    }
                    else -> null
                }
            } else {
                null
            }
            decision?.let { gestureDecision ->
                if (this.activity.shuttingDown.get()) {
                    this.activity.heldTouches.clear()
                } else {
                    this.activity.applyGesture(gestureDecision, null)
                }

                Log.i("xcertplay-usb", "touch timer decision=${gestureDecision.action} (${gestureDecision.why})")
            }

            // The timer is re-armed on every run, whether or not a decision was made.
            this.activity.scheduleGestureTimer()
        }
    }
}
