package com.brireto.shared.model

import kotlinx.serialization.Serializable

/**
 * 趋势数据点（非精确预报）。
 */
@Serializable
data class TrendPoint(
    val date: String,              // 日期标签
    val tempMax: Double? = null,   // 最高气温
    val tempMin: Double? = null,   // 最低气温
    val anomaly: Double? = null,   // 气温异常距平
    val precipProbability: Int? = null // 降水概率
)
