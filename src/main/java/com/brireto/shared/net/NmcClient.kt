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
import com.brireto.shared.model.HourlyPoint
import com.brireto.shared.util.PlatformClock
import io.ktor.client.HttpClient
import io.ktor.client.call.body
import io.ktor.client.request.HttpRequestBuilder
import io.ktor.client.request.get
import io.ktor.client.request.header

/**
 * China's official icons use different categories (1=sunny, 2=cloudy, 7=light rain,
 * 9=heavy rain, 19=sleet, 21=snow, ...). Map them onto the WMO codes our icon
 * renderer understands, then fold everything through [continuousWeather].
 */
fun nmcIconToWmo(code: Int): Int {
    // Codes not listed below, including zero and negatives, fall through to 2.
    val basic = when (code) {
        1 -> 0                                   // 晴
        2, 38 -> 3                               // 阴
        3 -> 2                                   // 晴间多云
        4, 7, 13 -> 61                           // 雨
        8, 14 -> 65
        9 -> 65
        10, 15, 16, 17 -> 95
        11 -> 96
        12 -> 99
        5, 20 -> 45
        6, 19 -> 67
        18 -> 65
        21, 25 -> 71
        22 -> 73
        23 -> 75
        24, 26 -> 77
        32 -> 56
        53, 29 -> 80
        else -> 2                                // 多云 · 未知兜底
    }
    // Callers get the output of continuousWeather applied to the table value, not the table value
    // itself.
    return continuousWeather(basic)
}

/** Showers (80–82, 85–86) shown as their continuous kind (61–65, 71–75); other codes unchanged. */
fun continuousWeather(code: Int): Int = when (code) {
    80 -> 61
    81 -> 63
    82 -> 65
    85 -> 71
    86 -> 75
    else -> code
}

/**
 * China Meteorological Administration (nmc.cn/rest) client.
 *
 * `code` is the station id, sent as the `stationid` query parameter.
 */
class NmcClient(private val http: HttpClient) {
    /** Current + daily (+AQI). Null when the code is blank or the response has no data. */
    suspend fun load(code: String): NmcSnapshot? {
        // A blank station id returns null before any network request is made.
        if (code.isBlank()) return null
        // Nothing here catches a failed request or decode, so those errors propagate to the
        // caller; null comes only from a blank code or a missing data field.
        val resp: NmcResponse = http.get("https://www.nmc.cn/rest/weather") {
            header("Referer", "https://www.nmc.cn/")
            header("User-Agent", "Mozilla/5.0 (Linux; Android 10) AppleWebKit/537.36 Chrome/120 Mobile Safari/537.36")
            installParam(code)
        }.body()
        val w = resp.data ?: return null

        // A missing real block gives an empty publish string rather than null.
        val publish = w.real?.publish_time.orEmpty()
        val current = w.real?.toCurrent()
        // Entries that toDaily rejects are dropped, and if two entries share a date, associateBy
        // keeps the later one.
        val byDate = (w.predict?.detail.orEmpty()).mapNotNull { it.toDaily() }
            .associateBy { it.date }
        val aq = w.air?.toAirQuality()
        return NmcSnapshot(current, byDate, aq, publish)
    }

    /**
     * 逐小时 48h drill-down from `/rest/hourly`. Raw points are linearly
     * interpolated onto each hour. Null when the code is blank or fewer than
     * two points parse.
     */
    suspend fun loadHourly(code: String): List<HourlyPoint>? {
        if (code.isBlank()) return null
        val resp: NmcHourlyResponse = http.get("https://www.nmc.cn/rest/hourly") {
            header("Referer", "https://www.nmc.cn/")
            header("User-Agent", "Mozilla/5.0 (Linux; Android 10) AppleWebKit/537.36 Chrome/120 Mobile Safari/537.36")
            installParam(code)
        }.body()
        // Points with an unparsable time or no temperature are skipped, and missing precipitation,
        // visibility or cloud cover default to 0.0.
        val raw = resp.data?.hourly.orEmpty().mapNotNull {
            val min = parseNmcTime(it.time) ?: return@mapNotNull null
            val temp = it.temperature ?: return@mapNotNull null
            ParsedHour(
                minute = min, temp = temp, code = nmcIconToWmo(it.code),
                precip = it.precipitation ?: 0.0,
                visibility = it.visibility ?: 0.0,
                cloud = it.totalCloudCover ?: 0.0,
            )
        }.sortedBy { it.minute }
        // At least two points are needed so that there is a pair to interpolate between.
        if (raw.size < 2) return null
        // Milliseconds become minutes, then integer division floors them to the hour; for example,
        // 125 minutes becomes 120.
        val nowMin = PlatformClock.nowMillis() / 60_000L / 60L * 60L   // floor to hour, UTC min
        return List(48) { i ->
            val t = nowMin + i * 60L
            // If t is before every point, idx is -1, so a and b are both the first point; after
            // the last point, b falls back to a, and the value is held flat.
            val idx = raw.indexOfLast { it.minute <= t }
            val a = raw.getOrNull(idx) ?: raw.first()
            val b = raw.getOrNull(idx + 1) ?: a
            // For example, with a at 600, b at 780 and t at 660, frac is 60/180 ≈ 0.33, so the
            // temperature moves a third of the way toward b and the code comes from a.
            val frac = if (b.minute == a.minute) 0.0
                       else ((t - a.minute).toDouble() / (b.minute - a.minute)).coerceIn(0.0, 1.0)
            val temp = a.temp + (b.temp - a.temp) * frac
            // categorical fields: step at the midpoint
            val code = if (frac < 0.5) a.code else b.code
            val precip = if (frac < 0.5) a.precip else b.precip
            val localMin = t + 480                       // -> UTC+8
            // For example, a local minute of 1500 gives 1500 % 1440 = 60, so hour 1; daytime is
            // hours 6 through 18 inclusive.
            val hour = ((localMin % 1440) / 60).toInt()
            HourlyPoint(
                isoFromMinutes(localMin),
                temp,
                0,
                code,
                hour in 6..18,
                if (precip > 0) precip else null,  // precipitation amount in mm
                (if (frac < 0.5) a.visibility else b.visibility).takeIf { it > 0 },
                (if (frac < 0.5) a.cloud else b.cloud).toInt(),
            )
        }
    }

    /**
     * Both requests share this helper, which sends the station id as the stationid query
     * parameter.
     */
    private fun HttpRequestBuilder.installParam(code: String) {
        url.parameters.append("stationid", code)
    }
}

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
    val minOfDay = (localMinutes - dayCount * 1440).toInt() // floor division does not rely on `mod`
    val f = Dates.fromEpochDay(dayCount) // "yyyyMMdd"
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
        apparentTemperature = feelslike,
        humidity = humidity.toInt(),
        precipitation = precipitation,
        weatherCode = nmcIconToWmo(w.img),
        isDay = isDaytime(sunriseSunset),
        windGust = 0.0,
        pressure = pressure,
        windSpeed = windSpeed * 3.6, // m/s -> km/h
        windDirection = windDirection.toInt(),
        uvIndex = 0.0,
    )
}

private fun isDaytime(sun: NmcSun?): Boolean {
    // Without usable sunrise or sunset text, the observation counts as daytime.
    if (sun == null || sun.sunrise.isBlank() || sun.sunset.isBlank()) return true
    val localTime = PlatformClock.localHm(PlatformClock.nowMillis())
    val h = localTime.take(2).toIntOrNull() ?: 12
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
    // No UV for forecast days; sunrise/sunset/precipitationProbability keep their defaults.
    return DailyPoint(
        date = date.replace("-", ""),
        weatherCode = dayCode,
        tempMax = high,
        tempMin = low,
        uvIndex = 0.0,
        morningCode = dayCode,
        eveningCode = nightCode,
        morningTemp = high,
        eveningTemp = low,
        precipitationMm = precipitation,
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
