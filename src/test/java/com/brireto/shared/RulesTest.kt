package com.brireto.shared

import com.brireto.shared.city.CityCatalog
import com.brireto.shared.data.Aqi
import com.brireto.shared.model.TempUnit
import com.brireto.shared.model.WindUnit
import com.brireto.shared.net.NmcDay
import com.brireto.shared.net.NmcReal
import com.brireto.shared.net.continuousWeather
import com.brireto.shared.net.isoFromMinutes
import com.brireto.shared.net.nmcIconToWmo
import com.brireto.shared.net.parseNmcTime
import com.brireto.shared.net.toCurrent
import com.brireto.shared.net.toDaily
import com.brireto.shared.util.Units
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test

/** The rules the jobs rest on: AQI bands, units, the city catalog and the NMC mapping. */
class RulesTest {
    private fun pm25Aqi(pm25: Double) = Aqi.compute(pm25, null, null, null, null, null)?.aqi

    @Test
    fun aqiFollowsEveryBandAndTheWorstPollutant() {
        val bands = listOf(35.0 to 50, 55.0 to 75, 75.0 to 100, 115.0 to 150, 150.0 to 200, 250.0 to 300, 350.0 to 400, 500.0 to 500, 900.0 to 500)
        bands.forEach { (pm25, aqi) -> assertEquals("pm2.5 $pm25", aqi, pm25Aqi(pm25)) }
        assertEquals(50, Aqi.compute(null, null, null, null, null, 2000.0)?.aqi)
        assertEquals(150, Aqi.compute(10.0, 250.0, 5.0, 20.0, 50.0, 500.0, usAqi = 90)?.aqi)
        assertEquals(90, Aqi.compute(10.0, null, null, null, null, null, usAqi = 90)?.usaqi)
        assertNull(Aqi.compute(null, null, null, null, null, null, usAqi = 90))
    }

    @Test
    fun unitsConvertTemperatureWindAndTime() {
        assertEquals("97.9°", Units.temperature(36.6, TempUnit.F))
        assertEquals("20°", Units.temperature(20.0, TempUnit.C))
        assertEquals("36 km/h", Units.wind(36.0, WindUnit.KMH))
        assertEquals("10 m/s", Units.wind(36.0, WindUnit.MS))
        assertEquals("22.4 mph", Units.wind(36.0, WindUnit.MPH))
        assertEquals("5 级", Units.wind(36.0, WindUnit.LEVEL))
        assertEquals(listOf(0, 1, 11, 12), listOf(0.9, 1.0, 116.9, 117.0).map(Units::beaufort))
        assertEquals("12:30AM", Units.hourText("2026-06-26T00:30", false))
        assertEquals("1:05PM", Units.hourText("2026-06-26T13:05", false))
        assertEquals("13:05", Units.hourText("2026-06-26T13:05", true))
        assertEquals(listOf("北风", "东北风", "北风"), listOf(22, 23, 360).map(Units::windDirectionText))
    }

    @Test
    fun catalogFindsPlacesByNameAndTheNearestDistrict() {
        assertEquals(listOf("海淀"), CityCatalog.search("海淀").map { it.name })
        assertEquals(emptyList<Any>(), CityCatalog.search("不存在的地方"))
        assertEquals(5, CityCatalog.search("", limit = 5).size)
        val near = CityCatalog.nearest(39.96, 116.30)
        assertEquals("海淀" to 3, near.name to near.level)
        val tokyo = CityCatalog.search("东京").first()
        assertEquals(tokyo.displayName + " · 日本", CityCatalog.describe(tokyo))
    }

    @Test
    fun nmcIconsAndReadingsMapOntoTheAppsCodes() {
        assertEquals(listOf(0, 3, 61, 61, 2), listOf(1, 2, 7, 53, 0).map { nmcIconToWmo(it) })
        assertEquals(listOf(0, 80, 61, 71, 3), listOf("0", "3", "7", "14", "x").map { nmcIconToWmo(it) })
        assertEquals(listOf(61, 75, 3), listOf(80, 86, 3).map(::continuousWeather))
        val real = appJson.decodeFromString(NmcReal.serializer(),
            """{"publish_time":"2026-06-26 22:00","weather":{"temperature":21.5,"humidity":9999,"feelst":9999,"img":"7"},"wind":{"speed":2.5,"degree":90}}""")
        val now = real.toCurrent()!!
        assertEquals("2026-06-26T22:00", now.time)
        assertEquals(listOf(21.5, 0.0, 9.0), listOf(now.apparentTemperature, now.humidity.toDouble(), now.windSpeed))
        assertEquals(61, now.weatherCode)
        assertNull(appJson.decodeFromString(NmcReal.serializer(), """{"weather":{"temperature":"-"}}""").toCurrent())
        val day = """{"date":"2026-06-27","day":{"weather":{"temperature":"30","img":"1"}},"night":{"weather":{"temperature":"%s","img":"0"}}}"""
        assertEquals("20260627", appJson.decodeFromString(NmcDay.serializer(), day.format("20")).toDaily()!!.date)
        assertNull(appJson.decodeFromString(NmcDay.serializer(), day.format("9999")).toDaily())
        assertEquals("2026-06-26T14:00", isoFromMinutes(parseNmcTime("2026/06/26 22:00")!!))
        assertNull(parseNmcTime("2026/06/26"))
    }
}
