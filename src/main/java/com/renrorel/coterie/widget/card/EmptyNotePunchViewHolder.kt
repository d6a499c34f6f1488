/*
 * Binds the EmptyNotePunch placeholder by making default_punch_layout visible; no field of the
 * data item is read, so every bind shows the same layout.
 */
package com.renrorel.coterie.widget.card

import android.view.View
import android.widget.LinearLayout
import com.renrorel.coterie.R
import com.renrorel.coterie.ViewIds
import com.renrorel.coterie.api.response.EmptyNotePunch
import com.renrorel.coterie.extension.setVisible
import com.werb.library.c_2

@com.werb.library.link.LayoutID(R.layout.layout_empty_note_punch_layout)
class EmptyNotePunchViewHolder(containerView: View) : c_2<EmptyNotePunch>(containerView) {
    override fun a(data: EmptyNotePunch, payloads: List<Any>) {
        setVisible(a(ViewIds.id.default_punch_layout) as LinearLayout, true)
    }
}
