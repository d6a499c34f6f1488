/*
 * Collects a date and time picker's settings into one PickerOptions through chained setters that
 * each return the builder. build hands that object to a new TimePickerView, which reads it when it
 * is made and again on each returnData. A picker needs a layout with a timepicker container, so
 * setLayoutRes must be called before build.
 */
package com.renrorel.coterie.widget.pickerview.builder

import android.content.Context
import com.renrorel.coterie.widget.pickerview.listener.CustomLayoutListener
import com.renrorel.coterie.widget.pickerview.listener.DatePickListener
import com.renrorel.coterie.widget.pickerview.view.TimePickerView
import java.util.Calendar

/** Builds a [TimePickerView]; [listener] is told the date on returnData. */
class TimePickerBuilder(context: Context, listener: DatePickListener) {

    private val options = PickerOptions(context).apply { timeSelectListener = listener }

    fun setLayoutRes(res: Int, listener: CustomLayoutListener) = apply {
        options.layoutRes = res
        options.customListener = listener
    }

    /**
     * The order is year, month, day, hours, minutes, seconds. If the array is shorter than six,
     * the missing entries get no wheel, so booleanArrayOf(true, true) shows only year and month.
     */
    fun setType(type: BooleanArray) = apply { options.type = type }

    /**
     * An empty label adds no text view beside its wheel.
     */
    fun setLabel(year: String, month: String, day: String, hours: String, mins: String, seconds: String) = apply {
        options.labels = arrayOf(year, month, day, hours, mins, seconds)
    }

    /**
     * The view clones this calendar, so changing it after build does not move the wheels.
     */
    fun setDate(date: Calendar) = apply { options.date = date }

    /**
     * The two years bound the year wheel. With no range that wheel runs from 1900 to 2100. The
     * returned date is also clamped to this range.
     */
    fun setRangeDate(startDate: Calendar, endDate: Calendar) = apply {
        options.startDate = startDate
        options.endDate = endDate
    }

    /**
     * With true, each wheel wraps from its last value back to its first.
     */
    fun isCyclic(cyclic: Boolean) = apply { options.cyclic = cyclic }

    fun isCenterLabel(centerLabel: Boolean) = apply { options.centerLabel = centerLabel }

    fun setOutSideCancelable(cancelable: Boolean) = apply { options.outSideCancelable = cancelable }

    fun setContentTextSize(size: Int) = apply { options.textSizeContent = size }

    fun setTextColorCenter(color: Int) = apply { options.textColorCenter = color }

    fun setTextColorOut(color: Int) = apply { options.textColorOut = color }

    fun setDividerColor(color: Int) = apply { options.dividerColor = color }

    /**
     * A colour of 0 keeps the layout's own colour. This is also the case for the cancel, title and
     * background colours.
     */
    fun setSubmitColor(color: Int) = apply { options.submitColor = color }

    fun setCancelColor(color: Int) = apply { options.cancelColor = color }

    fun setTitleColor(color: Int) = apply { options.titleColor = color }

    fun setBgColor(color: Int) = apply { options.bgColor = color }

    fun setLineSpacingMultiplier(multiplier: Float) = apply { options.lineSpacingMultiplier = multiplier }

    fun setItemsVisible(count: Int) = apply { options.itemsVisible = count }

    /**
     * Each call builds a new view that shares this builder's options.
     */
    fun build(): TimePickerView = TimePickerView(options)
}
