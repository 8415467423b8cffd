// Stand-in for the iAP2 link to the iPhone (Bluetooth RFCOMM for wireless, USB for wired); its phone is present only when the app has one to reach.
package com.evvelin.xcertplay.transport

import android.content.Context
import android.hardware.usb.UsbManager
import java.io.IOException
import java.util.ArrayDeque

/**
 * The control link to [phone]. Commands are queued in [commands] with [commandBytes] counting
 * their size; nothing answers them. [open] fails when there is no phone to reach.
 */
class Iap2LinkChannel private constructor(val phone: String, val wired: Boolean) {
    @Volatile var terminated = false
    @Volatile var closing = false
    val commands = ArrayDeque<ByteArray>()
    var commandBytes = 0L

    /** Queues [command]; false once the link is closed. */
    @Synchronized
    fun send(command: ByteArray): Boolean {
        if (terminated || closing) return false
        commands.add(command)
        commandBytes += command.size
        return true
    }

    /** Throws when the link has ended. */
    fun requireOpen() {
        if (terminated || closing) throw IOException("iAP2 link to $phone closed")
    }

    fun close() {
        closing = true
        terminated = true
    }

    companion object {
        /**
         * Opens the link: wireless needs a chosen Bluetooth iPhone (the saved `phone_address`),
         * wired an attached USB device with Apple's vendor id.
         */
        fun open(context: Context, wireless: Boolean): Iap2LinkChannel {
            if (wireless) {
                val address = context.getSharedPreferences("diplay", Context.MODE_PRIVATE).getString("phone_address", null)
                    ?: throw IOException("no iPhone chosen for wireless CarPlay")
                return Iap2LinkChannel(address, false)
            }
            val usb = context.getSystemService(Context.USB_SERVICE) as UsbManager?
            val device = IphoneUsbMatcher().find(usb) ?: throw IOException("no iPhone on USB")
            if (usb?.hasPermission(device) != true) throw IOException("no USB permission for ${device.deviceName}")
            return Iap2LinkChannel(device.deviceName, true)
        }
    }
}
