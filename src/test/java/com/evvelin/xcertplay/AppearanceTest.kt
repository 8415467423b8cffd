package com.evvelin.xcertplay

import android.Manifest
import android.app.UiModeManager
import android.content.Context
import android.content.res.Configuration
import android.location.Location
import android.location.LocationManager
import android.os.SystemClock
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.util.Calendar
import java.util.TimeZone

/** Automatic dark mode: the stored choice, the car's night flag, and the sun at the car's place. */
@RunWith(RobolectricTestRunner::class)
class AppearanceTest {
    private val app: Context = RuntimeEnvironment.getApplication()
    private val prefs = app.getSharedPreferences("diplay", Context.MODE_PRIVATE)

    @Before
    fun forgetThePlace() {
        SunLocation.loaded = false
        SunLocation.place = null
        SunLocation.lastLookupElapsed = 0
        Appearance.sunCache = null
    }

    private fun day(zone: String, year: Int, month: Int, date: Int): Calendar =
        Calendar.getInstance(TimeZone.getTimeZone(zone)).apply { clear(); set(year, month - 1, date, 12, 0) }

    @Test
    fun storedChoiceAndTheCarsNightFlagDecideTheAppsTheme() {
        Appearance.Mode.DARK.store(app)
        assertTrue(Appearance.isDark(app))
        Appearance.Mode.LIGHT.store(app)
        assertFalse(Appearance.isDark(app))
        Appearance.Mode.AUTO.store(app)
        RuntimeEnvironment.setQualifiers("+night")
        assertTrue(Appearance.isDark(app))
    }

    @Test
    fun sunTimesComeFromTheLastKnownPlaceKeptToATenthOfADegree() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION)
        val locations = app.getSystemService(LocationManager::class.java)!!
        shadowOf(locations).setLastKnownLocation(LocationManager.NETWORK_PROVIDER,
            Location(LocationManager.NETWORK_PROVIDER).apply { latitude = 52.52; longitude = 13.41 })
        val berlin = Appearance.sunToday(app, day("Europe/Berlin", 2024, 6, 21)) as SunTimes.Day.Normal
        // Berlin at midsummer: sunrise about 04:43, sunset about 21:33 (CEST).
        assertEquals(283.0, berlin.sunriseMinute, 5.0)
        assertEquals(1293.0, berlin.sunsetMinute, 5.0)
        assertEquals(525, prefs.getInt("sun_latitude_tenths", 0))
        assertEquals(134, prefs.getInt("sun_longitude_tenths", 0))
        assertTrue(Appearance.decide(Appearance.Mode.AUTO, 0, null, 22 * 60, berlin).let { it.dark && it.source == Appearance.Source.SUN })
        assertFalse(Appearance.decide(Appearance.Mode.AUTO, 0, null, 12 * 60, berlin).dark)

        // The place is looked up at most every ten minutes, and a 0,0 fix is no place.
        shadowOf(locations).setLastKnownLocation(LocationManager.NETWORK_PROVIDER,
            Location(LocationManager.NETWORK_PROVIDER).apply { latitude = 0.0; longitude = 0.0 })
        SunLocation.lastLookupElapsed = 0
        Appearance.sunToday(app, day("Europe/Berlin", 2024, 6, 21))
        assertEquals(SunLocation.Place(525, 134), SunLocation.place)

        // North of the polar circle there is no sunrise or sunset at the solstices.
        SunLocation.place = SunLocation.Place(697, 190)
        SunLocation.lastLookupElapsed = SystemClock.elapsedRealtime().coerceAtLeast(1)
        assertSame(SunTimes.Day.PolarDay, Appearance.sunToday(app, day("Europe/Oslo", 2024, 6, 21)))
        assertSame(SunTimes.Day.PolarNight, Appearance.sunToday(app, day("Europe/Oslo", 2024, 12, 21)))
    }

    @Test
    fun automaticModeWeighsCarFlagsSunAndClockInOrder() {
        val night = Configuration.UI_MODE_NIGHT_YES
        val dayFlag = Configuration.UI_MODE_NIGHT_NO
        val sun = SunTimes.Day.Normal(300.0, 1200.0)
        fun auto(uiMode: Int, systemNight: Int?, minute: Int, day: SunTimes.Day?) = Appearance.decide(Appearance.Mode.AUTO, uiMode, systemNight, minute, day)
        assertEquals(Appearance.Decision(true, Appearance.Source.FIXED), Appearance.decide(Appearance.Mode.DARK, dayFlag, null, 720, sun))
        // The car's night flag wins over the sun; its day flag only counts when the system follows the car.
        assertEquals(Appearance.Decision(true, Appearance.Source.CAR), auto(night, null, 720, sun))
        assertEquals(Appearance.Decision(false, Appearance.Source.CAR), auto(dayFlag, UiModeManager.MODE_NIGHT_AUTO, 0, sun))
        assertEquals(Appearance.Decision(true, Appearance.Source.SUN, sun), auto(dayFlag, UiModeManager.MODE_NIGHT_NO, 0, sun))
        // A sunset past local midnight: dark only from then until sunrise.
        val late = SunTimes.Day.Normal(300.0, 1500.0)
        assertEquals(listOf(false, true, false), listOf(30, 120, 600).map { auto(0, null, it, late).dark })
        // Without sun times the clock decides: dark before 06:30 and from 18:30.
        assertEquals(listOf(true, false, false, true), listOf(389, 390, 1109, 1110).map { auto(0, null, it, SunTimes.Day.PolarDay).dark })
    }
}
