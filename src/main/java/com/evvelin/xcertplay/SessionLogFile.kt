package com.evvelin.xcertplay

import android.content.Context
import java.io.File

/**
 * The log of one CarPlay session in filesDir/logs/session.log. Opening a new one keeps the log of
 * the session before as session-previous.log; both go into the diagnostic report.
 */
class SessionLogFile(context: Context) {
    private val logs = File(context.applicationContext.filesDir, "logs")
    private val current = File(logs, REPORT_NAMES[1])
    private val previous = File(logs, REPORT_NAMES[0])

    init {
        logs.mkdirs()
        rotate()
    }

    /** Appends one line; a log past 2 MB becomes the previous one and a new log begins. */
    @Synchronized
    fun append(line: String) {
        runCatching {
            if (current.length() > MAX_BYTES) rotate()
            current.appendText(if (line.endsWith("\n")) line else line + "\n")
        }
    }

    private fun rotate() {
        if (current.isFile && current.length() > 0) {
            previous.delete()
            current.renameTo(previous)
        }
    }

    companion object {
        private const val MAX_BYTES = 2L * 1024 * 1024

        /** The files of filesDir/logs the report shows as session logs, oldest first. */
        val REPORT_NAMES: List<String> = listOf("session-previous.log", "session.log")
    }
}
