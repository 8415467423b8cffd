package com.evvelin.xcertplay.network

import android.content.Context
import android.net.wifi.WifiConfiguration
import android.net.wifi.WifiManager
import android.os.SystemClock
import java.io.File

/**
 * Reads and changes the head unit's system hotspot: through the hidden WifiManager calls, or,
 * when the person chose root, through `cmd wifi` in a root shell.
 */
object SystemHotspotControl {
    /** Name prefixes of the interfaces a soft AP runs on. */
    val SOFT_AP_PREFIXES = listOf("ap", "swlan", "softap", "wlan1")

    /** One reading of the system hotspot; null fields could not be read. */
    class State(
        @JvmField val name: String?,
        @JvmField val password: String?,
        @JvmField val band5: Boolean?,
        @JvmField val on: Boolean?,
        @JvmField val clients: Int?,
        @JvmField val supports5GHz: Boolean,
    )

    /** A change: [on] switches the hotspot (null keeps its state), [band5] picks the band (null keeps it). */
    data class Op(val on: Boolean?, val band5: Boolean?)

    enum class Outcome { DONE, DENIED, WRITE_SETTINGS, ROOT_FAILED, TIMEOUT }

    private const val WAIT_MILLIS = 15_000L

    @JvmStatic
    fun read(context: Context): State {
        val wm = LegacySoftApManager.wifiManager(context)
        val config = wm?.let(LegacySoftApManager::apConfiguration)
        val on = isOnOrStarting(context)
        return State(
            RenbeDorHotspotName.unquoted(config?.SSID),
            config?.takeIf(RenbeDorHotspotName::isPsk)?.let { RenbeDorHotspotName.unquoted(it.preSharedKey) },
            config?.let { c -> runCatching { WifiConfiguration::class.java.getField("apBand").getInt(c) == 1 }.getOrNull() },
            on,
            if (on == true) clients() else null,
            wm?.is5GHzBandSupported == true,
        )
    }

    /** True while the hotspot is on or starting, false when off or failed, null when unknown. */
    @JvmStatic
    fun isOnOrStarting(context: Context): Boolean? = when (LegacySoftApManager.wifiManager(context)?.let(LegacySoftApManager::apState)) {
        LegacySoftApManager.AP_ENABLING, LegacySoftApManager.AP_ENABLED -> true
        LegacySoftApManager.AP_DISABLING, LegacySoftApManager.AP_DISABLED, LegacySoftApManager.AP_FAILED -> false
        else -> null
    }

    /** False only when the hotspot is known to be off, so a ROM that hides its state never blocks a connection. */
    @JvmStatic
    fun isEnabled(context: Context): Boolean = isOnOrStarting(context) != false

    /** Applies [op] with the given name and passphrase (empty = open); blocks until the system follows. */
    @JvmStatic
    fun apply(context: Context, op: Op, ssid: String, passphrase: String, hidden: Boolean?, root: Boolean): Outcome {
        if (root) return applyAsRoot(context, op, ssid, passphrase)
        if (!LegacySoftApManager.canWriteSettings(context)) return Outcome.WRITE_SETTINGS
        val wm = LegacySoftApManager.wifiManager(context) ?: return Outcome.DENIED
        val config = LegacySoftApManager.apConfiguration(wm) ?: WifiConfiguration()
        config.SSID = ssid
        config.allowedKeyManagement.clear()
        if (passphrase.isEmpty()) {
            config.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.NONE)
            config.preSharedKey = null
        } else {
            // Key management bit 4 is WPA2_PSK.
            config.allowedKeyManagement.set(4)
            config.preSharedKey = passphrase
        }
        hidden?.let { config.hiddenSSID = it }
        op.band5?.let { b -> runCatching { WifiConfiguration::class.java.getField("apBand").setInt(config, if (b) 1 else 0) } }
        // Without the hidden calls, or when the system refuses them, the change is denied.
        val accepted = runCatching {
            if (op.on == null) {
                WifiManager::class.java.getMethod("setWifiApConfiguration", WifiConfiguration::class.java).invoke(wm, config)
            } else {
                WifiManager::class.java.getMethod("setWifiApEnabled", WifiConfiguration::class.java, Boolean::class.javaPrimitiveType)
                    .invoke(wm, config, op.on)
            } == true
        }.getOrDefault(false)
        return if (accepted) await(context, op.on) else Outcome.DENIED
    }

    private fun applyAsRoot(context: Context, op: Op, ssid: String, passphrase: String): Outcome {
        if (!RootShell.available()) return Outcome.ROOT_FAILED
        // A save re-applies to a running hotspot; a stopped one gets the settings when it starts.
        val on = op.on ?: (isOnOrStarting(context) == true)
        val command = if (!on) "cmd wifi stop-softap" else buildString {
            append("cmd wifi start-softap ").append(quote(ssid))
            append(if (passphrase.isEmpty()) " open" else " wpa2 " + quote(passphrase))
            if (op.band5 == true) append(" -b 5")
        }
        return if (RootShell.run(command) == null) Outcome.ROOT_FAILED else await(context, op.on ?: on)
    }

    private fun await(context: Context, on: Boolean?): Outcome {
        if (on == null) return Outcome.DONE
        val deadline = SystemClock.elapsedRealtime() + WAIT_MILLIS
        while (SystemClock.elapsedRealtime() < deadline) {
            val state = LegacySoftApManager.wifiManager(context)?.let(LegacySoftApManager::apState)
            if (state == (if (on) LegacySoftApManager.AP_ENABLED else LegacySoftApManager.AP_DISABLED)) return Outcome.DONE
            if (on && state == LegacySoftApManager.AP_FAILED) return Outcome.DENIED
            SystemClock.sleep(250L)
        }
        return Outcome.TIMEOUT
    }

    // Single quotes keep the shell from reading anything in the text.
    private fun quote(s: String) = "'" + s.replace("'", "'\\''") + "'"

    /** Clients in the ARP table on a soft-AP interface; null where Android hides the table. */
    private fun clients(): Int? = runCatching {
        File("/proc/net/arp").readLines().drop(1).map { it.trim().split(Regex("\\s+")) }.count { f ->
            f.size >= 6 && f[2] == "0x2" && SOFT_AP_PREFIXES.any { f[5].startsWith(it) }
        }
    }.getOrNull()
}
