/*
 * Binds one tip to a grid cell. The tipper's avatar is loaded through Glide, and a count label
 * shows the formatted outcome, tinted with a ranking color when one exists. A cell flagged more
 * hides the count and shows a more icon in its place.
 */
package com.renrorel.coterie.widget.card

import android.graphics.Color
import android.view.View
import com.renrorel.coterie.R
import com.renrorel.coterie.extension.dpToPxFloat as dpToPx
import com.renrorel.coterie.extension.setRoundedBackground as setBackgroundRadii
import com.renrorel.coterie.model.Tip
import com.renrorel.coterie.ui.home.config.vo.TipRankingHelper
import com.renrorel.coterie.utils.CoterieTextUtils
import com.renrorel.coterie.widget.glide.GlideLoader
import com.werb.a.e
import com.werb.library.MoreViewHolder
import kotlinx.android.synthetic.main.layout_topic_bottom_tuota_item_view_holder.view.*

@com.werb.library.link.LayoutID(R.layout.layout_topic_bottom_tuota_item_view_holder)
class TipViewHolder2(containerView: View) : MoreViewHolder<Tip>(containerView) {

    // Captured once at construction, before any bind changes them, so a recycled holder can put
    // back the layout's own text colors and background when a tip has no ranking color.
    private val defaultCountTextColors = containerView.count.textColors
    private val defaultCountBackground = containerView.count.background

    override fun bindData(data: Tip, payloads: List<Any>) {

        containerView.count.text = TipRankingHelper.formatTipTotal(data.outcome)

        val tipRankingColor = TipRankingHelper.getRankingColor(data.outcome)


        // With no ranking color for this outcome, the text color and background return to the
        // layout defaults. Color.parseColor throws IllegalArgumentException on a malformed color
        // string.
        if (tipRankingColor != null) {

            containerView.count.setTextColor(Color.parseColor(tipRankingColor.text_color))
            // Of the eight radii values, the first six are 5dp converted to pixels and the last
            // two are zero, so the final corner pair is left square.
            containerView.count.setBackgroundRadii(
                radii = floatArrayOf(
                    5f.dpToPx(),
                    5f.dpToPx(),
                    5f.dpToPx(),
                    5f.dpToPx(),
                    5f.dpToPx(),
                    5f.dpToPx(),
                    0f,
                    0f
                ),
                color = Color.parseColor(tipRankingColor.bg_color)
            )
        } else {
            containerView.count.setTextColor(defaultCountTextColors)
            containerView.count.background = defaultCountBackground
        }

        // The avatar URL gets a size suffix built from the avatar view, and the placeholder shows
        // while the image loads.
        GlideLoader.getRequestBuilder(containerView.context)
            .load(data.tipper.avatar.url + CoterieTextUtils.instance.buildOssSizeSuffix(containerView.avatar))
            .placeholder(R.drawable.svg_select_user_head_img_default_img)
            .transform(e())
            .into(containerView.avatar)

        // The count becomes INVISIBLE rather than GONE, so it keeps its space in the cell while
        // the more icon shows. Both branches set both views because a recycled holder may hold
        // either state.
        if (data.more) {
            containerView.count.visibility = View.INVISIBLE
            containerView.more.visibility = View.VISIBLE
            containerView.more.setImageResource(R.drawable.svg_bottom_tips_item_more)
        } else {
            containerView.more.visibility = View.GONE
            containerView.count.visibility = View.VISIBLE
        }
    }

}
