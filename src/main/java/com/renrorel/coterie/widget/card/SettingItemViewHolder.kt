/*
 * Binds a SettingItemNormal row: the title text or a fallback hint, the enabled state with its
 * right icon, and fixed padding. The item is stored as the root view's tag before the root is
 * passed to b.
 */
package com.renrorel.coterie.widget.card

import android.view.View
import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.AppCompatTextView
import com.renrorel.coterie.R
import com.renrorel.coterie.extension.dpToPx
import com.renrorel.coterie.extension.stringOf
import com.renrorel.coterie.ViewIds
import com.renrorel.coterie.model.SettingItemNormal
import com.werb.library.c_2

class SettingItemViewHolder(containerView: View) : c_2<SettingItemNormal>(containerView) {

    /**
     * Captured once from the container for resource lookups.
     */
    private val context = containerView.context

    override fun a(data: SettingItemNormal, payloads: List<Any>) {

        val view = a(ViewIds.titleText) as AppCompatTextView
        view.text = data.title

        // The text was just set to the empty title, so the hint is what shows.
        if (data.title.isEmpty()) {
            (a(ViewIds.titleText) as AppCompatTextView).hint = stringOf(context, R.string.no_active_introduce)
        }

        // The right icon is shown only for enabled rows.
        a().isEnabled = data.isEnable
        if (data.isEnable) {
            (a(ViewIds.right_icon) as AppCompatImageView).visibility = View.VISIBLE
        } else {
            (a(ViewIds.right_icon) as AppCompatImageView).visibility = View.GONE
        }

        (a(ViewIds.titleText) as AppCompatTextView).maxLines = Int.MAX_VALUE
        // Set on each bind, overriding the layout's padding: 26 dp left, 10 top, 24 right and 11
        // bottom.
        a().setPadding(dpToPx(context, 26f), dpToPx(context, 10f), dpToPx(context, 24f), dpToPx(context, 11f))

        a().tag = data

        b(a())
    }

    private var viewCache: HashMap<Int, View?>? = null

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
