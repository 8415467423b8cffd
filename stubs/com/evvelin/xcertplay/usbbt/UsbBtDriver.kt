// Stand-in for the USB transport of the Bluetooth receiver (HCI over USB); the receiver is present when a USB device of the Bluetooth class is attached.
package com.evvelin.xcertplay.usbbt

import android.content.Context
import android.hardware.usb.UsbDevice
import android.hardware.usb.UsbManager

/** Opens [device] and runs a [UsbBtHost] on it until [stop]. */
class UsbBtDriver(private val context: Context, val device: UsbDevice) {
    @Volatile var host: UsbBtHost? = null
        private set

    /**
     * Opens the receiver as [name] for the phone [phone]; null when it came up discoverable, else
     * the error code (BT-03-NOPERM without USB permission).
     */
    fun open(
        name: String,
        phone: BdAddr?,
        onStatus: (UsbBtHost.Status) -> Unit,
        onPairing: (UsbBtHost.PairingRequest) -> Unit,
    ): String? {
        val usb = context.getSystemService(Context.USB_SERVICE) as UsbManager?
        if (usb?.hasPermission(device) != true) return "BT-03-NOPERM"
        val identity = UsbBtIdentity(name, UsbBtIdentity.CAR_AUDIO, IAP2_RFCOMM_CHANNEL, IO_DISPLAY_YES_NO)
        val h = UsbBtHost(identity, PreferencesLinkKeyStore(context, Context.MODE_PRIVATE), phone, onStatus, onPairing)
        host = h
        h.setDiscoverable(on = true, byPerson = false)
        return null
    }

    fun stop() {
        host = null
    }

    companion object {
        const val IAP2_RFCOMM_CHANNEL = 1
        const val IO_DISPLAY_YES_NO = 1
    }
}
