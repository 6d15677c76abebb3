/*
 * Turns raw weather values, held in Celsius and km/h, into display strings for the user's chosen
 * units: temperatures, wind speeds or Beaufort levels, wind directions, hours and short dates.
 * Most numeric text passes through round1, so at most one decimal place is shown.
 */
package com.brireto.shared.util

import com.brireto.shared.model.AppSettings
import com.brireto.shared.model.TempUnit
import com.brireto.shared.model.WindUnit

/** Pure display formatting. */
object Units {

    // ---- Temperature ----

    fun temperature(celsius: Double, unit: TempUnit): String {
        val v = if (unit == TempUnit.F) celsius * 9 / 5 + 32 else celsius
        // For example, 36.6 °C in Fahrenheit is 97.88, shown as 97.9°; whole results lose the
        // trailing .0.
        return round1(v).removeSuffix(".0") + "°"
    }

    fun temperatureValue(celsius: Double, unit: TempUnit): Double =
        if (unit == TempUnit.F) celsius * 9 / 5 + 32 else celsius

    // ---- Wind ----

    /** Beaufort from km/h. */
    fun beaufort(kmh: Double): Int {
        val limits = listOf(1.0, 5.0, 11.0, 19.0, 28.0, 38.0, 49.0, 61.0, 74.0, 88.0, 102.0, 117.0)
        // The level is the index of the first limit above the speed: 30 km/h first falls below 38,
        // at index 5, while 117 km/h or faster matches no limit and gets 12.
        val i = limits.indexOfFirst { kmh < it }
        return if (i >= 0) i else 12
    }

    /** Wind speed text: value, a space, then the unit symbol. */
    fun wind(kmh: Double, unit: WindUnit): String = when (unit) {
        WindUnit.KMH -> "${round1(kmh)} km/h"
        WindUnit.MS -> "${round1(kmh / 3.6)} m/s"
        WindUnit.MPH -> "${round1(kmh / 1.609344)} mph"
        WindUnit.LEVEL -> "${beaufort(kmh)} 级"
    }

    fun round1(value: Double): String {
        // kotlin.math.round sends exact halves to the even neighbour, so 0.25 becomes 0.2 rather
        // than 0.3.
        val r = kotlin.math.round(value * 10.0) / 10.0
        return r.toString().removeSuffix(".0")
    }

    // ---- Time text ----

    /** ISO date-time string -> display hour, honouring 12/24h. */
    fun hourText(isoTime: String, hour24: Boolean): String {
        if (isoTime.length < 16) return isoTime
        // Expects the hour at characters 11 and 12 and ":mm" at 13 to 15; shorter or non-numeric
        // input is returned as given.
        val h = isoTime.substring(11, 13).toIntOrNull() ?: return isoTime
        if (hour24) return isoTime.substring(11, 16)
        val ap = if (h < 12) "AM" else "PM"
        // Hour 0 becomes 12 AM and 13 becomes 1 PM, and the minutes keep their colon, so 13:05
        // gives 1:05PM.
        var hh = h % 12
        if (hh == 0) hh = 12
        return "$hh${isoTime.substring(13, 16)}$ap"
    }

    fun dateShort(date: String): String {
        val clean = date.replace("-", "")
        if (clean.length != 8) return date
        return "${clean.substring(4, 6)}-${clean.substring(6, 8)}"
    }

    fun windDirectionText(degrees: Int): String {
        val names = listOf("北", "东北", "东", "东南", "南", "西南", "西", "西北")
        // Adding 22 centres each 45-degree sector on its compass point, so 22 degrees still reads
        // north and 23 reads northeast; 360 wraps back to north through the modulo.
        val idx = ((degrees + 22) / 45) % 8
        return "${names[idx]}风"
    }

    fun useCelsius(settings: AppSettings) = settings.tempUnit == TempUnit.C
}
