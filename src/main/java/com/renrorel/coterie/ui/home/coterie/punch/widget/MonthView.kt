/*
 * Draws one month of the punch calendar, or only one week of it in week mode, from the check-in
 * dates handed to bind, and keeps the chosen day. bind and pick both set the shown month, mark the
 * chosen day through select, which also stores it in CalendarManager, and then rebuild every cell
 * in build. pick also reports the tap to the date-picked listener, and each build reports the
 * shown month to the date-change listener. The punched dates stay those of the last bind until
 * bind runs again.
 */
package com.renrorel.coterie.ui.home.coterie.punch.widget

import android.content.Context
import android.graphics.Color
import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.view.Gravity
import android.widget.LinearLayout
import android.widget.TextView
import com.renrorel.coterie.R
import com.renrorel.coterie.api.request.PunchCalendarResponse
import com.renrorel.coterie.extension.colorOf
import com.renrorel.coterie.extension.dpToPx
import java.util.Calendar

/**
 * The month grid of the punch calendar: weeks of seven day cells (Sunday first), the punched days
 * filled with the theme colour, the selected day ringed. A tap on a day selects it and reports it
 * with a type: 1 a punched day, 5 a day of the punch period without a check-in (status 1), 4 a day
 * after today or after the activity's end.
 */
class MonthView(context: Context, private val calendarView: CanlendarView) : LinearLayout(context) {

    interface OnDateChangeListener {
        fun onDateChange(year: Int, month: Int)
    }

    interface MonthDatePickedListener {
        fun onDatePicked(year: Int, month: Int, day: Int, type: Int, status: Int)
    }

    private var dateChangeListener: OnDateChangeListener? = null
    private var datePickedListener: MonthDatePickedListener? = null
    private var themeColor = Color.BLACK
    private var weekMode = false
    /**
     * The default sorts after any real yyyy-MM-dd, so until bind sets an end, every day up to
     * today counts as part of the period.
     */
    private var maxDate = "9999-12-31"
    private var shownYear = 0
    private var shownMonth = 0
    /** The punched days (yyyy-MM-dd) of the month the data came for. */
    private var punchedDays = setOf<String>()
    private var selected: DayItem? = null

    init {
        orientation = VERTICAL
    }

    fun setOnDateChangeListener(listener: OnDateChangeListener) {
        dateChangeListener = listener
    }

    fun setOnDatePickedListener(listener: MonthDatePickedListener) {
        datePickedListener = listener
    }

    fun getSelectedDayItem(): DayItem? = selected

    /** Shows the month of dayItem with the check-ins of response; monthMode "Week" shows only its week. */
    fun bind(color: Int, dayItem: DayItem, monthMode: String?, maxDate: String, response: PunchCalendarResponse) {
        this.themeColor = color
        // Any other value, null included, shows the whole month.
        this.weekMode = monthMode == "Week"
        this.maxDate = maxDate
        punchedDays = response.records.toSet()
        shownYear = dayItem.year
        shownMonth = dayItem.month
        select(dayItem)
        build()
    }

    fun moveMonth(next: Boolean) {
        val c = Calendar.getInstance()
        // Calendar months are 0-based, hence the minus one. Adding a month past 12 rolls the year,
        // so moving on from month 12 lands on month 1 of the next year. Starting on day 1 makes
        // the result open on its first day.
        c.set(shownYear, shownMonth - 1, 1)
        c.add(Calendar.MONTH, if (next) 1 else -1)
        val today = DayItem.today()
        val day = DayItem.of(c)
        // The month of today opens on today, any other month on its first day.
        pick(if (today.year == day.year && today.month == day.month) today else day)
    }

    fun goToToday() = pick(DayItem.today())

    fun selectDay(dayItem: DayItem) = pick(dayItem)

    /**
     * Shared by taps, swipes and goToToday. The punched flag and status are recomputed in select
     * before the type is chosen, so a punched day reports 1 even when its status is also 1.
     */
    private fun pick(dayItem: DayItem) {
        shownYear = dayItem.year
        shownMonth = dayItem.month
        select(dayItem)
        build()
        val type = when {
            dayItem.punched -> 1
            dayItem.dayStatus == 1 -> 5
            else -> 4
        }
        datePickedListener?.onDatePicked(dayItem.year, dayItem.month, dayItem.day, type, dayItem.dayStatus)
    }

    /**
     * Overwrites the flags of the passed item, so a DayItem coming from outside takes its state
     * from this view's data.
     */
    private fun select(dayItem: DayItem) {
        dayItem.punched = punchedDays.contains(dayItem.date())
        dayItem.dayStatus = statusOf(dayItem)
        selected = dayItem
        CalendarManager.getInstance().setCurrentDayItem(dayItem)
    }

    private fun statusOf(dayItem: DayItem): Int {
        val date = dayItem.date()
        // Comparing the text works because date() always pads to yyyy-MM-dd, so text order equals
        // day order. A day qualifies only when it is neither after today nor after maxDate.
        return if (date <= DayItem.today().date() && date <= maxDate) 1 else 0
    }

    private fun build() {
        removeAllViews()
        val c = Calendar.getInstance()
        c.set(shownYear, shownMonth - 1, 1)
        // DAY_OF_WEEK runs from SUNDAY (1) to SATURDAY (7), so offset is the number of blank cells
        // before day 1 in a Sunday-first row, 0 to 6.
        val offset = c[Calendar.DAY_OF_WEEK] - Calendar.SUNDAY
        val days = c.getActualMaximum(Calendar.DAY_OF_MONTH)
        val today = DayItem.today()
        var row: LinearLayout? = null
        var rowHasSelected = false
        // The cell count is rounded up to whole weeks. With offset 3 and 31 days, (3 + 31 + 6) / 7
        // = 5 rows, or 35 cells; cells 0 to 2 and cell 34 stay blank because their day falls
        // outside 1..31.
        for (cell in 0 until ((offset + days + 6) / 7) * 7) {
            if (cell % 7 == 0) {
                row = LinearLayout(context).apply { orientation = HORIZONTAL }
                rowHasSelected = false
            }
            val day = cell - offset + 1
            val view = TextView(context).apply {
                gravity = Gravity.CENTER
                height = dpToPx(40f)
            }
            if (day in 1..days) {
                val item = DayItem().apply { year = shownYear; month = shownMonth; this.day = day }
                item.punched = punchedDays.contains(item.date())
                item.dayStatus = statusOf(item)
                view.text = "$day"
                view.setTextColor(when {
                    item.punched -> Color.WHITE
                    item.dayStatus == 1 -> colorOf(R.color.colorTitleTextLevel1)
                    else -> colorOf(R.color.colorLineBg)
                })
                if (item.isSameDay(today)) view.setTypeface(view.typeface, Typeface.BOLD)
                view.background = GradientDrawable().apply {
                    shape = GradientDrawable.OVAL
                    setColor(if (item.punched) themeColor else Color.TRANSPARENT)
                    if (item.isSameDay(selected)) setStroke(dpToPx(2f), themeColor)
                }
                // Tracked per row so that week mode can keep only the row holding the selected
                // day.
                if (item.isSameDay(selected)) rowHasSelected = true
                view.setOnClickListener { pick(item) }
            }
            // Each row is started at a multiple of seven, so row is set before its first cell is
            // added. Blank cells still take a seventh of the width.
            row!!.addView(view, LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f))
            // A row is added once its seventh cell is placed.
            if (cell % 7 == 6 && (!weekMode || rowHasSelected)) addView(row)
        }
        // Reported after every rebuild, the one from bind included, even when the month did not
        // change.
        dateChangeListener?.onDateChange(shownYear, shownMonth)
    }
}
