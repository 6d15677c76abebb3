/*
 * Reads the device's current time and formats it in the local time zone, either as a YYYYMMDD date
 * or as an HH:mm clock time.
 */
package com.brireto.shared.util

import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale

object PlatformClock {
    fun nowMillis(): Long = System.currentTimeMillis()

    /** Local calendar date as `YYYYMMDD`. */
    fun today(): String {
        val c = Calendar.getInstance()
        // Calendar.MONTH is zero-based, hence the plus one.
        return Dates.pad(c.get(Calendar.YEAR), 4) +
            Dates.pad(c.get(Calendar.MONTH) + 1, 2) +
            Dates.pad(c.get(Calendar.DAY_OF_MONTH), 2)
    }

    /** Local time of day as `HH:mm`. */
    fun localHm(millis: Long): String =
        SimpleDateFormat("HH:mm", Locale.getDefault())
            .format(Date(millis))
}
