package com.evvelin.xcertplay

import android.app.Application
import android.util.Log
import java.io.File
import java.io.PrintWriter
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * Records each uncaught exception as filesDir/logs/crash-<time>.log for the diagnostic report,
 * then hands it on to the handler that was installed before.
 */
object CrashRecorder {
    private var installed = false

    @JvmStatic
    @Synchronized
    fun install(app: Application) {
        if (installed) return
        installed = true
        val logs = File(app.filesDir, "logs")
        val previous = Thread.getDefaultUncaughtExceptionHandler()
        Thread.setDefaultUncaughtExceptionHandler { thread, error ->
            // Recording must never stop the previous handler from running.
            runCatching { record(logs, thread, error) }
                .onFailure { Log.w("CrashRecorder", "cannot record crash", it) }
            previous?.uncaughtException(thread, error)
        }
    }

    internal fun record(logs: File, thread: Thread, error: Throwable): File {
        logs.mkdirs()
        val now = Date()
        val file = File(logs, "crash-${SimpleDateFormat("yyyyMMdd-HHmmss-SSS", Locale.US).format(now)}.log")
        PrintWriter(file, "UTF-8").use { out ->
            out.println("time=${SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.US).format(now)} thread=${thread.name}")
            error.printStackTrace(out)
        }
        return file
    }
}
