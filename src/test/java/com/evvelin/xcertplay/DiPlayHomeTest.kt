/*
 * Drives the home screen through the activity controller that diplay() returns: tiles and chips
 * are tapped by their label text, and permission requests, dialogs and started activities are read
 * back through Robolectric shadows. HostLaunch.userStopped and ConnectionProgress.state are
 * reached statically rather than through the activity, so the tests that depend on them set them
 * before acting.
 */
package com.evvelin.xcertplay

import android.app.AlertDialog
import android.provider.Settings
import android.content.Intent
import android.content.pm.PackageManager
import com.qipay.R
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowDialog

/** The home page's tiles, status row and rail. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w1024dp-h600dp-land-mdpi")
class DiPlayHomeTest {

    @Test
    fun wirelessTileAsksForNearbyDevicesAndExplainsARefusal() {
        // The start-up permission round is over, so the tile's own request is the one on screen.
        RuntimeEnvironment.getApplication().getSharedPreferences("diplay", 0).edit()
            .putBoolean("startup_permissions_asked", true).commit()
        val a = diplay().get()
        a.tap(a.getString(R.string.tile_wireless_title))
        val ask = shadowOf(a).lastRequestedPermission
        assertEquals(listOf(android.Manifest.permission.BLUETOOTH_CONNECT), ask.requestedPermissions.toList())
        // Refusing the single requested permission leads to the explanation dialog that is read
        // next.
        a.onRequestPermissionsResult(ask.requestCode, ask.requestedPermissions, intArrayOf(PackageManager.PERMISSION_DENIED))
        idle()
        val help = ShadowDialog.getLatestDialog() as AlertDialog
        assertTrue(help.window!!.decorView.texts().contains(a.getString(R.string.nearby_devices)))
        help.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        idle()
        // The positive button opens the app's system details page, and the activity keeps
        // BLUETOOTH_PERMISSION as the step to return to.
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, shadowOf(a).nextStartedActivity.action)
        assertEquals(DiPlayActivity.ReturnStep.BLUETOOTH_PERMISSION, a.pendingReturnStep)
    }

    @Test
    fun stopFromTheStatusRowIsAUserStopThatTheNextLauncherStartClears() {
        val a = diplay().get()
        // Starting collapsed makes the toggle observable, because it must flip stepsExpanded to
        // true.
        ConnectionProgress.set(ConnectionProgress.state.copy(stepsExpanded = false))
        a.onRowAction(ConnectionUi.RowAction.TOGGLE_STEPS)
        assertTrue(ConnectionProgress.state.stepsExpanded)
        // STOP records a user stop and collapses the steps again.
        a.onRowAction(ConnectionUi.RowAction.STOP)
        idle()
        assertTrue(HostLaunch.userStopped)
        assertFalse(ConnectionProgress.state.stepsExpanded)
        // A fresh launch through diplay() clears the user-stop flag.
        diplay()
        assertFalse(HostLaunch.userStopped)
    }

    @Test
    fun carHomeChipClosesTheScreen() {
        val a = diplay().get()
        a.tap(a.getString(R.string.car_home))
        assertTrue(a.isFinishing)
    }

    @Test
    fun carPlayScreenOpensOnlyAfterTheNoticeAndNotAfterAUserStop() {
        // With the notice unread, openProjection starts nothing, and the same holds while
        // userStopped is true.
        val held = diplay(noticeRead = false).get()
        held.openProjection(false)
        assertNull(shadowOf(held).nextStartedActivity)
        val a = diplay().get()
        HostLaunch.userStopped = true
        a.openProjection(false)
        assertNull(shadowOf(a).nextStartedActivity)
        HostLaunch.userStopped = false
        a.openProjection(false)
        val host = shadowOf(a).nextStartedActivity
        assertEquals(CarPlayHostActivity::class.java.name, host.component!!.className)
        // FLAG_ACTIVITY_REORDER_TO_FRONT brings an existing host activity forward rather than
        // stacking a second one.
        assertTrue(host.flags and Intent.FLAG_ACTIVITY_REORDER_TO_FRONT != 0)
    }
}
