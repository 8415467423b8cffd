package com.evvelin.xcertplay.network

import android.content.Context
import android.os.Looper
import android.os.SystemClock
import com.evvelin.xcertplay.orchestration.ManualHotspotSecurity
import com.evvelin.xcertplay.transport.Iap2WirelessSecurity
import com.qipay.R
import java.io.IOException
import java.net.Inet6Address
import java.net.NetworkInterface

/**
 * The car's own hotspot that the system runs. The iPhone is told the name, password and security
 * saved for it (`manual_hotspot_*`); start() waits until the hotspot is on and its interface has an
 * IPv6 link-local address.
 */
class SystemHotspotManager(context: Context, private val onDiagnostic: (String) -> Unit) : WirelessHotspotManager {
    val appContext: Context = context.applicationContext ?: context
    private val noNameError = context.getString(R.string.hotspot_error_empty_name)
    @Volatile private var closed = false

    override fun associatedClients(): Int? = SystemHotspotControl.read(appContext).clients

    override fun close() {
        closed = true
    }

    override fun onCarPlayConfirmed() {
    }

    override fun start(timeoutMillis: Long): WirelessHotspotInfo {
        check(Looper.myLooper() != Looper.getMainLooper()) { "SystemHotspotManager.start must not run on the main thread" }
        val prefs = appContext.getSharedPreferences("xcertplay_airplay", Context.MODE_PRIVATE)
        val ssid = prefs.getString("manual_hotspot_ssid", null)?.takeIf { it.isNotBlank() } ?: throw IOException(noNameError)
        val password = prefs.getString("manual_hotspot_passphrase", null).orEmpty()
        val security = if (prefs.getString("manual_hotspot_security", null) == ManualHotspotSecurity.OPEN.name) {
            Iap2WirelessSecurity.NONE
        } else {
            Iap2WirelessSecurity.WPA2
        }
        val deadline = SystemClock.elapsedRealtime() + timeoutMillis
        while (true) {
            check(!closed) { "SystemHotspotManager is closed" }
            // Only a hotspot known to be off is waited for; a ROM that hides its state goes on.
            val on = SystemHotspotControl.isEnabled(appContext)
            val iface = if (on) hotspotInterface() else null
            if (iface != null) {
                val band = when (SystemHotspotControl.read(appContext).band5) {
                    true -> "5 GHz"
                    false -> "2.4 GHz"
                    null -> "Auto"
                }
                onDiagnostic("car hotspot up iface=${iface.name} security=$security band=$band")
                // The system does not tell the channel: 0.
                return WirelessHotspotInfo(
                    ssid, password, security, 0, null, null, iface.name, iface.hostAddress, band, WirelessHotspotBackend.SYSTEM_HOTSPOT,
                )
            }
            if (SystemClock.elapsedRealtime() >= deadline) {
                throw IOException(
                    if (on) "Timed out after ${timeoutMillis}ms waiting for the car hotspot's IPv6 link-local address"
                    else "The car's hotspot is off: switch it on in the car's settings, then connect again",
                )
            }
            SystemClock.sleep(200L)
        }
    }

    companion object {
        /**
         * The up interface a hotspot runs on, with its IPv6 link-local address: a soft-AP one first,
         * else one a Wi-Fi client could use, as some head units run the hotspot on wlan0.
         */
        fun hotspotInterface(): ExternalWifiManager.ClientInterface? = runCatching {
            NetworkInterface.getNetworkInterfaces()?.toList().orEmpty()
                .filter { n -> n.isUp && (SystemHotspotControl.SOFT_AP_PREFIXES.any(n.name::startsWith) || ExternalWifiManager.EXCLUDED.none(n.name::startsWith)) }
                .mapNotNull { n ->
                    n.inetAddresses.toList().filterIsInstance<Inet6Address>().firstOrNull { it.isLinkLocalAddress }
                        ?.let { ExternalWifiManager.ClientInterface(n.name, it) }
                }
                .maxByOrNull { c -> if (SystemHotspotControl.SOFT_AP_PREFIXES.any(c.name::startsWith)) 1 else 0 }
        }.getOrNull()
    }
}
