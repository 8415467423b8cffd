package com.evvelin.xcertplay.network

import android.annotation.SuppressLint
import android.content.Context
import android.net.wifi.WifiManager
import android.os.PowerManager
import android.util.Log

/**
 * Keeps the Wi-Fi radio at full power and the CPU awake while a wireless session needs it, so
 * the head unit does not doze the link to the iPhone. Each user holds it under its own tag.
 */
object WirelessRadioKeepAlive {
    @JvmField val lock = Any()

    /** Tags of the current holders; guarded by [lock]. */
    @JvmField val holds = HashSet<String>()
    private var wifiLock: WifiManager.WifiLock? = null
    private var wakeLock: PowerManager.WakeLock? = null

    @SuppressLint("WakelockTimeout")
    fun hold(context: Context, tag: String) = synchronized(lock) {
        holds.add(tag)
        val app = context.applicationContext ?: context
        if (wifiLock == null) {
            wifiLock = (app.getSystemService(Context.WIFI_SERVICE) as WifiManager?)
                ?.createWifiLock(WifiManager.WIFI_MODE_FULL_HIGH_PERF, "xcertplay:wireless")
                ?.apply { setReferenceCounted(false); acquire() }
        }
        if (wakeLock == null) {
            wakeLock = (app.getSystemService(Context.POWER_SERVICE) as PowerManager?)
                ?.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "xcertplay:wireless")
                ?.apply { setReferenceCounted(false); acquire() }
        }
    }

    fun release(tag: String) = synchronized(lock) {
        if (holds.remove(tag) && holds.isEmpty()) dropLocks("last holder $tag released", false)
    }

    /** Releases both locks; with [forgetHolders] the holders are dropped too, so none keeps them. */
    @JvmStatic
    fun dropLocks(reason: String, forgetHolders: Boolean) = synchronized(lock) {
        if (forgetHolders) holds.clear()
        runCatching { wifiLock?.release() }
        runCatching { wakeLock?.release() }
        wifiLock = null
        wakeLock = null
        Log.i("xcertplay-wifi", "radio keep-alive dropped: $reason")
    }
}
