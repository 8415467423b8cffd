package com.evvelin.xcertplay

import android.content.Context

/** What the diagnostics tell about MIUI's app-permission page. */
object MiuiPermissionHelper {
    /** Whether the person was already shown MIUI's permission page and turned it down. */
    fun wasDeclineSeen(ctx: Context): Boolean =
        ctx.getSharedPreferences("diplay", Context.MODE_PRIVATE).getBoolean("miui_permission_decline_seen", false)
}
