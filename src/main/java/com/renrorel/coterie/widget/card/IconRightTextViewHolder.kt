/*
 * Binds an IconRight row: an icon loaded through GlideLoader or, when there is no icon, the avatar
 * layout instead, then the text and an optional count badge. The row's data is stored in
 * itemView.tag before b is called with the item view.
 */
package com.renrorel.coterie.widget.card

import android.view.View
import android.widget.FrameLayout
import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.AppCompatTextView
import com.renrorel.coterie.R
import com.renrorel.coterie.ViewIds
import com.renrorel.coterie.extension.stringOf as getStringRes
import com.renrorel.coterie.extension.setVisible
import com.renrorel.coterie.model.IconRight
import com.renrorel.coterie.widget.glide.GlideLoader
import com.werb.a.e
import com.werb.library.c_2
import com.werb.library.link.LayoutID

@LayoutID(R.layout.icon_right_text_view_holder)
class IconRightTextViewHolder(containerView: View) : c_2<IconRight>(containerView) {
    private val context = containerView.context

    override fun a(data: IconRight, payloads: List<Any>) {
        // Both branches set both views, so exactly one of avatarLayout and icon is left visible
        // whatever state the views held before.
        if (data.icon != null) {
            GlideLoader.with(context).load(data.icon).transform(e()).into(itemView.findViewById<AppCompatImageView>(ViewIds.icon))
            itemView.findViewById<FrameLayout>(ViewIds.avatarLayout).setVisible(false)
            itemView.findViewById<AppCompatImageView>(ViewIds.icon).setVisible(true)
        } else {
            itemView.findViewById<FrameLayout>(ViewIds.avatarLayout).setVisible(true)
            itemView.findViewById<AppCompatImageView>(ViewIds.icon).setVisible(false)
        }
        itemView.findViewById<AppCompatTextView>(ViewIds.text).text = data.text

        // The badge depends on the displayed text matching the join_space_request string exactly,
        // so any other text hides it. A badge of "150" shows "99+", "7" shows "7", and a
        // non-numeric badge counts as 0 and is shown unchanged.
        if (data.text == context.getStringRes(R.string.join_space_request) && data.badge != "0") {
            itemView.findViewById<AppCompatTextView>(ViewIds.badge).setVisible(true)
            // Counts above 99 are capped
            itemView.findViewById<AppCompatTextView>(ViewIds.badge).text = if ((data.badge.toIntOrNull() ?: 0) > 99) "99+" else data.badge
        } else {
            itemView.findViewById<AppCompatTextView>(ViewIds.badge).setVisible(false)
        }
        itemView.tag = data
        b(itemView)
    }
}
