package com.evvelin.xcertplay

import kotlin.math.acos
import kotlin.math.asin
import kotlin.math.cos
import kotlin.math.sin
import kotlin.math.tan

/** Sunrise and sunset from the sun's position (NOAA solar equations), for the automatic dark mode. */
object SunTimes {

    sealed class Day {
        /** Local minutes of the day; they may fall outside 0..1440 near midnight. */
        data class Normal(val sunriseMinute: Double, val sunsetMinute: Double) : Day()
        object PolarDay : Day()
        object PolarNight : Day()
    }

    /** Declination in degrees, equation of time in minutes. */
    class Position(val declination: Double, val equationOfTime: Double)

    /** Zenith of sunrise and sunset: refraction and the sun's radius put it 0.833° below the horizon. */
    private const val ZENITH = 90.833

    /** The sun at Julian day [julianDay] (UT). */
    fun position(julianDay: Double): Position {
        val t = (julianDay - 2451545.0) / 36525.0
        val meanLongitude = (280.46646 + t * (36000.76983 + t * 0.0003032)).mod(360.0)
        val anomaly = Math.toRadians(357.52911 + t * (35999.05029 - 0.0001537 * t))
        val eccentricity = 0.016708634 - t * (0.000042037 + 0.0000001267 * t)
        val center = sin(anomaly) * (1.914602 - t * (0.004817 + 0.000014 * t)) +
            sin(2 * anomaly) * (0.019993 - 0.000101 * t) + sin(3 * anomaly) * 0.000289
        val omega = Math.toRadians(125.04 - 1934.136 * t)
        val apparent = Math.toRadians(meanLongitude + center - 0.00569 - 0.00478 * sin(omega))
        val meanObliquity = 23.0 + (26.0 + (21.448 - t * (46.815 + t * (0.00059 - t * 0.001813))) / 60.0) / 60.0
        val obliquity = Math.toRadians(meanObliquity + 0.00256 * cos(omega))
        val declination = Math.toDegrees(asin(sin(obliquity) * sin(apparent)))
        val y = tan(obliquity / 2).let { it * it }
        val l0 = Math.toRadians(meanLongitude)
        val equation = y * sin(2 * l0) - 2 * eccentricity * sin(anomaly) +
            4 * eccentricity * y * sin(anomaly) * cos(2 * l0) -
            0.5 * y * y * sin(4 * l0) - 1.25 * eccentricity * eccentricity * sin(2 * anomaly)
        return Position(declination, 4 * Math.toDegrees(equation))
    }

    /**
     * Cosine of the sunrise hour angle at [latitude] for [declination] (degrees): below -1 the sun
     * stays up all day, above 1 it never rises.
     */
    fun hourAngleCos(latitude: Double, declination: Double): Double {
        val lat = Math.toRadians(latitude)
        val dec = Math.toRadians(declination)
        return (cos(Math.toRadians(ZENITH)) - sin(lat) * sin(dec)) / (cos(lat) * cos(dec))
    }

    /**
     * Local minute of sunrise ([rising]) or sunset on the day starting at [julianDay] (midnight UT
     * of the local date), or null when the sun does not cross the horizon that day. Longitude is
     * east-positive; [offsetMinutes] is the zone offset.
     */
    fun event(latitude: Double, longitude: Double, julianDay: Double, offsetMinutes: Int, rising: Boolean): Double? {
        // Start at local solar noon, then refine twice with the sun's position at the event itself.
        var utMinutes = 720.0 - 4 * longitude
        repeat(3) {
            val sun = position(julianDay + utMinutes / 1440.0)
            val cosine = hourAngleCos(latitude, sun.declination)
            if (cosine < -1.0 || cosine > 1.0 || cosine.isNaN()) return null
            val hourAngle = Math.toDegrees(acos(cosine)) * if (rising) 1 else -1
            utMinutes = 720.0 - 4 * (longitude + hourAngle) - sun.equationOfTime
        }
        return utMinutes + offsetMinutes
    }
}
