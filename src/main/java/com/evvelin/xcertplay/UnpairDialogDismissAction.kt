package com.evvelin.xcertplay

import android.content.DialogInterface

/**
 * Forgets the unpair dialog ([id] 1) once it closes, unless a newer one has taken its place.
 */
class UnpairDialogDismissAction(private val id: Int, private val dialog: DialogInterface) : DialogInterface.OnDismissListener {
    override fun onDismiss(d: DialogInterface?) {
        if (ExternalBluetoothSettingsPage.unpairDialog?.get() === dialog) ExternalBluetoothSettingsPage.unpairDialog = null
    }
}
