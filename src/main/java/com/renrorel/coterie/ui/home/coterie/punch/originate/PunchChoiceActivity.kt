/*
 * Builds a list of rows for one punch setting, chosen by the type extra, and posts the pick as an
 * event before closing. Each branch adds two rows with addChoice. The first row starts checked
 * when value equals its text, and the second in every other case, an empty value included. Picks
 * that need more input open the platform date or time pickers and post only from their callbacks,
 * so leaving a picker without choosing keeps this screen open. A missing or unknown type falls to
 * the admin rank branch.
 */
package com.renrorel.coterie.ui.home.coterie.punch.originate

import android.app.Activity
import android.app.DatePickerDialog
import android.app.TimePickerDialog
import android.content.Intent
import android.os.Bundle
import android.view.ViewGroup
import android.widget.CheckedTextView
import android.widget.LinearLayout
import com.renrorel.coterie.R
import com.renrorel.coterie.extension.dpToPx
import com.renrorel.coterie.extension.stringOf
import com.renrorel.coterie.ui.base.AppBaseActivity
import com.renrorel.coterie.ui.home.coterie.punch.originate.event.AdminJoinEvent
import com.renrorel.coterie.ui.home.coterie.punch.originate.event.PunchDeadlineEvent
import com.renrorel.coterie.ui.home.coterie.punch.originate.event.PunchTimeEvent
import com.renrorel.coterie.utils.IntentKeys
import kotlinx.android.synthetic.main.activity_punch_choice.*
import org.greenrobot.eventbus.EventBus
import java.util.Calendar

/**
 * Picks one punch setting, by type: "date" the activity's end (none or a day), "time" the daily
 * punch window (any time or from-to), "join" whether the admins take part in the rank. The pick
 * is posted as its event and the screen closes; value is the row's current text.
 */
class PunchChoiceActivity : AppBaseActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_punch_choice)
        val value = intent?.getStringExtra(valueKey) ?: ""
        when (intent?.getStringExtra(typeKey)) {
            "date" -> {
                midTitle.setText(R.string.activity_duration)
                val never = stringOf(R.string.long_active)
                // An empty deadline means the activity never ends.
                addChoice(choiceList, never, value == never) { post(PunchDeadlineEvent("")) }
                addChoice(choiceList, stringOf(R.string.punch_choice_end_date), value != never) {
                    val c = Calendar.getInstance()
                    // The picker opens on today's year, month and day.
                    DatePickerDialog(this, { _, y, m, d ->
                        post(PunchDeadlineEvent(String.format("%04d-%02d-%02d", y, m + 1, d)))
                    }, c[Calendar.YEAR], c[Calendar.MONTH], c[Calendar.DAY_OF_MONTH]).show()
                }
            }
            "time" -> {
                midTitle.setText(R.string.punch_time)
                val anyTime = stringOf(R.string.all_day_any_time)
                // Two empty times mean members may punch at any time of the day.
                addChoice(choiceList, anyTime, value == anyTime) { post(PunchTimeEvent("", "")) }
                // The start picker opens at 06:00 and the end picker at 22:00, both in 24-hour
                // mode. Times are zero-padded, so hour 6 and minute 5 give "06:05".
                addChoice(choiceList, stringOf(R.string.punch_choice_time_window), value != anyTime) {
                    // The start is asked first, then the end.
                    TimePickerDialog(this, { _, h1, m1 ->
                        TimePickerDialog(this, { _, h2, m2 ->
                            post(PunchTimeEvent(String.format("%02d:%02d", h1, m1), String.format("%02d:%02d", h2, m2)))
                        }, 22, 0, true).show()
                    }, 6, 0, true).show()
                }
            }
            else -> {
                midTitle.setText(R.string.admin_rank2)
                val join = stringOf(R.string.admin_rank_join)
                // "1" means the admins join the rank and "0" means they do not.
                addChoice(choiceList, join, value == join) { post(AdminJoinEvent("1")) }
                addChoice(choiceList, stringOf(R.string.admin_rank_not), value != join) { post(AdminJoinEvent("0")) }
            }
        }
    }

    /**
     * Every pick goes through here, so the event is always posted before the screen finishes.
     */
    private fun post(event: Any) {
        EventBus.getDefault().post(event)
        finish()
    }

    companion object {
        internal const val typeKey = "type"
        /**
         * The other choice screens in this package read their current text under this key too.
         */
        internal const val valueKey = "value"

        /**
         * type "date" or "time" picks those settings; any other string opens the admin rank
         * choice.
         */
        fun start(activity: Activity, identifier: String, type: String, value: String) {
            val intent = Intent(activity, PunchChoiceActivity::class.java)
            intent.putExtra(IntentKeys.Keys.identifierKey, identifier)
            intent.putExtra(typeKey, type)
            intent.putExtra(valueKey, value)
            activity.startActivity(intent)
        }
    }
}

/** Adds a row of text to a choice list, checked when it is the current choice. */
internal fun Activity.addChoice(list: LinearLayout, text: String, checked: Boolean, onClick: (CheckedTextView) -> Unit) {
    // The row passes itself to onClick, so a caller can change its own check state, as
    // PunchNoteChoiceActivity does.
    val row = CheckedTextView(this).apply {
        this.text = text
        isChecked = checked
        // The checkbox drawable shows only on a checked row; 0 clears the check mark, so an
        // unchecked row has none.
        setCheckMarkDrawable(android.R.drawable.checkbox_on_background.takeIf { checked } ?: 0)
        // The padding is 16 dp at the sides and 14 dp at top and bottom, converted to pixels.
        setPadding(dpToPx(16f), dpToPx(14f), dpToPx(16f), dpToPx(14f))
        setOnClickListener { onClick(this) }
    }
    // Rows fill the list's width, wrap their height and are appended in call order.
    list.addView(row, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
}
