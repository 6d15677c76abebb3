/*
 * Serializable response wrapper whose absent fields default to empty msg, zero code, null data.
 */
package com.brireto.shared.net

import kotlinx.serialization.Serializable

@Serializable
data class NmcResponse(
    val msg: String = "",
    val code: Int = 0,
    val data: NmcData? = null,
)
