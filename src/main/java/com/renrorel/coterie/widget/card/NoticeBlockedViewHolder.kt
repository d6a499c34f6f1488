/*
 * Copies a ListGuideItem's text into tv_notice_blocked. The bind reads no other field and changes
 * nothing else on the row.
 */
package com.renrorel.coterie.widget.card

import android.view.View
import androidx.appcompat.widget.AppCompatTextView
import com.renrorel.coterie.ViewIds
import com.renrorel.coterie.model.ListGuideItem
import com.werb.library.c_2

class NoticeBlockedViewHolder(containerView: View) : c_2<ListGuideItem>(containerView) {
    override fun a(data: ListGuideItem, payloads: List<Any>) {
        itemView.findViewById<AppCompatTextView>(ViewIds.tv_notice_blocked).text = data.text
    }
}
