/*
 * Shows a MenuItem2 title and colors it by its content. Text equal to the localized delete string
 * gets colorAccent, and text equal to cancel gets colorAssistText. Any other text takes
 * data.textColor when one is set.
 */
package com.renrorel.coterie.widget.card

import android.view.View
import androidx.emoji.widget.EmojiAppCompatTextView
import com.renrorel.coterie.R
import com.renrorel.coterie.ViewIds
import com.renrorel.coterie.extension.colorOf as getColor
import com.renrorel.coterie.extension.stringOf as getString
import com.renrorel.coterie.model.MenuItem2
import com.werb.library.c_2

class MenuViewHolder(containerView: View) : c_2<MenuItem2>(containerView) {

    private val context = containerView.context
    override fun a(data: MenuItem2, payloads: List<Any>) {
        itemView.findViewById<EmojiAppCompatTextView>(ViewIds.menu).text = data.title
        val menuText = itemView.findViewById<EmojiAppCompatTextView>(ViewIds.menu).text
        // The match uses the text read back from the view, so the two fixed colors override
        // textColor. An item titled with the delete string is always accent-colored.
        if (menuText == getString(context, R.string.delete)) {
            itemView.findViewById<EmojiAppCompatTextView>(ViewIds.menu).setTextColor(getColor(context, R.color.colorAccent))
        } else if (menuText == getString(context, R.string.cancel)) {
            itemView.findViewById<EmojiAppCompatTextView>(ViewIds.menu).setTextColor(getColor(context, R.color.colorAssistText))
        } else {
            data.textColor?.let { itemView.findViewById<EmojiAppCompatTextView>(ViewIds.menu).setTextColor(it) }
        }
        itemView.tag = data
        b(itemView)
    }

}
