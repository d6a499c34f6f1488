package com.renrorel.coterie.ui.home.coterie.punch.widget

/**
 * Holds the day selected in the punch calendar, so that it survives a rebind of the calendar
 * card (a new month's data). The calendar screen clears it when it closes.
 */
class CalendarManager private constructor() {

    private var currentDayItem: DayItem? = null

    fun getCurrentDayItem(): DayItem? = currentDayItem

    fun setCurrentDayItem(dayItem: DayItem?) {
        currentDayItem = dayItem
    }

    /** The selected day as yyyy-MM-dd; today when none is selected. */
    fun getSelectDay(): String = (currentDayItem ?: DayItem.today()).date()

    fun clear() {
        currentDayItem = null
    }

    companion object {
        private val instance = CalendarManager()

        @JvmStatic
        fun getInstance() = instance
    }
}
