package com.brireto.shared.net

import kotlinx.serialization.Serializable

/** 风向风力。 */
@Serializable
data class NmcWind(
    val direct: String = "",
    val degree: Double? = null,
    val power: String = "",
    val speed: Double? = null,
)
