/*
 * Renders one UserInfo member row: a nickname with the injected keyword highlighted unless the
 * member is VIP, an avatar loaded through GlideLoader, a selection indicator and a role badge. A
 * call with no payloads sets the selection from userSelect and canRemove and picks the badge from
 * role. A call whose first payload is a Boolean only redraws the selection. The keyword field is
 * shared by the name highlight and by updateSelectState, which uses it to look up the theme color
 * in CoterieStore.
 */
package com.renrorel.coterie.widget.card

import android.graphics.Color
import android.graphics.PorterDuff
import android.text.SpannableStringBuilder
import android.view.View
import android.widget.FrameLayout
import android.widget.RelativeLayout
import androidx.appcompat.widget.AppCompatImageView
import com.renrorel.coterie.CoterieStore
import com.renrorel.coterie.R
import com.renrorel.coterie.ViewIds
import com.renrorel.coterie.extension.drawableOf as compatDrawable
import com.renrorel.coterie.extension.dpToPx as dpToPxGlobal
import com.renrorel.coterie.model.UserRole
import com.renrorel.coterie.ui.login.UserInfo
import com.renrorel.coterie.utils.CoterieTextUtils
import com.renrorel.coterie.widget.EndImageTextView
import com.renrorel.coterie.widget.glide.GlideLoader
import com.werb.a.e
import com.werb.library.inject.Inject
import com.werb.library.c_2

class MemberViewHolder(containerView: View) : c_2<UserInfo>(containerView) {

    private val context = containerView.context

    /**
     * Filled by injection under the key identifier; serves both as the highlight keyword and as
     * the CoterieStore lookup key.
     */
    @field:Inject("identifier")
    private var keyword: String = ""

    override fun a(data: UserInfo, payloads: List<Any>) {

        // VIP names are wrapped unchanged, so highlightKeyword runs only for non-VIP members,
        // using keyWard and the injected keyword.
        val name = if (data.is_vip) SpannableStringBuilder(data.nickname) else
            CoterieTextUtils.instance.highlightKeyword(keyword, data.keyWard, data.nickname)

        itemView.findViewById<EndImageTextView>(ViewIds.name).setContent(data.is_vip, name,
            dpToPxGlobal(12F), keyword)

        val builder = GlideLoader.with(itemView.findViewById<AppCompatImageView>(ViewIds.avatar))
            .load(data.avatar?.url + CoterieTextUtils.instance
                .buildOssSizeSuffix(itemView.findViewById(ViewIds.avatar)))
            .placeholder(R.drawable.svg_select_user_head_img_default_img)
            .transform(e())

        builder.into(itemView.findViewById<AppCompatImageView>(ViewIds.avatar))

        // A Boolean payload only refreshes the selection state.
        if (payloads.isNotEmpty()) {
            // Only the first payload is checked. A non-Boolean payload leaves the selection and
            // badge as they were, though the name and avatar above are still rebound.
            val any = payloads.get(0)
            if (any is Boolean) {
                // canRemove is forced to true here, so a selected member gets the full-color
                // svg_select_select tint regardless of data.canRemove.
                updateSelectState(any, true)
            }
        } else {
            updateSelectState(data.userSelect, data.canRemove)

            // admin and co_admin show the badge with their own icon; any other role hides it.
            when (data.role) {
                UserRole.admin -> {
                    itemView.findViewById<AppCompatImageView>(ViewIds.badge).setVisibility(View.VISIBLE)
                    itemView.findViewById<AppCompatImageView>(ViewIds.badge).setVisibility(View.VISIBLE)
                    val drawable = context.compatDrawable(R.drawable.svg_admin)
                    itemView.findViewById<AppCompatImageView>(ViewIds.badge).setBackground(drawable)
                }
                UserRole.co_admin -> {
                    itemView.findViewById<AppCompatImageView>(ViewIds.badge).setVisibility(View.VISIBLE)
                    itemView.findViewById<AppCompatImageView>(ViewIds.badge).setVisibility(View.VISIBLE)
                    val drawable = context.compatDrawable(R.drawable.svg_co_admin)
                    itemView.findViewById<AppCompatImageView>(ViewIds.badge).setBackground(drawable)
                }
                else -> {
                    itemView.findViewById<AppCompatImageView>(ViewIds.badge).setVisibility(View.GONE)
                }
            }
        }


        // All three views carry the bound UserInfo as their tag in both branches below.
        itemView.findViewById<RelativeLayout>(ViewIds.selectParent).tag = data
        a().tag = data
        itemView.findViewById<EndImageTextView>(ViewIds.name).tag = data
        if (data.canRemove) {
            b(itemView.findViewById<RelativeLayout>(ViewIds.selectParent))
            b(a())
            b(itemView.findViewById<EndImageTextView>(ViewIds.name))
        } else {
            // Without canRemove the three views lose their click listeners.
            itemView.findViewById<RelativeLayout>(ViewIds.selectParent).setOnClickListener(null)
            a().setOnClickListener(null)
            itemView.findViewById<EndImageTextView>(ViewIds.name).setOnClickListener(null)
        }
    }


    /**
     * A selected row gets svg_select_select tinted with the theme color, or svg_select_select_two
     * when it is not removable, tinted with that color at alpha 102 of 255. For theme color
     * 0xFF3366CC the tint is 0x663366CC. With no coterie or no theme color, svg_select_select is
     * shown untinted.
     */
    private fun updateSelectState(select: Boolean, canRemove: Boolean) {
        if (select) {
            var background = context.compatDrawable(R.drawable.svg_select_select)

            val color = CoterieStore.getCoterie(keyword)?.space?.theme_color?.color()

            color?.let {
                if (canRemove) {
                    background.setColorFilter(color, PorterDuff.Mode.SRC_IN)
                } else {
                    background = context.compatDrawable(R.drawable.svg_select_select_two)
                    background.setColorFilter(Color.argb(102, Color.red(color),
                        Color.green(color), Color.blue(color)), PorterDuff.Mode.SRC_IN)
                }
            }
            itemView.findViewById<FrameLayout>(ViewIds.selectLayout).setBackground(background)
        } else {
            val drawable = context.compatDrawable(R.drawable.svg_select_default)
            itemView.findViewById<FrameLayout>(ViewIds.selectLayout).setBackground(drawable)
        }
    }
}
