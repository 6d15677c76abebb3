/*
 * Pairs a place's weather bundle with its save time, serializable via kotlinx.serialization.
 */
package com.brireto.shared.model

import kotlinx.serialization.Serializable

@Serializable
public data class CacheEntry(
    val placeId: String,
    val bundle: WeatherBundle,
    val savedAt: Long,
)
