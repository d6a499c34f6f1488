/*
 * Fills the coterie info card in the topic preview from a Coterie. It shows the name and loads the
 * admin's avatar into the icon view. The info line is formatted from the admin nickname, the days
 * elapsed since created_ts and users_count. The description view is shown only when the formatted
 * description has text.
 */
package com.renrorel.coterie.widget.card

import android.view.View
import androidx.appcompat.widget.AppCompatImageView
import androidx.emoji.widget.EmojiAppCompatTextView
import com.renrorel.coterie.R
import com.renrorel.coterie.ViewIds
import com.renrorel.coterie.extension.daysFromNow
import com.renrorel.coterie.extension.stringOf as resString
import com.renrorel.coterie.model.Coterie
import com.renrorel.coterie.utils.CoterieTextUtils
import com.renrorel.coterie.widget.glide.GlideLoader
import com.werb.a.e
import com.werb.library.c_2
import com.werb.library.link.LayoutID

@LayoutID(R.layout.layout_topic_preview_coterie_info)
class CoterieInfoHolder(view: View) : c_2<Coterie>(view) {
    override fun a(data: Coterie, payloads: List<Any>) {
        val context = itemView.context
        (a(ViewIds.coterie_name) as EmojiAppCompatTextView).text = data.name
        // The avatar URL gets a size suffix built from the icon view itself, and a failed load
        // shows the default head image.
        GlideLoader.with(context)
                .load(data.admin?.avatar?.url + CoterieTextUtils.buildOssSizeSuffix(a(ViewIds.coterie_icon) as AppCompatImageView))
                .transform(e())
                .error(R.drawable.svg_select_user_head_img_default_img)
                .into(a(ViewIds.coterie_icon) as AppCompatImageView)

        (a(ViewIds.coterie_info) as EmojiAppCompatTextView).text = String.format(
                context.resString(R.string.coterie_create_info),
                data.admin?.nickname,
                daysFromNow(data.created_ts),
                data.users_count)

        val desc = data.formatDescription()
        // Visibility is set in both branches, so a GONE state left by an earlier bind on the same
        // view does not carry over to a coterie that has a description.
        if (desc.isNullOrEmpty()) {
            (a(ViewIds.coterie_desc) as EmojiAppCompatTextView).visibility = View.GONE
        } else {
            (a(ViewIds.coterie_desc) as EmojiAppCompatTextView).visibility = View.VISIBLE
            (a(ViewIds.coterie_desc) as EmojiAppCompatTextView).text = desc
        }

        b(itemView)
    }
}
