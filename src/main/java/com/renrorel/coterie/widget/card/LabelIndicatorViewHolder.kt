/*
 * Draws one label in an indicator strip: its name in bold, an icon chosen by its type_name, and
 * colors that depend on isClicked. A clicked label takes the theme color of the coterie that
 * CoterieStore returns for the injected coterieId, tinting the text and icon and adding a rounded
 * background. A label that is not clicked uses the assist text color and clears the background.
 */
package com.renrorel.coterie.widget.card

import android.graphics.PorterDuff
import android.view.View
import androidx.appcompat.widget.AppCompatImageView
import androidx.emoji.widget.EmojiAppCompatTextView
import com.renrorel.coterie.R
import com.renrorel.coterie.ViewIds
import com.renrorel.coterie.extension.dpToPx
import com.renrorel.coterie.extension.colorOf as getColorRes
import com.renrorel.coterie.extension.drawableOf as getDrawableRes
import com.renrorel.coterie.extension.roundedDrawable as roundedBackground
import com.renrorel.coterie.model.Label
import com.renrorel.coterie.model.LabelType
import com.renrorel.coterie.CoterieStore
import com.werb.library.inject.Inject
import com.werb.library.c_2

class LabelIndicatorViewHolder(private val convertView: View): c_2<Label>(convertView) {
    private val context = convertView.context

    @Inject("identifier")
    private var coterieId: String = ""

    override fun a(data: Label, payloads: List<Any>) {
        itemView.findViewById<EmojiAppCompatTextView>(ViewIds.tvIndicatorLabel).text = data.name
        itemView.findViewById<EmojiAppCompatTextView>(ViewIds.tvIndicatorLabel).apply {
            paint.isFakeBoldText = true
        }

        itemView.findViewById<AppCompatImageView>(ViewIds.ivIndicatorIcon).apply {
            // type_name is compared against enum constant names: whole and digest get their own
            // icons, invalid gets the add icon, and any other value falls back to the normal icon.
            background = when (data.type_name) {
                LabelType.whole.name -> context.getDrawableRes(R.drawable.svg_indicator_label_whole)
                LabelType.digest.name -> context.getDrawableRes(R.drawable.svg_indicator_label_digest)
                LabelType.invalid.name -> context.getDrawableRes(R.drawable.svg_indicator_label_add)
                else -> context.getDrawableRes(R.drawable.svg_indicator_label_normal)
            }
        }

        if (data.isClicked) {
            // If the coterie, its space or its theme color is missing, nothing in this branch
            // runs, so the text color, icon tint and background keep whatever they were set to
            // before.
            CoterieStore.getCoterie(coterieId)?.space?.theme_color?.let { themeColor ->
                val color = themeColor.color()
                itemView.findViewById<EmojiAppCompatTextView>(ViewIds.tvIndicatorLabel).setTextColor(color)
                itemView.findViewById<AppCompatImageView>(ViewIds.ivIndicatorIcon).apply {
                    background?.setColorFilter(color, PorterDuff.Mode.SRC_IN)
                }
                itemView.background = roundedBackground(context,
                        context.dpToPx(4F),
                        themeColor.color("12")
                )
            }
        } else {
            val colorAssist = context.getColorRes(R.color.colorAssistText)
            itemView.findViewById<EmojiAppCompatTextView>(ViewIds.tvIndicatorLabel).setTextColor(colorAssist)
            itemView.findViewById<AppCompatImageView>(ViewIds.ivIndicatorIcon).apply {
                this.background?.setColorFilter(colorAssist, PorterDuff.Mode.SRC_IN)
            }
            itemView.background = null
        }

        // convertView is the view passed to the constructor, the same view as itemView.
        b(convertView)
    }
}
