package com.evvelin.xcertplay.network

import android.content.Intent
import android.net.VpnService
import android.os.ParcelFileDescriptor
import android.util.Log
import com.evvelin.xcertplay.airplay.AirPlaySessionListener
import java.util.concurrent.atomic.AtomicBoolean

/**
 * The tunnel that carries wired CarPlay: the iPhone's USB network is reached through this VPN
 * interface, which needs the person's VPN consent once.
 */
class CarPlayVpnService : VpnService() {
    val active = AtomicBoolean(false)

    /** The established tunnel interface, null while none is up. */
    @Volatile var attachment: ParcelFileDescriptor? = null

    override fun onCreate() {
        super.onCreate()
        current = this
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        if (attachment == null) {
            // establish() gives null without consent, and throws when the system refuses the setup.
            attachment = runCatching {
                Builder().setSession("CarPlay").setMtu(MTU).addAddress(ADDRESS, 64).addRoute(ROUTE, 64).establish()
            }.onFailure { Log.w(TAG, "tunnel not established", it) }.getOrNull()
        }
        active.set(attachment != null)
        if (attachment == null) stopSelf(startId)
        return START_NOT_STICKY
    }

    /** A transport error of session [generation] ends the tunnel it ran over; [listener] hears of it once. */
    fun onTransportError(generation: Int, listener: AirPlaySessionListener, error: Throwable) {
        if (!active.compareAndSet(true, false)) return
        Log.w(TAG, "wired transport error in session $generation: $error")
        shutDown()
        listener.onTransportError(error)
        stopSelf()
    }

    override fun onRevoke() {
        active.set(false)
        shutDown()
        super.onRevoke()
    }

    override fun onDestroy() {
        active.set(false)
        shutDown()
        if (current === this) current = null
        super.onDestroy()
    }

    private fun shutDown() {
        val tunnel = attachment ?: return
        attachment = null
        runCatching { tunnel.close() }
    }

    companion object {
        private const val TAG = "xcertplay-vpn"
        private const val MTU = 1500
        private const val ADDRESS = "fd00:ca7::1"
        private const val ROUTE = "fd00:ca7::"

        /** The running service, for the "VPN ready" check. */
        @Volatile @JvmStatic var current: CarPlayVpnService? = null
    }
}
