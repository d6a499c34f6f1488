/*
 * Shows the discussion count header, inserting the bound Int into the discuss_count string.
 */
package com.renrorel.coterie.ui.course

import android.view.View
import androidx.appcompat.widget.AppCompatTextView
import com.renrorel.coterie.R
import com.renrorel.coterie.ViewIds
import com.renrorel.coterie.extension.stringOf as getStringRes
import com.werb.library.c_2

@com.werb.library.link.LayoutID(R.layout.layout_discuss_lesson)
class DiscussCountViewHolder(containerView: View) : c_2<Int>(containerView) {

    override fun a(): View = containerView

    override fun a(count: Int, payloads: List<Any>) {
        // Uses String.format, so discuss_count needs one integer placeholder, e.g. a count of 5
        // fills "%d" with 5.
        containerView.findViewById<AppCompatTextView>(ViewIds.Id.count).text = String.format(getStringRes(R.string.discuss_count), count)
    }
}
