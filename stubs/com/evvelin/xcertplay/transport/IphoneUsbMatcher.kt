// Stand-in for recognising an iPhone on USB (any device with Apple's vendor id 0x05AC).
package com.evvelin.xcertplay.transport

import android.hardware.usb.UsbDevice
import android.hardware.usb.UsbManager

/**
 * Picks the iPhone among the attached USB devices: Apple's vendor id and, unless
 * [allowAnyAppleProduct] is set, a product id in [allowedDevices] when that holds a collection.
 */
class IphoneUsbMatcher {
    @Volatile var allowAnyAppleProduct = false
    @Volatile var allowedDevices: Any? = null

    fun matches(device: UsbDevice): Boolean =
        device.vendorId == APPLE_VENDOR_ID &&
            (allowAnyAppleProduct || (allowedDevices as? Collection<*>)?.contains(device.productId) != false)

    /** The first attached iPhone, or null. */
    fun find(usb: UsbManager?): UsbDevice? = usb?.deviceList?.values?.firstOrNull(::matches)

    companion object {
        const val APPLE_VENDOR_ID = 0x05AC
    }
}
