package com.brireto.shared.data

import com.brireto.shared.model.AirQuality
import kotlin.math.roundToInt

/**
 * 按分段断点计算 AQI 与首要污染物，生成 AirQuality。
 */
object Aqi {
    private val pm25Bp = doubleArrayOf(0.0, 35.0, 75.0, 115.0, 150.0, 250.0, 350.0, 500.0)
    private val pm10Bp = doubleArrayOf(0.0, 50.0, 150.0, 250.0, 350.0, 420.0, 500.0, 600.0)
    private val so2Bp = doubleArrayOf(0.0, 50.0, 150.0, 475.0, 800.0, 1600.0, 2100.0, 2620.0)
    private val no2Bp = doubleArrayOf(0.0, 40.0, 80.0, 180.0, 280.0, 565.0, 750.0, 940.0)
    private val coBp = doubleArrayOf(0.0, 2.0, 4.0, 14.0, 24.0, 36.0, 48.0, 60.0)
    private val o3Bp = doubleArrayOf(0.0, 100.0, 160.0, 215.0, 265.0, 800.0)
    private val iaqiBp = doubleArrayOf(0.0, 50.0, 100.0, 150.0, 200.0, 300.0, 400.0, 500.0)

    fun compute(
        pm25: Double?,
        pm10: Double?,
        so2: Double?,
        no2: Double?,
        o3: Double?,
        co: Double?,
        usAqi: Int? = null
    ): AirQuality? {
        if (pm25 == null && pm10 == null && so2 == null && no2 == null &&
            o3 == null && co == null
        ) return null

        val items = listOf(
            "" to iaqiOf(pm25, pm25Bp),
            "" to iaqiOf(pm10, pm10Bp),
            "" to iaqiOf(so2, so2Bp),
            "" to iaqiOf(no2, no2Bp),
            "" to iaqiOf(o3, o3Bp),
            "" to iaqiOf(co?.let { it / 1000.0 }, coBp),
        )
        val aqi = items.mapNotNull { it.second }.maxOrNull()
        val primary = if ((aqi ?: 0) > 50) {
            items.filter { it.second != null }
                .maxByOrNull { it.second ?: 0 }?.first
        } else null

        return AirQuality(
            aqi = aqi,
            level = levelText(aqi),
            pm25 = pm25,
            pm10 = pm10,
            o3 = o3,
            no2 = no2,
            so2 = so2,
            co = co,
            primary = primary,
            usaqi = usAqi
        )
    }

    private fun iaqiOf(c: Double?, bp: DoubleArray): Int? {
        if (c == null || c < 0.0) return null
        for (k in 1 until bp.size) {
            if (c <= bp[k]) {
                val bpLow = bp[k - 1]
                val bpHigh = bp[k]
                val iaqiLow = iaqiBp[k - 1]
                val iaqiHigh = iaqiBp[k]
                val ratio = if (bpHigh - bpLow == 0.0) 0.0
                else (c - bpLow) / (bpHigh - bpLow)
                return (iaqiLow + (iaqiHigh - iaqiLow) * ratio).roundToInt()
            }
        }
        return 500
    }

    fun levelText(aqi: Int?): String = when {
        aqi == null -> ""
        aqi <= 50 -> ""
        aqi <= 100 -> ""
        aqi <= 150 -> ""
        aqi <= 200 -> ""
        aqi <= 300 -> ""
        else -> ""
    }
}
