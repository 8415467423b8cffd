package com.evvelin.xcertplay

import android.content.Context
import android.os.Build
import java.util.Locale

/** What the diagnostics tell about the vendor autostart page. */
object AutostartPermissionHelper {
    /** Whether the person was already shown the autostart page and turned it down. */
    fun wasDeclineSeen(ctx: Context): Boolean =
        ctx.getSharedPreferences("diplay", Context.MODE_PRIVATE).getBoolean("autostart_decline_seen", false)

    /** The device's maker when it is one with a known autostart page, else null. */
    fun vendorLabelOrNull(): String? =
        Build.MANUFACTURER?.takeIf { it.lowercase(Locale.ROOT) in AutostartSettings.PAGES }
}
