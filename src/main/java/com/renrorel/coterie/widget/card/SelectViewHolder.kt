/*
 * Writes the Select title into the text view, makes the icon visible only when select is true, and
 * then passes the result of a() to b.
 */
package com.renrorel.coterie.widget.card

import android.view.View
import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.AppCompatTextView
import com.renrorel.coterie.R
import com.renrorel.coterie.ViewIds
import com.renrorel.coterie.extension.setVisible as visibleIf
import com.werb.library.c_2
import com.werb.library.link.LayoutID

@LayoutID(R.layout.layout_select_view_holder)
class SelectViewHolder(containerView: View) : c_2<Select>(containerView) {

    override fun a(data: Select, payloads: List<Any>) {
        itemView.findViewById<AppCompatTextView>(ViewIds.text).text = data.title
        itemView.findViewById<AppCompatImageView>(ViewIds.icon).visibleIf(data.select)

        b(a())
    }
}
