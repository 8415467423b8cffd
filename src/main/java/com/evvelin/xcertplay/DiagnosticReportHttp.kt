package com.evvelin.xcertplay

import android.util.Log
import java.io.IOException
import java.net.Inet4Address
import java.net.InetAddress
import java.net.NetworkInterface
import java.net.ServerSocket
import java.net.Socket
import java.net.SocketTimeoutException

/**
 * Serves the diagnostic report to a phone on the car's Wi-Fi: one small HTTP server on a free
 * port that answers GET /r/<token> with the report, for five minutes.
 */
object DiagnosticReportHttp {
    private const val TAG = "DiagnosticReportHttp"
    private const val LIFETIME_MS = 300_000L

    /** Guards [server]: one report server at a time. */
    @JvmField val lock = Any()
    @Volatile var server: Server? = null

    class Session(
        val port: Int,
        val expiresAt: Long,
        val url: String,
        val token: String,
        val interfaceName: String,
        val address: String,
    )

    sealed class StartResult {
        class Started(val session: Session) : StartResult()
        class NoWifiAddress(val seen: List<String>) : StartResult()
        class Failed(val reason: String) : StartResult()
    }

    class Server(address: InetAddress, private val body: ByteArray, private val token: String) {
        val socket = ServerSocket(0, 8, address)
        val startedAt = System.currentTimeMillis()
        @Volatile private var stopped = false

        fun start() {
            // The accept loop wakes each second to notice the end of the five minutes.
            socket.soTimeout = 1000
            Thread({ serve() }, "diag-report-http").apply { isDaemon = true; start() }
        }

        fun stop() {
            stopped = true
            runCatching { socket.close() }
        }

        private fun serve() {
            try {
                while (!stopped && System.currentTimeMillis() < startedAt + LIFETIME_MS) {
                    val client = try { socket.accept() } catch (e: SocketTimeoutException) { continue }
                    client.use { answer(it) }
                }
            } catch (e: IOException) {
                if (!stopped) Log.w(TAG, "report server ended: $e")
            } finally {
                stop()
            }
        }

        private fun answer(client: Socket) {
            try {
                client.soTimeout = 5000
                val request = client.getInputStream().bufferedReader(Charsets.ISO_8859_1)
                val parts = request.readLine().orEmpty().split(' ')
                // Headers are read and ignored.
                while (!request.readLine().isNullOrEmpty()) Unit
                val found = parts.size >= 2 && (parts[0] == "GET" || parts[0] == "HEAD") &&
                    parts[1].substringBefore('?') == "/r/$token"
                val content = if (found) body else "Not found\n".toByteArray()
                val head = (if (found) "HTTP/1.1 200 OK\r\n" else "HTTP/1.1 404 Not Found\r\n") +
                    "Content-Type: text/plain; charset=utf-8\r\n" +
                    (if (found) "Content-Disposition: attachment; filename=\"RenbeDor-report.txt\"\r\n" else "") +
                    "Content-Length: ${content.size}\r\nCache-Control: no-store\r\nConnection: close\r\n\r\n"
                val out = client.getOutputStream()
                out.write(head.toByteArray(Charsets.ISO_8859_1))
                if (parts[0] != "HEAD") out.write(content)
                out.flush()
            } catch (e: IOException) {
                Log.w(TAG, "request failed: $e")
            }
        }
    }

    fun stop() = synchronized(lock) {
        server?.stop()
        server = null
    }

    fun listInterfaces(): List<NetworkInterface> =
        NetworkInterface.getNetworkInterfaces()?.toList().orEmpty().filter { it.isUp && !it.isLoopback }

    /**
     * The interface and IPv4 address a phone on the car's Wi-Fi can reach: the hotspot and
     * Wi-Fi interfaces first, then any other one that is not mobile data or a tunnel.
     */
    fun chooseAddress(interfaces: List<NetworkInterface>): Pair<NetworkInterface, String>? {
        val usable = interfaces.filterNot { it.name.startsWith("rmnet") || it.name.startsWith("tun") || it.name.startsWith("dummy") }
        val ordered = usable.sortedBy { i -> WIFI_PREFIXES.indexOfFirst { i.name.startsWith(it) }.let { if (it < 0) WIFI_PREFIXES.size else it } }
        for (iface in ordered) {
            val address = ipv4(iface).firstOrNull { !it.isLinkLocalAddress } ?: continue
            return iface to address.hostAddress.orEmpty()
        }
        return null
    }

    /** The interfaces seen, with their IPv4 addresses, for the notice when none fits. */
    fun describe(interfaces: List<NetworkInterface>): List<String> = interfaces.map { iface ->
        val addresses = ipv4(iface).joinToString("/") { it.hostAddress.orEmpty() }
        if (addresses.isEmpty()) iface.name else "${iface.name} $addresses"
    }

    private val WIFI_PREFIXES = listOf("ap", "swlan", "softap", "wlan", "p2p", "eth")

    private fun ipv4(iface: NetworkInterface): List<InetAddress> =
        iface.inetAddresses.toList().filterIsInstance<Inet4Address>()
}
