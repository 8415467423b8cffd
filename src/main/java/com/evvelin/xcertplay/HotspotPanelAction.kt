package com.evvelin.xcertplay

import android.os.Handler
import android.os.Looper

/**
 * Actions of the hotspot settings panel; [id] selects one: 5 redraws the shown panel on the main
 * thread (a wireless-link listener), 1 focuses the name field and 29 the password field (the
 * fixes offered for HS-03-NAME and HS-02-PW).
 */
class HotspotPanelAction(private val id: Int) : () -> Unit {
    override fun invoke() {
        when (id) {
            5 -> Handler(Looper.getMainLooper()).post {
                HotspotSettingsPage.shownPanel?.get()?.takeIf { it.alive() }?.render()
            }
            1 -> HotspotSettingsPage.nameField?.get()?.requestFocus()
            else -> HotspotSettingsPage.passwordField?.get()?.requestFocus()
        }
    }
}
