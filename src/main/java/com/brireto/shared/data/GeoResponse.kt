package com.brireto.shared.data

import kotlinx.serialization.Serializable

@Serializable
data class GeoResponse(val results: List<GeoResult> = emptyList())
