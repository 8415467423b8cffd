/*
 * Tests broadcast-driven behaviour by sending intents through the application context and idling
 * the main looper so the registered receivers run. The KeyVolumeFollower tests gather each gain
 * the follower reports into a list, then check which volume broadcasts produce a gain and what its
 * value is. The USB test places a device in the shadow UsbManager and replaces UsbBtSession's
 * static callbacks with recorders, setting them back to null at the end. The last test calls a
 * MiscReceiver directly with a WheelKeysActivity and reads the log to see which old level it
 * reports.
 */
package com.evvelin.xcertplay

import android.content.Context
import android.content.Intent
import android.hardware.usb.UsbDevice
import android.hardware.usb.UsbManager
import android.media.AudioManager
import android.os.Looper
import com.evvelin.xcertplay.media.KeyVolumeFollower
import com.evvelin.xcertplay.usbbt.UsbBtSession
import com.evvelin.xcertplay.usbbt.UsbBtSettings
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog
import org.robolectric.util.ReflectionHelpers

/** The volume, USB permission and power broadcasts, sent to the receivers their owners register. */
@RunWith(RobolectricTestRunner::class)
class MiscReceiverTest {
    private val app: Context = RuntimeEnvironment.getApplication()
    private val audio = app.getSystemService(AudioManager::class.java)!!

    /**
     * Uses the raw action and extra strings; a sent broadcast is delivered only once the main
     * looper is idled, so the helper idles before returning.
     */
    private fun volume(stream: Int, index: Int) {
        app.sendBroadcast(Intent("android.media.VOLUME_CHANGED_ACTION")
            .putExtra("android.media.EXTRA_VOLUME_STREAM_TYPE", stream)
            .putExtra("android.media.EXTRA_VOLUME_STREAM_VALUE", index))
        shadowOf(Looper.getMainLooper()).idle()
    }

    @Test
    fun carVolumeKeysSetTheCarPlayMusicGain() {
        val gains = mutableListOf<Float>()
        val follower = KeyVolumeFollower(app) { gains += it }
        follower.start()
        // Index 3 on the music stream still gives a full gain of 1, so music is expected not to be
        // scaled by its index.
        volume(AudioManager.STREAM_MUSIC, 3)
        assertEquals(listOf(1f), gains)
        // The follower records the stream of the last change in its own preference file.
        assertEquals(AudioManager.STREAM_MUSIC, app.getSharedPreferences("free_auto_key_volume", Context.MODE_PRIVATE).getInt("last_stream", -1))
        follower.stop()
        // After stop the follower no longer reacts, so this change adds no gain.
        volume(AudioManager.STREAM_MUSIC, 4)
        assertEquals(1, gains.size)
    }

    @Test
    fun otherStreamsFollowA40dBCurveOnlyInNormalMode() {
        val gains = mutableListOf<Float>()
        val follower = KeyVolumeFollower(app) { gains += it }
        follower.start()
        // With a maximum index of 11, index 6 is expected to give about 0.1, while 0 and 11 give
        // the ends of the range, 0 and 1.
        shadowOf(audio).setStreamMaxVolume(11)
        volume(AudioManager.STREAM_RING, 6)
        volume(AudioManager.STREAM_RING, 0)
        volume(AudioManager.STREAM_RING, 11)
        // Rounds each gain to three decimals before comparing, so small float differences do not
        // fail the check.
        assertEquals(listOf(0.1f, 0f, 1f), gains.map { Math.round(it * 1000) / 1000f })
        gains.clear()
        // System and DTMF changes, a negative index, and a ring change during a call must all
        // produce no gain.
        volume(AudioManager.STREAM_SYSTEM, 6)
        volume(AudioManager.STREAM_DTMF, 6)
        volume(AudioManager.STREAM_RING, -1)
        audio.mode = AudioManager.MODE_IN_CALL
        volume(AudioManager.STREAM_RING, 6)
        assertTrue(gains.toString(), gains.isEmpty())
        // Music still gives 1 during a call, so only the other streams depend on the audio mode.
        volume(AudioManager.STREAM_MUSIC, 6)
        assertEquals(listOf(1f), gains)
        follower.stop()
        audio.mode = AudioManager.MODE_NORMAL
    }

    @Test
    fun usbPermissionAnswerStartsTheBluetoothReceiverAndPowerOffReleasesIt() {
        // Builds a UsbDevice by reflection and sets its private name and class fields.
        val dongle = ReflectionHelpers.callConstructor(UsbDevice::class.java)
        ReflectionHelpers.setField(dongle, "mName", "/dev/bus/usb/001/002")
        ReflectionHelpers.setField(dongle, "mClass", 0xE0)
        val usb = shadowOf(app.getSystemService(UsbManager::class.java))
        // The device is first listed without permission, so the denied answer matches the
        // manager's state.
        usb.addOrUpdateUsbDevice(dongle, false)
        UsbBtSettings.setEnabled(app, false)
        val answers = mutableListOf<Boolean>()
        // Records every permission answer; this and defaultOffer are reset to null at the end
        // because they are static.
        UsbBtSession.permissionResult = { answers += it }
        UsbBtSession.requestPermission(app, dongle)

        fun answer(granted: Boolean) {
            app.sendBroadcast(Intent(UsbBtSession.ACTION_USB_PERMISSION).setPackage(app.packageName)
                .putExtra(UsbManager.EXTRA_PERMISSION_GRANTED, granted))
            shadowOf(Looper.getMainLooper()).idle()
        }
        // A denial must be reported and leave the USB Bluetooth setting off.
        answer(false)
        assertEquals(listOf(false), answers)
        assertFalse(UsbBtSettings.enabled(app))

        // The receiver's start ends by offering it as the default on the main thread.
        var started = false
        UsbBtSession.defaultOffer = { started = true }
        // Permission is granted in the shadow manager before the positive answer is sent.
        usb.addOrUpdateUsbDevice(dongle, true)
        answer(true)
        assertEquals(listOf(false, true), answers)
        assertTrue(UsbBtSettings.enabled(app))
        // Gives the start up to 400 rounds of 5 ms each, about two seconds, to reach defaultOffer,
        // idling the main looper each round so its posted work runs.
        for (i in 0 until 400) {
            shadowOf(Looper.getMainLooper()).idle()
            if (started) break
            Thread.sleep(5)
        }
        assertTrue(UsbBtSession.isRunning())

        // The shutdown broadcast must stop the running session.
        app.sendBroadcast(Intent(Intent.ACTION_SHUTDOWN))
        shadowOf(Looper.getMainLooper()).idle()
        assertFalse(UsbBtSession.isRunning())
        UsbBtSession.permissionResult = null
        UsbBtSession.defaultOffer = null
    }

    @Test
    fun wheelPageVolumeReceiverFallsBackToItsSnapshotForTheOldLevel() {
        val page = Robolectric.buildActivity(WheelKeysActivity::class.java).setup().get()
        // Eleven streams, each at level 5, form the page's record of earlier levels.
        page.snapshot = IntArray(11) { 5 }
        // Calling onReceive directly needs no registration and no looper.
        val receiver = MiscReceiver(1, page)
        fun change(stream: Int, index: Int) = receiver.onReceive(app, Intent("android.media.VOLUME_CHANGED_ACTION")
            .putExtra("android.media.EXTRA_VOLUME_STREAM_TYPE", stream)
            .putExtra("android.media.EXTRA_VOLUME_STREAM_VALUE", index))
        ShadowLog.clear()
        // The repeated change to 7 must not be logged a second time, since the snapshot already
        // holds 7; that gives two log lines in all.
        change(3, 7)
        change(3, 7)
        // Stream 20 lies outside the 11-entry snapshot, so the old level is logged as -1 and the
        // array is not grown.
        change(20, 4)
        val seen = ShadowLog.getLogsForTag("DiPlayWheel").map { it.msg }.filter { it.contains("(broadcast)") }
        assertEquals(2, seen.size)
        assertTrue(seen[0], seen[0].endsWith("stream=3 5->7"))
        assertTrue(seen[1], seen[1].endsWith("stream=20 -1->4"))
        assertEquals(7, page.snapshot[3])
        assertEquals(11, page.snapshot.size)
    }
}
