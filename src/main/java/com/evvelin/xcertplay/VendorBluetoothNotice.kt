package com.evvelin.xcertplay

/** How the home screen explains a car Bluetooth stack that apps cannot use for wireless CarPlay. */
object VendorBluetoothNotice {
    enum class Show { DIALOG, TOAST, NOTHING }

    /** The dialog shows at most once per process. */
    @Volatile
    var shownThisProcess = false
}
