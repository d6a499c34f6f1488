/*
 * Binds a Division item: the division element takes the item's height (0 when null) and color (the
 * ECECEC color resource when null), and the line element gets the divider color and height only
 * when data.line is true.
 */
package com.renrorel.coterie.widget.card

import android.view.View
import android.widget.RelativeLayout
import com.renrorel.coterie.MyApp
import com.renrorel.coterie.R
import com.renrorel.coterie.ViewIds
import com.renrorel.coterie.extension.colorOf
import com.renrorel.coterie.model.Division
import com.werb.library.c_2

class DivisionViewHolder(containerView: View) : c_2<Division>(containerView) {
    override fun a(data: Division, payloads: List<Any>) {
        (a(ViewIds.id.division_item_division)!!.layoutParams as RelativeLayout.LayoutParams).height =
            data.height ?: 0

        a(ViewIds.id.division_item_division)!!.setBackgroundColor(
            data.color ?: colorOf(MyApp.instance, R.color.color_ECECEC)
        )

        if (data.line) {
            a(ViewIds.id.line)!!.setBackgroundColor(data.dividerColor)
            a(ViewIds.id.line)!!.layoutParams.height = data.dividerHeight
            a(ViewIds.id.line)!!.visibility = View.VISIBLE
        } else {
            // INVISIBLE rather than GONE keeps the line's space in the layout when no divider is
            // drawn.
            a(ViewIds.id.line)!!.visibility = View.INVISIBLE
        }
    }
}
