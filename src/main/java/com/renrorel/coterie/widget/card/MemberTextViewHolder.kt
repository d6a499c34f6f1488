/*
 * Binds an AddMemberPlaceholder without reading any of its fields, so the row's content comes
 * entirely from the member_text layout.
 */
package com.renrorel.coterie.widget.card

import android.view.View
import androidx.appcompat.widget.AppCompatTextView
import com.renrorel.coterie.R
import com.renrorel.coterie.ViewIds
import com.renrorel.coterie.model.AddMemberPlaceholder
import com.werb.library.c_2
import com.werb.library.link.LayoutID

/**
 * 排名规则文字说明
 * */
@LayoutID(R.layout.member_text)
class MemberTextViewHolder(containerView: View) : c_2<AddMemberPlaceholder>(containerView) {

    private val context = containerView.context
    override fun a(data: AddMemberPlaceholder, payloads: List<Any>) {
        // Only the look_rank_rule view is passed to b, not the whole itemView as several other
        // holders here do.
        b(itemView.findViewById<AppCompatTextView>(ViewIds.look_rank_rule))
    }
}
