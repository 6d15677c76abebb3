/*
 * Builds a TrendBlock of day-by-day temperature and probability points from monthly calendar
 * pages. load checks the city code, fetches up to three consecutive months, parses each page's
 * JSON array and merges the points into one map keyed by date string. Failed requests or parses
 * skip only that month. The result carries either sorted points with a disclaimer or a notice
 * explaining why there are none.
 */
package com.brireto.shared.net

import com.brireto.shared.model.TrendBlock
import com.brireto.shared.model.TrendPoint
import com.brireto.shared.util.Dates
import com.brireto.shared.util.PlatformClock
import io.ktor.client.HttpClient
import io.ktor.client.request.get
import io.ktor.client.request.header
import io.ktor.client.statement.bodyAsText
import kotlinx.coroutines.CancellationException
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive

/**
 * 中国天气网第 17-40 天趋势数据。
 * url: https://d1.weather.com.cn/calendar_new/{YYYY}/{cmaCode}_{YYYY}{MM}.html
 * 请求带 Referer 头;取响应中首个 [ 到最后一个 ] 之间的 JSON 数组。
 * 从本月起连续查询 3 个月,只保留今天起第 17-40 天的日期。
 */
class CmaTrendClient(private val http: HttpClient) {

    private val json = Json { ignoreUnknownKeys = true; isLenient = true }

    suspend fun load(cmaCode: String): TrendBlock {
        // Codes that are not exactly nine digits get a notice at once, with no network request.
        if (cmaCode.length != 9 || !cmaCode.all { it.isDigit() }) {
            return TrendBlock(
                error = "该城市通过在线检索添加,暂无中国天气网趋势代码",
            )
        }

        val today = PlatformClock.today()
        val start = Dates.addDays(today, 17)
        val end = Dates.addDays(today, 40)
        val (y0, m0) = Dates.monthOf(today)

        val byDate = LinkedHashMap<String, TrendPoint>()
        var monthsOk = 0
        // Three months always reach today+40, e.g. January 31 plus 40 days is March 12, two months
        // later.
        for (offset in 0 until 3) {
            val (y, m) = Dates.addMonths(y0, m0, offset)
            val url = "https://d1.weather.com.cn/calendar_new/$y/${cmaCode}_${Dates.pad(y, 4)}${Dates.pad(m, 2)}.html"
            val text = runCatching {
                http.get(url) {
                    header("Referer", "https://www.weather.com.cn/")
                    header("User-Agent", "Mozilla/5.0 (Linux; Android 10) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/120 Mobile Safari/537.36")
                }.bodyAsText()
            }.onFailure { if (it is CancellationException) throw it }.getOrNull() ?: continue
            // monthsOk counts responses received, even ones that later fail to parse.
            monthsOk++

            val lb = text.indexOf('[')
            val rb = text.lastIndexOf(']')
            if (lb < 0 || rb <= lb) continue
            val arr = runCatching { json.parseToJsonElement(text.substring(lb, rb + 1)).jsonArray }.getOrNull() ?: continue
            for (el in arr) {
                val obj = el.jsonObject
                val ds = obj["date"]?.jsonPrimitive?.content ?: continue
                // These are lexical string comparisons, which order dates correctly only when both
                // sides use the same fixed-width digit format.
                if (ds.length != 8 || ds < start || ds > end) continue
                val max = obj["max"]?.jsonPrimitive?.content?.toDoubleOrNull()
                val min = obj["min"]?.jsonPrimitive?.content?.toDoubleOrNull()
                val hmax = obj["hmax"]?.jsonPrimitive?.content?.toDoubleOrNull()
                val hmin = obj["hmin"]?.jsonPrimitive?.content?.toDoubleOrNull()
                // A value such as "40%" becomes 40, and a non-numeric value becomes null.
                val prob = obj["hgl"]?.jsonPrimitive?.content
                    ?.removeSuffix("%")
                    ?.toIntOrNull()
                // For max 20, min 10, hmax 18 and hmin 8, the midpoints are 15 and 13, giving an
                // anomaly of 2.0.
                val anomaly = if (max != null && min != null && hmax != null && hmin != null) {
                    (max + min) / 2.0 - (hmax + hmin) / 2.0
                } else null
                // A date seen twice keeps the entry parsed last.
                byDate[ds] = TrendPoint(ds, max, min, anomaly, prob)
            }
        }

        if (byDate.isEmpty()) {
            // The notice is chosen by monthsOk: 0 means every request failed, otherwise data
            // arrived but no date fell in range.
            val reason = if (monthsOk == 0) "趋势接口暂时无法访问" else "上游暂未返回 17-40 天数据"
            return TrendBlock(
                error = reason,
            )
        }

        return TrendBlock(
            points = byDate.values.sortedBy { it.date },
            note = "趋势数据来自中国天气网,仅供参考,非精确预报",
        )
    }
}
