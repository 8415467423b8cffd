/*
 * Runs an update check on the calling thread and posts its outcome to the UI thread. There the
 * outcome becomes the view's status text. An available version also opens a dialog whose download
 * button hands the outcome, the view and id 1 to DiPlayDialogButtonListener.
 */
package com.evvelin.xcertplay

import android.widget.TextView
import com.qipay.R
import com.evvelin.xcertplay.compat.isDestroyedCompat
import com.evvelin.xcertplay.update.UpdateChecker

/**
 * Asks the update server at [baseUrl] for a version newer than [installedCode] (off the main
 * thread) and shows the answer in [view]; a newer version is offered for download.
 */
class DiPlayActivityUpdateCheckAction(
    private val baseUrl: String,
    private val installedCode: Int,
    private val activity: DiPlayActivity,
    private val view: TextView,
) : Runnable {
    override fun run() {
        // Only this captured outcome crosses over to the UI thread.
        val outcome = UpdateChecker.check(baseUrl, installedCode)
        activity.runOnUiThread {
            // The check can end after the screen has closed, and then no text is set and no dialog
            // opens.
            if (activity.isFinishing || activity.isDestroyedCompat()) return@runOnUiThread
            when (outcome) {
                is UpdateChecker.Outcome.UpToDate -> view.text = activity.getString(R.string.update_up_to_date)
                is UpdateChecker.Outcome.Failed -> view.text = activity.getString(R.string.update_check_failed, outcome.reason)
                is UpdateChecker.Outcome.Available -> {
                    // One title string labels both the view and the dialog.
                    val title = activity.getString(R.string.update_available, outcome.manifest.versionName)
                    view.text = title
                    // The shown dialog goes through tallButtons, and Later has a null listener, so
                    // it only closes the dialog.
                    activity.tallButtons(Appearance.dialog(activity).setTitle(title)
                        .setMessage(outcome.manifest.notes ?: activity.getString(R.string.online_update_verify_note))
                        .setPositiveButton(activity.getString(R.string.update_download), DiPlayDialogButtonListener(activity, outcome, view, 1))
                        .setNegativeButton(activity.getString(R.string.later), null).show())
                }
            }
        }
    }
}
