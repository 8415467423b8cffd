package com.evvelin.xcertplay.hud

import android.content.Context
import com.evvelin.xcertplay.transport.EvChargingConnectors

/** The BYD output switches of the HUD card, kept in preferences "diplay_byd_outputs". */
object BydOutputSettings {
    private const val PREFS = "diplay_byd_outputs"

    /** Low-charge warning levels offered, in percent; 20 is the default. */
    val lowChargePresets: List<Int> = listOf(10, 15, 20, 25, 30)

    private fun prefs(ctx: Context) = ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
    private fun flag(ctx: Context, key: String, default: Boolean = false) = prefs(ctx).getBoolean(key, default)
    private fun setFlag(ctx: Context, key: String, on: Boolean) = prefs(ctx).edit().putBoolean(key, on).apply()

    /** Navigation arrows, distance and street on the HUD and cluster; on unless turned off. */
    @JvmStatic fun enabled(ctx: Context) = flag(ctx, "navigation_enabled", true)
    fun setEnabled(ctx: Context, on: Boolean) = setFlag(ctx, "navigation_enabled", on)

    /** Pause the cluster map stream while the cluster shows no map. */
    @JvmStatic fun clusterStreamPause(ctx: Context) = flag(ctx, "cluster_stream_pause")
    fun setClusterStreamPause(ctx: Context, on: Boolean) = setFlag(ctx, "cluster_stream_pause", on)

    fun batteryToIphone(ctx: Context) = flag(ctx, "battery_to_iphone")
    fun setBatteryToIphone(ctx: Context, on: Boolean) = setFlag(ctx, "battery_to_iphone", on)

    fun wheelSpeedToIphone(ctx: Context) = flag(ctx, "wheel_speed_to_iphone")
    fun setWheelSpeedToIphone(ctx: Context, on: Boolean) = setFlag(ctx, "wheel_speed_to_iphone", on)

    fun videoWhileParked(ctx: Context) = flag(ctx, "video_while_parked")
    fun setVideoWhileParked(ctx: Context, on: Boolean) = setFlag(ctx, "video_while_parked", on)

    /** The stored plug type; unset or unknown reads as the first one. */
    fun chargingConnectors(ctx: Context): EvChargingConnectors =
        EvChargingConnectors.entries.firstOrNull { it.name == prefs(ctx).getString("charging_connectors", null) }
            ?: EvChargingConnectors.entries.first()

    fun setChargingConnectors(ctx: Context, connectors: EvChargingConnectors) =
        prefs(ctx).edit().putString("charging_connectors", connectors.name).apply()

    fun setLowChargePercent(ctx: Context, percent: Int) = prefs(ctx).edit().putInt("low_charge_percent", percent).apply()
}
