package com.evvelin.xcertplay

import android.content.Context
import android.os.Process
import android.util.Log
import com.evvelin.xcertplay.compat.RealApi
import java.io.File
import java.io.FileOutputStream

/**
 * Records this app's logcat into filesDir/logs/logcat.log for the diagnostic report. The file of
 * the run before is kept as logcat-previous.log. Only one recorder runs per process; when logcat
 * cannot be started, nothing is recorded and a later start may try again.
 */
object LogcatRecorder {
    private const val TAG = "LogcatRecorder"
    /** A file past this size is moved to logcat-previous.log and a new one begins. */
    private const val MAX_BYTES = 2L * 1024 * 1024

    @Volatile
    private var running = false

    @JvmStatic
    @Synchronized
    fun start(context: Context) {
        if (running) return
        running = true
        val logs = File(context.applicationContext.filesDir, "logs")
        val thread = Thread({ record(logs) }, "logcat-recorder")
        thread.isDaemon = true
        thread.start()
    }

    private fun record(logs: File) {
        try {
            logs.mkdirs()
            val current = File(logs, "logcat.log")
            val previous = File(logs, "logcat-previous.log")
            rotate(current, previous)
            // From API 24 logcat can filter by process; before, an app only sees its own lines.
            val command = if (RealApi.SDK_INT >= 24) listOf("logcat", "-v", "threadtime", "--pid=${Process.myPid()}")
            else listOf("logcat", "-v", "threadtime")
            val process = ProcessBuilder(command).redirectErrorStream(true).start()
            var out = FileOutputStream(current, true)
            try {
                process.inputStream.bufferedReader().forEachLine { line ->
                    out.write((line + "\n").toByteArray(Charsets.UTF_8))
                    if (current.length() > MAX_BYTES) {
                        out.close()
                        rotate(current, previous)
                        out = FileOutputStream(current, true)
                    }
                }
            } finally {
                out.close()
                process.destroy()
            }
        } catch (t: Throwable) {
            Log.w(TAG, "cannot record logcat: $t")
        } finally {
            running = false
        }
    }

    private fun rotate(current: File, previous: File) {
        if (current.isFile && current.length() > 0) {
            previous.delete()
            current.renameTo(previous)
        }
    }
}
