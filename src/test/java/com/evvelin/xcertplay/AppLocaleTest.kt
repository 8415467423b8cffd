/*
 * Tests the app language with Robolectric, using the platform's LocaleManager and the "diplay"
 * preferences file that AppLocale reads and writes. The picker test clicks one entry and confirms
 * it. It then expects AppLocale.preference and the platform's per-app locales to agree, and the
 * migrated flag to be set. Saving "system" must empty the platform list again. The migration test
 * puts a language under the old key, wraps the context, and expects the language moved and the key
 * removed. A platform choice must then outlast a stale stored one. The launcher test switches
 * resource qualifiers and reads the home page's texts in each language.
 */
package com.evvelin.xcertplay

import android.app.Activity
import android.app.AlertDialog
import android.app.LocaleManager
import android.content.Context
import android.os.LocaleList
import android.os.Looper
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowDialog

/** The app language: the picker, the move of a stored language to the platform's per-app locale, and the launcher's texts in it. */
@RunWith(RobolectricTestRunner::class)
class AppLocaleTest {
    private val app: Context = RuntimeEnvironment.getApplication()
    private val prefs = app.getSharedPreferences("diplay", Context.MODE_PRIVATE)
    private val locales = app.getSystemService(LocaleManager::class.java)!!

    @Test
    fun pickerAppliesTheChosenLanguage() {
        val page = Robolectric.buildActivity(Activity::class.java).setup().get()
        AppLocale.showPicker(page)
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        val list = dialog.listView
        // Position 5 must be the Spanish entry for the "es" checks below to pass, so reordering
        // the picker's languages changes which tag this click picks.
        list.performItemClick(list.adapter.getView(5, null, list), 5, 5)
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        // Drains the main looper so anything the confirm click posted has run before the stored
        // and platform values are read.
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals("es", AppLocale.preference(app))
        assertEquals("es", locales.applicationLocales.toLanguageTags())
        assertTrue(prefs.getBoolean("app_language_platform_migrated", false))

        // "system" is a choice of its own: the platform list becomes empty, yet the preference
        // still reads "system" rather than a language.
        AppLocale.save(app, "system")
        assertTrue(locales.applicationLocales.isEmpty)
        assertEquals("system", AppLocale.preference(app))
    }

    @Test
    fun aStoredLanguageMovesToThePlatformOnceWithoutOverridingIt() {
        prefs.edit().putString("app_language", "ru").commit()
        // wrap gives back the same context here, so this test relies only on its side effect of
        // moving the stored language.
        assertEquals(app, AppLocale.wrap(app))
        assertEquals("ru", locales.applicationLocales.toLanguageTags())
        assertFalse(prefs.contains("app_language"))
        // A language chosen in the system settings wins over a stale stored one.
        locales.applicationLocales = LocaleList.forLanguageTags("en")
        // Clearing the flag makes the next wrap treat "ar" as a language still to be moved, while
        // the platform already holds "en".
        prefs.edit().putString("app_language", "ar").putBoolean("app_language_platform_migrated", false).commit()
        AppLocale.wrap(app)
        assertEquals("en", AppLocale.preference(app))
        assertTrue(prefs.getBoolean("app_language_platform_migrated", false))
    }

    @Test
    @Config(qualifiers = "w1024dp-h600dp-land-mdpi")
    fun theLauncherShowsItsOwnTextsInTheLocaleLanguage() {
        RuntimeEnvironment.setQualifiers("+zh-rCN")
        val chinese = diplay().get().texts()
        assertTrue(chinese.toString(), chinese.contains("准备连接"))
        RuntimeEnvironment.setQualifiers("+en")
        val english = diplay().get().texts()
        assertTrue(english.toString(), english.contains("Ready to connect"))
    }
}
