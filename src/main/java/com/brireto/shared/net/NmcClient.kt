package com.brireto.shared.net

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
        val current = w.real?.let { toCurrent(it) }
        // Entries that toDaily rejects are dropped, and if two entries share a date, associateBy
        // keeps the later one.
        val byDate = (w.predict?.detail.orEmpty()).mapNotNull { toDaily(it) }
            .associateBy { it.date }
        val aq = w.air?.let { toAirQuality(it) }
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
                cloud = (it.totalCloudCover ?: 0.0),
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
                if (precip > 0) precip else null,  // precipitation amount carried in the probability slot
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
