/*
 * Writes the bound String straight into the appVersion text view of the layout_me_app_version
 * layout, found through the id cache in a(id).
 */
package com.renrorel.coterie.widget.card

import android.view.View
import androidx.emoji.widget.EmojiAppCompatTextView
import com.renrorel.coterie.R
import com.werb.library.c_2
import com.werb.library.link.LayoutID

@LayoutID(R.layout.layout_me_app_version)
class AppVersionHolder(containerView: View) : c_2<String>(containerView) {

    /**
     * Created on the first lookup, not at construction; maps each view id to the view found for
     * it.
     */
    private var viewCache: HashMap<Int, View?>? = null

    override fun a(data: String, payloads: List<Any>) {
        (a(R.id.appVersion) as EmojiAppCompatTextView).text = data
    }

    // Looks up child views of the container once and caches them by id.
    override fun a(id: Int): View? {
        if (viewCache == null) {
            viewCache = HashMap()
        }
        var view = viewCache!![id]
        if (view == null) {
            val root = a() ?: return null
            view = root.findViewById(id)
            viewCache!![id] = view
        }
        return view
    }

}
