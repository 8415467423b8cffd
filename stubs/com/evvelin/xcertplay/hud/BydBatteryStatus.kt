// Stand-in for reading the BYD battery level for the iPhone (through the adb shell, absent here).
package com.evvelin.xcertplay.hud

import android.content.Context

/** Forwards the car's battery level to the iPhone; the level is read through adb, so here it stays unread. */
object BydBatteryStatus {
    @Volatile var context: Context? = null
        private set

    fun start(context: Context) {
        this.context = context.applicationContext
    }
}
