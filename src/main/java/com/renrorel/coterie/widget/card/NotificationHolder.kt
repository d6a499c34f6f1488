/*
 * Binds notification conversation rows. A full bind sets the avatar, level icon, click target,
 * title, time, body and unread badge according to the producer type. A bind with payloads
 * refreshes only the unread badge. Only conversations whose type equals the NOTIFICATION name get
 * a full bind. Clicks open, by producer type, the notify screen, the join request list, the apply
 * chat list, or the IM graph, and the IM case also posts a read event for explore chat.
 */
package com.renrorel.coterie.widget.card

import android.os.Bundle
import android.view.View

import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.app.AppCompatActivity
import androidx.emoji.widget.EmojiAppCompatTextView
import androidx.lifecycle.ViewModelProviders
import androidx.navigation.findNavController

import com.renrorel.coterie.R
import com.renrorel.coterie.ViewIds
import com.renrorel.coterie.CoterieViewModel as HomeViewModel
import com.renrorel.coterie.extension.formatCount
import com.renrorel.coterie.extension.formatTime
import com.renrorel.coterie.extension.drawableOf as getDrawableRes
import com.renrorel.coterie.extension.setVisible
import com.renrorel.coterie.im.presentation.dispatch.ReadNotificationParams
import com.renrorel.coterie.im.presentation.event.NewNoticeType
import com.renrorel.coterie.ui.home.coterie.notices.AMNotification
import com.renrorel.coterie.ui.home.coterie.notices.NotificationConversation
import com.renrorel.coterie.ui.home.coterie.notices.NotificationConversationType
import com.renrorel.coterie.ui.im.viewmodel.repository.ChatListEvent
import com.renrorel.coterie.ui.im.viewmodel.repository.ImNotificationRepository
import com.renrorel.coterie.widget.glide.GlideLoader
import com.werb.a.e
import com.werb.library.c_2

class NotificationHolder(containerView: View) :
    c_2<NotificationConversation>(containerView) {

    /**
     * A non-empty payload list means a partial update: each Int payload rebinds only the unread
     * badge, and payloads of other types are ignored.
     */
    override fun a(notificationConversation: NotificationConversation, payloads: List<Any>) {
        if (payloads.isNotEmpty()) {
            payloads.forEach {
                when (it) {
                    is Int -> { notificationConversation.amnotification?.let { this.bindUnreadCount(it) } }
                }
            }
        } else {
            // The type string is compared with the enum constant's name, so any other type value
            // binds nothing.
            when (notificationConversation.type) {
                NotificationConversationType.NOTIFICATION.name -> {
                    notificationConversation.amnotification?.let { bindNotification(it) }
                }
            }
        }
    }

    /**
     * avatar starts as a drawable resource id and may be replaced by the notification's own
     * non-empty avatar value, hence the Any type.
     */
    private fun bindNotification(notification: AMNotification) {
        // 用户默认头像
        var avatar: Any = R.drawable.svg_select_user_head_img_default_img
        when (notification.producerType) {
            // Team and helper producers show levelIcon with the shared badge drawable, while
            // join_apply, chat_helper, find_chats and notification_helper hide it.
            NewNoticeType.uvw_team.name -> {
                // 团队消息头像
                avatar = R.mipmap.icon_new
                a().findViewById<AppCompatImageView>(ViewIds.levelIcon)
                        .background = getDrawableRes(a().context, R.drawable.svg_notication_uvw_or_helper)
                a().findViewById<AppCompatImageView>(ViewIds.levelIcon).setVisible(true)
                // Team notifications open the notify screen with an empty title, while helper
                // notifications pass their own title.
                a().setOnClickListener(
                        NotifyEmptyTitleClickListener(
                                notification
                        )
                )
            }
            NewNoticeType.uvw_helper.name -> {
                // 助手消息头像
                avatar = R.drawable.ic_helper_notification_avatar
                a().findViewById<AppCompatImageView>(ViewIds.levelIcon)
                        .background = getDrawableRes(a().context, R.drawable.svg_notication_uvw_or_helper)
                a().findViewById<AppCompatImageView>(ViewIds.levelIcon).setVisible(true)
                a().setOnClickListener(
                        NotifyTitleClickListener(
                                notification
                        )
                )
            }
            NewNoticeType.join_apply.name -> {
                a().findViewById<AppCompatImageView>(ViewIds.levelIcon).setVisible(false)
                avatar = R.drawable.svg_join_apply
                bindJoinApply(notification)
            }
            NewNoticeType.chat_helper.name -> {
                a().findViewById<AppCompatImageView>(ViewIds.levelIcon).setVisible(false)
                avatar = R.drawable.svg_chat_assistant
                a().setOnClickListener(ApplyChatClickListener)
            }
            NewNoticeType.find_chats.name -> {
                a().findViewById<AppCompatImageView>(ViewIds.levelIcon).setVisible(false)
                avatar = R.drawable.svg_explore_chat
                bindExploreChat(notification)
            }
            NewNoticeType.notification_helper.name -> {
                a().findViewById<AppCompatImageView>(ViewIds.levelIcon).setVisible(false)
                avatar = R.drawable.svg_notification_helper
                a().setOnClickListener(NotifyHelperClickListener(notification))
            }
            else -> {
            }
        }
        // 设置头像
        notification.avatar?.takeIf {
            // A non-empty avatar from the notification overrides the type default, so a team
            // notice with an avatar value loads that value instead of icon_new.
            it.isNotEmpty()
        }?.apply {
            avatar = this
        }
        // The placeholder shows the default user head while Glide loads the image.
        GlideLoader
            .with(a().context)
            .load(avatar)
            .transform(e())
            .placeholder(R.drawable.svg_select_user_head_img_default_img)
            .into(a().findViewById<AppCompatImageView>(ViewIds.avatar))
        // 设置标题
        a().findViewById<EmojiAppCompatTextView>(ViewIds.name).text = notification.title
        // 设置时间
        if (notification.createTime > 0) {
            a().findViewById<EmojiAppCompatTextView>(ViewIds.time).text =
                notification.createTime.formatTime()
            a().findViewById<EmojiAppCompatTextView>(ViewIds.time).visibility =
                View.VISIBLE
        } else {
            // A createTime of zero or below uses INVISIBLE, which unlike GONE keeps the time
            // view's space in the layout.
            a().findViewById<EmojiAppCompatTextView>(ViewIds.time).visibility =
                View.INVISIBLE
        }
        // 设置身体
        a().findViewById<EmojiAppCompatTextView>(ViewIds.body).text =
            notification.content
        // 设置未读数
        bindUnreadCount(notification)
    }

    /**
     * unReadShowType selects the badge: 1 shows the numeric count, 2 shows the dot, and any other
     * value shows neither. Both badges also need an unReadCount above zero, so an unReadShowType
     * of 1 with a count of 0 hides everything. The count text is set even while its view is
     * hidden.
     */
    private fun bindUnreadCount(notification: AMNotification) {
        a().findViewById<EmojiAppCompatTextView>(ViewIds.count)
            .setVisible(notification.unReadShowType == 1 && notification.unReadCount > 0)
        a().findViewById<EmojiAppCompatTextView>(ViewIds.count).text =
            notification.unReadCount.formatCount()
        a().findViewById<AppCompatImageView>(ViewIds.count_dot)
            .setVisible(notification.unReadShowType == 2 && notification.unReadCount > 0)
    }

    /**
     * Join request rows open the join request list through the shared listener object.
     */
    private fun bindJoinApply(notification: AMNotification) {
        a().setOnClickListener(JoinApplyListClickListener)
    }

    private fun bindExploreChat(notification: AMNotification) {
        a().setOnClickListener(
            object : View.OnClickListener {
                override fun onClick(v: View) {
                    // The view model is looked up from the activity hosting the row, so the cast
                    // needs the context to be an AppCompatActivity, and the identifier comes from
                    // that model's current coterie value.
                    val vm = ViewModelProviders.of(a().context as AppCompatActivity)
                        .get<HomeViewModel>(HomeViewModel::class.java)
                    vm.run {
                        val bundle = Bundle()
                        // With no coterie value, an empty identifier is used both in the bundle
                        // and in the read event.
                        bundle.putString("identifier", coterieLiveData.value?.identifier ?: "")
                        bundle.putString("witch", "exploreChat")
                        v.findNavController().navigate(R.id.toImNav, bundle)

                        // After navigating, a ReadNotification event is posted with the coterie
                        // identifier and the find_chats name.
                        ImNotificationRepository.instance.postEvent(
                            ChatListEvent.ReadNotification,
                            ReadNotificationParams(
                                coterieLiveData.value?.identifier ?: "", NewNoticeType.find_chats.name
                            )
                        )
                    }
                }
            }
        )
    }
}
