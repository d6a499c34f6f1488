/*
 * Binds a text notification row. It tints the card background, then loads the interacting user's
 * avatar or falls back to the default head drawable. The title and body are shown only when their
 * text is non-empty, and whether there is a title decides the body's top margin. The whole row is
 * tagged with the notification before b(containerView) is called.
 */
package com.renrorel.coterie.widget.card

import android.graphics.PorterDuff
import android.graphics.PorterDuffColorFilter
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import androidx.appcompat.widget.AppCompatImageView
import androidx.emoji.widget.EmojiAppCompatTextView
import com.renrorel.coterie.R
import com.renrorel.coterie.ViewIds
import com.renrorel.coterie.model.NewNotify
import com.renrorel.coterie.model.bodyText
import com.renrorel.coterie.model.titleText
import com.renrorel.coterie.utils.CoterieTextUtils
import com.renrorel.coterie.widget.glide.GlideLoader
import com.renrorel.coterie.extension.colorOf as color
import com.renrorel.coterie.extension.dpToPx as dp
import com.renrorel.coterie.extension.setVisible
import com.werb.a.e
import com.werb.library.MoreViewHolder

class NotifyTextHolder constructor(containerView: View) :
    MoreViewHolder<NewNotify>(containerView) {

    override fun bindData(data: NewNotify, payloads: List<Any>) {
        // mutate() gives this view its own drawable state, so the color filter does not spread to
        // other views that share the same background resource.
        containerView.findViewById<LinearLayout>(ViewIds.linearLayout3).background.mutate()
            .setColorFilter(PorterDuffColorFilter(R.color.colorCardBgLevel2.color(), PorterDuff.Mode.SRC_IN))

        val avatar = containerView.findViewById<AppCompatImageView>(ViewIds.avatar)
        val title = containerView.findViewById<EmojiAppCompatTextView>(ViewIds.title)
        val body = containerView.findViewById<EmojiAppCompatTextView>(ViewIds.body)
        val topic = containerView.findViewById<EmojiAppCompatTextView>(ViewIds.topic)

        data.interact?.avatar?.let {
            GlideLoader.load(avatar)
                .load(it + CoterieTextUtils.instance.buildOssSizeSuffix(avatar))
                .placeholder(R.drawable.svg_select_user_head_img_default_img)
                .transform(e())
                .into(avatar)
        } ?: run {
            // Clearing first stops a request from an earlier bind of this recycled holder from
            // later filling the avatar.
            GlideLoader.load(avatar).clear(avatar)
            avatar.setImageResource(R.drawable.svg_select_user_head_img_default_img)
        }
        // topic is hidden on every bind and is never shown in this method. body starts hidden and
        // is shown again below only when bodyText is non-empty.
        body.visibility = View.GONE
        topic.visibility = View.GONE

        // Without a title the body moves up to the top
        if (data.titleText().isEmpty()) {
            title.setVisible(false)
            (body.layoutParams as? ViewGroup.MarginLayoutParams)?.topMargin = 0
        } else {
            // With a title, the body sits 7 dp below it. dp() converts that value to pixels for
            // the current density.
            title.setVisible(true)
            title.text = data.titleText()
            (body.layoutParams as? ViewGroup.MarginLayoutParams)?.topMargin = 7f.dp()
        }

        if (data.bodyText().isEmpty()) {
            body.setVisible(false)
        } else {
            body.setVisible(true)
            body.text = data.bodyText()
        }

        // Storing the notification as the tag makes the bound NewNotify available from
        // containerView itself.
        containerView.tag = data
        b(containerView)
    }
}
