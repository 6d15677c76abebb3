package com.brireto.shared.city

import com.brireto.shared.model.Place
import kotlin.math.PI

/**
 * 离线行政区划目录，支持按多个关键词检索。
 */
object CityCatalog {
    val all: List<Place> by lazy { parse() }

    private fun parse(): List<Place> = buildList {
        for (line in CitiesData.DATA.lineSequence()) {
            if (line.isBlank()) continue
            val parts = line.split(CitiesData.SEPARATOR)
            // 字段 4–6 为 level, lat, lon；字段 7、8 可选。
            if (parts.size < 7) continue
            val lat = parts[5].toDoubleOrNull() ?: continue
            val lon = parts[6].toDoubleOrNull() ?: continue
            val level = parts[4].toIntOrNull() ?: 3
            add(
                Place(
                    id = "$level:${parts[0]}",
                    name = parts[1],
                    admin1 = parts[2],
                    country = parts[3],
                    lat = lat,
                    lon = lon,
                    timezone = "Asia/Shanghai",
                    level = level,
                    pinyin = parts.getOrElse(7) { parts[0] },
                    abbr = parts.getOrElse(8) { "" },
                )
            )
        }
    }

    /** 关键词检索：每个词都需命中显示名或名称。 */
    fun search(query: String, limit: Int = 80): List<Place> {
        val q = query.trim()
        if (q.isEmpty()) return all.take(limit)
        // 拆成多个词并要求全部命中。
        val terms = q.split(*charArrayOf()).filter { it.isNotBlank() }
        if (terms.isEmpty()) return all.take(limit)
        val out = ArrayList<Place>()
        for (p in all) {
            val display = p.displayName
            val matched = terms.all { t ->
                display.contains(t) || p.name.contains(t)
            }
            if (matched) {
                out.add(p)
                if (out.size >= limit) break
            }
        }
        return out
    }

    /** 按经纬度匹配最近的区县项；没有区县时返回第一项。 */
    fun nearest(lat: Double, lon: Double): Place {
        var best: Place = all.first()
        var bestD = Double.MAX_VALUE
        for (p in all) {
            if (p.level != 3) continue // 只在区县里找最近。
            val dLat = p.lat - lat
            val dLon = (p.lon - lon) * kotlin.math.cos(PI * lat / 180.0)
            val d = dLat * dLat + dLon * dLon
            if (d < bestD) {
                bestD = d
                best = p
            }
        }
        return best
    }

    /** 列表显示用：层级名，非中国地点附国家名。 */
    fun describe(place: Place): String =
        if (place.country.isEmpty() || place.country == "中国") place.displayName
        else "${place.displayName} · ${place.country}"

    /** 目录外的自定义地点：以名称和经纬度建项，天气按经纬度获取。 */
    fun custom(label: String, lat: Double, lon: Double): Place = Place(
        id = "custom:$lat,$lon:$label",
        name = label,
        lat = lat,
        lon = lon,
    )
}
