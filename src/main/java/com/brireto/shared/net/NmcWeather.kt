/*
 * Serializable weather readings; absent JSON fields decode as null or empty strings.
 */
package com.brireto.shared.net

import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonPrimitive

@Serializable
data class NmcWeather(
    val temperature: JsonPrimitive? = null,
    val humidity: Double? = null,
    val airpressure: Double? = null,
    val rain: Double? = null,
    val info: String = "",
    val img: String = "",
    val feelst: Double? = null,
)
