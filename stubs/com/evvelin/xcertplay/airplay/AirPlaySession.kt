// Stand-in for the AirPlay/CarPlay session with the iPhone: reports its stages, keeps the configuration it was started with, records the app's commands, sends no video or audio.
package com.evvelin.xcertplay.airplay

import android.content.Context
import android.os.SystemClock
import android.util.Log
import com.evvelin.xcertplay.CarPlayAuth
import com.evvelin.xcertplay.transport.Iap2LinkChannel
import java.io.IOException
import java.net.Socket
import java.security.SecureRandom
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.atomic.AtomicBoolean

/**
 * One CarPlay session over [link] at [width] x [height]. [start] pairs with the phone and reports
 * [Stage]s and then the connected state; its [config] is kept; commands are kept in [commands]; [close] ends it.
 */
class AirPlaySession(
    val appContext: Context,
    val link: Iap2LinkChannel,
    val width: Int,
    val height: Int,
    private val listener: AirPlaySessionListener,
) {
    enum class Stage { PAIRING, CONTROL, SCREEN }

    /** Liveness beats from the app; [lastBeat] is the uptime of the last one. */
    class Heartbeat {
        @Volatile var lastBeat = 0L
        @Volatile var beats = 0

        fun beat(fromPhone: Boolean) {
            if (!fromPhone) beats++
            lastBeat = SystemClock.uptimeMillis()
        }
    }

    /** Pair-verify result: the secret the event channel keys derive from. */
    class PairVerify {
        @Volatile var sharedSecret: ByteArray? = null
    }

    val closed = AtomicBoolean()
    val heartbeat = Heartbeat()
    val pairVerify = PairVerify()
    val eventWriteLock = Any()
    @Volatile var eventSocket: Socket? = null
    @Volatile var eventCipher: ControlCipher? = null

    /** Night mode waiting to go out on the event channel. */
    @Volatile var pendingNightMode: Boolean? = null

    /** What the iPhone is told about the car and its displays; set by [start]. */
    @Volatile var config: AirPlayConfig? = null
        private set

    /** Every command the app sent, in order. */
    val commands: MutableList<Map<String, Any>> = CopyOnWriteArrayList()

    /** Pairs with the phone on [link] with [config] and reports the stages; throws when the phone is gone. */
    fun start(config: AirPlayConfig?) {
        this.config = config
        if (CarPlayAuth.identity == null) throw IOException("CarPlay authentication not loaded")
        listener.onStage(Stage.PAIRING)
        link.requireOpen()
        pairVerify.sharedSecret = ByteArray(32).also { SecureRandom().nextBytes(it) }
        debugLog("airplay pair-verify done with ${link.phone}", true)
        listener.onStage(Stage.CONTROL)
        link.requireOpen()
        synchronized(eventWriteLock) { sendPendingNightModeLocked() }
        listener.onStage(Stage.SCREEN)
        link.requireOpen()
        debugLog("airplay screen ${width}x$height", true)
        listener.onConnected(width, height)
    }

    /** Records [command]; false once the session is closed. */
    fun sendCommand(command: Map<String, Any>): Boolean {
        if (closed.get()) return false
        commands.add(command)
        return true
    }

    /** Every gain (0..1) the app set on the music output, in order. */
    val musicGains: MutableList<Float> = CopyOnWriteArrayList()

    /** Sets the music output's linear gain, kept in [musicGains]; false once the session is closed. */
    fun setMusicGain(gain: Float): Boolean {
        if (closed.get()) return false
        musicGains.add(gain)
        return true
    }

    /** The iPhone's request to play [url] (item [itemUuid], answers to [streamId]), handed to the app; false once closed. */
    fun requestPlay(url: String, itemUuid: String?, streamId: Long): Boolean {
        if (closed.get()) return false
        listener.onPlayItem(url, itemUuid, streamId)
        return true
    }

    /** Sends the night mode the app set while the event channel was not up. Caller holds [eventWriteLock]. */
    fun sendPendingNightModeLocked() {
        val night = pendingNightMode ?: return
        if (sendCommand(mapOf("type" to "setNightMode", "value" to night))) pendingNightMode = null
    }

    /** Reads the event connection until the phone closes it, then ends the session. */
    fun runEventRead(socket: Socket) {
        try {
            val input = socket.getInputStream()
            val buffer = ByteArray(4096)
            while (!closed.get() && input.read(buffer) >= 0) Unit
        } catch (e: IOException) {
            if (!closed.get()) listener.onTransportError(e)
        }
        close()
    }

    fun debugLog(message: String, important: Boolean) {
        if (important) Log.i("xcertplay-usb", message)
        listener.onLog(message)
    }

    fun logDebug(message: String) = debugLog(message, false)

    /** Ends the session once; later calls do nothing. */
    fun close() {
        if (!closed.compareAndSet(false, true)) return
        runCatching { eventSocket?.close() }
        link.close()
        listener.onClosed("session closed")
    }
}
