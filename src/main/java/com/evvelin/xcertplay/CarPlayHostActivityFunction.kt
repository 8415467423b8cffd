/*
 * Turns one-argument callbacks into calls on CarPlayHostActivity, and the classId fixed at
 * construction picks the behavior. Ids 0, 1 and 4 pass a Surface or a completion callback to the
 * activity on the UI thread. Id 2 handles a tapped connection-panel row. Id 3 saves a pairing
 * record into the "xcertplay_airplay" preferences, and any other id looks up a stored value by
 * SSID. Only that lookup returns data; every other id returns Unit.
 */
package com.evvelin.xcertplay

import android.content.Context
import android.view.Surface
import com.qipay.R
import com.evvelin.xcertplay.orchestration.WirelessHotspotMode
import com.evvelin.xcertplay.orchestration.WirelessLinkMemory
import com.evvelin.xcertplay.transport.LockdownPairRecord
import java.util.Locale

internal class CarPlayHostActivityFunction(
    private val activity: CarPlayHostActivity,
    private val classId: Int, 
) : (Any?) -> Any? {
    @Suppress("UNCHECKED_CAST")
    override fun invoke(p1: Any?): Any? {
        // p1 is cast to the type each id expects, so an argument of the wrong type throws
        // ClassCastException instead of being skipped.
        when (classId) {
            0 -> {
                val surface = p1 as Surface
                // Posting through runOnUiThread makes onSurfaceAvailable run on the UI thread,
                // whichever thread called invoke.
                activity.runOnUiThread { activity.onSurfaceAvailable(surface) }
            }
            1 -> {
                val completion = p1 as () -> Unit
                activity.runOnUiThread { activity.completeDiPlayReconnect(completion) }
            }
            2 -> {
                val action = p1 as ConnectionUi.RowAction
                when (action) {
                    ConnectionUi.RowAction.STEPS -> { ConnectionProgress.toggleStepsExpanded(); activity.renderPanelRow() }
                    ConnectionUi.RowAction.WIFI_DIRECT -> {
                        // Only the per-connection override is set, so the saved link setting is
                        // unchanged, and it is assigned before restartCarPlay is called.
                        WirelessLinkMemory.overrideForThisConnection = WirelessHotspotMode.WIFI_P2P
                        activity.appendLog("quick switch: Wi-Fi Direct for this connection (saved link setting unchanged)")
                        ConnectionProgress.handled(activity.getString(R.string.qs_handled_wifi_direct))
                        activity.clearProblem()
                        activity.restartCarPlay("Reconnecting over Wi-Fi Direct (quick switch)")
                    }
                    ConnectionUi.RowAction.WIFI -> {
                        ConnectionProgress.toggleWifiCard()
                        // Closing or opening the Wi-Fi card always resets the password to masked,
                        // so a reopened card never shows it.
                        activity.panelWifiPasswordShown = false       // toggles off → credential stays masked
                        activity.renderPanelRow()
                    }
                    ConnectionUi.RowAction.HOME_OTHER -> activity.useOtherConnection(true)
                    ConnectionUi.RowAction.SETTING_OTHER -> activity.useOtherConnection(false)
                    // Both actions set userStopped before the background session stops, and the
                    // stop callback logs the same reason text when it runs.
                    ConnectionUi.RowAction.HOME, ConnectionUi.RowAction.END -> {
                        activity.appendLog("connection ${action.name.lowercase(Locale.US)} tapped on the waiting screen")
                        HostLaunch.userStopped = true
                        val reason = "connection ${action.name.lowercase(Locale.US)} tapped on the waiting screen"
                        activity.showDiPlayHome()
                        CarPlayBackgroundSession.stop { activity.appendLog(reason) }
                    }
                    else -> {}
                }
            }
            3 -> {
                val record = p1 as LockdownPairRecord
                // Each PEM byte array is copied with copyOf and hex-encoded by
                // AirPlayPersistence.toHex before being stored as a string; apply() writes
                // asynchronously, so the record may not be on disk yet when invoke returns.
                activity.getSharedPreferences("xcertplay_airplay", Context.MODE_PRIVATE).edit()
                    .putString("lockdown_host_id", record.hostId)
                    .putString("lockdown_system_buid", record.systemBuid)
                    .putString("lockdown_wifi_mac", record.wifiMacAddress)
                    .putString("lockdown_device_public", AirPlayPersistence.toHex(record.storedDevicePublicKeyPem.copyOf()))
                    .putString("lockdown_device_cert", AirPlayPersistence.toHex(record.storedDeviceCertificatePem.copyOf()))
                    .putString("lockdown_host_private", AirPlayPersistence.toHex(record.storedHostPrivateKeyPem.copyOf()))
                    .putString("lockdown_host_cert", AirPlayPersistence.toHex(record.storedHostCertificatePem.copyOf()))
                    .putString("lockdown_root_private", AirPlayPersistence.toHex(record.storedRootPrivateKeyPem.copyOf()))
                    .putString("lockdown_root_cert", AirPlayPersistence.toHex(record.storedRootCertificatePem.copyOf()))
                    .apply()
            }
            4 -> {
                val completion = p1 as () -> Unit
                activity.runOnUiThread { activity.repeatDiPlayReconnect(completion) }
            }
            else -> {
                // Every classId outside 0–4 reaches this branch, not just 5.
                val ssid = p1 as String
                val value = activity.getSharedPreferences("xcertplay_external_wifi", Context.MODE_PRIVATE)
                    .getString(ssid, null)
                // A stored empty string is treated the same as a missing key, so both give null.
                return value?.takeIf { it.isNotEmpty() }
            }
        }
        // Ids other than the lookup return Unit to satisfy the (Any?) -> Any? signature.
        return Unit
    }
}
