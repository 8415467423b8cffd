/*
 * Handles a view click in one of two ways, chosen by the constructor: confirming the cluster-map
 * access dialog, or hiding the keyboard for the hotspot credential fields. dialogOrText holds
 * either the AlertDialog or the first EditText. It is typed as KeyEvent.Callback, which both
 * classes implement, and is cast back in onClick.
 */
package com.evvelin.xcertplay

import android.app.AlertDialog
import android.content.Context
import android.view.KeyEvent
import android.view.View
import android.widget.EditText
import android.widget.TextView
import com.qipay.R

/**
 * classId 0：集群地图授权对话框的确认按钮；classId 1：热点凭据输入时收起键盘。
 */
class DiPlayDialogClickListener : View.OnClickListener {
    private val classId: Int
    private val activity: DiPlayActivity
    private val dialogOrText: KeyEvent.Callback
    private val textView: TextView

    constructor(dialog: AlertDialog, textView: TextView, activity: DiPlayActivity) {
        this.classId = 0
        this.activity = activity
        this.dialogOrText = dialog
        this.textView = textView
    }

    constructor(editText: EditText, editText2: EditText, activity: DiPlayActivity) {
        this.classId = 1
        this.dialogOrText = editText
        this.textView = editText2
        this.activity = activity
    }

    override fun onClick(v: View) {
        when (classId) {
            0 -> {
                val dialog = dialogOrText as AlertDialog
                // Access is rechecked on every click. Only when hasAccess is true are both
                // preference flags written, the dialog closed, the screen re-rendered, the toast
                // shown and a reconnect started. Otherwise the dialog stays open with a waiting
                // message.
                if (DiLink51ClusterMonitor.hasAccess(activity)) {
                    activity.getSharedPreferences("xcertplay_airplay", Context.MODE_PRIVATE).edit()
                        .putBoolean("cluster_map_enabled", true).apply()
                    activity.getSharedPreferences("diplay_cluster_layout", Context.MODE_PRIVATE).edit()
                        .putBoolean("automatic", true).apply()
                    dialog.dismiss()
                    // render comes after both apply calls, and apply updates the in-memory
                    // preferences immediately, so render reads the new flags.
                    activity.render()
                    activity.toast(activity.getString(R.string.automatic_map_enabled_open_the_cluster_map_card_or_select))
                    activity.reconnectForClusterMap()
                } else {
                    textView.text = activity.getString(R.string.still_waiting_for_usage_access_check_that_the_command_ran)
                }
            }
            else -> DiPlayActivity.askHotspotCredentialsHideKeyboard(
                dialogOrText as EditText,
                textView as EditText,
                activity,
            )
        }
    }
}
