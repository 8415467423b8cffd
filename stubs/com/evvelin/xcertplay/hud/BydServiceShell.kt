// Stand-in for the adb shell through which the app calls the BYD head unit's autoservice; there is no adb here.
package com.evvelin.xcertplay.hud

import android.content.Context

/** Runs `service call` lines on the head unit. Without an adb shell every call answers null. */
class BydServiceShell {
    /** Output of [command], or null when it cannot run (always here: no adb shell). */
    fun run(context: Context, command: String): String? = null

    fun close() = Unit
}
