package com.evvelin.xcertplay.usbbt

/** What to offer when the receiver did not answer after opening. */
object UsbBtOpenRecovery {
    enum class Action { RESTART, REPLUG }
}
