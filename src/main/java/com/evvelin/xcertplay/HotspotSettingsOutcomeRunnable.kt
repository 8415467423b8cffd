package com.evvelin.xcertplay

import com.evvelin.xcertplay.network.SystemHotspotControl

/**
 * Files how a hotspot change ended, on the main thread: the change stops running, its result
 * gets the HS failure code of [outcome], and the shown page redraws with the result in view.
 */
class HotspotSettingsOutcomeRunnable(
    private val outcome: SystemHotspotControl.Outcome,
    private val kind: HotspotSettingsPage.Kind,
    private val root: Boolean,
    private val ssid: String,
) : Runnable {
    override fun run() {
        val code = when (outcome) {
            SystemHotspotControl.Outcome.DONE -> null
            SystemHotspotControl.Outcome.DENIED -> "HS-01-DENIED"
            SystemHotspotControl.Outcome.ROOT_FAILED -> "HS-04-ROOT"
            SystemHotspotControl.Outcome.TIMEOUT -> "HS-05-TIMEOUT"
            SystemHotspotControl.Outcome.WRITE_SETTINGS -> "HS-06-WRITE"
        }
        HotspotSettingsPage.running = null
        HotspotSettingsPage.result = HotspotSettingsPage.Result(code == null, kind, code, root)
        // The name field shows exactly the name that was saved.
        if (code == null && kind == HotspotSettingsPage.Kind.SAVE) HotspotSettingsPage.draftName = ssid
        HotspotSettingsPage.reveal = true
        HotspotSettingsPage.shown?.get()?.takeIf { it.alive() }?.render()
    }
}
