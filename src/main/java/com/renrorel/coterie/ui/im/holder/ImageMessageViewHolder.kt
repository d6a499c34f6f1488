/*
 * Binds an incoming image message into one chat list row: it sizes and loads the picture, shows
 * the sender's avatar, badge and nickname, and wires the selection, read-count and profile
 * actions. State is shared through the activity-scoped ImChatViewModel, whose selected message ids
 * and coterie state drive the checkbox and the read-count label. A bind with a non-empty payload
 * list only patches the read count or the checkbox and then returns; a full bind rebuilds every
 * view. The picture is resized and reloaded only when its source path differs from the one tagged
 * on the image view.
 */
package com.renrorel.coterie.ui.im.holder

import android.graphics.drawable.StateListDrawable
import android.net.Uri
import android.text.SpannableStringBuilder
import android.view.View
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.AppCompatCheckBox
import androidx.appcompat.widget.AppCompatImageView
import androidx.emoji.widget.EmojiAppCompatTextView
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.ViewModelProviders
import com.bumptech.glide.load.resource.bitmap.CenterCrop as g
import com.renrorel.coterie.MyApp
import com.renrorel.coterie.R
import com.renrorel.coterie.ViewIds
import com.renrorel.coterie.extension.dpToPx as dp2px
import com.renrorel.coterie.extension.drawableOf
import com.renrorel.coterie.extension.stringOf as stringFrom
import com.renrorel.coterie.extension.stringOf
import com.renrorel.coterie.extension.setVisible as visibleIf
import com.renrorel.coterie.im.ImConfig
import com.renrorel.coterie.im.presentation.business.SessionListener
import com.renrorel.coterie.im.presentation.business.TeamSessionManager
import com.renrorel.coterie.im.presentation.model.ChatMember
import com.renrorel.coterie.im.presentation.model.NimTeamExt
import com.renrorel.coterie.im.presentation.model.ViewImageMessage
import com.renrorel.coterie.model.UserRole
import com.renrorel.coterie.network.viewmodel.UserViewModel
import com.renrorel.coterie.ui.im.ImChatActivity
import com.renrorel.coterie.ui.im.ImChatViewModel
import com.renrorel.coterie.utils.LogUtils
import com.renrorel.coterie.utils.ToastUtils
import com.renrorel.coterie.widget.EndImageTextView
import com.renrorel.coterie.widget.InterceptView
import com.renrorel.coterie.widget.glide.GlideLoader
import com.werb.a.e
import com.werb.a.h
import com.werb.library.c_2
import me.zhanghai.android.materialprogressbar.MaterialProgressBar
import java.io.File
import java.util.Locale

class ImageMessageViewHolder(view: View) : c_2<ViewImageMessage>(view) {
    /**
     * Context of the row view; it is cast to AppCompatActivity when the user view model is first
     * needed, so the row must be hosted in one.
     */
    private val ctx = view.context

    /**
     * Scoped to the hosting activity, so every holder in the chat reads and writes the same
     * selection set and coterie state.
     */
    private val chatViewModel: ImChatViewModel =
            ViewModelProviders.of(a().context as AppCompatActivity).get(ImChatViewModel::class.java)

    /**
     * Created lazily, on the first long press of a group avatar.
     */
    private val userViewModel: UserViewModel by lazy {
        ViewModelProvider(ctx as AppCompatActivity).get(UserViewModel::class.java)
    }

    init {
        val drawable = StateListDrawable()

        drawable.addState(intArrayOf(android.R.attr.state_checked), drawableOf(
                ctx,
                R.drawable.ic_svg_photo_source_check))

        // An empty state set matches any state, and a StateListDrawable uses the first entry that
        // matches, so this fallback must be added after the checked entry or the check icon would
        // never show.
        drawable.addState(IntArray(0), drawableOf(
                ctx,
                R.drawable.svg_im_2_topic_unchecked))

        itemView.findViewById<AppCompatCheckBox>(ViewIds.from_image_checkbox).background = drawable

        itemView.findViewById<AppCompatCheckBox>(ViewIds.from_image_checkbox).isEnabled = true
    }

    /**
     * Falls back to an empty set while nothing has been posted, so every message reads as
     * unselected.
     */
    private fun getSelectedMsgIds() = chatViewModel.selectedMsgIds.value
            ?: LinkedHashSet()

    override fun a(data: ViewImageMessage, payloads: List<Any>) {
        // Partial update: an Int carries the read count, a Boolean refreshes the selection state
        if (payloads.isNotEmpty()) {
            // Payloads are handled in order, so a list holding both an Int and a Boolean updates
            // both the label and the checkbox.
            payloads.forEach {
                when (it) {
                    is Int -> {
                        val coterieState = chatViewModel.currentCoterieState.value
                        // Same rule as the full bind: the read count shows only in group sessions,
                        // only for roles other than member, and only once the coterie state is
                        // loaded.
                        if (coterieState != null && data.sessionType == NimTeamExt.TeamType.GROUP.get() && coterieState.role != UserRole.member) {
                            data.readcount = it
                            itemView.findViewById<EmojiAppCompatTextView>(ViewIds.from_image_read_status).text =
                                    itemView.context.getString(R.string.im_read_stat, data.readcount)
                            itemView.findViewById<EmojiAppCompatTextView>(ViewIds.from_image_read_status).visibility = View.VISIBLE
                        }
                    }
                    is Boolean -> {
                        itemView.findViewById<AppCompatCheckBox>(ViewIds.from_image_checkbox).isChecked = getSelectedMsgIds().contains(data.msgId)
                    }
                }
            }
            // Returning here skips the image and avatar reload that a full bind would do.
            return
        }

        // The InterceptView overlay takes the taps, so the checkbox changes only through the
        // listener set below.
        itemView.findViewById<InterceptView>(ViewIds.from_image_check_click).visibleIf(data.checkBoxVisible)
        itemView.findViewById<AppCompatCheckBox>(ViewIds.from_image_checkbox).visibleIf(data.checkBoxVisible)

        itemView.findViewById<AppCompatCheckBox>(ViewIds.from_image_checkbox).isChecked = getSelectedMsgIds().contains(data.msgId)
        itemView.findViewById<InterceptView>(ViewIds.from_image_check_click).setOnClickListener {
            // At most 50 messages can be selected; at the limit only unchecking is allowed
            val pendingCount = chatViewModel.getPendingMessages().size
            // With 49 pending, a tap toggles the box; with exactly 50, it goes through only when
            // the box is checked, so the tap can only uncheck it; above 50, or at 50 while
            // unchecked, the toast is shown. Each accepted tap clicks the checkbox and then calls
            // resendById with the message id.
            if (pendingCount < 50) {
                itemView.findViewById<AppCompatCheckBox>(ViewIds.from_image_checkbox).performClick()
                chatViewModel.resendById(data.msgId)
            } else if (pendingCount == 50 && itemView.findViewById<AppCompatCheckBox>(ViewIds.from_image_checkbox).isChecked) {
                itemView.findViewById<AppCompatCheckBox>(ViewIds.from_image_checkbox).performClick()
                chatViewModel.resendById(data.msgId)
            } else {
                ToastUtils.show(stringOf(R.string.im_2_topic_image_checkbox_limit))
            }
        }

        // A local file path, when present, wins over the remote sources; otherwise GIFs load from
        // url and every other extension loads from thumb.
        val imageUri = if (data.path.isNotEmpty()) {
            Uri.fromFile(File(data.path))
        } else {
            if (data.ext.toLowerCase(Locale.ROOT) == "gif") {
                Uri.parse(data.url)
            } else {
                Uri.parse(data.thumb)
            }
        }

        // A row with no tag yet compares as the empty string, so it differs from any non-empty
        // path and loads.
        val tag = if (itemView.findViewById<AppCompatImageView>(ViewIds.image).getTag(R.id.im_image_url) == null) {
            ""
        } else {
            itemView.findViewById<AppCompatImageView>(ViewIds.image).getTag(R.id.im_image_url) as String
        }
        // A recycled row already tagged with the same path skips resizing and reloading. For
        // parsed remote URIs only the path part is compared.
        if (tag != imageUri.path) {
            var targetHeight: Int
            var targetWidth: Int

            // Scale the image into the bubble, keeping its aspect ratio
            if (ImConfig.maxImageShowWidth.toInt() < (ImConfig.maxImageShowWidth.toInt() * (data.h / data.w.toFloat())).toInt()) {
                targetHeight = ImConfig.maxImageShowWidth.toInt()
                targetWidth = (ImConfig.maxImageShowWidth.toInt() / (data.h / data.w.toFloat())).toInt()
                if (targetWidth < ImConfig.minImageShowWidth) {
                    targetWidth = ImConfig.minImageShowWidth.toInt()
                    targetHeight = ImConfig.maxImageShowWidth.toInt()
                }
            } else {
                targetWidth = ImConfig.maxImageShowWidth.toInt()
                targetHeight = (ImConfig.maxImageShowWidth.toInt() * (data.h / data.w.toFloat())).toInt()
            }
            // Zero-size metadata ends up here. With h = 0 and w > 0 the ratio is 0, so height is
            // 0, and both sides become the max width; with h = w = 0 the ratio is NaN, whose toInt
            // is 0, giving the same result.
            if (targetHeight == 0) {
                targetHeight = ImConfig.maxImageShowWidth.toInt()
                targetWidth = if (data.h == 0L) {
                    ImConfig.maxImageShowWidth.toInt()
                } else {
                    (ImConfig.maxImageShowWidth.toInt() / (data.h / data.w.toFloat())).toInt()
                }
            }
            // Last guard for a zero width left by the branches above: width resets to the max
            // width and height follows the ratio.
            if (targetWidth == 0) {
                targetWidth = ImConfig.maxImageShowWidth.toInt()
                targetHeight = (ImConfig.maxImageShowWidth.toInt() * (data.h / data.w.toFloat())).toInt()
            }
            itemView.findViewById<AppCompatImageView>(ViewIds.image).layoutParams.height = targetHeight
            itemView.findViewById<AppCompatImageView>(ViewIds.image).layoutParams.width = targetWidth
            // The tag records the loaded path so the next bind can compare against it.
            itemView.findViewById<AppCompatImageView>(ViewIds.image).setTag(R.id.im_image_url, imageUri.path)

            GlideLoader.with(itemView.findViewById<AppCompatImageView>(ViewIds.image)).load(imageUri)
                    .transform(g(), h(8f))
                    .placeholder(R.drawable.feed_image_placeholder)
                    .into(itemView.findViewById<AppCompatImageView>(ViewIds.image))
            // The progress bar is hidden only when a new load starts; an unchanged image leaves it
            // as it was.
            itemView.findViewById<MaterialProgressBar>(ViewIds.from_progress_bar).visibility = View.GONE

        }

        // The whole message is stored on the image view under R.id.image, apart from the path tag.
        itemView.findViewById<AppCompatImageView>(ViewIds.image).setTag(R.id.image, data)
        b(itemView.findViewById<AppCompatImageView>(ViewIds.image))

        // Avatar, badge and nickname are set only when the message carries a user; otherwise the
        // row keeps what an earlier bind left.
        data.user?.let {
            GlideLoader.with(itemView.findViewById<AppCompatImageView>(ViewIds.from_image_head_image)).load(it.avatarUrl)
                    .placeholder(R.drawable.svg_select_user_head_img_default_img).transform(e())
                    .into(itemView.findViewById<AppCompatImageView>(ViewIds.from_image_head_image))
            LogUtils.showRoleBadge(it.role, itemView.findViewById<AppCompatImageView>(ViewIds.from_image_badge), 40, it.level, itemView.findViewById<AppCompatImageView>(ViewIds.levelIcon))
            itemView.findViewById<EndImageTextView>(ViewIds.from_image_nickname).setContent(it.hasIcon, SpannableStringBuilder(it.name), dp2px(12f), data.identifier)
        }

        // While the coterie state is still null, the read label keeps its earlier visibility;
        // INVISIBLE keeps the label's space in the layout.
        chatViewModel.currentCoterieState.value?.let {
            if (data.sessionType == NimTeamExt.TeamType.GROUP.get() && it.role != UserRole.member) {
                itemView.findViewById<EmojiAppCompatTextView>(ViewIds.from_image_read_status).text =
                        itemView.context.getString(R.string.im_read_stat, data.readcount)
                itemView.findViewById<EmojiAppCompatTextView>(ViewIds.from_image_read_status).visibility = View.VISIBLE
            } else {
                itemView.findViewById<EmojiAppCompatTextView>(ViewIds.from_image_read_status).visibility = View.INVISIBLE
            }
        }

        itemView.findViewById<AppCompatImageView>(ViewIds.from_image_head_image).setOnClickListener {
            // Two lookups run in turn: first the current user's own membership, then the tapped
            // sender's member record. The profile opens only when both return a member and the
            // user is still in the team. The context is cast to ImChatActivity, so the row must
            // live in that activity.
            TeamSessionManager.instance.fetchSelfMember(data.sessionId, object : SessionListener {
                override fun dispatch(c: ChatMember?) {
                    c?.let {
                        if (c.isInTeam) {
                            TeamSessionManager.instance.fetchMemberModel(data.sessionId, data.userId, object : SessionListener {
                                override fun dispatch(c: ChatMember?) {
                                    c?.let {
                                        (itemView.context as ImChatActivity).openUserProfile(c.accountId)
                                    }
                                }
                            })
                        } else {
                            ToastUtils.show(itemView.context, stringFrom(MyApp.instance, R.string.im_not_in_team))
                        }
                    }
                }
            })
        }

        // The long-press user lookup by account id is registered only in group sessions.
        if (data.sessionType == NimTeamExt.TeamType.GROUP.get()) {
            itemView.findViewById<AppCompatImageView>(ViewIds.from_image_head_image).setOnLongClickListener {
                userViewModel.findUserByAccountId(data.identifier, data.userId)
                true
            }
        }

        // The nickname is hidden in C2C sessions and shown for every other session type.
        if (data.sessionType == NimTeamExt.TeamType.C2C.get()) {
            itemView.findViewById<EndImageTextView>(ViewIds.from_image_nickname).visibility = View.GONE
        } else {
            itemView.findViewById<EndImageTextView>(ViewIds.from_image_nickname).visibility = View.VISIBLE
        }
        c(itemView.findViewById<AppCompatImageView>(ViewIds.image))
    }

}
