/*
 * Handles a message tied to a restart generation, picked by classId: a delayed reconnect, a
 * transport error, or a status line to log. A generation that no longer matches restartGeneration
 * drops the message for the reconnect and for the logging paths. The transport-error path checks
 * it only after the hook and returns early on a mismatch. The logging path may also store certain
 * video and phone lines, redacted and timestamped, in the display-diagnostics preferences for the
 * current attempt.
 */
package com.evvelin.xcertplay

import android.content.Context
import com.qipay.R
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

class CarPlayHostLambda95(
    val activity: com.evvelin.xcertplay.CarPlayHostActivity,
    val generation: Int,
    val message: String,
    val classId: Int
) : Runnable {

    /**
     * This constructor takes generation first and always builds the logging variant, classId 2.
     */
    constructor(generation: Int, activity: CarPlayHostActivity, message: String) : this(activity, generation, message, 2)

    override fun run() {
        if (this.classId == 0) {
            // The flag is cleared before the checks, so a later reconnect can be scheduled even
            // when this one is dropped.
            this.activity.reconnectScheduled = false
            if (this.activity.shuttingDown.get() || this.activity.handshakeResetInProgress || this.generation != this.activity.restartGeneration) {
                return
            }
            this.activity.restartCarPlay("Reconnecting after ${this.message}")
            return
        }
        if (this.classId == 1) {
            if (this.generation != this.activity.restartGeneration) {
                return
            }
            this.activity.activeScreenStreamTypes.clear()
            this.activity.homeInsteadOfWaitingPage("CarPlay transport error", true)
            // A message starting with the hotspot-restart text picks the hotspot stage string. Any
            // other message picks the reconnecting string.
            this.activity.showStage(this.activity.getString(if (this.message.startsWith("Hotspot keeps restarting without an IP address", false)) R.string.hotspot_keeps_restarting else R.string.reconnecting_to_your_iphone))
            this.activity.appendLog("CarPlay transport error: ${this.message}; reconnecting from scratch")
            this.activity.reconnectAfterLoss(
                "CarPlay transport error: ${this.message}",
                this.activity.sessionLostProblem(),
                null
            )
            return
        }
        if (this.generation != this.activity.restartGeneration) {
            return
        }

        val attempt = this.activity.displayDiagnosticAttempt
        // The check and the write happen together under the DisplayDiagnosticSnapshot lock. A line
        // is stored only when the saved "attempt" matches the current one.
        synchronized(DisplayDiagnosticSnapshot) {
            val prefs = this.activity.getSharedPreferences("diplay_display_diagnostics", Context.MODE_PRIVATE)
            if (attempt != null && prefs.getString("attempt", null) == attempt) {
                // The prefix chooses the stored key. An unmatched message leaves the lock without
                // storing, but it is still logged below.
                val key = if (this.message.startsWith("Phone display peer ", false)) {
                    "phone"
                } else if (this.message.startsWith("Video: decoder=", false) || this.message.startsWith("Video: decoder configuration failed", false)) {
                    "decoder"
                } else {
                    if (this.message.startsWith("Video: output format ", false)) "output"
                    else return@synchronized
                }
                // If redaction throws, nothing is stored for this message.
                val redacted = runCatching {
                    DiagnosticRedactor.redact(this.message)
                }.getOrNull()
                redacted?.let { prefs.edit().putString(key, "${SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.US).format(Date())} ${it}").apply() }
            }
        }

        // TRACE lines go only to the session log with a wall-clock stamp, and are dropped if there
        // is no session log. All other lines use appendLog.
        if (this.message.startsWith("TRACE ", false)) {
            val sessionLog = this.activity.sessionLog
            if (sessionLog != null) {
                sessionLog.append(CarPlayHostActivity.formattedLogLine(this.message, System.currentTimeMillis()))
            }
        } else {
            this.activity.appendLog(this.message)
        }

    }
}
