package com.evvelin.xcertplay.hud

import android.content.Context
import android.util.Log
import com.evvelin.xcertplay.CarPlayDeferredTask
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean

/**
 * The three ways a maneuver reaches a BYD car: the standalone HUD, the HUD service and the
 * cluster. [start] keeps the standalone HUD in step with the iPhone's route guidance.
 */
object BydNavigationOutputs {
    /** One output path; [clear] takes the shown maneuver off it through the path's [onClear]. */
    class Output(private val name: String, @Volatile var onClear: (() -> Unit)?) {
        fun clear() {
            runCatching { onClear?.invoke() }.onFailure { Log.w("DiPlay-Standalone", "$name: clearing failed", it) }
        }
    }

    @JvmField val standalone = Output("standalone HUD") { BydStandaloneNavigationBridge.clear() }
    @JvmField val hud = Output("HUD service") { BydHudBridge.clear() }

    /** The cluster path sets [Output.onClear] while it shows maneuvers. */
    @JvmField val cluster = Output("cluster", null)

    private val started = AtomicBoolean()

    /** Opens the standalone HUD and pushes the current maneuver to it once a second from now on. */
    @JvmStatic
    fun start(context: Context) {
        BydStandaloneNavigationBridge.start(context)
        if (!started.compareAndSet(false, true)) return
        Executors.newSingleThreadScheduledExecutor { Thread(it, "byd-standalone-hud").apply { isDaemon = true } }
            .scheduleWithFixedDelay(CarPlayDeferredTask(14), 0, 1, TimeUnit.SECONDS)
    }
}
