// Stand-in for the L2CAP layer of the USB Bluetooth receiver: channels to connected phones, no data on them.
package com.evvelin.xcertplay.usbbt

/** L2CAP channels over the receiver's ACL links. */
class L2capLayer {
    /** A channel on ACL [handle]; [remoteMtu] is what the phone allows per packet. */
    class Channel(val handle: Int) {
        @Volatile var remoteMtu = DEFAULT_MTU
    }

    val channels = HashMap<Int, Channel>()

    companion object {
        /** The L2CAP default MTU until the phone configures another. */
        const val DEFAULT_MTU = 672
    }
}
