/*
 * Serializable response whose current and hourly sections default to null when absent from the
 * JSON.
 */
package com.brireto.shared.net

import kotlinx.serialization.Serializable

@Serializable
data class AqResponse(
    val current: AqCurrent? = null,
    val hourly: AqHourly? = null,
)
