/*
 * Serves as a one-argument callback whose argument and untyped target and extra are cast by
 * classId. Id 0 handles a USB takeover outcome, id 1 forwards a transport error to the VPN
 * service, id 2 calls setWifiP2pChannels through reflection, and any other id appends an adb
 * access entry to a string list. Every branch returns Unit except the reflection branch, which
 * returns whether the call was made.
 */
package com.evvelin.xcertplay

import android.net.wifi.p2p.WifiP2pManager
import android.widget.Toast
import com.qipay.R
import com.evvelin.xcertplay.adb.LocalAdb
import com.evvelin.xcertplay.airplay.AirPlaySessionListener
import com.evvelin.xcertplay.network.CarPlayVpnService
import com.evvelin.xcertplay.orchestration.SetupProblem
import java.util.Locale
import kotlin.jvm.internal.Ref

class CarPlayHostLambda97(
    val target: Any?,
    val number: Int,
    val extra: Any?,
    val classId: Int
) : Function1<Any?, Any?> {

    /**
     * This builds the reflection variant, with the manager as target, the channel as extra and
     * number as the second int argument.
     */
    constructor(manager: WifiP2pManager, channel: WifiP2pManager.Channel, number: Int) : this(manager, number, channel, 2)

    override fun invoke(p1: Any?): Any? {
        if (this.classId == 0) {
            val activity = this.target as CarPlayHostActivity
            val reason = this.extra as String
            val outcome = p1 as WiredUsbTakeover.Outcome
            val detail = outcome.detail
            // Front-holding state is cleared before the generation check, so a stale result still
            // releases the dialog hold.
            activity.holdingFrontForDialog = false
            activity.holdUntil = 0L
            // A result from an older restart generation, or one arriving during shutdown, changes
            // nothing else.
            if (this.number != activity.restartGeneration || activity.shuttingDown.get()) {
            } else {
                activity.appendLog("usb takeover (#282) result: $detail")
                // Stopped restarts CarPlay with the problem cleared. Declined and Failed reconnect
                // with USB_HELD_BY_APP. Any other outcome reconnects with no problem set.
                if (outcome is WiredUsbTakeover.Outcome.Stopped) {
                    Toast.makeText(activity, R.string.usb_takeover_done, Toast.LENGTH_SHORT).show()
                    activity.wiredRetryStopped = false
                    activity.clearProblem()
                    activity.restartCarPlay("Reconnecting: the app holding the iPhone's USB (${outcome.packageName}) was stopped")
                } else if (outcome is WiredUsbTakeover.Outcome.Declined || outcome is WiredUsbTakeover.Outcome.Failed) {
                    activity.reconnectAfterLoss(
                        reason,
                        SetupProblem.USB_HELD_BY_APP,
                        "The iPhone's USB device is held by another app (USB_HELD): $detail\n$reason"
                    )
                } else {
                    activity.reconnectAfterLoss(
                        reason,
                        null,
                        "$detail\n$reason"
                    )
                }
            }
            return Unit
        } else if (this.classId == 1) {
            val error = p1 as Throwable
            (this.target as CarPlayVpnService).onTransportError(
                this.number,
                this.extra as AirPlaySessionListener,
                error
            )
            return Unit
        } else if (this.classId == 2) {
            val actionListener = p1 as WifiP2pManager.ActionListener
            // If the method cannot be found on this platform, the callback returns false without
            // calling anything.
            val setChannels = runCatching {
                WifiP2pManager::class.java.getMethod(
                    "setWifiP2pChannels",
                    *arrayOf(
                        WifiP2pManager.Channel::class.java,
                        Int::class.javaPrimitiveType,
                        Int::class.javaPrimitiveType,
                        WifiP2pManager.ActionListener::class.java
                    )
                )
            }.getOrNull() ?: return false

            // Passes 0 as the first int and number as the second, with the caller's listener.
            setChannels.invoke(
                this.target as WifiP2pManager,
                this.extra as WifiP2pManager.Channel,
                0,
                this.number,
                actionListener
            )
            return true
        } else {
            val access = p1 as LocalAdb.Access
            val keyOffered = this.extra as Ref.BooleanRef

            // Example: number 3, an Access named ABC and a key offered give "adb:3=abc(key
            // offered)". With no key, the suffix is left out.
            @Suppress("UNCHECKED_CAST")
            (this.target as ArrayList<String>).add("adb:${this.number}=${access.name.lowercase(Locale.ROOT)}${
                if (keyOffered.element) "(key offered)" else ""
            }")
            return Unit
        }
    }
}
