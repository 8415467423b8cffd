/*
 * Decides whether the app is shown dark or light, and styles dialogs, toasts and a chosen
 * presentation display around that answer. isDark reads the saved Mode from the "diplay"
 * preferences. It then passes the UI mode, the system night setting, the minute of day and, in
 * AUTO only, today's sun times from sunToday to the clock-free decide. sunToday keeps a place
 * rounded to 0.1° in SunLocation and in the same preferences, refreshes it from the last known
 * location at most every ten minutes, and keeps one computed day in sunCache. recheckDelayMillis
 * tells callers when to ask again, and a separate group lists presentation displays as Candidates,
 * stores a Choice and matches it back.
 */
package com.evvelin.xcertplay

import android.Manifest
import android.app.AlertDialog
import android.app.UiModeManager
import android.content.Context
import android.content.res.Configuration
import android.hardware.display.DisplayManager
import android.location.LocationManager
import android.os.Build
import android.os.SystemClock
import android.util.DisplayMetrics
import android.util.Log
import android.view.Display
import android.view.Gravity
import android.view.View
import android.widget.TextView
import android.widget.Toast
import com.renbedor.v11.UiAppearance
import com.qipay.R
import com.evvelin.xcertplay.GenericClusterDisplay.Candidate
import com.evvelin.xcertplay.GenericClusterDisplay.Choice
import com.evvelin.xcertplay.compat.RealApi
import com.evvelin.xcertplay.compat.systemService
import java.util.Calendar
import kotlin.math.floor
import kotlin.math.roundToInt

object Appearance {

    /**
     * key is the stored form written by store and read back by mode(), which turns a missing or
     * unknown key into AUTO.
     */
    enum class Mode(val key: String) {
        AUTO("auto"), LIGHT("light"), DARK("dark");

        fun store(context: Context) {
            context.getSharedPreferences("diplay", Context.MODE_PRIVATE).edit().putString("appearance", key).apply()
        }
    }

    /**
     * Records which branch of decide produced the answer: fixed preference, car UI mode, sun times
     * or fixed clock hours.
     */
    enum class Source { FIXED, CAR, SUN, CLOCK }

    /**
     * day is only filled for SUN decisions; FIXED, CAR and CLOCK decisions leave it null.
     */
    data class Decision(val dark: Boolean, val source: Source, val day: SunTimes.Day? = null) {
        /** The sun times the decision rests on, when the sun rose and set that day. */
        val sun: SunTimes.Day.Normal? get() = day as? SunTimes.Day.Normal
    }

    /** Copy of the app configuration sized to the given display. */
    @Suppress("DEPRECATION")
    private fun sizeConfiguration(context: Context, display: Display): Configuration {
        val metrics = DisplayMetrics()
        display.getMetrics(metrics)
        // A zero or negative density falls back to 1 so the dp sizes stay finite; e.g. 1920x720 px
        // at density 1.5 gives 1280x480 dp, smallest width 480, landscape.
        val density = metrics.density.takeIf { it > 0f } ?: 1f
        val configuration = Configuration(context.resources.configuration)
        configuration.screenWidthDp = (metrics.widthPixels / density).toInt()
        configuration.screenHeightDp = (metrics.heightPixels / density).toInt()
        configuration.smallestScreenWidthDp = minOf(configuration.screenWidthDp, configuration.screenHeightDp)
        configuration.densityDpi = metrics.densityDpi
        configuration.orientation = if (metrics.widthPixels >= metrics.heightPixels) {
            Configuration.ORIENTATION_LANDSCAPE
        } else {
            Configuration.ORIENTATION_PORTRAIT
        }
        return configuration
    }

    /**
     * The Legacy styles are picked when RealApi.CLAIMED reports 21 or more while RealApi.SDK_INT
     * is below 21; otherwise the normal pair is used.
     */
    fun activityTheme(dark: Boolean): Int =
        if (RealApi.CLAIMED >= 21 && RealApi.SDK_INT < 21) {
            if (dark) R.style.Theme_Xcertplay_Legacy else R.style.Theme_Xcertplay_Legacy_Light
        } else {
            if (dark) R.style.Theme_Xcertplay else R.style.Theme_Xcertplay_Light
        }

    /** Pure, clock-free core of the appearance decision. */
    internal fun decide(
        mode: Mode,
        uiMode: Int,
        systemNight: Int?,
        minute: Int,
        day: SunTimes.Day?,
    ): Decision = when (mode) {
        Mode.DARK -> Decision(true, Source.FIXED)
        Mode.LIGHT -> Decision(false, Source.FIXED)
        // In AUTO a night UI mode wins outright. A non-night UI mode counts only when the system
        // night setting is automatic or custom. Otherwise sun times decide, and without them CLOCK
        // treats 6:30 to 18:30 as day.
        Mode.AUTO -> when {
            uiMode and Configuration.UI_MODE_NIGHT_MASK == Configuration.UI_MODE_NIGHT_YES ->
                Decision(true, Source.CAR)
            uiMode and Configuration.UI_MODE_NIGHT_MASK == Configuration.UI_MODE_NIGHT_NO &&
                (systemNight == UiModeManager.MODE_NIGHT_AUTO ||
                    systemNight == UiModeManager.MODE_NIGHT_CUSTOM) ->
                Decision(false, Source.CAR)
            day is SunTimes.Day.Normal -> {
                val sunrise = day.sunriseMinute.roundToInt().mod(1440)
                val sunset = day.sunsetMinute.roundToInt().mod(1440)
                // Example: sunrise 372 (6:12), sunset 1245 (20:45), minute 1300 gives dark. If the
                // local offset wraps sunset past midnight, e.g. sunrise 300 and sunset 60, only
                // minutes 60 to 299 are dark.
                val dark = if (sunrise <= sunset) minute < sunrise || minute >= sunset
                else minute >= sunset && minute < sunrise
                Decision(dark, Source.SUN, day)
            }
            else -> Decision(minute < 6 * 60 + 30 || minute >= 18 * 60 + 30, Source.CLOCK)
        }
    }

    internal fun sunToday(context: Context, now: Calendar): SunTimes.Day? {
        // The saved place is read once per process; a missing key or failed read leaves place null
        // but still marks it loaded.
        if (!SunLocation.loaded) {
            SunLocation.place = runCatching {
                val cache = context.getSharedPreferences("diplay", Context.MODE_PRIVATE)
                if (cache.contains("sun_latitude_tenths") && cache.contains("sun_longitude_tenths")) {
                    SunLocation.Place(
                        cache.getInt("sun_latitude_tenths", 0),
                        cache.getInt("sun_longitude_tenths", 0),
                    )
                } else null
            }.getOrNull()
            SunLocation.loaded = true
        }

        val nowElapsed = SystemClock.elapsedRealtime()
        val looked = SunLocation.lastLookupElapsed
        // The lookup runs at most once per 600,000 ms (ten minutes); the timestamp is set before
        // trying, so a failed lookup also waits.
        if (looked == 0L || nowElapsed - looked >= 600_000L) {
            SunLocation.lastLookupElapsed = nowElapsed
            val fine = SunLocation.granted(context, Manifest.permission.ACCESS_FINE_LOCATION)
            val coarse = fine || SunLocation.granted(context, Manifest.permission.ACCESS_COARSE_LOCATION)
            if (coarse) {
                val manager = runCatching {
                    context.applicationContext.getSystemService(Context.LOCATION_SERVICE)
                        as? LocationManager
                }.getOrNull()
                val providers = manager?.let { runCatching { it.allProviders }.getOrNull() }
                val fix = if (manager != null && providers != null) {
                    // Providers are tried in SunLocation.PROVIDERS order. With only coarse
                    // permission just the network provider qualifies. The first non-null last
                    // known fix wins, and a provider that throws counts as having no fix.
                    SunLocation.PROVIDERS.asSequence()
                        .filter { it in providers && (fine || it == LocationManager.NETWORK_PROVIDER) }
                        .firstNotNullOfOrNull { p ->
                            try {
                                manager.getLastKnownLocation(p)
                            } catch (e: RuntimeException) {
                                null
                            }
                        }
                } else null
                val lat = fix?.latitude
                val lon = fix?.longitude
                // Rejects NaN, out-of-range coordinates and the exact point (0, 0).
                if (lat != null && lon != null && !lat.isNaN() && !lon.isNaN() &&
                    lat in -90.0..90.0 && lon in -180.0..180.0 && (lat != 0.0 || lon != 0.0)
                ) {
                    // Rounded to tenths of a degree, e.g. 52.5167 becomes 525; preferences are
                    // only written when the rounded place changes.
                    val latTenths = (lat * 10).roundToInt()
                    val lonTenths = (lon * 10).roundToInt()
                    val refined = SunLocation.Place(latTenths, lonTenths)
                    SunLocation.loaded = true
                    if (refined != SunLocation.place) {
                        SunLocation.place = refined
                        runCatching {
                            context.getSharedPreferences("diplay", Context.MODE_PRIVATE).edit()
                                .putInt("sun_latitude_tenths", latTenths)
                                .putInt("sun_longitude_tenths", lonTenths)
                                .apply()
                        }
                        Log.i("Appearance", "Place for sunrise/sunset updated (kept to 0.1°; not logged)")
                    }
                }
            }
        }

        // Without any place there are no sun times and decide falls back to CLOCK. The cache key
        // holds date, place and UTC offset, so a move or a DST switch forces a recomputation.
        val place = SunLocation.place ?: return null
        val tzOffset = now.get(Calendar.ZONE_OFFSET) + now.get(Calendar.DST_OFFSET)
        // Offset in milliseconds to minutes, e.g. 7,200,000 ms becomes 120.
        val offsetMinutes = tzOffset / 60_000
        val year = now.get(Calendar.YEAR)
        val month = now.get(Calendar.MONTH) + 1
        val day = now.get(Calendar.DAY_OF_MONTH)
        val key = listOf(year, month, day, place.latitudeTenths, place.longitudeTenths, offsetMinutes)
        sunCache?.let { (cachedKey, value) -> if (cachedKey == key) return value }

        val latitude = place.latitudeTenths / 10.0
        val longitude = place.longitudeTenths / 10.0
        // Julian day of the local calendar date.
        var y = year
        var m = month
        // January and February count as months 13 and 14 of the previous year, as the Julian day
        // formula requires.
        if (m <= 2) {
            y -= 1
            m += 12
        }
        val century = y / 100
        val gregorian = century / 4 + (2 - century)
        // Example for 2000-01-01: y 1999, m 13, century 19, gregorian -13, so 428 + 2452653 + 1 -
        // 13 - 1524.5 = 2451544.5.
        val julianDay = floor((m + 1) * 30.6001) + floor((y + 4716) * 365.25) + day + gregorian - 1524.5

        val sunrise = SunTimes.event(latitude, longitude, julianDay, offsetMinutes, true)
        val sunset = SunTimes.event(latitude, longitude, julianDay, offsetMinutes, false)
        val value: SunTimes.Day = if (sunrise != null && sunset != null) {
            SunTimes.Day.Normal(sunrise, sunset)
        } else {
            // No sunrise or sunset today: the sun's position at local noon tells polar day from polar night.
            val declination = SunTimes.position((720.0 - offsetMinutes) / 1440.0 + julianDay).declination
            val hourAngleCos = SunTimes.hourAngleCos(latitude, declination)
            // A cosine below -1 means the sun stays up all day. When the cosine is not above 1 and
            // latitude and declination share a sign, the day is also PolarDay. Everything else is
            // PolarNight.
            if (hourAngleCos < -1.0 || (!(hourAngleCos > 1.0) && latitude * declination > 0.0)) {
                SunTimes.Day.PolarDay
            } else {
                SunTimes.Day.PolarNight
            }
        }
        sunCache = key to value
        return value
    }

    @Volatile
    internal var sunCache: Pair<List<Int>, SunTimes.Day>? = null

    fun minuteOfDay(calendar: Calendar): Int =
        calendar.get(Calendar.HOUR_OF_DAY) * 60 + calendar.get(Calendar.MINUTE)

    fun mode(context: Context): Mode {
        val saved = runCatching {
            context.getSharedPreferences("diplay", Context.MODE_PRIVATE).getString("appearance", null)
        }.getOrNull()
        return Mode.values().firstOrNull { it.key == saved } ?: Mode.AUTO
    }

    @Suppress("DEPRECATION")
    fun systemNightMode(context: Context): Int? = runCatching {
        context.getSystemService(Context.UI_MODE_SERVICE)
            ?.let { it as? UiModeManager }
            ?.nightMode
    }.getOrNull()

    fun isDark(context: Context): Boolean {
        // When UiAppearance.handlesApp is true its answer is returned and none of the logic below
        // runs.
        if (UiAppearance.handlesApp(context)) return UiAppearance.isDark(context)
        val now = Calendar.getInstance()
        val preference = mode(context)
        return decide(
            mode = preference,
            uiMode = context.resources.configuration.uiMode,
            systemNight = systemNightMode(context),
            minute = minuteOfDay(now),
            day = if (preference == Mode.AUTO) sunToday(context, now) else null,
        ).dark
    }

    @Suppress("DEPRECATION")
    fun dialog(context: Context): ThemedDialog {
        // UiAppearance.dialogDark gets Glass.current.dark as its input. The theme then comes from
        // the Legacy, Lollipop or Holo tier according to RealApi.CLAIMED and RealApi.SDK_INT.
        val dark = UiAppearance.dialogDark(context, Glass.current.dark)
        val theme = when {
            RealApi.CLAIMED >= Build.VERSION_CODES.LOLLIPOP && RealApi.SDK_INT < Build.VERSION_CODES.LOLLIPOP ->
                if (dark) R.style.Theme_Xcertplay_Legacy_Dialog else R.style.Theme_Xcertplay_Legacy_Dialog_Light
            RealApi.SDK_INT >= Build.VERSION_CODES.LOLLIPOP -> if (dark) R.style.Theme_Xcertplay_Dialog else R.style.Theme_Xcertplay_Dialog_Light
            else -> if (dark) AlertDialog.THEME_HOLO_DARK else AlertDialog.THEME_HOLO_LIGHT
        }
        return ThemedDialog(context, theme)
    }

    /**
     * Keeps an alert's button bars in the app's layout direction.
     */
    fun followAppDirection(dialog: AlertDialog) {
        // layoutDirection and textDirection exist from API 17, so older systems return without
        // changes.
        if (RealApi.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR1) return

        dialog.window?.decorView?.let { dialogView ->
            if (RealApi.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1 &&
                dialogView.resources.configuration.layoutDirection == View.LAYOUT_DIRECTION_RTL
            ) {
                // An RTL decor view gets TEXT_DIRECTION_ANY_RTL for its text.
                dialogView.textDirection = View.TEXT_DIRECTION_ANY_RTL
            }
        }

        val appDirection = dialog.context.resources.configuration.layoutDirection
        // getButton returns null until the dialog is created, so containers are only found after
        // show; distinct keeps a bar shared by several buttons from being set twice.
        val containers = listOf(
            AlertDialog.BUTTON_POSITIVE,
            AlertDialog.BUTTON_NEGATIVE,
            AlertDialog.BUTTON_NEUTRAL,
        ).mapNotNull { dialog.getButton(it)?.parent as? View }

        containers.distinct().forEach { container ->
            if (container.layoutDirection != appDirection) {
                container.layoutDirection = appDirection
            }
        }
    }

    fun recheckDelayMillis(context: Context): Long {
        val now = Calendar.getInstance()
        // Fixed modes cannot change with the time of day, so they are simply rechecked every 30 s.
        if (mode(context) != Mode.AUTO) return 30_000L

        val minute = minuteOfDay(now)
        val sun = sunToday(context, now)
        val changes = when (sun) {
            is SunTimes.Day.Normal -> listOf(
                sun.sunriseMinute.roundToInt().mod(1440),
                sun.sunsetMinute.roundToInt().mod(1440),
            )
            else -> listOf(6 * 60 + 30, 18 * 60 + 30)
        }
        // Minutes to the next boundary strictly after now, else to midnight. Example: minute 1100
        // with boundaries 390 and 1110 gives 10.
        val nextBoundary = (changes.filter { it > minute } + 1440).minOf { it - minute }
        val millisIntoMinute = now.get(Calendar.SECOND) * 1000L + now.get(Calendar.MILLISECOND)
        // Subtracts the time already spent in this minute and adds 500 ms margin, then clamps. At
        // 18:29:45 before an 18:30 boundary this gives 60000 - 45000 + 500 = 15500 ms; longer
        // waits clamp to 30000.
        return (nextBoundary * 60_000L - millisIntoMinute + 500L).coerceIn(1_000L, 30_000L)
    }

    // ---- configurable cluster display -------------------------------------------------------

    fun supportedSdk(): Boolean = RealApi.SDK_INT >= Build.VERSION_CODES.LOLLIPOP

    fun presentationDisplays(context: Context): List<Display> {
        // DisplayManager needs API 17; earlier systems and a missing service give an empty list.
        if (RealApi.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR1) return emptyList()
        val manager = context.systemService(DisplayManager::class.java) ?: return emptyList()
        return runCatching {
            // A failing query becomes empty, and the default display is never offered.
            manager.getDisplays(DisplayManager.DISPLAY_CATEGORY_PRESENTATION).toList()
        }.getOrNull().orEmpty().filter { it.displayId != Display.DEFAULT_DISPLAY }
    }

    /**
     * True for one exact build fingerprint or when any display name contains the given marker;
     * candidates then offers nothing.
     */
    fun bydPresent(names: List<String?>): Boolean =
        Build.FINGERPRINT == "BYD-AUTO/IVI/IVI:13/TP1A.220624.014/eng.build20260722.221155:user/release-keys" ||
            names.any { it.orEmpty().contains("fission_bg_XDJAScreenProjection") }

    fun bydPresent(context: Context): Boolean =
        bydPresent(presentationDisplays(context).map { it.name })

    fun candidates(context: Context): List<Candidate> {
        if (!supportedSdk()) return emptyList()
        val displays = presentationDisplays(context)
        if (bydPresent(displays.map { it.name })) return emptyList()
        return displays.map { display ->
            val metrics = DisplayMetrics()
            // Real metrics give the full display size; displays reporting zero width or height are
            // dropped below.
            display.getRealMetrics(metrics)
            Candidate(
                id = display.displayId,
                name = display.name.orEmpty(),
                width = metrics.widthPixels,
                height = metrics.heightPixels,
                densityDpi = metrics.densityDpi,
                hardwareDensityDpi = metrics.xdpi,
                rotation = display.rotation,
            )
        }.filter { it.width > 0 && it.height > 0 }
    }

    /** Stores [candidate] as the chosen cluster display; null forgets the choice. */
    fun saveChoice(context: Context, candidate: Candidate?) {
        // Falls back to the given context when applicationContext is null.
        val editor = (context.applicationContext ?: context)
            .getSharedPreferences("free_auto_cluster_display", Context.MODE_PRIVATE).edit()
        // Null clears the whole file, so choice() then returns null.
        if (candidate == null) editor.clear()
        else editor.putString("name", candidate.name).putInt("width", candidate.width).putInt("height", candidate.height)
        editor.apply()
    }

    /** A toast that stands out: large text on a tall card in the middle of the screen. */
    fun tallToast(context: Context, message: String, duration: Int) {
        // Sizes below are dp values scaled by the screen density.
        val dp = context.resources.displayMetrics.density
        val text = TextView(context).apply {
            this.text = message
            textSize = 18f
            gravity = Gravity.CENTER
            setTextColor(Glass.current.text)
            minHeight = (96 * dp).toInt()
            setPadding((28 * dp).toInt(), (20 * dp).toInt(), (28 * dp).toInt(), (20 * dp).toInt())
            setBackgroundCompat(Glass.panel(context, Glass.Kind.CARD, 22f))
        }
        @Suppress("DEPRECATION")
        Toast(context).apply {
            view = text
            this.duration = duration
            setGravity(Gravity.CENTER, 0, 0)
        }.show()
    }

    fun choice(context: Context): Choice? {
        val prefs = (context.applicationContext ?: context)
            .getSharedPreferences("free_auto_cluster_display", Context.MODE_PRIVATE)
        // A stored name is required for a Choice; missing width or height read as 0.
        return prefs.getString("name", null)?.let { name ->
            Choice(name, prefs.getInt("width", 0), prefs.getInt("height", 0))
        }
    }

    /**
     * No choice selects the first candidate. Otherwise an exact match via matches is preferred,
     * then a name match only when exactly one candidate has that name; an ambiguous or missing
     * name gives null.
     */
    fun select(candidates: List<Candidate>, choice: Choice?): Candidate? = when {
        candidates.isEmpty() -> null
        choice == null -> candidates.first()
        else -> candidates.firstOrNull { it.matches(choice) }
            ?: candidates.filter { it.name == choice.name }.singleOrNull()
    }
}
