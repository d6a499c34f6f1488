/*
 * Binds one question-and-answer pair. Each text view is hidden when its string is empty and is
 * otherwise shown with that string. Because visibility is set in both branches, each bind fully
 * decides what is shown, whatever an earlier bind left on the views.
 */
package com.renrorel.coterie.widget.card

import android.view.View
import androidx.emoji.widget.EmojiAppCompatTextView
import com.renrorel.coterie.R
import com.renrorel.coterie.widget.SpreadTextView
import com.werb.library.c_2

@com.werb.library.link.LayoutID(R.layout.layout_apply_detail_message_qa_item)
class ApplyQaItemViewHolder(containerView: View) : c_2<ApplyQaData>(containerView) {

    override fun a(data: ApplyQaData, payloads: List<Any>) {
        // An empty question uses GONE rather than INVISIBLE, so no blank space is left in the
        // layout.
        if (data.question.isEmpty()) {
            (a(R.id.question) as EmojiAppCompatTextView).visibility = View.GONE
        } else {
            (a(R.id.question) as EmojiAppCompatTextView).visibility = View.VISIBLE
            (a(R.id.question) as EmojiAppCompatTextView).text = data.question
        }
        if (data.answer.isEmpty()) {
            (a(R.id.answer) as SpreadTextView).visibility = View.GONE
        } else {
            (a(R.id.answer) as SpreadTextView).visibility = View.VISIBLE
            (a(R.id.answer) as SpreadTextView).text = data.answer
        }
    }
}
