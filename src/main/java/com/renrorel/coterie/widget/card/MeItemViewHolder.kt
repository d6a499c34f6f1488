/*
 * Binds a MeItem to a row. Debug mode decides whether the icon shows and what the margins are. The
 * icon and name are then filled in, and newNumStyle decides whether the count goes to num or
 * newNum. The row also toggles the newVersion badge and shrinks to zero height when the item is
 * not visible. The last step records the item on the row's tag.
 */
package com.renrorel.coterie.widget.card

import android.view.View
import android.view.ViewGroup
import androidx.appcompat.widget.AppCompatImageView
import androidx.emoji.widget.EmojiAppCompatTextView
import com.renrorel.coterie.ViewIds
import com.renrorel.coterie.extension.dpToPx as dp
import com.renrorel.coterie.extension.formatCount as formatNumber
import com.renrorel.coterie.extension.setVisible
import com.renrorel.coterie.model.MeItem
import com.renrorel.coterie.utils.LogUtils
import com.werb.library.c_2

class MeItemViewHolder(containerView: View) : c_2<MeItem>(containerView) {
    override fun a(data: MeItem, payloads: List<Any>) {
        // In debug mode the icon is hidden and the title starts 25dp in. Otherwise the icon shows
        // and the title sits 9dp after it. Both branches set the same three margins, so a mode
        // change between binds overwrites every one of them.
        if (LogUtils.isDebugMode()) {
            itemView.findViewById<AppCompatImageView>(ViewIds.icon).setVisible(false)
            with(itemView.findViewById<EmojiAppCompatTextView>(ViewIds.titleText)) {
                val layoutParams = layoutParams as ViewGroup.MarginLayoutParams
                layoutParams.marginStart = dp(25F)
            }
            with(itemView.findViewById<AppCompatImageView>(ViewIds.right)) {
                val params = layoutParams as ViewGroup.MarginLayoutParams
                params.marginStart = dp(8F)
                params.marginEnd = dp(24F)
            }
        } else {
            itemView.findViewById<AppCompatImageView>(ViewIds.icon).setVisible(true)
            with(itemView.findViewById<EmojiAppCompatTextView>(ViewIds.titleText)) {
                val layoutParams = layoutParams as ViewGroup.MarginLayoutParams
                layoutParams.marginStart = dp(9F)
            }
            with(itemView.findViewById<AppCompatImageView>(ViewIds.right)) {
                val params = layoutParams as ViewGroup.MarginLayoutParams
                params.marginStart = dp(9F)
                params.marginEnd = dp(21F)
            }
        }

        itemView.findViewById<AppCompatImageView>(ViewIds.icon).setImageResource(data.icon)
        itemView.findViewById<EmojiAppCompatTextView>(ViewIds.titleText).text = data.name
        // num starts visible when either num or desc exists. The newNumStyle branch below may hide
        // it again.
        itemView.findViewById<EmojiAppCompatTextView>(ViewIds.num).setVisible(data.num != null || data.desc != null)

        // With newNumStyle the old counter is always hidden, and only num, formatted by
        // formatNumber, appears in newNum. desc is ignored here. A null num clears newNum's text
        // as well as hiding it, so no count from a previous item remains.
        if (data.newNumStyle) {
            itemView.findViewById<EmojiAppCompatTextView>(ViewIds.num).setVisible(false)
            val num = data.num?.formatNumber()
            if (num != null) {
                itemView.findViewById<EmojiAppCompatTextView>(ViewIds.newNum).text = num
                itemView.findViewById<EmojiAppCompatTextView>(ViewIds.newNum).setVisible(true)
            } else {
                itemView.findViewById<EmojiAppCompatTextView>(ViewIds.newNum).text = ""
                itemView.findViewById<EmojiAppCompatTextView>(ViewIds.newNum).setVisible(false)
            }
        } else {
            itemView.findViewById<EmojiAppCompatTextView>(ViewIds.newNum).setVisible(false)
            // When both are set, desc is applied last and wins: num = 5 with desc = "Beta" shows
            // "Beta". When both are null, the view is hidden and its text is left as it was.
            data.num?.let {
                itemView.findViewById<EmojiAppCompatTextView>(ViewIds.num).text = it.toString()
            }
            data.desc?.let {
                itemView.findViewById<EmojiAppCompatTextView>(ViewIds.num).text = it
            }
        }

        if (data.newVersion) {
            itemView.findViewById<AppCompatImageView>(ViewIds.newVersion).visibility = View.VISIBLE
        } else {
            itemView.findViewById<AppCompatImageView>(ViewIds.newVersion).visibility = View.GONE
        }
        /**
         * 不可见时将数据行高度置为0
         */
        if (data.visible) {
            // A height of zero hides the row while it stays in the list. 46dp is the normal row
            // height.
            itemView.layoutParams.height = itemView.context.dp(46.0f)
        } else {
            itemView.layoutParams.height = itemView.context.dp(0F)
        }
        itemView.tag = data
        b(itemView)
    }

}
