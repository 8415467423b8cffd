package com.evvelin.xcertplay.orchestration

import android.content.Context

/** The Bluetooth route that last carried a working wireless start, and what started the current one. */
object WirelessRouteMemory {
    class Remembered(val route: WirelessBtRoute)

    /** What started the current wireless connect. */
    @Volatile
    var trigger: RouteTrigger? = null

    fun remembered(context: Context): Remembered? =
        prefs(context).getString("route", null)
            ?.let { name -> WirelessBtRoute.entries.firstOrNull { it.name == name } }
            ?.let { Remembered(it) }

    /** Remembers [route] after a wireless start over it worked. */
    fun remember(context: Context, route: WirelessBtRoute) {
        prefs(context).edit().putString("route", route.name).apply()
    }

    private fun prefs(context: Context) =
        (context.applicationContext ?: context).getSharedPreferences("wireless_route_memory", Context.MODE_PRIVATE)
}
