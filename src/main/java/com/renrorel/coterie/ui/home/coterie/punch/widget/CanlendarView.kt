/*
 * Builds a vertical punch-calendar widget: a title bar with month navigation, a week header, a
 * month grid and a panel showing how many punch chances remain, with a punch button. bindData
 * copies a PunchCalendarResponse into fields and hands the theme color, starting day, mode and
 * latest allowed date to MonthView. Those fields then decide whether the remaining panel shows,
 * both when the visible month changes and when a day is picked. Each day pick stores year, month
 * and day as tags on the punch button, and a click reads them back to open the punch editor after
 * preview, punch-time and permission checks.
 */
package com.renrorel.coterie.ui.home.coterie.punch.widget

import android.content.Context
import android.text.TextUtils
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import androidx.lifecycle.ViewModelProviders
import com.renrorel.coterie.CoterieStore
import com.renrorel.coterie.MyApp
import com.renrorel.coterie.R
import com.renrorel.coterie.api.request.PunchCalendarResponse
import com.renrorel.coterie.extension.DateUtils
import com.renrorel.coterie.extension.colorOf
import com.renrorel.coterie.model.Coterie
import com.renrorel.coterie.model.Permissions
import com.renrorel.coterie.model.SpaceActivity
import com.renrorel.coterie.model.ThemeColor
import com.renrorel.coterie.ui.base.AppBaseActivity
import com.renrorel.coterie.ui.editor.NewEditorActivity
import com.renrorel.coterie.ui.editor.main.TypeEditorExtModel
import com.renrorel.coterie.ui.home.coterie.feed.viewmodel.PermissionViewModel
import com.renrorel.coterie.utils.LogUtils
import com.renrorel.coterie.utils.RequestCodes
import com.renrorel.coterie.utils.ToastUtils
import com.renrorel.coterie.widget.pickerview.builder.TimePickerBuilder
import com.renrorel.coterie.widget.pickerview.listener.CustomLayoutListener
import com.renrorel.coterie.widget.pickerview.listener.DatePickListener as OnTimeSelectListener
import com.renrorel.coterie.widget.pickerview.view.TimePickerView
import com.renrorel.coterie.widget.punch.PunchCheckView
import java.util.Calendar
import java.util.Date
import java.util.GregorianCalendar

/**
 * Acts as its own click listener for the title-bar controls and the punch button, all handled in
 * onClick.
 */
class CanlendarView : LinearLayout, View.OnClickListener {

    /**
     * Created on the first jump tap and reused afterwards; showDatePicker only resets its date
     * before showing.
     */
    private var picker: TimePickerView? = null
    private var spaceActivity: SpaceActivity? = null
    private var coterie: Coterie? = null
    private var currentType: String? = null
    private var rule: String? = null
    /**
     * Negative values are shown as unlimited, zero hides the remaining panel, and any positive
     * count is printed.
     */
    private var remainingOpportunity = 0
    private var punchEnabled = false
    private var canPunch = false
    /**
     * Key into CoterieStore; it stays empty until bindData is called.
     */
    private var identifier = ""

    private lateinit var titleTime: TextView
    private lateinit var titleToday: TextView
    private lateinit var titleJump: TextView
    private lateinit var monthView: MonthView
    private lateinit var remainingLayout: View
    private lateinit var remainingCountView: TextView
    private lateinit var punchButton: PunchCheckView

    /**
     * All three constructors run initView, so the child views exist whatever inflation path
     * creates this layout.
     */
    constructor(context: Context) : super(context) {
        initView()
    }

    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs) {
        initView()
    }

    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int) : super(
        context,
        attrs,
        defStyleAttr
    ) {
        initView()
    }

    /**
     * Children are added in display order: title bar, week header, divider, month grid, then the
     * remaining panel.
     */
    private fun initView() {
        orientation = LinearLayout.VERTICAL
        val calendarTitleBarView =
            LayoutInflater.from(context).inflate(R.layout.layout_coterie_punch_calendar_title_bar, this, false)

        // The title bar is inflated without attaching, so its children are looked up here before
        // addView places it first.
        titleTime = calendarTitleBarView.findViewById(R.id.title_time)
        titleToday = calendarTitleBarView.findViewById(R.id.title_today)
        titleToday.setOnClickListener(this)
        val titlePre = calendarTitleBarView.findViewById<View>(R.id.title_pre)
        titlePre.setOnClickListener(this)
        val titleNext = calendarTitleBarView.findViewById<View>(R.id.title_next)
        titleNext.setOnClickListener(this)
        titleJump = calendarTitleBarView.findViewById(R.id.title_jump)
        titleJump.setOnClickListener(this)
        addView(calendarTitleBarView)
        inflate(context, R.layout.layout_coterie_punch_calendar_week_bar, this)
        inflate(context, R.layout.layout_view_line2, this)
        val monthParentView = MonthParentView(context)
        // MonthView gets this layout as its second argument, and it is then wrapped in a
        // MonthParentView.
        monthView = MonthView(context, this)

        // On every month change the title is reformatted with the year and month, and the
        // remaining panel is checked again for the new current day.
        monthView.setOnDateChangeListener(object : MonthView.OnDateChangeListener{
            override fun onDateChange(year: Int, month: Int) {
                titleTime.text = String.format(context.getString(R.string.punch_calendar_time), year, month)
                updateRemainingView()
            }
        })

        val lp = LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.MATCH_PARENT,
            LinearLayout.LayoutParams.WRAP_CONTENT
        )
        // The same MATCH_PARENT by WRAP_CONTENT params object is used for both the grid and its
        // parent.
        monthParentView.addView(monthView, lp)
        addView(monthParentView, lp)

        inflate(
            context,
            R.layout.layout_coterie_punch_calendar_remaining_opportunity,
            this
        )
        // findViewById on this layout works here because the remaining-opportunity layout was just
        // inflated straight into it.
        remainingLayout = findViewById(R.id.punch_calendar_remaining_layout)
        remainingCountView =
            findViewById(R.id.punch_calendar_remaining_opportunity_cout)
        punchButton =
            findViewById(R.id.punch_calendar_remaining_opportunity_btn)
        punchButton.setOnClickListener(this)

    }

    /**
     * Shows the panel only when punching is enabled, canPunch is true, the count is not zero, and
     * CalendarManager has a current day whose dayStatus is 1; any other case hides it.
     */
    private fun updateRemainingView() {
        val dayItem = CalendarManager.getInstance().getCurrentDayItem()
        //是否是属于打卡区间内
        if (punchEnabled && !(remainingOpportunity == 0 || dayItem == null || dayItem.dayStatus != 1 || !canPunch)) {

            // A negative count, or currentType equal to "NoLimit", shows the endless text.
            // Otherwise the count is printed with a unit: month when currentType is "Month", week
            // for any other value, null included. For example, a count of 3 with type "Month"
            // yields the month label and "3".
            if (remainingOpportunity < 0 || TextUtils.equals(
                    currentType,
                    noLimit
                )
            ) { //不限制
                remainingCountView.text =
                    context.getString(R.string.punch_calendar_remaining_opportunity_endless)
            } else {
                val timeType =
                    if (TextUtils.equals(currentType, monthMode)) context.getString(R.string.punch_calendar_month) else context.getString(
                        R.string.punch_calendar_week
                    )

                remainingCountView.text =
                    String.format(
                        context.getString(R.string.punch_calendar_remaining_opportunity),
                        timeType,
                        "" + remainingOpportunity
                    )
            }

            remainingLayout.visibility = View.VISIBLE

            // The button is bound again with the current identifier each time the panel becomes
            // visible.
            punchButton.bind(
                identifier,
                null,
                PunchCheckView.CheckType.PUNCH_FILL,
                PunchCheckView.CheckPosition.PUNCH_FILL,
                null,
                null
            )
        } else {
            remainingLayout.visibility = View.GONE
        }
    }

    /**
     * isCurrentMoon decides whether the response date replaces the day CalendarManager already
     * holds.
     */
    fun bindData(identifier: String,punchCalendarResponse: PunchCalendarResponse, isCurrentMoon: Boolean) {
        this.identifier = identifier
        val coterie = CoterieStore.getCoterie(identifier)
        val themeColor: ThemeColor? = coterie?.space?.theme_color
        // Both title links use the coterie's theme color, falling back to colorAccent when no
        // coterie or color is stored.
        titleToday.setTextColor(themeColor?.color() ?: colorOf(R.color.colorAccent))
        titleJump.setTextColor(themeColor?.color() ?: colorOf(R.color.colorAccent))
        val dayItem = DayItem()
        var currentDayItem = CalendarManager.getInstance().getCurrentDayItem()
        // The response's year, month and day become the starting day only when no current day
        // exists yet or isCurrentMoon is true; otherwise the existing current day item is passed
        // on unchanged.
        if (currentDayItem == null || isCurrentMoon) {
            dayItem.year = punchCalendarResponse.year
            dayItem.month = punchCalendarResponse.month
            dayItem.day =  punchCalendarResponse.day
            currentDayItem = dayItem
        }
        // Without an end date, or when the flag says there is none, a far-future date string is
        // used so no day is blocked.
        val endDate = punchCalendarResponse.endDate
        //禁止选择结束时间后时间
        val maxDate =
            if (punchCalendarResponse.hasEndDate == 0 || TextUtils.isEmpty(endDate)) "9999-12-31" else endDate
        // These fields are set before monthView.bind, so any callback raised during binding, such
        // as onDateChange, reads this response's values.
        spaceActivity = punchCalendarResponse.space
        this.coterie = punchCalendarResponse.coterie
        currentType = punchCalendarResponse.currentType
        rule = punchCalendarResponse.rule
        remainingOpportunity = punchCalendarResponse.remainingOpportunity
        punchEnabled = punchCalendarResponse.punchEnabled
        canPunch = punchCalendarResponse.canPunch

        monthView.bind(themeColor?.color() ?: colorOf(R.color.colorAccent), currentDayItem, punchCalendarResponse.monthMode, maxDate, punchCalendarResponse)
    }

    /**
     * currentType is compared to these with TextUtils.equals, which returns false for a null type
     * rather than throwing.
     */
    companion object {
        private var noLimit = "NoLimit"
        private var monthMode = "Month"
    }


    /**
     * type is 1 for days picked with month-view type 5; every other type is passed through
     * unchanged.
     */
    interface OnDatePickedListener {
        fun onDatePicked(year: Int, month: Int, day: Int, type: Int)
    }


    /**
     * Title controls go to MonthView or the date picker; only the punch button runs the checks
     * below.
     */
    override fun onClick(v: View) {
        when (v.id) {
            R.id.title_pre -> monthView.moveMonth(false)
            R.id.title_today -> monthView.goToToday()
            R.id.title_next -> monthView.moveMonth(true)
            R.id.title_jump -> showDatePicker()
            R.id.punch_calendar_remaining_opportunity_btn -> {
                // A user with no membership ("me" is null) whose coterie allows "all" preview gets
                // the preview screen instead of the editor; other non-members carry on.
                val coterie = CoterieStore.getCoterie(identifier)
                if (coterie?.me == null) {
                    if (this.coterie!!.preview == "all") {
                        LogUtils.openPreview(context, identifier)
                        return
                    }
                }

                try {
                    // Without a space activity the click does nothing; outside punch time a toast
                    // is shown and the editor is not opened.
                    val spaceActivity = spaceActivity ?: return
                    if (!spaceActivity.isPunchTime()) {
                        ToastUtils.show(MyApp.instance, MyApp.instance.getString(R.string.not_in_punch_time))
                        return
                    }

                    // These tags are written by setOnDatePickedListener; if they were never set,
                    // the cast throws inside the try and the click ends with only a stack trace.
                    val year = v.getTag(R.id.tag_calendar_year) as Int
                    val month = v.getTag(R.id.tag_calendar_month) as Int
                    val day = v.getTag(R.id.tag_calendar_day) as Int

                    val gregorianCalendar = GregorianCalendar()
                    // Tag months are 1-based, while Calendar months start at 0, so a tag of 3
                    // becomes index 2, March. The time of day stays at the moment of the click.
                    gregorianCalendar.set(year, month - 1, day)

                    // The chosen date goes to the editor as seconds since the epoch, which is why
                    // the millisecond value is divided by 1000.
                    val model = TypeEditorExtModel(
                        spaceActivity.id,
                        "",
                        "",
                        "1",
                        "",
                        (gregorianCalendar.timeInMillis / 1000).toString(),
                        ""
                    )

                    // Only an AppBaseActivity context can host the permission ViewModel; with any
                    // other context the click silently does nothing.
                    val activity = this.context as? AppBaseActivity
                    activity?.let {
                        val viewModel = ViewModelProviders.of(it, PermissionViewModel.PermissionViewModelFactory())
                            .get(PermissionViewModel::class.java)
                        // The editor is launched only from the callback of the
                        // punch_card_participation authorization request, with
                        // RequestCodes.punchEditor so the activity can receive the result.
                        viewModel.requestAuthorization(
                            this.coterie!!.identifier,
                            spaceActivity.coterieId,
                            Permissions.punch_card_participation.name
                        ) {
                            NewEditorActivity.launchEditor(
                                this.context,
                                "PUNCH_EDITOR",
                                this.coterie,
                                null,
                                null,
                                this.spaceActivity,
                                model,
                                null,
                                RequestCodes.punchEditor
                            )
                        }
                    }

                } catch (e: Exception) {
                    e.printStackTrace()
                }
            }
        }
    }

    /**
     * Seeds the punch button tags from the day already selected, so a tap works before any new
     * pick, then registers the month listener.
     */
    fun setOnDatePickedListener(onDatePickedListener: OnDatePickedListener) {
        val currentMonthItem = monthView.getSelectedDayItem()
        currentMonthItem?.let {
            punchButton.setTag(R.id.tag_calendar_year, it.year)
            punchButton.setTag(R.id.tag_calendar_month, it.month)
            punchButton.setTag(R.id.tag_calendar_day, it.day)
        }

        monthView.setOnDatePickedListener(object : MonthView.MonthDatePickedListener {
            override fun onDatePicked(year: Int, month: Int, day: Int, type: Int, status: Int) {
                punchButton.setTag(R.id.tag_calendar_year, year)
                punchButton.setTag(R.id.tag_calendar_month, month)
                punchButton.setTag(R.id.tag_calendar_day, day)

                // Type 5 repeats the remaining-panel check from updateRemainingView, but uses the
                // status passed with the pick instead of the current day item's dayStatus.
                if (type == 5) {
                    //是否是属于打卡区间内
                    if (punchEnabled && !(remainingOpportunity == 0 || status != 1 || !canPunch)) {

                        if (remainingOpportunity < 0 || TextUtils.equals(
                                currentType,
                                noLimit
                            )
                        ) { //不限制
                            remainingCountView.text =
                                context.getString(R.string.punch_calendar_remaining_opportunity_endless)
                        } else {
                            val timeType =
                                if (TextUtils.equals(
                                        currentType,
                                        monthMode
                                    )
                                ) context.getString(R.string.punch_calendar_month) else context.getString(
                                    R.string.punch_calendar_week
                                )

                            remainingCountView.text =
                                String.format(
                                    context.getString(R.string.punch_calendar_remaining_opportunity),
                                    timeType,
                                    "" + remainingOpportunity
                                )
                        }

                        remainingLayout.visibility = View.VISIBLE
                        punchButton.bind(
                            identifier,
                            null,
                            PunchCheckView.CheckType.PUNCH_FILL,
                            PunchCheckView.CheckPosition.PUNCH_FILL,
                            null,
                            null
                        )
                    } else {
                        remainingLayout.visibility = View.GONE
                    }

                    // Picks of type 5 are reported outward as type 1.
                    onDatePickedListener.onDatePicked(year, month, day, 1)
                } else {
                    // Type 4 hides the panel; other types leave it as it is. Both are forwarded
                    // with their own type.
                    if (type == 4) {
                        remainingLayout.visibility = View.GONE
                    }
                    onDatePickedListener.onDatePicked(year, month, day, type)
                }
            }
        })
    }

    /**
     * Builds the picker on first use, then always opens it at CalendarManager's selected day
     * parsed by DateUtils.
     */
    private fun showDatePicker() {
        if (picker == null) {
            // The picker shows only year, month and day wheels, with empty labels and twenty
            // visible rows, and ignores taps outside it.
            picker = TimePickerBuilder(
                context,
                object : OnTimeSelectListener {
                    override fun onDateSelected(date: Date?, v: View?) {
                        val c = Calendar.getInstance()
                        // Calendar months start at 0, so a February date gives index 1, and adding
                        // 1 stores month 2 to match DayItem's 1-based month.
                        c.time = date
                        val dayItem = DayItem()
                        dayItem.year = c[Calendar.YEAR]
                        dayItem.month = c[Calendar.MONTH] + 1
                        dayItem.day = c[Calendar.DAY_OF_MONTH]
                        monthView.selectDay(dayItem)
                    }
                }
            )
                .setLayoutRes(
                    R.layout.pickerview_custom_time,
                    object : CustomLayoutListener{
                        // The custom layout supplies its own buttons: finish calls returnData,
                        // which reports the date to onDateSelected, and then dismisses; cancel
                        // only dismisses.
                        override fun customLayout(v: View) {
                            v?.let {
                                it.findViewById<View>(R.id.tv_finish).setOnClickListener {
                                    picker!!.returnData()
                                    picker!!.dismiss()
                                }

                                it.findViewById<View>(R.id.tv_cancel).setOnClickListener {
                                    picker!!.dismiss()
                                }

                                it.findViewById<View>(R.id.tv_cancel)
                            }
                        }
                    }
                )
                .setType(
                    booleanArrayOf(
                        true,
                        true,
                        true,
                        false,
                        false,
                        false
                    )
                )
                .setLabel(
                    "",
                    "",
                    "",
                    "",
                    "",
                    ""
                )
                .setDividerColor(colorOf(R.color.colorLineBg))
                .setItemsVisible(20)
                .setLineSpacingMultiplier(1.6f)
                .setOutSideCancelable(false)
                .build()

            // With both outside-tap and back-key cancel turned off, the finish and cancel buttons
            // are the only ways to close the picker.
            picker!!.setKeyBackCancelable(false)
        }

        // The picker is reset each time it opens, so a spin that was cancelled earlier is not
        // kept.
        val c = Calendar.getInstance()
        val selectDay = CalendarManager.getInstance().getSelectDay()
        val parseDate = DateUtils.parseDate(selectDay)
        c.setTime(parseDate)
        picker!!.setDate(c)
        picker!!.show()
    }
}
