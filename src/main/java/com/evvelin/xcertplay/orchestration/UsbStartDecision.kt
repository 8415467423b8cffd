package com.evvelin.xcertplay.orchestration

import android.content.Context
import android.hardware.usb.UsbConstants
import android.hardware.usb.UsbManager
import com.evvelin.xcertplay.compat.systemService

/** What an automatic start does from what is plugged into USB. */
object UsbStartDecision {
    /** An iPhone on USB starts wired; a Bluetooth dongle starts wireless over it; nothing lets wireless try. */
    enum class Start { WIRED, USB_DONGLE, NOTHING_ON_USB }

    data class Usb(val iphone: Boolean, val dongle: Boolean)

    data class Decision(val start: Start, val reason: String)

    /** Reads the attached devices; a failing USB service reads as nothing attached. */
    fun read(context: Context): Usb {
        val devices = runCatching { context.systemService(UsbManager::class.java)?.deviceList?.values?.toList() }
            .getOrNull().orEmpty()
        return Usb(
            iphone = devices.any { it.vendorId == APPLE_VENDOR_ID },
            dongle = devices.any { device ->
                device.deviceClass == UsbConstants.USB_CLASS_WIRELESS_CONTROLLER ||
                    (0 until device.interfaceCount).any {
                        device.getInterface(it).interfaceClass == UsbConstants.USB_CLASS_WIRELESS_CONTROLLER
                    }
            },
        )
    }

    fun decide(usb: Usb): Decision = when {
        usb.iphone -> Decision(Start.WIRED, "iPhone on USB")
        usb.dongle -> Decision(Start.USB_DONGLE, "Bluetooth dongle on USB")
        else -> Decision(Start.NOTHING_ON_USB, "nothing on USB")
    }

    fun journal(usb: Usb, decision: Decision, source: String): String =
        "source=$source iphone=${usb.iphone} dongle=${usb.dongle} start=${decision.start} reason=${decision.reason}"

    const val APPLE_VENDOR_ID = 1452
}
