package com.brireto.shared.net

import com.brireto.app.StandIn
import com.brireto.shared.model.AppSettings
import com.brireto.shared.util.Dates
import com.brireto.shared.util.PlatformClock
import io.ktor.client.HttpClient
import io.ktor.client.engine.mock.MockEngine
import io.ktor.client.engine.mock.respond
import io.ktor.http.HttpHeaders
import io.ktor.http.headersOf
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/**
 * The public network calls: against the stand-in as the app joins them, and their parsing rules on
 * set answers. Robolectric hosts them because Ktor reads Android's system properties when it finds
 * Android classes on the class path.
 */
@RunWith(RobolectricTestRunner::class)
class ClientsTest {
    private val beijing = AppSettings().cities.first()

    private fun standIn(upstream: String = StandIn.url): HttpClient {
        StandIn.use(upstream)
        return createHttpClient()
    }

    private fun answering(body: String) = HttpClient(MockEngine {
        respond(body, headers = headersOf(HttpHeaders.ContentType, "application/json"))
    }) { installDefaults() }

    @Test
    fun forecastStartsAtTheCurrentHourAndCoversTheDays() = runBlocking {
        val data = OpenMeteoClient(standIn()).forecast(beijing)
        // take(13) keeps "yyyy-MM-ddTHH", so the first hourly slot must fall in the current hour.
        // Dates of length 8 are yyyyMMdd without dashes.
        assertTrue(data.hourly.first().time.startsWith(data.current.time.take(13)))
        assertEquals(48, data.hourly.size)
        assertEquals(17, data.daily.size)
        assertTrue(data.daily.all { it.date.length == 8 && it.morningCode != null && it.eveningTemp != null })
    }

    @Test
    fun airQualityGivesAnIndexFromThePollutants() = runBlocking {
        val air = AirQualityClient(standIn()).load(beijing)!!
        assertTrue(air.aqi!! in 1..500)
        assertNotNull(air.pm25)
        assertNotNull(air.usaqi)
    }

    @Test
    fun trendKeepsDays17To40OfTheCityCode() = runBlocking {
        val today = PlatformClock.today()
        val trend = CmaTrendClient(standIn()).load("101010100")
        assertNull(trend.error)
        // 24 points are days 17 through 40 counted inclusively: 40 - 17 + 1.
        assertEquals(24, trend.points.size)
        assertEquals(Dates.addDays(today, 17), trend.points.first().date)
        assertEquals(Dates.addDays(today, 40), trend.points.last().date)
        assertTrue(trend.points.all { it.precipProbability != null && it.anomaly != null })
        assertEquals("该城市通过在线检索添加,暂无中国天气网趋势代码", CmaTrendClient(standIn()).load("geo:1003").error)
        assertEquals("趋势接口暂时无法访问", CmaTrendClient(standIn("http://127.0.0.1:${StandIn.freePort()}")).load("101010100").error)
    }

    @Test
    fun trendPagesAreReadFromTheirScriptArray() = runBlocking {
        val day = Dates.addDays(PlatformClock.today(), 20)
        // The array here sits under a variable named fc, and the later page has no variable at
        // all, so the array is found whatever precedes it. The second entry, 30 days after day 20,
        // falls on day 50, outside 17 to 40.
        val page = """var fc = [{"date":"$day","max":"20","min":"10","hmax":"18","hmin":"8","hgl":"40%"},
            {"date":"${Dates.addDays(day, 30)}","max":"1","min":"0"}];"""
        val point = CmaTrendClient(answering(page)).load("101010100").points.single()
        assertEquals(day, point.date)
        // Both max minus hmax (20 - 18) and the mean of max and min minus the mean of hmax and
        // hmin (15 - 13) give 2.0, so this case doesn't tell the two apart.
        assertEquals(2.0, point.anomaly!!, 1e-9)
        assertEquals(40, point.precipProbability)
        val late = """[{"date":"${Dates.addDays(day, 30)}","max":"1","min":"0"}]"""
        // With only a day-50 entry, no point is left, and that gives this error.
        assertEquals("上游暂未返回 17-40 天数据", CmaTrendClient(answering(late)).load("101010100").error)
    }

    @Test
    fun forecastMapsOpenMeteoSlotsFromNow() = runBlocking {
        // 48 hourly slots run from 2026-06-25T00:00 to 2026-06-26T23:00. Each slot's weather code
        // and temperature equal its index, and its visibility is the index times 1000, so any
        // value read back names its slot. Slot 39, the 26th at 15:00, has a null temperature.
        val hours = (0 until 48).map { "2026-06-${25 + it / 24}T${Dates.pad(it % 24, 2)}:00" }
        val temps = hours.indices.map { if (it == 39) "null" else "$it.0" }
        val page = """{"current":{"time":"2026-06-26T14:15","temperature_2m":30.5},
            "hourly":{"time":${hours.map { "\"$it\"" }},"temperature_2m":$temps,"weather_code":${hours.indices.map { it }},
              "visibility":${hours.indices.map { it * 1000 }},"dew_point_2m":${hours.indices.map { it }}},
            "daily":{"time":["2026-06-25","2026-06-26"],"weather_code":[1,2],"temperature_2m_max":[null,31],"temperature_2m_min":[20,21]}}"""
        val data = OpenMeteoClient(answering(page)).forecast(beijing)
        // The current time of 14:15 makes slot 38 (14:00) the first hourly entry. The 15:00 check
        // shows that a slot with a null temperature is dropped.
        assertEquals("2026-06-26T14:00", data.hourly.first().time)
        assertEquals(listOf("2026-06-26T22:00", "2026-06-26T23:00"), data.hourly.takeLast(2).map { it.time })
        assertTrue(data.hourly.none { it.time == "2026-06-26T15:00" })
        // 38.0 is slot 38's 38000 divided by 1000, taken from the hourly slot of the current hour.
        assertEquals(38.0, data.current.visibility!!, 1e-9)
        // Only the 26th is left. The 25th both precedes the current day and has a null maximum, so
        // this case doesn't show which of the two removes it.
        val day = data.daily.single()
        assertEquals("20260626", day.date)
        // 32 is the code of slot 32 (24 + 8, 08:00 on the 26th), and 44.0 is the temperature of
        // slot 44 (24 + 20, 20:00). So morning and evening are read from the hourly series at
        // those hours.
        assertEquals(32, day.morningCode)
        assertEquals(44.0, day.eveningTemp!!, 1e-9)
    }
}
