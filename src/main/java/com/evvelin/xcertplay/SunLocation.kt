package com.evvelin.xcertplay

import android.content.Context
import android.content.pm.PackageManager
import android.location.LocationManager
import com.evvelin.xcertplay.compat.checkSelfPermissionCompat

/** Where the sun times are computed for: the last known place, kept to 0.1° (see Appearance.sunToday). */
object SunLocation {

    data class Place(val latitudeTenths: Int, val longitudeTenths: Int)

    /** Providers asked for a last known fix, cheapest first. */
    @JvmField val PROVIDERS = listOf(LocationManager.NETWORK_PROVIDER, LocationManager.GPS_PROVIDER, LocationManager.PASSIVE_PROVIDER)

    @Volatile var place: Place? = null

    /** Whether the stored place has been read this process. */
    @Volatile var loaded = false

    /** elapsedRealtime of the last location lookup; 0 before the first. */
    @Volatile var lastLookupElapsed = 0L

    fun granted(context: Context, permission: String): Boolean =
        context.checkSelfPermissionCompat(permission) == PackageManager.PERMISSION_GRANTED
}
