/*
 * Sizes and binds one square color swatch in a row of data.size equal swatches, shows the check
 * mark only while data.check is true and keeps the bound ThemeColor on the item view's tag.
 */
package com.renrorel.coterie.widget.card

import android.content.Context
import android.view.View
import androidx.appcompat.widget.AppCompatImageView
import com.renrorel.coterie.ViewIds
import com.renrorel.coterie.extension.dpToPx
import com.renrorel.coterie.extension.screenWidth
import com.renrorel.coterie.model.ColorType
import com.renrorel.coterie.model.ThemeColor
import com.renrorel.coterie.widget.ShadeView
import com.werb.library.c_2

class ThemeColorViewHolder(containerView: View) : c_2<ThemeColor>(containerView) {

    private val context: Context = containerView.context
    override fun a(data: ThemeColor, payloads: List<Any>) {
        // SETTING rows leave 56dp of the screen width unused, and other rows leave 48dp.
        val width = if (data.type == ColorType.SETTING) {
            (screenWidth(containerView.context) - (dpToPx(context, 8f)) * 2) - dpToPx(context, 40f)
        } else {
            screenWidth(containerView.context) - dpToPx(context, 48f)
        }
        containerView.findViewById<ShadeView>(ViewIds.view).layoutParams.apply {
            // Swatches share the row with 10dp gaps between them; with a 960px row, 5 swatches and
            // 10dp as 30px, each is (960 - 4 * 30) / 5 = 168px. A size of 0 divides by zero.
            val wh = (width - (data.size - 1) * dpToPx(context, 10f)) / data.size
            this.height = wh
            this.width = wh
        }
        containerView.findViewById<ShadeView>(ViewIds.view).color = data.covert()
        if (data.check) {
            containerView.findViewById<AppCompatImageView>(ViewIds.check).visibility = View.VISIBLE
        } else {
            containerView.findViewById<AppCompatImageView>(ViewIds.check).visibility = View.GONE
        }
        itemView.tag = data
        b(itemView)
    }
}
