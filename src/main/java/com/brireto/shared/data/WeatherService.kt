/*
 * Loads one place's weather through NmcClient and assembles it into a WeatherBundle. load first
 * checks the station code, then runs the snapshot and hourly requests concurrently in one
 * coroutineScope. A failed hourly request becomes an empty list, while a null snapshot ends the
 * call with an error. The first hourly point overrides the current conditions, daily entries are
 * sorted by date, and notes record which series are empty.
 */
package com.brireto.shared.data

import com.brireto.shared.model.Place
import com.brireto.shared.model.WeatherBundle
import com.brireto.shared.net.NmcClient
import com.brireto.shared.net.createHttpClient
import com.brireto.shared.util.PlatformClock
import io.ktor.client.HttpClient
import kotlinx.coroutines.async
import kotlinx.coroutines.coroutineScope

/**
 * Fetches and normalizes weather for a place from NMC (中央气象台).
 *
 * - Current conditions and daily forecasts come from the station snapshot.
 * - Hourly data is loaded alongside it; a failed hourly load yields an empty list.
 * - Air quality is taken from the same snapshot when requested.
 */
class WeatherService(
    private val http: HttpClient = createHttpClient(),
) {
    private val nmc = NmcClient(http)

    /**
     * @param includeAir whether to attach the snapshot's air quality to the bundle.
     */
    suspend fun load(place: Place, includeAir: Boolean): WeatherBundle = coroutineScope {
        val code = place.nmcCode
        // The check runs before any request starts, so a place without a station code triggers no
        // network call.
        if (code.isBlank()) {
            error("该地区没有中央气象台站点，暂不支持")
        }

        val snapshotDeferred = async { nmc.load(code) }
        // runCatching keeps an hourly failure from cancelling the scope and with it the snapshot
        // request.
        val hourlyDeferred = async { runCatching { nmc.loadHourly(code) }.getOrNull() }

        val snapshot = snapshotDeferred.await()
            ?: error("中央气象台数据暂不可用")
        val hourly = hourlyDeferred.await().orEmpty()

        // Prefer the first hourly point's visibility and cloud cover over the snapshot's values.
        val hourlyCurrent = hourly.firstOrNull()
        // When the snapshot has no current conditions, current stays null and the hourly values
        // are not used.
        val current = snapshot.current?.copy(
            cloudCover = hourlyCurrent?.cloudCoverPct ?: snapshot.current.cloudCover,
            visibility = hourlyCurrent?.visibilityKm ?: snapshot.current.visibility,
        )

        val daily = snapshot.daily.values
            .sortedBy { it.date }
        val air = if (includeAir) snapshot.air else null
        val notes = buildList {
            if (hourly.isEmpty()) add("逐小时预报暂不可用")
            if (daily.isEmpty()) add("逐日预报暂不可用")
        }

        WeatherBundle(
            generatedAt = PlatformClock.nowMillis() / 1000,
            source = "nmc",
            place = place,
            current = current,
            hourly = hourly,
            daily = daily,
            air = air,
            notes = notes,
        )
    }
}
