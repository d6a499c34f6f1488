package com.renrorel.coterie.extension

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.concurrent.TimeUnit

/**
 * Dates as the screens show them. A time may come as a Date, as seconds or milliseconds since
 * 1970 (any number type; below 10^11 it is taken as seconds), or as "yyyy-MM-dd" text.
 */
object DateUtils {

    private const val DAY_PATTERN = "yyyy-MM-dd"
    private const val TIME_PATTERN = "yyyy-MM-dd HH:mm"

    /** A period that is not set: the default shown instead of "start-end". */
    private const val NO_PERIOD = "--"

    fun toMillis(time: Any?): Long = when (time) {
        null -> 0L
        is Date -> time.time
        is Number -> time.toDouble().let { if (it < 1e11) (it * 1000).toLong() else it.toLong() }
        is String -> time.toDoubleOrNull()?.let { toMillis(it) } ?: parseDate(time)?.time ?: 0L
        else -> 0L
    }

    private fun format(pattern: String, time: Any?): String =
        SimpleDateFormat(pattern, Locale.getDefault()).format(Date(toMillis(time)))

    /** "2020-05-01", in Latin digits as the server writes its dates. */
    fun formatDate(time: Any?): String = SimpleDateFormat(DAY_PATTERN, Locale.US).format(Date(toMillis(time)))

    /** "2020-05-01 18:30" */
    fun formatTime(time: Any?): String = format(TIME_PATTERN, time)

    /** "2020.05.01", as periods show their start and end. */
    fun formatTimestamp(time: Any?): String = format("yyyy.MM.dd", time)

    fun parseDate(text: String): Date? = try {
        SimpleDateFormat(DAY_PATTERN, Locale.getDefault()).parse(text)
    } catch (e: java.text.ParseException) {
        null
    }

    fun getDefaultDate(): String = NO_PERIOD

    /** A duration in seconds as "mm:ss", or "h:mm:ss" from an hour on. */
    fun formatDuration(seconds: Number): String {
        val total = seconds.toLong()
        val h = total / 3600
        val m = total % 3600 / 60
        val s = total % 60
        return if (h > 0) String.format(Locale.US, "%d:%02d:%02d", h, m, s) else String.format(Locale.US, "%02d:%02d", m, s)
    }

    /** The end of a ban: "forever" for a ban with no end, else its time. */
    fun formatBanEnd(time: Any?): String = if (toMillis(time) <= 0L) "forever" else formatTime(time)

    /** Whole days from [time] to now. */
    fun daysSince(time: Any?): Long =
        TimeUnit.MILLISECONDS.toDays(System.currentTimeMillis() - toMillis(time))

    /** A time label goes above a message sent five minutes or more after the one before. */
    fun shouldShowTime(time: Any?, lastTime: Any?): Boolean =
        toMillis(time) - toMillis(lastTime) >= TimeUnit.MINUTES.toMillis(5)
}
