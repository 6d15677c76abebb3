/*
 * Renders two horizontally scrolling weather chart cards in Compose: an hourly temperature strip
 * with precipitation bars, and a daily high/low chart with morning and evening slices. Each card
 * lays out fixed-width Text columns in Rows above and below a Canvas of the same total width, so
 * xAt puts every drawn point at the centre of its column. One highlighted index (the current hour,
 * or today) is computed per input. It is shaded as a band in the canvas, styled in the text rows,
 * and scrolled into view once layout reports a nonzero scroll range. drawSeries turns a list of
 * nullable values into a polyline with dots, scaled between a shared minimum and maximum.
 */
package com.brireto.app

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Card
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.runtime.snapshotFlow
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.PathEffect
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.brireto.shared.model.AppSettings
import com.brireto.shared.model.HourlyPoint
import com.brireto.shared.model.WeatherBundle
import com.brireto.shared.util.PlatformClock
import com.brireto.shared.util.Units

import kotlinx.coroutines.flow.first

/**
 * WarmColor is used for the hourly curve and for daily highs; ColdColor is used for daily lows.
 */
private val WarmColor = Color(0xFFE0703C)
private val ColdColor = Color(0xFF4A90E2)

/**
 * 48 小时温度曲线:列宽 56dp 可横滑,当前小时高亮并自动滚动到附近,
 * 下方降水柱 + 逐小时时间。
 */
@Composable
fun HourlyChartSection(points: List<HourlyPoint>, settings: AppSettings, currentTime: String?) {
    // With no points nothing is rendered, which also keeps the canvas from dividing its width by
    // zero columns.
    if (points.isEmpty()) return
    val itemWidth = 56.dp
    val axisColor = MaterialTheme.colorScheme.onSurface.copy(alpha = 0.55f)
    val primary = MaterialTheme.colorScheme.primary
    val scrollState = rememberScrollState()

    // 当前小时索引;无则 0
    val currentIndex = remember(points, currentTime) {
        // Only the first 13 characters of currentTime are used, as a prefix matched against each
        // point's time. The first matching point is highlighted; a null currentTime or no match
        // falls back to index 0.
        val key = currentTime?.take(13)
        val idx = if (key != null) points.indexOfFirst { it.time.startsWith(key) } else -1
        if (idx >= 0) idx else 0
    }
    val density = LocalDensity.current
    // Keyed on currentIndex and points.size, so the scroll runs again only when one of these
    // changes, not on every recomposition.
    LaunchedEffect(currentIndex, points.size) {
        // 等布局测量出 maxValue(刚挂载时为 0,直接 scrollTo 会被夹到 0)
        snapshotFlow { scrollState.maxValue }.first { it > 0 }
        // The target is the highlighted column's left edge minus 40dp, so part of the previous
        // column stays visible. For example, index 5 gives 5×56dp − 40dp = 240dp. Index 0 gives
        // −40dp, which the coerceIn clamps to 0.
        val offsetPx = with(density) { (itemWidth * currentIndex).toPx() - 40.dp.toPx() }
        scrollState.scrollTo(offsetPx.toInt().coerceIn(0, scrollState.maxValue))
    }

    Card(
        modifier = Modifier.fillMaxWidth().padding(top = 20.dp),
        shape = RoundedCornerShape(16.dp),
    ) {
        Column(Modifier.padding(vertical = 14.dp)) {
            Text(
                "48 小时预报",
                modifier = Modifier.padding(horizontal = 16.dp),
                fontSize = 17.sp,
                fontWeight = FontWeight.Medium,
            )
            Spacer(Modifier.height(8.dp))
            Row(Modifier.horizontalScroll(scrollState)) {
                // The column spans itemWidth × points.size, and the Canvas fills that width, so
                // colW equals itemWidth in pixels and the canvas centres line up with the Text
                // cells above and below.
                Column(Modifier.width(itemWidth * points.size)) {
                    // 顶部:按小时温度
                    Row {
                        points.forEachIndexed { index, p ->
                            Text(
                                Units.temperature(p.temperature, settings.tempUnit),
                                modifier = Modifier.width(itemWidth),
                                color = if (index == currentIndex) primary else MaterialTheme.colorScheme.onSurface,
                                fontSize = 13.sp,
                                fontWeight = if (index == currentIndex) FontWeight.Bold else FontWeight.Normal,
                                textAlign = TextAlign.Center,
                            )
                        }
                    }
                    Canvas(Modifier.fillMaxWidth().height(120.dp)) {
                        val n = points.size
                        val colW = size.width / n
                        val cx = { i: Int -> xAt(i, n) }
                        // 当前小时高亮带
                        drawRoundRect(
                            color = primary.copy(alpha = 0.15f),
                            topLeft = Offset(cx(currentIndex) - colW / 2f, 0f),
                            size = androidx.compose.ui.geometry.Size(colW, size.height),
                            cornerRadius = CornerRadius(10f, 10f),
                        )
                        // The lowest and highest hourly temperatures set the vertical scale, so
                        // the curve spans the plotting band whatever the absolute values are.
                        val temps = points.map { p -> p.temperature }
                        val tMin = temps.minOrNull() ?: 0.0
                        val tMax = temps.maxOrNull() ?: 1.0
                        drawSeries(temps, tMin, tMax, WarmColor, dashed = false)
                        // 降水柱(有降水的小时,5mm 封顶)
                        points.forEachIndexed { i, p ->
                            val mm = p.precipitationMm ?: 0.0
                            if (mm > 0) {
                                // Bar height is a quarter of the canvas height times mm/5, capped
                                // at 5 mm. With canvas height H, 2 mm gives 0.25 × 0.4 × H = 0.1H,
                                // and 8 mm is capped to 0.25H. Each bar is 14px wide and centred
                                // on its column; zero or null precipitation draws no bar.
                                val h = size.height * 0.25f * (mm.coerceAtMost(5.0) / 5.0).toFloat()
                                drawRect(
                                    color = Color(0x334A90E2),
                                    topLeft = Offset(cx(i) - 7f, size.height - h),
                                    size = androidx.compose.ui.geometry.Size(14f, h),
                                )
                            }
                        }
                    }
                    // 底部:时间
                    Row {
                        // The highlighted column shows the fixed label instead of the formatted
                        // hour.
                        points.forEachIndexed { index, p ->
                            Text(
                                if (index == currentIndex) "现在" else Units.hourText(p.time, settings.hour24),
                                modifier = Modifier.width(itemWidth),
                                color = if (index == currentIndex) primary else axisColor,
                                fontSize = 11.sp,
                                fontWeight = if (index == currentIndex) FontWeight.Bold else FontWeight.Normal,
                                textAlign = TextAlign.Center,
                            )
                        }
                    }
                }
            }
        }
    }
}

/**
 * 7 天预报:日期/相对日期列 + 早/晚天气 + 最高/最低温度列与温度曲线,
 * 列中心对准曲线上的点,自动滚动到今日。
 */
@Composable
fun ForecastChartSection(bundle: WeatherBundle, settings: AppSettings) {
    // Every ChartDay built here has isTrend = false, so the axisColor branches in the high and low
    // rows are not taken for this data.
    val days = bundle.daily.map {
        ChartDay(
            date = it.date, high = it.tempMax, low = it.tempMin,
            weatherCode = it.weatherCode, isTrend = false,
            morningCode = it.morningCode, eveningCode = it.eveningCode,
            morningTemp = it.morningTemp, eveningTemp = it.eveningTemp,
        )
    }
    if (days.isEmpty()) return
    val itemWidth = 62.dp
    val axisColor = MaterialTheme.colorScheme.onSurface.copy(alpha = 0.5f)
    val primary = MaterialTheme.colorScheme.primary
    val scrollState = rememberScrollState()
    // todayIndex compares each date with its dashes removed against today. remember is keyed on
    // days only, so the index is recomputed when days changes; a day without a match falls back to
    // 0.
    val today = PlatformClock.today()
    val todayIndex = remember(days) {
        days.indexOfFirst { it.date.replace("-", "") == today }.takeIf { it >= 0 } ?: 0
    }
    val density = LocalDensity.current
    // Suspends until horizontalScroll reports a positive maxValue, the same wait the hourly chart
    // uses, because a scrollTo issued earlier would be clamped to 0.
    LaunchedEffect(todayIndex, days.size) {
        snapshotFlow { scrollState.maxValue }.first { it > 0 }
        // Same scheme as the hourly chart with a 30dp lead. For example, todayIndex 2 gives 2×62dp
        // − 30dp = 94dp, clamped to the scroll range.
        val offsetPx = with(density) { (itemWidth * todayIndex).toPx() - 30.dp.toPx() }
        scrollState.scrollTo(offsetPx.toInt().coerceIn(0, scrollState.maxValue))
    }

    Card(
        modifier = Modifier.fillMaxWidth().padding(top = 20.dp),
        shape = RoundedCornerShape(16.dp),
    ) {
        Column(Modifier.padding(vertical = 14.dp)) {
            Text(
                "7 天预报",
                modifier = Modifier.padding(horizontal = 16.dp),
                fontSize = 17.sp,
                fontWeight = FontWeight.Medium,
            )
            Spacer(Modifier.height(10.dp))
            // 整个图表横滑:按天排列的日期列 + 合计宽 canvas
            Row(Modifier.horizontalScroll(scrollState)) {
                // With 62dp per day, the canvas below gets the same column grid as the date, high
                // and low rows, which keeps labels and curve points vertically aligned.
                Column(Modifier.width(itemWidth * days.size)) {
                    // 日期列(今天走强调色)+ 早/晚天气
                    Row {
                        days.forEachIndexed { index, d ->
                            val isToday = index == todayIndex
                            // Each day column stacks the short date, the relative day label and
                            // two WeatherSlice rows. isDay is true for the morning slice and false
                            // for the evening slice, and it is passed through to weatherSymbol.
                            Column(
                                modifier = Modifier.width(itemWidth),
                                horizontalAlignment = Alignment.CenterHorizontally,
                            ) {
                                Text(
                                    Units.dateShort(d.date),
                                    color = if (isToday) primary else axisColor,
                                    fontSize = 11.sp,
                                    fontWeight = if (isToday) FontWeight.Bold else FontWeight.Normal,
                                )
                                Text(
                                    relativeDayLabel(d.date, today),
                                    color = if (isToday) primary else MaterialTheme.colorScheme.onSurface,
                                    fontSize = 10.sp,
                                    fontWeight = if (isToday) FontWeight.Bold else FontWeight.Normal,
                                )
                                // 早/晚天气图标组
                                WeatherSlice("早", d.morningCode, d.morningTemp, settings, true)
                                WeatherSlice("晚", d.eveningCode, d.eveningTemp, settings, false)
                            }
                        }
                    }
                    Spacer(Modifier.height(4.dp))
                    // 最高温度列
                    Row {
                        // A missing high shows a dash instead of a temperature; the low row below
                        // does the same.
                        days.forEach { d ->
                            Text(
                                d.high?.let { Units.temperature(it, settings.tempUnit) } ?: "—",
                                modifier = Modifier.width(itemWidth),
                                color = if (d.isTrend) axisColor else WarmColor,
                                fontSize = 13.sp,
                                fontWeight = FontWeight.Medium,
                                textAlign = TextAlign.Center,
                            )
                        }
                    }
                    Canvas(Modifier.fillMaxWidth().height(150.dp)) {
                        val colW = size.width / days.size
                        val cx = { i: Int -> xAt(i, days.size) }
                        val band = primary.copy(alpha = 0.15f)
                        drawRoundRect(
                            color = band,
                            topLeft = Offset(cx(todayIndex) - colW / 2f, 0f),
                            size = androidx.compose.ui.geometry.Size(colW, size.height),
                            cornerRadius = CornerRadius(10f, 10f),
                        )
                        // Highs and lows are pooled, with nulls dropped, so both curves share one
                        // vertical scale and stay comparable. The 0.0 and 1.0 fallbacks apply only
                        // when every high and low is null, and in that case neither series draws a
                        // line.
                        val all = days.flatMap { listOfNotNull(it.high, it.low) }
                        val tMin = all.minOrNull() ?: 0.0
                        val tMax = all.maxOrNull() ?: 1.0
                        // The highs are drawn first and the lows second. A null in either list
                        // breaks that curve at that day instead of bridging across it.
                        drawSeries(days.map { it.high }, tMin, tMax, WarmColor, false)
                        drawSeries(days.map { it.low }, tMin, tMax, ColdColor, false)
                    }
                    // 最低温度列
                    Row {
                        days.forEach { d ->
                            Text(
                                d.low?.let { Units.temperature(it, settings.tempUnit) } ?: "—",
                                modifier = Modifier.width(itemWidth),
                                color = if (d.isTrend) axisColor else ColdColor,
                                fontSize = 13.sp,
                                fontWeight = FontWeight.Medium,
                                textAlign = TextAlign.Center,
                            )
                        }
                    }
                }
            }
            Spacer(Modifier.height(6.dp))
            // A muted footnote under the scrolling area. It is outside the horizontalScroll, so it
            // stays fixed while the chart scrolls.
            Text(
                "中央气象台逐日预报，早/晚分别对应白天与夜间",
                modifier = Modifier.padding(horizontal = 16.dp),
                color = MaterialTheme.colorScheme.onSurface.copy(alpha = 0.45f),
                fontSize = 11.sp,
            )
        }
    }
}

/** 早/晚天气的单列图标+温度 */
@Composable
private fun WeatherSlice(label: String, code: Int?, temp: Double?, settings: AppSettings, isDay: Boolean) {
    // A null code shows a dot placeholder instead of a symbol, and a null temperature shows empty
    // text, so the row keeps its label.
    Row(verticalAlignment = Alignment.CenterVertically) {
        Text(label, color = MaterialTheme.colorScheme.onSurface.copy(alpha = 0.45f), fontSize = 9.sp)
        Text(code?.let { weatherSymbol(it, isDay) } ?: "·", modifier = Modifier.padding(horizontal = 2.dp), fontSize = 14.sp)
        Text(
            temp?.let { Units.temperature(it, settings.tempUnit) } ?: "",
            color = MaterialTheme.colorScheme.onSurface.copy(alpha = 0.6f),
            fontSize = 9.sp,
        )
    }
}

/** 相对日期文案:昨天/今天/明天/后天,否则星期 */
private fun relativeDayLabel(date: String, today: String): String {
    // The dashes are stripped so the key matches today's form. The when branches are checked in
    // order against Dates.addDays offsets −1, 0, 1 and 2 from today, and the first match wins. Any
    // other date falls through to weekdayText of the stripped key.
    val key = date.replace("-", "")
    return when (key) {
        com.brireto.shared.util.Dates.addDays(today, -1) -> "昨天"
        today -> "今天"
        com.brireto.shared.util.Dates.addDays(today, 1) -> "明天"
        com.brireto.shared.util.Dates.addDays(today, 2) -> "后天"
        else -> com.brireto.shared.util.Dates.weekdayText(key)
    }
}

/** 第 index 个数据点的 x 像素(与 Column 均匀分布的列中心对齐) */
private fun DrawScope.xAt(index: Int, count: Int): Float =
    if (count <= 0) size.width / 2f else (index + 0.5f) * size.width / count

/**
 * Draws one curve: a path through the non-null values, a 2dp stroke, then a dot on each point. x
 * comes from xAt, so with count 4 and a width of 400px the centres fall at 50, 150, 250 and 350.
 */
private fun DrawScope.drawSeries(
    values: List<Double?>,
    minV: Double,
    maxV: Double,
    color: Color,
    dashed: Boolean,
) {
    // Fewer than two values draws nothing, neither line nor dots, so a single hourly point shows
    // no curve.
    if (values.size < 2) return
    val pad = 14.dp.toPx()
    val top = pad
    val bottom = size.height - pad
    // The range is floored at 0.1 to avoid dividing by zero. If every value is 20, the range
    // becomes 0.1 and every point maps to the bottom edge.
    val range = (maxV - minV).let { if (it < 0.1) 0.1 else it }
    // minV maps to the bottom and maxV to the top, inside 14dp padding on each side. With min 10
    // and max 20, a value of 15 lands halfway between them.
    fun yAt(v: Double) = bottom - ((v - minV) / range).toFloat() * (bottom - top)
    val path = Path()
    var started = false
    values.forEachIndexed { i, v ->
        if (v == null) {
            // Resetting started makes the next non-null value begin a new subpath with moveTo,
            // which leaves a gap instead of connecting across the missing value.
            started = false
            return@forEachIndexed
        }
        // Using values.size as the count matches the caller's column count, because each list
        // holds exactly one entry per column.
        val x = xAt(i, values.size)
        val y = yAt(v)
        if (!started) {
            path.moveTo(x, y)
            started = true
        } else {
            path.lineTo(x, y)
        }
    }
    // When dashed is set, the stroke alternates 8px on and 7px off; both callers here pass false.
    drawPath(
        path = path,
        color = color,
        style = androidx.compose.ui.graphics.drawscope.Stroke(
            width = 2.dp.toPx(),
            pathEffect = if (dashed) PathEffect.dashPathEffect(floatArrayOf(8f, 7f), 0f) else null,
        ),
    )
    // 数据点
    values.forEachIndexed { i, v ->
        if (v == null) return@forEachIndexed
        // Dots are drawn after the path so they sit on top of the line; null values get no dot.
        drawCircle(color, radius = 2.6f.dp.toPx(), center = Offset(xAt(i, values.size), yAt(v)))
    }
}
