package com.evvelin.xcertplay.network

import android.content.Context
import java.io.File
import java.net.Inet6Address
import java.net.NetworkInterface

/**
 * Checks that the hotspot interface can carry the iPhone's IPv6 link-local traffic: IPv6 on, a
 * link-local address, and the fe80::/64 route on that interface.
 */
object HotspotIpv6Check {
    /** Null fields could not be read (Android hides /proc/net from apps on newer versions). */
    data class Result(
        val interfaceName: String,
        val hotspotOn: Boolean?,
        val linkLocal: String?,
        val ipv6Disabled: Boolean?,
        val routed: Boolean?,
    ) {
        val ok: Boolean get() = linkLocal != null && ipv6Disabled != true && routed != false
    }

    /** Checks [interfaceName], or, when no such interface exists, the first soft-AP interface that is up. */
    fun run(context: Context, interfaceName: String): Result {
        val iface = runCatching {
            NetworkInterface.getByName(interfaceName) ?: NetworkInterface.getNetworkInterfaces()?.toList()?.firstOrNull { n ->
                n.isUp && SystemHotspotControl.SOFT_AP_PREFIXES.any { n.name.startsWith(it) }
            }
        }.getOrNull()
        val name = iface?.name ?: interfaceName
        val linkLocal = iface?.inetAddresses?.toList()?.filterIsInstance<Inet6Address>()?.firstOrNull { it.isLinkLocalAddress }
        val disabled = runCatching { File("/proc/sys/net/ipv6/conf/$name/disable_ipv6").readText().trim() == "1" }.getOrNull()
        // A route line: destination, prefix length (hex), ..., device last.
        val routed = runCatching {
            File("/proc/net/ipv6_route").readLines().map { it.trim().split(Regex("\\s+")) }
                .any { f -> f.size >= 10 && f[0].startsWith("fe80") && f[1] == "40" && f.last() == name }
        }.getOrNull()
        return Result(name, SystemHotspotControl.isOnOrStarting(context), linkLocal?.hostAddress, disabled, routed)
    }
}
