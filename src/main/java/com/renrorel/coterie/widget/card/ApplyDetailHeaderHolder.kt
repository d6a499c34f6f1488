/*
 * Binds a Byte item to the apply-detail message header layout, but its bind method sets nothing,
 * so the layout is shown exactly as inflated.
 */
package com.renrorel.coterie.widget.card

import android.view.View
import com.renrorel.coterie.R
import com.werb.library.c_2
import com.werb.library.link.LayoutID

@LayoutID(R.layout.layout_apply_detail_message_header_item)
class ApplyDetailHeaderHolder(
        containerView: View
) : c_2<Byte>(containerView) {

    override fun a(data: Byte, payloads: List<Any>) {

    }

}
