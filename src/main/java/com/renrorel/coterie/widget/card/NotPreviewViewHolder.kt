/*
 * Binds a PreViewNull item by showing its previewNullTips text in the not_preview view. Child
 * views are found once and then kept in a per-holder map.
 */
package com.renrorel.coterie.widget.card

import android.view.View
import androidx.emoji.widget.EmojiAppCompatTextView
import com.renrorel.coterie.ViewIds
import com.werb.library.c_2

class NotPreviewViewHolder(containerView: View) : c_2<PreViewNull>(containerView) {

    override fun a(data: PreViewNull, payloads: List<Any>) {
        (a(ViewIds.not_preview) as EmojiAppCompatTextView).text = data.previewNullTips
    }

    private var viewCache: HashMap<Int, View?>? = null

    /**
     * An id that is not found is stored as null, so it is searched again on each call.
     */
    override fun a(id: Int): View? {
        if(viewCache == null) viewCache = HashMap()
        val view =  viewCache!![id]
        return if (view == null) {
            val view2 = a()?.findViewById<View>(id)
            viewCache!![id] = view2
            view2
        } else view
    }

}
