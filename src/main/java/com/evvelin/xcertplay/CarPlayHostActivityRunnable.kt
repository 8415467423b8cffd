/*
 * Wraps deferred work for CarPlayHostActivity in Runnables, and the secondary constructor used
 * decides classId and which fields are filled. The grant variant re-checks consent with
 * VpnService.prepare after the dialog. It then either marks the VPN ready and moves startup on, or
 * reports a setup problem with an adb hint. Both variants stop at the first line if the field
 * their branch needs is missing.
 */
package com.evvelin.xcertplay

import android.net.VpnService
import android.util.Log
import android.view.View
import android.widget.FrameLayout
import android.widget.Toast
import com.qipay.R
import com.evvelin.xcertplay.network.VpnConsentGrant
import com.evvelin.xcertplay.orchestration.SetupProblem
import com.evvelin.xcertplay.orchestration.WiredVpnAuth

/**
 * Runnable bridges for [CarPlayHostActivity]: classId 0 logs the liveness overlay state,
 * the other ids re-check the VPN grant after the user confirmed the consent dialog.
 */

internal class CarPlayHostActivityRunnable private constructor(
    private val classId: Int, 
) : Runnable {
    /**
     * This one field carries two meanings: "shown" for classId 0 and the remembered-consent flag
     * for classId 1.
     */
    private var withGrant: Boolean = false
    private var activity: CarPlayHostActivity? = null
    private var grant: VpnConsentGrant.Grant? = null
    private var layer: FrameLayout? = null     // only for classId 0

    // classId 0: overlay liveness logger
    constructor(shown: Boolean, layer: FrameLayout, activity: CarPlayHostActivity) : this(0) {
        this.withGrant = shown
        this.layer = layer
        this.activity = activity
    }

    // classId 1+: after-user-confirmed VPN grant re-check
    constructor(activity: CarPlayHostActivity, withGrant: Boolean, grant: VpnConsentGrant.Grant) : this(1) {
        this.activity = activity
        this.withGrant = withGrant
        this.grant = grant
    }

    override fun run() {
        when (classId) {
            // Only the classId 0 constructor sets layer, so the !! here depends on that pairing.
            0 -> activity!!.let { a ->
                Log.i("xcertplay-usb", "liveness overlay " + (if (withGrant) "shown" else "hidden") +
                        " onScreen=${layer!!.isShown} pageVisible=${a.pageVisible} connectionPanel=${a.connectionPanel?.visibility == View.VISIBLE}")
            }
            else -> activity!!.let { a ->
                if (a.isFinishing || a.shuttingDown.get()) return
                // VpnService.prepare returns null when consent is already held, and any exception
                // it throws counts as not held.
                val held = runCatching { android.net.VpnService.prepare(a) == null }.getOrDefault(false)
                val outcome = if (held) WiredVpnAuth.Outcome.GRANTED else WiredVpnAuth.Outcome.GRANT_FAILED
                a.appendLog("wired VPN consent after 确认 (remembered=$withGrant): $grant held=$held → $outcome")
                // This flag is cleared for both outcomes, so the activity stops waiting for
                // consent either way.
                a.awaitingVpnConsent = false
                if (outcome == WiredVpnAuth.Outcome.GRANTED) {
                    Toast.makeText(a, R.string.vpn_own_granted, Toast.LENGTH_SHORT).show()
                    // vpnReady and the cleared problem are set before maybeStartCarPlay is called.
                    a.vpnReady = true
                    a.clearProblem()
                    a.maybeStartCarPlay()
                } else {
                    // Only the classId 1 constructor sets grant, and only that classId reaches
                    // this branch, so the !! depends on that pairing.
                    a.showProblem(SetupProblem.VPN_GRANT_FAILED,
                        "adb shell appops set ${a.packageName} ACTIVATE_VPN allow\n(${grant!!.detail})")
                }
            }
        }
    }
}
