/*
 * Fills one row of a tip list from a Tip: the rank, name and formatted total go into their text
 * views, and the avatar is loaded with a circle crop and a default head image as placeholder. The
 * row is then made clickable, with the Tip left on its tag.
 */
package com.renrorel.coterie.ui.home.coterie.detail

import android.view.View
import android.widget.TextView
import androidx.appcompat.widget.AppCompatImageView
import com.bumptech.glide.request.RequestOptions
import com.renrorel.coterie.R
import com.renrorel.coterie.model.Tip
import com.renrorel.coterie.ui.home.config.vo.TipRankingHelper
import com.renrorel.coterie.widget.glide.GlideLoader
import com.werb.library.MoreViewHolder
import com.werb.library.link.LayoutID

/** A row of the tips list: the tipper's rank, avatar and name, and the amount; a tap opens the tipper. */
@LayoutID(R.layout.item_tip_user)
class TipViewHolder(containerView: View) : MoreViewHolder<Tip>(containerView) {

    override fun bindData(data: Tip, payloads: List<Any>) {
        // The rank is the tipper's index as plain digits, so an index of 3 shows "3".
        containerView.findViewById<TextView>(R.id.tipRank).text = data.tipper.index.toString()
        containerView.findViewById<TextView>(R.id.tipName).text = data.tipper.nickname
        containerView.findViewById<TextView>(R.id.tipOutcome).text = TipRankingHelper.formatTipTotal(data.outcome)
        val avatar = containerView.findViewById<AppCompatImageView>(R.id.tipAvatar)
        GlideLoader.with(avatar).load(data.tipper.avatar.url)
            .apply(RequestOptions.circleCropTransform())
            .placeholder(R.drawable.svg_select_user_head_img_default_img)
            .into(avatar)
        // The tag is set on every bind, so a reused row carries the tip it shows now and not an
        // earlier one.
        containerView.tag = data
        addOnClickListener(containerView)
    }
}
