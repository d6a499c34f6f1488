/*
 * Binds a ChatAssistantItem into a card showing a request to join a group chat: the applicant's
 * avatar and name, the chat name, an optional verification message and a status button. The
 * button's text, colour and background are picked from apply_status. Tapping the button asks the
 * activity-scoped HomeViewModel to set the request's status to 1 through applyGroupChat. Tapping
 * anywhere else on the row opens the detail destination, but only for assistant_type 0. Every view
 * is looked up again on each bind, and the listeners are set again each time.
 */
package com.renrorel.coterie.ui.notify

import android.graphics.drawable.Drawable
import android.graphics.drawable.LayerDrawable
import android.os.Bundle
import android.view.View
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.AppCompatTextView
import androidx.lifecycle.ViewModelProviders
import androidx.navigation.findNavController
import com.bumptech.glide.request.RequestOptions
import com.renrorel.coterie.CoterieViewModel as HomeViewModel
import com.renrorel.coterie.R
import com.renrorel.coterie.ViewIds
import com.renrorel.coterie.extension.*
import com.renrorel.coterie.extension.roundedDrawable as gradientDrawable
import com.renrorel.coterie.extension.dpToPx as dp
import com.renrorel.coterie.extension.colorOf as color
import com.renrorel.coterie.extension.stringOf as string
import com.renrorel.coterie.ui.home.coterie.notices.ChatAssistantItem
import com.renrorel.coterie.utils.LogUtils
import com.renrorel.coterie.widget.glide.GlideLoader
import com.werb.library.c_2

class ChatAssistantViewHolder(itemView: View) : c_2<ChatAssistantItem>(itemView) {

    private val ctx = itemView.context

    /**
     * payloads is ignored, so every call is a full rebind. Both click listeners are set again on
     * each call and replace the previous ones, so a recycled view never acts on the item it showed
     * before.
     */
    override fun a(data: ChatAssistantItem, payloads: List<Any>) {
        itemView.findViewById<View>(ViewIds.Id.itemBg).apply {
            background = gradientDrawable(
                ctx, dp(8f), 1, color(
                    R.color.colorLineBg
                ), color(R.color.colorCardBgLevel1)
            )
        }
        itemView.findViewById<AppCompatImageView>(ViewIds.Id.ivApplyUserAvatar).apply {
            // The default avatar drawable is used both while the image loads and when loading
            // fails, including when avatar_url cannot be loaded.
            GlideLoader.with(this)
                .applyDefaultRequestOptions(
                    RequestOptions()
                        .placeholder(R.drawable.svg_select_user_head_img_default_img)
                        .error(R.drawable.svg_select_user_head_img_default_img)
                )
                .load(data.avatar_url)
                .into(this)

        }
        itemView.findViewById<AppCompatImageView>(ViewIds.Id.ivApplyUserLevel).apply {
            GlideLoader.with(this).load(LogUtils.levelIcon(1)).into(this)
        }
        itemView.findViewById<AppCompatTextView>(ViewIds.Id.tvApplyUserName).apply {
            text = data.nickname
        }
        itemView.findViewById<AppCompatTextView>(ViewIds.Id.tvApplyInfo).apply {
            // The join_apply string must contain a format placeholder, which is filled with
            // chat_name.
            text = String.format(string(R.string.join_apply), data.chat_name)
        }
        //申请信息
        if (data.info?.isNotEmpty() == true) {
            // The message is shown only when info is non-null and non-empty.
            itemView.findViewById<AppCompatTextView>(ViewIds.Id.tvApplyDesc).apply {
                background = gradientDrawable(
                    ctx, dp(ctx, 3f), 0, color(
                        ctx, R.color.colorCardBgLevel2
                    ), color(ctx, R.color.colorCardBgLevel2)
                )
                text = String.format(string(R.string.verification_message), data.info)
                setVisible(true)
            }
        } else {
            // The view is hidden explicitly so that a recycled row does not keep showing a
            // previous item's message.
            itemView.findViewById<AppCompatTextView>(ViewIds.Id.tvApplyDesc).apply { setVisible(false) }
        }
        itemView.findViewById<AppCompatTextView>(ViewIds.Id.tvAgreeApply).apply {
            // There is no else branch. Any other status value leaves the text, colour and
            // background that this view had from its previous bind.
            when (data.apply_status) {
                0 -> {
                    this.text = string(R.string.join_space_apply)
                    this.setTextColor(color(R.color.color_FFFFFF))
                    // Two rounded layers are stacked: the green one first, then a black_alpha_7
                    // layer drawn over it.
                    this.background = LayerDrawable(
                        arrayOf<Drawable>(
                            gradientDrawable(ctx, dp(3f), color(R.color.color_00C48E)),
                            gradientDrawable(
                                ctx,
                                dp(3f),
                                0,
                                color(R.color.black_alpha_7),
                                0
                            )
                        )
                    )
                }
                1 -> {
                    this.text = string(R.string.join_space_approved)
                    this.setTextColor(color(R.color.color_C3C3C3))
                    this.background =
                        gradientDrawable(ctx, dp(3f), 0, color(R.color.color_F5F5F5), color(R.color.color_F5F5F5))
                }
                2 -> {
                    this.text = string(R.string.join_space_ignored)
                    this.setTextColor(color(R.color.color_F4CA83))
                    this.background =
                        gradientDrawable(ctx, dp(3f), 0, color(R.color.color_F5F5F5), color(R.color.color_F5F5F5))
                }
            }
        }
        itemView.findViewById<AppCompatTextView>(ViewIds.Id.tvAgreeApply).apply {
            setOnClickListener {
                // This requires the item view's context to be an AppCompatActivity, or the cast
                // throws. Because of this, ViewModelProviders returns the instance scoped to that
                // activity, which is shared with its other screens.
                with(itemView.context as AppCompatActivity) {
                    val viewModel = ViewModelProviders.of(this).get(HomeViewModel::class.java)
                    // Nothing is sent when coterieLiveData has no value or no identifier. A
                    // request that is already at status 1 is skipped, so both status 0 and status
                    // 2 can be changed to 1.
                    viewModel.coterieLiveData.value?.identifier?.let { identifier ->
                        if (data.apply_status != 1) {
                            viewModel.applyGroupChat(identifier, data.id, 1)
                        }
                    }
                }
            }
        }
        itemView.setOnClickListener(ChatAssistantClickListener(data))
    }

    internal class ChatAssistantClickListener(private val item: ChatAssistantItem) :
        View.OnClickListener {
        override fun onClick(view: View) {
            // Rows of any other assistant_type do nothing when tapped.
            if (item.assistant_type == 0) {
                val bundle = Bundle().apply {
                    // putSerializable requires ChatAssistantItem to be Serializable. The bundle is
                    // passed through ApplyGroupChatFragmentArgs before navigating to
                    // applyChatDetail.
                    putSerializable("chatAssistantItem", item)
                }
                view.findNavController().navigate(
                    R.id.applyChatDetail, ApplyGroupChatFragmentArgs.fromBundle(bundle).toBundle()
                )
            }
        }
    }
}
