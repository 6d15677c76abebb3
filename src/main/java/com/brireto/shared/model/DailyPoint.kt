/*
 * Holds one day's forecast as a serializable record, where the morning, evening and precipitation
 * values may be absent.
 */
package com.brireto.shared.model

import kotlinx.serialization.Serializable

/**
 * Only date, tempMax and tempMin have no defaults, so decoding fails without them; missing fields
 * fall back to zero, empty strings or null.
 */
@Serializable
data class DailyPoint(
    val date: String,
    val weatherCode: Int = 0,
    val tempMax: Double,
    val tempMin: Double,
    val precipitationProbability: Int = 0,
    val sunrise: String = "",
    val sunset: String = "",
    val uvIndex: Double? = null,

    val morningCode: Int? = null,
    val eveningCode: Int? = null,
    val morningTemp: Double? = null,
    val eveningTemp: Double? = null,
    val precipitationMm: Double? = null
)
