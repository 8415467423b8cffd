/*
 * Validates and stores the password for one external Wi-Fi SSID when the dialog button is clicked,
 * then hides the keyboard, closes the dialog and re-renders the activity. A length outside the
 * accepted range leaves the dialog open and shows an error instead.
 */
package com.evvelin.xcertplay

import android.app.AlertDialog
import android.content.Context
import android.view.View
import android.widget.EditText
import android.widget.TextView
import com.qipay.R

/**
 * 保存外部 Wi-Fi 密码：空密码删除已存项，否则要求长度在 8 到 63 之间。
 */
class DiPlayPasswordClickListener(
    private val dialog: AlertDialog,
    private val editText: EditText,
    private val textView: TextView,
    private val activity: DiPlayActivity,
    private val ssid: String,
) : View.OnClickListener {
    override fun onClick(v: View) {
        val password = editText.text.toString()
        if (password.isNotEmpty()) {
            val length = password.length
            // A 7- or 64-character password returns here, so nothing is stored and the dialog
            // stays open.
            if (8 > length || length >= 64) {
                textView.text = activity.getString(R.string.hotspot_error_password_length)
                return
            }
        }
        // An empty field skips the length check and removes the stored entry rather than saving an
        // empty string.
        if (password.isEmpty()) {
            // Entries are keyed by SSID, so each network keeps its own password.
            activity.getSharedPreferences("xcertplay_external_wifi", Context.MODE_PRIVATE).edit().remove(ssid).apply()
        } else {
            activity.getSharedPreferences("xcertplay_external_wifi", Context.MODE_PRIVATE).edit().putString(ssid, password).apply()
        }
        DiPlayActivity.askExternalWifiPasswordHideKeyboard(editText, activity)
        dialog.dismiss()
        activity.render()
    }
}
