package com.evvelin.xcertplay

import com.qipay.R
import com.evvelin.xcertplay.compat.isDestroyedCompat
import com.evvelin.xcertplay.network.LegacySoftApManager

/**
 * Follow-up on the UI thread; [id] selects which one runs with [value]: 9 ends the highlight of
 * the wheel-key flash [value] if it is still the one shown, 6 takes the result of switching the
 * car's hotspot on.
 */
class DiPlayActivityLambda27(private val activity: DiPlayActivity, private val id: Int, private val value: Any?) : Runnable {

    override fun run() {
        if (id == 6) activity.switchingHotspotOn = false
        if (activity.isFinishing || activity.isDestroyedCompat()) return
        when (id) {
            9 -> if (activity.wheelFlash === value) {
                activity.wheelFlash = null
                activity.render()
            }
            else -> when (value as LegacySoftApManager.Result) {
                LegacySoftApManager.Result.ON -> activity.connect(true, false)
                LegacySoftApManager.Result.NO_WRITE_SETTINGS -> activity.requestWriteSettingsIfNeeded(false, true)
                else -> {
                    activity.toast(activity.getString(R.string.hs273_fail_on))
                    activity.carHotspotOffDialog()
                }
            }
        }
    }
}
