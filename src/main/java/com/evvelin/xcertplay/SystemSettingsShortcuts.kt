package com.evvelin.xcertplay

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.provider.Settings

/** The system Settings pages the app opens, and which activity of this head unit shows each. */
object SystemSettingsShortcuts {
    enum class Page(internal val action: String) {
        SETTINGS(Settings.ACTION_SETTINGS),
        WIFI(Settings.ACTION_WIFI_SETTINGS),
        TETHER("com.android.settings.WIFI_TETHER_SETTINGS"),
        BLUETOOTH(Settings.ACTION_BLUETOOTH_SETTINGS),
        APP_INFO(Settings.ACTION_APPLICATION_DETAILS_SETTINGS),
        SOUND(Settings.ACTION_SOUND_SETTINGS),
        DEVELOPER(Settings.ACTION_APPLICATION_DEVELOPMENT_SETTINGS),
    }

    /**
     * The page to start: its [intent], the activity that answers it as [label], and [resumable]
     * set when that is the Wi-Fi page standing in for a hotspot page this head unit lacks.
     */
    class Resolved(val intent: Intent, val label: String, val resumable: Boolean)

    /** The page's intent with the activity that takes it; null when no activity does. */
    fun resolve(context: Context, page: Page): Resolved? {
        val intent = Intent(page.action)
        if (page == Page.APP_INFO) intent.data = Uri.fromParts("package", context.packageName, null)
        handler(context, intent)?.let { return Resolved(intent, it, false) }
        if (page != Page.TETHER) return null
        val wifi = Intent(Settings.ACTION_WIFI_SETTINGS)
        return handler(context, wifi)?.let { Resolved(wifi, it, true) }
    }

    private fun handler(context: Context, intent: Intent): String? =
        runCatching { context.packageManager.resolveActivity(intent, 0)?.activityInfo }.getOrNull()
            ?.let { it.packageName + "/" + it.name }
}
