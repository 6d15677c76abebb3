/*
 * Serializable place record in which only id, name and coordinates are required. displayName
 * builds a hyphen-joined label from the admin levels and the name, and falls back to the name
 * alone when both admin fields are empty.
 */
package com.brireto.shared.model

import kotlinx.serialization.Serializable

/**
 * 统一 Place 模型。
 *
 * @param level 城市级别。
 * @param cmaCode CMA 区域编码。
 * @param nmcCode NMC 预报码（如 "Wqsps"）。
 */
@Serializable
data class Place(
    val id: String,
    val name: String,
    val admin1: String = "",
    val admin2: String = "",
    val lat: Double,
    val lon: Double,
    val timezone: String = "Asia/Shanghai",
    val level: Int = 3,
    val cmaCode: String = "",
    val nmcCode: String = "",
    val country: String = "",
    val pinyin: String = "",
    val abbr: String = "",
    val source: Int = 0,
) {
    /** 显示用：带短横线的层级名（如 "广东-深圳-南山"），跳过与下一级重名的部分。 */
    val displayName: String get() {
        val parts = mutableListOf<String>()
        if (admin1.isNotEmpty() && admin1 != name) parts.add(admin1)
        // admin2 is also dropped when it equals admin1, so admin1 "北京", admin2 "北京" and name "朝阳"
        // give "北京-朝阳".
        if (admin2.isNotEmpty() && admin2 != name && admin2 != admin1) parts.add(admin2)
        parts.add(name)
        return parts.joinToString("-")
    }
}
