/*
 * Handles one dialog button press in one of three ways, chosen by classId. It either hides the
 * keyboard for the hotspot credential fields, starts an update download, or starts a root install
 * of a downloaded file. The update paths change UI on the click's thread and record the progress
 * dialog in activity.updateProgressDialog. They then hand the slow work to a daemon thread running
 * DiPlayUpdateDownloadRunnable or DiPlayUpdateRootInstallRunnable.
 */
package com.evvelin.xcertplay

import android.app.AlertDialog
import android.content.DialogInterface
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import com.qipay.R
import com.evvelin.xcertplay.update.UpdateChecker
import java.io.File

/**
 * classId 0：热点凭据对话框收起键盘；classId 1：下载更新；其他：以 root 安装已下载的更新。
 */
class DiPlayDialogButtonListener : DialogInterface.OnClickListener {
    private val classId: Int
    private val activity: DiPlayActivity
    private val any: Any
    private val textView: TextView

    constructor(
        editText: EditText,
        editText2: EditText,
        activity: DiPlayActivity,
    ) {
        this.classId = 0
        this.activity = activity
        this.any = editText
        this.textView = editText2
    }

    /**
     * Here the caller supplies classId. A value of 1 needs obj to be an
     * UpdateChecker.Outcome.Available; any other value except 0 needs obj to be a File, or the
     * casts in onClick throw.
     */
    constructor(activity: DiPlayActivity, obj: Any, textView: TextView, classId: Int) {
        this.classId = classId
        this.activity = activity
        this.any = obj
        this.textView = textView
    }

    override fun onClick(dialogInterface: DialogInterface, i: Int) {
        when (classId) {
            0 -> DiPlayActivity.askHotspotCredentialsHideKeyboard(
                any as EditText,
                textView as EditText,
                activity,
            )
            1 -> {
                val available = any as UpdateChecker.Outcome.Available
                // Whether a background session exists is read once, before the download starts,
                // and is passed to the download runnable.
                val hasSession = CarPlayBackgroundSession.hasSession()
                // keptUpdate is cleared before showKeptUpdate is called, so that call sees no kept
                // update.
                DiPlayActivity.keptUpdate = null
                activity.showKeptUpdate()
                val dir = File(activity.cacheDir, "update")
                dir.mkdirs()
                // Every download targets the same file name under cacheDir/update.
                val apk = File(dir, "renbedor-update.apk")
                val bar = ProgressBar(activity, null, android.R.attr.progressBarStyleHorizontal)
                // The bar is determinate with a maximum of 1000, so whatever updates it must scale
                // progress to that range.
                bar.max = 1000
                bar.isIndeterminate = false
                val percent = activity.label("0%", 15, Glass.current.text, false)
                val layout = activity.column()
                layout.setPadding(activity.dp(24), activity.dp(16), activity.dp(24), activity.dp(8))
                layout.addView(percent)
                val params = LinearLayout.LayoutParams(-1, -2)
                params.topMargin = activity.dp(10)
                layout.addView(bar, params)
                // setCancelable(false) means neither back presses nor outside taps close the
                // dialog; it has to be dismissed in code.
                val dialog: AlertDialog = Appearance.dialog(activity)
                    .setTitle(activity.getString(R.string.update_downloading)).setView(layout)
                    .setCancelable(false).create()
                dialog.show()
                Appearance.followAppDirection(dialog)
                activity.updateProgressDialog = dialog
                textView.text = activity.getString(R.string.update_downloading)
                val thread = Thread(
                    DiPlayUpdateDownloadRunnable(available, apk, activity, bar, percent, dialog, textView, hasSession),
                    "update-download",
                )
                // As a daemon thread, it does not keep the process alive on its own.
                thread.isDaemon = true
                thread.start()
            }
            else -> {
                val file = any as File
                textView.text = activity.getString(R.string.update_installing)
                val thread = Thread(DiPlayUpdateRootInstallRunnable(activity, file, textView, 4), "update-root-install")
                thread.isDaemon = true
                thread.start()
            }
        }
    }
}
