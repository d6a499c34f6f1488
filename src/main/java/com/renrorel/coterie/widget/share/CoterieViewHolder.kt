/*
 * Binds a Coterie to a share-list row. The row container is set to 61 dp and the avatar is made
 * visible. The icon loads through Glide with a size suffix and with corner options and a transform
 * built from the theme color. The name goes into the emoji text view. Each view lookup by id goes
 * through a per-holder cache, so every id is searched under containerView at most once once it is
 * found.
 */
package com.renrorel.coterie.widget.share

import android.view.View
import android.widget.RelativeLayout
import androidx.appcompat.widget.AppCompatImageView
import androidx.emoji.widget.EmojiAppCompatTextView
import com.renrorel.coterie.MyApp
import com.renrorel.coterie.R
import com.renrorel.coterie.ViewIds
import com.renrorel.coterie.extension.dpToPx
import com.renrorel.coterie.extension.colorOf as getColorRes
import com.renrorel.coterie.extension.getCornerOptions
import com.renrorel.coterie.model.Coterie
import com.renrorel.coterie.utils.CoterieTextUtils
import com.renrorel.coterie.widget.glide.GlideLoader
import com.werb.library.c_2
import java.util.HashMap

class CoterieViewHolder(view: View) : c_2<Coterie>(view) {

    /**
     * Views cached by id for this holder; entries are never removed, so they last as long as the
     * holder.
     */
    private val viewCache = HashMap<Int, View>()

    override fun a(data: Coterie, payloads: List<Any>) {
        b(itemView)
        ((a(ViewIds.id.container) as RelativeLayout).layoutParams).let { layoutParams ->
            layoutParams.height = dpToPx(containerView.context, 61f)
            (a(ViewIds.id.container) as RelativeLayout).layoutParams = layoutParams
        }
        (a(ViewIds.id.avatar) as AppCompatImageView).visibility = View.VISIBLE
        // A null theme_color falls back to 0. The result feeds both the corner options and the
        // transform below.
        val color = com.werb.a.c(2f, data.theme_color?.color() ?: 0, 2f, MyApp.instance.getColorRes(R.color.color_FFFFFF))
        GlideLoader.with(containerView.context)
            .load(data.icon?.url + CoterieTextUtils.buildOssSizeSuffix(a(ViewIds.id.avatar) as AppCompatImageView))
            .apply(containerView.context.getCornerOptions(color))
            .transform(color)
            .into(a(ViewIds.id.avatar) as AppCompatImageView)

        (a(ViewIds.id.name) as EmojiAppCompatTextView).text = data.name
    }

    /**
     * Returns the cached view for id i, or finds it under containerView and caches it. Only found
     * views are stored, so an absent id is searched again on every call. Returns null when
     * containerView is null.
     */
    override fun a(i: Int): View? {
        return viewCache[i] ?: containerView?.let {
            it.findViewById<View>(i)?.also { v -> viewCache[i] = v }
        }
    }
}
