/*
 * Serializable real-time reading whose absent fields decode to empty text or null sections.
 */
package com.brireto.shared.net

import kotlinx.serialization.Serializable

@Serializable
data class NmcReal(
    val publish_time: String = "",
    val weather: NmcWeather? = null,
    val wind: NmcWind? = null,
    val sunriseSunset: NmcSun? = null,
)
