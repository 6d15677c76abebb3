/*
 * One place found by the Open-Meteo geocoding search; admin levels may be absent.
 */
package com.brireto.shared.data

import kotlinx.serialization.Serializable

@Serializable
data class GeoResult(
    val id: Long,
    val name: String,
    val admin1: String? = null,
    val admin2: String? = null,
    val latitude: Double,
    val longitude: Double,
    val timezone: String = "Asia/Shanghai",
)
