/*
 * Binds one ChatInfoVo group-chat entry into the explore card layout named by the LayoutID
 * annotation. The override a fills the views in this order: the rounded card background, the
 * description, a private or VIP badge chosen by type, the join button's label and style chosen by
 * joinStatus, the title with name and member count, and the avatar. The join button carries the
 * bound ChatInfoVo in its tag and is handed to b as the last step.
 */
package com.renrorel.coterie.widget.card

import android.graphics.drawable.Drawable
import android.graphics.drawable.LayerDrawable
import android.text.SpannableString
import android.text.Spanned
import android.view.View

import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.AppCompatTextView

import com.renrorel.coterie.R
import com.renrorel.coterie.ViewIds
import com.renrorel.coterie.extension.dpToPx as dp
import com.renrorel.coterie.extension.dpToPxFloat as dpFloat
import com.renrorel.coterie.extension.colorOf as getColor
import com.renrorel.coterie.extension.drawableOf as getDrawable
import com.renrorel.coterie.extension.stringOf as getString
import com.renrorel.coterie.extension.roundedDrawable as roundRectDrawable
import com.renrorel.coterie.extension.roundedDrawable as roundRectStrokeDrawable
import com.renrorel.coterie.ui.im.event.ChatInfoVo
import com.renrorel.coterie.utils.CoterieTextUtils
import com.renrorel.coterie.widget.ClickTextView
import com.renrorel.coterie.widget.OffsetImageSpan
import com.renrorel.coterie.widget.glide.GlideApp
import com.werb.library.c_2

@com.werb.library.link.LayoutID(R.layout.layout_explore_chat_holder)
class ExploreChatHolder(containerView: View) : c_2<ChatInfoVo>(containerView) {
    private val context = containerView.context

    override fun a(data: ChatInfoVo, payloads: List<Any>) {
        // The card background is rebuilt on every bind with a CORNER_RADIUS of 10dp turned into
        // pixels by dpFloat, so at 3x density the corners are 30px, filled with colorCardBgLevel1.
        containerView.findViewById<View>(ViewIds.bg).background =
            context.roundRectDrawable(CORNER_RADIUS.dpFloat(), getColor(R.color.colorCardBgLevel1))

        containerView.findViewById<AppCompatTextView>(ViewIds.desc).text = data.desc

        // Type 1 shows the private badge and type 2 the VIP badge. Any other value sets the badge
        // to GONE, so a recycled card never keeps the badge of a previous item.
        if (data.type == 1) {
            containerView.findViewById<AppCompatImageView>(ViewIds.priva).visibility = View.VISIBLE
            containerView.findViewById<AppCompatImageView>(ViewIds.priva)
                .background = getDrawable(context, R.drawable.svg_chat_type_private)
        } else if (data.type == 2) {
            containerView.findViewById<AppCompatImageView>(ViewIds.priva)
                .visibility = View.VISIBLE
            containerView.findViewById<AppCompatImageView>(ViewIds.priva)
                .background = getDrawable(context, R.drawable.svg_chat_type_vip)
        } else {
            containerView.findViewById<AppCompatImageView>(ViewIds.priva).visibility = View.GONE
        }

        // joinStatus picks the button label: 0 enter, 1 already full, 2 apply, 3 join with.
        // Statuses 0, 2 and 3 share the accent outline and accent text. Only status 1 uses a
        // filled background in the card colour with assist-colour text.
        when (data.joinStatus) {
            0 -> {
                containerView.findViewById<AppCompatTextView>(ViewIds.join).text = getString(R.string.enter)
                // roundRectStrokeDrawable is the same roundedDrawable extension imported under a
                // second name. This call passes the extra 1f.dp() value and the accent colour
                // alongside the 100dp radius, unlike the two-argument fill used for status 1 and
                // the card.
                containerView.findViewById<AppCompatTextView>(ViewIds.join).background =
                    context.roundRectStrokeDrawable(100f.dpFloat(), 1f.dp(),
                        getColor(R.color.colorAccent))
                containerView.findViewById<AppCompatTextView>(ViewIds.join)
                    .setTextColor(getColor(R.color.colorAccent))
            }
            1 -> {
                containerView.findViewById<AppCompatTextView>(ViewIds.join).text =
                    getString(R.string.already_full)
                containerView.findViewById<AppCompatTextView>(ViewIds.join)
                    .setTextColor(getColor(R.color.colorAssistText))
                containerView.findViewById<AppCompatTextView>(ViewIds.join).background =
                    context.roundRectDrawable(100f.dpFloat(),
                        getColor(R.color.colorCardBgLevel1))
            }
            2 -> {
                containerView.findViewById<AppCompatTextView>(ViewIds.join).text = getString(R.string.apply)
                containerView.findViewById<AppCompatTextView>(ViewIds.join).background =
                    context.roundRectStrokeDrawable(100f.dpFloat(), 1f.dp(),
                        getColor(R.color.colorAccent))
                containerView.findViewById<AppCompatTextView>(ViewIds.join)
                    .setTextColor(getColor(R.color.colorAccent))
            }
            3 -> {
                containerView.findViewById<AppCompatTextView>(ViewIds.join).background =
                    context.roundRectStrokeDrawable(100f.dpFloat(), 1f.dp(),
                        getColor(R.color.colorAccent))
                containerView.findViewById<AppCompatTextView>(ViewIds.join)
                    .setTextColor(getColor(R.color.colorAccent))
                containerView.findViewById<AppCompatTextView>(ViewIds.join).text =
                    getString(R.string.join_with)
            }
        }

        // The bound item is kept on the join button's tag, so code holding only that view can tell
        // which chat it belongs to.
        containerView.findViewById<AppCompatTextView>(ViewIds.join).tag = data

        if (data.joinConditions.isNotEmpty()) {
            // Lock icon appended to the title as an image span on a trailing space
            val drawable = getDrawable(context, R.drawable.svg_open_lock)
            // Intrinsic bounds are set on the icon before it is wrapped. The wrapper's own bounds,
            // set below, then decide the size the span measures and draws.
            drawable.setBounds(0, 0, drawable.intrinsicWidth, drawable.intrinsicHeight)
            // A one-layer LayerDrawable lets a 6dp left inset act as the gap between the count
            // text and the icon. With 18x16dp bounds, the icon layer fills the remaining 12x16dp.
            // At 3x density that is an 18px inset inside a 54x48px box.
            val d = LayerDrawable(arrayOf<Drawable>(drawable))
            val inset = 6f.dp()
            d.setLayerInset(0, inset, 0, 0, 0)
            d.setBounds(0, 0, 18f.dp(), 16f.dp())
            val span = OffsetImageSpan(d, 17)
            val count = getString(R.string.group_chat_name_count)
                .format(data.name, data.memberCount)
            // The trailing space gives the span one character to replace. The span covers only the
            // last index (length-1 to length), so the formatted name and count stay as plain text.
            val text = SpannableString("$count ")
            text.setSpan(span, text.length - 1, text.length, Spanned.SPAN_INCLUSIVE_EXCLUSIVE)
            containerView.findViewById<ClickTextView>(ViewIds.title).text = text
        } else {
            // Without join conditions, the same formatted string is set as plain text with no lock
            // icon. This also replaces any spanned title left from a previous bind.
            containerView.findViewById<ClickTextView>(ViewIds.title).text =
                getString(R.string.group_chat_name_count).format(data.name, data.memberCount)
        }

        // The avatar URL is the raw avatar string plus a suffix that
        // CoterieTextUtils.buildOssSizeSuffix computes from the avatar view itself. The request is
        // transformed with com.werb.a.e() before it is loaded into that same view.
        GlideApp.with(context)
            .load(data.avatar + CoterieTextUtils.buildOssSizeSuffix(containerView.findViewById<AppCompatImageView>(
                ViewIds.avatar)))
            .transform(com.werb.a.e())
            .into(
                containerView.findViewById<AppCompatImageView>(ViewIds.avatar))


        // b receives the join button, the same view that carries the item in its tag, only after
        // its text, style and tag are all set.
        b(containerView.findViewById<AppCompatTextView>(ViewIds.join))
    }

    companion object {
        /**
         * Card corner radius in dp, converted to pixels with dpFloat on each bind.
         */
        private const val CORNER_RADIUS = 10f
    }

}
