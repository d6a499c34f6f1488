/*
 * Binds a Long item to the agree/disagree layout by handing its agree and disagree text views to
 * b; the Long value itself is never read.
 */
package com.renrorel.coterie.widget.card

import android.view.View
import androidx.appcompat.widget.AppCompatTextView
import com.renrorel.coterie.R
import com.werb.library.c_2
import com.werb.library.link.LayoutID

@LayoutID(R.layout.layout_apply_detail_agree_disagree)
class AgreeDisagreeHolder(containerView: View) : c_2<Long>(containerView) {

    private var viewCache: HashMap<Int, View?>? = null

    override fun a(agree: Long, payloads: List<Any>) {
        b(a(R.id.agree) as AppCompatTextView)
        b(a(R.id.disagree) as AppCompatTextView)
    }

    // Looks up child views of the container once and caches them by id.
    override fun a(id: Int): View? {
        if (viewCache == null) {
            viewCache = HashMap()
        }
        var view = viewCache!![id]
        // A stored null still counts as a miss, so an id that findViewById could not find is
        // searched again on every call.
        if (view == null) {
            val root = a() ?: return null
            view = root.findViewById(id)
            viewCache!![id] = view
        }
        return view
    }

}
