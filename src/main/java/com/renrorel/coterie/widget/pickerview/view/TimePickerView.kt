/*
 * Builds one NumberPicker wheel for each date field the options turn on, and keeps a Calendar as
 * the base for the fields that have no wheel. Every wheel change calls fitDays, which sets the day
 * wheel's top value to the length of the month shown. selected merges the wheels with that base,
 * clamps the day and the range, and hands the result to the date listener from returnData.
 */
package com.renrorel.coterie.widget.pickerview.view

import android.widget.NumberPicker
import com.renrorel.coterie.R
import com.renrorel.coterie.widget.pickerview.builder.PickerOptions
import java.util.Calendar

/**
 * A date and time picker: one wheel for each of year, month, day, hours, minutes and seconds that
 * the builder's type turns on. The day wheel follows the month's length; the date returned is
 * kept within the builder's range.
 */
class TimePickerView(options: PickerOptions) : BasePickerView(options, R.id.timepicker) {

    /**
     * Indexes match pickers and the type and label arrays: 0 is the year, 1 the month, 2 the day,
     * up to 5 for seconds.
     */
    private val fields = intArrayOf(Calendar.YEAR, Calendar.MONTH, Calendar.DAY_OF_MONTH,
        Calendar.HOUR_OF_DAY, Calendar.MINUTE, Calendar.SECOND)
    private val pickers = arrayOfNulls<NumberPicker>(6)
    /**
     * Declared before init so that init's setDate call finds it set.
     */
    private var date: Calendar = (options.date?.clone() as? Calendar) ?: Calendar.getInstance()

    init {
        val startYear = options.startDate?.get(Calendar.YEAR) ?: 1900
        val endYear = options.endDate?.get(Calendar.YEAR) ?: 2100
        // Months are 1 to 12 on the wheel, while Calendar.MONTH counts from 0. Days start at 31
        // and are cut by fitDays.
        val ranges = arrayOf(startYear to endYear, 1 to 12, 1 to 31, 0 to 23, 0 to 59, 0 to 59)
        for (i in 0 until 6) {
            if (options.type.getOrElse(i) { false }) {
                pickers[i] = wheel(ranges[i].first, ranges[i].second, options.labels.getOrElse(i) { "" }).apply {
                    setOnValueChangedListener { _, _, _ -> fitDays() }
                }
            }
        }
        // Runs after every wheel exists, so each one is turned to the start date.
        setDate(date)
    }

    /** Turns the wheels to [calendar]. */
    fun setDate(calendar: Calendar) {
        date = calendar.clone() as Calendar
        pickers.forEachIndexed { i, picker ->
            picker ?: return@forEachIndexed
            // For January, Calendar gives month 0, so the wheel shows 1. A year of 1850 with the
            // default range is pulled up to 1900.
            val value = date.get(fields[i]) + if (fields[i] == Calendar.MONTH) 1 else 0
            picker.value = value.coerceIn(picker.minValue, picker.maxValue)
        }
        fitDays()
    }

    override fun returnData() {
        options.timeSelectListener?.onDateSelected(selected().time, rootView)
    }

    private fun selected(): Calendar {
        val c = date.clone() as Calendar
        // The day is set to 1 before the month changes so that a lenient Calendar cannot roll
        // over. Without it, 31 January moved to February would become early March.
        c.set(Calendar.DAY_OF_MONTH, 1)
        pickers.forEachIndexed { i, picker ->
            if (picker != null && fields[i] != Calendar.DAY_OF_MONTH) {
                c.set(fields[i], picker.value - if (fields[i] == Calendar.MONTH) 1 else 0)
            }
        }
        val day = pickers[2]?.value ?: date.get(Calendar.DAY_OF_MONTH)
        // Wheels at 2023, February, 31 give day 28, since February 2023 has 28 days.
        c.set(Calendar.DAY_OF_MONTH, day.coerceAtMost(c.getActualMaximum(Calendar.DAY_OF_MONTH)))
        // The clamp runs after all fields are set, so the full date and time is compared with the
        // range.
        options.startDate?.let { if (c.before(it)) c.timeInMillis = it.timeInMillis }
        options.endDate?.let { if (c.after(it)) c.timeInMillis = it.timeInMillis }
        return c
    }

    /**
     * The year and month come from the wheels, or from date when a wheel is off, so the day wheel
     * always fits the month shown.
     */
    private fun fitDays() {
        val dayPicker = pickers[2] ?: return
        val c = date.clone() as Calendar
        c.set(Calendar.DAY_OF_MONTH, 1)
        pickers[0]?.let { c.set(Calendar.YEAR, it.value) }
        pickers[1]?.let { c.set(Calendar.MONTH, it.value - 1) }
        dayPicker.maxValue = c.getActualMaximum(Calendar.DAY_OF_MONTH)
    }
}
