/*
 * Holds one hourly forecast entry decoded by kotlinx.serialization: time, text and code strings
 * plus optional numeric readings.
 */
package com.brireto.shared.net

import kotlinx.serialization.Serializable

/**
 * Every property has a default, so JSON missing any key still decodes, leaving absent readings
 * null.
 */
@Serializable
data class NmcHourPoint(
    val time: String = "",
    val text: String = "",
    val code: String = "",
    val temperature: Double? = null,
    val precipitation: Double? = null,
    val humidity: Double? = null,
    val windDirectionDegree: Double? = null,
    val windSpeed: Double? = null,
    val pressure: Double? = null,
    val visibility: Double? = null,
    val totalCloudCover: Double? = null
)
