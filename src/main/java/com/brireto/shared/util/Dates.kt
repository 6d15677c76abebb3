/*
 * Converts between eight-digit year-month-day strings and a count of days since the Unix epoch, so
 * date arithmetic is done on plain integers. ymd parses the text, epochDay counts the days, and
 * fromEpochDay turns a shifted count back into text. Weekday names come from the same day count,
 * while addMonths works on a year and month pair directly.
 */
package com.brireto.shared.util

/** Date helpers on `YYYYMMDD` strings. */
object Dates {

    /** Days since 1970-01-01, proleptic Gregorian. */
    fun epochDay(year: Int, month: Int, day: Int): Long {
        // For year 1970, month 1, day 1, the January shift makes yy 1969, which gives era 4, yoe
        // 369, doy 306, doe 135080 and a result of 0.
        val yy = if (month <= 2) year - 1 else year
        val era = (if (yy >= 0) yy else yy - 399) / 400
        val yoe = yy - era * 400
        val doy = (153 * ((month + 9) % 12) + 2) / 5 + day - 1
        val doe = yoe * 365 + yoe / 4 - yoe / 100 + doy
        return era * 146097L + doe - 719468L
    }

    fun ymd(text: String): Triple<Int, Int, Int>? {
        // Dashes are removed first, so dashed and plain forms both parse; only the first eight
        // characters are read, and any non-numeric field makes the result null.
        val clean = text.replace("-", "")
        if (clean.length < 8) return null
        return Triple(
            clean.substring(0, 4).toIntOrNull() ?: return null,
            clean.substring(4, 6).toIntOrNull() ?: return null,
            clean.substring(6, 8).toIntOrNull() ?: return null,
        )
    }

    fun addDays(text: String, days: Int): String {
        // Unparseable text is returned unchanged rather than shifted.
        val t = ymd(text) ?: return text
        return fromEpochDay(epochDay(t.first, t.second, t.third) + days)
    }

    fun fromEpochDay(epochDay: Long): String {
        var z = epochDay + 719468
        val era = (if (z >= 0) z else z - 146096) / 146097
        val doe = z - era * 146097
        val yoe = (doe - doe / 1460 + doe / 36524 - doe / 146096) / 365
        var y = yoe + era * 400
        val doy = doe - (365 * yoe + yoe / 4 - yoe / 100)
        val mp = (5 * doy + 2) / 153
        val d = doy - (153 * mp + 2) / 5 + 1
        val m = mp + (if (mp < 10) 3 else -9)
        y = if (m <= 2) y + 1 else y
        return pad(y, 4) + pad(m, 2) + pad(d, 2)
    }

    fun weekdayText(text: String): String {
        val t = ymd(text) ?: return ""
        // 1970-01-01 was a Thursday.
        val w = (((epochDay(t.first, t.second, t.third) + 3) % 7) + 7) % 7
        // Epoch day 0 gives index 3, which is Thursday in this Monday-first list; the second
        // modulo keeps the index in 0..6 for days before the epoch, since Kotlin's % can return a
        // negative value.
        return listOf("周一", "周二", "周三", "周四", "周五", "周六", "周日")[w.toInt()]
    }

    fun monthOf(text: String): Pair<Int, Int> {
        val t = ymd(text) ?: return 1970 to 1
        return t.first to t.second
    }

    fun addMonths(year: Int, month: Int, delta: Int): Pair<Int, Int> {
        // The month is made zero-based so year and month fold into one count; for example, year
        // 10, month 12 and delta 1 give 132, which returns year 11, month 1.
        val total = year * 12 + (month - 1) + delta
        return (total / 12) to (total % 12 + 1)
    }

    fun pad(value: Int, width: Int): String = pad(value.toLong(), width)

    fun pad(value: Long, width: Int): String {
        val s = value.toString()
        // Values already at least width long are returned whole and never truncated.
        return if (s.length >= width) s else "0".repeat(width - s.length) + s
    }
}
