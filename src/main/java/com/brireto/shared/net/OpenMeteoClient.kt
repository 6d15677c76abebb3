/*
 * Fetches a forecast for one place from the open-meteo forecast endpoint and maps the raw response
 * into a current reading, an hourly window and a daily list, returned together as ForecastData.
 * The code first finds the hourly slot that matches the current time. That index supplies dew
 * point, visibility and UV for the current reading, and it also marks where the hourly window
 * starts. A map of hourly codes and temperatures keyed by date is built once, and each daily entry
 * then looks up its 8h and 20h values in it. Most missing fields fall back to defaults or to null.
 */
package com.brireto.shared.net

import com.brireto.shared.model.CurrentWeather
import com.brireto.shared.model.DailyPoint
import com.brireto.shared.model.HourlyPoint
import com.brireto.shared.model.Place
import io.ktor.client.HttpClient
import io.ktor.client.call.body
import io.ktor.client.request.get
import io.ktor.client.request.parameter

/**
 * Cliente HTTP de forecast contra open-meteo.
 *
 * Endpoint: https://api.open-meteo.com/v1/forecast
 * Parametros: lat, lon, timezone=auto, past_days=1, forecast_days=16,
 *             current=..., hourly=..., daily=...
 *
 * Transformacion crudo open-meteo -> modelo de la app:
 * - [ForecastData.current]: parsea el bloque `current` + dewPoint/visibility/uvIndex
 *   del bloque `hourly` de la hora en curso.
 * - [ForecastData.hourly]: desde el indice del hourly que coincide con el `current.time`
 *   actual, hasta 48 h, omitiendo slots con `temperature == null`.
 * - [ForecastData.daily]: hasta 17 entradas (1 dia pasado + 16 de forecast), con fecha
 *   compacta (`yyyyMMdd`), omitiendo dias sin tempMax o tempMin.
 *   morningCode/eveningCode y morningTemp/eveningTemp se toman del dataset horario
 *   de ese mismo dia a las 8h y a las 20h.
 */
class OpenMeteoClient(
    private val http: HttpClient,
) {

    /**
     * Builds the result in a fixed order: now-index, current reading, hourly window, per-date map,
     * daily list. Later steps depend on the index and the map built by earlier ones.
     */
    suspend fun forecast(place: Place): ForecastData {
        val response: OmResponse = http.get("https://api.open-meteo.com/v1/forecast") {
            parameter("latitude", place.lat)
            parameter("longitude", place.lon)
            parameter("timezone", "auto")
            // With past_days=1 the hourly and daily arrays begin with the previous day, so the
            // slot for now normally sits after that day's entries rather than at index zero.
            parameter("past_days", 1)
            parameter("forecast_days", 16)
            parameter(
                "current",
                "temperature_2m,relative_humidity_2m,apparent_temperature,is_day," +
                    "precipitation,weather_code,cloud_cover,pressure_msl," +
                    "wind_speed_10m,wind_direction_10m,wind_gusts_10m",
            )
            parameter("hourly", "temperature_2m,precipitation_probability,weather_code,is_day,dew_point_2m,visibility,uv_index")
            parameter("daily", "weather_code,temperature_2m_max,temperature_2m_min,precipitation_probability_max,sunrise,sunset,uv_index_max")
        }.body()

        val hourly = response.hourly
        val daily = response.daily

        // --- Resolver indice del hourly correspondiente a "ahora". ---
        val nowHourIdx = response.current?.let { current ->
            val prefix = current.time.take(13) // "yyyy-MM-ddTHH"
            // A current time of "yyyy-MM-ddT14:15" keeps the prefix "yyyy-MM-ddT14", which matches
            // the hourly entry "yyyy-MM-ddT14:00". With no match or no current block the index is
            // -1, and getOrNull(-1) then leaves dew point, visibility and UV as null.
            hourly?.time?.indexOfFirst { it.startsWith(prefix) } ?: -1
        } ?: -1

        // --- current ---
        val currentWeather = CurrentWeather(
            time = response.current?.time.orEmpty(),
            temperature = response.current?.temperature ?: 0.0,
            apparentTemperature = response.current?.apparent ?: 0.0,
            humidity = response.current?.humidity ?: 0,
            precipitation = response.current?.precipitation ?: 0.0,
            weatherCode = response.current?.weatherCode ?: 0,
            isDay = (response.current?.isDay ?: 1) == 1,
            cloudCover = response.current?.cloudCover ?: 0,
            pressure = response.current?.pressure ?: 0.0,
            windSpeed = response.current?.windSpeed ?: 0.0,
            windDirection = response.current?.windDirection ?: 0,
            windGust = response.current?.windGust ?: 0.0,
            dewPoint = hourly?.dewPoint?.getOrNull(nowHourIdx),
            visibility = hourly?.visibility?.getOrNull(nowHourIdx)?.let { it / 1000.0 },
            uvIndex = hourly?.uvIndex?.getOrNull(nowHourIdx),
        )

        // --- hourly: indice del punto inicial ---
        val windowStart = if (nowHourIdx >= 0) nowHourIdx else 0

        // --- hourly: proyecta desde "ahora" hasta 48 horas como maximo. ---
        val hourlyPoints = mutableListOf<HourlyPoint>()
        if (hourly != null) {
            // When now is not found, windowStart is 0, so the window begins at the earliest slot,
            // which belongs to the past day.
            for (i in windowStart until hourly.time.size) {
                // The cap counts kept points, not scanned slots. Slots skipped for a null
                // temperature don't count toward it, so the window can cover more than 48 indices.
                if (hourlyPoints.size >= 48) break
                val timeStr = hourly.time.getOrNull(i) ?: continue
                val temp = hourly.temperature.getOrNull(i) ?: continue
                // A missing precipitation probability or weather code becomes 0, and a missing
                // isDay counts as day.
                val precipProb = hourly.precipProb.getOrNull(i) ?: 0
                val code = hourly.weatherCode.getOrNull(i) ?: 0
                val isDay = (hourly.isDay.getOrNull(i) ?: 1) == 1
                hourlyPoints.add(
                    HourlyPoint(
                        time = timeStr,
                        temperature = temp,
                        precipitationProbability = precipProb,
                        weatherCode = code,
                        isDay = isDay,
                    ),
                )
            }
        }

        // --- hourlyByDate: mapa compacto fecha(yyyyMMdd) -> {hora -> (weatherCode, temp)}
        //     construido UNA sola vez desde el dataset horario, reutilizado por
        //     los dias del bucle sin re-escanear. ---
        val hourlyByDate = HashMap<String, MutableMap<Int, Pair<Int, Double?>>>()
        if (hourly != null) {
            for (i in hourly.time.indices) {
                val isoTime = hourly.time[i]
                // Slicing needs at least "yyyy-MM-ddTHH:mm", which is 16 characters. For example,
                // "yyyy-MM-ddT08:00" yields the key yyyyMMdd and hour 8.
                if (isoTime.length < 16) continue
                val datePart = isoTime.substring(0, 10).replace("-", "") // yyyyMMdd
                val hour = isoTime.substring(11, 13).toIntOrNull() ?: continue
                // A slot without a weather code is dropped together with its temperature, while a
                // null temperature alone is kept as null. If two slots give the same date and
                // hour, the later one overwrites the earlier.
                val code = hourly.weatherCode.getOrNull(i) ?: continue
                val temp = hourly.temperature.getOrNull(i)
                hourlyByDate.getOrPut(datePart) { HashMap() }[hour] = code to temp
            }
        }

        // --- daily (1 dia pasado + 16 forecast = 17). ---
        val dailyPoints = mutableListOf<DailyPoint>()
        if (daily != null) {
            for (i in daily.time.indices) {
                // The limit of 17 counts kept entries. Days skipped for a missing max or min
                // temperature don't use up the limit.
                if (dailyPoints.size >= 1 + 16) break
                // Stripping the dashes gives the same key form as the hourly map, so the lookups
                // at 8h and 20h can match.
                val date = daily.time[i].replace("-", "") // compacto, para buscar en hourlyByDate[date]
                val dateCode = daily.weatherCode.getOrNull(i) ?: 0
                val tempMax = daily.tempMax.getOrNull(i) ?: continue
                val tempMin = daily.tempMin.getOrNull(i) ?: continue
                val precipMax = daily.precipProb.getOrNull(i) ?: 0
                val sunrise = daily.sunrise.getOrNull(i).orEmpty()
                val sunset = daily.sunset.getOrNull(i).orEmpty()
                val uvIndexMax = daily.uvIndex.getOrNull(i)
                // The result is null when that date has no 8h slot with a weather code, so
                // morningCode and morningTemp both stay null.
                val hourly8 = hourlyByDate[date]?.get(8)
                val hourly20 = hourlyByDate[date]?.get(20)
                dailyPoints.add(
                    DailyPoint(
                        date = date,
                        weatherCode = dateCode,
                        tempMax = tempMax,
                        tempMin = tempMin,
                        precipitationProbability = precipMax,
                        sunrise = sunrise,
                        sunset = sunset,
                        uvIndex = uvIndexMax,
                        morningCode = hourly8?.first,
                        eveningCode = hourly20?.first,
                        morningTemp = hourly8?.second,
                        eveningTemp = hourly20?.second,
                    ),
                )
            }
        }

        return ForecastData(
            current = currentWeather,
            hourly = hourlyPoints,
            daily = dailyPoints,
        )
    }
}
