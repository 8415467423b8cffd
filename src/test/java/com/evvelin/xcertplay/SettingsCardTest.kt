/*
 * Opens DiPlayActivity on its settings page through the page extra and works each card through its
 * views, then checks the resulting preference keys, files, dialogs and started intents. Switches
 * are found by content description, buttons by their text, and rows by climbing from a title to
 * the nearest ancestor with a click listener. Dialogs are reached through ShadowAlertDialog's
 * latest dialog, and the main looper is idled wherever work is posted. The settings live in
 * several named preference files, so each assertion names both the file and the key.
 */
package com.evvelin.xcertplay

import android.Manifest
import android.app.AlertDialog
import android.content.Context
import android.content.Intent
import android.content.pm.PackageInfo
import android.content.pm.PackageManager
import android.net.wifi.WifiManager
import android.os.Looper
import android.provider.Settings
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.RadioButton
import android.widget.Switch
import android.widget.TextView
import com.evvelin.xcertplay.airplay.SteeringWheelKeys
import com.evvelin.xcertplay.airplay.WheelAction
import com.qipay.R
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowWifiInfo
import java.io.File

/** The settings page's cards, opened as the launcher opens them and used through their views. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w480dp-h800dp-port-mdpi")
class SettingsCardTest {
    private val app = RuntimeEnvironment.getApplication()
    private val airplay = app.getSharedPreferences("xcertplay_airplay", Context.MODE_PRIVATE)

    /**
     * The page extra opens the settings page at launch, just as the launcher does.
     */
    private fun open(): DiPlayActivity = Robolectric.buildActivity(
        DiPlayActivity::class.java, Intent(app, DiPlayActivity::class.java).putExtra("page", "settings"),
    ).setup().get()

    @Test
    fun connectionCardSwitchesSaveTheStartChoices() {
        val a = open()
        // Each read below defaults to true, so the check only passes if one click actually wrote
        // false.
        a.switch(app.getString(R.string.connect_when_diplay_opens)).performClick()
        a.switch(app.getString(R.string.open_after_the_car_starts)).performClick()
        assertFalse(app.getSharedPreferences("diplay", 0).getBoolean("auto_connect", true))
        assertFalse(airplay.getBoolean("auto_start_on_boot", true))
    }

    @Test
    fun externalWifiLinkAsksForThePasswordOfTheJoinedNetworkAndChecksItsLength() {
        // Reports the current connection as "CarNet" with network id 3, so the page has a joined
        // network to ask a password for.
        val wifi = app.getSystemService(WifiManager::class.java)
        val info = ShadowWifiInfo.newInstance()
        shadowOf(info).setSSID("CarNet")
        shadowOf(info).setNetworkId(3)
        shadowOf(wifi).setConnectionInfo(info)
        val a = open()
        a.row(app.getString(R.string.wireless_link_row)).performClick()
        val choice = ShadowAlertDialog.getLatestAlertDialog()
        // The external option is picked by the start of its label, because the label may carry
        // more text after the name.
        choice.views().filterIsInstance<RadioButton>().first { it.text.startsWith(app.getString(R.string.external_wifi)) }.performClick()
        choice.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        // Idling lets the choice dialog finish its positive action and open the password dialog.
        idle()
        // Choosing external Wi-Fi also turns off automatic hotspot selection.
        assertEquals("EXTERNAL_WIFI", airplay.getString("wireless_hotspot_mode", null))
        assertFalse(airplay.getBoolean("wireless_hotspot_auto_select", true))

        val ask = ShadowAlertDialog.getLatestAlertDialog()
        val field = ask.views().filterIsInstance<EditText>().single()
        // Passwords are stored in their own preference file, keyed by SSID.
        val stored = app.getSharedPreferences("xcertplay_external_wifi", 0)
        // "short" has five characters, which is below the accepted length, so the dialog stays
        // open with the error and stores nothing; "long enough" is accepted.
        field.setText("short")
        ask.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        assertTrue(ask.isShowing)
        assertTrue(ask.views().filterIsInstance<TextView>().any { it.text.toString() == app.getString(R.string.hotspot_error_password_length) })
        assertFalse(stored.contains("CarNet"))
        field.setText("long enough")
        ask.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        assertFalse(ask.isShowing)
        assertEquals("long enough", stored.getString("CarNet", null))
    }

    @Test
    fun displayAndAudioSwitchesWriteTheirSettings() {
        val a = open()
        // Efficient video and right-hand drive are switched on, while the full-screen click turns
        // both bar-hiding settings off.
        a.switch(app.getString(R.string.efficient_video)).performClick()
        a.switch(app.getString(R.string.right_hand_drive)).performClick()
        a.switch(app.getString(R.string.full_screen)).performClick()
        assertTrue(airplay.getBoolean("hevc_enabled", false))
        assertTrue(airplay.getBoolean("right_hand_drive", false))
        assertFalse(airplay.getBoolean("hide_top_bar", true))
        assertFalse(airplay.getBoolean("hide_bottom_bar", true))
        val focus = a.switch(app.getString(R.string.contrib_audio_home_toggle_audio_focus))
        // Does not assume a default: it reads the stored value, checks that the switch shows it,
        // then expects one click to invert it.
        val was = airplay.getBoolean("audio_focus_enabled", false)
        assertEquals(was, focus.isChecked)
        focus.performClick()
        assertEquals(!was, airplay.getBoolean("audio_focus_enabled", was))
    }

    @Test
    fun bluetoothCardOpensTheSystemBluetoothSettings() {
        val a = open()
        a.button(app.getString(R.string.bt273_open_system)).performClick()
        // nextStartedActivity returns the earliest intent the activity started that has not been
        // read yet.
        assertEquals(Settings.ACTION_BLUETOOTH_SETTINGS, shadowOf(a).nextStartedActivity.action)
    }

    @Test
    fun locationReportingAsksForPreciseLocationAndTurnsItselfOffWhenRefused() {
        val a = open()
        // Switching on saves true first, then requests both the fine and coarse location
        // permissions.
        a.switch(app.getString(R.string.report_location_to_iphone)).performClick()
        assertTrue(airplay.getBoolean("location_reporting_enabled", false))
        val request = shadowOf(a).lastRequestedPermission
        assertArrayEquals(arrayOf(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION),
            request.requestedPermissions)
        // Delivers a denial of both permissions straight to the callback with the same request
        // code; after idling, the setting and the switch must both be off.
        a.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
            intArrayOf(PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_DENIED))
        idle()
        assertFalse(airplay.getBoolean("location_reporting_enabled", true))
        assertFalse(a.switch(app.getString(R.string.report_location_to_iphone)).isChecked)
    }

    @Test
    fun wheelKeyCardDeletesOneKeyAndClearsAllAfterConfirming() {
        // Two learned keys, with codes 300 and 301, give one row to delete and one that must
        // survive.
        SteeringWheelKeys.save(app, mapOf(WheelAction.NEXT to 300, WheelAction.SIRI to 301))
        val a = open()
        // Each wheel row is tagged "wheel:" followed by its action's storage key.
        val next = a.window.decorView.findViewWithTag<ViewGroup>("wheel:" + WheelAction.NEXT.storageKey)
        assertTrue(next.views().any { it is TextView && it.text.toString() == app.getString(R.string.wheel5_row_learned, 300) })
        next.views().filterIsInstance<Button>().first { it.text.toString() == app.getString(R.string.wheel5_delete) }.performClick()
        assertEquals(mapOf(WheelAction.SIRI to 301), SteeringWheelKeys.load(app))

        a.button(app.getString(R.string.wheel_keys_clear_all)).performClick()
        // Clearing takes effect only after the confirm dialog's positive button; idling runs the
        // clearing.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        idle()
        assertTrue(SteeringWheelKeys.load(app).isEmpty())
    }

    @Test
    fun carIdentityResetDropsTheCustomLogoAndName() {
        File(app.filesDir, "airplay-icon.png").writeBytes(byteArrayOf(1))
        AirPlayPersistence.saveOemLabel(app, "My car")
        val a = open()
        // While a label is saved, the logo row shows it; after the reset, the row shows the
        // default-value string formatted with defaultOemLabel.
        assertEquals("My car", a.value(app.getString(R.string.car_brand_logo)))
        a.row(app.getString(R.string.car_brand_reset_default)).performClick()
        assertFalse(File(app.filesDir, "airplay-icon.png").exists())
        assertEquals(app.getString(R.string.car_brand_default_value, AirPlayPersistence.defaultOemLabel(app)),
            a.value(app.getString(R.string.car_brand_logo)))
    }

    @Test
    fun updateCheckWithoutAnAddressAsksForOneAndSavesItTrimmed() {
        val a = open()
        // With no saved address, the check shows a prompt text and opens an input dialog; the
        // address entered there is saved with the surrounding spaces trimmed and shown as the
        // row's value.
        a.button(app.getString(R.string.check_for_updates)).performClick()
        assertTrue(a.views().any { it is TextView && it.text.toString() == app.getString(R.string.update_set_url_first) })
        val dialog = ShadowAlertDialog.getLatestAlertDialog()
        dialog.views().filterIsInstance<EditText>().single().setText("  http://127.0.0.1:8080/app  ")
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        idle()
        assertEquals("http://127.0.0.1:8080/app", airplay.getString("update_base_url", null))
        assertEquals("http://127.0.0.1:8080/app", a.value(app.getString(R.string.update_source_url)))
    }

    @Test
    fun helpCardOpensTheHeadUnitCheck() {
        val a = open()
        a.button(app.getString(R.string.row_open)).performClick()
        // component is null for an implicit intent, so a safe call is used here.
        assertEquals(HeadUnitCheckActivity::class.java.name, shadowOf(a).nextStartedActivity.component?.className)
    }

    @Test
    fun hudCardShowsTheFoundOutputPathAndSavesTheNavigationSwitch() {
        // Installing a package with this name makes the HUD card show its matching output path;
        // the navigation setting defaults to true, so reading false shows the click saved it.
        shadowOf(app.packageManager).installPackage(PackageInfo().apply { packageName = "com.byd.amapservice" })
        val a = open()
        assertTrue(a.views().any { it is TextView && it.text.toString() == app.getString(R.string.hud_match_path_amap) })
        a.switch(app.getString(R.string.navigation_on_hud_and_instrument_cluster)).performClick()
        assertFalse(app.getSharedPreferences("diplay_byd_outputs", 0).getBoolean("navigation_enabled", true))
    }

    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /**
     * Lists the view and all of its descendants in pre-order, hidden ones included.
     */
    private fun View.views(): List<View> =
        listOf(this) + if (this is ViewGroup) (0 until childCount).flatMap { getChildAt(it).views() } else emptyList()

    private fun DiPlayActivity.views() = window.decorView.views()
    private fun AlertDialog.views() = window!!.decorView.views()

    /**
     * Matches a switch by its content description rather than its text, and the first match wins.
     */
    private fun DiPlayActivity.switch(title: String) =
        views().filterIsInstance<Switch>().first { it.contentDescription == title }

    private fun DiPlayActivity.button(text: String) =
        views().filterIsInstance<Button>().first { it.text.toString() == text }

    /** The clickable value row whose title is [title]. */
    private fun DiPlayActivity.row(title: String): View {
        var view: View = views().filterIsInstance<TextView>().first { it.text.toString() == title }
        // Climbs from the title to the nearest ancestor that has a click listener; if none has
        // one, the cast fails at the top of the tree.
        while (!view.hasOnClickListeners()) view = view.parent as View
        return view
    }

    private fun DiPlayActivity.value(title: String): String =
        (row(title).views().filterIsInstance<RowValueBox>().single().getChildAt(0) as TextView).text.toString()
}
