/*
 * Binds a MenuItem2 to the expandText view, setting its text and, only when textColor is non-null,
 * its color.
 */
package com.renrorel.coterie.widget.card

import android.view.View
import androidx.appcompat.widget.AppCompatTextView
import com.renrorel.coterie.ViewIds
import com.renrorel.coterie.model.MenuItem2
import com.werb.library.c_2

class ExpandTextViewHolder(containerView: View) : c_2<MenuItem2>(containerView) {
    override fun a(data: MenuItem2, payloads: List<Any>) {
        // A null color keeps the color left by the layout or by an earlier bind.
        data.textColor?.let {
            (a(ViewIds.id.expandText) as AppCompatTextView).setTextColor(it)
        }
        (a(ViewIds.id.expandText) as AppCompatTextView).text = data.text
        b(a())
    }
}
