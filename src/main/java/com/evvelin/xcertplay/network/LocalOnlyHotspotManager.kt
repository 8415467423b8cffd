/*
 * Starts Android's local-only hotspot from a worker thread and blocks until the system answers,
 * then reads the name and passphrase from the reservation and polls for a hotspot interface with
 * an IPv6 link-local address. The callback runs on the main looper and passes its result to the
 * waiting thread through lock. The closed flag is also read outside the lock, so close() ends both
 * waiting phases. One deadline covers the callback wait and the interface wait together.
 */
package com.evvelin.xcertplay.network

import android.content.Context
import android.net.wifi.WifiManager
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import com.evvelin.xcertplay.transport.Iap2WirelessSecurity
import java.io.IOException

/**
 * Android's local-only hotspot (Android 8 and 9): the system picks its name and password, which
 * the iPhone is told. The reservation keeps the hotspot up until [close].
 */
class LocalOnlyHotspotManager(context: Context, private val onDiagnostic: (String) -> Unit) : WirelessHotspotManager {
    val appContext: Context = context.applicationContext ?: context

    /** Guards [reservation] and [failure]; waiters are woken with notifyAll. */
    private val lock = Object()
    @Volatile private var closed = false
    private var reservation: WifiManager.LocalOnlyHotspotReservation? = null
    private var failure: Int? = null

    /**
     * The local-only hotspot gives no client count, so it is reported as unknown.
     */
    override fun associatedClients(): Int? = null

    /**
     * Giving back the reservation lets the system stop the hotspot; notifyAll wakes a waiting
     * start(), whose check then throws IllegalStateException.
     */
    override fun close() = synchronized(lock) {
        closed = true
        reservation?.close()
        reservation = null
        lock.notifyAll()
    }

    override fun onCarPlayConfirmed() {
    }

    override fun start(timeoutMillis: Long): WirelessHotspotInfo {
        // It blocks on answers that arrive on the main looper.
        check(Looper.myLooper() != Looper.getMainLooper()) { "LocalOnlyHotspotManager.start must not run on the main thread" }
        val wifi = LegacySoftApManager.wifiManager(appContext) ?: throw IOException("This head unit has no Wi-Fi")
        val deadline = SystemClock.elapsedRealtime() + timeoutMillis
        wifi.startLocalOnlyHotspot(object : WifiManager.LocalOnlyHotspotCallback() {
            override fun onStarted(started: WifiManager.LocalOnlyHotspotReservation) = synchronized(lock) {
                // A reservation that comes after close() is given back at once.
                if (closed) started.close() else reservation = started
                lock.notifyAll()
            }

            override fun onFailed(reason: Int) = synchronized(lock) {
                failure = reason
                lock.notifyAll()
            }
        }, Handler(Looper.getMainLooper()))
        // wifiConfiguration is deprecated in the platform API; the suppression covers that read.
        @Suppress("DEPRECATION")
        val config = synchronized(lock) {
            // The loop also covers wait() returning early or spuriously: each pass re-checks
            // closed, a failure reason and the time left.
            while (reservation == null) {
                check(!closed) { "LocalOnlyHotspotManager is closed" }
                failure?.let { throw IOException("The local-only hotspot did not start (reason $it)") }
                val left = deadline - SystemClock.elapsedRealtime()
                if (left <= 0) throw IOException("Timed out after ${timeoutMillis}ms waiting for the local-only hotspot")
                lock.wait(left)
            }
            // The reservation's configuration can be null, which the elvis below turns into an
            // IOException.
            reservation!!.wifiConfiguration
        } ?: throw IOException("The local-only hotspot gave no name and password")
        val ssid = RenbeDorHotspotName.unquoted(config.SSID).orEmpty()
        val password = RenbeDorHotspotName.unquoted(config.preSharedKey).orEmpty()
        // An empty passphrase, including a missing one, is announced as an open network.
        val security = if (password.isEmpty()) Iap2WirelessSecurity.NONE else Iap2WirelessSecurity.WPA2
        while (true) {
            check(!closed) { "LocalOnlyHotspotManager is closed" }
            // Polled every 200 ms against the same deadline: a 10 s timeout that spent 3 s on the
            // callback leaves 7 s here.
            SystemHotspotManager.hotspotInterface()?.let { iface ->
                onDiagnostic("local-only hotspot up iface=${iface.name} security=$security")
                // The channel is given as 0 and the band as "Auto", since neither is read from the
                // reservation.
                return WirelessHotspotInfo(
                    ssid, password, security, 0, null, null, iface.name, iface.hostAddress, "Auto", WirelessHotspotBackend.LOCAL_ONLY_HOTSPOT,
                )
            }
            if (SystemClock.elapsedRealtime() >= deadline) {
                throw IOException("Timed out after ${timeoutMillis}ms waiting for the local-only hotspot's IPv6 link-local address")
            }
            SystemClock.sleep(200L)
        }
    }
}
