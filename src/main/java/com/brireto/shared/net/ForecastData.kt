/*
 * Bundles current conditions with hourly and daily point lists; unlike the response models here,
 * it carries no serialization annotation.
 */
package com.brireto.shared.net

import com.brireto.shared.model.CurrentWeather
import com.brireto.shared.model.DailyPoint
import com.brireto.shared.model.HourlyPoint

data class ForecastData(
    val current: CurrentWeather,
    val hourly: List<HourlyPoint>,
    val daily: List<DailyPoint>,
)
