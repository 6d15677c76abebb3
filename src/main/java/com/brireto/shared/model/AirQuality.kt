/*
 * Air quality of a place: the AQI with its level text, pollutant concentrations, the primary
 * pollutant and the US AQI when a source gives them.
 */
package com.brireto.shared.model

import kotlinx.serialization.Serializable

@Serializable
data class AirQuality(
    val aqi: Int? = null,
    val level: String = "",
    val pm25: Double? = null,
    val pm10: Double? = null,
    val o3: Double? = null,
    val no2: Double? = null,
    val so2: Double? = null,
    val co: Double? = null,
    val primary: String? = null,
    val usaqi: Int? = null,
)
