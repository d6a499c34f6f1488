/*
 * Colors the topic-preview "more info" row from a ThemeColor. The next button takes the full theme
 * color, and both dot labels take the color made with the "1A" argument.
 */
package com.renrorel.coterie.widget.card

import android.view.View
import androidx.appcompat.widget.AppCompatTextView
import com.renrorel.coterie.R
import com.renrorel.coterie.ViewIds
import com.renrorel.coterie.model.ThemeColor
import com.werb.library.c_2
import com.werb.library.link.LayoutID

@LayoutID(R.layout.layout_topic_preview_more_info)
class MoreInfoHolder(view: View) : c_2<ThemeColor>(view) {

    override fun a(data: ThemeColor, payloads: List<Any>) {
        (a(ViewIds.next_button) as AppCompatTextView).setTextColor(data.color())
        (a(ViewIds.tvDotsLeft) as AppCompatTextView).setTextColor(data.color("1A"))
        (a(ViewIds.tvDotsRight) as AppCompatTextView).setTextColor(data.color("1A"))
        b(itemView)
    }
}
