package com.evvelin.xcertplay

import android.content.Context
import android.os.Build
import com.evvelin.xcertplay.compat.RealApi

/**
 * The instrument cluster layout of BYD DiLink 5.1 head units. The HUD card stores the [Theme] and
 * [Contrast] the map is drawn for by enum name in preferences "diplay_cluster_layout"; in
 * automatic mode the map follows the instrument theme instead.
 */
object DiLink51ClusterLayout {
    enum class Theme { SCENARIO, MAP, SIMPLE }

    enum class Contrast { DEFAULT, LIGHT, DARK }

    private fun prefs(ctx: Context) = ctx.getSharedPreferences("diplay_cluster_layout", Context.MODE_PRIVATE)

    /** True on a BYD DiLink head unit on Android 13 or later, the base of DiLink 5.1. */
    fun supported(): Boolean = Build.FINGERPRINT.orEmpty().startsWith("BYD-AUTO/") && RealApi.SDK_INT >= 33

    fun automatic(ctx: Context): Boolean = prefs(ctx).getBoolean("automatic", false)

    fun setAutomatic(ctx: Context, on: Boolean) {
        prefs(ctx).edit().putBoolean("automatic", on).apply()
    }
}
