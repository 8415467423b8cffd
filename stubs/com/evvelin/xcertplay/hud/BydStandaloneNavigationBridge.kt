// Stand-in for the BYD standalone navigation bridge: keeps the maneuvers the app passes on for the standalone HUD.
package com.evvelin.xcertplay.hud

import android.content.Context

/** Current route and output of the standalone HUD; the update task reads both under [lock]. */
object BydStandaloneNavigationBridge {
    @JvmField val lock = Any()
    @JvmField @Volatile var context: Context? = null
    @JvmField val route = Route()
    @JvmField @Volatile var output: BydStandaloneHudOutput? = null

    /** The latest maneuver the app passed on. */
    class Route {
        @Volatile private var current: BydAppleManeuver? = null

        fun update(maneuver: BydAppleManeuver?) {
            current = maneuver
        }

        fun currentApple(): BydAppleManeuver? = current
    }

    /** Opens the output when the standalone HUD is installed. */
    fun start(context: Context) = synchronized(lock) {
        this.context = context.applicationContext
        if (output == null && BydStandaloneHudOutput.available(context)) output = BydStandaloneHudOutput()
    }

    /** Takes the shown maneuver off the HUD. */
    fun clear() = synchronized(lock) {
        route.update(null)
        output?.session?.clear()
    }
}
