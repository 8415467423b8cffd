package com.evvelin.xcertplay

import android.content.Context
import android.net.VpnService
import android.provider.Settings
import java.io.File

/** The VPN consent wired CarPlay needs; older Android keeps it only until the next boot. */
object VpnModeController {
    /** Whether the system holds this app's VPN consent now. */
    fun readConsented(context: Context): Boolean = runCatching { VpnService.prepare(context) == null }.getOrDefault(false)

    /** This boot's id: the kernel's boot id, else the boot count, else "unknown". */
    fun currentBootId(context: Context): String =
        runCatching { File("/proc/sys/kernel/random/boot_id").readText().trim() }.getOrNull()?.takeIf { it.isNotEmpty() }
            ?: runCatching { Settings.Global.getInt(context.contentResolver, "boot_count").toString() }.getOrNull()
            ?: "unknown"
}
