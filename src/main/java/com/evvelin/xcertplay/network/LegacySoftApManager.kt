package com.evvelin.xcertplay.network

import android.content.Context
import android.net.wifi.WifiConfiguration
import android.net.wifi.WifiManager
import android.os.SystemClock
import android.provider.Settings
import com.evvelin.xcertplay.compat.RealApi

/**
 * The head unit's own hotspot through the hidden WifiManager calls of older Android
 * (getWifiApState, getWifiApConfiguration, setWifiApEnabled). A ROM without them gives UNSUPPORTED.
 */
object LegacySoftApManager {
    // WifiManager.WIFI_AP_STATE_*
    const val AP_DISABLING = 10
    const val AP_DISABLED = 11
    const val AP_ENABLING = 12
    const val AP_ENABLED = 13
    const val AP_FAILED = 14

    enum class Result { ON, NO_WRITE_SETTINGS, UNSUPPORTED, FAILED, TIMED_OUT }

    /** "Modify system settings", which the hidden soft-AP calls need from Android 6 on. */
    fun canWriteSettings(context: Context): Boolean = RealApi.SDK_INT < 23 || Settings.System.canWrite(context)

    /**
     * Switches the hotspot on with this app's name and password and waits until the system
     * reports it on, failed, or [timeoutMillis] passes. Blocks; call it off the main thread.
     */
    fun switchOnSystemHotspot(context: Context, timeoutMillis: Long): Result {
        if (!canWriteSettings(context)) return Result.NO_WRITE_SETTINGS
        val wm = wifiManager(context) ?: return Result.UNSUPPORTED
        val setEnabled = runCatching {
            WifiManager::class.java.getMethod("setWifiApEnabled", WifiConfiguration::class.java, Boolean::class.javaPrimitiveType)
        }.getOrNull() ?: return Result.UNSUPPORTED
        // Key management bit 4 is WPA2_PSK.
        val config = apConfiguration(wm) ?: WifiConfiguration().apply { allowedKeyManagement.set(4) }
        val name = RenbeDorHotspotName.name(context, config.SSID)
        val password = RenbeDorHotspotName.chosenPassword(context) ?: RenbeDorHotspotName.password(context)
        if (RenbeDorHotspotName.needsChange(config, name, password, RenbeDorHotspotName.passwordRenewalPending(context))) {
            RenbeDorHotspotName.withNameAndPassword(config, name, password)
        }
        if (!runCatching { setEnabled.invoke(wm, config, true) == true }.getOrDefault(false)) return Result.FAILED
        val deadline = SystemClock.elapsedRealtime() + timeoutMillis
        while (true) {
            when (apState(wm)) {
                AP_ENABLED -> {
                    RenbeDorHotspotName.consumeRenewalIfApplied(context, apConfiguration(wm) ?: config)
                    return Result.ON
                }
                AP_FAILED -> return Result.FAILED
            }
            if (SystemClock.elapsedRealtime() >= deadline) return Result.TIMED_OUT
            SystemClock.sleep(250L)
        }
    }

    internal fun wifiManager(context: Context): WifiManager? =
        (context.applicationContext ?: context).getSystemService(Context.WIFI_SERVICE) as WifiManager?

    /** One of the AP_* states, or null when the ROM does not tell. */
    internal fun apState(wm: WifiManager): Int? =
        runCatching { WifiManager::class.java.getMethod("getWifiApState").invoke(wm) as Int }.getOrNull()

    internal fun apConfiguration(wm: WifiManager): WifiConfiguration? =
        runCatching { WifiManager::class.java.getMethod("getWifiApConfiguration").invoke(wm) as WifiConfiguration? }.getOrNull()
}
