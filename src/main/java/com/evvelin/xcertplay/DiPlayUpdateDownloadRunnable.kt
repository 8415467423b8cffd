package com.evvelin.xcertplay

import android.app.AlertDialog
import android.widget.ProgressBar
import android.widget.TextView
import com.evvelin.xcertplay.update.UpdateChecker
import java.io.File
import java.io.IOException
import java.net.URL

/**
 * Downloads the [available] update to [apk] off the main thread, showing progress against the
 * announced size in [bar] (0..1000) and [percent], then hands the result to
 * [DiPlayBackgroundRunnable] on the UI thread. [hasSession] tells whether CarPlay ran when the
 * download was asked for.
 */
class DiPlayUpdateDownloadRunnable(
    private val available: UpdateChecker.Outcome.Available,
    private val apk: File,
    private val activity: DiPlayActivity,
    private val bar: ProgressBar,
    private val percent: TextView,
    private val dialog: AlertDialog,
    private val view: TextView,
    private val hasSession: Boolean,
) : Runnable {
    override fun run() {
        val failure = try {
            download()
            null
        } catch (e: IOException) {
            "${e.javaClass.simpleName}: ${e.message}"
        }
        activity.runOnUiThread(DiPlayBackgroundRunnable(activity, dialog, failure, available, apk, view, hasSession))
    }

    private fun download() {
        val total = available.manifest.size
        val connection = UpdateChecker.open(URL(available.apkUrl))
        try {
            connection.inputStream.use { input ->
                apk.outputStream().use { output ->
                    val buffer = ByteArray(64 * 1024)
                    var done = 0L
                    var shown = -1
                    while (true) {
                        val n = input.read(buffer)
                        if (n < 0) break
                        output.write(buffer, 0, n)
                        done += n
                        // Posted only when the tenth of a percent changes, not for every read.
                        val permille = (done * 1000 / total).toInt().coerceAtMost(1000)
                        if (permille != shown) {
                            shown = permille
                            activity.runOnUiThread {
                                bar.progress = permille
                                percent.text = "${permille / 10}%"
                            }
                        }
                    }
                }
            }
        } finally {
            connection.disconnect()
        }
    }
}
