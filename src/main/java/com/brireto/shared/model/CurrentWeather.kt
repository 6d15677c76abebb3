/*
 * Holds one snapshot of current weather readings; every field has a default, so decoding input
 * that omits it yields zero, empty, true or null instead of failing.
 */
package com.brireto.shared.model

import kotlinx.serialization.Serializable

/**
 * Property names serve as the serialized keys, so renaming one changes which input field it reads.
 */
@Serializable
data class CurrentWeather(
    val time: String = "",
    val temperature: Double = 0.0,
    val apparentTemperature: Double = 0.0,
    val humidity: Int = 0,
    val precipitation: Double = 0.0,
    val weatherCode: Int = 0,
    val isDay: Boolean = true,
    val cloudCover: Int = 0,
    val pressure: Double = 0.0,
    val windSpeed: Double = 0.0,
    val windDirection: Int = 0,
    val windGust: Double = 0.0,
    val dewPoint: Double? = null,
    val visibility: Double? = null,
    val uvIndex: Double? = null,
)
