/*
 * Binds a text row with a right arrow. Text, size and colour come from the SettingItemText.
 * isEnable decides whether the arrow shows and how clicks are handled.
 */
package com.renrorel.coterie.widget.card

import android.view.View
import androidx.appcompat.widget.AppCompatImageView
import androidx.emoji.widget.EmojiAppCompatTextView
import com.renrorel.coterie.R
import com.renrorel.coterie.extension.setVisible
import com.renrorel.coterie.model.SettingItemText
import com.werb.library.c_2

@com.werb.library.link.LayoutID(R.layout.layout_text_right_arrow)
class SpaceDescViewHolder(containerView: View) :
    c_2<SettingItemText>(containerView) {

    override fun a(data: SettingItemText, payloads: List<Any>) {

        (a(R.id.titleText) as EmojiAppCompatTextView).text = data.text
        (a(R.id.titleText) as EmojiAppCompatTextView).textSize = data.size
        (a(R.id.titleText) as EmojiAppCompatTextView).setTextColor(data.color)
        (a(R.id.right) as AppCompatImageView).setVisible(data.isEnable)
        // Enabled rows pass the root view to b. Disabled rows get a listener that does nothing,
        // which replaces any listener left from an earlier bind of the same view.
        if (data.isEnable) {
            b(a())
        } else {
            a().setOnClickListener(NoOpClickListener)
        }
    }

    // Swallows clicks on disabled items
    private object NoOpClickListener : View.OnClickListener {
        override fun onClick(v: View?) {}
    }
}
