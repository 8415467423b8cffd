/*
 * Exercises three ways of reaching this device over Wi-Fi. RenbeDorHotspotName is checked for how
 * it picks, migrates and classifies hotspot names and how it keeps a password and its pending
 * renewal in preferences. ExternalWifiManager is checked for the order of checks it runs on the
 * joined network before it waits for an interface, and WifiP2pGroupManager for how a refused group
 * creation surfaces and which group name it requests. Wi-Fi state is set through Robolectric
 * shadows, and blocking start calls run on a worker thread through offMain.
 */
package com.evvelin.xcertplay.network

import android.content.Context
import android.net.wifi.WifiConfiguration
import android.net.wifi.WifiInfo
import android.net.wifi.WifiManager
import android.net.wifi.p2p.WifiP2pManager
import android.os.Looper
import com.evvelin.xcertplay.CarPlayHostActivity
import com.evvelin.xcertplay.CarPlayHostActivityFunction
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.io.IOException
import java.util.concurrent.Callable
import java.util.concurrent.Executors
import java.util.concurrent.Future

/** The Wi-Fi links the iPhone joins: the hotspot's name and password, the car's own Wi-Fi, Wi-Fi Direct. */
@RunWith(RobolectricTestRunner::class)
class NetworkWifiTest {
    private val app = RuntimeEnvironment.getApplication()

    @Test
    fun hotspotNameAdoptsAnEarlierSuffixAndOldNamesBecomeQiPlay() {
        val name = RenbeDorHotspotName
        // No suffix yet: the one of the network the head unit was on is adopted and kept.
        assertEquals("QiPlay-ab12", name.name(app, "\"DiPlay-ab12\""))
        // A second call with a different suffix still gives ab12, so the first adopted suffix was
        // stored, and this order of calls matters.
        assertEquals("QiPlay-ab12", name.name(app, "FreeAuto-zz99"))
        // A name the person chose wins; old names with this head unit's suffix are migrated.
        for (old in listOf("DiPlay-ab12", "RenbeDor-ab12")) {
            name.saveChosen(app, old, null)
            assertEquals(old, "QiPlay-ab12", name.chosenName(app))
        }
        // A different suffix or free text does not belong to this unit, so it is kept verbatim.
        for (kept in listOf("DiPlay-zz99", "RenbeDor-zz99", "My car")) {
            name.saveChosen(app, kept, null)
            assertEquals(kept, name.chosenName(app))
        }
        assertEquals(RenbeDorHotspotName.Kind.OURS, name.classify("\"My car\"", "My car"))
        assertEquals(RenbeDorHotspotName.Kind.OTHER_FREE_AUTO, name.classify("QiPlay-XY12", "My car"))
        assertEquals(RenbeDorHotspotName.Kind.OLD_DIPLAY, name.classify("DiPlay-XY12", "My car"))
        // A five-character suffix falls to OTHER, so only four-character suffixes match the
        // pattern; upper-case letters are accepted, as XY12 shows.
        assertEquals(RenbeDorHotspotName.Kind.OTHER, name.classify("QiPlay-XY123", "My car"))
        assertEquals(RenbeDorHotspotName.Kind.UNKNOWN, name.classify("\"\"", "My car"))
    }

    @Test
    fun hotspotPasswordIsGeneratedOnceAndARenewalEndsWhenTheSystemHasIt() {
        val name = RenbeDorHotspotName
        name.prefs(app).edit().putString("password", "12345678").putBoolean("password_renew_pending", true).commit()
        // A stored value that this app could not have generated is replaced.
        val password = name.password(app)
        // The password has ten characters from an alphabet without I, O, 0 and 1; the second call
        // returns the same value, so the generated one is kept.
        assertTrue(password, Regex("[A-HJ-NP-Z2-9]{10}").matches(password))
        assertEquals(password, name.password(app))
        name.saveChosen(app, "My car", "short")
        // A five-character choice is refused and reads back as null, while eleven characters are
        // accepted.
        assertNull(name.chosenPassword(app))
        name.saveChosen(app, "My car", "long enough")
        assertEquals("long enough", name.chosenPassword(app))

        val config = WifiConfiguration().apply {
            SSID = "\"Old\""
            allowedKeyManagement.set(WifiConfiguration.KeyMgmt.WPA_PSK)
            preSharedKey = "\"oldpassword\""
        }
        assertTrue(name.needsChange(config, "QiPlay-ab12", password, true))
        // The renewal is only consumed once the configuration carries the new password; while it
        // still holds the old one, the pending flag stays.
        assertTrue(!name.consumeRenewalIfApplied(app, config) && name.passwordRenewalPending(app))
        name.withNameAndPassword(config, "QiPlay-ab12", password)
        assertEquals("\"QiPlay-ab12\"", config.SSID)
        assertEquals("\"$password\"", config.preSharedKey)
        assertTrue(!name.needsChange(config, "QiPlay-ab12", password, true))
        assertTrue(name.consumeRenewalIfApplied(app, config))
        assertTrue(!name.passwordRenewalPending(app))
    }

    @Test
    fun externalWifiChecksTheJoinedNetworkInOrderBeforeWaitingForItsInterface() {
        // The CarPlay screen looks the password up by SSID.
        val host = Robolectric.buildActivity(CarPlayHostActivity::class.java).get()
        val lines = mutableListOf<String>()
        val manager = ExternalWifiManager(app, CarPlayHostActivityFunction(host, 5)) { lines.add(it); Unit }
        try {
            // start refuses the main thread, and the Robolectric test thread is the main thread,
            // so every other call goes through offMain.
            manager.start(1000)
            fail("started on the main thread")
        } catch (expected: IllegalStateException) {
        }
        val wifi = app.getSystemService(WifiManager::class.java)!!
        val saved = app.getSharedPreferences("xcertplay_external_wifi", Context.MODE_PRIVATE)
        @Suppress("DEPRECATION") wifi.setWifiEnabled(false)
        // Each step below removes the previous failure to reach the next check, so the reasons
        // come in the order WIFI_OFF, NOT_CONNECTED, ENTERPRISE, PASSWORD_NEEDED, CHANNEL_UNKNOWN.
        assertEquals(ExternalWifiException.Reason.WIFI_OFF, failure(manager))
        @Suppress("DEPRECATION") wifi.setWifiEnabled(true)
        assertEquals(ExternalWifiException.Reason.NOT_CONNECTED, failure(manager))
        joined(wifi, WifiInfo.SECURITY_TYPE_EAP, 5180)
        assertEquals(ExternalWifiException.Reason.ENTERPRISE, failure(manager))
        joined(wifi, WifiInfo.SECURITY_TYPE_PSK, 0)
        assertEquals(ExternalWifiException.Reason.PASSWORD_NEEDED, failure(manager))
        // The saved password is looked up under the SSID; an empty value and a 64-character value
        // are both still refused.
        saved.edit().putString("CarNet", "").commit()
        assertEquals(ExternalWifiException.Reason.PASSWORD_NEEDED, failure(manager))
        saved.edit().putString("CarNet", "x".repeat(64)).commit()
        assertEquals(ExternalWifiException.Reason.PASSWORD_NEEDED, failure(manager))
        saved.edit().putString("CarNet", "carnet-pw").commit()
        // With a usable password, frequency 0 leaves the channel unknown.
        assertEquals(ExternalWifiException.Reason.CHANNEL_UNKNOWN, failure(manager))
        // 5180 MHz is channel 36 on the 5 GHz band: (5180 - 5000) / 5 = 36.
        joined(wifi, WifiInfo.SECURITY_TYPE_PSK, 5180)
        // Past the checks it waits for this machine's interfaces; either outcome says what was joined.
        val result = runCatching { offMain { manager.start(1) }.get() }
        assertEquals("external Wi-Fi station security=WPA2 channel=36 band=5 GHz frequencyKnown=true bssidKnown=true", lines.first())
        // With a 1 ms wait, either a result or the timeout is accepted; the future wraps the
        // timeout, hence the cause.
        result.getOrNull()?.let {
            assertEquals(listOf("CarNet", "carnet-pw", 36, "5 GHz", WirelessHotspotBackend.EXTERNAL_WIFI),
                listOf(it.ssid, it.password, it.channel, it.band, it.backend))
        } ?: assertTrue(result.exceptionOrNull()!!.cause!!.message!!.startsWith("Timed out after 1ms"))
    }

    @Test
    fun wifiDirectGroupRefusedBySystemFailsWithItsReasonUnderAStableName() {
        val lines = mutableListOf<String>()
        val manager = WifiP2pGroupManager(app, P2pCreationRequest(P2pCreationMode.SYSTEM_DEFAULT, null)) { lines.add(it) }
        val p2p = app.getSystemService(WifiP2pManager::class.java)!!
        // The shadow makes the next P2P action fail with BUSY, whose code is 2, as the expected
        // message shows.
        shadowOf(p2p).setNextActionFailure(WifiP2pManager.BUSY)
        val run = offMain { manager.start(5_000) }
        // The manager's callbacks arrive on the main looper while start blocks on the worker, so
        // the loop keeps idling the looper until the future completes.
        while (!run.isDone) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(5)
        }
        val refused = runCatching { run.get() }.exceptionOrNull()!!.cause
        assertTrue(refused.toString(), refused is P2pCreateRejected && refused.code == WifiP2pManager.BUSY)
        assertEquals("Wi-Fi P2P createGroup failed: busy (code=2)", refused!!.message)
        val requested = manager.requestedName!!
        // The requested name is DIRECT-dp, then twelve hex digits, a dash, and four letters or
        // digits.
        assertTrue(requested, Regex("DIRECT-dp[0-9a-f]{12}-[A-Za-z0-9]{4}").matches(requested))
        // The same head unit asks for the same name next time.
        val again = WifiP2pGroupManager(app, P2pCreationRequest(P2pCreationMode.SYSTEM_DEFAULT, null)) {}
        shadowOf(p2p).setNextActionFailure(WifiP2pManager.ERROR)
        val second = offMain { again.start(5_000) }
        while (!second.isDone) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(5)
        }
        assertEquals(requested, again.requestedName)
        assertNotEquals(null, runCatching { second.get() }.exceptionOrNull())
    }

    private fun joined(wifi: WifiManager, security: Int, frequency: Int) {
        // Builds the connection info the shadow WifiManager reports: SSID CarNet, a fixed BSSID,
        // network id 3, and the given security type and frequency.
        val info = WifiInfo.Builder().setSsid("CarNet".toByteArray()).setBssid("a4:12:34:56:78:9a")
            .setNetworkId(3).setCurrentSecurityType(security).build()
        info.frequency = frequency
        shadowOf(wifi).setConnectionInfo(info)
    }

    /**
     * The future wraps the thrown exception in ExecutionException; its cause is cast, and any
     * other cause gives null.
     */
    private fun failure(manager: ExternalWifiManager): ExternalWifiException.Reason? =
        (runCatching { offMain { manager.start(1000) }.get() }.exceptionOrNull()?.cause as? ExternalWifiException)?.reason

    /**
     * Each call runs the work on a new single-thread executor, so blocking calls stay off the main
     * thread.
     */
    private fun <T> offMain(work: () -> T): Future<T> = Executors.newSingleThreadExecutor().submit(Callable { work() })
}
