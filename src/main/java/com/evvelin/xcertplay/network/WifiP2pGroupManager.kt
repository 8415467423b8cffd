package com.evvelin.xcertplay.network

import android.content.Context
import android.content.SharedPreferences
import android.net.wifi.p2p.WifiP2pConfig
import android.net.wifi.p2p.WifiP2pGroup
import android.net.wifi.p2p.WifiP2pManager
import android.os.Looper
import android.os.SystemClock
import com.evvelin.xcertplay.TargetAction
import com.evvelin.xcertplay.CarPlayHostLambda97
import com.evvelin.xcertplay.WirelessGroupListener
import com.evvelin.xcertplay.compat.RealApi
import com.evvelin.xcertplay.compat.closeCompat
import com.evvelin.xcertplay.transport.Iap2WirelessSecurity
import java.io.IOException
import java.net.Inet6Address
import java.net.NetworkInterface
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit

/**
 * Runs a Wi-Fi Direct group of this app for the iPhone to join. Its name and passphrase are kept
 * in the car Wi-Fi preferences, so the iPhone finds the same network next time.
 */
class WifiP2pGroupManager(
    context: Context,
    private val request: P2pCreationRequest,
    private val onDiagnostic: (String) -> Unit,
) : WirelessHotspotManager {
    val appContext: Context = context.applicationContext ?: context

    /** Keeps the fallback device id that makes the group-name prefix stable. */
    val ownership: SharedPreferences = appContext.getSharedPreferences("free_auto_p2p_ownership", Context.MODE_PRIVATE)
    val configurationMemory = ConfigurationMemory(prefs(appContext))

    /** Guards the create answer; waiters are woken with notifyAll. */
    val stateLock = Object()

    @Volatile var startAttempt: StartAttempt? = null
    @Volatile var closed = false
    var created = false
    @Volatile var observedCreatedName: String? = null
    @Volatile var requestedName: String? = null

    private val manager = appContext.getSystemService(Context.WIFI_P2P_SERVICE) as WifiP2pManager?
    // "DIRECT-dp" plus a per-device hash: marks the groups this app owns.
    private val prefix: String by lazy { TargetAction(14, this).invoke() as String }
    @Volatile private var info: WirelessHotspotInfo? = null
    private var pinnedChannel: Int? = null

    override fun start(timeoutMillis: Long): WirelessHotspotInfo {
        // It blocks on answers that arrive on the main looper.
        check(Looper.myLooper() != Looper.getMainLooper()) { "WifiP2pGroupManager.start must not run on the main thread" }
        require(timeoutMillis > 0) { "timeoutMillis must be positive" }
        val p2p = manager ?: throw IOException("This head unit has no Wi-Fi Direct")
        val deadline = SystemClock.elapsedRealtime() + timeoutMillis
        val channel = p2p.initialize(appContext, Looper.getMainLooper(), null)
            ?: throw IOException("Wi-Fi Direct is not available")
        val attempt = StartAttempt(request, channel)
        synchronized(stateLock) {
            check(!closed) { "WifiP2pGroupManager is closed" }
            startAttempt = attempt
            created = false
            request.answered = false
            request.result = null
        }
        try {
            // A group of ours left from an earlier run makes createGroup fail with BUSY.
            removeGroup(channel, true, null)
            requestedName = prefix + RenbeDorHotspotName.suffix(appContext)
            val listener = WirelessGroupListener(attempt, this, request)
            val frequency = request.frequencyMHz.takeIf { request.mode == P2pCreationMode.FREQUENCY }
            if (RealApi.SDK_INT >= 29) {
                val config = WifiP2pConfig.Builder()
                    .setNetworkName(requestedName!!)
                    .setPassphrase(configurationMemory.passphrase())
                frequency?.let { config.setGroupOperatingFrequency(it) }
                p2p.createGroup(channel, config.build(), listener)
            } else {
                // Before Android 10 the system picks name and passphrase; the channel can only be
                // pinned through the hidden setWifiP2pChannels.
                frequency?.let(ExternalWifiManager::channelOf)?.let { number ->
                    if (CarPlayHostLambda97(p2p, channel, number).invoke(answer("pin channel $number")) == true) pinnedChannel = number
                }
                p2p.createGroup(channel, listener)
            }
            synchronized(stateLock) {
                while (!created) {
                    request.result?.let { throw it }
                    check(!closed && !attempt.stopped) { "WifiP2pGroupManager is closed" }
                    val left = deadline - SystemClock.elapsedRealtime()
                    if (left <= 0) throw IOException("Timed out after ${timeoutMillis}ms waiting for the Wi-Fi Direct group")
                    stateLock.wait(left)
                }
            }
            while (true) {
                check(!closed) { "WifiP2pGroupManager is closed" }
                val group = groupInfo(p2p, channel)
                val iface = group?.`interface`
                val address = iface?.let(::linkLocal)
                if (group != null && iface != null && address != null) return up(group, iface, address)
                if (SystemClock.elapsedRealtime() >= deadline) {
                    throw IOException("Timed out after ${timeoutMillis}ms waiting for the Wi-Fi Direct group's IPv6 link-local address")
                }
                SystemClock.sleep(200L)
            }
        } catch (e: Throwable) {
            attempt.stopped = true
            // A group that was created but never became usable is taken down again.
            if (attempt.createSucceeded) removeGroup(channel, false, observedCreatedName ?: requestedName)
            throw e
        }
    }

    private fun up(group: WifiP2pGroup, iface: String, address: Inet6Address): WirelessHotspotInfo {
        observedCreatedName = group.networkName
        configurationMemory.remember(group)
        val frequency = if (RealApi.SDK_INT >= 29) group.frequency.takeIf { it > 0 } else request.frequencyMHz
        // 0 when the system does not tell the channel.
        val channel = frequency?.let(ExternalWifiManager::channelOf) ?: pinnedChannel ?: 0
        val bssid = runCatching { NetworkInterface.getByName(iface)?.hardwareAddress?.joinToString(":", transform = HexByteFormat(0)) }.getOrNull()
        val result = WirelessHotspotInfo(
            group.networkName, group.passphrase, Iap2WirelessSecurity.WPA2, channel, frequency, bssid, iface, address,
            bandOf(frequency), WirelessHotspotBackend.WIFI_P2P,
        )
        info = result
        diagnostic("Wi-Fi Direct group up iface=$iface channel=$channel band=${result.band} pinned=${pinnedChannel != null}")
        return result
    }

    override fun associatedClients(): Int? {
        val p2p = manager ?: return null
        val channel = startAttempt?.channel ?: return null
        // The answer comes on the main looper, so it cannot be awaited there.
        if (Looper.myLooper() == Looper.getMainLooper()) return null
        return runCatching { groupInfo(p2p, channel)?.clientList?.size }.getOrNull()
    }

    override fun onCarPlayConfirmed() {
        val confirmed = info ?: return
        runCatching { WifiP2pGroupManagerLambda4(this, request, confirmed, pinnedChannel, 0).invoke() }
            .onFailure { diagnostic("Wi-Fi Direct setup not remembered: $it") }
    }

    override fun close() {
        val attempt = synchronized(stateLock) {
            if (closed) return
            closed = true
            stateLock.notifyAll()
            startAttempt?.apply { stopped = true }
        } ?: return
        val name = observedCreatedName ?: requestedName
        // Removal answers on the main looper, so it is awaited on a thread of its own.
        Thread({
            removeGroup(attempt.channel, true, name)
            attempt.channel.closeCompat()
        }, "p2p-close").apply { isDaemon = true }.start()
    }

    /**
     * Removes the current group when it is [name], or, with no name, when it is one of ours, so
     * a group of another app is never taken down. With [wait] it blocks until the system answers.
     */
    fun removeGroup(channel: WifiP2pManager.Channel, wait: Boolean, name: String?) {
        val p2p = manager ?: return
        val done = CountDownLatch(1)
        val remembered = configurationMemory.prefs.getString("ssid", null)
        val result = runCatching {
            p2p.requestGroupInfo(channel) { group ->
                val ours = group != null &&
                    if (name != null) group.networkName == name else group.networkName.startsWith(prefix) || group.networkName == remembered
                if (ours) p2p.removeGroup(channel, answer("remove group", done)) else done.countDown()
            }
        }
        result.exceptionOrNull()?.let { diagnostic("Wi-Fi Direct group not removed: $it"); return }
        if (wait) done.await(3, TimeUnit.SECONDS)
    }

    fun diagnostic(message: String) = onDiagnostic(message)

    fun failureReason(code: Int): String = when (code) {
        WifiP2pManager.ERROR -> "internal error"
        WifiP2pManager.P2P_UNSUPPORTED -> "Wi-Fi Direct unsupported"
        WifiP2pManager.BUSY -> "busy"
        WifiP2pManager.NO_SERVICE_REQUESTS -> "no service requests"
        else -> "unknown"
    }

    private fun answer(what: String, done: CountDownLatch? = null) = object : WifiP2pManager.ActionListener {
        override fun onSuccess() {
            diagnostic("Wi-Fi Direct $what: done")
            done?.countDown()
        }

        override fun onFailure(code: Int) {
            diagnostic("Wi-Fi Direct $what failed: ${failureReason(code)} (code=$code)")
            done?.countDown()
        }
    }

    private fun groupInfo(p2p: WifiP2pManager, channel: WifiP2pManager.Channel): WifiP2pGroup? {
        val latch = CountDownLatch(1)
        var group: WifiP2pGroup? = null
        p2p.requestGroupInfo(channel) {
            group = it
            latch.countDown()
        }
        latch.await(2, TimeUnit.SECONDS)
        return group
    }

    /** One createGroup call and how it ended; guarded by [stateLock]. */
    class StartAttempt(val request: P2pCreationRequest, val channel: WifiP2pManager.Channel) {
        @Volatile var createSucceeded = false
        @Volatile var stopped = false
    }

    /** The car Wi-Fi preferences: the group's name, passphrase and net id, and the confirmed setup. */
    class ConfigurationMemory(val prefs: SharedPreferences) {
        /** The saved passphrase, or a new one when none is saved (a renewal removes it). */
        fun passphrase(): String =
            prefs.getString("passphrase", null)?.takeIf { it.length in 8..63 } ?: RenbeDorHotspotName.generatePassword()

        fun remember(group: WifiP2pGroup) {
            // The net id names the persistent group that a renewal deletes before Android 10.
            val netId = runCatching { WifiP2pGroup::class.java.getMethod("getNetworkId").invoke(group) as Int }.getOrDefault(-1)
            prefs.edit().putString("ssid", group.networkName).putString("passphrase", group.passphrase).putInt("net_id", netId).apply()
        }
    }

    companion object {
        /** The car Wi-Fi preferences: ssid, passphrase, net_id, renew_requested and the confirmed setup. */
        fun prefs(context: Context): SharedPreferences =
            (context.applicationContext ?: context).getSharedPreferences("free_auto_car_wifi", Context.MODE_PRIVATE)

        /** The asked-for new password is in effect: the old name and passphrase go, so the next group gets new ones. */
        fun renewDone(context: Context) {
            prefs(context).edit().remove("ssid").remove("passphrase").remove("net_id").putBoolean("renew_requested", false).commit()
        }

        /**
         * Deletes the saved group [netId] through the hidden deletePersistentGroup. Off the main
         * thread it waits for the answer; on it, the call being made counts.
         */
        fun deletePersistentGroup(manager: WifiP2pManager, channel: WifiP2pManager.Channel, netId: Int): Boolean {
            val done = CountDownLatch(1)
            var ok = false
            val listener = object : WifiP2pManager.ActionListener {
                override fun onSuccess() {
                    ok = true
                    done.countDown()
                }

                override fun onFailure(code: Int) = done.countDown()
            }
            WifiP2pManager::class.java.getMethod(
                "deletePersistentGroup", WifiP2pManager.Channel::class.java, Int::class.javaPrimitiveType, WifiP2pManager.ActionListener::class.java,
            ).invoke(manager, channel, netId, listener)
            if (Looper.myLooper() == Looper.getMainLooper()) return true
            return done.await(3, TimeUnit.SECONDS) && ok
        }

        private fun linkLocal(name: String): Inet6Address? = runCatching {
            NetworkInterface.getByName(name)?.takeIf { it.isUp }?.inetAddresses?.toList()
                ?.filterIsInstance<Inet6Address>()?.firstOrNull { it.isLinkLocalAddress }
        }.getOrNull()

        private fun bandOf(mhz: Int?): String = when (mhz) {
            null -> "Auto"
            in 2412..2484 -> "2.4 GHz"
            in 5160..5895 -> "5 GHz"
            in 5955..7115 -> "6 GHz"
            else -> "Auto"
        }
    }
}
