/*
 * Lets the member turn each part of a punch note rule on or off, and posts the whole rule as one
 * NoteRuleEvent on confirm. Each part starts checked when value, the text of the setting's row,
 * contains that part's label. Taps only flip the local checked list and the row's mark, and
 * nothing is posted until confirm is pressed.
 */
package com.renrorel.coterie.ui.home.coterie.punch.originate

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.view.View
import com.renrorel.coterie.R
import com.renrorel.coterie.extension.stringOf
import com.renrorel.coterie.ui.base.AppBaseActivity
import com.renrorel.coterie.ui.home.coterie.punch.originate.event.NoteRuleEvent
import com.renrorel.coterie.utils.IntentKeys
import kotlinx.android.synthetic.main.activity_punch_choice.*
import org.greenrobot.eventbus.EventBus

/**
 * What a punch note must hold: some text (at least [minWords] characters), pictures, audio,
 * video, each on or off. Confirm posts a NoteRuleEvent; with nothing on, the rule is off.
 */
class PunchNoteChoiceActivity : AppBaseActivity() {

    /**
     * This is kept as a String because it is both formatted into the text label and posted as the
     * word count.
     */
    private val minWords = "10"

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_punch_choice)
        midTitle.setText(R.string.punch_note_must)
        // The row's text lists what is required, so each part is found in it.
        val value = intent?.getStringExtra(PunchChoiceActivity.valueKey) ?: ""
        val texts = listOf(String.format(stringOf(R.string.must_text_format), minWords), stringOf(R.string.must_pic),
            stringOf(R.string.must_audio), stringOf(R.string.must_video))
        // A label that trims to empty never starts checked, since every string contains the empty
        // string.
        val checked = texts.map { it.trim().isNotEmpty() && value.contains(it.trim()) }.toMutableList()
        texts.forEachIndexed { index, text ->
            addChoice(choiceList, text.trim(), checked[index]) { row ->
                checked[index] = !checked[index]
                // The row's state and its drawable are both set, because addChoice only drew the
                // mark once.
                row.isChecked = checked[index]
                row.setCheckMarkDrawable(if (checked[index]) android.R.drawable.checkbox_on_background else 0)
            }
        }
        // Several parts can be on at once, so this screen posts from confirm; the other screens on
        // this layout post from the row tap.
        confirm.visibility = View.VISIBLE
        confirm.setOnClickListener {
            val flag = { i: Int -> if (checked[i]) "1" else "0" }
            // The rule is on when any part is checked. word is minWords only when the text part at
            // index 0 is checked, and "0" otherwise. For example, with only pictures checked it
            // posts ("1", "0", "1", "0", "0").
            EventBus.getDefault().post(NoteRuleEvent(if (checked.any { it }) "1" else "0",
                if (checked[0]) minWords else "0", flag(1), flag(2), flag(3)))
            finish()
        }
    }

    companion object {
        fun start(activity: Activity, identifier: String, value: String) {
            val intent = Intent(activity, PunchNoteChoiceActivity::class.java)
            intent.putExtra(IntentKeys.Keys.identifierKey, identifier)
            intent.putExtra(PunchChoiceActivity.valueKey, value)
            activity.startActivity(intent)
        }
    }
}
