// Stand-in for a root shell (su); there is no root here, so every call reports that.
package com.evvelin.xcertplay.network

/** Commands run as root. */
object RootShell {
    /** Whether a root shell can be opened: never here. */
    fun available(): Boolean = false

    /** Output of [command] run as root, or null without root (always here). */
    fun run(command: String): String? = null
}
