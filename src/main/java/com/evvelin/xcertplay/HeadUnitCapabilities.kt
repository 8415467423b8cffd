package com.evvelin.xcertplay

import android.content.Context

/**
 * The verdicts of the last head unit check for wireless CarPlay, wired CarPlay and video decoding,
 * kept in the preferences `free_auto_check_summary` with the time of the check ("at").
 */
object HeadUnitCapabilities {
    /** From best to worst. */
    enum class Status { PASS, CONNECT_PORT, INSPECT, UNSUPPORTED }

    /** The three areas of the summary: the preference key and the English title. */
    private val AREAS = listOf("wireless" to "Wireless CarPlay", "wired" to "Wired CarPlay", "video" to "Video decoding")

    private fun prefs(ctx: Context) = ctx.getSharedPreferences("free_auto_check_summary", Context.MODE_PRIVATE)

    /** Each area's title (in the check's language) with its last verdict; empty before the first check. */
    fun words(ctx: Context): List<Pair<String, Status>> {
        val prefs = prefs(ctx)
        return AREAS.mapNotNull { (key, title) ->
            val status = prefs.getString(key, null)?.let { saved -> Status.entries.firstOrNull { it.name == saved } }
            status?.let { HeadUnitCheckText.tr(ctx, title) to it }
        }
    }

    /** Keeps the verdicts of [report], timed now. */
    fun save(ctx: Context, report: HeadUnitCheck.Report) {
        prefs(ctx).edit().apply {
            putString("wireless", report.status("Bluetooth", "Wireless CarPlay")?.name)
            putString("wired", report.status("Wired CarPlay")?.name)
            putString("video", report.status("Video decoding")?.name)
            putLong("at", System.currentTimeMillis())
        }.apply()
    }
}
