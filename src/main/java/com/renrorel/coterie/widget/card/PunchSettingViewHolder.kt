/*
 * Binds one punch reminder switch row and sends changes through the activity's PunchViewModel.
 * Binding sets the title and switch state and shows the reminder time row only when the switch is
 * checked. Toggling sends setPunchExpiry, and picking a time sends setNotice; both use the
 * activity id stored in preferences. The time picker is rebuilt from the current time text on
 * every bind and every check. Its finish and cancel buttons and its click handler all use the
 * latest instance held in pvTime.
 */
package com.renrorel.coterie.widget.card

import android.view.MotionEvent
import android.view.View
import android.widget.LinearLayout
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.AppCompatTextView
import androidx.appcompat.widget.SwitchCompat
import androidx.emoji.widget.EmojiAppCompatTextView
import androidx.lifecycle.ViewModelProvider
import com.renrorel.coterie.CoterieStore
import com.renrorel.coterie.R
import com.renrorel.coterie.extension.colorOf as getResColor
import com.renrorel.coterie.extension.stringOf as getResString
import com.renrorel.coterie.extension.tintSwitch as setThemeColor
import com.renrorel.coterie.extension.toHourMinute
import com.renrorel.coterie.model.SettingPunchItemSwitch
import com.renrorel.coterie.network.viewmodel.PunchViewModel
import com.renrorel.coterie.ui.home.coterie.punch.PunchSettingActivity
import com.renrorel.coterie.utils.LogUtils
import com.renrorel.coterie.utils.ToastUtils
import com.renrorel.coterie.widget.pickerview.builder.TimePickerBuilder
import com.renrorel.coterie.widget.pickerview.listener.CustomLayoutListener
import com.renrorel.coterie.widget.pickerview.listener.DatePickListener
import com.renrorel.coterie.widget.pickerview.view.TimePickerView
import com.werb.library.c_2
import java.util.Calendar
import java.util.Date

class PunchSettingViewHolder(containerView: View) : c_2<SettingPunchItemSwitch>(containerView) {
    private val context = containerView.context
       /**
        * Lazy, so the ViewModel is fetched on first use and comes from the hosting activity. If
        * the view's context is not an AppCompatActivity, the cast throws at that point.
        */
       private val punchViewModel by lazy {
        ViewModelProvider(containerView.context as AppCompatActivity).get(PunchViewModel::class.java)
    }
    /**
     * Reassigned by every showTimePicker call. The click listener and button handlers read the
     * field when they fire, not when they are created.
     */
    private lateinit var pvTime: TimePickerView

    /**
     * Filled through the library's "identifier" injection. It is used both for the CoterieStore
     * lookups and as the coterie argument to the view model calls.
     */
    @com.werb.library.inject.Inject("identifier")
    var coterieId: String = ""

    override fun a(data: SettingPunchItemSwitch, payloads: List<Any>) {
        a().findViewById<EmojiAppCompatTextView>(R.id.titleText).text = data.title
        // The listener is cleared before isChecked is set, so restoring the state during bind does
        // not run the listener and send a server request.
        a().findViewById<SwitchCompat>(R.id.switchTab).setOnCheckedChangeListener(null)
        a().findViewById<SwitchCompat>(R.id.switchTab).isChecked = data.check
        // showTimePicker parses the text set on the line before it, so data.time must already be
        // in the hour:minute form that it expects.
        if (data.check)
        {
            a().findViewById<LinearLayout>(R.id.linearNoticeTime).visibility = View.VISIBLE
            a().findViewById<AppCompatTextView>(R.id.punch_notice_time).text = data.time
            showTimePicker(a().findViewById(R.id.punch_notice_time))
        }
        else
        {
            a().findViewById<LinearLayout>(R.id.linearNoticeTime).visibility = View.GONE
        }
        // When the coterie or its theme colour is missing, this whole block is skipped. The check
        // listener cleared above then stays unset, so toggling the switch sends nothing.
        val co = CoterieStore.getCoterie(coterieId)?.space?.theme_color?.color()
        if (co != null)
        {
           //判断团空间是否冻结
            if (CoterieStore.getCoterie(coterieId)?.space?.blocked == true)
            {
                // The listener returns true for every event, which consumes all touches so the
                // switch cannot be toggled while blocked. The toast appears only on ACTION_UP, so
                // one tap gives one message.
                a().findViewById<SwitchCompat>(R.id.switchTab).setOnTouchListener { _, event ->
                    if(event.action == MotionEvent.ACTION_UP)
                    {
                        ToastUtils.show(context, context.getResString(R.string.try_after_unblocked))
                    }
                    true
                }
            }
            else
            {
                // The blocking listener is removed so that a view bound earlier for a blocked
                // space accepts touches again.
                a().findViewById<SwitchCompat>(R.id.switchTab).setOnTouchListener(null)
            }
            a().findViewById<SwitchCompat>(R.id.switchTab).isEnabled = true
            a().findViewById<AppCompatTextView>(R.id.punch_notice_time).isEnabled = true
            a().findViewById<AppCompatTextView>(R.id.punch_notice_time).setTextColor(co)
            a().findViewById<SwitchCompat>(R.id.switchTab).setThemeColor(co, false)
            // Checking the switch sends "1" with the time currently shown, and unchecking sends
            // "0" with an empty time. Both requests are skipped when no activity id has been
            // stored.
            a().findViewById<SwitchCompat>(R.id.switchTab)
                .setOnCheckedChangeListener { buttonView, isChecked ->

                    if (isChecked) {
                        a().findViewById<LinearLayout>(R.id.linearNoticeTime).visibility =
                            View.VISIBLE
                        showTimePicker(a().findViewById(R.id.punch_notice_time))
                        val id = LogUtils.getPreference(
                            context,
                            PunchSettingActivity.getActivityIdKey(),
                            ""
                        )
                        if (id.isNotEmpty()) {
                            punchViewModel.setPunchExpiry(
                                coterieId,
                                id,
                                "1",
                                a().findViewById<AppCompatTextView>(R.id.punch_notice_time).text.toString()
                            )
                        }
                    } else {
                        a().findViewById<LinearLayout>(R.id.linearNoticeTime).visibility =
                            View.GONE
                        val id = LogUtils.getPreference(
                            context,
                            PunchSettingActivity.getActivityIdKey(),
                            ""
                        )
                        if (id.isNotEmpty()) {
                            punchViewModel.setPunchExpiry(
                                coterieId,
                                id,
                                "0",
                                ""
                            )
                        }
                    }

                }

        }


    }

    /**
     * Expects text such as "08:30". Characters 0–1 give the hour and everything from index 3 gives
     * the minute, so "08:30" becomes hour 8 and minute 30. Shorter or non-numeric text throws.
     */
    private fun showTimePicker(view: AppCompatTextView) {
        // pvTime is assigned later in this same method, before any click can happen, so the
        // listener always opens the picker built here.
        view.setOnClickListener {
            pvTime.show()
        }

        val hour = view.text.toString().substring(0, 2)

        val minute = view.text.toString().substring(3)

        val startDate = Calendar.getInstance()
        // The indexed set calls set(year, month, day, hour, minute). The fixed date matters only
        // as the range start; the hour and minute pre-select the current reminder time.
        startDate[2018, 7, 17, hour.toInt()] = minute.toInt()
        val endDate = Calendar.getInstance()
        // Sets only the year, month 0 and day 1, keeping the current time of day, to give a far
        // upper bound for the range.
        endDate[2222, 0] = 1


        /*** 自定义layout， 时间选择器  */
        pvTime = TimePickerBuilder(context, object : DatePickListener {
            override fun onDateSelected(date: Date, v: View) {

                val id = LogUtils.getPreference(
                    context,
                    PunchSettingActivity.getActivityIdKey(),
                    ""
                )
                if (id.isNotEmpty()) {
                    // The shown time changes only inside the callback passed to setNotice, not
                    // right after the selection.
                    punchViewModel.setNotice(coterieId, id, "1", date.toHourMinute()) {
                        view.text = date.toHourMinute()
                    }
                }
            }
        })
            .setLayoutRes(R.layout.pickerview_custom_time, object : CustomLayoutListener {
                override fun customLayout(v: View) {
                    val ivFinish = v.findViewById<AppCompatTextView>(R.id.tv_finish)
                    val tvCancel = v.findViewById<AppCompatTextView>(R.id.tv_cancel)
                    ivFinish.setOnClickListener {
                        //按钮确定
                        pvTime.returnData()
                        pvTime.dismiss()
                    }
                    tvCancel.setOnClickListener {
                        //按钮取消
                        pvTime.dismiss()
                    }
                }
            })
            .setType(booleanArrayOf(false, false, false, true, true, false))
            .setLabel("", "", "", "", "", "")
            .setDividerColor(getResColor(R.color.color_EDEDED))
            .setContentTextSize(20)
            .setLineSpacingMultiplier(1.6f)
            .setDate(startDate)
            .setRangeDate(startDate, endDate)
            .isCyclic(false)
            .build()
        // The back key cannot close the picker, so only the finish and cancel buttons dismiss it.
        pvTime.setKeyBackCancelable(false)
    }
}
