/*
 * One chart day; temperatures and codes may be null, and morning and evening values default to
 * null.
 */
package com.brireto.app

data class ChartDay(
    val date: String,
    val high: Double?,
    val low: Double?,
    val weatherCode: Int?,
    val isTrend: Boolean,
    val morningCode: Int? = null,
    val eveningCode: Int? = null,
    val morningTemp: Double? = null,
    val eveningTemp: Double? = null
)
