/*
 * Tests the first-run notice and what start-up does around it: the countdown button, the
 * permission round and planned connect the notice holds back, the timed radio wait, and the
 * recovery pages the screen can open on. Shared preferences carry state between steps:
 * "first_run_notice" holds acknowledged, and "diplay" holds the saved phone and
 * startup_permissions_asked. Time is moved with ShadowSystemClock followed by idle(), so the
 * countdown and the 30 s wait finish without real delay.
 */
package com.evvelin.xcertplay

import android.app.Activity
import android.app.AlertDialog
import android.content.Intent
import android.os.SystemClock
import android.widget.Button
import android.widget.TextView
import com.qipay.R
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowSystemClock
import java.time.Duration

/** The first-run notice and the recovery pages the CarPlay screen opens. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w1024dp-h600dp-land-mdpi")
class DiPlayNoticeTest {

    @Test
    fun firstRunNoticeCanOnlyBeClosedAfterItsTenSecondCountdown() {
        val a = diplay(noticeRead = false).get()
        val notice = a.firstRunNoticeDialog!!
        assertTrue(notice.isShowing)
        // The button is found by its tag because its text changes as the countdown runs.
        val button = notice.window!!.decorView.findViewWithTag<Button>("first-run-notice-button")
        // The label carries the seconds left, starting at 10, and the button stays disabled until
        // the countdown ends.
        assertEquals(a.getString(R.string.got_it) + " (10)", button.text.toString())
        assertFalse(button.isEnabled)
        // A second check reports the notice without stacking another dialog.
        assertTrue(a.firstRunNoticePending())
        assertSame(notice, ShadowDialog.getLatestDialog())
        // 10 − 4 leaves 6 seconds on the label.
        ShadowSystemClock.advanceBy(Duration.ofSeconds(4))
        idle()
        assertEquals(a.getString(R.string.got_it) + " (6)", button.text.toString())
        // A click before the countdown ends leaves the notice open.
        button.performClick()
        assertTrue(notice.isShowing)
        ShadowSystemClock.advanceBy(Duration.ofSeconds(6))
        idle()
        assertTrue(button.isEnabled)
        assertEquals(a.getString(R.string.got_it), button.text.toString())
        // Once enabled, a click dismisses the notice and stores acknowledged = true in
        // "first_run_notice", so firstRunNoticePending() turns false.
        button.performClick()
        assertFalse(notice.isShowing)
        assertTrue(a.getSharedPreferences("first_run_notice", 0).getBoolean("acknowledged", false))
        assertFalse(a.firstRunNoticePending())
    }

    @Test
    fun gotItCarriesStartUpOnIntoThePermissionRoundAndThePlannedConnect() {
        val app = RuntimeEnvironment.getApplication()
        // A saved phone address gives start-up a connect to plan.
        app.getSharedPreferences("diplay", 0).edit().putString("phone_address", "00:11:22:33:44:55").commit()
        val a = diplay(noticeRead = false).get()
        idle()
        val notice = a.firstRunNoticeDialog!!
        // Held by the notice, the planned connect is kept and nothing is asked yet.
        assertEquals(true, a.pendingAutoConnect)
        assertNull(shadowOf(a).lastRequestedPermission)
        ShadowSystemClock.advanceBy(Duration.ofSeconds(10))
        idle()
        // Only after the 10 s countdown does the button close the notice and let the permission
        // round start, which here asks only for BLUETOOTH_CONNECT.
        notice.window!!.decorView.findViewWithTag<Button>("first-run-notice-button").performClick()
        val round = shadowOf(a).lastRequestedPermission
        assertEquals(listOf("android.permission.BLUETOOTH_CONNECT"), round.requestedPermissions.toList())
        // All five permissions are granted so that no later step stops on a refusal.
        shadowOf(app).grantPermissions("android.permission.BLUETOOTH_CONNECT", "android.permission.NEARBY_WIFI_DEVICES",
            "android.permission.ACCESS_COARSE_LOCATION", "android.permission.ACCESS_FINE_LOCATION", "android.permission.RECORD_AUDIO")
        // IntArray(n) is all zeros, which equals PackageManager.PERMISSION_GRANTED for every
        // requested permission.
        a.onRequestPermissionsResult(round.requestCode, round.requestedPermissions, IntArray(round.requestedPermissions.size))
        idle()
        // The request started for a result after the round is answered with RESULT_OK, after which
        // the activity is left waiting on the radios.
        val enable = shadowOf(a).nextStartedActivityForResult
        shadowOf(a).receiveResult(enable.intent, Activity.RESULT_OK, null)
        idle()
        assertTrue(a.autoStartWaiting)
        // The radios stay off, so the planned connect goes ahead after 30 s and asks for notifications.
        ShadowSystemClock.advanceBy(Duration.ofSeconds(30))
        idle()
        // Once the wait runs out, the next request is for notifications alone.
        assertEquals("android.permission.POST_NOTIFICATIONS", shadowOf(a).lastRequestedPermission.requestedPermissions.single())
    }

    @Test
    fun closingTheScreenEndsTheRadioWait() {
        val app = RuntimeEnvironment.getApplication()
        // With the notice read, the phone saved and the permission round done, the AUTO_START
        // launch goes straight into the radio wait.
        app.getSharedPreferences("first_run_notice", 0).edit().putBoolean("acknowledged", true).commit()
        app.getSharedPreferences("diplay", 0).edit().putString("phone_address", "00:11:22:33:44:55")
            .putBoolean("startup_permissions_asked", true).commit()
        val boot = Intent(app, DiPlayActivity::class.java).putExtra("com.evvelin.xcertplay.extra.AUTO_START", true)
        val screen = Robolectric.buildActivity(DiPlayActivity::class.java, boot).setup()
        idle()
        assertTrue(screen.get().autoStartWaiting)
        // The screen is torn down before the 30 s elapse; the absence of any later permission
        // request shows the wait ended with it.
        screen.pause().stop().destroy()
        ShadowSystemClock.advanceBy(Duration.ofSeconds(30))
        idle()
        assertNull(shadowOf(screen.get()).lastRequestedPermission)
    }

    @Test
    fun wirelessRecoveryGoesHomeAndAsksBeforeResettingButWaitsForTheNotice() {
        // While the notice is unread, the recovery page stays as requested and the notice is the
        // dialog on top.
        val held = diplay("wireless-recovery", noticeRead = false).get()
        assertEquals("wireless-recovery", held.page)
        assertSame(held.firstRunNoticeDialog, ShadowDialog.getLatestDialog())

        // Once the notice is read, the same page leads home and shows a confirmation dialog whose
        // positive button reads reset_and_connect, so nothing is reset without a yes.
        val a = diplay("wireless-recovery").get()
        assertEquals("home", a.page)
        val ask = ShadowDialog.getLatestDialog() as AlertDialog
        assertTrue(ask.isShowing)
        assertTrue(ask.window!!.decorView.texts().contains(a.getString(R.string.reset_carplay_wi_fi_2)))
        assertEquals(a.getString(R.string.reset_and_connect), ask.getButton(AlertDialog.BUTTON_POSITIVE).text.toString())
    }

    @Test
    fun pairIphoneRecoveryGoesHomeForgetsTheSavedPhoneAndPicksAgain() {
        val app = org.robolectric.RuntimeEnvironment.getApplication()
        app.getSharedPreferences("diplay", 0).edit()
            .putString("phone_address", "00:11:22:33:44:55").putString("phone_name", "iPhone").commit()
        // The pair-iphone page goes home with an empty back stack, removes the saved phone_address
        // and phone_name, and leaves pendingWireless set so a phone is picked again.
        val a = diplay("pair-iphone").get()
        idle()
        assertEquals("home", a.page)
        assertTrue(a.backStack.isEmpty())
        assertNull(a.getSharedPreferences("diplay", 0).getString("phone_address", null))
        assertNull(a.getSharedPreferences("diplay", 0).getString("phone_name", null))
        assertTrue(a.pendingWireless)
    }
}
