/*
 * Binds a Topic to a card with three parts: the author's avatar cropped to a circle by Glide's
 * CircleCrop, the author's nickname, and a line naming the topic's space built from the
 * where_from_coterie format string. That line's view is shown or hidden by build type, and every
 * child view comes from the cached lookup a(id).
 */
package com.renrorel.coterie.widget.card

import android.content.Context
import android.view.View
import androidx.appcompat.widget.AppCompatImageView
import com.renrorel.coterie.R
import com.renrorel.coterie.extension.stringOf as getStringCompat
import com.renrorel.coterie.model.Topic
import com.renrorel.coterie.utils.CoterieTextUtils
import com.renrorel.coterie.utils.isRelease
import com.renrorel.coterie.widget.ClickTextView
import com.renrorel.coterie.widget.glide.GlideLoader
import com.renrorel.coterie.extension.setVisible as setVisibleDebug
import com.werb.library.c_2

class TopicHolder(containerView: View) : c_2<Topic>(containerView) {

    private var viewCache: HashMap<Int, View?>? = null

    private val context: Context = containerView.context

    override fun a(data: Topic, payloads: List<Any>) {

        // The load URL is the avatar URL plus a size suffix derived from the avatar view itself;
        // the placeholder stays until the image arrives.
        GlideLoader.with(a().context)
            .load(data.author?.avatar?.url + CoterieTextUtils.buildOssSizeSuffix(a(R.id.mTopicOwnerAvatar) as AppCompatImageView))
            .transform(com.bumptech.glide.load.resource.bitmap.CircleCrop())
            .placeholder(R.drawable.svg_select_user_head_img_default_img)
            .into(a(R.id.mTopicOwnerAvatar) as AppCompatImageView)

        (a(R.id.mTopicOwnerName) as ClickTextView).text = data.author?.nickname
        (a(R.id.mCoterieFrom) as ClickTextView).setVisibleDebug(!isRelease())
        (a(R.id.mCoterieFrom) as ClickTextView).text =
            String.format(a().context.getStringCompat(R.string.where_from_coterie), data.space?.name)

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
