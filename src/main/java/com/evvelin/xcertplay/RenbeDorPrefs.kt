package com.evvelin.xcertplay

import android.content.Context

/** The connection, start-up and video choices as the diagnostic probe reports them. */
object RenbeDorPrefs {
    private fun prefs(context: Context) = context.getSharedPreferences("xcertplay_airplay", Context.MODE_PRIVATE)

    /** "wireless" or "usb". */
    fun getConnection(context: Context): String =
        if (AirPlayPersistence.loadWirelessEnabled(context)) "wireless" else "usb"

    /** True while the connection was never chosen and comes from the default. */
    fun isInferredConnection(context: Context): Boolean = !prefs(context).contains("wireless_enabled")

    /** "boot" or "manual"; null while never chosen. */
    fun getStartup(context: Context): String? =
        if (!prefs(context).contains("auto_start_on_boot")) null
        else if (prefs(context).getBoolean("auto_start_on_boot", true)) "boot" else "manual"

    /** True once video errors have driven a decoder off HEVC. */
    fun isErrsDriver(context: Context): Boolean =
        !prefs(context).getStringSet("video_hevc_unsustainable_decoders", null).isNullOrEmpty()
}
