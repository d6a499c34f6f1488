/*
 * Puts a MemberSortTitle's title into the title view of member_sort_title, then hands the whole
 * itemView to b. No other field of the data is read.
 */
package com.renrorel.coterie.widget.card

import android.view.View
import androidx.appcompat.widget.AppCompatTextView
import com.renrorel.coterie.R
import com.renrorel.coterie.ViewIds
import com.renrorel.coterie.model.MemberSortTitle
import com.werb.library.c_2
import com.werb.library.link.LayoutID

@LayoutID(R.layout.member_sort_title)
class MemberSortTitleViewHolder(containerView: View) : c_2<MemberSortTitle>(containerView) {
    override fun a(data: MemberSortTitle, payloads: List<Any>) {
        itemView.findViewById<AppCompatTextView>(ViewIds.title).text = data.title
        b(itemView)
    }
}
