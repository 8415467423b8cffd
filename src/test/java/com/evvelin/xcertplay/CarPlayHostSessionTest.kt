/*
 * Runs CarPlayHostActivity end to end with Robolectric. Wired runs use a USB iPhone device with
 * permission and a confirmed VPN prompt, and wireless runs use the hotspot settings stored in
 * preferences. The screen's controller thread posts its reports to the main looper, so the tests
 * wait by draining that looper under a limit in real time. Helpers open the screen, collect
 * visible texts, and open the video player with a working surface. Shared static state
 * (CarPlayBackgroundSession, HostLaunch, ConnectionProgress, WirelessLinkMemory, CarPlayVideo,
 * VideoInCar) is reset in setUp and tearDown. PlatformExtractor makes the shadow MediaExtractor
 * read several selected tracks in turn.
 */
package com.evvelin.xcertplay

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.SurfaceTexture
import android.hardware.usb.IUsbSerialReader
import android.hardware.usb.UsbDevice
import android.hardware.usb.UsbManager
import android.media.AudioManager
import android.media.MediaExtractor
import android.media.MediaFormat
import android.net.wifi.WifiManager
import android.net.wifi.p2p.WifiP2pManager
import android.os.Looper
import android.view.Surface
import android.view.SurfaceView
import android.view.View
import android.view.ViewGroup
import android.view.WindowInsets
import android.widget.TextView
import com.evvelin.xcertplay.airplay.AirPlaySession
import com.evvelin.xcertplay.airplay.VideoInCar
import com.evvelin.xcertplay.hud.BydOutputSettings
import com.evvelin.xcertplay.network.WirelessHotspotBackend
import com.evvelin.xcertplay.orchestration.CarPlayStatus
import com.evvelin.xcertplay.orchestration.SetupProblem
import com.evvelin.xcertplay.orchestration.WirelessHotspotMode
import com.evvelin.xcertplay.orchestration.WirelessLinkMemory
import com.evvelin.xcertplay.transport.Iap2WirelessSecurity
import com.qipay.R
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowAudioTrack
import org.robolectric.shadows.ShadowDisplayManager
import org.robolectric.shadows.ShadowMediaCodec
import org.robolectric.shadows.ShadowMediaExtractor
import org.robolectric.shadows.ShadowSurfaceView
import org.robolectric.shadows.ShadowVpnService
import org.robolectric.shadows.util.DataSource
import org.robolectric.util.ReflectionHelpers
import java.io.File
import java.nio.ByteBuffer
import java.time.Duration

/** The CarPlay screen runs a connection through CarPlayController against the iPhone stand-in. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w1024dp-h600dp-land-mdpi")
class CarPlayHostSessionTest {
    private val app = RuntimeEnvironment.getApplication()
    /**
     * The airplay preferences file; wireless_enabled in it decides whether each run goes the wired
     * or the wireless way.
     */
    private val prefs = app.getSharedPreferences("xcertplay_airplay", Context.MODE_PRIVATE)

    @Before
    fun setUp() {
        // The home page loads the accessory identity when the app starts.
        CarPlayAuth.ensure(app)
        // The cancel tap in the status row test sets this flag, so each test starts with it
        // cleared.
        HostLaunch.userStopped = false
        // Progress starts as a fresh wired state, so evidence gathered in an earlier test is not
        // counted in this one.
        ConnectionProgress.set(ConnectionProgress.State(wireless = false))
    }

    @After
    fun tearDown() {
        CarPlayBackgroundSession.stop {}
        // The looper is drained after the stop so the stopping run's last reports land before the
        // shared state below is cleared.
        idle()
        WirelessLinkMemory.overrideForThisConnection = null
        HostLaunch.userStopped = false
        CarPlayDeferredTask(0).run()
        // Clears the player activity and the parked-video permission that the video tests set.
        CarPlayVideo.activity = null
        VideoInCar.allowed = false
    }

    @Test
    fun wiredIphoneConnectsReportsProgressAndEndsWhenStopped() {
        // With wireless off the screen takes the wired path and looks for the USB device added on
        // the next line.
        prefs.edit().putBoolean("wireless_enabled", false).commit()
        // The true argument gives the app permission for the device, so no USB permission question
        // is left open.
        shadowOf(app.getSystemService(UsbManager::class.java)!!).addOrUpdateUsbDevice(iphone(), true)
        val host = open().get()
        grantVpn(host)
        // The tests take stream type 110 among the active screen streams as the picture running,
        // as the later "picture stopped" wait shows.
        awaitMain("session connected") { 110 in host.activeScreenStreamTypes }
        val session = host.activeAirPlaySession!!
        assertTrue(session.link.wired)
        // The session's picture width must match the display size the screen measured when it
        // opened.
        assertEquals(host.activeDisplaySize!!.width, session.width)
        assertTrue(CarPlayBackgroundSession.hasSession())
        assertTrue(ConnectionProgress.state.evidence.containsAll(setOf(ConnectionSteps.Ev.CONTROL_OPEN, ConnectionSteps.Ev.TRANSPORT)))
        // The picture is up: the waiting page no longer covers it.
        assertFalse(texts(host).contains(host.getString(R.string.starting)))

        var stopped = false
        // stop runs the given callback once stopping is done; the flag lets awaitMain wait for it.
        CarPlayBackgroundSession.stop { stopped = true }
        awaitMain("stopped") { stopped }
        assertTrue(session.closed.get())
        // Ending the background session also finishes the screen and leaves no session behind.
        assertTrue(host.isFinishing)
        assertFalse(CarPlayBackgroundSession.hasSession())
    }

    @Test
    fun carVolumeKeysSetTheMusicGainOfTheRunningSessionOnly() {
        // Sets the music stream's maximum index to 11, the scale the volume broadcasts below are
        // measured on.
        shadowOf(app.getSystemService(AudioManager::class.java)!!).setStreamMaxVolume(11)
        val keyVolume = app.getSharedPreferences("free_auto_key_volume", Context.MODE_PRIVATE)
        // Starts with no stored key volume, so last_stream can only come from this test's
        // broadcasts.
        keyVolume.edit().clear().commit()
        val session = wiredSession()
        volume(AudioManager.STREAM_MUSIC, 3)
        volume(AudioManager.STREAM_RING, 6)
        // Gains are rounded to three decimals so float noise does not fail the check. The ring
        // change adds no music gain, yet it is still stored as the last stream.
        assertEquals(listOf(1f, 0.1f), session.musicGains.map { Math.round(it * 1000) / 1000f })
        assertEquals(AudioManager.STREAM_RING, keyVolume.getInt("last_stream", -1))

        var stopped = false
        CarPlayBackgroundSession.stop { stopped = true }
        awaitMain("stopped") { stopped }
        // Waits until the thread named carplay-stack has ended, so the next volume change meets no
        // running session.
        awaitMain("run ended") { Thread.getAllStackTraces().keys.none { it.name == "carplay-stack" && it.isAlive } }
        volume(AudioManager.STREAM_MUSIC, 4)
        // With the run over, a music change no longer updates last_stream, which still reads ring.
        assertEquals(AudioManager.STREAM_RING, keyVolume.getInt("last_stream", -1))
        keyVolume.edit().clear().commit()
    }

    @Test
    fun iphoneVideoOpensThePlayerOnlyWhenParkedAndThePlayerTellsTheIphoneWhereItIs() {
        val session = wiredSession()
        // 1 shl 24 is 16,777,216 bytes, which at 64 bytes a frame is 262,144 frames. That is far
        // more than the test plays, so the player is still playing when its state is reported.
        val clip = clip(1 shl 24)
        session.requestPlay(clip, "item-1", 7L)
        idle()
        // VideoInCar.allowed is still false, so the same request starts no player.
        assertNull(startedPlayer())

        VideoInCar.allowed = true
        session.requestPlay(clip, "item-1", 7L)
        val player = openPlayer()
        assertEquals(player.get(), CarPlayVideo.activity)
        awaitMain("state reported") {
            // Each pass moves the main clock on by a second, so work the player schedules on the
            // looper gets to run.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
            session.commands.any { it["type"] == "playbackState" }
        }
        val report = session.commands.first { it["type"] == "playbackState" }
        assertEquals(7L, report["streamID"])
        @Suppress("UNCHECKED_CAST") val params = report["params"] as Map<String, Any>
        // The duration of 60.0 is the clip's 60,000,000 microseconds given in seconds.
        assertEquals(listOf(true, true, 60.0, "item-1"), listOf(params["prepared"], params["playing"], params["duration"], params["itemUUID"]))
        // The player is taken through to destroyed so it does not outlive the test.
        player.pause().stop().destroy()
    }

    @Test
    @Config(shadows = [PlatformExtractor::class])
    fun theEndOfTheVideoClosesThePlayer() {
        val session = wiredSession()
        VideoInCar.allowed = true
        session.requestPlay(clip(4096), "item-2", 8L)
        val player = openPlayer()
        awaitMain("player closed") { player.get().isFinishing }
        // Closing at the end also clears the shared url and stream id in CarPlayVideo.
        assertNull(CarPlayVideo.url)
        assertNull(CarPlayVideo.streamId)
        player.pause().stop().destroy()
    }

    @Test
    @Config(shadows = [PlatformExtractor::class])
    fun aClipWhoseSoundCannotPlayStillRunsToItsEnd() {
        // Every AudioTrack play call now throws IllegalStateException, so the sound track cannot
        // start; the video must still reach its end and close.
        ShadowAudioTrack.enableIllegalStateOnPlay(true)
        val session = wiredSession()
        VideoInCar.allowed = true
        session.requestPlay(clip(4096, audioBytes = 4096), "item-3", 9L)
        val player = openPlayer()
        awaitMain("player closed") { player.get().isFinishing }
        player.pause().stop().destroy()
    }

    @Test
    fun logLinesAreDroppedOnceOlderThanTheirAge() {
        prefs.edit().putBoolean("wireless_enabled", false).commit()
        val host = open().get()
        host.appendLog("an old line")
        // Running the expiry at once keeps a fresh line; the line goes only after LOG_MAX_AGE_MS
        // of looper time.
        host.expireOldLogLines.run()
        assertTrue(host.logLines.toString().contains("an old line"))
        // Moves the main looper's clock by exactly the maximum age; the line must be gone after
        // that.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(CarPlayHostActivity.LOG_MAX_AGE_MS))
        assertFalse(host.logLines.toString().contains("an old line"))
    }

    @Test
    fun noIphoneOnUsbShowsTheProblemAndTheRunEndsWithTheScreen() {
        prefs.edit().putBoolean("wireless_enabled", false).commit()
        val screen = open()
        val host = screen.get()
        grantVpn(host)
        // No USB device was added, so the run waits for an iPhone and waitingForIphoneSince
        // becomes nonzero.
        awaitMain("waiting for the iPhone") { host.waitingForIphoneSince != 0L }
        // The problem is not shown as soon as the waiting starts.
        assertEquals(null, host.setupProblem)
        // Fifteen seconds of looper time pass before the missing iPhone is shown as a problem.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(15))
        assertEquals(SetupProblem.NO_IPHONE_ON_USB, host.setupProblem)
        assertTrue(texts(host).any { it.startsWith(host.getString(R.string.setup_no_iphone_title)) })

        // Destroying the screen must end the run: the carplay-stack thread stops and
        // HostLaunch.live is cleared.
        screen.pause().stop().destroy()
        awaitMain("run ended") { Thread.getAllStackTraces().keys.none { it.name == "carplay-stack" && it.isAlive } }
        assertEquals(null, HostLaunch.live)
    }

    @Test
    fun wirelessLinkThatCannotStartIsRetriedThenStoppedAfterThreeCertainFailures() {
        // External Wi-Fi is chosen by hand and Wi-Fi is then switched off, so every start fails in
        // the same certain way and nothing switches to another mode.
        prefs.edit().putBoolean("wireless_enabled", true).putBoolean("wireless_hotspot_auto_select", false)
            .putString("wireless_hotspot_mode", "EXTERNAL_WIFI").commit()
        @Suppress("DEPRECATION") app.getSystemService(WifiManager::class.java)!!.setWifiEnabled(false)
        val host = open().get()
        awaitMain("first failure") { host.reconnectScheduled }
        assertEquals(1, host.wirelessCertainFailures)
        assertEquals(host.getString(R.string.error), host.hotspotStatus.status)
        assertTrue(texts(host).any { it.contains("Turn on Wi-Fi") })
        // It retries by itself, each time after a longer pause, until three in a row stop it.
        val end = System.currentTimeMillis() + 10_000
        // Real time bounds the loop at ten seconds while each pass moves the looper's clock half a
        // second, so the growing pauses pass quickly. The short sleep gives the controller thread
        // time to post.
        while (host.setupProblem == null) {
            check(System.currentTimeMillis() < end) { "no stop after three failures" }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500))
            Thread.sleep(5)
        }
        assertEquals(SetupProblem.WIRELESS_RETRIES_STOPPED, host.setupProblem)
        // Three failures in a row give two restarts: the first start fails, two retries follow,
        // and the third failure stops them.
        assertEquals(2, host.restartGeneration)
        assertFalse(host.reconnectScheduled)
    }

    @Test
    fun theSessionTakesTheCarsNameIconDriveSideAndParkedVideoAndTheScreenItsBars() {
        prefs.edit().putBoolean("wireless_enabled", false).putBoolean("right_hand_drive", true)
            .putBoolean("hide_top_bar", false).putBoolean("hide_bottom_bar", false).commit()
        // The name, icon and parked-video switch are stored before the screen opens, so the first
        // session's config takes them.
        AirPlayPersistence.saveOemLabel(app, "BMW")
        AirPlayPersistence.saveCustomAirPlayIcon(app, Bitmap.createBitmap(64, 64, Bitmap.Config.ARGB_8888))
        BydOutputSettings.setVideoWhileParked(app, true)
        shadowOf(app.getSystemService(UsbManager::class.java)!!).addOrUpdateUsbDevice(iphone(), true)
        val host = open().get()
        grantVpn(host)
        awaitMain("session connected") { 110 in host.activeScreenStreamTypes }
        val config = host.activeAirPlaySession!!.config!!
        assertEquals("BMW", config.oemLabel)
        // The icon reaches the session as the bytes of the PNG file that saveCustomAirPlayIcon
        // wrote.
        assertArrayEquals(File(app.filesDir, "airplay-icon.png").readBytes(), config.icons.single())
        assertTrue(config.rightHandDrive)
        assertTrue(config.videoInCar)
        val bars = WindowInsets.Type.statusBars() or WindowInsets.Type.navigationBars()
        // Both bar types must be among those the window asks to show, since hide_top_bar and
        // hide_bottom_bar are false.
        assertEquals(bars, host.window.insetsController!!.requestedVisibleTypes and bars)

        // A reset of the car identity gives the default name and no icon to the next session.
        File(app.filesDir, "airplay-icon.png").delete()
        // With the icon file deleted and an empty label saved, the next config must fall back to
        // the default label and no icons.
        AirPlayPersistence.saveOemLabel(app, "")
        host.restartCarPlay("car identity reset")
        // Waits for a config that is a different object from the first one, which shows a new
        // session was set up.
        awaitMain("next session") { host.activeAirPlaySession?.config?.let { it !== config } == true }
        val next = host.activeAirPlaySession!!.config!!
        assertEquals(AirPlayPersistence.defaultOemLabel(app), next.oemLabel)
        assertTrue(next.icons.isEmpty())
    }

    @Test
    fun clusterMapFollowsItsSwitchAndItsSurfaceGoesToTheClusterStream() {
        prefs.edit().putBoolean("wireless_enabled", false).putBoolean("cluster_map_enabled", true).commit()
        // An external display (type 2) is a presentation display.
        val clusterId = ShadowDisplayManager.addDisplay("w800dp-h400dp", 2)
        shadowOf(app.getSystemService(UsbManager::class.java)!!).addOrUpdateUsbDevice(iphone(), true)
        val host = open().get()
        grantVpn(host)
        awaitMain("session connected") { 110 in host.activeScreenStreamTypes }
        // The presentation the screen placed on the display added above.
        val shown = host.genericCluster!!
        assertEquals(clusterId, shown.display.displayId)
        val cluster = host.activeAirPlaySession!!.config!!.cluster!!
        // The cluster stream asks for the same pixel size that the presentation reports.
        assertEquals(shown.streamWidth to shown.streamHeight, cluster.widthPixels to cluster.heightPixels)
        // Giving the presentation a surface backed by a SurfaceTexture must pass it on to the
        // cluster sink's main picture.
        shown.onSurface.invoke(Surface(SurfaceTexture(0)))
        assertTrue(host.clusterSink!!.mainPicture.hasSurface)

        // Switched off, the reconnect takes the presentation down and asks for no cluster stream.
        prefs.edit().putBoolean("cluster_map_enabled", false).commit()
        val first = host.activeAirPlaySession
        host.restartCarPlay("cluster map")
        // A new session object with its config set shows the restart has finished before the
        // cluster checks.
        awaitMain("next session") { host.activeAirPlaySession.let { it != null && it !== first && it.config != null } }
        assertFalse(shown.isShowing)
        assertEquals(null, host.genericCluster)
        assertEquals(null, host.activeAirPlaySession!!.config!!.cluster)
        assertEquals(null, host.clusterSink)
    }

    @Test
    fun statusRowOffersTheWaitingScreensActionsAndEachReachesItsBranch() {
        prefs.edit().putBoolean("wireless_enabled", true).commit()
        shadowOf(app.getSystemService(UsbManager::class.java)!!).addOrUpdateUsbDevice(iphone(), true)
        // Before its first layout the screen has no display size and starts no run; the run's reports come from here.
        val host = Robolectric.buildActivity(CarPlayHostActivity::class.java).create().start().resume().get()
        // Reports are sent straight through CarPlayHostActivityLambda68 for the current
        // generation, since this screen has started no run of its own.
        fun report(status: CarPlayStatus) = CarPlayHostActivityLambda68(host, host.restartGeneration, 0).invoke(status)
        report(CarPlayStatus.WaitingForPairedIphone)
        report(CarPlayStatus.WaitingForIphoneWifi(null, false))
        // The iPhone has had the car's Wi-Fi details for 20 s and has not joined.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(20))
        // Exactly one status row is expected; views also searches hidden views.
        val row = views(host).filterIsInstance<ConnectionStatusRow>().single()
        fun tap(label: Int) {
            (0 until row.buttons.childCount).map { row.buttons.getChildAt(it) as TextView }
                .single { it.text == host.getString(label) }.performClick()
            idle()
        }
        val labels = (0 until row.buttons.childCount).map { (row.buttons.getChildAt(it) as TextView).text.toString() }
        // The row's buttons must appear in this order for the waiting-for-Wi-Fi state.
        assertEquals(listOf(R.string.row_all_steps, R.string.cancel, R.string.steps_group_wifi, R.string.wifi_direct,
            R.string.row_use_wired).map(host::getString), labels)

        // The all-steps button toggles the full step list: the hotspot step shows after the first
        // tap and is gone after the second.
        tap(R.string.row_all_steps)
        assertTrue(texts(host).any { it.contains(host.getString(R.string.step_wl_hotspot)) })
        tap(R.string.row_all_steps)
        assertFalse(texts(host).any { it.contains(host.getString(R.string.step_wl_hotspot)) })
        tap(R.string.steps_group_wifi)
        assertTrue(ConnectionProgress.state.wifiCardShown)
        // Wi-Fi Direct is set for this connection only, with no stored mode, and the run restarts
        // once.
        tap(R.string.wifi_direct)
        assertEquals(WirelessHotspotMode.WIFI_P2P, WirelessLinkMemory.overrideForThisConnection)
        assertEquals(1, host.restartGeneration)
        // Use wired turns wireless off in the stored preferences and restarts a second time.
        tap(R.string.row_use_wired)
        assertFalse(prefs.getBoolean("wireless_enabled", true))
        assertEquals(2, host.restartGeneration)
        // Cancel marks the stop as the person's own and opens the home page.
        tap(R.string.cancel)
        assertTrue(HostLaunch.userStopped)
        assertEquals(DiPlayActivity::class.java.name, shadowOf(host).nextStartedActivity.component!!.className)
        // A stuck attempt goes home instead.
        ConnectionProgress.set(ConnectionProgress.state.copy(phase = ConnectionProgress.Phase.STUCK))
        // The row is drawn again by hand, so that the stuck phase set just above shows its diplay
        // button.
        host.renderPanelRow()
        tap(R.string.diplay)
        assertEquals(DiPlayActivity::class.java.name, shadowOf(host).nextStartedActivity.component!!.className)
    }

    @Test
    fun wifiDirectHeldByAnotherGroupOffersTheResetWhichStartsAirplayServicesReset() {
        prefs.edit().putBoolean("wireless_enabled", true).putBoolean("wireless_hotspot_auto_select", false)
            .putString("wireless_hotspot_mode", "WIFI_P2P").commit()
        // Another app's group holds Wi-Fi Direct: the system refuses a new group as busy.
        shadowOf(app.getSystemService(WifiP2pManager::class.java)!!).setNextActionFailure(WifiP2pManager.BUSY)
        val host = open().get()
        // The reset button exists from the start and only becomes visible once the busy failure is
        // seen.
        val reset = views(host).filterIsInstance<TextView>().single { it.text == host.getString(R.string.reset_carplay_wi_fi) }
        awaitMain("reset offered") { reset.visibility == View.VISIBLE }
        reset.performClick()
        // Reads every service start recorded so far and looks for the reset action among them.
        assertTrue(generateSequence { shadowOf(app).nextStartedService }.any { it.action == AirplayService.ACTION_RESET_WIRELESS })
        // The reset also restarts the run once.
        assertEquals(1, host.restartGeneration)
    }

    @Test
    fun carHotspotLinkTellsTheIphoneTheSavedNameAndPassword() {
        prefs.edit().putBoolean("wireless_enabled", true).putBoolean("wireless_hotspot_auto_select", false)
            .putString("wireless_hotspot_mode", "MANUAL").putString("manual_hotspot_ssid", "Car AP")
            .putString("manual_hotspot_passphrase", "car-ap-pass").putString("manual_hotspot_security", "WPA2").commit()
        // The phone address stored in the diplay file is what the session's link reports as the
        // phone.
        app.getSharedPreferences("diplay", Context.MODE_PRIVATE).edit().putString("phone_address", "00:11:22:33:44:55").commit()
        val host = open().get()
        // Either outcome ends the wait, since whether the hotspot's address shows up depends on
        // the machine's network interfaces.
        awaitMain("session or failure") { host.activeAirPlaySession != null || host.reconnectScheduled }
        val session = host.activeAirPlaySession
        if (session == null) {
            // A machine without any IPv6 link-local interface never sees the hotspot's address.
            assertTrue(texts(host).any { it.contains("waiting for the car hotspot's IPv6 link-local address") })
        } else {
            assertEquals("00:11:22:33:44:55", session.link.phone)
            assertEquals(WirelessLinkMemory.Link("Car AP", "car-ap-pass", Iap2WirelessSecurity.WPA2, WirelessHotspotMode.MANUAL),
                WirelessLinkMemory.current)
            // The status row shows the saved network name and the system hotspot as its backend.
            assertEquals(listOf("Car AP", WirelessHotspotBackend.SYSTEM_HOTSPOT), listOf(host.hotspotStatus.ssid, host.hotspotStatus.backend))
        }
        CarPlayBackgroundSession.stop {}
        awaitMain("run ended") { Thread.getAllStackTraces().keys.none { it.name == "carplay-stack" && it.isAlive } }
    }

    @Test
    fun theIphoneEndingTheSessionLeavesTheHomePageNoLongerReadingRunning() {
        prefs.edit().putBoolean("wireless_enabled", false).commit()
        // Marks the first-run notice as acknowledged before the home page is built.
        app.getSharedPreferences("first_run_notice", 0).edit().putBoolean("acknowledged", true).commit()
        shadowOf(app.getSystemService(UsbManager::class.java)!!).addOrUpdateUsbDevice(iphone(), true)
        val host = open().get()
        grantVpn(host)
        awaitMain("session connected") { 110 in host.activeScreenStreamTypes }
        val home = Robolectric.buildActivity(DiPlayActivity::class.java).setup().get()
        idle()
        assertTrue(home.texts().contains(home.getString(R.string.carplay_control_running)))
        // The session is closed from the session's side, not through
        // CarPlayBackgroundSession.stop.
        host.activeAirPlaySession!!.close()
        awaitMain("picture stopped") { 110 !in host.activeScreenStreamTypes }
        // Gives the home page three seconds of looper time before its texts are read again.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3))
        assertFalse(home.texts().contains(home.getString(R.string.carplay_control_running)))
        assertFalse(home.texts().contains(home.getString(R.string.disconnect)))
    }

    /**
     * A USB device named iPhone from Apple Inc. at bus path 001/002; its serial reader gives the
     * same serial to any package.
     */
    private fun iphone(): UsbDevice = UsbDevice.Builder(
        "/dev/bus/usb/001/002", 0x05AC, 0x12A8, 0, 0, 0, "Apple Inc.", "iPhone", "1.0", arrayOf(), "serial",
        false, false, false, false, false,
    ).build(object : IUsbSerialReader.Stub() {
        override fun getSerial(packageName: String?) = "serial"
    })

    /**
     * Runs only the tasks already due on the main looper and does not move its clock, unlike
     * idleFor.
     */
    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /** Wired CarPlay runs through the iPhone stand-in. */
    private fun wiredSession(): AirPlaySession {
        // Follows the wired test's steps up to the picture running, then hands the caller the
        // running session.
        prefs.edit().putBoolean("wireless_enabled", false).commit()
        shadowOf(app.getSystemService(UsbManager::class.java)!!).addOrUpdateUsbDevice(iphone(), true)
        val host = open().get()
        grantVpn(host)
        awaitMain("session connected") { 110 in host.activeScreenStreamTypes }
        return host.activeAirPlaySession!!
    }

    /** A local one-minute H.264 .mp4 of [bytes] bytes, read 64 bytes a frame, with an AAC track of [audioBytes]; its path. */
    private fun clip(bytes: Int, audioBytes: Int = 0): String {
        // No file is written at this path; the shadow extractor serves the track registered under
        // it.
        val path = File(app.cacheDir, "clip.mp4").path
        ShadowMediaExtractor.addTrack(DataSource.toDataSource(path),
            MediaFormat.createVideoFormat(MediaFormat.MIMETYPE_VIDEO_AVC, 320, 240).apply { setLong(MediaFormat.KEY_DURATION, 60_000_000L) },
            ByteArray(bytes))
        // The decoder copies each 64-byte input to its output unchanged, so every sample gives one
        // frame.
        ShadowMediaCodec.addDecoder(MediaFormat.MIMETYPE_VIDEO_AVC, ShadowMediaCodec.CodecConfig(64, 64) { input, output -> output.put(input) })
        if (audioBytes > 0) {
            ShadowMediaExtractor.addTrack(DataSource.toDataSource(path),
                MediaFormat.createAudioFormat(MediaFormat.MIMETYPE_AUDIO_AAC, 44100, 2), ByteArray(audioBytes))
            ShadowMediaCodec.addDecoder(MediaFormat.MIMETYPE_AUDIO_AAC, ShadowMediaCodec.CodecConfig(64, 64) { input, output -> output.put(input) })
        }
        return path
    }

    /** The player the request opened, with its video surface created. */
    private fun openPlayer(): ActivityController<CarPlayVideoActivity> {
        idle()
        // The intent the request started is used to build the player, since Robolectric starts no
        // activity by itself.
        val player = Robolectric.buildActivity(CarPlayVideoActivity::class.java, startedPlayer()!!).setup()
        val view = (player.get().window.decorView as ViewGroup).let { findSurface(it) }!!
        val shadow = shadowOf(view)
        // The callbacks on the view's fake holder are kept. A holder returning a Surface backed by
        // a SurfaceTexture then replaces it, and each callback is told the surface was created.
        val callbacks = shadow.fakeSurfaceHolder.callbacks.toList()
        val holder = object : ShadowSurfaceView.FakeSurfaceHolder() {
            val valid = Surface(SurfaceTexture(0))
            override fun getSurface() = valid
        }
        ReflectionHelpers.setField(shadow, "fakeSurfaceHolder", holder)
        callbacks.forEach { it.surfaceCreated(holder) }
        return player
    }

    /**
     * Takes every started activity recorded so far and keeps the last player intent; the intents
     * before it are used up as well.
     */
    private fun startedPlayer(): Intent? = generateSequence { shadowOf(app).nextStartedActivity }
        .lastOrNull { it.component?.className == CarPlayVideoActivity::class.java.name }

    /**
     * Depth-first search that returns the first SurfaceView under the view, or null when there is
     * none.
     */
    private fun findSurface(view: View): SurfaceView? = when (view) {
        is SurfaceView -> view
        is ViewGroup -> (0 until view.childCount).firstNotNullOfOrNull { findSurface(view.getChildAt(it)) }
        else -> null
    }

    private fun volume(stream: Int, index: Int) {
        // Sends the platform's volume-changed broadcast by its action and extra names, then drains
        // the looper so receivers run.
        app.sendBroadcast(Intent("android.media.VOLUME_CHANGED_ACTION")
            .putExtra("android.media.EXTRA_VOLUME_STREAM_TYPE", stream)
            .putExtra("android.media.EXTRA_VOLUME_STREAM_VALUE", index))
        idle()
    }

    /** The person confirms the system's VPN dialog that a wired start asks for. */
    private fun grantVpn(host: CarPlayHostActivity) {
        // Takes the VPN consent request the screen started for a result. setPrepareResult(null)
        // makes later prepare calls report consent as already given, and the request is answered
        // with RESULT_OK.
        val asked = shadowOf(host).nextStartedActivityForResult
        ShadowVpnService.setPrepareResult(null)
        shadowOf(host).receiveResult(asked.intent, Activity.RESULT_OK, null)
        idle()
        assertTrue(host.vpnReady)
    }

    /** Starts the screen; it lays out and takes its display size after a short settle. */
    private fun open(): ActivityController<CarPlayHostActivity> =
        Robolectric.buildActivity(CarPlayHostActivity::class.java).setup().also {
            // One second of looper time lets the screen lay out and take its display size, which
            // the tests rely on being set.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
            assertTrue(it.get().activeDisplaySize != null)
        }

    /** Runs the main looper until [done]; the controller's thread posts its reports there. */
    private fun awaitMain(what: String, done: () -> Boolean) {
        // Ten seconds of real time bound the wait, since the controller thread runs outside the
        // looper and needs wall time.
        val end = System.currentTimeMillis() + 10_000
        while (true) {
            idle()
            if (done()) return
            check(System.currentTimeMillis() < end) { "timed out: $what" }
            // The short sleep gives the controller thread time between drains.
            Thread.sleep(5)
        }
    }

    /** Every view of the screen, shown or not. */
    private fun views(host: CarPlayHostActivity): List<View> {
        // Unlike texts, this keeps hidden views, so buttons not yet shown can still be found.
        val out = ArrayList<View>()
        fun add(view: View) {
            out.add(view)
            if (view is ViewGroup) for (i in 0 until view.childCount) add(view.getChildAt(i))
        }
        add(host.window.decorView)
        return out
    }

    private fun texts(host: CarPlayHostActivity): List<String> =
        ArrayList<String>().also { collect(host.window.decorView, it) }

    private fun collect(view: View, out: MutableList<String>) {
        // A hidden view and all its children are skipped, so only visible texts are checked.
        if (view.visibility != View.VISIBLE) return
        if (view is TextView) out.add(view.text.toString())
        if (view is ViewGroup) for (i in 0 until view.childCount) collect(view.getChildAt(i), out)
    }
}

/** MediaExtractor as the platform reads a file: the selected tracks' samples in turn, and no sample track after the last. */
@Implements(MediaExtractor::class)
class PlatformExtractor : ShadowMediaExtractor() {
    /**
     * Track indexes selected so far, kept in ascending order for the wrap-round in advance.
     */
    private val selected = sortedSetOf<Int>()

    /**
     * Whether a track still has bytes left, read from the shadow's private read positions and
     * sample data by field name.
     */
    private fun left(track: Int) = ReflectionHelpers.getField<IntArray>(this, "trackSampleReadPositions")[track] <
        ReflectionHelpers.getField<ByteArray>(ReflectionHelpers.getField<List<Any>>(this, "tracks")[track], "sampleData").size

    @Implementation
    override fun selectTrack(index: Int) {
        // The shadow keeps a single selected index, so only the first selection is passed on and
        // the others are kept here.
        if (selected.isEmpty()) super.selectTrack(index)
        selected += index
    }

    @Implementation
    override fun getSampleTrackIndex(): Int = super.getSampleTrackIndex().takeIf { left(it) } ?: -1

    @Implementation
    override fun advance(): Boolean {
        // A sample that was skipped unread is passed over too.
        super.readSampleData(ByteBuffer.allocate(64), 0)
        super.advance()
        val current = super.getSampleTrackIndex()
        // Picks the next selected track after the current one, wrapping round, that still has
        // bytes. With tracks 0 and 1 and current 0, track 1 is tried first, then 0. If none has
        // bytes left, advance returns false.
        val next = (selected.filter { it > current } + selected.filter { it <= current }).firstOrNull { left(it) } ?: return false
        // Points the shadow at the chosen track so its next read and index come from there.
        ReflectionHelpers.setField(this, "selectedTrackIndex", next)
        return true
    }
}
