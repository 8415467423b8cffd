package com.evvelin.xcertplay

import android.content.DialogInterface
import android.widget.Toast
import com.qipay.R

/** Cancelling the dialog notes that the setting applies on the next connection. */
class DiPlayCancelListener(private val activity: DiPlayActivity) : DialogInterface.OnCancelListener {
    /**
     * Nothing is reverted on cancel; the toast only says the setting takes effect on the next
     * connection.
     */
    override fun onCancel(di: DialogInterface) {
        Toast.makeText(activity, activity.getString(R.string.setting_applies_next_connection), Toast.LENGTH_SHORT).show()
    }
}
