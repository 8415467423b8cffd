/*
 * Runs one of several small deferred actions, picked by id, against activities, the AirPlay
 * session, the Wi-Fi Direct group keeper, the hotspot controller or an iAP2 link channel. The link
 * field holds the receiver and payload the captured argument, and each branch casts both to the
 * types it needs, so a mismatched pairing fails with ClassCastException when invoked. Most
 * branches return Unit. Id 7 returns a joined string, id 12 returns a check result or null, and
 * any id above 12 returns a Boolean saying whether a command fits the link's queue.
 */
package com.evvelin.xcertplay

import android.app.AlertDialog
import android.bluetooth.BluetoothAdapter
import android.content.Context
import android.content.Intent
import android.util.Log
import android.widget.ListView
import com.evvelin.xcertplay.airplay.AirPlayCrypto
import com.evvelin.xcertplay.airplay.AirPlaySession
import com.evvelin.xcertplay.airplay.ControlCipher
import com.evvelin.xcertplay.network.ExternalWifiManager
import com.evvelin.xcertplay.network.HotspotIpv6Check
import com.evvelin.xcertplay.network.WirelessGroupKeeper
import com.evvelin.xcertplay.orchestration.CarPlayController
import com.evvelin.xcertplay.orchestration.ManualHotspotBand
import com.evvelin.xcertplay.orchestration.WirelessHotspotMode
import com.evvelin.xcertplay.transport.Iap2LinkChannel
import java.io.Serializable
import java.net.ServerSocket
import kotlin.jvm.internal.Ref

/**
 * Deferred action shared by several call sites; [id] selects which one runs,
 * [link] is the receiver and [payload] the captured argument.
 */
class DiPlayActivityLambda54 : () -> Any? {
    /**
     * Ids 0 to 12 pick a named branch in invoke; any other value reaches the iAP2 queue-room
     * check.
     */
    @JvmField val id: Int
    @JvmField val payload: Any?
    @JvmField val link: Any?

    constructor(serializable: Serializable, diPlayActivity: DiPlayActivity, id: Int) {
        // The activity becomes link and the Serializable becomes payload, matching the casts in
        // branches such as 4, where the payload is an Intent.
        this.id = id
        this.payload = serializable
        this.link = diPlayActivity
    }

    /**
     * General form; the argument order (link, id, payload) differs from the field order used
     * elsewhere.
     */
    constructor(link: Any?, id: Int, payload: Any?) {
        this.id = id
        this.link = link
        this.payload = payload
    }

    // Closes the kept Wi-Fi Direct group if it is still the one parked under this generation.
    private fun closeUnclaimedGroup(): Any {
        val wirelessGroupKeeper = link as WirelessGroupKeeper
        val generation = payload as Ref.IntRef
        // Reading and clearing the parked entry under the keeper's lock lets only one caller take
        // the group. The generation check leaves alone a newer group parked after this action was
        // scheduled.
        val parked = synchronized(wirelessGroupKeeper) {
            val current = wirelessGroupKeeper.parked
            if (current != null && current.generation == generation.element) {
                wirelessGroupKeeper.parked = null
                current
            } else {
                null
            }
        }
        if (parked != null) {
            wirelessGroupKeeper.log.invoke("wireless: nobody took the kept Wi-Fi Direct group within 180s; closing it")
            val manager = parked.manager
            // Closing happens outside the lock, and any failure during close is ignored, since the
            // entry has already been removed.
            try {
                manager.close()
            } catch (ignored: Throwable) {
            }
        }
        return Unit
    }

    override fun invoke(): Any? {
        when (id) {
            0 -> {
                val diPlayActivity = link as DiPlayActivity
                val function = payload as Function0<*>
                // Returns as soon as the function is queued on the UI thread, usually before it
                // runs.
                diPlayActivity.runOnUiThread { function() }
                return Unit
            }
            1 -> {
                val hostActivity = link as CarPlayHostActivity
                val text = payload as String
                hostActivity.runOnUiThread { hostActivity.appendLog(text) }
                return Unit
            }
            2 -> {
                val diPlayActivity = link as DiPlayActivity
                val adapter = payload as BluetoothAdapter
                // An exception from isEnabled is treated the same as Bluetooth being off.
                val enabled = runCatching { adapter.isEnabled }.getOrDefault(false)
                // With Bluetooth on, a saved phone_address in the "diplay" preferences leads
                // straight to connect(true, false); without one the user picks a phone.
                if (!enabled) {
                    diPlayActivity.bluetoothDidNotStayOn(adapter, false)
                } else if (diPlayActivity.getSharedPreferences("diplay", Context.MODE_PRIVATE).getString("phone_address", null) != null) {
                    diPlayActivity.connect(true, false)
                } else {
                    diPlayActivity.choosePhone()
                }
                return Unit
            }
            3 -> {
                val objectRef = payload as Ref.ObjectRef<*>
                val diPlayActivity = link as DiPlayActivity
                // The dialog must be stored in the ref before this runs; a null element throws the
                // same exception an unset lateinit property would.
                val alertDialog = objectRef.element as AlertDialog?
                    ?: throw UninitializedPropertyAccessException("lateinit property dialog has not been initialized")
                alertDialog.dismiss()
                diPlayActivity.openSystem(Intent("android.settings.BLUETOOTH_SETTINGS"))
                return Unit
            }
            4 -> {
                val diPlayActivity = link as DiPlayActivity
                val intent = payload as Intent
                diPlayActivity.openSystem(intent)
                return Unit
            }
            5 -> {
                val wirelessHotspotMode = payload as WirelessHotspotMode
                val diPlayActivity = link as DiPlayActivity
                // In MANUAL mode, a successful sync from the system hotspot resets the band to
                // AUTO, saves the channel and applies the link. If the sync fails, the setup is
                // marked pending and the screen is re-rendered without applying anything.
                if (wirelessHotspotMode == WirelessHotspotMode.MANUAL &&
                    AirPlayPersistence.syncManualHotspotFromSystem(diPlayActivity)
                ) {
                    diPlayActivity.pendingCarHotspotSetup = false
                    AirPlayPersistence.saveManualHotspotBand(diPlayActivity, ManualHotspotBand.AUTO)
                    AirPlayPersistence.saveManualHotspotChannel(diPlayActivity)
                    diPlayActivity.applyWirelessLink(WirelessHotspotMode.MANUAL)
                } else if (wirelessHotspotMode == WirelessHotspotMode.MANUAL) {
                    diPlayActivity.pendingCarHotspotSetup = true
                    diPlayActivity.render()
                } else if (wirelessHotspotMode == WirelessHotspotMode.EXTERNAL_WIFI) {
                    diPlayActivity.pendingCarHotspotSetup = false
                    diPlayActivity.applyWirelessLink(WirelessHotspotMode.EXTERNAL_WIFI)
                    // With no current network or no SSID, the password prompt is skipped.
                    val identity = ExternalWifiManager.current(diPlayActivity)?.ssid
                    if (identity != null) {
                        // External Wi-Fi passwords are stored in "xcertplay_external_wifi", keyed
                        // by SSID; an empty stored string counts as missing.
                        val saved = diPlayActivity.getSharedPreferences("xcertplay_external_wifi", Context.MODE_PRIVATE)
                            .getString(identity, null)
                        // Ask for the password only when none is stored for this car yet.
                        if (saved.isNullOrEmpty()) {
                            diPlayActivity.askExternalWifiPassword(identity)
                        }
                    }
                } else {
                    diPlayActivity.pendingCarHotspotSetup = false
                    diPlayActivity.applyWirelessLink(wirelessHotspotMode)
                    // Only LOCAL_ONLY_HOTSPOT goes on to the write-settings request, after the
                    // link is applied.
                    if (wirelessHotspotMode == WirelessHotspotMode.LOCAL_ONLY_HOTSPOT) {
                        diPlayActivity.requestWriteSettingsIfNeeded()
                    }
                }
                return Unit
            }
            6 -> {
                val diPlayActivity = link as DiPlayActivity
                val station = payload as ExternalWifiManager.Station
                diPlayActivity.askExternalWifiPassword(station.ssid)
                return Unit
            }
            7 -> {
                val list = link as List<*>
                val context = payload as Context
                // Uses joinToString's default ", " separator, so two entries become "a, b" after
                // the transform.
                return list.joinToString(transform = IntentAvailabilityLabel(context, 1))
            }
            8 -> {
                (link as ListView).setSelection(Math.max(0, (payload as List<*>).size - 1))
                return Unit
            }
            9 -> {
                val headUnitCheckActivity = link as HeadUnitCheckActivity
                // Records the string before render, so the new entry is visible in that render.
                headUnitCheckActivity.opened.add(payload as String)
                headUnitCheckActivity.render()
                return Unit
            }
            10 -> {
                val airPlaySession = link as AirPlaySession
                val serverSocket = payload as ServerSocket
                try {
                    // accept blocks until a connection arrives. Closing the server socket makes it
                    // throw, which lands in the catch below.
                    val socket = serverSocket.accept()
                    // A linger time of 0 makes a later close reset the connection and drop unsent
                    // data instead of waiting.
                    socket.setSoLinger(true, 0)
                    airPlaySession.debugLog("airplay event connection accepted from " + socket.remoteSocketAddress, true)
                    airPlaySession.eventSocket = socket
                    val sharedSecret = airPlaySession.pairVerify.sharedSecret
                    // Without the pair-verify secret no event keys can be derived, so both the
                    // socket and the whole session are closed.
                    if (sharedSecret == null) {
                        Log.e("xcertplay-usb", "airplay event rejected: pair-verify shared secret unavailable")
                        runCatching { socket.close() }
                        airPlaySession.close()
                    } else {
                        // Both keys share the salt and differ only in the info string, giving one
                        // key per direction; ControlCipher receives the read key first.
                        val writeKey = AirPlayCrypto.hkdfSha512(
                            sharedSecret,
                            "Events-Salt".toByteArray(Charsets.US_ASCII),
                            "Events-Write-Encryption-Key".toByteArray(Charsets.US_ASCII)
                        )
                        val readKey = AirPlayCrypto.hkdfSha512(
                            sharedSecret,
                            "Events-Salt".toByteArray(Charsets.US_ASCII),
                            "Events-Read-Encryption-Key".toByteArray(Charsets.US_ASCII)
                        )
                        airPlaySession.eventCipher = ControlCipher(readKey, writeKey)
                        // The pending night-mode message is sent while eventWriteLock is held, so
                        // it is not interleaved with other writers that take the same lock.
                        synchronized(airPlaySession.eventWriteLock) {
                            airPlaySession.sendPendingNightModeLocked()
                        }
                        // The read loop is started only after the cipher is set and the pending
                        // message has been sent.
                        airPlaySession.runEventRead(socket)
                    }
                } catch (e: Exception) {
                    // Once the session is already closed, the exception from accept is expected
                    // and nothing is logged.
                    if (!airPlaySession.closed.get()) {
                        Log.e("xcertplay-usb", "airplay event accept failed", e)
                        airPlaySession.close()
                    }
                }
                return Unit
            }
            11 -> return closeUnclaimedGroup()
            12 -> {
                val carPlayController = link as CarPlayController
                val interfaceName = payload as String
                val check = HotspotIpv6Check.run(carPlayController.appContext, interfaceName)
                // A result describing a different interface than the one requested yields null.
                return if (check.interfaceName == interfaceName) check else null
            }
            else -> {
                val iap2LinkChannel = link as Iap2LinkChannel
                val command = payload as ByteArray
                // While the channel is terminated or closing, this returns true without checking
                // the limits. Example: 40 queued commands and 1,048,000 pending bytes leave 576
                // bytes of room, so a 600-byte command gives false.
                var result = true
                if (!iap2LinkChannel.terminated && !iap2LinkChannel.closing) {
                    // Queue limits: at most 64 commands and 1 MiB of pending bytes.
                    if (iap2LinkChannel.commands.size >= 64 || command.size > 1048576 - iap2LinkChannel.commandBytes) {
                        result = false
                    }
                }
                return result
            }
        }
    }
}
