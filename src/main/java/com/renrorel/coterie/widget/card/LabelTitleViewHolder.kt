/*
 * Shows a label as a title and, when it belongs to a partition, an area line beneath it.
 * Highlighted names go through CoterieTextUtils.buildSpannedText, and all other names are shown as
 * a hashtag. Both paths end by storing the label in itemView.tag and then calling b and c with the
 * item view.
 */
package com.renrorel.coterie.widget.card

import android.view.View
import androidx.appcompat.widget.AppCompatTextView
import androidx.emoji.widget.EmojiAppCompatTextView
import com.renrorel.coterie.MyApp
import com.renrorel.coterie.R
import com.renrorel.coterie.ViewIds
import com.renrorel.coterie.extension.colorOf
import com.renrorel.coterie.extension.stringOf as getStringRes
import com.renrorel.coterie.model.Label
import com.renrorel.coterie.utils.CoterieTextUtils
import com.renrorel.coterie.CoterieStore
import com.werb.library.inject.Inject
import com.werb.library.c_2

class LabelTitleViewHolder(containerView: View) : c_2<Label>(containerView) {

    @Inject("identifier")
    private var coterieId: String = ""

    override fun a(data: Label, payloads: List<Any>) {
        // Names containing "<em>" are built into spanned text using the theme color, or the accent
        // color when it is missing, instead of being shown raw.
        val isMatching = data.name.contains("<em>")
        if (isMatching) {
            val themeColor = CoterieStore.getCoterie(coterieId)?.space?.theme_color?.color()
                    ?: colorOf(R.color.colorAccent)
            itemView.findViewById<EmojiAppCompatTextView>(ViewIds.titleText).text = CoterieTextUtils.instance.buildSpannedText(
                    data.name,
                    themeColor,
                    true)
        } else {
            // A name that already contains "#" anywhere is shown unchanged, while "news" becomes
            // "#news".
            if (data.name.contains("#")) itemView.findViewById<EmojiAppCompatTextView>(ViewIds.titleText).text = data.name
            else itemView.findViewById<EmojiAppCompatTextView>(ViewIds.titleText).text = "#${data.name}"
        }

        data.partition?.let { partition ->
            itemView.findViewById<AppCompatTextView>(ViewIds.areaInfo).visibility = View.VISIBLE
            itemView.findViewById<AppCompatTextView>(ViewIds.areaInfo).text =
                    MyApp.instance.getStringRes(R.string.areaInfo).format(partition.name)
            // Inside let, partition is never null, so this branch always runs and returns early
            // with areaInfo left visible; the lines below run only when partition is null.
            if (partition != null) {
                itemView.tag = data
                b(itemView)
                c(itemView)
                return
            }
        }
        // INVISIBLE rather than GONE keeps the area line's space in the layout.
        itemView.findViewById<AppCompatTextView>(ViewIds.areaInfo).visibility = View.INVISIBLE
        itemView.tag = data
        b(itemView)
        c(itemView)
    }
}
