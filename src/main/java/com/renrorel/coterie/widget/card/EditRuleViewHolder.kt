/*
 * Binds an EditRule row that shows a condition's name around an editable number field. The name is
 * split at "X" into text before and after the field. The check flag picks the background and
 * focus, and the enabled flag sets color and editability. Every edit writes the parsed number back
 * into the condition and posts a ConditionCheck on EventBus. Gaining focus posts the condition to
 * the activity-scoped ChatSettingViewModel, so anything reading that LiveData sees which condition
 * is selected.
 */
package com.renrorel.coterie.widget.card

import android.text.Editable
import android.text.TextWatcher
import android.view.View
import android.widget.FrameLayout
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.AppCompatTextView
import androidx.lifecycle.ViewModelProviders
import com.renrorel.coterie.MyApp
import com.renrorel.coterie.R
import com.renrorel.coterie.ViewIds
import com.renrorel.coterie.extension.colorOf
import com.renrorel.coterie.extension.drawableOf
import com.renrorel.coterie.extension.firstPart
import com.renrorel.coterie.extension.lastPart
import com.renrorel.coterie.extension.setVisible
import com.renrorel.coterie.ui.im.setting.ChatSettingViewModel
import com.renrorel.coterie.widget.WatcherListEditText
import com.werb.library.c_2
import org.greenrobot.eventbus.EventBus

@com.werb.library.link.LayoutID(R.layout.layout_edit_rule)
class EditRuleViewHolder(containerView: View) : c_2<EditRule>(containerView) {
    /**
     * Scoped to the hosting activity, so all rows in that activity share one ChatSettingViewModel;
     * the cast throws if the view's context is not an AppCompatActivity.
     */
    private val viewModel: ChatSettingViewModel =
        ViewModelProviders.of(
            containerView.context as AppCompatActivity,
            ChatSettingViewModel.Factory()
        )
            .get(ChatSettingViewModel::class.java)

    override fun a(data: EditRule, payloads: List<Any>) {
        setIsRecyclable(false)
        // For example, "At most X people" splits into "At most " and " people", and firstPart and
        // lastPart pick which pieces go to startText and endText.
        val textList = data.condition.conditName.split("X")
        (a(ViewIds.id.startText) as AppCompatTextView).text = firstPart(textList)
        (a(ViewIds.id.endText) as AppCompatTextView).text = lastPart(textList)
        if (data.check) {
            (a(ViewIds.id.textCount) as WatcherListEditText).requestFocus()
            (a(ViewIds.id.checkBG) as FrameLayout).background =
                drawableOf(MyApp.instance, R.drawable.default_create_info_selected_button)
        } else {
            (a(ViewIds.id.checkBG) as FrameLayout).setBackgroundResource(R.drawable.default_create_info_select_button)
        }
        // A limit of 0 shows as an empty field rather than "0", and the line element is visible
        // only while that text is empty.
        val valueLimit = if (data.condition.valueLimit == 0) ""
        else data.condition.valueLimit.toString()
        setVisible(a(ViewIds.id.line), valueLimit.isEmpty())
        (a(ViewIds.id.textCount) as WatcherListEditText).refreshCount()
        (a(ViewIds.id.textCount) as WatcherListEditText).setText(valueLimit)
        (a(ViewIds.id.textCount) as WatcherListEditText).addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(editable: Editable?) {
                setVisible(a(ViewIds.id.line), editable == null || editable.isEmpty())
                val condition = data.condition
                // Empty, null or non-numeric text, or a number outside Int range, stores 0; the
                // condition object is changed in place before the event is posted.
                condition.valueLimit = try {
                    editable?.toString()?.toInt() ?: 0
                } catch (e: Exception) {
                    0
                }

                EventBus.getDefault().post(ConditionCheck(condition, data.check))
            }

            override fun beforeTextChanged(
                s: CharSequence?,
                start: Int,
                count: Int,
                after: Int
            ) {
            }

            override fun onTextChanged(
                s: CharSequence?,
                start: Int,
                before: Int,
                count: Int
            ) {
            }
        })
        (a(ViewIds.id.textCount) as WatcherListEditText).setOnFocusChangeListener { _, hasFocus ->
            if (hasFocus) {
                viewModel.selectedConditionLiveData.postValue(data.condition)
            }
        }
        a().isEnabled = data.enabled
        (a(ViewIds.id.textCount) as WatcherListEditText).isEnabled = data.enabled
        if (data.enabled) {
            (a(ViewIds.id.startText) as AppCompatTextView).setTextColor(colorOf(R.color.colorContentText))
            (a(ViewIds.id.endText) as AppCompatTextView).setTextColor(colorOf(R.color.colorContentText))
        } else {
            (a(ViewIds.id.endText) as AppCompatTextView).setTextColor(colorOf(R.color.colorAssistText))
            (a(ViewIds.id.startText) as AppCompatTextView).setTextColor(colorOf(R.color.colorAssistText))
        }
        a().tag = data
        b(a())
    }
}
