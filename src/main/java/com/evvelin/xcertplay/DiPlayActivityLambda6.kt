/*
 * Runs one of several deferred UI steps on a DiPlayActivity, chosen by id. Ids 0 to 9 each pick a
 * step, and any other id opens projection. Several steps first check that the activity is neither
 * finishing nor destroyed, because they may run after it has started shutting down. Steps 4 and 9
 * call into the USB Bluetooth and legacy hotspot helpers, and step 9 hands its result back to the
 * UI thread.
 */
package com.evvelin.xcertplay

import android.graphics.Rect
import android.util.Log
import android.widget.Toast
import com.qipay.R
import com.evvelin.xcertplay.airplay.SteeringWheelKeys
import com.evvelin.xcertplay.compat.isDestroyedCompat
import com.evvelin.xcertplay.network.LegacySoftApManager
import com.evvelin.xcertplay.network.NetworkAdbPersistence
import com.evvelin.xcertplay.network.RootShell
import com.evvelin.xcertplay.usbbt.UsbBtSession

/** Deferred UI action on [activity]; [id] selects which one runs. */
class DiPlayActivityLambda6(@JvmField val activity: DiPlayActivity, @JvmField val id: Int) : Runnable {

    override fun run() {
        when (id) {
            0 -> {
                // Skips the connect when the activity is already finishing or destroyed by the
                // time this runs.
                if (!activity.isFinishing && !activity.isDestroyedCompat()) {
                    activity.connect(true, true)
                }
            }
            1 -> {
                // A blank or whitespace-only property value counts as unset, so nothing is
                // cleared.
                val port = NetworkAdbPersistence.systemProperty("persist.adb.tcp.port")
                    ?.trim()
                    ?.toString()
                    ?.takeIf { it.isNotEmpty() }
                // Only clear the persisted network ADB port when one is set.
                if (port != null) {
                    // The first argument tells the helper whether a root shell is available. The
                    // returned pair's first value names the path used and its second the outcome,
                    // and both are logged.
                    val with = NetworkAdbPersistence.viaSuThenAdb(
                        RootShell.available(),
                        AdbPortClearStep(14),
                        DiPlayActivityLambda46(activity, 18),
                        AdbPortClearStep(15)
                    )
                    Log.i("xcertplay-netadb", "network ADB persistence clear via " + with.first + ": " + with.second)
                }
            }
            2 -> {
                if (!activity.isFinishing && !activity.isDestroyedCompat()) {
                    activity.render()
                }
            }
            3 -> {
                // The shared pending flash is read and cleared first, so it is handled only once.
                val pending = SteeringWheelKeys.pendingFlash
                SteeringWheelKeys.pendingFlash = null
                if (pending != null) {
                    activity.wheelFlash = pending
                    if (activity.page != "settings") {
                        activity.go("settings")
                    }
                    if (activity.carLayout()) {
                        val wheelTabIndex = activity.wheelTabIndex()
                        // A negative wheel tab index means no wheel tab was found, so the first
                        // tab is shown instead.
                        activity.settingsTab = if (wheelTabIndex < 0) 0 else wheelTabIndex
                    }
                    activity.render()
                    val updated = pending.updated
                    // The numeric message is used only when at least one key was updated; zero or
                    // negative uses the "none" text.
                    Toast.makeText(
                        activity,
                        if (updated > 0) activity.getString(R.string.wheel5_done_n, updated)
                        else activity.getString(R.string.wheel5_done_none),
                        Toast.LENGTH_SHORT
                    ).show()
                    val wheelFlashRow = activity.wheelFlashRow
                    // When the row is absent, nothing is posted to it.
                    wheelFlashRow?.post(SettingsKitViewRunnable(wheelFlashRow, 3))
                    // The follow-up step for this flash runs 2500 ms later on the activity's
                    // handler.
                    activity.handler.postDelayed(DiPlayActivityLambda27(activity, 9, pending), 2500L)
                }
            }
            4 -> {
                if (!activity.isFinishing) {
                    // Unlike the other guards, only isFinishing is checked here.
                    UsbBtSession.maybeOffer(activity, UsbBtSession.dongle(activity))
                }
            }
            5 -> activity.connect(true, false)
            6 -> {
                try {
                    // Any failure to start the recorder is swallowed so this step never throws.
                    LogcatRecorder.start(activity)
                } catch (ignored: Throwable) {
                }
            }
            7 -> {
                val view = activity.stepsFocus
                // Asks the parents to bring the whole focused view on screen; true requests an
                // immediate scroll rather than a smooth one.
                view?.requestRectangleOnScreen(Rect(0, 0, view.width, view.height), true)
            }
            8 -> {
                if (!activity.isFinishing && !activity.isDestroyedCompat()) {
                    activity.choosePhone()
                }
            }
            9 -> {
                val applicationContext = activity.applicationContext
                // The hotspot switch is called with 20000L, and its result is passed to the UI
                // thread for step 6 of the other action class.
                val switchOn = LegacySoftApManager.switchOnSystemHotspot(applicationContext, 20000L)
                activity.runOnUiThread(DiPlayActivityLambda27(activity, 6, switchOn))
            }
            else -> {
                if (!activity.isFinishing && !activity.isDestroyedCompat()) {
                    activity.openProjection(true)
                }
            }
        }
    }
}
