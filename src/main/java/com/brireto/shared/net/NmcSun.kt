/*
 * Serializable sunrise and sunset text; absent JSON fields decode as empty strings.
 */
package com.brireto.shared.net

import kotlinx.serialization.Serializable

@Serializable
data class NmcSun(
    val sunrise: String = "",
    val sunset: String = "",
)
