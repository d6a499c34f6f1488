package com.renrorel.coterie.extension

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/*
 * The forms the screens call dates in (x.formatDate(), formatDate(x), ...), all handed to
 * DateUtils; other names for them are import aliases of these.
 */

@JvmName("formatDateOf")
fun Any?.formatDate(): String = DateUtils.formatDate(this)

fun formatDate(time: Any?): String = DateUtils.formatDate(time)

fun formatTime(time: Any?): String = DateUtils.formatTime(time)

@JvmName("formatTimeOf")
fun Any?.formatTime(): String = DateUtils.formatTime(this)

fun Any?.formatTimestamp(): String = DateUtils.formatTimestamp(this)

fun Any?.formatBanEnd(): String = DateUtils.formatBanEnd(this)

fun String.toDate(): Date? = DateUtils.parseDate(this)

/** A duration in seconds as "mm:ss" (see DateUtils.formatDuration). */
fun Number.formatDuration(): String = DateUtils.formatDuration(this)

/** A duration in milliseconds as "mm:ss". */
@JvmName("formatDurationMillis")
fun formatDuration(millis: Number): String = DateUtils.formatDuration(millis.toLong() / 1000)

@JvmName("daysFromNowOf")
fun Any?.daysFromNow(): Long = DateUtils.daysSince(this)

fun daysFromNow(time: Any?): Long = DateUtils.daysSince(time)

fun nowSeconds(): Long = System.currentTimeMillis() / 1000

fun getCurrentDate(): String = DateUtils.formatDate(Date())

fun Any?.isToday(): Boolean = DateUtils.formatDate(this) == getCurrentDate()

/** A day after today. */
fun Any?.isFuture(): Boolean = DateUtils.formatDate(this) > getCurrentDate()

/** "18:30" */
fun Any?.toHourMinute(): String = SimpleDateFormat("HH:mm", Locale.getDefault()).format(Date(DateUtils.toMillis(this)))
