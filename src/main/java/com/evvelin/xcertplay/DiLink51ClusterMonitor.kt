package com.evvelin.xcertplay

import android.app.AppOpsManager
import android.content.Context
import android.os.Process
import android.util.Log
import com.evvelin.xcertplay.airplay.SteeringWheelKeys
import com.evvelin.xcertplay.compat.RealApi
import com.evvelin.xcertplay.network.ElevatedShell

/**
 * Follows which theme and map card a DiLink 5.1 cluster shows, for the automatic cluster map.
 * Reading that needs Usage Access, which a head unit only grants over adb.
 */
object DiLink51ClusterMonitor {
    /** True when this app holds Usage Access (the GET_USAGE_STATS app-op is allowed). */
    fun hasAccess(ctx: Context): Boolean {
        if (RealApi.SDK_INT < 21) return false
        val ops = ctx.getSystemService(Context.APP_OPS_SERVICE) as AppOpsManager? ?: return false
        val mode = runCatching {
            @Suppress("DEPRECATION")
            if (RealApi.SDK_INT >= 29) ops.unsafeCheckOpNoThrow(AppOpsManager.OPSTR_GET_USAGE_STATS, Process.myUid(), ctx.packageName)
            else ops.checkOpNoThrow(AppOpsManager.OPSTR_GET_USAGE_STATS, Process.myUid(), ctx.packageName)
        }.getOrDefault(AppOpsManager.MODE_ERRORED)
        return mode == AppOpsManager.MODE_ALLOWED
    }

    /**
     * Grants Usage Access through a root or adb shell when one opens. True when access was
     * missing and is granted now.
     */
    fun ensureAccess(ctx: Context): Boolean {
        if (hasAccess(ctx)) return false
        val log = mutableListOf<String>()
        val shell = ElevatedShell.open(ctx, log)
        if (shell == null) {
            Log.i("DiPlay-Cluster", "usage access not granted: ${log.joinToString("; ")}")
            return false
        }
        shell.use { channel ->
            runCatching { channel.run("appops set ${ctx.packageName} GET_USAGE_STATS allow") }
                .onFailure { Log.w("DiPlay-Cluster", "appops set failed", it) }
        }
        return hasAccess(ctx)
    }

    /** Forgets every learned steering-wheel key. */
    fun clearAllKeyRoles(ctx: Context) = SteeringWheelKeys.clearAll(ctx)
}
