/*
 * Decodes /rest/hourly: the hourly points sit under data.hourly; absent parts are null or empty.
 */
package com.brireto.shared.net

import kotlinx.serialization.Serializable

@Serializable
data class NmcHourlyResponse(val data: NmcHourlyData? = null)

@Serializable
data class NmcHourlyData(val hourly: List<NmcHourPoint> = emptyList())
