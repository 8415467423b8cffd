/*
 * Takes a snapshot of what the head unit supports, as findings grouped by area. collect probes, in
 * order, the system, Bluetooth, the Wi-Fi setups for wireless CarPlay, the USB host for wired
 * CarPlay, H.264 decoders, adb and su access, and the display, adding one Line per area. Report
 * turns the lines into text or gives the worst status for chosen areas.
 */
package com.evvelin.xcertplay

import android.bluetooth.BluetoothAdapter
import android.content.Context
import android.content.pm.PackageManager
import android.net.wifi.WifiManager
import android.os.Build
import com.evvelin.xcertplay.HeadUnitCapabilities.Status
import com.evvelin.xcertplay.adb.LocalAdb
import com.evvelin.xcertplay.compat.BluetoothStackSupport
import com.evvelin.xcertplay.compat.CarRfcommCheck
import com.evvelin.xcertplay.compat.RealApi
import com.evvelin.xcertplay.compat.systemService
import com.evvelin.xcertplay.network.RootShell
import com.evvelin.xcertplay.network.SystemHotspotControl
import com.qipay.R
import java.io.File

object HeadUnitCheck {
    /** 车机端 Wi-Fi 配合方式 */
    enum class WifiMode(val label: Int) {
        /** Wi-Fi Direct 组网 */
        WIFI_DIRECT(
                R.string
                        .chk_mode_p2p
        ),

        /** 开热点 */
        HOTSPOT(
                R.string
                        .chk_mode_hotspot
        ),

        /** 系统自选 */
        AUTOMATIC(
                R.string
                        .chk_mode_auto
        ),

        /** 车走外部热点 */
        EXTERNAL(R.string.chk_mode_external)
    }

    /**
     * One finding under [area]. [parts] are English texts of [HeadUnitCheckText] (translated when
     * shown) and plain values such as decoder names, joined without separators.
     */
    class Line(val area: String, val parts: List<String>, val status: Status)

    /**
     * maxOfOrNull compares Status values by enum declaration order, so "worst" means the value
     * declared last among the matching lines.
     */
    class Report(val lines: List<Line>) {
        /** English, one "area: finding" line each, as the diagnostic report takes it. */
        fun toText(): String = lines.joinToString("\n") { "${it.area}: ${it.parts.joinToString("")}" }

        /** The worst status among the lines of [areas], or null when none was checked. */
        fun status(vararg areas: String): Status? = lines.filter { it.area in areas }.maxOfOrNull { it.status }
    }

    /** Probes the head unit as it is now; the adb probe blocks, so call it off the main thread. */
    fun collect(context: Context): Report {
        val lines = ArrayList<Line>()
        // Each call appends one Line, so the report order is the order of the checks below.
        fun add(area: String, status: Status, vararg parts: String) = lines.add(Line(area, parts.toList(), status))
        val pm = context.packageManager

        add("System", Status.PASS, "Android ${Build.VERSION.RELEASE} (API ${RealApi.SDK_INT}), ${Build.MANUFACTURER} ${Build.MODEL}")

        // A throw from getDefaultAdapter counts as no adapter.
        @Suppress("DEPRECATION")
        val adapter = runCatching { BluetoothAdapter.getDefaultAdapter() }.getOrNull()
        // The first matching branch wins: a missing stack is reported before a null adapter, and
        // the cached RFCOMM verdict is read only once an adapter exists.
        when {
            BluetoothStackSupport.classify(context, adapter) == BluetoothStackSupport.Stack.NONE -> add("Bluetooth", Status.UNSUPPORTED,
                "No: Android has no usable Bluetooth (the head unit's Bluetooth is probably a separate hands-free module). Plug in an external Bluetooth receiver, or use wired CarPlay")
            adapter == null -> add("Bluetooth", Status.UNSUPPORTED,
                "No: this unit's Bluetooth is a vendor implementation that Android cannot use. Plug in an external Bluetooth receiver, or use wired CarPlay with a USB cable")
            CarRfcommCheck.cached == CarRfcommCheck.Verdict.UNUSABLE -> add("Bluetooth", Status.UNSUPPORTED, "No: apps cannot open a Bluetooth RFCOMM socket")
            // The adapter is non-null here; an exception while reading isEnabled counts as off and
            // gives INSPECT, not UNSUPPORTED.
            !runCatching { adapter.isEnabled }.getOrDefault(false) -> add("Bluetooth", Status.INSPECT, "Unknown: turn Bluetooth on and check again")
            else -> add("Bluetooth", Status.PASS, "Yes")
        }

        // Wi-Fi Direct needs its feature; the car's own hotspot needs the system to report it.
        val wifi = context.systemService(WifiManager::class.java)
        // listOfNotNull keeps the order Wi-Fi Direct, hotspot, external; EXTERNAL is offered
        // whenever a WifiManager exists.
        val modes = listOfNotNull(
            WifiMode.WIFI_DIRECT.takeIf { pm.hasSystemFeature(PackageManager.FEATURE_WIFI_DIRECT) },
            WifiMode.HOTSPOT.takeIf { SystemHotspotControl.isOnOrStarting(context) != null },
            WifiMode.EXTERNAL.takeIf { wifi != null },
        )
        // EXTERNAL alone does not count, so with only it, or with no mode at all, wireless CarPlay
        // is reported unsupported.
        if (modes.none { it != WifiMode.EXTERNAL }) {
            add("Wireless CarPlay", Status.UNSUPPORTED, "No: no Wi-Fi hotspot and no Wi-Fi Direct")
        } else {
            // band24Only needs API 21 and an explicit false; a null WifiManager or an older API
            // leaves it false, giving PASS.
            val band24Only = RealApi.SDK_INT >= 21 && wifi?.is5GHzBandSupported == false
            // AUTOMATIC goes first only when there is more than one mode, so Wi-Fi Direct plus
            // external lists automatic, Wi-Fi Direct and external by their label strings.
            val setups = (if (modes.size > 1) listOf(WifiMode.AUTOMATIC) + modes else modes).joinToString(", ") { context.getString(it.label) }
            add("Wireless CarPlay", if (band24Only) Status.INSPECT else Status.PASS,
                "Yes, connection setups: ", setups, if (band24Only) " (2.4 GHz only, may stutter)" else "")
        }

        when {
            // The USB host feature wins; without it, an existing usbfs directory only gives
            // CONNECT_PORT, not a pass.
            pm.hasSystemFeature(PackageManager.FEATURE_USB_HOST) ->
                add("Wired CarPlay", Status.PASS, "Yes", if (RealApi.SDK_INT < 21) " (Android 4.x asks for VPN consent once after every full reboot)" else "")
            File("/dev/bus/usb").exists() -> add("Wired CarPlay", Status.CONNECT_PORT,
                "Unknown: no USB host feature but usbfs exists; try plugging in the iPhone")
            else -> add("Wired CarPlay", Status.UNSUPPORTED, "No: no USB host port")
        }

        // A throw while listing decoders counts as no decoder at all, so the line becomes
        // UNSUPPORTED.
        val decoders = runCatching { NoticeTitleGlyph.decoders("video/avc") }.getOrDefault(emptyList())
        val hardware = decoders.filter(NoticeTitleGlyph::isHardware)
        when {
            hardware.isNotEmpty() -> add("Video decoding", Status.PASS, "Hardware H.264: ", hardware.joinToString(", ") { it.name })
            decoders.isNotEmpty() -> add("Video decoding", Status.INSPECT, "Software H.264 decoder only; may stutter")
            else -> add("Video decoding", Status.UNSUPPORTED, "No H.264 decoder")
        }

        // Only GRANTED counts as adb access; any other Access value is treated as none.
        val adb = LocalAdb.connect(5555) == LocalAdb.Access.GRANTED
        val su = RootShell.available()
        when {
            adb && su -> add("Root and privileges", Status.PASS, "head unit ADB + su")
            adb -> add("Root and privileges", Status.PASS, "head unit ADB (system service)")
            // su alone is still PASS, labelled as root; neither adb nor su gives INSPECT.
            su -> add("Root and privileges", Status.PASS, "head unit ADB (root)")
            else -> add("Root and privileges", Status.INSPECT, "No")
        }

        val metrics = context.resources.displayMetrics
        // The display line is always PASS and only records size and density.
        add("Display", Status.PASS, "${metrics.widthPixels}x${metrics.heightPixels}, ${metrics.densityDpi} dpi")
        return Report(lines)
    }
}
