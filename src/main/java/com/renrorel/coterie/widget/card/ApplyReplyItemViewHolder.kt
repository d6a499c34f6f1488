/*
 * Binds a reply row. The String data is ignored; binding only passes the button text view to b().
 */
package com.renrorel.coterie.widget.card

import android.view.View
import androidx.appcompat.widget.AppCompatTextView
import com.renrorel.coterie.R
import com.werb.library.c_2

@com.werb.library.link.LayoutID(R.layout.layout_apply_detail_message_reply_item)
class ApplyReplyItemViewHolder(containerView: View) : c_2<String>(containerView) {

    override fun a(data: String, payloads: List<Any>) {
        b(a(R.id.button) as AppCompatTextView)
    }
}
