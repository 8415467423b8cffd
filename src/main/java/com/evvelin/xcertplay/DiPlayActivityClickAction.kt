/*
 * Dialog button listener that selects one of three actions by classId, reading its inputs from
 * four untyped slots. Ids 0 and 1 end a screen-rotation trial: each cancels the pending
 * RotationTick on the activity's handler and then calls endRotationTrial, with persistChoice true
 * for 0 and false for 1. Any other id forgets a paired external Bluetooth adapter: it clears the
 * address's failure entry, shows a toast, starts the forget in the background and re-renders the
 * settings page.
 */
package com.evvelin.xcertplay

import android.app.Activity
import android.content.Context
import android.content.DialogInterface
import android.hardware.usb.UsbManager
import com.qipay.R
import com.evvelin.xcertplay.usbbt.BdAddr

class DiPlayActivityClickAction(private val first: Any?, private val second: Any?, private val third: Any?, private val fourth: Any?, private val classId: Int) : DialogInterface.OnClickListener {
    override fun onClick(di: DialogInterface, i: Int) {
        when (classId) {
            0 -> {
                val activity = first as DiPlayActivity
                val tick = second as RotationTick
                val previous = third as ScreenRotation.Choice
                val chosen = fourth as ScreenRotation.Choice
                // Removing the tick before ending the trial means a queued tick cannot run after
                // the user has decided.
                activity.handler.removeCallbacks(tick)
                activity.endRotationTrial(chosen, previous, persistChoice = true)
            }
            1 -> {
                val activity = first as DiPlayActivity
                val tick = second as RotationTick
                val previous = third as ScreenRotation.Choice
                val chosen = fourth as ScreenRotation.Choice
                activity.handler.removeCallbacks(tick)
                activity.endRotationTrial(chosen, previous, persistChoice = false)
            }
            else -> {
                // Slot order differs from the rotation branches: the address, kit, activity and
                // application context, which is the order DiPlayActivityDialogAction passes them
                // in.
                val address = first as BdAddr
                val kit = second as SettingsKit
                val activity: Activity = third as Activity
                val appContext: Context = fourth as Context
                ExternalBluetoothSettingsPage.failed.remove(address)
                kit.activity.toast(activity.getString(R.string.bt273_unpaired))
                ExternalBluetoothSettingsPage.background("settings-usb-bt-forget") {
                    // If getting the USB service throws, runCatching turns the failure into null.
                    // The chain also stops when no device matches the address, and in both cases
                    // nothing is forgotten.
                    runCatching { appContext.getSystemService(Context.USB_SERVICE) as UsbManager }.getOrNull()
                        ?.let { usb -> ExternalBluetoothSettingsPage.deviceFor(appContext, usb, address) }
                        ?.let { candidate -> ExternalBluetoothSettingsPage.forgetInBackground(appContext, candidate.all) }
                }
                // render runs at once and does not wait for the background forget to finish.
                kit.render()
            }
        }
    }
}
