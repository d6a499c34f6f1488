package com.renrorel.coterie.ui.home.coterie.punch.widget

import java.util.Calendar
import java.util.Locale

/**
 * One day of the punch calendar; month is 1-based. dayStatus is 1 when the day lies in the punch
 * period (not after today nor after the activity's end), 0 otherwise; punched marks a day with a
 * check-in of the shown member.
 */
class DayItem {
    var year = 0
    var month = 0
    var day = 0
    var dayStatus = 0
    var punched = false

    /** The day as yyyy-MM-dd, the form the server and DateUtils use. */
    fun date(): String = String.format(Locale.US, "%04d-%02d-%02d", year, month, day)

    fun isSameDay(other: DayItem?) = other != null && other.year == year && other.month == month && other.day == day

    companion object {
        fun of(calendar: Calendar) = DayItem().apply {
            year = calendar[Calendar.YEAR]
            month = calendar[Calendar.MONTH] + 1
            day = calendar[Calendar.DAY_OF_MONTH]
        }

        fun today() = of(Calendar.getInstance())
    }
}
