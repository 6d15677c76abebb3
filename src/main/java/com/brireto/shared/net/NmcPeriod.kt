/*
 * Decodes one forecast period; weather or wind left absent in the input becomes null.
 */
package com.brireto.shared.net

import kotlinx.serialization.Serializable

@Serializable
data class NmcPeriod(
    val weather: NmcWeather? = null,
    val wind: NmcWind? = null,
)
