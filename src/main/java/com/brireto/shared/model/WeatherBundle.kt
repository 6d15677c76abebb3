package com.brireto.shared.model

import kotlinx.serialization.Serializable

/**
 * Weather data for one [place]: current conditions, hourly and daily points,
 * an optional trend and air-quality block, plus free-form [notes].
 */
@Serializable
data class WeatherBundle(
  val schemaVersion: Int = 1,
  val generatedAt: Long,
  val source: String,
  val place: Place,
  val current: CurrentWeather? = null,
  val hourly: List<HourlyPoint> = emptyList(),
  val daily: List<DailyPoint> = emptyList(),
  val trend: TrendBlock? = null,
  val air: AirQuality? = null,
  val cachedAt: Long? = null,
  val notes: List<String> = emptyList(),
)
