/*
 * Shows a TopicTitle by copying its title into the title text view of the holder_topic_title
 * layout. Nothing else in the item is bound.
 */
package com.renrorel.coterie.widget.card

import android.view.View
import androidx.emoji.widget.EmojiAppCompatTextView
import com.renrorel.coterie.R
import com.renrorel.coterie.ViewIds
import com.renrorel.coterie.model.TopicTitle
import com.werb.library.c_2
import com.werb.library.link.LayoutID

@LayoutID(R.layout.holder_topic_title)
class TopicTitleHolder(
        containerView: View
) : c_2<TopicTitle>(containerView){

    override fun a(data: TopicTitle, payloads: List<Any>) {
        (a(ViewIds.title) as EmojiAppCompatTextView).text = data.title
    }
}
