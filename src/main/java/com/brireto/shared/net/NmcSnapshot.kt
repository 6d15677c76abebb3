package com.brireto.shared.net

import com.brireto.shared.model.AirQuality
import com.brireto.shared.model.CurrentWeather
import com.brireto.shared.model.DailyPoint

/**
 * NMC 数据的完整“快照”。
 */
data class NmcSnapshot(
    val current: CurrentWeather?,
    val daily: Map<String, DailyPoint>,
    val air: AirQuality?,
    val publishTime: String,
)
