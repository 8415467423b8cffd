// Stand-in for the result of checking adb access to the BYD head unit's services.
package com.evvelin.xcertplay.hud

/** What an adb access check found. */
object BydAdbAccess {
    enum class State { READY, NOT_GRANTED, OFF_OR_USB_ONLY, TLS_ONLY }

    class Status(
        val state: State,
        val dashboardMode: BydClusterNaviMode?,
        val dashboardShowsMap: Boolean,
        val batteryPercent: Double?,
        val rangeKm: Int?,
    )
}
