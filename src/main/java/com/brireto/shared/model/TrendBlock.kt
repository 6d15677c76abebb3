package com.brireto.shared.model

import kotlinx.serialization.Serializable

/**
 * 长期预报/气候趋势模块。
 */
@Serializable
data class TrendBlock(
    val points: List<TrendPoint> = emptyList(),
    val note: String = "趋势数据，非精确预报",
    val error: String? = null
)
