// Stand-in for the BYD standalone HUD service: present when its component is installed, records the maneuvers it is sent.
package com.evvelin.xcertplay.hud

import android.content.ComponentName
import android.content.Context
import android.content.Intent
import java.util.concurrent.CopyOnWriteArrayList

/** The standalone HUD output; [session] holds what it shows. */
class BydStandaloneHudOutput {
    /** A maneuver as shown: road, icon, roundabout exit, distance in metres. */
    data class Maneuver(val road: String, val icon: Int, val roundaboutExit: Int, val distanceMeters: Int)

    /** The HUD's display session; [shown] records every maneuver, null for a clear. */
    class Session {
        val shown: MutableList<Maneuver?> = CopyOnWriteArrayList()

        fun clear() {
            shown.add(null)
        }
    }

    @JvmField val session = Session()

    fun update(road: String, icon: Int, roundaboutExit: Int, distanceMeters: Int) {
        session.shown.add(Maneuver(road, icon, roundaboutExit, distanceMeters))
    }

    companion object {
        /** The head unit's standalone HUD service. */
        @JvmField
        val TARGET = ComponentName("com.byd.hud", "com.byd.hud.HudService")

        /** True when [TARGET] is installed. */
        @JvmStatic
        fun available(context: Context): Boolean =
            runCatching { context.packageManager.resolveService(Intent().setComponent(TARGET), 0) != null }.getOrDefault(false)
    }
}
