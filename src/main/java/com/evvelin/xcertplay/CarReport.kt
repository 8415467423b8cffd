package com.evvelin.xcertplay

import com.evvelin.xcertplay.orchestration.ConnectionLog

/** Failures worth a diagnostic report, noted in the connection log that the report carries. */
object CarReport {
    /** The step of the connection that failed. */
    enum class Phase { AIRPLAY_AUTHORIZATION }

    fun offer(phase: Phase, reason: String) {
        ConnectionLog.note(ConnectionLog.Layer.SESSION, "report ${phase.name.lowercase()}", reason)
    }
}
