/*
 * Renders one system notice in a chat list by choosing a branch on data.type and filling a single
 * text view, then showing its container. Invite and kick notices build a SpannableStringBuilder
 * whose nickname part carries a TeamLinkSpan tinted with the theme color found in CoterieStore
 * under the injected identifier. Recall notices hand text building to CoterieTextUtils together
 * with the injected selfUser.
 */
package com.renrorel.coterie.ui.im.holder

import android.text.SpannableStringBuilder
import android.text.Spanned
import android.text.method.LinkMovementMethod
import android.view.View
import android.widget.RelativeLayout
import androidx.appcompat.widget.AppCompatTextView
import com.renrorel.coterie.CoterieStore
import com.renrorel.coterie.MyApp
import com.renrorel.coterie.R
import com.renrorel.coterie.extension.formatWith
import com.renrorel.coterie.extension.stringOf
import com.renrorel.coterie.extension.setVisible as visible
import com.renrorel.coterie.extension.visible
import com.renrorel.coterie.im.presentation.model.ChatMember
import com.renrorel.coterie.im.presentation.model.NimTeamExt
import com.renrorel.coterie.im.presentation.model.ViewCustomMessage
import com.renrorel.coterie.im.presentation.model.ViewNotificationType
import com.renrorel.coterie.ui.im.ImChatActivity
import com.renrorel.coterie.utils.CoterieTextUtils
import com.renrorel.coterie.utils.LogUtils
import com.renrorel.coterie.widget.InterceptView
import com.werb.library.inject.Inject
import com.werb.library.c_2

class SystemMessageViewHolder(view: View) : c_2<ViewCustomMessage>(view) {

    @Inject("selfUser")
    private var selfUser: ChatMember? = null

    @Inject("identifier")
    private var identifier: String = ""

    /**
     * Each bind first toggles the click overlay from data.checkBoxVisible for every type, then
     * takes at most one branch; a type with no branch leaves the text and container as a previous
     * bind left them.
     */
    override fun a(data: ViewCustomMessage, payloads: List<Any>) {
        val checkBox =itemView.findViewById<InterceptView>(R.id.system_message_click)
        checkBox.visible(data.checkBoxVisible)
        val messageView = itemView.findViewById<AppCompatTextView>(R.id.system_message)
        // A TextView dispatches ClickableSpan clicks only with LinkMovementMethod; the check skips
        // reassigning it when a recycled view already has it.
        if (messageView.movementMethod !is LinkMovementMethod)
            itemView.findViewById<AppCompatTextView>(R.id.system_message).movementMethod = LinkMovementMethod.getInstance()
        // Null if any step of the safe-call chain is null, and that null goes on to TeamLinkSpan.
        var color = CoterieStore.getCoterie(identifier)?.space?.theme_color?.color()
        if (data.type == ViewNotificationType.InviteMember) {
            val span = SpannableStringBuilder()
            // Only group sessions get text; for other session types this branch sets nothing and
            // leaves the container visibility untouched.
            if (data.sessionType == NimTeamExt.TeamType.GROUP.get()) {
                //圈聊
                val linkSpan = TeamLinkSpan(
                    data.sessionId,
                    data.id,
                    itemView.context as ImChatActivity, color = color
                )
                // The link covers the nickname plus one trailing space: for nickName "Ann", start
                // is 0 and the span runs from 0 to 4. SPAN_EXCLUSIVE_EXCLUSIVE keeps the later
                // appends outside it, and the activity cast above throws if the host is not
                // ImChatActivity.
                val start = span.length
                span.append("${data.nickName} ")
                span.setSpan(linkSpan, start, span.length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
                span.append(" ")
                val inviteMember = MyApp.instance.getString(R.string.im_join_group_chat)
                span.append(String.format(inviteMember, data.spaceName))
                itemView.findViewById<AppCompatTextView>(R.id.system_message).text = span
                itemView.findViewById<RelativeLayout>(R.id.system_message_container).visibility =
                    View.VISIBLE
            }
        } else if (data.type == ViewNotificationType.KickMember) {
            val span = SpannableStringBuilder()
            if (data.sessionType == NimTeamExt.TeamType.GROUP.get()) {
                //圈聊
                span.append(MyApp.instance.stringOf(R.string.im_you))
                val linkSpan = TeamLinkSpan(
                    data.sessionId,
                    data.id,
                    itemView.context as ImChatActivity, color = color
                )
                // The link starts after the localized prefix and wraps the nickname with a space
                // on each side; with a 3-character prefix and "Ann" it covers 3 to 8.
                val start = span.length
                span.append(" ${data.nickName} ")
                span.setSpan(linkSpan, start, span.length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
                val kickMember = MyApp.instance.getString(R.string.im_kick_out)
                span.append(String.format(kickMember, data.spaceName))

            }
            // Runs for every session type, so outside group sessions an empty text is shown in a
            // visible container.
            itemView.findViewById<AppCompatTextView>(R.id.system_message).text = span
            itemView.findViewById<RelativeLayout>(R.id.system_message_container).visibility =
                View.VISIBLE
        } else if (data.type == ViewNotificationType.TimeTag) {
            itemView.findViewById<AppCompatTextView>(R.id.system_message).text =
                data.time
            itemView.findViewById<RelativeLayout>(R.id.system_message_container).visibility =
                View.VISIBLE
        } else if (data.type == ViewNotificationType.MuteTeam) {
            val span = SpannableStringBuilder()
            span.append(MyApp.instance.stringOf(R.string.im_close_chat).formatWith(data.identifier))
            itemView.findViewById<AppCompatTextView>(R.id.system_message).text = span
            itemView.findViewById<RelativeLayout>(R.id.system_message_container).visibility =
                View.VISIBLE
        } else if (data.type == ViewNotificationType.UnMuteTeam) {
            val span = SpannableStringBuilder()
            span.append(MyApp.instance.stringOf(R.string.im_open_chat).formatWith(data.identifier))
            itemView.findViewById<AppCompatTextView>(R.id.system_message).text = span
            itemView.findViewById<RelativeLayout>(R.id.system_message_container).visibility =
                View.VISIBLE
        } else if (data.type == ViewNotificationType.Shutup) {
            itemView.findViewById<AppCompatTextView>(R.id.system_message).text =
                data.customNotice
            itemView.findViewById<RelativeLayout>(R.id.system_message_container).visibility =
                View.VISIBLE
        } else if (data.type == ViewNotificationType.NotMember) {
            itemView.findViewById<AppCompatTextView>(R.id.system_message).text =
                data.customNotice
            itemView.findViewById<RelativeLayout>(R.id.system_message_container).visibility =
                View.VISIBLE
        } else if (data.type == ViewNotificationType.RecallMessage) {
            LogUtils.log("devlog","binddata")
            // The cast to ImChatActivity throws for any other host, and selfUser may still be null
            // here.
            itemView.findViewById<AppCompatTextView>(R.id.system_message).text =
                CoterieTextUtils.buildRecallMessage(data,selfUser,itemView.context as ImChatActivity)
            itemView.findViewById<RelativeLayout>(R.id.system_message_container).visibility =
                View.VISIBLE
        }
    }

}
