/*
 * Handles the Connect and Disconnect buttons of a paired phone, chosen by classId: 0 disconnects
 * and any other value connects. Disconnect shows a toast, drops the link on a daemon thread and
 * redraws 600 ms later without waiting for that thread. Connect checks the gate first. An error
 * code becomes the page failure and the page is rendered. Otherwise old failures are cleared, the
 * address is marked busy and rendered, and the connect runs after recovery on a background thread.
 */
package com.evvelin.xcertplay

import com.qipay.R
import com.evvelin.xcertplay.usbbt.BdAddr
import com.evvelin.xcertplay.usbbt.UsbBtSession

class BluetoothPageAction(
    private val o: SettingsKit,
    private val addr: BdAddr,
    private val classId: Int,
) : () -> Unit {
    override fun invoke() {
        when (classId) {
            0 -> {
                val activity = o.activity
                activity.toast(activity.getString(R.string.bt273_disconnected))
                ExternalBluetoothSettingsPage.background("settings-usb-bt-disconnect") {
                    UsbBtSession.disconnect(addr)
                }
                activity.window?.decorView?.postDelayed({ ExternalBluetoothSettingsPage.redraw() }, 600L)
            }

            else -> {
                val applicationContext = o.activity.applicationContext
                val reason =
                    ExternalBluetoothSettingsPage.gate(applicationContext)
                if (reason != null) {
                    ExternalBluetoothSettingsPage.failure =
                        ExternalBluetoothSettingsPage.Failure(R.string.bt273_fail_connect, reason)
                    o.render()
                    return
                }
                ExternalBluetoothSettingsPage.failure = null
                ExternalBluetoothSettingsPage.failed.remove(addr)
                ExternalBluetoothSettingsPage.busy = addr
                o.render()
                ExternalBluetoothSettingsPage.background("settings-usb-bt-connect") {
                    BtModuleRecovery.connectAfterRecovery(applicationContext, addr)
                }
            }
        }
    }
}
