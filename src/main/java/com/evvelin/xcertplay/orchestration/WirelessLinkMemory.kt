package com.evvelin.xcertplay.orchestration

import android.content.Context
import android.content.SharedPreferences
import com.evvelin.xcertplay.AirPlayPersistence
import com.evvelin.xcertplay.transport.Iap2WirelessSecurity
import java.util.concurrent.CopyOnWriteArrayList

/** The Wi-Fi link of the running wireless connection and the links that worked before. */
object WirelessLinkMemory {
    /** The network the iPhone is told to join. */
    data class Link(
        val ssid: String,
        val passphrase: String,
        val security: Iap2WirelessSecurity?,
        val mode: WirelessHotspotMode?,
    )

    /** The link of the running connection; null while none is up. */
    @Volatile
    var current: Link? = null
        private set

    /** A mode chosen for this connection only (quick switch); the saved setting stays. */
    @Volatile
    var overrideForThisConnection: WirelessHotspotMode? = null

    /** Run after [current] changes, on the thread that changed it. */
    @JvmField
    val listeners: MutableList<() -> Unit> = CopyOnWriteArrayList()

    fun prefs(context: Context): SharedPreferences? =
        runCatching { (context.applicationContext ?: context).getSharedPreferences("wireless_link_memory", Context.MODE_PRIVATE) }
            .getOrNull()

    /** The mode of the last link that came up on this head unit. */
    fun lastUp(context: Context): WirelessHotspotMode? =
        prefs(context)?.getString("last_up", null)?.let { name -> WirelessHotspotMode.entries.firstOrNull { it.name == name } }

    /** Records [link] as up (or, with null, that it went down) and tells the listeners. */
    fun linkChanged(context: Context, link: Link?) {
        current = link
        link?.mode?.let { prefs(context)?.edit()?.putString("last_up", it.name)?.apply() }
        listeners.forEach { it() }
    }

    /**
     * The modes an automatic choice tries, in order: a quick switch that worked before, the
     * system hotspot when its name is known ([manualSsid]), then Wi-Fi Direct and, below
     * Android 10, the local-only hotspot. [includeExternal] adds the car's Wi-Fi network.
     */
    fun candidates(context: Context, manualSsid: String?, includeExternal: Boolean): List<WirelessHotspotMode> {
        val remembered = prefs(context)?.getString("remembered_quick_switch", null)
            ?.let { name -> WirelessHotspotMode.entries.firstOrNull { it.name == name } }
        val modes = listOfNotNull(
            remembered,
            WirelessHotspotMode.MANUAL.takeIf { !manualSsid.isNullOrBlank() },
            WirelessHotspotMode.WIFI_P2P,
            WirelessHotspotMode.LOCAL_ONLY_HOTSPOT.takeIf { android.os.Build.VERSION.SDK_INT < 29 },
            WirelessHotspotMode.EXTERNAL_WIFI.takeIf { includeExternal },
        )
        return modes.distinct()
    }

    /** The mode this connection starts with: the override, then the automatic choice or the saved setting. */
    fun modeFor(context: Context): WirelessHotspotMode =
        overrideForThisConnection
            ?: if (AirPlayPersistence.loadWirelessHotspotAutoSelect(context)) {
                lastUp(context) ?: candidates(context, AirPlayPersistence.loadManualHotspotSsid(context), false).first()
            } else {
                AirPlayPersistence.loadWirelessHotspotMode(context)
            }
}
