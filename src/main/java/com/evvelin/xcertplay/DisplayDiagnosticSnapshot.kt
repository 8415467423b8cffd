package com.evvelin.xcertplay

import android.content.Context

/**
 * The last display negotiation of a CarPlay session, as the host recorded it in the preferences
 * `diplay_display_diagnostics` (the attempt, then the phone's display, the decoder and the
 * output format, each with its time). Writers lock this object.
 */
object DisplayDiagnosticSnapshot {
    private val KEYS = listOf("phone", "decoder", "output")

    fun report(context: Context): String = synchronized(this) {
        val prefs = context.getSharedPreferences("diplay_display_diagnostics", Context.MODE_PRIVATE)
        val attempt = prefs.getString("attempt", null) ?: return "(no display negotiation recorded)"
        (listOf("attempt: $attempt") + KEYS.map { "$it: ${prefs.getString(it, null) ?: "(not reported)"}" })
            .joinToString("\n")
    }
}
