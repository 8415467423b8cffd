/*
 * Starts the launcher screen in Robolectric and drives it the way a person would, by tapping shown
 * views found by their text or description. After each tap or back press the main looper is
 * drained, and the tests then check the page, the back stack, the settings tab and the intents
 * started. Static state such as the live host, the background session and the connection progress
 * survives from one test to the next, so every test begins through diplay(), which resets that
 * state before creating the activity.
 */
package com.evvelin.xcertplay

import android.app.Activity
import android.content.Intent
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.evvelin.xcertplay.airplay.WheelAction
import com.qipay.R
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.Config

/** Starts the launcher screen as Android does, on [page], with the first-run notice already read unless [noticeRead] is false. */
internal fun diplay(page: String? = null, noticeRead: Boolean = true): ActivityController<DiPlayActivity> {
    val app = RuntimeEnvironment.getApplication()
    // commit() writes at once rather than in the background, so the flag is already stored when
    // the activity reads it during setup.
    app.getSharedPreferences("first_run_notice", 0).edit().putBoolean("acknowledged", noticeRead).commit()
    // A new process starts idle: no CarPlay screen or connection progress of an earlier test.
    HostLaunch.live = null
    CarPlayBackgroundSession.stop {}
    ConnectionProgress.set(ConnectionProgress.State(wireless = true))
    val launch = Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setClass(app, DiPlayActivity::class.java)
    // Without a page extra the screen opens on its default page, which the tests below treat as
    // "home".
    page?.let { launch.putExtra("page", it) }
    // What the start itself opened (the start-up permission requests) is not what a test looks at.
    return Robolectric.buildActivity(DiPlayActivity::class.java, launch).setup()
        .also { shadowOf(it.get()).clearNextStartedActivities() }
}

/**
 * Runs every task queued on the main looper, so work that a click or a back press posts has
 * finished before anything is checked.
 */
internal fun idle() = shadowOf(Looper.getMainLooper()).idle()

/**
 * Depth-first, parent before children: a layout holding two text views gives [layout, first,
 * second].
 */
internal fun View.tree(): List<View> =
    listOf(this) + ((this as? ViewGroup)?.let { g -> (0 until g.childCount).flatMap { g.getChildAt(it).tree() } } ?: emptyList())

/**
 * isShown needs the view and all of its ancestors to be visible and attached, so the cards of
 * pages not on screen are left out.
 */
internal fun View.texts(): List<String> =
    tree().filter { it.isShown && it is TextView }.map { (it as TextView).text.toString() }

internal fun Activity.texts(): List<String> = window.decorView.texts()

/** Clicks the shown, clickable view whose text or description is [label]. */
internal fun View.tap(label: String) {
    // first() throws when nothing matches, so a missing label fails the test right here; when two
    // views carry the label, the one earlier in tree order is clicked.
    tree().first {
        it.isShown && it.isClickable &&
            ((it as? TextView)?.text?.toString() == label || it.contentDescription?.toString() == label)
    }.performClick()
    idle()
}

internal fun Activity.tap(label: String) = window.decorView.tap(label)

/** The page jobs of the launcher screen: navigation, back stack, intents and recreation. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w1024dp-h600dp-land-mdpi")
class DiPlayPagesTest {

    @Test
    fun sidebarOpensSettingsAndAboutAndBackReturnsHome() {
        val a = diplay().get()
        a.tap(a.getString(R.string.settings))
        assertEquals("settings", a.page)
        assertEquals(listOf("home"), a.backStack)
        assertTrue(a.texts().toString(), a.texts().contains(a.getString(R.string.connection)))
        // Goes through the dispatcher so the activity's own back callback runs, as a hardware back
        // press would.
        a.onBackPressedDispatcher.onBackPressed()
        idle()
        assertEquals("home", a.page)
        a.tap(a.getString(R.string.about))
        assertEquals("about", a.page)
        val version = a.packageManager.getPackageInfo(a.packageName, 0).versionName!!
        assertTrue(a.texts().toString(), a.texts().any { it.contains(version) })
    }

    @Test
    fun settingsTabsSwitchOnTapAndBackRestoresTheTab() {
        val a = diplay("settings").get()
        a.tap(a.getString(R.string.wheel_keys_title))
        val wheelTab = a.wheelTabIndex()
        assertEquals(wheelTab, a.settingsTab)
        // The wheel-keys tab adds the wizard to the rail.
        a.tap(a.getString(R.string.wheel_keys_start))
        assertEquals(WheelKeysActivity::class.java.name, shadowOf(a).nextStartedActivity.component!!.className)
        // Leaving settings stores its tab in the entry as "settings#<tab>".
        a.go("about")
        assertEquals("settings#$wheelTab", a.backStack.last())
        // Changing the field first shows that back restores the tab from the stack entry and not
        // from the live field.
        a.settingsTab = 0
        a.onBackPressedDispatcher.onBackPressed()
        idle()
        assertEquals("settings", a.page)
        assertEquals(wheelTab, a.settingsTab)
    }

    @Test
    fun connectionPageIsTheFirstSettingsTab() {
        val a = diplay("connection").get()
        assertEquals("settings", a.page)
        assertEquals(0, a.settingsTab)
        a.settingsTab = 3
        a.go("about")
        // "connection" always opens settings on tab 0; the tab left behind is kept only in the
        // back stack entry.
        a.go("connection")
        assertEquals("settings", a.page)
        assertEquals(0, a.settingsTab)
        assertEquals(listOf("settings#3", "about"), a.backStack)
    }

    @Test
    fun backStackKeepsTwentyPagesAndEmptiesAtHome() {
        val a = diplay().get()
        a.go("home")
        assertTrue(a.backStack.isEmpty())
        a.go("about")
        // Going to the page already on screen pushes nothing.
        a.go("about")
        assertEquals(listOf("home"), a.backStack)
        // Trace: the stack would hold home, about and then 23 alternating steps entries, 25 in
        // all; only the newest 20 stay, and the oldest of those is a steps-wd entry.
        repeat(12) { a.go("steps-wl"); a.go("steps-wd") }
        assertEquals(20, a.backStack.size)
        assertEquals("steps-wd", a.backStack.first())
        // Entries naming the page on screen are skipped on the way back.
        a.backStack.add("steps-wd")
        a.goBack()
        assertEquals("steps-wl", a.page)
        a.go("home")
        assertTrue(a.backStack.isEmpty())
        // Back with nothing left closes the screen.
        a.go("about")
        a.backStack.clear()
        a.onBackPressedDispatcher.onBackPressed()
        assertTrue(a.isFinishing)
    }

    @Test
    fun newIntentOpensItsPageUnlessItOnlyBringsTheScreenForward() {
        val c = diplay()
        val a = c.get()
        a.go("settings")
        // The STAY extra only brings the screen forward, so the page and the stack stay as they
        // are.
        c.newIntent(Intent(a, DiPlayActivity::class.java).putExtra("com.evvelin.xcertplay.extra.STAY", true))
        assertEquals("settings", a.page)
        assertEquals(listOf("home"), a.backStack)
        // A USB receiver attach neither replaces the intent nor changes the page.
        c.newIntent(Intent(android.hardware.usb.UsbManager.ACTION_USB_DEVICE_ATTACHED))
        assertEquals("settings", a.page)
        assertEquals(Intent.ACTION_MAIN, a.intent.action)
        // An intent naming a page opens that page and empties the stack.
        c.newIntent(Intent(a, DiPlayActivity::class.java).putExtra("page", "about"))
        assertEquals("about", a.page)
        assertTrue(a.backStack.isEmpty())
        c.newIntent(Intent(a, DiPlayActivity::class.java))
        assertEquals("home", a.page)
    }

    @Test
    fun recreationKeepsPageBackStackAndTab() {
        val c = diplay("settings")
        c.get().settingsTab = 2
        c.get().go("about")
        // Recreation builds a new activity instance, so the activity has to be fetched again from
        // the controller.
        c.recreate()
        val a = c.get()
        assertEquals("about", a.page)
        assertEquals(listOf("settings#2"), a.backStack)
        a.goBack()
        assertEquals("settings", a.page)
        assertEquals(2, a.settingsTab)
    }

    @Test
    fun stepsPagesLeadWithConnectWhileIdle() {
        for ((page, title, action) in listOf(
            Triple("steps-wl", R.string.steps_title_wl, R.string.steps_connect_wl),
            Triple("steps-wd", R.string.steps_title_wd, R.string.steps_connect_wd),
        )) {
            // Each page gets a fresh start through diplay(), so the connection progress is idle
            // and the connect action is offered.
            val a = diplay(page).get()
            val texts = a.texts()
            assertTrue(texts.toString(), texts.contains(a.getString(title)))
            assertTrue(texts.toString(), texts.contains(a.getString(action)))
            assertTrue(texts.toString(), texts.contains(a.getString(R.string.back)))
        }
    }

    @Test
    fun languageChipSwitchesTheAppLanguageAndLongPressFollowsTheSystem() {
        val c = diplay("steps-wl")
        val a = c.get()
        a.tap("\u4e2d\u6587")
        assertEquals("zh", AppLocale.preference(a))
        // The chip is looked up again on the current activity, and either label is accepted.
        c.get().window.decorView.tree().first { (it as? TextView)?.text == "\u4e2d\u6587" || (it as? TextView)?.text == "English" }
            .performLongClick()
        assertEquals("system", AppLocale.preference(a))
    }

    @Test
    fun wheelWizardCarriesThePreselectedKey() {
        val a = diplay().get()
        a.startWheelWizard(WheelAction.NEXT)
        val started = shadowOf(a).nextStartedActivity
        assertEquals(WheelKeysActivity::class.java.name, started.component!!.className)
        assertEquals(WheelAction.NEXT.storageKey, started.getStringExtra("com.evvelin.xcertplay.extra.WHEEL_ACTION"))
        // With no key, the extra is left out of the intent altogether rather than sent empty.
        a.startWheelWizard(null)
        assertFalse(shadowOf(a).nextStartedActivity.hasExtra("com.evvelin.xcertplay.extra.WHEEL_ACTION"))
    }
}
