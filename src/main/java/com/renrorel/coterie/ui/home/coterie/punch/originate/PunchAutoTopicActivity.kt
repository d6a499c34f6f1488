/*
 * Offers three ways to send punch notes to the topics, posts the one picked as an AutoTopicEvent
 * and closes. The row whose text equals the passed value starts checked.
 */
package com.renrorel.coterie.ui.home.coterie.punch.originate

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import com.renrorel.coterie.R
import com.renrorel.coterie.extension.stringOf
import com.renrorel.coterie.ui.base.AppBaseActivity
import com.renrorel.coterie.ui.home.coterie.punch.originate.event.AutoTopicEvent
import com.renrorel.coterie.utils.IntentKeys
import kotlinx.android.synthetic.main.activity_punch_choice.*
import org.greenrobot.eventbus.EventBus

/**
 * Which punch notes are also sent to the topics: none "0", all "1", or those the member
 * chooses "2". Posts an AutoTopicEvent.
 */
class PunchAutoTopicActivity : AppBaseActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_punch_choice)
        midTitle.setText(R.string.punch_note_send_to_topic)
        val value = intent?.getStringExtra(PunchChoiceActivity.valueKey) ?: ""
        // The list order gives the code that is posted: index 0 is none, 1 is all and 2 is chosen
        // by the member. Reordering these strings changes what is posted; for example, tapping
        // all_send_to_topic posts AutoTopicEvent("1").
        listOf(R.string.no_send_to_topic, R.string.all_send_to_topic, R.string.some_send_to_topic).forEachIndexed { index, res ->
            addChoice(choiceList, stringOf(res), stringOf(res) == value) {
                // The index goes out as a String to match AutoTopicEvent's field.
                EventBus.getDefault().post(AutoTopicEvent("$index"))
                finish()
            }
        }
    }

    companion object {
        fun start(activity: Activity, identifier: String, value: String) {
            val intent = Intent(activity, PunchAutoTopicActivity::class.java)
            intent.putExtra(IntentKeys.Keys.identifierKey, identifier)
            intent.putExtra(PunchChoiceActivity.valueKey, value)
            activity.startActivity(intent)
        }
    }
}
