package com.evvelin.xcertplay

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.net.wifi.WifiManager
import android.os.Build
import android.provider.Settings
import androidx.activity.ComponentActivity
import androidx.core.app.NotificationManagerCompat
import androidx.core.content.ContextCompat
import com.evvelin.xcertplay.airplay.CarPlaySize
import com.evvelin.xcertplay.compat.RealApi
import com.evvelin.xcertplay.compat.systemService
import com.evvelin.xcertplay.orchestration.ConnectionLog
import java.io.File

class DiPlayActivity : ComponentActivity() {
    @JvmField
    var setupError: String? = null

    /**
     * Assembles the copyable diagnostic report locally: a head-unit header block, then the
     * environment snapshot and the logs. Every log line is passed through DiagnosticRedactor,
     * and both parts are scrubbed again before the text is returned.
     */
    fun buildDiagnosticReportText(context: Context): String {
        val report = StringBuilder()
        // A null versionName falls back to this fixed string.
        val versionName = packageManager.getPackageInfo(packageName, 0).versionName ?: "0.1.0-beta.1"
        report.append("QiPlay ").append(versionName).append(" · private beta diagnostic report").append('\n')
        val redactionCheck = runCatching { DiagnosticRedactor.reportHealthLine() }
        // If the health check throws, the report records a degraded state and the exception class
        // instead of failing.
        redactionCheck.exceptionOrNull()?.let { thrown ->
            report.append("Redaction: 脱敏降级 / DEGRADED — ").append(thrown.javaClass.simpleName)
        } ?: report.append(redactionCheck.getOrNull())
        report.append('\n')
        val buildSdk = Build.VERSION.SDK_INT
        val realSdk = RealApi.SDK_INT
        report.append("Android ").append(Build.VERSION.RELEASE).append(" / API ").append(realSdk)
            .append(if (realSdk < RealApi.CLAIMED) " (claimed $buildSdk)" else "").append('\n')
        report.append("Head unit: ").append(Build.MANUFACTURER).append(' ').append(Build.MODEL).append('\n')
        // Last remembered iPhone, product tokens only.
        val rememberedPrefs = context.applicationContext
            .getSharedPreferences("free_auto_last_iphone", Context.MODE_PRIVATE)
        // The whole "Last iPhone" line is skipped when no model was remembered.
        rememberedPrefs.getString("model", null)?.let { model ->
            val os = rememberedPrefs.getString("ios", "not_reported")
            val source = rememberedPrefs.getString("airplay", "not_reported")
            // 0 means no timestamp was stored.
            val wallMs = rememberedPrefs.getLong("when_elapsed_wall", 0L)
            report.append("Last iPhone (product tokens only): model=").append(model)
                .append(" ios=").append(os).append(" airplaySrc=").append(source)
                .append(" rememberedAtWallMs=").append(wallMs).append('\n')
        }
        report.append("Connection: ").append(if (AirPlayPersistence.loadWirelessEnabled(context)) "wireless" else "USB").append('\n')
        report.append("Authentication: local experimental beta identity; no remote fallback").append('\n')
        // Any non-null setupError is reported only as "authentication unavailable", without its
        // text.
        report.append("CarPlay setup: ").append(if (setupError == null) "ready" else "authentication unavailable").append('\n')
        report.append(buildString {
            append("Saved video preference (may differ from active session): ")
            append(if (AirPlayPersistence.loadHevcEnabled(context)) "HEVC" else "H.264")
            append("; fps ").append(AirPlayPersistence.fpsSummary(context))
            append("; music buffer ").append(AirPlayPersistence.loadMediaBufferMillis(context)).append(" ms")
        }).append('\n')
        report.append("CarPlay size: ").append(CarPlaySize.fromWidthMillimeters(AirPlayPersistence.loadWidthPhysicalMm(context)).label).append('\n')
        report.append("Saved resolution preference (may differ from active session): ")
            .append(AirPlayPersistence.loadDisplayScaleTenths(context) * 10).append('%').append('\n')
        report.append("Session: ")
            .append(if (CarPlayBackgroundSession.active) "active" else if (CarPlayBackgroundSession.hasSession()) "connecting" else "stopped").append('\n')
        // Product tokens only — board/hardware/build; identify the head unit without personal data.
        report.append("Head-unit board: ").append(Build.BOARD)
            .append("; hardware: ").append(Build.HARDWARE)
            .append("; build: ").append(Build.DISPLAY).append("\n\n")

        // The header is scrubbed on its own below; the report body starts fresh here.
        val headUnitBlock = report.toString()
        // The builder is cleared and reused, so from here on it holds only the body; the header
        // lives in headUnitBlock and is scrubbed with different options.
        report.setLength(0)

        // --- Environment snapshot; every line is run through DiagnosticRedactor.
        run {
            val env = StringBuilder()
            env.append("--- Environment (captured at export) ---").append('\n')
            val appContext = context.applicationContext
            val snapLines = ArrayList<String>()
            // One "key: value" line; a failing probe reports the exception type instead.
            fun probe(name: String, block: () -> String?) {
                // Whatever the block returns is turned into text with toString, so a null result
                // prints as "null". A thrown exception prints as "error" and the exception's
                // simple class name.
                snapLines.add("$name: " + runCatching { block().toString() }.getOrElse { "error ${it.javaClass.simpleName}" })
            }
            probe("App") {
                runCatching { DiagnosticEnvironment.appVersion(appContext).toString() }.getOrElse { "error ${it.javaClass.simpleName}" }
            }
            probe("Android") {
                runCatching { DiagnosticEnvironment.androidSummary().toString() }.getOrElse { "error ${it.javaClass.simpleName}" }
            }
            probe("RealApi") {
                runCatching { RealApi.describe().toString() }.getOrElse { "error ${it.javaClass.simpleName}" }
            }
            probe("Device") {
                runCatching { DiagnosticEnvironment.deviceSummary().toString() }.getOrElse { "error ${it.javaClass.simpleName}" }
            }
            probe("Chip") {
                runCatching { DiagnosticEnvironment.chipSummary().toString() }.getOrElse { "error ${it.javaClass.simpleName}" }
            }
            probe("Screen") {
                runCatching { DiagnosticEnvironment.screenSummary(appContext).toString() }.getOrElse { "error ${it.javaClass.simpleName}" }
            }
            probe("Build") {
                runCatching { DiagnosticEnvironment.buildSummary().toString() }.getOrElse { "error ${it.javaClass.simpleName}" }
            }
            probe("Kernel") {
                runCatching { DiagnosticEnvironment.kernelSummary().toString() }.getOrElse { "error ${it.javaClass.simpleName}" }
            }
            probe("Uptime") {
                runCatching { DiagnosticEnvironment.uptimeSummary().toString() }.getOrElse { "error ${it.javaClass.simpleName}" }
            }
            probe("WallClock") {
                runCatching { DiagnosticEnvironment.wallClockSummary().toString() }.getOrElse { "error ${it.javaClass.simpleName}" }
            }
            probe("EchoCancel") {
                runCatching { DiagnosticEnvironment.echoCancelSummary().toString() }.getOrElse { "error ${it.javaClass.simpleName}" }
            }
            probe("NetworkAdbRisk") {
                runCatching { DiagnosticEnvironment.networkAndAdbRiskSummary().toString() }.getOrElse { "error ${it.javaClass.simpleName}" }
            }
            probe("Memory") {
                runCatching { DiagnosticEnvironment.memorySummary().toString() }.getOrElse { "error ${it.javaClass.simpleName}" }
            }
            probe("last_kmsg") {
                runCatching { DiagnosticEnvironment.lastKmsgSummary().toString() }.getOrElse { "error ${it.javaClass.simpleName}" }
            }
            probe("System log buffer filter") {
                runCatching { DiagnosticEnvironment.logcatFilterSummary().toString() }.getOrElse { "error ${it.javaClass.simpleName}" }
            }
            probe("ROM") {
                runCatching { DiagnosticEnvironment.romSummary().toString() }.getOrElse { "error ${it.javaClass.simpleName}" }
            }
            val runtimePermissions = buildList {
                add(Manifest.permission.ACCESS_FINE_LOCATION)
                add(Manifest.permission.ACCESS_COARSE_LOCATION)
                add(Manifest.permission.RECORD_AUDIO)
                // BLUETOOTH_CONNECT is checked only from API 31, and the two permissions below
                // only from API 33.
                if (RealApi.SDK_INT >= 31) add(Manifest.permission.BLUETOOTH_CONNECT)
                if (RealApi.SDK_INT >= 33) {
                    add(Manifest.permission.NEARBY_WIFI_DEVICES)
                    add(Manifest.permission.POST_NOTIFICATIONS)
                }
            }
            probe("Runtime permissions") {
                runtimePermissions.joinToString { perm ->
                    if (ContextCompat.checkSelfPermission(appContext, perm) == PackageManager.PERMISSION_GRANTED) "$perm"
                    else "!$perm"
                }
            }
            probe("Modify system settings (automatic hotspot, Android 6-7.1)") {
                // Only on API 23 to 25 does the real canWrite state show; every other level
                // reports "granted".
                if (RealApi.SDK_INT < 23 || RealApi.SDK_INT >= 26 || Settings.System.canWrite(appContext)) "granted" else "missing"
            }
            probe("Battery optimisation ignored") {
                runCatching { DiagnosticEnvironment.batteryOptimisationIgnored(appContext).toString() }.getOrElse { "error ${it.javaClass.simpleName}" }
            }
            probe("Notifications enabled") {
                runCatching { NotificationManagerCompat.from(appContext).areNotificationsEnabled().toString() }.getOrElse { "error ${it.javaClass.simpleName}" }
            }
            probe("VPN consent this boot (wired)") {
                if (VpnModeController.readConsented(appContext)) "granted (consent-bound boot=${VpnModeController.currentBootId(appContext)})" else "missing"
            }
            probe("Vendor autostart page") {
                val shownBefore = AutostartPermissionHelper.wasDeclineSeen(appContext)
                "vendor=${AutostartPermissionHelper.vendorLabelOrNull()} declineShownBefore=$shownBefore"
            }
            probe("MIUI permission page") {
                val shownBefore = MiuiPermissionHelper.wasDeclineSeen(appContext)
                "declineShownBefore=$shownBefore"
            }
            probe("Bluetooth") {
                BlueToothBridge.systemAvailabilityOrNull()?.label ?: "unknown"
            }
            // A missing WifiManager is passed on as null rather than failing the whole snapshot.
            val wifiManager = runCatching {
                systemService(appContext, WifiManager::class.java)
            }.getOrNull()
            probe("Wi-Fi") {
                runCatching { DiagnosticEnvironment.wifiSummary(wifiManager).toString() }.getOrElse { "error ${it.javaClass.simpleName}" }
            }
            probe("Hotspot (system)") {
                // Below API 18 this reports "unsupported", and a null read from HotspotManager
                // reports "unknown".
                if (RealApi.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR2) "unsupported"
                else HotspotManager.readEnabled(wifiManager)?.toString() ?: "unknown"
            }
            probe("RenbeDor connection") {
                val conn = RenbeDorPrefs.getConnection(appContext)
                // With no stored connection this prints "null(absent)".
                val conf = conn?.let { if (RenbeDorPrefs.isInferredConnection(appContext)) "inferred" else "confirmed" } ?: "absent"
                "$conn($conf)"
            }
            probe("RenbeDor startup") {
                "${RenbeDorPrefs.getStartup(appContext) ?: "absent"} (seamless fixed)"
            }
            probe("RenbeDor video") {
                val errs = RenbeDorPrefs.isErrsDriver(appContext)
                "errs=$errs"
            }
            probe("Interfaces") {
                runCatching { DiagnosticEnvironment.interfacesSummary().toString() }.getOrElse { "error ${it.javaClass.simpleName}" }
            }
            probe("Hotspot IPv6 link-local check") {
                runCatching { DiagnosticEnvironment.hotspotIpv6Check(appContext).toString() }.getOrElse { "error ${it.javaClass.simpleName}" }
            }
            probe("Hotspot clients (/proc/net/arp)") {
                runCatching { DiagnosticEnvironment.hotspotClientsSummary().toString() }.getOrElse { "error ${it.javaClass.simpleName}" }
            }
            for (raw in snapLines) {
                // When redact returns null, the line is dropped from the report entirely.
                DiagnosticRedactor.redact(raw)?.let { env.append(it).append('\n') }
            }
            env.append('\n')
            report.append(env)
        }

        // --- Connection log, copied under the log's lock so a concurrent append can't interleave.
        run {
            // Only the copy happens under the ConnectionLog monitor; the redaction below runs
            // after the lock is released.
            val connLog = synchronized(ConnectionLog) {
                val logText = StringBuilder()
                logText.append("--- Connection log ---").append('\n')
                val entries = ConnectionLog.entries
                if (entries.isEmpty()) {
                    logText.append("(empty)").append('\n')
                } else {
                    for (e in entries) {
                        logText.append(e.line()).append('\n')
                    }
                }
                logText.toString()
            }
            // Each line is redacted again before it lands in the report.
            for (line in connLog.lines()) {
                DiagnosticRedactor.redact(line)?.let { report.append(it).append('\n') }
            }
            report.append('\n')
        }

        // --- Crash / stall records from filesDir/logs.
        run {
            val logsDir = File(context.applicationContext.filesDir, "logs")
            // Rotated .log files come first, oldest first by modification time, with session
            // report files excluded. main-stall.log and last-exit-info.log follow, but only if
            // they exist and are non-empty.
            val rotated: List<File> = if (!logsDir.isDirectory) emptyList()
            else (logsDir.listFiles { file ->
                file.isFile && file.name.endsWith(".log") &&
                    !SessionLogFile.REPORT_NAMES.contains(file.name)
            }?.sortedBy { it.lastModified() } ?: emptyList()) +
                listOf("main-stall.log", "last-exit-info.log")
                    .map { File(logsDir, it) }
                    .filter { it.isFile && it.length() > 0 }
            if (rotated.isNotEmpty()) {
                report.append("--- Crash / stall records ---").append('\n')
                for (file in rotated) {
                    report.append("--- ${file.name} ---").append('\n')
                    // A file that can't be read still gets its name header, with no lines under
                    // it.
                    val lines = runCatching { file.readLines() }.getOrDefault(emptyList())
                    for (line in lines) {
                        DiagnosticRedactor.redact(line)?.let { report.append(it).append('\n') }
                    }
                }
                report.append('\n')
            }
        }

        // --- last_kmsg tail: the last 32 KiB of the previous boot's kernel log, decoded as UTF-8.
        run {
            val kmsg = File("/proc/last_kmsg")
            val lastKmsgLines: List<String> = if (!kmsg.exists() || !kmsg.canRead()) emptyList() else {
                val raw = runCatching { kmsg.readBytes() }.getOrNull()
                if (raw == null) emptyList() else {
                    val keep = 32768
                    // Only the last 32768 bytes are kept. For a 100000-byte file that is bytes
                    // 67232 to 99999. A multi-byte UTF-8 character cut at the start decodes to a
                    // replacement character rather than failing.
                    val window = if (raw.size > keep) raw.copyOfRange(raw.size - keep, raw.size) else raw
                    String(window, Charsets.UTF_8).lineSequence().filter { it.isNotBlank() }.toList()
                }
            }
            if (lastKmsgLines.isNotEmpty()) {
                report.append("--- last_kmsg (tail) ---\n")
                for (line in lastKmsgLines) {
                    DiagnosticRedactor.redact(line)?.let { report.append(it).append('\n') }
                }
                report.append('\n')
            }
        }

        // --- Head unit check, captured at export.
        report.append("--- Head unit check (captured at export) ---\n")
        // A failing check becomes a single line naming the exception, and it is redacted like the
        // rest.
        val checkLines = runCatching { NoticeTitleGlyph.collect(context).toText() }
            .getOrElse { "head unit check failed: ${it.javaClass.simpleName}" }
            .lineSequence().filter { it.isNotBlank() }.toList()
        for (line in checkLines) {
            DiagnosticRedactor.redact(line)?.let { report.append(it).append('\n') }
        }

        // --- Last display negotiation.
        report.append("\n--- Last display negotiation (timestamps distinguish it from current settings) ---\n")
        // This block is not redacted line by line; only the final scrubReport pass covers it.
        report.append(DisplayDiagnosticSnapshot.report(context)).append("\n\n")

        // --- QiPlay session logs.
        for (name in SessionLogFile.REPORT_NAMES) {
            val file = File(context.filesDir, "logs/$name")
            if (!file.isFile) continue
            report.append("--- $name ---").append('\n')
            // useLines closes the reader once the lines have been consumed.
            file.bufferedReader(Charsets.UTF_8).useLines { lines ->
                for (line in lines) {
                    DiagnosticRedactor.redact(line)?.let { report.append(it).append('\n') }
                }
            }
        }
        report.append('\n')

        // --- logcat: the files recorded while running if present, otherwise a live read.
        run {
            val files = listOf(File(context.filesDir, "logs/logcat-previous.log"), File(context.filesDir, "logs/logcat.log"))
                .filter { it.isFile }
            val lines = files.flatMap { file -> runCatching { file.readLines() }.getOrDefault(emptyList()) }
            // A single recorded line, or none, counts as no recording, and a live read is done
            // instead.
            if (lines.size > 1) {
                report.append("--- Free Auto logcat recorded while running (newest 6000 lines, repeats collapsed) ---\n")
                DiagnosticEnvironment.condense(lines, 6000).forEach { line ->
                    DiagnosticRedactor.redact(line)?.let { report.append(it).append('\n') }
                }
            } else {
                report.append("--- Free Auto logcat (newest 4000 lines, repeats collapsed) ---\n")
                // From API 23 the buffers are named; if one of them can't be opened, read the defaults.
                val logcatRead = runCatching {
                    // Named buffers are requested only from API 23; older levels read the default
                    // buffers directly.
                    if (RealApi.SDK_INT >= 23) {
                        val requested = DiagnosticEnvironment.appLogcatRead("main", "system", "crash")
                        // Any line reporting an unopenable or unknown buffer throws away the
                        // named-buffer read and retries with logcat's default buffers.
                        if (requested.any {
                                it.contains("Unable to open") || it.contains("Unknown buffer")
                            }) {
                            DiagnosticEnvironment.appLogcatRead()
                        } else {
                            requested
                        }
                    } else {
                        DiagnosticEnvironment.appLogcatRead()
                    }
                }
                val emitLines: List<String> = logcatRead.fold(
                    onSuccess = { logcatLines ->
                        val hasContent = logcatLines.isNotEmpty() && logcatLines.any { line ->
                            line.isNotBlank() && !line.startsWith("---------")
                        }
                        if (hasContent) {
                            DiagnosticEnvironment.condense(logcatLines, 4000)
                        } else {
                            // Name the Android 4.0 limit rather than reporting a bare empty read.
                            listOf(
                                if (RealApi.SDK_INT < 16) {
                                    "logcat empty: Android 4.0 does not let an app read its own log; only the session logs above are available"
                                } else {
                                    "logcat empty"
                                }
                            )
                        }
                    },
                    onFailure = { listOf("logcat unavailable: ${it.javaClass.simpleName}") }
                )
                for (line in emitLines) {
                    DiagnosticRedactor.redact(line)?.let { report.append(it).append('\n') }
                }
            }
        }

        // Scrub the header keeping environment keys and the body without them, both against the
        // report secrets; if scrubbing fails, every line is masked whole instead.
        return runCatching {
            // If collecting the report secrets fails, scrubbing still runs with an empty list
            // instead of dropping to the whole-report mask below.
            val secrets = runCatching { reportSecrets(context) }.getOrDefault(emptyList())
            // The header keeps its environment keys while the body is scrubbed without them, and
            // both use the same secrets list, so the two parts must stay separate strings until
            // this point.
            val redactedHeadUnitBlock = DiagnosticRedactor.scrubReport(headUnitBlock, secrets, keepEnvironmentKeys = true)
            val redactedReportBody = DiagnosticRedactor.scrubReport(report.toString(), secrets, keepEnvironmentKeys = false)
            "$redactedHeadUnitBlock\n$redactedReportBody"
        }.getOrElse { thrown ->
            DiagnosticRedactor.maskWholeReport("$headUnitBlock$report") +
                "\n\n[脱敏降级 / redaction degraded: ${thrown.javaClass.simpleName}; every line masked whole]"
        }
    }

}
