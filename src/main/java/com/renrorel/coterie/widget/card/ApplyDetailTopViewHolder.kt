/*
 * Fills the top card of a join-request detail from an ApplyUserInfo: the creation date, a headline
 * naming the requester and the coterie, the avatar, an optional history link and an optional
 * amount. The headline and avatar come from the request's own user by default. Both switch to the
 * wrapper's second user when the request belongs to the signed-in user and is still pending. Each
 * view is looked up by id on every bind, and each optional view gets its visibility set in both
 * branches, so a later bind never keeps the state of an earlier one.
 */
package com.renrorel.coterie.widget.card

import android.app.Activity
import android.view.View
import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.AppCompatTextView
import androidx.emoji.widget.EmojiAppCompatTextView
import com.renrorel.coterie.MyApp
import com.renrorel.coterie.R
import com.renrorel.coterie.ViewIds
import com.renrorel.coterie.extension.DateUtils
import com.renrorel.coterie.extension.stringOf as getStringRes
import com.renrorel.coterie.model.Apply
import com.renrorel.coterie.store.AccountStore
import com.renrorel.coterie.ui.notify.JoinRequestActivity
import com.renrorel.coterie.utils.CoterieTextUtils
import com.renrorel.coterie.widget.glide.GlideLoader
import com.werb.a.e
import com.werb.library.c_2
import com.werb.library.link.LayoutID

@LayoutID(R.layout.layout_apply_detail_top_item)
class ApplyDetailTopViewHolder(containerView: View) : c_2<ApplyUserInfo>(containerView) {
    override fun a(b: ApplyUserInfo, payloads: List<Any>) {

        val apply = b.apply

        // Declared as var because the branch below may replace it before the image is loaded.
        var avatar = apply.userInfo?.avatar?.url


        containerView.findViewById<EmojiAppCompatTextView>(ViewIds.desc).text = DateUtils.formatDate(apply.createdAt)

        // A missing nickname or coterie name is rendered as the literal text "null" by the string
        // template.
        containerView.findViewById<EmojiAppCompatTextView>(ViewIds.title).text =
                "${apply.userInfo?.nickname} ${MyApp.instance.getStringRes(R.string.request_question)} ${apply.coterie?.name}"

        // Kotlin equality treats two nulls as equal, so a missing user number on both sides also
        // counts as the current user.
        val isCurrentUser = (apply.userInfo?.no == AccountStore.user?.no)

        // The current user's own pending request that got a reply: show the replying user instead
        if (b.userInfo != null && isCurrentUser && apply.state == Apply.State.pending.name) {

            avatar = b.userInfo?.avatar?.url

            containerView.findViewById<EmojiAppCompatTextView>(ViewIds.title).text =
                    "${b.userInfo?.nickname} ${MyApp.instance.getStringRes(R.string.reply_your_apply_request)}"
        }

        // The size suffix is computed from the avatar view itself, and the placeholder shows until
        // the load completes.
        GlideLoader.with(itemView.context)
                .load(avatar + CoterieTextUtils.instance.buildOssSizeSuffix(containerView.findViewById<AppCompatImageView>(ViewIds.avatar)))
                .placeholder(R.drawable.svg_select_user_head_img_default_img)
                .transform(e())
                .into(containerView.findViewById<AppCompatImageView>(ViewIds.avatar))

        // Only an unhandled request with earlier history gets the link, which opens
        // JoinRequestActivity with the coterie identifier, or an empty string when none exists.
        if (apply.hasHistory && !apply.isHandled) {
            containerView.findViewById<AppCompatTextView>(ViewIds.historyInfo).visibility = View.VISIBLE
            containerView.findViewById<AppCompatTextView>(ViewIds.historyInfo).text =
                    String.format(containerView.context.getStringRes(R.string.user_history_apply),
                            apply.userInfo?.nickname)

            containerView.findViewById<AppCompatTextView>(ViewIds.historyInfo).setOnClickListener {
                // The tap does nothing unless the view's context is an Activity.
                if (containerView.context is Activity) {
                    JoinRequestActivity.start(containerView.context as Activity,
                            apply.coterie?.identifier ?: "", apply)
                }
            }
        } else {
            containerView.findViewById<AppCompatTextView>(ViewIds.historyInfo).visibility = View.GONE
        }

        // Blank amounts count as absent, so a value like " " hides the view just as null does.
        if (!apply.amount.isNullOrBlank()) {
            containerView.findViewById<EmojiAppCompatTextView>(ViewIds.amount).visibility = View.VISIBLE
            containerView.findViewById<EmojiAppCompatTextView>(ViewIds.amount).text = apply.amount
        } else {
            containerView.findViewById<EmojiAppCompatTextView>(ViewIds.amount).visibility = View.GONE

        }

    }
}
