/*
 * Decodes a forecast's daily entries; an absent detail field yields an empty list.
 */
package com.brireto.shared.net

import kotlinx.serialization.Serializable

@Serializable
data class NmcPredict(val detail: List<NmcDay> = emptyList())
