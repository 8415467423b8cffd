/*
 * Runs one of two jobs, chosen by which constructor built the object. The same fields are reused
 * with different types for each job and cast back in run. Job 0 finishes an update download: it
 * closes the progress dialog and clears the activity's reference to it. It then shows the failure,
 * calls verifyAndInstall, or, when the screen is gone, calls handUpdateOn or deletes the file. Job
 * 1 calls SystemHotspotControl.apply, stores the manual hotspot settings after a successful save,
 * and posts the result to the main looper.
 */
package com.evvelin.xcertplay

import android.app.AlertDialog
import android.content.Context
import android.os.Handler
import android.os.Looper
import android.util.Log
import android.widget.TextView
import com.qipay.R
import com.evvelin.xcertplay.compat.isDestroyedCompat
import com.evvelin.xcertplay.network.SystemHotspotControl
import com.evvelin.xcertplay.orchestration.ManualHotspotSecurity
import com.evvelin.xcertplay.update.UpdateChecker
import java.io.File

/**
 * classId 0：更新下载结束后的处理；classId 1：执行系统热点操作并保存手动热点配置。
 */
class DiPlayBackgroundRunnable : Runnable {
    /**
     * The value is 0 for update-download completion and 1 for the hotspot operation. run treats
     * every value other than 0 as the hotspot job.
     */
    private val classId: Int
    private val activityOrKind: Any
    private val dialogOrContext: Any
    /**
     * Holds the download failure text in job 0, where null means success, and the hotspot SSID in
     * job 1.
     */
    private val payload: String?
    private val availableOrPassphrase: Any
    private val fileOrOp: Any
    /**
     * Holds the status TextView in job 0 and the nullable hidden-network flag in job 1.
     */
    private val viewOrHidden: Any?
    private val sessionOrRoot: Boolean

    constructor(
        activity: DiPlayActivity,
        dialog: AlertDialog,
        failure: String?,
        available: UpdateChecker.Outcome.Available,
        file: File,
        statusView: TextView,
        hasSession: Boolean,
    ) {
        this.classId = 0
        this.activityOrKind = activity
        this.dialogOrContext = dialog
        this.payload = failure
        this.availableOrPassphrase = available
        this.fileOrOp = file
        this.viewOrHidden = statusView
        this.sessionOrRoot = hasSession
    }

    constructor(
        kind: HotspotSettingsPage.Kind,
        root: Boolean,
        context: Context,
        name: String,
        password: String,
        op: SystemHotspotControl.Op,
        hidden: Boolean?,
    ) {
        this.classId = 1
        this.activityOrKind = kind
        this.sessionOrRoot = root
        this.dialogOrContext = context
        this.payload = name
        this.availableOrPassphrase = password
        this.fileOrOp = op
        this.viewOrHidden = hidden
    }

    override fun run() {
        when (classId) {
            0 -> {
                val activity = activityOrKind as DiPlayActivity
                val dialog = dialogOrContext as AlertDialog
                val failure = payload
                val available = availableOrPassphrase as UpdateChecker.Outcome.Available
                val file = fileOrOp as File
                val view = viewOrHidden as TextView
                try {
                    // Exceptions from dismiss are swallowed so that the reference cleanup and
                    // result handling below still run.
                    dialog.dismiss()
                } catch (e: Throwable) {
                }
                // The activity's field is cleared only if it still points at this dialog, so a
                // newer progress dialog stored there is left alone.
                if (activity.updateProgressDialog === dialog) {
                    activity.updateProgressDialog = null
                }
                if (!activity.isFinishing && !activity.isDestroyedCompat()) {
                    // On failure, the downloaded file is deleted and the failure text is shown in
                    // the status view.
                    if (failure != null) {
                        try {
                            file.delete()
                        } catch (e: Throwable) {
                        }
                        view.text = activity.getString(R.string.update_download_failed, failure)
                    } else {
                        // Kept for the next start only while the session that was running at the
                        // download's start still runs.
                        activity.verifyAndInstall(view, available, file, confirmed = !sessionOrRoot)
                    }
                } else if (failure == null) {
                    // 界面已关闭时直接交由后续流程安装
                    activity.handUpdateOn(available, file)
                } else {
                    // When the download failed and the activity is gone, the file is deleted and
                    // nothing is reported.
                    try {
                        file.delete()
                    } catch (e: Throwable) {
                    }
                }
            }
            else -> {
                val kind = activityOrKind as HotspotSettingsPage.Kind
                val root = sessionOrRoot
                val context = dialogOrContext as Context
                val ssid = payload as String
                val passphrase = availableOrPassphrase as String
                val op = fileOrOp as SystemHotspotControl.Op
                val hidden = viewOrHidden as Boolean?
                val outcome = runCatching {
                    // Any exception from apply is treated as Outcome.DENIED, so a failure still
                    // produces the log line and a posted result.
                    SystemHotspotControl.apply(context, op, ssid, passphrase, hidden, root)
                }.getOrElse { SystemHotspotControl.Outcome.DENIED }
                Log.i("xcertplay-boot", "settings hotspot " + kind.name + " root=" + root + " -> " + outcome.name)
                // Settings are stored only when the outcome is DONE and the page kind is SAVE.
                // Every other combination leaves stored values unchanged.
                if (outcome == SystemHotspotControl.Outcome.DONE && kind == HotspotSettingsPage.Kind.SAVE) {
                    AirPlayPersistence.saveManualHotspotSsid(context, ssid)
                    AirPlayPersistence.saveManualHotspotPassphrase(context, passphrase)
                    // An empty passphrase is recorded as OPEN security, and any other passphrase
                    // as WPA2.
                    AirPlayPersistence.saveManualHotspotSecurity(
                        context,
                        if (passphrase.isEmpty()) ManualHotspotSecurity.OPEN else ManualHotspotSecurity.WPA2,
                    )
                }
                // The result, kind, root flag and SSID are posted to the main looper, so the
                // follow-up runs on the main thread whichever thread ran this job.
                Handler(Looper.getMainLooper()).post(HotspotSettingsOutcomeRunnable(outcome, kind, root, ssid))
            }
        }
    }
}
