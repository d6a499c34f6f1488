package com.renrorel.coterie.ui.home.coterie.live

import android.graphics.drawable.GradientDrawable
import android.text.SpannableStringBuilder
import android.text.Spanned
import android.text.style.ForegroundColorSpan
import android.view.View
import androidx.appcompat.widget.AppCompatTextView
import com.renrorel.coterie.CoterieStore
import com.renrorel.coterie.R
import com.renrorel.coterie.ViewIds
import com.renrorel.coterie.extension.colorOf as colorRes
import com.renrorel.coterie.extension.dpToPxFloat as dp2pxFloat
import com.werb.library.c_2

/**
 * Binds one text message of the live chat: "nickname: text", the nickname in the space's colour.
 * A tap on the message hands it to ClickNick (the admins' ban and kick menu).
 */
@com.werb.library.link.LayoutID(R.layout.item_live_chat_message)
class LiveChatMessageViewHolder(itemView: View) : c_2<TimLiveMessage>(itemView) {

    @com.werb.library.inject.Inject("ClickNick")
    private var clickNick: ((TimLiveMessage) -> Unit)? = null

    /** True gives the grey background, false the dark one. */
    @com.werb.library.inject.Inject("havePPT")
    private var havePPT = false

    @com.werb.library.inject.Inject("identifier")
    private var identifier = ""

    override fun a(data: TimLiveMessage, payloads: List<Any>) {
        val content = itemView.findViewById<AppCompatTextView>(ViewIds.Id.messageContent)
        content.background = GradientDrawable().apply {
            cornerRadius = dp2pxFloat(12f)
            setColor(colorRes(if (havePPT) R.color.colorWindowGreyBg else R.color.color_000000_c0))
        }
        content.setTextColor(colorRes(if (havePPT) R.color.colorContentText else R.color.color_FFFFFF))
        val nickname = data.nickname ?: ""
        val builder = SpannableStringBuilder("$nickname: ${data.content}")
        val color = CoterieStore.getCoterie(identifier)?.space?.theme_color?.color() ?: colorRes(R.color.colorAccent)
        builder.setSpan(ForegroundColorSpan(color), 0, nickname.length + 1, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
        content.text = builder
        content.setOnClickListener { clickNick?.invoke(data) }
    }
}
