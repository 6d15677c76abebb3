/*
 * Converts the source's parsed sections into shared weather models and provides time helpers.
 * Observations go through toCurrent, forecast days through toDaily and air data through
 * toAirQuality, and each returns null when a required field is missing. Icon strings pass through
 * nmcIconToWmo, and readings pass through valid() so placeholders are dropped. parseNmcTime and
 * isoFromMinutes convert between timestamp text and epoch minutes.
 */
package com.brireto.shared.net

import com.brireto.shared.model.AirQuality
import com.brireto.shared.model.CurrentWeather
import com.brireto.shared.model.DailyPoint
import com.brireto.shared.util.Dates
import com.brireto.shared.util.PlatformClock

/** Time "2026/06/26 22:00" (UTC+8) -> UTC epoch minutes. Null when malformed. */
fun parseNmcTime(text: String): Long? {
    // Splitting on space, slash and colon yields year, month, day, hour and minute; any extra
    // parts such as seconds are ignored, and fewer than five parts gives null.
    val p = text.split(' ', '/', ':')
    if (p.size < 5) return null
    val y = p[0].toIntOrNull() ?: return null
    val mo = p[1].toIntOrNull() ?: return null
    val d = p[2].toIntOrNull() ?: return null
    val h = p[3].toIntOrNull() ?: return null
    // Example: 22:00 local gives 1320 - 480 = 840 minutes into the UTC day, while 03:00 gives
    // -300, which lands in the previous UTC day.
    val mi = p[4].toIntOrNull() ?: return null
    // Local minutes since epoch, shifted back by the UTC+8 offset (480 minutes).
    return Dates.epochDay(y, mo, d) * 1440L + h * 60L + mi - 480L
}

/** Local epoch minutes -> "yyyy-MM-ddTHH:mm". */
fun isoFromMinutes(localMinutes: Long): String {
    // Floor division keeps negative inputs on the earlier day: -1 gives day -1 with 1439 minutes,
    // printed as 23:59.
    val dayCount = if (localMinutes >= 0) localMinutes / 1440 else (localMinutes - 1439) / 1440
    val day = dayCount
    val minOfDay = (localMinutes - dayCount * 1440).toInt() // floor division does not rely on `mod`
    val f = Dates.fromEpochDay(day) // "yyyyMMdd"
    val h = minOfDay / 60
    val m = minOfDay % 60
    return f.substring(0, 4) + "-" + f.substring(4, 6) + "-" + f.substring(6, 8) +
        "T" + Dates.pad(h, 2) + ":" + Dates.pad(m, 2)
}

// Values at or beyond +/-9999 are placeholders for a missing reading and are treated as absent.
private fun Double?.valid(): Double? = this?.takeUnless { it >= 9999.0 || it <= -9999.0 }

// Returns this value, or the fallback when it is null.
private fun CurrentWeather?.orFallback(fallback: CurrentWeather): CurrentWeather = this ?: fallback

fun NmcReal.toCurrent(): CurrentWeather? {
    // A missing weather block or an unparsable temperature drops the whole observation; every
    // other field has a fallback.
    val w = weather ?: return null
    val temp = w.temperature?.content?.toDoubleOrNull() ?: return null
    // airpressure/feelst/humidity/rain/wind.speed/wind.degree may hold a
    // placeholder for a missing reading; .valid() drops it back to null.
    val feelslike = w.feelst.valid() ?: temp
    val humidity = w.humidity.valid() ?: 0.0
    val precipitation = w.rain.valid() ?: 0.0
    val pressure = w.airpressure.valid() ?: 0.0
    val windSpeed = wind?.speed.valid() ?: 0.0
    val windDirection = wind?.degree.valid() ?: 0.0
    // publish_time is only reformatted by swapping its space for T; gusts and UV are not supplied
    // and stay zero.
    return CurrentWeather(
        time = publish_time.replace(" ", "T"),
        temperature = temp,
        feelslike = feelslike,
        humidity = humidity.toInt(),
        precipitation = precipitation,
        weatherCode = nmcIconToWmo(w.img),
        isDay = isDaytime(sunriseSunset),
        windGusts = 0,
        pressure = pressure,
        windSpeed = windSpeed * 3.6, // m/s -> km/h
        windDirection = windDirection.toInt(),
        uvIndex = 0.0,
    )
}

private fun isDaytime(sun: NmcSun?): Boolean {
    // Without usable sunrise or sunset text, the observation counts as daytime.
    if (sun == null || sun.sunrise.isBlank() || sun.sunset.isBlank()) return true
    val minute = PlatformClock.localHm(PlatformClock.nowMillis())
    val h = minute.take(2).toIntOrNull() ?: 12
    val sr = sun.sunrise.substringAfter(' ').take(2).toIntOrNull() ?: 6
    val ss = sun.sunset.substringAfter(' ').take(2).toIntOrNull() ?: 18
    // Only hours are compared, inclusively: with sunrise at 05:xx and sunset at 19:xx, any time
    // from 05:00 to 19:59 is day.
    return h in sr..ss
}

fun NmcDay.toDaily(): DailyPoint? {
    // High comes from the day half and low from the night half; if either is missing, the day is
    // dropped.
    val high = day?.weather?.temperature?.content?.toDoubleOrNull() ?: return null
    val low = night?.weather?.temperature?.content?.toDoubleOrNull() ?: return null
    // A placeholder temperature drops the whole day.
    if (high >= 9999.0 || low >= 9999.0) return null
    // A missing icon becomes an empty string, which nmcIconToWmo maps through its fallback.
    val dayCode = nmcIconToWmo(day?.weather?.img ?: "")
    val nightCode = nmcIconToWmo(night?.weather?.img ?: "")
    // No UV for forecast days; sunrise/sunset/precipitationHours keep their defaults.
    return DailyPoint(
        date = date.replace("-", ""),
        weatherCode = dayCode,
        tempMax = high,
        tempMin = low,
        uvIndexMax = 0,
        weatherCodeDay = dayCode,
        weatherCodeNight = nightCode,
        tempMaxDay = high,
        tempMinNight = low,
        precipitationSum = precipitation,
    )
}

fun NmcAir.toAirQuality(): AirQuality? {
    // Without an AQI value, no air-quality record is produced.
    val aqi = aqi ?: return null
    return AirQuality(aqi, text)
}

/** Icon number -> unified WMO weatherCode. */
fun nmcIconToWmo(icon: String): Int = when (icon.toIntOrNull() ?: 99) {
    // Non-numeric icons become 99, which, like any unlisted number, falls through to the else
    // branch.
    0 -> 0
    1 -> 2
    2 -> 3
    3 -> 80
    4 -> 95
    5 -> 96
    6 -> 68
    7 -> 61
    8 -> 63
    9 -> 65
    10 -> 65
    11 -> 65
    12 -> 65
    13 -> 85
    14 -> 71
    15 -> 73
    16 -> 75
    17 -> 75
    18 -> 45
    19 -> 66
    20 -> 45
    21 -> 61
    22 -> 63
    23 -> 65
    24 -> 65
    25 -> 65
    26 -> 71
    27 -> 73
    28 -> 75
    29 -> 45
    30 -> 45
    31 -> 45
    53 -> 45
    else -> 3
}
