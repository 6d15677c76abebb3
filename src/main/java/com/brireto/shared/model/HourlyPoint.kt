/*
 * Serializable hourly sample; only time and temperature are required, and other keys missing on
 * decode take their defaults.
 */
package com.brireto.shared.model

@kotlinx.serialization.Serializable
data class HourlyPoint(
    val time: String,
    val temperature: Double,
    val precipitationProbability: Int = 0,
    val weatherCode: Int = 0,
    val isDay: Boolean = true,
    val precipitationMm: Double? = null,
    val visibilityKm: Double? = null,
    val cloudCoverPct: Int? = null,
)
