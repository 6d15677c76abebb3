/*
 * Fetches air-quality data for a place from the Open-Meteo API and reduces each pollutant to a
 * trailing 24-hour mean, which it passes with the reported US AQI to Aqi.compute. Current values
 * stand in for any pollutant whose hourly window is missing or all null.
 */
package com.brireto.shared.net

import com.brireto.shared.data.Aqi
import com.brireto.shared.model.AirQuality
import com.brireto.shared.model.Place
import io.ktor.client.HttpClient
import io.ktor.client.call.body
import io.ktor.client.request.get
import io.ktor.client.request.parameter
import io.ktor.client.request.url

class AirQualityClient(
    private val http: HttpClient
) {

    suspend fun load(place: Place): AirQuality? {
        val response = http.get {
            url("https://air-quality-api.open-meteo.com/v1/air-quality")
            parameter("latitude", place.lat)
            parameter("longitude", place.lon)
            parameter("timezone", "auto")
            // One past day supplies the hours before now, so the 24-hour window can be full early
            // in the day.
            parameter("past_days", 1)
            parameter("forecast_days", 1)
            parameter("current", "pm10,pm2_5,carbon_monoxide,nitrogen_dioxide,sulphur_dioxide,ozone,us_aqi")
            parameter("hourly", "pm10,pm2_5,carbon_monoxide,nitrogen_dioxide,sulphur_dioxide,ozone")
        }.body<AqResponse>()

        val h = response.hourly
        val current = response.current
        // The trailing-24h window ends at the current observation time, or at the
        // last hourly timestamp when there is none. Pollutant values are averaged
        // over that window; without hourly data the current values are used.
        val end = current?.time ?: h?.time?.lastOrNull().orEmpty()
        // Timestamps are compared as strings, so this assumes the hourly times are ascending and
        // sort lexically.
        val endIndex = h?.time?.count { it <= end } ?: 0

        val mean24 = { series: List<Double?>? -> series?.meanLast24h(endIndex) }

        val pm25 = mean24(h?.pm25) ?: current?.pm25
        val pm10 = mean24(h?.pm10) ?: current?.pm10
        val so2  = mean24(h?.so2)  ?: current?.so2
        val no2  = mean24(h?.no2)  ?: current?.no2
        val o3   = mean24(h?.ozone) ?: current?.ozone
        val co   = mean24(h?.co)   ?: current?.co

        return Aqi.compute(pm25, pm10, so2, no2, o3, co, current?.usAqi)
    }

    /** Mean of the up-to-24 most recent non-null values ending at [endIndex], or null. */
    private fun List<Double?>.meanLast24h(endIndex: Int): Double? {
        if (endIndex <= 0) return null
        // With endIndex 30 the window is indexes 6 to 29; with endIndex 10 it starts at 0 and
        // holds 10 entries.
        val from = maxOf(0, endIndex - 24)
        val window = subList(from, endIndex).filterNotNull()
        // Nulls are dropped first, so the mean divides by the count of present values only.
        return if (window.isEmpty()) null else window.sum() / window.size
    }
}
