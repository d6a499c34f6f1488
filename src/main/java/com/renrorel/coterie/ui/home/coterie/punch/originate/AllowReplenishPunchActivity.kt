/*
 * Lists the late-punch choices as rows and posts the one picked as a FillTypeEvent, then closes.
 * value is the text of the current choice, so the row whose text equals it starts checked.
 */
package com.renrorel.coterie.ui.home.coterie.punch.originate

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import com.renrorel.coterie.R
import com.renrorel.coterie.extension.stringOf
import com.renrorel.coterie.ui.base.AppBaseActivity
import com.renrorel.coterie.ui.home.coterie.punch.originate.event.FillTypeEvent
import com.renrorel.coterie.utils.IntentKeys
import kotlinx.android.synthetic.main.activity_punch_choice.*
import org.greenrobot.eventbus.EventBus

/**
 * Whether members may punch late for a missed day, and how often: not at all, a number of times a
 * week or a month ("Week_N", "Month_N"), or without limit ("-1"). Posts a FillTypeEvent.
 */
class AllowReplenishPunchActivity : AppBaseActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_punch_choice)
        midTitle.setText(R.string.allow_replenish_punch)
        val value = intent?.getStringExtra(PunchChoiceActivity.valueKey) ?: ""
        // There are eight choices in this order: not allowed ("0" with an empty type), then 1, 2
        // or 3 times a week, then 1, 3 or 5 times a month, then no limit ("-1"). For example, the
        // second week row formats "2" into times_week and posts FillTypeEvent("1", "Week_2").
        val choices = listOf(stringOf(R.string.not_allow) to FillTypeEvent("0", "")) +
            listOf(1, 2, 3).map { String.format(stringOf(R.string.times_week), "$it") to FillTypeEvent("1", "Week_$it") } +
            listOf(1, 3, 5).map { String.format(stringOf(R.string.times_month), "$it") to FillTypeEvent("1", "Month_$it") } +
            listOf(stringOf(R.string.no_limit) to FillTypeEvent("1", "-1"))
        // Matching is by the displayed text, so a value in any other wording checks no row.
        choices.forEach { (text, event) ->
            addChoice(choiceList, text, text == value) {
                // The event is posted before finish, so the screen closes only after the pick is
                // sent.
                EventBus.getDefault().post(event)
                finish()
            }
        }
    }

    companion object {
        fun start(activity: Activity, identifier: String, value: String) {
            val intent = Intent(activity, AllowReplenishPunchActivity::class.java)
            intent.putExtra(IntentKeys.Keys.identifierKey, identifier)
            intent.putExtra(PunchChoiceActivity.valueKey, value)
            activity.startActivity(intent)
        }
    }
}
