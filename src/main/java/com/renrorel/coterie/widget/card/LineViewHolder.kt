/*
 * Sizes and colors a divider line from a Line model: its height, margins and, optionally, its
 * background color.
 */
package com.renrorel.coterie.widget.card

import android.view.View
import android.widget.LinearLayout
import com.renrorel.coterie.ViewIds
import com.renrorel.coterie.model.Line
import com.werb.library.c_2

class LineViewHolder(containerView: View) : c_2<Line>(containerView) {
    override fun a(data: Line, payloads: List<Any>) {
        (itemView.findViewById<View>(ViewIds.line).layoutParams as LinearLayout.LayoutParams).apply {
            height = data.height
            topMargin = data.margin
            bottomMargin = data.margin
            leftMargin = data.leftMargin
            rightMargin = data.rightMargin
        }
        // A color of -1 leaves the existing background color untouched.
        if (data.color != -1) itemView.findViewById<View>(ViewIds.line).setBackgroundColor(data.color)
    }
}
