/*
 * Binds the welcome card and switches between a logged-in layout and a visitor layout based on
 * data.isLoggedIn. When logged in, it shows the account's nickname and avatar, restores the
 * background captured at construction and anchors create under the name. As a visitor, it hides
 * those views, swaps in the visitor background and centres create vertically over bg. Tapping the
 * search area launches SearchActivity from the hosting activity.
 */
package com.renrorel.coterie.widget.card

import android.view.View
import android.widget.RelativeLayout
import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.AppCompatTextView
import androidx.constraintlayout.widget.ConstraintLayout
import com.renrorel.coterie.R
import com.renrorel.coterie.ViewIds
import com.renrorel.coterie.model.CoterieItem
import com.renrorel.coterie.store.AccountStore
import com.renrorel.coterie.ui.home.search.SearchActivity
import com.renrorel.coterie.widget.glide.GlideLoader
import com.renrorel.coterie.extension.dpToPx as dp
import com.renrorel.coterie.extension.findActivity as scanForActivity
import com.renrorel.coterie.extension.setVisible
import com.werb.a.e
import com.werb.library.MoreViewHolder
import com.werb.library.link.LayoutID

@LayoutID(R.layout.layout_coterie_none_welcome)
class WelcomeCardHolder constructor(containerView: View) :
    MoreViewHolder<CoterieItem>(containerView) {

    /**
     * Captured once when the holder is built, so the layout's original background can be restored
     * after a visitor bind has replaced it on this recycled view.
     */
    private val defaultBg = containerView.findViewById<AppCompatImageView>(ViewIds.bg).drawable

    override fun bindData(data: CoterieItem, payloads: List<Any>) {
        val avatar = containerView.findViewById<AppCompatImageView>(ViewIds.avatar)
        val name = containerView.findViewById<AppCompatTextView>(ViewIds.name)
        val create = containerView.findViewById<AppCompatTextView>(ViewIds.create)

        // 对访客模式的处理
        avatar.setVisible(data.isLoggedIn)
        name.setVisible(data.isLoggedIn)
        if (data.isLoggedIn) {
            // A null user or a null nickname yields an empty name rather than the text "null".
            name.text = AccountStore.user?.nickname.orEmpty()
            GlideLoader.load(avatar)
                .load(AccountStore.user?.avatar?.url.orEmpty())
                .placeholder(R.drawable.svg_select_user_head_img_default_img)
                .transform(e())
                .into(avatar)
            containerView.findViewById<AppCompatImageView>(ViewIds.bg).setImageDrawable(defaultBg)

            // Both branches set all five constraint fields, because a recycled holder may still
            // carry the other branch's values. -1 is ConstraintLayout's UNSET value and clears a
            // constraint.
            val params = create.layoutParams as ConstraintLayout.LayoutParams
            params.topToBottom = R.id.name
            params.topToTop = -1
            params.bottomToBottom = -1
            params.topMargin = 25f.dp()
            params.bottomMargin = 0

        } else {
            val params = create.layoutParams as ConstraintLayout.LayoutParams
            params.topToBottom = -1
            // Tying both top and bottom to bg centres create vertically on the background, and the
            // 12 dp bottom margin lifts it slightly.
            params.topToTop = R.id.bg
            params.bottomToBottom = R.id.bg
            params.topMargin = 0
            params.bottomMargin = 12f.dp()
            containerView.findViewById<AppCompatImageView>(ViewIds.bg).setImageResource(R.drawable.visitor_welcome_card_bg)
        }

        containerView.findViewById<RelativeLayout>(ViewIds.searchLayout).setOnClickListener {
            // If no activity can be found from the context, the click does nothing.
            containerView.context.scanForActivity()?.let { activity ->
                SearchActivity.launch(activity)
            }
        }

        b(create)
    }
}
