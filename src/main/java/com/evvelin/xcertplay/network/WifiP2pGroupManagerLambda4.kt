/*
 * Runs one of two deferred actions, chosen by classId, on four untyped captured values. With 0 it
 * saves a confirmed Wi-Fi P2P group setting; with any other value it settles a Bluetooth connect
 * attempt on the external Bluetooth settings page. Each branch casts the values to the types it
 * needs, so values that do not fit the chosen branch throw ClassCastException.
 */
package com.evvelin.xcertplay.network

import android.content.Context
import android.content.SharedPreferences
import com.qipay.R
import com.evvelin.xcertplay.SettingsKit
import com.evvelin.xcertplay.ExternalBluetoothSettingsPage
import com.evvelin.xcertplay.usbbt.BdAddr
import java.util.UUID
import kotlin.jvm.internal.Ref

class WifiP2pGroupManagerLambda4(val first: Any?, val second: Any?, val third: Any?, val fourth: Any?, val classId: Int) :
    Function0<Any?> {

    override fun invoke(): Any? = when (classId) {
        0 -> saveConfirmed(first as WifiP2pGroupManager, second as P2pCreationRequest, third as WirelessHotspotInfo, fourth as Int?)

        else -> settleConnect(first as Ref.BooleanRef, second as Context, third as String?, fourth as BdAddr)
    }

    companion object {
        /** Stores the confirmed group configuration, tagged with a fresh UUID. */
        private fun saveConfirmed(manager: WifiP2pGroupManager, request: P2pCreationRequest, info: WirelessHotspotInfo, extra: Int?): Boolean {
            val memory = manager.configurationMemory
            // Throws IllegalArgumentException when the group reported no frequency, before
            // anything is written.
            val frequency = requireNotNull(info.frequencyMHz).toInt()
            // Example: a SYSTEM_DEFAULT request with no frequency, a group on 5180 MHz and a null
            // extra give "system|0|5180|0|" followed by a random UUID.
            val line =
                    (if (request.mode == P2pCreationMode.SYSTEM_DEFAULT) "system" else "frequency"
                            ) + "|" + (request.frequencyMHz?.toString()
                            ?: "0") + "|" + frequency + "|" + (extra ?: 0) + "|" +
                            UUID.randomUUID()
            val prefs: SharedPreferences = memory.prefs
            var committed: Boolean
            synchronized(prefs) {
                // The result of commit() is returned, so callers learn whether the line was
                // stored.
                committed = memory.prefs.edit().putString("confirmed", line).commit()
            }
            return committed
        }

        /** Settle the connecting row: clear busy, report the result, and
         *  force the screen to redraw so the title text changes right away. */
        private fun settleConnect(connected: Ref.BooleanRef, context: Context, code: String?, addr: BdAddr): Any? {
            // Busy is cleared first, whatever the outcome.
            ExternalBluetoothSettingsPage.busy = null
            // On success a toast is shown only when the page currently holds a kit.
            if (connected.element) {
                val shown = ExternalBluetoothSettingsPage.shown
                val kit: SettingsKit?
                if (shown != null) {
                    kit = shown.get()
                } else {
                    kit = null
                }

                if (kit != null) {
                    kit.activity.toast(context.getString(R.string.bt273_connected))
                }
            } else if (code != "BT-06-SELFTEST" && code != "BT-07-KERNEL") {
                (ExternalBluetoothSettingsPage.failed)[addr] = code ?: "BT-04-NOREPLY"
            } else {
                // The self-test and kernel codes go to noteStart. Any other failure is recorded
                // per address, with "BT-04-NOREPLY" when the code is null.
                ExternalBluetoothSettingsPage.noteStart(R.string.bt273_fail_connect, code)
            }

            // Runs after every branch, so the cleared busy state and the result both appear.
            ExternalBluetoothSettingsPage.redraw()
            return Unit
        }
    }
}
