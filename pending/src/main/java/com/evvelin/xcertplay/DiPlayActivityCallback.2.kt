package com.evvelin.xcertplay

import android.Manifest
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.util.Log
import androidx.activity.result.ActivityResult
import androidx.activity.result.ActivityResultCallback
import com.qipay.R
import com.evvelin.xcertplay.compat.bluetoothAdapterCompat
import com.evvelin.xcertplay.compat.checkSelfPermissionCompat
import com.evvelin.xcertplay.orchestration.ManualHotspotBand
import com.evvelin.xcertplay.orchestration.ManualHotspotSecurity
import com.evvelin.xcertplay.orchestration.WirelessHotspotMode

/**
 * Saves the entered SSID and passphrase as the manual hotspot. It always resets the band to AUTO
 * and clears the pending car-hotspot setup before switching the link to MANUAL.
 */
internal class AppLocaleCallback(private val classId: Int, private val activity: DiPlayActivity) :
    Function2<String, String, Unit> {
    override fun invoke(ssid: String, password: String) {
        AirPlayPersistence.saveManualHotspotSsid(activity, ssid)
        AirPlayPersistence.saveManualHotspotPassphrase(activity, password)
        // An empty password stores the hotspot as OPEN. Any other password stores it as WPA2.
        AirPlayPersistence.saveManualHotspotSecurity(
            activity,
            if (password.isEmpty()) ManualHotspotSecurity.OPEN else ManualHotspotSecurity.WPA2,
        )
        AirPlayPersistence.saveManualHotspotBand(activity, ManualHotspotBand.AUTO)
        AirPlayPersistence.saveManualHotspotChannel(activity)
        activity.pendingCarHotspotSetup = false
        activity.applyWirelessLink(WirelessHotspotMode.MANUAL)
    }
}

/**
 * One callback serves several launchers, and classId picks the branch. The result type differs per
 * branch: Boolean for 2, Uri? for 4 and 10, Map for 5 and 7, and ActivityResult for 6 and the
 * fallback. A mismatched launcher throws ClassCastException.
 */
internal class AirPlayHostListener(private val classId: Int, private val activity: DiPlayActivity) :
    ActivityResultCallback<Any?> {
    override fun onActivityResult(result: Any?) {
        when (classId) {
            0 -> {
                activity.connect(activity.notificationTransport, false)
            }

            1 -> {
                activity.render()
            }

            2 -> {
                val granted = result as Boolean
                if (granted) activity.choosePhone() else {
                    val title = activity.getString(R.string.nearby_devices)
                    activity.permissionHelp(
                        title,
                        activity.getString(
                            R.string.allow_nearby_devices_so_diplay_can_connect_to_your_paired
                        ),
                        DiPlayActivity.ReturnStep.BLUETOOTH_PERMISSION,
                    )
                }
            }

            3 -> {
                if (activity.checkSelfPermissionCompat(Manifest.permission.ACCESS_FINE_LOCATION) ==
                    PackageManager.PERMISSION_GRANTED
                ) {
                    activity.offerReconnect("location reporting")
                } else {
                    // On denial, location reporting is switched off in the stored settings before
                    // the screen is redrawn and the permission help is shown.
                    activity.getSharedPreferences("xcertplay_airplay", Context.MODE_PRIVATE).edit()
                        .putBoolean("location_reporting_enabled", false).apply()
                    activity.render()
                    val title = activity.getString(R.string.location)
                    activity.permissionHelp(
                        title,
                        activity.getString(
                            R.string.allow_precise_location_for_diplay_in_the_head_unit_s_app_p
                        ),
                        DiPlayActivity.ReturnStep.LOCATION,
                    )
                }
            }

            4 -> {
                val uri = result as Uri?
                if (uri != null) {
                    activity.exportDiagnostics(uri)
                }
            }

            5 -> {
                @Suppress("UNCHECKED_CAST")
                val permissions = result as Map<String, Boolean>
                val hostConsentDone = activity.hostConsentDone
                // The pending consent callback is cleared before it runs, so it fires at most
                // once. If the callback starts another request, the new callback it stores is not
                // wiped.
                activity.hostConsentDone = null
                if (hostConsentDone != null) {
                    // Consent counts only when at least one permission was asked and all were granted.
                    hostConsentDone.invoke(permissions.isNotEmpty() && permissions.values.all { it }, permissions)
                }
            }

            6 -> {
                val activityResult = result as ActivityResult
                val hostConsentDone = activity.hostConsentDone
                activity.hostConsentDone = null
                if (hostConsentDone != null) {
                    // This result carries no per-permission map, so only RESULT_OK counts as
                    // consent.
                    hostConsentDone.invoke(activityResult.resultCode == Activity.RESULT_OK, emptyMap())
                }
            }

            7 -> {
                @Suppress("UNCHECKED_CAST")
                val permissions = result as Map<String, Boolean>
                Log.i(
                    "xcertplay-boot",
                    "startup permission " + permissions.entries.joinToString { "${it.key}=${it.value}" },
                )
                activity.nextStartupPermission()
            }

            9 -> {
                // Any exception from the adapter query only makes the log show null. The pending
                // auto-connect runs either way.
                val enabled = runCatching { activity.bluetoothAdapterCompat()?.isEnabled }
                Log.i("xcertplay-boot", "Bluetooth on after request: ${enabled.getOrNull()}")
                activity.runPendingAutoConnect()
            }

            10 -> {
                val uri = result as Uri?
                if (uri != null) {
                    // The read grant lets the crop screen open the picked URI.
                    activity.iconImageCrop.launch(
                        Intent(activity, ImageCropActivity::class.java)
                            .setData(uri)
                            .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION),
                    )
                }
            }

            else -> {
                // Branch 8 and any other unlisted id land here. RESULT_OK replaces the stored OEM
                // label with an empty string, and the screen is redrawn in every case.
                val activityResult = result as ActivityResult
                if (activityResult.resultCode == Activity.RESULT_OK) {
                    AirPlayPersistence.saveOemLabel(activity, "")
                }
                activity.render()
            }
        }
    }
}
