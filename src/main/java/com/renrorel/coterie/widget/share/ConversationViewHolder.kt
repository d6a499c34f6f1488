package com.renrorel.coterie.widget.share

import android.view.View
import androidx.appcompat.widget.AppCompatImageView
import androidx.emoji.widget.EmojiAppCompatTextView
import com.renrorel.coterie.R
import com.renrorel.coterie.ViewIds
import com.renrorel.coterie.im.presentation.model.NimTeamExt
import com.renrorel.coterie.im.presentation.model.ViewConversation
import com.renrorel.coterie.widget.glide.GlideLoader
import com.werb.library.c_2

/**
 * One chat a share can go to: its avatar and name (the other member's for a one-to-one chat).
 * isChat is false while a chat itself is shared; otherwise muted chats, which refuse the share,
 * show dimmed.
 */
class ConversationViewHolder(view: View) : c_2<ViewConversation>(view) {

    @com.werb.library.inject.Inject("isChat")
    private var isChat: Boolean = true

    override fun a(data: ViewConversation, payloads: List<Any>) {
        b(itemView)
        val c2c = data.type == NimTeamExt.TeamType.C2C.get()
        GlideLoader.with(itemView.context)
            .load(if (c2c) data.c2.avatarUrl else data.avatar)
            .placeholder(R.drawable.svg_select_user_head_img_default_img)
            .transform(com.werb.a.e())
            .into(itemView.findViewById<AppCompatImageView>(ViewIds.avatar))
        itemView.findViewById<EmojiAppCompatTextView>(ViewIds.name).text =
            if (c2c) data.c2.displayName() else data.cName
        itemView.alpha = if (isChat && data.isMute) 0.5f else 1f
    }
}
