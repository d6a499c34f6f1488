/*
 * Binds one NotificationConversation into a row. On every call it looks up each view by id through
 * a() and sets text, image and visibility from the conversation; a tap posts the conversation id
 * on the default EventBus.
 */
package com.renrorel.coterie.widget.card

import android.view.View
import androidx.appcompat.widget.AppCompatImageView
import androidx.emoji.widget.EmojiAppCompatTextView
import com.renrorel.coterie.R
import com.renrorel.coterie.extension.formatCount
import com.renrorel.coterie.extension.setVisible
import com.renrorel.coterie.im.presentation.model.NimTeamExt
import com.renrorel.coterie.ui.home.coterie.notices.NotificationConversation
import com.renrorel.coterie.ui.im.event.ValueHolder
import com.renrorel.coterie.widget.glide.GlideLoader
import com.werb.a.e
import com.werb.library.c_2
import org.greenrobot.eventbus.EventBus

/**
 * A conversation row of the chat tab: the chat's avatar and name, its draft or last message, the
 * time of that message and the unread count. A tap asks the chat tab to open it (ImFragment.enterChat).
 */
class NotificationConversationViewHolder(containerView: View) : c_2<NotificationConversation>(containerView) {

    override fun a(data: NotificationConversation, payloads: List<Any>) {
        // With no conversation nothing is set, so the views keep whatever they showed before.
        val conversation = data.conversation ?: return
        // Uses the conversation's own avatar unless it is empty, and then falls back to c2's.
        GlideLoader.with(a().context)
            .load(conversation.avatar.ifEmpty { conversation.c2.avatar })
            .transform(e())
            .placeholder(R.drawable.svg_select_user_head_img_default_img)
            .into(a().findViewById<AppCompatImageView>(R.id.avatar))
        // For the C2C team type the name comes from c2; every other type shows cName.
        a().findViewById<EmojiAppCompatTextView>(R.id.name).text =
            if (conversation.type == NimTeamExt.TeamType.C2C.get()) conversation.c2.name else conversation.cName
        // A draft, when present, is shown in place of the last message.
        a().findViewById<EmojiAppCompatTextView>(R.id.body).text = conversation.draft ?: conversation.content
        a().findViewById<EmojiAppCompatTextView>(R.id.time).text = conversation.time
        a().findViewById<EmojiAppCompatTextView>(R.id.count).apply {
            text = conversation.unreadCount.formatCount()
            setVisible(conversation.unreadCount > 0)
        }
        // Each bind replaces the click listener, so a tap always posts the id of the conversation
        // bound last.
        a().setOnClickListener { EventBus.getDefault().post(ValueHolder(conversation.id)) }
    }
}
