/*
 * Runs one of five repeating main-thread jobs for the host activity, picked by the kind given at
 * construction. Each run reads shared fields on the activity, acts, and posts itself again on the
 * activity's main handler only while its own condition holds. The cover tick updates a mutable
 * cover watch from the top of the task stack. The first-frame tick derives a new FirstFrameWatch
 * state from the picture sink's counters, then carries out the one action that state chose. The
 * USB tick polls for permission, and the appearance and panel ticks redraw; a run that returns
 * without posting ends its loop.
 */
package com.evvelin.xcertplay

import android.content.Intent
import android.hardware.usb.UsbManager
import android.os.Build
import android.os.SystemClock
import android.text.format.Formatter
import com.qipay.R
import com.evvelin.xcertplay.compat.systemService
import com.evvelin.xcertplay.orchestration.ConnectionLog
import com.evvelin.xcertplay.orchestration.FirstFrameWatch
import com.evvelin.xcertplay.orchestration.SetupProblem
import com.evvelin.xcertplay.orchestration.UsbStartDecision

/**
 * The repeating actions of [CarPlayHostActivity], one per [Kind]. Each tick decides for
 * itself whether it posts itself again.
 */
class HostTick(
    private val host: CarPlayHostActivity,
    private val kind: Kind,
) : Runnable {

    /**
     * Chooses the branch of run; one instance keeps one kind for its whole life, so separate loops
     * need separate instances.
     */
    enum class Kind {
        /**
         * Follows the task stack after the own display's cover; when the launcher comes back
         * instead of CarPlay, CarPlay is brought forward.
         */
        COVER,

        /** Re-applies the appearance and schedules the next check. */
        APPEARANCE,

        /**
         * Follows the first picture of a session step by step, and asks for a key frame,
         * brings the host forward, downgrades the codec or gives up when it stalls.
         */
        FIRST_FRAME,

        /** Waits for a USB permission that was given late in the open dialog. */
        USB_PERMISSION,

        /** The status panel, once a second while the page is visible. */
        PANEL,
    }

    /**
     * Posts go through mainHandler, so every repeat after the first runs on that handler's thread
     * and reads the activity's fields without locking.
     */
    override fun run() {
        when (kind) {
            Kind.COVER -> {
                val h = host
                // A null coverWatch means the watch was already stopped; returning here without
                // posting ends the loop.
                val watch = h.coverWatch ?: return

                // Everything that makes the watch pointless ends it: a visible page, a
                // stopping activity, no picture stream, a session someone stopped on purpose
                // or a screen that is off or locked.
                if (!h.pageVisible && !h.shuttingDown.get() && !h.isFinishing
                    && CarPlayBackgroundSession.pictureStream
                    && !HostLaunch.anyStarted() && !HostLaunch.leftOnPurpose
                    && !HostLaunch.userStopped && !h.screenOffOrLocked()
                ) {
                    // uptimeMillis does not advance in deep sleep, so the 15-minute limit below
                    // counts only time the device was awake.
                    val now = SystemClock.uptimeMillis()
                    val top = CarPlayCover.topOfStack(h)

                    // A watch marked finished earlier is stopped before the newly read stack top
                    // is applied.
                    if (watch.finished) {
                        h.stopCoverWatch()
                        return
                    }
                    // The watch follows the stack for at most 15 minutes.
                    if (now - watch.startedAt > 900_000L) {
                        watch.finished = true
                    } else when (top) {
                        CarPlayCover.Top.COVER -> {
                            // Seeing the cover arms the home streak, so the launcher on top before
                            // any cover is never counted.
                            watch.coverSeen = true
                            watch.homeInARow = 0
                        }
                        CarPlayCover.Top.HOME -> {
                            if (watch.coverSeen) {
                                // Example: COVER, HOME, HOME gives homeInARow 1 then 2 and brings
                                // the host forward; COVER, HOME, COVER resets it to 0.
                                watch.homeInARow++
                                if (watch.homeInARow >= 2) {
                                    watch.finished = true
                                    h.stopCoverWatch()
                                    // The launcher has been in front for two ticks after the
                                    // cover: bring the host forward once.
                                    h.appendLog("cover ended after ${now - h.coveredAtUptime} " +
                                        "ms but the launcher came back instead of CarPlay: " +
                                        "bringing CarPlay forward " +
                                        "(it was in front before the cover)")
                                    // The watch is already stopped, so a failed start is not
                                    // retried by a later tick.
                                    try {
                                        h.startActivity(Intent(h, CarPlayHostActivity::class.java)
                                            .addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT
                                                or Intent.FLAG_ACTIVITY_NO_ANIMATION))
                                        // Together with FLAG_ACTIVITY_NO_ANIMATION this suppresses
                                        // the transition when the host is reordered to the front.
                                        h.overridePendingTransition(0, 0)
                                    } catch (t: Throwable) {
                                        // best effort
                                    }
                                    return
                                }
                            }
                        }
                        else -> {
                            // Anything unreadable breaks the streak but keeps the seen state.
                            watch.homeInARow = 0
                        }
                    }
                    // Covers the 15-minute case, which marks the watch finished without stopping
                    // it.
                    if (watch.finished) { h.stopCoverWatch(); return }
                    // One-second poll; the precondition is checked again on every run.
                    h.mainHandler.postDelayed(this, 1000L)
                    return
                }
                // The precondition is gone: stop the watch.
                h.stopCoverWatch()
            }

            Kind.APPEARANCE -> {
                val h = host
                // Nothing in this branch stops the loop, so it keeps posting until its callback is
                // removed from mainHandler.
                h.refreshAppearance()
                // The delay until the next run comes from Appearance for this activity.
                h.mainHandler.postDelayed(this, Appearance.recheckDelayMillis(h))
            }

            Kind.PANEL -> {
                val h = host
                val handler = h.mainHandler
                // Dropping any queued copy first keeps a direct call and a pending post from
                // running two panel loops at once.
                handler.removeCallbacks(this)
                // Hiding the page or destroying the host ends the loop; it restarts only when
                // something posts this tick again.
                if (!h.pageVisible || h.hostDestroyed) return
                h.renderPanelRow()
                handler.postDelayed(this, 1_000)
            }

            Kind.FIRST_FRAME -> {
                val h = host
                val watch = h.firstFrameWatch
                // A cleared watch or a shutdown ends the loop without posting.
                if (watch == null || h.shuttingDown.get()) return
                // With no sink or no main picture the counters are all zero or false, so the step
                // reached below is WAITING_DATA.
                val c = h.sink?.mainPicture
                val counters = if (c != null) {
                    FirstFrameWatch.Counters(
                        bytes = c.bytes.get(),
                        decoded = c.decoded,
                        rendered = c.rendered,
                        hasSurface = c.hasSurface)
                } else {
                    FirstFrameWatch.Counters(
                        bytes = 0, decoded = false, rendered = false, hasSurface = false)
                }

                // FAILED only listens for a late render; it chooses no actions and sends no
                // progress text.
                if (watch.subStep == FirstFrameWatch.SubStep.FAILED) {
                    // Keep watching after a failure: a picture that renders late still
                    // clears it.
                    if (counters.rendered) {
                        h.appendLog("first picture came after the 30 s failure " +
                            "(bytes=${counters.bytes}); failure cleared")
                        ConnectionProgress.pictureShown()
                        // firstFrameTick is removed from mainHandler before the watch is cleared,
                        // and no repost follows.
                        h.mainHandler.removeCallbacks(h.firstFrameTick)
                        h.firstFrameWatch = null
                        return
                    }
                    h.mainHandler.postDelayed(this, 1000L)
                    return
                }

                // elapsedRealtime keeps counting in sleep, unlike the uptime clock used by the
                // cover watch.
                val now = SystemClock.elapsedRealtime()
                val backgrounded = !h.inFront
                var next: FirstFrameWatch.State
                if (watch.subStep != FirstFrameWatch.SubStep.SHOWN
                    && watch.subStep != FirstFrameWatch.SubStep.FAILED
                ) {
                    // Clamping to 1 ms keeps the rate division defined when two ticks share a
                    // timestamp.
                    val tickMillis = (now - watch.lastTickElapsed).coerceAtLeast(1L)
                    // A byte counter that went down, for example after a reset, counts as 0 new
                    // bytes rather than a negative rate.
                    val newBytes = (counters.bytes - watch.bytes).coerceAtLeast(0L)
                    // Example: 512000 new bytes over 1000 ms gives bytesPerSec 512000. lastAction
                    // returns to NONE each tick, so an action fires only on the tick that picks
                    // it.
                    next = watch.copy(
                        lastTickElapsed = now,
                        bytes = counters.bytes,
                        bytesPerSec = newBytes * 1000L / tickMillis,
                        hasSurface = counters.hasSurface,
                        backgrounded = backgrounded,
                        lastAction = FirstFrameWatch.Action.NONE)
                    // Steps only ever move forward.
                    val reached = when {
                        // The most advanced counter wins. Example: decoded true but rendered false
                        // reaches WAITING_DISPLAY even if bytes is 0.
                        counters.rendered -> FirstFrameWatch.SubStep.SHOWN
                        counters.decoded -> FirstFrameWatch.SubStep.WAITING_DISPLAY
                        counters.bytes > 0L -> FirstFrameWatch.SubStep.WAITING_DECODE
                        else -> FirstFrameWatch.SubStep.WAITING_DATA
                    }
                    // The ordinal comparison depends on SubStep listing later steps after earlier
                    // ones. Advancing restarts the stage clock and clears the error code.
                    if (reached.ordinal > next.subStep.ordinal) {
                        next = next.copy(subStep = reached, stageSinceElapsed = now, errorCode = null)
                    }
                    val hasSurface = next.hasSurface
                    val step = next.subStep
                    val keyFrameRequests = next.keyFrameRequests
                    val wireless = next.wireless
                    if (step != FirstFrameWatch.SubStep.SHOWN) {
                        val sinceAttempt = now - next.attemptSinceElapsed
                        val sinceStage = now - next.stageSinceElapsed
                        // The 30 s limit runs from the start of the attempt, not the stage, so
                        // step changes do not extend it. WAITING_DISPLAY falls to the else branch
                        // and gets the NOSURFACE code.
                        if (sinceAttempt >= 30_000L) {
                            val code = when (step) {
                                FirstFrameWatch.SubStep.WAITING_DATA ->
                                    if (wireless) "WL-37-NODATA" else "WD-23-NODATA"
                                FirstFrameWatch.SubStep.WAITING_DECODE ->
                                    if (hasSurface) {
                                        if (wireless) "WL-37-DECODE" else "WD-23-DECODE"
                                    } else {
                                        if (wireless) "WL-37-NOSURFACE" else "WD-23-NOSURFACE"
                                    }
                                else ->
                                    if (wireless) "WL-37-NOSURFACE" else "WD-23-NOSURFACE"
                            }
                            next = next.copy(
                                subStep = FirstFrameWatch.SubStep.FAILED,
                                errorCode = code,
                                lastAction = FirstFrameWatch.Action.STOP_WITH_TIMEOUT)
                        } else {
                            // Before any request, MAX_VALUE makes every "long enough since the
                            // last key frame" test pass.
                            val sinceKeyFrame = if (keyFrameRequests == 0) {
                                Long.MAX_VALUE
                            } else {
                                now - next.keyFrameAtElapsed
                            }
                            when (step) {
                                FirstFrameWatch.SubStep.WAITING_DATA -> {
                                    // With no data, a request goes out once the stage is 10 s old
                                    // and then at most every 10 s; at 30 s into the attempt the
                                    // timeout above takes over.
                                    if (sinceStage >= 10_000L && sinceKeyFrame >= 10_000L) {
                                        next = FirstFrameWatch.keyFrame(next, now,
                                            if (wireless) "WL-37-NODATA" else "WD-23-NODATA")
                                    }
                                }
                                FirstFrameWatch.SubStep.WAITING_DECODE,
                                FirstFrameWatch.SubStep.WAITING_DISPLAY -> {
                                    // A missing Surface after 4 s in the stage brings the host
                                    // forward once; forcedFront blocks a repeat.
                                    if (!hasSurface && !next.forcedFront && sinceStage >= 4000L) {
                                        next = next.copy(
                                            forcedFront = true,
                                            errorCode = if (wireless) "WL-37-NOSURFACE" else "WD-23-NOSURFACE",
                                            lastAction = FirstFrameWatch.Action.FORCE_HOST_FRONT)
                                    } else if (step == FirstFrameWatch.SubStep.WAITING_DECODE
                                        && hasSurface && sinceStage >= 5000L && keyFrameRequests == 0
                                    ) {
                                        // Decoding with a Surface: the first key frame request
                                        // comes after 5 s in the stage, and only when none was
                                        // made yet.
                                        next = FirstFrameWatch.keyFrame(next, now,
                                            if (wireless) "WL-37-DECODE" else "WD-23-DECODE")
                                    } else if (step == FirstFrameWatch.SubStep.WAITING_DECODE
                                        && hasSurface && !next.downgraded && keyFrameRequests > 0
                                        && sinceKeyFrame >= 5000L
                                    ) {
                                        // After a request, 5 more seconds without a decoded frame
                                        // downgrade once. Because this is an else-if chain, at
                                        // most one action is chosen per tick.
                                        next = next.copy(
                                            downgraded = true,
                                            errorCode = if (wireless) "WL-37-DECODE" else "WD-23-DECODE",
                                            lastAction = FirstFrameWatch.Action.DOWNGRADE_CODEC)
                                    }
                                }
                                else -> {}
                            }
                        }
                    }
                } else {
                    // Only SHOWN reaches this branch, because FAILED returned earlier; here only
                    // the action is reset.
                    next = watch.copy(lastAction = FirstFrameWatch.Action.NONE)
                }

                // The state is stored before the actions run, so the handlers below and the next
                // tick start from it.
                h.firstFrameWatch = next

                val executor = h.airPlayCommandExecutor
                val logTransition = ConnectionLog
                // Integer division: 512000 B/s becomes 500 KB/s and anything under 1024 B/s shows
                // as 0.
                val rate = (next.bytesPerSec / 1024).toInt()
                // elapsed is measured from the attempt start, matching the 30 s limit.
                val elapsed = SystemClock.elapsedRealtime() - next.attemptSinceElapsed
                val s = next.subStep
                // Transitions are logged only when the step changed on this tick.
                if (s != watch.subStep) {
                    h.appendLog("first picture: ${watch.subStep} -> $s after " +
                        "${elapsed}ms bytes=${next.bytes} rate=${rate}KB/s " +
                        "surface=${next.hasSurface}")
                    logTransition.note(ConnectionLog.Layer.VIDEO,
                        "first-picture", "$s bytes=${next.bytes} ms=$elapsed")
                }

                // A downgrade or a timeout reports its own progress text.
                var report = true
                when (next.lastAction) {
                    FirstFrameWatch.Action.REQUEST_KEY_FRAME -> {
                        h.appendLog("first picture: ${next.errorCode}; asking the " +
                            "iPhone for a key frame (#${next.keyFrameRequests})")
                        // The request runs on the command executor rather than this thread, and is
                        // skipped when there is no session or the executor is shut down.
                        val session = h.activeAirPlaySession
                        if (session != null && !executor.isShutdown) {
                            executor.execute { h.requestKeyFrame(session) }
                        }
                    }
                    FirstFrameWatch.Action.FORCE_HOST_FRONT -> {
                        h.appendLog("first picture: ${next.errorCode} — video arrives " +
                            "(${rate} KB/s) but there is no Surface; bringing CarPlay forward")
                        // Unlike the cover tick, no NO_ANIMATION flag or transition override is
                        // used here.
                        try {
                            h.startActivity(Intent(h, CarPlayHostActivity::class.java)
                                .addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT))
                        } catch (t: Throwable) {
                            // best effort
                        }
                    }
                    FirstFrameWatch.Action.DOWNGRADE_CODEC -> {
                        val reason = "first picture: ${next.errorCode}: ${next.bytes} bytes " +
                            "received (${rate} KB/s) but the decoder produced no frame after a " +
                            "key frame request"
                        // When both session flags are already set, only a log line is written and
                        // no restart happens.
                        if (h.sessionForce30Fps && h.sessionForceH264) {
                            h.appendLog("$reason; already at 30 fps H.264 for this session")
                        } else {
                            h.sessionForce30Fps = true
                            h.sessionForceH264 = true
                            val restartReason =
                                "$reason; reconnecting once at 30 fps H.264 for this session only (nothing saved)"
                            h.appendLog(restartReason)
                            ConnectionProgress.handled(h.getString(R.string.pic_downgraded))
                            h.restartCarPlay(restartReason)
                        }
                        // Suppresses the progress update below so the text set by handled stays
                        // shown.
                        report = false
                    }
                    FirstFrameWatch.Action.STOP_WITH_TIMEOUT -> {
                        // A null error code becomes an empty detail string.
                        val detail = next.errorCode.orEmpty()
                        val message = when (s) {
                            FirstFrameWatch.SubStep.WAITING_DATA ->
                                h.getString(R.string.pic_fail_no_data, next.keyFrameRequests)
                            FirstFrameWatch.SubStep.WAITING_DECODE -> {
                                if (!next.hasSurface) {
                                    h.getString(
                                        R.string.pic_fail_no_surface,
                                        Formatter.formatShortFileSize(h, next.bytes))
                                } else {
                                    val size = Formatter.formatShortFileSize(h, next.bytes)
                                    // The codec named in the message comes from hevcDecision at
                                    // the time of failure.
                                    val codec = if (h.hevcDecision().use) "H.265" else "H.264"
                                    h.getString(R.string.pic_fail_decode, size,
                                        (Build.VERSION.RELEASE), codec)
                                }
                            }
                            else ->
                                h.getString(R.string.pic_fail_no_surface,
                                    Formatter.formatShortFileSize(h, next.bytes))
                        }
                        h.appendLog("first picture: stopped waiting after ${elapsed}ms — " +
                            "$detail $message")
                        logTransition.note(ConnectionLog.Layer.VIDEO,
                            "first-picture-timeout", "$detail bytes=${next.bytes} " +
                                "surface=${next.hasSurface}")
                        // The progress entry carries an empty message, with the code as error and
                        // the explanation as recovery text.
                        ConnectionProgress.picture(ConnectionProgress.Picture(
                            message = "", error = detail, recovery = message,
                            receiving = next.bytes > 0))
                        // The watch stays in FAILED and keeps ticking, so a late picture
                        // still clears the failure.
                        report = false
                    }
                    FirstFrameWatch.Action.NONE -> {}
                }

                if (report) {
                    // SHOWN clears the watch and the queued tick, so the repost check below adds
                    // no further run.
                    if (s == FirstFrameWatch.SubStep.SHOWN) {
                        h.appendLog("first picture shown after ${elapsed}ms (bytes=${next.bytes})")
                        ConnectionProgress.pictureShown()
                        // Nothing is left to watch from SHOWN on.
                        h.mainHandler.removeCallbacks(h.firstFrameTick)
                        h.firstFrameWatch = null
                    } else {
                        // Still running: name the step in the progress text.
                        ConnectionProgress.picture(ConnectionProgress.Picture(
                            message = when (s) {
                                // With data still missing, the text shows the number of key frame
                                // requests once there is at least one.
                                FirstFrameWatch.SubStep.WAITING_DATA ->
                                    if (next.keyFrameRequests > 0)
                                        h.getString(R.string.pic_keyframe_asked,
                                            next.keyFrameRequests)
                                    else
                                        h.getString(R.string.pic_wait_data)
                                // The rate in KB/s is shown whether or not a Surface exists; only
                                // the wording changes.
                                FirstFrameWatch.SubStep.WAITING_DECODE ->
                                    if (!next.hasSurface)
                                        h.getString(R.string.pic_no_surface, rate)
                                    else
                                        h.getString(R.string.pic_receiving, rate)
                                else ->
                                    h.getString(R.string.pic_decoded)
                            },
                            receiving = next.bytes > 0))
                    }
                }
                // FAILED still posts here, so a later run takes the failure branch at the top.
                if (s != FirstFrameWatch.SubStep.SHOWN) {
                    h.mainHandler.postDelayed(this, 1000L)
                }
            }

            Kind.USB_PERMISSION -> {
                val h = host
                // Poll once a second while wired setup waits for an unanswered USB permission.
                if (h.setupProblem != SetupProblem.USB_PERMISSION_UNANSWERED || h.wirelessEnabled
                    || h.shuttingDown.get()) return

                // A null UsbManager makes the check below read false, so the tick simply polls
                // again.
                val usb = h.systemService(UsbManager::class.java)
                val nowHasIt = try {
                    // True only when some attached device has the vendor id from UsbStartDecision
                    // and this app holds permission for it.
                    usb?.deviceList?.values?.any {
                        it.vendorId == UsbStartDecision.APPLE_VENDOR_ID && usb.hasPermission(it)
                    } == true
                } catch (t: Throwable) {
                    null // no reading this second; the next one answers
                }

                // A false answer and a failed reading are handled alike: poll again in one second.
                if (nowHasIt != true) {
                    h.mainHandler.postDelayed(this, 1_000)
                    return
                }
                h.appendLog("USB permission given late in the open dialog; " +
                    "wired setup starts again by itself")
                // Retry bookkeeping is reset before the restart so the new wired attempt does not
                // inherit an earlier stop or attempt count.
                h.wiredRetryStopped = false
                h.reconnectAttempts = 0
                h.lastWiredProblem = null
                h.clearProblem()
                // The branch ends without posting, so after the restart this poll runs again only
                // if something posts it.
                h.restartCarPlay("Reconnecting: USB access was given late")
            }
        }
    }
}
