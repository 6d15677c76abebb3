/*
 * Serializable forecast day; every field has a default, so decoding tolerates missing keys.
 */
package com.brireto.shared.net

import kotlinx.serialization.Serializable

@Serializable
data class NmcDay(
    val date: String = "",
    val day: NmcPeriod? = null,
    val night: NmcPeriod? = null,
    val precipitation: Double? = null
)
