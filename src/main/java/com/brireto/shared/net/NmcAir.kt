/*
 * Serializable model where the JSON key forecasttime fills forecastTime, and every field falls
 * back to a default when missing.
 */
package com.brireto.shared.net

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class NmcAir(
    val aqi: Int? = null,
    val text: String = "",
    @SerialName("forecasttime") val forecastTime: String = "",
)
