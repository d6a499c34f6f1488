/*
 * Footer row holder bound to an Int item; its layout comes from the LayoutID annotation, and
 * binding changes no views.
 */
package com.renrorel.coterie.widget.card

import android.view.View
import com.renrorel.coterie.R
import com.werb.library.c_2
import com.werb.library.link.LayoutID

/**
 * 尾部
 */
@LayoutID(R.layout.layout_apply_detail_message_footer_item)
class ApplyDetailFooterHolder(containerView: View) : c_2<Int>(containerView) {

    override fun a(data: Int, payloads: List<Any>) {
    }

}
