/*
 * Renders one reply as "name: content". The name is the localized "me" string when the sender is
 * the signed-in user, and otherwise the sender's nickname passed through ellipsize(11).
 */
package com.renrorel.coterie.widget.card

import android.view.View
import androidx.emoji.widget.EmojiAppCompatTextView
import com.renrorel.coterie.R
import com.renrorel.coterie.ViewIds
import com.renrorel.coterie.api.response.ReplyMessage
import com.renrorel.coterie.extension.truncate as ellipsize
import com.renrorel.coterie.extension.stringOf as getStringRes
import com.renrorel.coterie.store.AccountStore
import com.werb.library.c_2
import com.werb.library.link.LayoutID

@LayoutID(R.layout.layout_apply_detail_message_item)
class ReplyMessageViewHolder(containerView: View) : c_2<ReplyMessage>(containerView) {

    override fun a(data: ReplyMessage, payloads: List<Any>) {

        // Two null user numbers compare equal here, so that case also shows "me".
        val name = if (data.user?.no == AccountStore.user?.no)
            containerView.context.getStringRes(R.string.me) else
            data.user?.nickname?.ellipsize(11)

        // A null name or content appears as the text "null".
        containerView.findViewById<EmojiAppCompatTextView>(ViewIds.text).text = "$name: ${data.content}"

    }
}
