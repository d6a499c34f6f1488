package com.renrorel.coterie.widget.dialog

import android.view.View
import android.widget.TextView
import com.renrorel.coterie.R
import com.werb.library.c_2
import com.werb.library.link.LayoutID

/** One line of a new version's notes in UpdateInfoDialog. */
@LayoutID(R.layout.layout_update_text_item)
class UpdateTextItem(containerView: View) : c_2<String>(containerView) {
    override fun a(data: String, payloads: List<Any>) {
        (itemView as TextView).text = data
    }
}
