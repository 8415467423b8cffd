// Stand-in for a shell with more rights than the app (root or adb); there is neither here, so every call reports that.
package com.evvelin.xcertplay.network

import android.content.Context
import java.io.Closeable
import java.io.IOException

/** Opens a root or adb shell for commands the app itself may not run. */
object ElevatedShell {
    /** An open shell. */
    class Channel private constructor() : Closeable {
        /** Output lines of [command]. */
        fun run(command: String): List<String> = throw IOException("no root or adb shell")

        override fun close() = Unit
    }

    /** An open shell, or null with the reason added to [log] (always here). */
    fun open(context: Context, log: MutableList<String>): Channel? {
        log.add("no root and no adb shell on this device")
        return null
    }
}
