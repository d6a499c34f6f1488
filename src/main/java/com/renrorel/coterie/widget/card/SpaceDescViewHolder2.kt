/*
 * Binds a ChatCardItem to a card. It loads the avatar URL plus a size suffix into the icon view,
 * writes desc into descText, and then passes the view to b.
 */
package com.renrorel.coterie.widget.card

import android.view.View
import androidx.appcompat.widget.AppCompatImageView
import androidx.emoji.widget.EmojiAppCompatTextView
import com.renrorel.coterie.R
import com.renrorel.coterie.model.ChatCardItem
import com.renrorel.coterie.utils.CoterieTextUtils
import com.renrorel.coterie.widget.glide.GlideLoader
import com.werb.a.e
import com.werb.library.c_2

class SpaceDescViewHolder2(containerView: View) : c_2<ChatCardItem>(containerView) {
    override fun a(data: ChatCardItem, payloads: List<Any>) {
        // The image is loaded through the view's context, and the size suffix is taken from the
        // icon view it fills.
        GlideLoader.withContext(a().context).load(data.avatar?.url + CoterieTextUtils.buildOssSizeSuffix(a().findViewById<AppCompatImageView>(R.id.icon))).transform(e()).into(a().findViewById<AppCompatImageView>(R.id.icon))
        a().findViewById<EmojiAppCompatTextView>(R.id.descText).text = data.desc
        b(a())
    }
}
