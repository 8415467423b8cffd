package com.evvelin.xcertplay.compat

import android.bluetooth.BluetoothAdapter
import android.content.Context
import android.content.pm.PackageManager

/** Which Bluetooth stack the head unit offers to apps. */
object BluetoothStackSupport {

    enum class Stack {
        /** Android's own stack: apps get a BluetoothAdapter. */
        ANDROID,
        /** The unit has Bluetooth, but only through its vendor module: no adapter for apps. */
        VENDOR_ONLY,
        /** No Bluetooth at all. */
        NONE,
    }

    @JvmStatic
    fun classify(context: Context, adapter: BluetoothAdapter?): Stack = when {
        adapter != null -> Stack.ANDROID
        context.packageManager.hasSystemFeature(PackageManager.FEATURE_BLUETOOTH) -> Stack.VENDOR_ONLY
        else -> Stack.NONE
    }
}
