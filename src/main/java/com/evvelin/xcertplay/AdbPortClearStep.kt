package com.evvelin.xcertplay

import com.evvelin.xcertplay.network.RootShell

/**
 * Steps for clearing the kept network ADB port: [id] 14 clears persist.adb.tcp.port through the
 * root shell (null when that fails), 15 is the answer when neither root nor adb could do it.
 */
class AdbPortClearStep(private val id: Int) : () -> Any? {
    override fun invoke(): Any? = when (id) {
        14 -> RootShell.run("setprop persist.adb.tcp.port ''")
        else -> "no root or adb access; persist.adb.tcp.port stays set"
    }
}
