/*
 * Decoded forecast response; current, hourly and daily sections each optional.
 */
package com.brireto.shared.net

import kotlinx.serialization.Serializable

/**
 * Null defaults let JSON missing a section still decode.
 */
@Serializable
data class OmResponse(
    val current: OmCurrent? = null,
    val hourly: OmHourly? = null,
    val daily: OmDaily? = null,
)
