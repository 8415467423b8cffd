/*
 * Stores and applies the user's chosen app language. From API 33 the choice lives in the
 * platform's per-app locale service; below that it lives in a private shared preference.
 * preference and save read and write the choice, and showPicker lets the user pick one and then
 * recreates the activity. wrap and wrapLegacy apply the choice to a Context, and on API 33 they
 * first move any older stored value to the platform once.
 */
package com.evvelin.xcertplay

import android.app.Activity
import android.app.AlertDialog
import android.app.LocaleManager
import android.content.Context
import android.content.res.Configuration
import android.content.res.Resources
import android.os.LocaleList
import com.qipay.R
import com.evvelin.xcertplay.compat.RealApi
import java.util.Locale

object AppLocale {
    /**
     * Order matters: the picker lists labels in this order and stores indexes into it, and
     * "system" means follow the device.
     */
    val ALL = listOf("system", "en", "zh", "ar", "ru", "es")

    private fun prefs(context: Context) =
        context.getSharedPreferences("diplay", Context.MODE_PRIVATE)

    fun preference(context: Context): String {
        // Returns the first platform app locale's language, which may be outside ALL, or "system"
        // when the list is empty.
        return if (RealApi.SDK_INT >= 33) {
            context.getSystemService(LocaleManager::class.java)!!
                .applicationLocales
                .takeIf { !it.isEmpty }
                ?.get(0)
                ?.language ?: "system"
        } else {
            // Stored values not in ALL fall back to "system".
            prefs(context).getString("app_language", "system")
                ?.takeIf { it in ALL } ?: "system"
        }
    }

    fun save(context: Context, language: String) {
        // Throws IllegalArgumentException for any tag outside ALL.
        require(language in ALL)
        if (RealApi.SDK_INT >= 33) {
            // "system" maps to a null locale, so the empty list clears the override.
            context.getSystemService(LocaleManager::class.java)!!.applicationLocales =
                locale(language)?.let { LocaleList(it) } ?: LocaleList.getEmptyLocaleList()
            // Setting the flag and dropping the old key stops wrap from later copying a stale
            // value over this choice.
            prefs(context).edit()
                .putBoolean("app_language_platform_migrated", true)
                .remove("app_language")
                .apply()
        } else {
            prefs(context).edit().putString("app_language", language).apply()
        }
    }

    fun showPicker(activity: Activity) {
        // indexOf gives -1 for a language outside ALL, which is coerced to 0, i.e. "system".
        var selected = preference(activity).let { ALL.indexOf(it).coerceAtLeast(0) }
        Appearance.dialog(activity)
            .setTitle(R.string.language_app_language)
            .setSingleChoiceItems(ALL.map {
                when (it) {
                    "system" -> activity.getString(R.string.language_system_default)
                    "en" -> "English"
                    "zh" -> "简体中文"
                    "ar" -> "العربية"
                    "ru" -> "Русский"
                    "es" -> "Español"
                    else -> it
                }
            }.toTypedArray(), selected) { _, index -> selected = index }
            .setPositiveButton(R.string.language_apply) { _, _ ->
                save(activity, ALL[selected])
                // Posted so the recreate runs 80 ms later, after the click handler has returned.
                activity.window.decorView.postDelayed({ activity.recreate() }, 80)
            }
            .setNegativeButton(R.string.common_cancel, null)
            .show()
    }

    @JvmStatic
    fun wrap(context: Context): Context {
        if (RealApi.SDK_INT >= 33) {
            val prefs = prefs(context)
            // Move a previously stored language to the platform's per-app locale once
            if (!prefs.getBoolean("app_language_platform_migrated", false)) {
                val manager = context.getSystemService(LocaleManager::class.java)!!
                val tag = prefs.getString("app_language", "system") ?: "system"
                // The stored tag is applied only if the platform has no app locale yet; "system"
                // or an unknown tag yields null, so nothing is set.
                locale(tag)?.takeIf { manager.applicationLocales.isEmpty }?.let {
                    manager.applicationLocales = LocaleList(it)
                }
                prefs.edit()
                    .putBoolean("app_language_platform_migrated", true)
                    .remove("app_language")
                    .apply()
            }
            // The platform applies per-app locales itself, so the context is returned as is.
            return context
        }
        // createConfigurationContext needs API 17, so older versions change the resources in place
        // instead.
        if (RealApi.SDK_INT < 17) {
            wrapLegacy(context)
            return context
        }
        // "system" keeps the original context.
        val locale = locale(preference(context)) ?: return context
        val config = Configuration().apply {
            // A font scale of 0 is undefined in an override, so the base font scale is kept.
            fontScale = 0f
            setLocale(locale)
            setLayoutDirection(locale)
        }
        return context.createConfigurationContext(config)
    }

    @JvmStatic
    fun wrapLegacy(context: Context) {
        // "system" falls back to the device locale.
        val locale = locale(preference(context)) ?: Resources.getSystem().configuration.locale
        val resources = context.resources
        // Skips the update when the locale already matches.
        if (resources.configuration.locale == locale) return
        // Also changes the JVM default, so Locale.getDefault() agrees with the resources.
        Locale.setDefault(locale)
        resources.updateConfiguration(
            Configuration(resources.configuration).apply { this.locale = locale },
            resources.displayMetrics
        )
    }

    /**
     * Returns null for "system" and for any unknown tag, which callers treat as following the
     * device.
     */
    fun locale(s: String): Locale? = when (s) {
        "en" -> Locale.ENGLISH
        "zh" -> Locale.SIMPLIFIED_CHINESE
        "ar" -> Locale("ar")
        "ru" -> Locale("ru")
        "es" -> Locale("es")
        else -> null
    }
}
