/*
 * Writes a plain string into the info text view of the layout_view_preview_load_more layout, which
 * the LayoutID annotation ties to this holder; nothing else changes.
 */
package com.renrorel.coterie.widget.card

import android.view.View
import androidx.appcompat.widget.AppCompatTextView
import com.renrorel.coterie.R
import com.renrorel.coterie.ViewIds
import com.werb.library.c_2

@com.werb.library.link.LayoutID(com.renrorel.coterie.R.layout.layout_view_preview_load_more)
class InfoViewHolder(containerView: View) : c_2<String>(containerView) {
    override fun a(data: String, payloads: List<Any>) {
        itemView.findViewById<AppCompatTextView>(ViewIds.info).text = data
    }
}
