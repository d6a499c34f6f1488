/*
 * Shows a DescNoLimit title in titleText. An empty title gets the no_active_introduce string as
 * its hint instead.
 */
package com.renrorel.coterie.widget.card

import android.view.View
import androidx.appcompat.widget.AppCompatTextView
import com.renrorel.coterie.R
import com.renrorel.coterie.ViewIds
import com.renrorel.coterie.extension.stringOf as getString
import com.renrorel.coterie.model.DescNoLimit
import com.werb.library.c_2
import com.werb.library.link.LayoutID

@LayoutID(R.layout.layout_no_limit_item)
class DescNoLimitViewHolder(containerView: View) : c_2<DescNoLimit>(containerView) {
    override fun a(data: DescNoLimit, payloads: List<Any>) {
        itemView.findViewById<AppCompatTextView>(ViewIds.titleText).text = data.title
        // A TextView draws its hint only while its text is empty, so a hint left from an earlier
        // bind stays hidden once a title is set.
        if (data.title.isEmpty()) {
            itemView.findViewById<AppCompatTextView>(ViewIds.titleText).hint = getString(itemView.context, R.string.no_active_introduce)
        }
        b(itemView)
    }
}
