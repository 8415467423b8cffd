package com.evvelin.xcertplay

import android.app.AlertDialog
import android.bluetooth.BluetoothAdapter
import android.provider.Settings
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.RadioButton
import com.evvelin.xcertplay.orchestration.WirelessHotspotMode
import com.qipay.R
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowBluetoothDevice
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowToast

/** Dialogs and rules behind the settings pages of the launcher screen. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w1024dp-h600dp-land-mdpi")
class DiPlaySettingsDialogsTest {

    private fun latest(): AlertDialog {
        idle()
        return ShadowDialog.getLatestDialog() as AlertDialog
    }

    private fun AlertDialog.press(which: Int) {
        getButton(which).performClick()
        idle()
    }

    private fun AlertDialog.field() = window!!.decorView.tree().first { it is EditText } as EditText

    @Test
    fun externalWifiPasswordIsKeptPerNetwork() {
        val a = diplay("settings").get()
        a.askExternalWifiPassword("Garage")
        latest().field().setText("secret-123")
        latest().press(AlertDialog.BUTTON_POSITIVE)
        a.askExternalWifiPassword("Office")
        assertEquals("", latest().field().text.toString())
        latest().press(AlertDialog.BUTTON_NEGATIVE)
        a.askExternalWifiPassword("Garage")
        assertEquals("secret-123", latest().field().text.toString())
        val saved = a.getSharedPreferences("xcertplay_external_wifi", 0)
        assertEquals("secret-123", saved.getString("Garage", null))
        assertNull(saved.getString("Office", null))
    }

    @Test
    fun switchPhoneListsAPairedIphoneWhoseNameCannotBeRead() {
        val adapter = BluetoothAdapter.getDefaultAdapter()
        shadowOf(adapter).setEnabled(true)
        val phone = ShadowBluetoothDevice.newInstance("00:11:22:33:44:55")
        // Without the Bluetooth connect permission the name read throws; the remembered phone is listed.
        shadowOf(phone).setShouldThrowSecurityExceptions(true)
        shadowOf(adapter).setBondedDevices(setOf(phone))
        RuntimeEnvironment.getApplication().getSharedPreferences("diplay", 0).edit().putString("phone_address", phone.address).commit()
        val a = diplay("settings").get()
        DiPlayActivityLambda12(a, 17)()
        assertTrue(latest().window!!.decorView.texts().contains(a.getString(R.string.paired_device)))
    }

    @Test
    fun hotspotNamesAndPasswordsAreChecked() {
        val a = diplay().get()
        assertEquals(a.getString(R.string.hotspot_error_empty_name), a.hotspotError("  ", "password1"))
        assertNull(a.hotspotError("a".repeat(32), ""))
        assertEquals(a.getString(R.string.hotspot_error_long_name), a.hotspotError("\u8f66".repeat(11), "password1"))
        assertEquals(a.getString(R.string.hotspot_error_invalid_character), a.hotspotError("Car\u0000", "password1"))
        assertEquals(a.getString(R.string.hotspot_error_invalid_character), a.hotspotError("Car", "pass\u0000word"))
        assertEquals(a.getString(R.string.hotspot_error_password_length), a.hotspotError("Car", "short"))
        assertEquals(a.getString(R.string.hotspot_error_password_length), a.hotspotError("Car", "x".repeat(64)))
        assertNull(a.hotspotError("Car", "x".repeat(63)))
    }

    @Test
    fun wirelessLinkChoiceIsSavedForTheNextConnection() {
        val a = diplay("settings").get()
        a.applyWirelessLink(WirelessHotspotMode.LOCAL_ONLY_HOTSPOT)
        val prefs = a.getSharedPreferences("xcertplay_airplay", 0)
        assertEquals("MANUAL", prefs.getString("wireless_hotspot_mode", null))
        assertEquals(a.getString(R.string.saved_for_your_next_connection), ShadowToast.getTextOfLatestToast())
        a.applyWirelessLink(WirelessHotspotMode.WIFI_P2P)
        assertEquals("WIFI_P2P", prefs.getString("wireless_hotspot_mode", null))
        assertEquals("settings", a.page)
    }

    @Test
    fun singleChoiceRowAppliesAPickAndOnlyReappliesWhenAsked() {
        val a = diplay("settings").get()
        val picks = ArrayList<Int>()
        val layout = LinearLayout(a)
        a.choice(layout, "Rotation", listOf("Auto", "90"), 0, reapply = false) { picks += it }
        val row = layout.tree().first { it.isClickable }
        row.performClick()
        val list = latest().listView
        list.performItemClick(list, 1, 1L)
        assertEquals(listOf(1), picks)
        assertTrue(layout.tree().any { (it as? android.widget.TextView)?.text == "90" })
        row.performClick()
        latest().listView.let { it.performItemClick(it, 1, 1L) }
        assertEquals(listOf(1), picks)
    }

    @Test
    fun carBluetoothThatWillNotStayOnOffersTheCableAndANoteOnlyOnce() {
        val a = diplay().get()
        BluetoothRoute.announced = false
        a.explainCarBluetoothCrash(true)
        assertEquals(a.getString(R.string.car_bluetooth_wont_stay_on), ShadowToast.getTextOfLatestToast())
        ShadowToast.reset()
        a.explainCarBluetoothCrash(true)
        assertEquals(0, ShadowToast.shownToastCount())
        a.explainCarBluetoothCrash(false)
        latest().press(AlertDialog.BUTTON_POSITIVE)
        assertFalse(a.getSharedPreferences("xcertplay_airplay", 0).getBoolean("wireless_enabled", true))
    }

    @Test
    fun vendorBluetoothNoticeIsADialogOnceThenAToastOrNothing() {
        val a = diplay().get()
        VendorBluetoothNotice.shownThisProcess = false
        a.offerVendorGuidance(true)
        assertTrue(latest().window!!.decorView.texts().contains(a.getString(R.string.vendor_bluetooth_title)))
        latest().dismiss()
        ShadowToast.reset()
        a.offerVendorGuidance(true)
        assertEquals(0, ShadowToast.shownToastCount())
        a.offerVendorGuidance(false)
        assertEquals(a.getString(R.string.vendor_bluetooth_use_usb), ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun stepLabelsNameCentrePercentAndNativeScale() {
        val a = diplay().get()
        assertEquals(a.getString(R.string.marker_centre_default), a.markerStepLabel("lower", 0, "upper"))
        assertEquals("lower 30 %", a.markerStepLabel("lower", -3, "upper"))
        assertEquals("upper 20 %", a.markerStepLabel("lower", 2, "upper"))
        assertEquals(a.getString(R.string.resolution_scale_pct, 70), a.resolutionScaleCaption(7))
        assertEquals(a.getString(R.string.resolution_native) + " \u00b7 100%", a.resolutionScaleCaption(10))
    }

    @Test
    fun stagedUpdateNeedsItsRecordAndItsApk() {
        val a = diplay().get()
        val prefs = a.getSharedPreferences("free_auto_staged_update", 0)
        prefs.edit().putInt("versionCode", 42).putString("versionName", "2.0").putString("apkUrl", "https://u.example/a.apk").commit()
        assertNull(DiPlayActivity.KeptUpdate.load(a))
        val apk = java.io.File(java.io.File(a.filesDir, "update").apply { mkdirs() }, "staged.apk").apply { writeText("apk") }
        val kept = DiPlayActivity.KeptUpdate.load(a)!!
        assertEquals(42, kept.available.manifest.versionCode)
        assertEquals(apk, kept.apk)
        prefs.edit().remove("versionName").commit()
        assertNull(DiPlayActivity.KeptUpdate.load(a))
    }

    @Test
    fun unknownSourcesDialogOpensThisAppsInstallPermission() {
        val a = diplay().get()
        a.askForUnknownSources()
        latest().press(AlertDialog.BUTTON_POSITIVE)
        val opened = shadowOf(a).nextStartedActivity
        assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, opened.action)
        assertEquals("package:" + a.packageName, opened.dataString)
    }

    @Test
    fun carHotspotOffDialogLeadsToTheCarSettingsOrItsWifi() {
        val a = diplay().get()
        a.getSharedPreferences("xcertplay_airplay", 0).edit().putString("manual_hotspot_ssid", "MyCar").commit()
        a.carHotspotOffDialog()
        assertTrue(latest().window!!.decorView.texts().contains(a.getString(R.string.msg_car_hotspot_connect, "MyCar")))
        latest().press(AlertDialog.BUTTON_POSITIVE)
        assertEquals(Settings.ACTION_SETTINGS, shadowOf(a).nextStartedActivity.action)
        a.carHotspotOffDialog()
        latest().press(AlertDialog.BUTTON_NEUTRAL)
        assertEquals(Settings.ACTION_WIFI_SETTINGS, shadowOf(a).nextStartedActivity.action)
    }

    @Test
    fun rotationIsTriedThenKeptOrRevertedAtZero() {
        val a = diplay("settings").get()
        val before = a.requestedOrientation
        var turned = before
        fun try90(): AlertDialog {
            a.tap(a.getString(R.string.display_and_performance))
            a.tap(a.getString(R.string.screen_rotation))
            latest().window!!.decorView.tree()
                .first { it is RadioButton && it.text.startsWith(a.rotationLabel(ScreenRotation.Choice.R90)) }.performClick()
            latest().press(AlertDialog.BUTTON_POSITIVE)
            assertNotEquals(before, a.requestedOrientation)
            turned = a.requestedOrientation
            return latest().also { assertTrue(it.window!!.decorView.texts().contains(a.getString(R.string.screen_rotation_keep_title))) }
        }
        val trial = try90()
        ShadowLooper.idleMainLooper(10, java.util.concurrent.TimeUnit.SECONDS)
        assertFalse(trial.isShowing)
        assertEquals(before, a.requestedOrientation)
        assertEquals(ScreenRotation.Choice.AUTO, ScreenRotation.saved(a))
        try90().press(AlertDialog.BUTTON_POSITIVE)
        ScreenRotation.trial = null
        assertEquals(ScreenRotation.Choice.R90, ScreenRotation.saved(a))
        assertEquals(turned, diplay().get().requestedOrientation)
    }
}
