/*
 * Binds a Coterie to a share card. The name's text size depends on its length, and the share icon,
 * share text and card border are tinted with the coterie's theme colour when CoterieStore has one.
 */
package com.renrorel.coterie.widget.card

import android.graphics.PorterDuff
import android.graphics.drawable.GradientDrawable
import android.view.View
import android.widget.RelativeLayout
import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.AppCompatTextView
import androidx.emoji.widget.EmojiAppCompatTextView
import com.renrorel.coterie.CoterieStore
import com.renrorel.coterie.R
import com.renrorel.coterie.extension.dpToPx as dp2px
import com.renrorel.coterie.extension.drawableOf as getResDrawable
import com.renrorel.coterie.extension.drawableOrNull as getResDrawableOrNull
import com.renrorel.coterie.model.Coterie
import com.werb.library.c_2

class ShareCardViewHolder(containerView: View) : c_2<Coterie>(containerView) {
    private val context = containerView.context

    @com.werb.library.inject.Inject("identifier")
    var coterieId: String = ""

    override fun a(data: Coterie, payloads: List<Any>) {
        // A null name counts as length 0. A 10-character name gets 24f, while a name of 9
        // characters or fewer gets 28f.
        if ((data.name?.length ?: 0) > 9) {
            a().findViewById<EmojiAppCompatTextView>(R.id.name).textSize = 24f
        } else {
            a().findViewById<EmojiAppCompatTextView>(R.id.name).textSize = 28f
        }
        a().findViewById<EmojiAppCompatTextView>(R.id.name).text = data.name
        // Both drawables are mutated before tinting, so the colour filter and stroke change only
        // these instances and not the state shared with other users of the resources.
        val drawable = context.getResDrawable(R.drawable.svg_share).mutate()
        // The resource must be a GradientDrawable; a null or different drawable type makes the
        // cast throw.
        val drawable2: GradientDrawable = (context.getResDrawableOrNull(R.drawable.widget_space_post_bg) as GradientDrawable).mutate() as GradientDrawable
        val co = CoterieStore.getCoterie(coterieId)?.space?.theme_color?.color()
        // Without a theme colour, both drawables and the share text keep their resource defaults.
        if (co != null) {
            drawable.setColorFilter(co, PorterDuff.Mode.SRC_IN)
            a().findViewById<AppCompatTextView>(R.id.shareText).setTextColor(co)
            drawable2.setStroke(context.dp2px( 1.5f), co)
        }
        a().findViewById<RelativeLayout>(R.id.share).background = drawable2
        a().findViewById<AppCompatImageView>(R.id.post_icon).background = drawable
        b(a().findViewById<RelativeLayout>(R.id.share))
        a().findViewById<RelativeLayout>(R.id.share).visibility = View.VISIBLE
    }
}
