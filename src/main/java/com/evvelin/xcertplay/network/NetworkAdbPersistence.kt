package com.evvelin.xcertplay.network

import com.evvelin.xcertplay.adb.LocalAdb

/** The "keep network ADB" setting: adbd listening on TCP after a restart (persist.adb.tcp.port). */
object NetworkAdbPersistence {
    /** A system property, or null when it cannot be read. */
    fun systemProperty(name: String): String? = runCatching {
        Class.forName("android.os.SystemProperties").getMethod("get", String::class.java).invoke(null, name) as String?
    }.getOrNull()

    /**
     * Runs the first step that works: [su] when root is available, else [adb]; else [fallback].
     * A step fails when it throws or answers null, false or an adb access other than GRANTED.
     * Gives the way used and its answer.
     */
    fun viaSuThenAdb(rootAvailable: Boolean, su: () -> Any?, adb: () -> Any?, fallback: () -> Any?): Pair<String, String> {
        if (rootAvailable) worked(su)?.let { return "su" to it.toString() }
        worked(adb)?.let { return "adb" to it.toString() }
        return "none" to fallback().toString()
    }

    private fun worked(step: () -> Any?): Any? = runCatching(step).getOrNull()
        ?.takeIf { it != false && (it !is LocalAdb.Access || it == LocalAdb.Access.GRANTED) }
}
