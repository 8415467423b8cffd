/*
 * Builds the one-line strings of the diagnostic report's environment part, and reads and condenses
 * this app's logcat lines. Most probes read Build fields or system services directly. Proc files
 * go through read, which gives null on any failure, and system properties go through prop, which
 * runs getprop and gives "unset" or "unknown" instead of throwing. Those probes report
 * "unreadable" or "unknown" rather than fail. appVersion, screenSummary and appLogcatRead have no
 * such guard and pass exceptions on.
 */
package com.evvelin.xcertplay

import android.content.Context
import android.hardware.display.DisplayManager
import android.media.audiofx.AcousticEchoCanceler
import android.media.audiofx.AutomaticGainControl
import android.media.audiofx.NoiseSuppressor
import android.net.wifi.WifiManager
import android.os.Build
import android.os.PowerManager
import android.os.Process
import android.os.SystemClock
import android.util.DisplayMetrics
import android.view.Display
import com.evvelin.xcertplay.compat.RealApi
import java.io.File
import java.net.Inet6Address
import java.net.NetworkInterface
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone

/**
 * One-line probes of the head unit for the environment part of the diagnostic report, and the
 * logcat reading of the report. Files that the system keeps from apps read as "unreadable".
 */
object DiagnosticEnvironment {
    /**
     * Matching is by name prefix, so "wlan1" also matches "wlan10" or "wlan12".
     */
    private val HOTSPOT_PREFIXES = listOf("ap", "swlan", "softap", "wlan1", "p2p")

    fun appVersion(context: Context): String {
        val info = context.packageManager.getPackageInfo(context.packageName, 0)
        @Suppress("DEPRECATION")
        val code = if (RealApi.SDK_INT >= 28) info.longVersionCode else info.versionCode.toLong()
        return "${info.versionName} ($code), installed ${date(info.firstInstallTime)}, updated ${date(info.lastUpdateTime)}"
    }

    fun androidSummary(): String =
        "Android ${Build.VERSION.RELEASE}, API ${Build.VERSION.SDK_INT}, codename ${Build.VERSION.CODENAME}" +
            (if (RealApi.SDK_INT >= 23) ", security patch ${Build.VERSION.SECURITY_PATCH}" else "")

    fun deviceSummary(): String =
        "${Build.MANUFACTURER} / ${Build.BRAND} / ${Build.MODEL} (device ${Build.DEVICE}, product ${Build.PRODUCT})"

    @Suppress("DEPRECATION")
    fun chipSummary(): String =
        "hardware ${Build.HARDWARE}, board ${Build.BOARD}, " +
            "ABIs ${if (RealApi.SDK_INT >= 21) Build.SUPPORTED_ABIS.joinToString() else Build.CPU_ABI}, " +
            "${Runtime.getRuntime().availableProcessors()} cores" +
            (if (RealApi.SDK_INT >= 31) ", SoC ${Build.SOC_MANUFACTURER} ${Build.SOC_MODEL}" else "")

    @Suppress("DEPRECATION")
    fun screenSummary(context: Context): String {
        val display = (context.getSystemService(Context.DISPLAY_SERVICE) as DisplayManager).getDisplay(Display.DEFAULT_DISPLAY)
        // Real metrics give the full panel size, including any area taken by system bars.
        val real = DisplayMetrics().also { display.getRealMetrics(it) }
        return "${real.widthPixels}x${real.heightPixels} px, ${real.densityDpi} dpi, " +
            "smallest width ${context.resources.configuration.smallestScreenWidthDp} dp, ${display.refreshRate} Hz"
    }

    fun buildSummary(): String = "${Build.DISPLAY}, ${Build.TYPE}/${Build.TAGS}, ${Build.FINGERPRINT}"

    fun kernelSummary(): String = "${System.getProperty("os.version")} ${System.getProperty("os.arch")}"

    fun uptimeSummary(): String =
        "up ${duration(SystemClock.elapsedRealtime())}, awake ${duration(SystemClock.uptimeMillis())}"

    fun wallClockSummary(): String =
        "${SimpleDateFormat("yyyy-MM-dd HH:mm:ss Z", Locale.US).format(Date())} ${TimeZone.getDefault().id}"

    fun echoCancelSummary(): String =
        "echo canceller ${AcousticEchoCanceler.isAvailable()}, noise suppressor ${NoiseSuppressor.isAvailable()}, " +
            "gain control ${AutomaticGainControl.isAvailable()}"

    /** Network ADB lets anyone on the car's Wi-Fi into the head unit; this shows whether it is on. */
    fun networkAndAdbRiskSummary(): String {
        // Both the IPv4 and IPv6 tables are read, and an unreadable one is dropped. Only when both
        // fail is the result "unreadable".
        val listening = listOf("/proc/net/tcp", "/proc/net/tcp6").mapNotNull { read(it) }
        val open = if (listening.isEmpty()) "unreadable"
        else listening.any { table ->
            table.lines().drop(1).map { it.trim().split(Regex("\\s+")) }
                .any { it.size > 3 && it[1].endsWith(":15B3") && it[3] == "0A" }
        }.toString()
        return "adb tcp port ${prop("service.adb.tcp.port")}/${prop("persist.adb.tcp.port")}, listening on 5555: $open"
    }

    fun memorySummary(): String {
        val runtime = Runtime.getRuntime()
        val info = read("/proc/meminfo")?.lines().orEmpty()
            .filter { it.startsWith("MemTotal") || it.startsWith("MemAvailable") }
            .joinToString(", ") { it.replace(Regex("\\s+"), " ") }
        // Shifting by 20 turns bytes into MB, so 52428800 bytes gives 50. Used heap is total minus
        // free, set against the heap's maximum.
        return "heap ${(runtime.totalMemory() - runtime.freeMemory()) shr 20}/${runtime.maxMemory() shr 20} MB, " +
            info.ifEmpty { "meminfo unreadable" }
    }

    fun lastKmsgSummary(): String {
        val file = File("/proc/last_kmsg")
        // Existence is checked first, so a missing file reads "absent" rather than "unreadable".
        return when {
            !file.exists() -> "absent"
            !file.canRead() -> "unreadable"
            else -> "${file.length()} bytes"
        }
    }

    /** A log tag filter set on the system hides lines from logcat, the report's as well. */
    fun logcatFilterSummary(): String =
        "log.tag=${prop("log.tag")}, persist.log.tag=${prop("persist.log.tag")}, logd.size=${prop("persist.logd.size")}"

    fun romSummary(): String =
        "incremental ${Build.VERSION.INCREMENTAL}, id ${Build.ID}, ${prop("ro.build.description")}"

    /**
     * Gives a String before API 23 and a Boolean from then on, which is why the return type is
     * Any.
     */
    fun batteryOptimisationIgnored(context: Context): Any =
        if (RealApi.SDK_INT < 23) "not applicable before Android 6"
        else (context.getSystemService(Context.POWER_SERVICE) as PowerManager).isIgnoringBatteryOptimizations(context.packageName)

    @Suppress("DEPRECATION")
    fun wifiSummary(wifi: WifiManager?): String {
        if (wifi == null) return "no WifiManager"
        val info = wifi.connectionInfo
        // A null connection info or a networkId of -1 is reported as "not joined", with no signal
        // figures.
        val link = if (info == null || info.networkId == -1) "not joined"
        else "joined, ${info.rssi} dBm, ${info.linkSpeed} Mbps" + (if (RealApi.SDK_INT >= 21) ", ${info.frequency} MHz" else "")
        return "enabled=${wifi.isWifiEnabled}, $link" + (if (RealApi.SDK_INT >= 21) ", 5 GHz ${wifi.is5GHzBandSupported}" else "")
    }

    fun interfacesSummary(): String = interfaces().joinToString("; ") { iface ->
        "${iface.name} ${if (iface.isUp) "up" else "down"} " + iface.inetAddresses.toList().joinToString(",") { it.hostAddress.orEmpty() }
    }.ifEmpty { "none" }

    /** Wireless CarPlay talks over IPv6 link-local on the hotspot, so its interface needs one. */
    fun hotspotIpv6Check(context: Context): String {
        // Only interfaces that are up count, so a configured but down hotspot reports "no hotspot
        // interface up".
        val hotspot = interfaces().filter { iface -> iface.isUp && HOTSPOT_PREFIXES.any { iface.name.startsWith(it) } }
        if (hotspot.isEmpty()) return "no hotspot interface up"
        return hotspot.joinToString("; ") { iface ->
            val linkLocal = iface.inetAddresses.toList().any { it is Inet6Address && it.isLinkLocalAddress }
            "${iface.name}: link-local IPv6 ${if (linkLocal) "yes" else "missing"}"
        }
    }

    fun hotspotClientsSummary(): String {
        val table = read("/proc/net/arp") ?: return "unreadable"
        // Rows need at least six fields and a flags field of exactly 0x2. Clients are counted per
        // device name in the sixth field.
        val clients = table.lines().drop(1).map { it.trim().split(Regex("\\s+")) }
            .filter { it.size >= 6 && it[2] == "0x2" }
            .groupingBy { it[5] }.eachCount()
        return if (clients.isEmpty()) "none" else clients.entries.joinToString(", ") { "${it.key}: ${it.value}" }
    }

    /**
     * The newest [max] lines, with a run of lines that differ only in their time stamp shown once
     * and the number of repeats after it.
     */
    fun condense(lines: List<String>, max: Int): List<String> {
        // Example: "01-02 10:00:01.000 x", "01-02 10:00:02.000 x", "y" gives the first line,
        // "(repeated 1 more times)" and "y". takeLast runs after condensing, so the repeat marker
        // counts toward max and can be kept without the line it belongs to.
        val out = ArrayList<String>()
        var last: String? = null
        var repeats = 0
        fun flush() {
            if (repeats > 0) out.add("    (repeated $repeats more times)")
            repeats = 0
        }
        for (line in lines) {
            // Only a leading stamp is stripped. Lines that differ in pid, tid or level still count
            // as different.
            val message = line.replace(TIME_STAMP, "")
            if (message == last) {
                repeats++
            } else {
                flush()
                out.add(line)
                last = message
            }
        }
        // The final flush gives a run at the end of the input its repeat count.
        flush()
        return out.takeLast(max)
    }

    /** This app's lines of the named logcat buffers (the default ones when none is named). */
    fun appLogcatRead(vararg buffers: String): List<String> {
        // -d dumps and exits, -t 8000 limits output to the last 8000 lines, and threadtime gives
        // the stamp layout that TIME_STAMP strips.
        val command = mutableListOf("logcat", "-d", "-t", "8000", "-v", "threadtime")
        for (buffer in buffers) command += listOf("-b", buffer)
        // --pid needs API 24, so on older releases the lines of every process are returned.
        if (RealApi.SDK_INT >= 24) command += "--pid=${Process.myPid()}"
        // Error output is merged into the same stream, so a logcat error shows up among the
        // returned lines.
        val process = ProcessBuilder(command).redirectErrorStream(true).start()
        try {
            // readLines blocks until logcat closes its output, and destroy in finally ends the
            // process even if reading throws.
            return process.inputStream.bufferedReader().readLines()
        } finally {
            process.destroy()
        }
    }

    private val TIME_STAMP = Regex("^\\d\\d-\\d\\d \\d\\d:\\d\\d:\\d\\d\\.\\d{3}\\s+")

    /**
     * A null result from getNetworkInterfaces becomes an empty list.
     */
    private fun interfaces(): List<NetworkInterface> = NetworkInterface.getNetworkInterfaces()?.toList().orEmpty()

    private fun read(path: String): String? = runCatching { File(path).readText() }.getOrNull()

    private fun prop(name: String): String = runCatching {
        val process = ProcessBuilder("getprop", name).start()
        // Output is trimmed, so a property that is not set comes back empty and is shown as
        // "unset". Any exception gives "unknown".
        try { process.inputStream.bufferedReader().readText().trim() } finally { process.destroy() }
    }.getOrNull()?.ifEmpty { "unset" } ?: "unknown"

    private fun date(ms: Long): String = SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.US).format(Date(ms))

    /**
     * Example: 90061000 ms is 1501 minutes, which gives "1d 1h 1m". The hours are taken mod 24 and
     * the minutes mod 60.
     */
    private fun duration(ms: Long): String {
        val minutes = ms / 60_000
        return "${minutes / 1440}d ${minutes / 60 % 24}h ${minutes % 60}m"
    }
}
