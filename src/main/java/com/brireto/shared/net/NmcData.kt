/*
 * Top-level payload; each section is optional and is null when absent.
 */
package com.brireto.shared.net

import kotlinx.serialization.Serializable

@Serializable
data class NmcData(
    val real: NmcReal? = null,
    val predict: NmcPredict? = null,
    val air: NmcAir? = null,
)
