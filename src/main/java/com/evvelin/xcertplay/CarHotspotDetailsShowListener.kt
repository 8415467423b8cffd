package com.evvelin.xcertplay

import android.app.AlertDialog
import android.content.DialogInterface
import android.widget.EditText
import android.widget.TextView

/**
 * Wires the buttons of the car hotspot details dialog once it shows, so that neither closes it on
 * its own: Save checks the name and password and hands them to [retry]; Hide keyboard only hides
 * the keyboard.
 */
class CarHotspotDetailsShowListener(
    private val dialog: AlertDialog,
    private val psk: EditText,
    private val ssid: EditText,
    private val error: TextView,
    private val retry: (String, String) -> Unit,
    private val activity: DiPlayActivity,
) : DialogInterface.OnShowListener {
    override fun onShow(d: DialogInterface?) {
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener {
            val name = ssid.text.toString()
            val password = psk.text.toString()
            val problem = activity.hotspotError(name, password)
            if (problem != null) {
                error.text = problem
            } else {
                DiPlayActivity.askHotspotCredentialsHideKeyboard(ssid, psk, activity)
                retry(name, password)
                dialog.dismiss()
            }
        }
        dialog.getButton(AlertDialog.BUTTON_NEUTRAL).setOnClickListener(DiPlayDialogClickListener(ssid, psk, activity))
    }
}
