/*
 * Clears or saves a password in the "xcertplay_external_wifi" preferences under the given key,
 * using HotspotSettingsPage.externalDraft as the draft, and then redraws through kit.
 */
package com.evvelin.xcertplay

import android.app.Activity
import android.content.Context
import com.qipay.R

/**
 * Clears ([classId] 0) or saves (1) the password kept for the external Wi-Fi network [key].
 */
class ExternalWifiPasswordAction(
  private val context: Activity,
  private val key: String,
  private val kit: SettingsKit,
  private val classId: Int,
) : () -> Unit {
  /**
   * This parameter order selects action 0, which clears the key.
   */
  constructor(
    context: Activity,
    key: String,
    kit: SettingsKit,
  ) : this(context, key, kit, 0)

  /**
   * Putting kit first selects action 1, which saves the draft.
   */
  constructor(
    kit: SettingsKit,
    context: Activity,
    key: String,
  ) : this(context, key, kit, 1)

  override fun invoke() {
    when (classId) {
    0 -> run {
      // Removes the stored password, and the draft is reset to an empty string instead of null.
      context.getSharedPreferences("xcertplay_external_wifi", Context.MODE_PRIVATE).edit()
        .remove(key).apply()
      HotspotSettingsPage.externalDraft = ""
      kit.render()
    }
    else -> run {
      val password = HotspotSettingsPage.externalDraft.orEmpty()
      // Same length rule as the built-in hotspot password
      if (password.length !in 8..63) {
        kit.activity.toast(context.getString(R.string.hs273_cause_pw))
        return@run
      }
      context.getSharedPreferences("xcertplay_external_wifi", Context.MODE_PRIVATE).edit()
        .putString(key, password).apply()
      // The draft is set to null after a save, unlike the empty string used when clearing.
      HotspotSettingsPage.externalDraft = null
      kit.activity.toast(context.getString(R.string.hs273_done_save))
      kit.render()
    }
    }
  }
}
