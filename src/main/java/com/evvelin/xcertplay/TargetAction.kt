/*
 * Bundles many unrelated small actions into one zero-argument function object, with classId
 * picking the action and target cast to the type that action needs. A target of the wrong type for
 * the chosen classId fails with ClassCastException at the cast. Most branches only cause a side
 * effect and return Unit or null. Branches 7, 14 and 15 and the fallback return a computed value:
 * a hotspot status string, a group name, a Boolean, or a remote MTU. Branch 13 writes shared
 * fields on BydHudBridge, runs two binder transactions in a fixed order, and then pushes the
 * current state.
 */
package com.evvelin.xcertplay

import android.app.Activity
import android.app.AlertDialog
import android.app.Dialog
import android.net.wifi.WifiConfiguration
import android.net.wifi.WifiManager
import android.os.Handler
import android.os.IBinder
import android.os.Parcel
import android.provider.Settings
import android.util.Log
import android.widget.ListView
import android.widget.Toast
import androidx.activity.ComponentActivity

import com.qipay.R
import com.evvelin.xcertplay.airplay.AirPlaySession
import com.evvelin.xcertplay.hud.BydHudBridge
import com.evvelin.xcertplay.network.CarPlayVpnService
import com.evvelin.xcertplay.network.HexByteFormat
import com.evvelin.xcertplay.network.WifiP2pGroupManager
import com.evvelin.xcertplay.usbbt.BdAddr
import com.evvelin.xcertplay.usbbt.HciCommands
import com.evvelin.xcertplay.usbbt.L2capLayer
import com.evvelin.xcertplay.usbbt.UsbBtSession

import java.security.MessageDigest
import java.util.UUID

/**
 * Shared function object; [classId] selects which action runs on the captured [target].
 */
class TargetAction(val classId: Int, val target: Any?) : () -> Any? {

    /**
     * Any classId outside 0..15, negatives included, reaches the else branch, which returns the
     * target channel's remoteMtu.
     */
    override fun invoke(): Any? {
        return when (classId) {
            0 -> {
                (target as ComponentActivity).reportFullyDrawn()
                null
            }
            1 -> {
                val dialog = target as AlertDialog
                dialog.show()
                Appearance.followAppDirection(dialog)
                Unit
            }
            2 -> {
                (target as CarPlayVideoActivity).finish()
                Unit
            }
            // Ids 3 and 5 behave the same: they run the wrapped function and discard its result.
            3, 5 -> {
                (target as Function0<*>).invoke()
                Unit
            }
            4 -> {
                (target as AudioChannelPreview).close()
                Unit
            }
            6 -> {
                val context = target as DiPlaySessionService
                // The task is posted to the service's main looper, so it runs later on the main
                // thread rather than inside this call.
                Handler(context.mainLooper).post(CarPlayDeferredTask(8, false))
                Unit
            }
            7 -> {
                // A null target is allowed here and yields the string "no WifiManager" instead of
                // an exception.
                val wm = target as WifiManager?
                if (wm == null) {
                    "no WifiManager"
                } else {
                    // Hotspot state and configuration are only reachable through hidden APIs.
                    val apState = runCatching {
                        // Each reflective step sits in its own runCatching, so a lookup that fails
                        // only turns its own value into null, which the status string then prints
                        // as "null".
                        WifiManager::class.java.getMethod("getWifiApState").invoke(wm)
                    }.getOrNull()
                    val wifiConfiguration = runCatching {
                        WifiManager::class.java.getMethod("getWifiApConfiguration").invoke(wm) as? WifiConfiguration
                    }.getOrNull()
                    val apBand = runCatching {
                        // If wifiConfiguration is null, reading an instance field with
                        // getInt(null) throws, and runCatching turns that into a null apBand
                        // (apChannel behaves the same).
                        WifiConfiguration::class.java.getField("apBand").getInt(wifiConfiguration)
                    }.getOrNull()
                    val apChannel = runCatching {
                        WifiConfiguration::class.java.getField("apChannel").getInt(wifiConfiguration)
                    }.getOrNull()
                    // Only the SSID's length is reported, never the SSID itself; it is "unknown"
                    // when the configuration or its SSID is null.
                    val length: Any = wifiConfiguration?.SSID?.length ?: "unknown"
                    // Stays "unknown" when there is no configuration or no key; otherwise it is
                    // true for a non-empty key and false for an empty one.
                    var secured: Any = "unknown"
                    if (wifiConfiguration != null) {
                        val preSharedKey = wifiConfiguration.preSharedKey
                        if (preSharedKey != null) {
                            secured = preSharedKey.length > 0
                        }
                    }
                    "apState=" + apState + " (13=on 11=off 14=failed) nameLength=" + length +
                        " secured=" + secured + " apBand=" + apBand + " apChannel=" + apChannel
                }
            }
            8 -> {
                (target as Dialog).dismiss()
                Unit
            }
            9 -> {
                (target as ListView).setSelection(0)
                Unit
            }
            10 -> {
                // The connections map is read while holding the host's lock. The first handle
                // whose address equals addr gets a disconnect command, and if nothing matches, no
                // command is sent.
                val addr = target as BdAddr
                val driver = UsbBtSession.driver
                if (driver != null) {
                    val host = driver.host
                    if (host != null) {
                        synchronized(host) {
                            host.connections.entries.firstOrNull { it.value == addr }?.key?.let { handle ->
                                host.enqueueCommand(HciCommands.disconnect(handle))
                            }
                        }
                    }
                }
                Unit
            }
            11 -> {
                val activity = target as Activity
                // The pairing prompt is closed with false before the refusal toast is shown.
                UsbBtPairingPrompt.close(false)
                Toast.makeText(activity, activity.getString(R.string.bt273_pair_refused), Toast.LENGTH_SHORT).show()
                Unit
            }
            12 -> {
                (target as AirPlaySession).heartbeat.beat(false)
                Unit
            }
            13 -> {
                // The binder and the binding flag are stored before any transaction. The binder is
                // then read back from the bridge, here and again before transaction 4.
                BydHudBridge.binder = target as IBinder
                BydHudBridge.binding = true
                val binder = BydHudBridge.binder
                var startResult = -1
                // Transaction 1 registers the callback binder.
                val callbackResult = if (binder == null) {
                    -1
                } else {
                    // Both parcels come from the pool and are recycled in finally, whether the
                    // transaction succeeds or fails.
                    val data = Parcel.obtain()
                    val reply = Parcel.obtain()
                    try {
                        data.writeInterfaceToken("ts.car.someip.sdk.ISomeIpServerInterface")
                        data.writeStrongBinder(BydHudBridge.callback)
                        // A false return from transact is turned into an exception, so it is
                        // logged the same way as a remote error and callbackResult becomes -1.
                        if (!binder.transact(1, data, reply, 0)) {
                            throw IllegalStateException("Unsupported transaction 1")
                        }
                        reply.readException()
                        0
                    } catch (t: Throwable) {
                        Log.w("DiPlay-BYD-HUD", "SOME/IP transaction 1 failed", t)
                        -1
                    } finally {
                        reply.recycle()
                        data.recycle()
                    }
                }
                // Transaction 4 starts the service and reports its result.
                if (callbackResult == 0) {
                    // Transaction 4 runs only after transaction 1 has succeeded. In every other
                    // case, including when it throws, startResult keeps its initial value of -1.
                    val currentBinder = BydHudBridge.binder
                    if (currentBinder != null) {
                        val data = Parcel.obtain()
                        val reply = Parcel.obtain()
                        try {
                            data.writeInterfaceToken("ts.car.someip.sdk.ISomeIpServerInterface")
                            data.writeLong(3097367205183488L)
                            if (!currentBinder.transact(4, data, reply, 0)) {
                                throw IllegalStateException("Unsupported transaction 4")
                            }
                            reply.readException()
                            startResult = reply.readInt()
                        } catch (t: Throwable) {
                            Log.w("DiPlay-BYD-HUD", "SOME/IP transaction 4 failed", t)
                        } finally {
                            reply.recycle()
                            data.recycle()
                        }
                    }
                }
                // Either 0 or 13 from the service counts as started. The default of -1 from a
                // skipped or failed transaction gives false.
                val started = startResult == 0 || startResult == 13
                BydHudBridge.started = started
                Log.i(
                    "DiPlay-BYD-HUD",
                    "SOME/IP connected, callback=" + callbackResult + " startResult=" + startResult + " started=" + started
                )
                // showing is reset and the current state is sent whether or not the start
                // succeeded.
                BydHudBridge.showing = false
                BydHudBridge.sendCurrentLocked()
                Unit
            }
            14 -> {
                val wifiP2pGroupManager = target as WifiP2pGroupManager
                val ownership = wifiP2pGroupManager.ownership
                val appContext = wifiP2pGroupManager.appContext
                // The identifier is android_id when it can be read and is not blank. Otherwise it
                // is the stored fallback_id, or else a new random UUID saved with a synchronous
                // commit. check throws IllegalStateException if that commit fails. Because the
                // fallback is saved, later calls on the same device get the same identifier.
                val androidId = runCatching {
                    Settings.Secure.getString(appContext.contentResolver, "android_id")
                }.getOrNull()?.takeUnless { it.isBlank() }
                    ?: ownership.getString("fallback_id", null)
                    ?: UUID.randomUUID().toString().also {
                        check(ownership.edit().putString("fallback_id", it).commit())
                    }
                val packageName = appContext.packageName
                val messageDigest = MessageDigest.getInstance("SHA-256")
                // The digest covers "packageName:androidId" in UTF-8. Each of its first six bytes
                // is passed through HexByteFormat(0), the results are joined with no separator,
                // and the whole is wrapped as "DIRECT-dp…-". The same package and identifier
                // always give the same name.
                val sha256 = messageDigest.digest((packageName + ":" + androidId).toByteArray(Charsets.UTF_8))
                "DIRECT-dp" + sha256.take(6).joinToString("", transform = HexByteFormat(0)) + "-"
            }
            15 -> {
                // Returns true when the service is null, not active, or has no attachment, and
                // false only when all three conditions are met.
                val carPlayVpnService = target as CarPlayVpnService?
                !(carPlayVpnService != null && carPlayVpnService.active.get() && carPlayVpnService.attachment != null)
            }
            else -> (target as L2capLayer.Channel).remoteMtu
        }
    }
}
