package com.evvelin.xcertplay.compat

import android.app.ActivityManager
import android.content.Context

/** Memory summary and gate, from the heap class and the system's free memory. */
object LowMemoryGate {

    /** availMb is 0 when the system gives no reading. */
    class Snapshot(
        @JvmField val heapClassMb: Int,
        @JvmField val availMb: Long,
        @JvmField val totalMb: Long,
        @JvmField val critical: Boolean,
    )

    @JvmStatic
    fun snapshot(context: Context): Snapshot {
        val manager = context.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
        val info = ActivityManager.MemoryInfo()
        manager.getMemoryInfo(info)
        return Snapshot(manager.memoryClass, info.availMem / MB, info.totalMem / MB, info.lowMemory)
    }

    @JvmStatic
    fun summary(context: Context): String {
        val snap = snapshot(context)
        val runtime = Runtime.getRuntime()
        return "heapClass=${snap.heapClassMb}MB avail=${snap.availMb}MB total=${snap.totalMb}MB " +
            "critical=${snap.critical} used=${(runtime.totalMemory() - runtime.freeMemory()) / MB}MB"
    }

    private const val MB = 1024L * 1024L
}
