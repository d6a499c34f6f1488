/*
 * Binds an EmptyData value into the empty-page layout by setting its icon image and text. The icon
 * can be given a new size on each bind.
 */
package com.renrorel.coterie.ui.im.holder

import android.content.Context
import android.view.View
import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.AppCompatTextView
import com.renrorel.coterie.R
import com.renrorel.coterie.ViewIds
import com.renrorel.coterie.extension.drawableOf as iconDrawable
import com.renrorel.coterie.extension.stringOf
import com.werb.library.c_2
import com.werb.library.link.LayoutID

/**
 * 空布局ViewHolder
 */
@LayoutID(R.layout.layout_page_empty)
class EmptyViewHolder(itemView: View) : c_2<EmptyData>(itemView) {
    private val context: Context = itemView.context
    /**
     * Each call looks up the views again with findViewById rather than caching them.
     */
    override fun a(data: EmptyData, payloads: List<Any>) {
        // The icon is resized only when both dimensions are positive. For example, 120 by 0 keeps
        // the layout's size. The values go straight into layoutParams, so they are pixels.
        if (data.iconWidth > 0 && data.iconHeight > 0) {
            val params = itemView.findViewById<AppCompatImageView>(ViewIds.ivEmptyIcon).layoutParams
            if (params != null) {
                params.width = data.iconWidth
                params.height = data.iconHeight
            }
        }
        // The icon is set as the background, so the drawable stretches to the view's bounds rather
        // than being scaled as an image source.
        itemView.findViewById<AppCompatImageView>(ViewIds.ivEmptyIcon).background = context.iconDrawable(data.icon)
        itemView.findViewById<AppCompatTextView>(ViewIds.tvEmptyText).text = stringOf(data.text)
    }
}
