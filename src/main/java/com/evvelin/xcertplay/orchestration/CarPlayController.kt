/*
 * Runs a CarPlay connection on its own thread, started by start(), which calls runStack and picks
 * the wired or the wireless path. The wired path polls USB until a device with Apple's vendor id
 * appears, waits for USB permission and opens the iAP2 link. The wireless path first brings up a
 * Wi-Fi link through startLink, trying further candidate modes when the link is chosen
 * automatically, then opens the Bluetooth link. Both paths end in runSession, which blocks on
 * sessionEnded until the session reports onClosed or close() runs. close() sets the closed flag,
 * which mutes emit and stops the loops, and runStack's finally block closes the hotspot and
 * releases awaitClosed.
 */
package com.evvelin.xcertplay.orchestration

import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.hardware.usb.UsbDevice
import android.hardware.usb.UsbManager
import android.net.wifi.p2p.WifiP2pManager
import android.os.SystemClock
import android.util.Log
import com.evvelin.xcertplay.airplay.AirPlayConfig
import com.evvelin.xcertplay.airplay.AirPlaySession
import com.evvelin.xcertplay.airplay.AirPlaySessionListener
import com.evvelin.xcertplay.compat.systemService
import com.evvelin.xcertplay.media.KeyVolumeFollower
import com.evvelin.xcertplay.network.P2pCreateRejected
import com.evvelin.xcertplay.network.WirelessHotspotManager
import com.evvelin.xcertplay.network.WirelessHotspotInfo
import com.evvelin.xcertplay.transport.Iap2LinkChannel
import java.io.IOException
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean

/**
 * Runs one wired or wireless CarPlay connection for the CarPlay screen: the iPhone on USB, or the
 * car's Wi-Fi link, the Bluetooth start and the iPhone joining; then the session at
 * [width] x [height]. Every stage goes to [onStatus]; the session's own reports go to [listener].
 * [hotspotFor] builds the Wi-Fi backend of a mode, with a log sink. The session is started with [config].
 */
class CarPlayController @JvmOverloads constructor(
    context: Context,
    private val wireless: Boolean,
    private val generation: Int,
    private val width: Int,
    private val height: Int,
    private val onStatus: (CarPlayStatus) -> Unit,
    private val onLog: (String) -> Unit,
    private val listener: AirPlaySessionListener,
    private val hotspotFor: (WirelessHotspotMode, (String) -> Unit) -> WirelessHotspotManager,
    private val config: AirPlayConfig? = null,
) {
    val appContext: Context = context.applicationContext ?: context

    /** The running session, once the iPhone answered. */
    @Volatile
    var session: AirPlaySession? = null
        private set

    /**
     * Set only once, by close(); after that, emit drops every status and isStaleWirelessRun
     * reports true.
     */
    private val closed = AtomicBoolean()
    /**
     * Counted down only in runStack's finally block, so awaitClosed waits for the whole run,
     * hotspot shutdown included.
     */
    private val ended = CountDownLatch(1)
    /**
     * Released either by the session's onClosed or by close(), whichever comes first; runSession
     * waits on it.
     */
    private val sessionEnded = CountDownLatch(1)
    /**
     * The manager of the current Wi-Fi candidate; startLink replaces it for each mode it tries,
     * and runStack closes whatever is left.
     */
    @Volatile private var hotspot: WirelessHotspotManager? = null
    @Volatile private var thread: Thread? = null

    fun start() {
        thread = Thread(::runStack, "carplay-stack").also { it.start() }
    }

    /** A wireless run of another generation, or one already closed, no longer logs. */
    fun isStaleWirelessRun(generation: Int): Boolean = wireless && (generation != this.generation || closed.get())

    fun debugLog(message: String, important: Boolean) {
        if (important) Log.i(TAG, message)
        onLog(message)
    }

    /** Ends the session and the Wi-Fi link; the run thread stops at its next wait. */
    fun close() {
        // compareAndSet makes every close after the first a no-op.
        if (!closed.compareAndSet(false, true)) return
        session?.close()
        // This also releases runSession when the session is still being built, since that session
        // never reaches onClosed.
        sessionEnded.countDown()
        // The interrupt breaks the one-second sleeps in runWired and the wait in runSession;
        // runStack swallows the InterruptedException, so no Failed status follows.
        thread?.interrupt()
    }

    /** True when the run ended within 5 s of [close]; null when it never started. */
    fun awaitClosed(): Boolean? = if (thread == null) null else ended.await(5, TimeUnit.SECONDS)

    private fun emit(status: CarPlayStatus) {
        if (!closed.get()) onStatus(status)
    }

    private fun runStack() {
        try {
            if (wireless) runWireless() else runWired()
        } catch (_: InterruptedException) {
        } catch (e: Exception) {
            debugLog("carplay stack ended: ${e.javaClass.simpleName}: ${e.message}", true)
            // wifiResetRequired turns a BUSY rejection from Wi-Fi Direct into a request to reset
            // Wi-Fi.
            emit(CarPlayStatus.Failed(e.message ?: e.javaClass.simpleName, wifiResetRequired(e)))
        } finally {
            // Runs on success, failure and interrupt alike, so no Wi-Fi link outlives the run.
            runCatching { hotspot?.close() }
            if (wireless) WirelessLinkMemory.linkChanged(appContext, null)
            ended.countDown()
        }
    }

    private fun runWired() {
        emit(CarPlayStatus.DiscoveringIphone)
        val usb = appContext.systemService(UsbManager::class.java) ?: throw IOException("this head unit has no USB host")
        var device = iphone(usb)
        // WaitingForIphone is emitted once, before the polling starts, and only when no iPhone is
        // attached yet.
        if (device == null) emit(CarPlayStatus.WaitingForIphone)
        while (device == null) {
            Thread.sleep(1000)
            device = iphone(usb)
        }
        if (!usb.hasPermission(device)) {
            emit(CarPlayStatus.RequestingIphonePermission)
            val intent = PendingIntent.getBroadcast(
                appContext, 0, Intent("${appContext.packageName}.USB_PERMISSION").setPackage(appContext.packageName),
                PendingIntent.FLAG_IMMUTABLE,
            )
            usb.requestPermission(device, intent)
            // Polls every second with no timeout; only close() ends this wait, through the
            // interrupt.
            while (!usb.hasPermission(device)) Thread.sleep(1000)
        }
        ConnectionLog.note(ConnectionLog.Layer.USB, "iphone", device.deviceName)
        emit(CarPlayStatus.SelectingConfiguration)
        emit(CarPlayStatus.OpeningDataPaths)
        val link = Iap2LinkChannel.open(appContext, false)
        runSession(link)
    }

    private fun runWireless() {
        WirelessNoTcpRecovery.shared.reset()
        val mode = WirelessLinkMemory.modeFor(appContext)
        // Falls back to CAR_BLUETOOTH when no route is remembered; a route is remembered only
        // after a session returns normally.
        val route = WirelessRouteMemory.remembered(appContext)?.route ?: WirelessBtRoute.CAR_BLUETOOTH
        var info = startLink(mode, null)
        while (true) {
            emit(CarPlayStatus.WaitingForPairedIphone)
            emit(CarPlayStatus.ConnectingBluetooth)
            val link = Iap2LinkChannel.open(appContext, true)
            ConnectionLog.note(ConnectionLog.Layer.BLUETOOTH, "iap2", "${link.phone} over $route")
            emit(CarPlayStatus.WaitingForIphoneWifi(null, false))
            // Null when the backend cannot count clients; only a definite true lets the no-TCP
            // recovery below run.
            val joined = hotspot?.associatedClients()?.let { it > 0 }
            if (joined == true) emit(CarPlayStatus.WaitingForIphoneWifi(true, false))
            try {
                runSession(link)
                WirelessRouteMemory.remember(appContext, route)
                return
            } catch (e: IOException) {
                // A closed run, or an iPhone not known to have joined, means the failure is not
                // the no-TCP case, so it goes to runStack.
                if (closed.get() || joined != true) throw e
                // The iPhone is on the car's Wi-Fi but opened no connection.
                emit(CarPlayStatus.WaitingForIphoneWifi(true, true))
                if (!WirelessNoTcpRecovery.shared.rebuildLink()) {
                    throw IOException("The iPhone joined the car's Wi-Fi but did not open the CarPlay connection (FIRST_TCP_TIMEOUT)")
                }
                // The old link is closed before the same mode is started again; the reason names
                // the previous SSID, so the restart is reported as a switch.
                runCatching { hotspot?.close() }
                info = startLink(mode, "joined without TCP on ${info.ssid}")
            }
        }
    }

    /**
     * Starts the Wi-Fi link of [mode]; when it fails and the link is chosen automatically, the
     * next candidate is tried. [switchReason] reports a rebuild as a link switch.
     */
    private fun startLink(mode: WirelessHotspotMode, switchReason: String?): WirelessHotspotInfo {
        val startedAt = SystemClock.elapsedRealtime()
        // Other candidates are tried only when this connection has no override and auto-select is
        // saved.
        val automatic = WirelessLinkMemory.overrideForThisConnection == null &&
            com.evvelin.xcertplay.AirPlayPersistence.loadWirelessHotspotAutoSelect(appContext)
        // List minus an element drops its first occurrence; for example, with mode A and
        // candidates [B, A, C], the order tried is [A, B, C].
        val modes = listOf(mode) + if (automatic) {
            WirelessLinkMemory.candidates(appContext, com.evvelin.xcertplay.AirPlayPersistence.loadManualHotspotSsid(appContext), false) - mode
        } else {
            emptyList()
        }
        var last: Exception? = null
        // On a first start this stays null until a candidate fails, so the first attempt emits no
        // SwitchingWifiLink; on a rebuild, even the first attempt is reported as a switch.
        var from: WirelessHotspotMode? = if (switchReason != null) mode else null
        for (next in modes) {
            if (from != null) {
                // afterSeconds counts whole seconds since startLink began, for example 31 after
                // one 30 s timeout; the evidence is the rebuild reason or the last error.
                emit(CarPlayStatus.SwitchingWifiLink((SystemClock.elapsedRealtime() - startedAt) / 1000, from, next, switchReason ?: last?.message.orEmpty()))
            }
            emit(CarPlayStatus.StartingHotspot)
            try {
                val manager = hotspotFor(next) { debugLog(it, false) }
                hotspot = manager
                // Each candidate gets the full timeout, so three failing candidates can take about
                // 90 s.
                val info = manager.start(HOTSPOT_TIMEOUT_MS)
                ConnectionLog.note(ConnectionLog.Layer.WIFI, "link-up", "$next ${info.band} ch${info.channel}")
                emit(CarPlayStatus.HotspotReady(info.ssid, info.band, info.channel, info.backend))
                WirelessLinkMemory.linkChanged(appContext, WirelessLinkMemory.Link(info.ssid, info.password, info.security, next))
                return info
            } catch (e: IOException) {
                last = e
                debugLog("Wi-Fi link $next did not start: ${e.message}", true)
                runCatching { hotspot?.close() }
                from = next
            }
        }
        // modes always holds at least the asked-for mode, so last carries the final candidate's
        // failure as the cause.
        throw IOException("could not start the hotspot: ${last?.message}", last)
    }

    /** Opens the session on [link] and waits while it runs. */
    private fun runSession(link: Iap2LinkChannel) {
        if (!wireless) emit(CarPlayStatus.Pairing)
        val running = AirPlaySession(appContext, link, width, height, object : AirPlaySessionListener {
            override fun onStage(stage: AirPlaySession.Stage) {
                emit(
                    when (stage) {
                        // The same session stage maps to different statuses for the wired and the
                        // wireless paths.
                        AirPlaySession.Stage.PAIRING -> if (wireless) CarPlayStatus.AttachingNetwork else CarPlayStatus.ConnectingControl
                        AirPlaySession.Stage.CONTROL -> if (wireless) CarPlayStatus.RunningWireless else CarPlayStatus.AttachingNetwork
                        AirPlaySession.Stage.SCREEN -> if (wireless) CarPlayStatus.RunningWireless else CarPlayStatus.RunningControl
                    },
                )
                listener.onStage(stage)
            }

            override fun onConnected(width: Int, height: Int) {
                ConnectionLog.note(ConnectionLog.Layer.SESSION, "connected", "${width}x$height")
                if (wireless) {
                    // Only a wireless run tells its backend that this setup worked.
                    hotspot?.onCarPlayConfirmed()
                    emit(CarPlayStatus.WirelessActive)
                }
                listener.onConnected(width, height)
            }

            override fun onLog(line: String) {
                this@CarPlayController.onLog(line)
                listener.onLog(line)
            }

            override fun onPlayItem(url: String, itemUuid: String?, streamId: Long) {
                listener.onPlayItem(url, itemUuid, streamId)
            }

            override fun onTransportError(error: Throwable) {
                listener.onTransportError(error)
            }

            override fun onClosed(reason: String) {
                sessionEnded.countDown()
                listener.onClosed(reason)
            }
        })
        session = running
        // close() may run before session is set and miss this session, so it is closed here and
        // never started.
        if (closed.get()) return running.close()
        running.start(config)
        // While the session runs, the car's volume keys set its music level.
        val volumeKeys = KeyVolumeFollower(appContext) { running.setMusicGain(it) }
        volumeKeys.start()
        try {
            // Waits with no timeout; close() releases it, or its interrupt throws out of this
            // wait.
            sessionEnded.await()
        } finally {
            volumeKeys.stop()
        }
        // Reached only when the session ends normally, not when the wait is interrupted.
        if (!wireless) emit(CarPlayStatus.ControlEnded)
    }

    /**
     * The system refused the Wi-Fi Direct group as busy: a group this app does not own holds
     * Wi-Fi Direct, which only the reset (removing any group) clears.
     */
    private fun wifiResetRequired(e: Exception): Boolean = (e.cause as? P2pCreateRejected)?.code == WifiP2pManager.BUSY

    /**
     * The first device with Apple's vendor id is taken; an exception from the device list counts
     * as no device.
     */
    private fun iphone(usb: UsbManager): UsbDevice? =
        runCatching { usb.deviceList.values.firstOrNull { it.vendorId == UsbStartDecision.APPLE_VENDOR_ID } }.getOrNull()

    private companion object {
        const val TAG = "xcertplay-usb"
        // The time limit for each Wi-Fi candidate, not for startLink as a whole.
        const val HOTSPOT_TIMEOUT_MS = 30_000L
    }
}
