/*
 * Sends CarPlayStatus reports to a live CarPlayHostActivity with wireless switched off. The
 * reports go through CarPlayHostActivityLambda68, built with a chosen generation, and the test
 * watches the screen's problem, reconnect and restart fields. A report carrying a generation other
 * than the current one changes nothing. A USB permission failure shows its problem and schedules a
 * reconnect, and a device that later has permission ends that with a restart. Six losses without a
 * fixable cause leave the retrying stopped, and a RunningControl report lifts the stop and resets
 * the attempt count.
 */
package com.evvelin.xcertplay

import android.content.Context
import android.hardware.usb.IUsbSerialReader
import android.hardware.usb.UsbDevice
import android.hardware.usb.UsbManager
import android.os.Looper
import com.evvelin.xcertplay.orchestration.CarPlayStatus
import com.evvelin.xcertplay.orchestration.SetupProblem
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import java.time.Duration

/** How the CarPlay screen reacts to the statuses of a wired run. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w1024dp-h600dp-land-mdpi")
class CarPlayHostRulesTest {
    private val app = RuntimeEnvironment.getApplication()

    @After
    fun tearDown() {
        // Stops any run the screen started, so its background session does not carry into the next
        // test.
        CarPlayBackgroundSession.stop {}
    }

    @Test
    fun wiredFailuresShowTheirProblemRetryWithinTheCapAndLateUsbAccessRestarts() {
        app.getSharedPreferences("xcertplay_airplay", Context.MODE_PRIVATE).edit().putBoolean("wireless_enabled", false).commit()
        val host = Robolectric.buildActivity(CarPlayHostActivity::class.java).setup().get()
        val looper = shadowOf(Looper.getMainLooper())
        // One second of looper time lets the screen lay out before any report is sent.
        looper.idleFor(Duration.ofSeconds(1))
        fun report(status: CarPlayStatus, generation: Int = host.restartGeneration) =
            CarPlayHostActivityLambda68(host, generation, 0).invoke(status)

        // A report of an older run changes nothing.
        report(CarPlayStatus.Failed("no iPhone on USB"), host.restartGeneration + 1)
        // A generation one past the current one is not the running run, so the failure is ignored
        // and no problem shows.
        assertEquals(null, host.setupProblem)
        report(CarPlayStatus.Failed("no USB permission for /dev/bus/usb/001/002"))
        assertEquals(SetupProblem.USB_PERMISSION_UNANSWERED, host.setupProblem)
        assertTrue(host.reconnectScheduled)
        // The person allows the access late: the screen notices within a second and starts again.
        val iphone = UsbDevice.Builder("/dev/bus/usb/001/002", 0x05AC, 0x12A8, 0, 0, 0, "Apple Inc.", "iPhone", "1.0",
            arrayOf(), "serial", false, false, false, false, false)
            .build(object : IUsbSerialReader.Stub() { override fun getSerial(packageName: String?) = "serial" })
        shadowOf(app.getSystemService(UsbManager::class.java)!!).addOrUpdateUsbDevice(iphone, true)
        // Just over a second of looper time is enough for the screen's check of USB access to see
        // the newly permitted device.
        looper.idleFor(Duration.ofMillis(1100))
        assertEquals(null, host.setupProblem)
        assertEquals(1, host.restartGeneration)
        // The reconnect of the older run is dropped.
        looper.idleFor(Duration.ofSeconds(10))
        assertEquals(1, host.restartGeneration)

        // Losses without a cause the person can fix reconnect after growing pauses, five times.
        for (loss in 1..6) {
            report(CarPlayStatus.Failed("iAP2 link to the iPhone closed"))
            assertEquals(null, host.setupProblem)
            // Twelve seconds after each loss lets the growing pause end and the reconnect run
            // before the next loss is reported.
            looper.idleFor(Duration.ofSeconds(12))
        }
        // Starting from generation 1, five reconnects give 6. The sixth loss hits the cap instead
        // of scheduling another.
        assertEquals(6, host.restartGeneration)
        assertTrue(host.wiredRetryStopped)
        assertFalse(host.reconnectScheduled)
        // Running again lifts the cap.
        report(CarPlayStatus.RunningControl)
        assertFalse(host.wiredRetryStopped)
        assertEquals(0, host.reconnectAttempts)
    }
}
