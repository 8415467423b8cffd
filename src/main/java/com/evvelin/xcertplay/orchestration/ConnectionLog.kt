package com.evvelin.xcertplay.orchestration

import android.os.SystemClock
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * The last connection events by layer, kept for the diagnostic report. Readers copy [entries]
 * while holding this object's monitor.
 */
object ConnectionLog {
    enum class Layer { USB, BLUETOOTH, WIFI, SESSION, VIDEO }

    class Entry(val atMillis: Long, val uptime: Long, val layer: Layer, val event: String, val detail: String) {
        fun line(): String =
            "${SimpleDateFormat("HH:mm:ss.SSS", Locale.US).format(Date(atMillis))} +${uptime}ms $layer $event $detail"
    }

    private const val MAX = 200

    @JvmField
    val entries = ArrayDeque<Entry>()

    /** Appends one event; the oldest is dropped beyond [MAX]. */
    @JvmStatic
    @Synchronized
    fun note(layer: Layer, event: String, detail: String) {
        entries.addLast(Entry(System.currentTimeMillis(), SystemClock.elapsedRealtime(), layer, event, detail))
        while (entries.size > MAX) entries.removeFirst()
    }
}
