/*
 * Handles picking a paired iPhone in a dialog. It always dismisses the dialog held in ref. Unless
 * dismissOnly is set, it also saves the device's address and name in the diplay preferences, logs
 * the switch, shows a toast, re-renders and starts a connection.
 */
package com.evvelin.xcertplay

import android.app.AlertDialog
import android.bluetooth.BluetoothDevice
import android.content.Context
import android.util.Log
import com.qipay.R
import kotlin.jvm.internal.Ref

class DiPlayActivityDeviceSwitchAction(private val ref: Ref.ObjectRef<*>, private val dismissOnly: Boolean, private val activity: DiPlayActivity, private val device: BluetoothDevice, private val deviceName: String) : () -> Any? {
    override fun invoke(): Any? {
        // The ref must already hold the dialog; if it is empty, this throws
        // UninitializedPropertyAccessException, the same error as reading an unset lateinit.
        val selectedDialog = (ref.element
            ?: throw UninitializedPropertyAccessException("lateinit property dialog has not been initialized")) as AlertDialog
        selectedDialog.dismiss()
        if (!dismissOnly) {
            val address = device.address
            // apply updates the in-memory preferences at once and writes to disk later, so later
            // reads in this process already see the new phone.
            activity.getSharedPreferences("diplay", Context.MODE_PRIVATE).edit()
                .putString("phone_address", address)
                .putString("phone_name", deviceName)
                .apply()
            Log.i("xcertplay-boot", "switch iPhone: connecting another paired iPhone (session ${CarPlayBackgroundSession.hasSession()})")
            activity.toast(activity.getString(R.string.switching_iphone, deviceName))
            activity.render()
            activity.connect(true, false)
        }
        return Unit
    }
}
