// Stand-in for the BYD autoservice readings of gear and wheel speed (read through the adb shell, absent here).
package com.evvelin.xcertplay.hud

import android.content.Context
import com.evvelin.xcertplay.transport.VehicleGear
import com.evvelin.xcertplay.transport.VehicleSpeedSample

/** Gear and the newest wheel-speed samples, filled by the sampling task; guarded by this object. */
object BydWheelSpeedSource {
    @JvmField @Volatile var context: Context? = null
    @JvmField var reads = 0
    @JvmField val shell = BydServiceShell()
    @JvmField @Volatile var gear: VehicleGear? = null
    @JvmField val samples = ArrayList<VehicleSpeedSample>()
    @JvmField @Volatile var firstSampleLogged = false
}
