/*
 * Binds an incoming text chat message to a list row. It paints the bubble and sets the selection
 * checkbox from the chat view model's selected ids. It turns mentions and URLs in the text into
 * clickable spans, loads the sender's avatar, badge and nickname, and shows a read count to
 * non-member roles in group sessions. A bind with payloads only refreshes the read count (an Int
 * payload) or the checkbox (a Boolean payload) and then returns, while a bind without payloads
 * redoes every view. Both view models come from the hosting context as an AppCompatActivity, and
 * the mention spans and avatar tap cast it to ImChatActivity.
 */
package com.renrorel.coterie.ui.im.holder

import android.graphics.PorterDuff
import android.graphics.PorterDuffColorFilter
import android.graphics.drawable.StateListDrawable
import android.text.Spannable
import android.text.SpannableStringBuilder
import android.text.method.LinkMovementMethod
import android.view.View
import android.widget.FrameLayout

import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.AppCompatCheckBox
import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.AppCompatTextView
import androidx.emoji.widget.EmojiAppCompatTextView
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.ViewModelProviders

import com.google.gson.Gson
import com.renrorel.coterie.CoterieStore
import com.renrorel.coterie.ViewIds
import com.renrorel.coterie.MyApp
import com.renrorel.coterie.R
import com.renrorel.coterie.extension.colorOf as colorRes
import com.renrorel.coterie.extension.dpToPx as dp
import com.renrorel.coterie.extension.drawableOf as drawable
import com.renrorel.coterie.extension.setVisible
import com.renrorel.coterie.extension.stringOf as string
import com.renrorel.coterie.im.ImConfig
import com.renrorel.coterie.im.presentation.business.SessionListener
import com.renrorel.coterie.im.presentation.business.TeamSessionManager
import com.renrorel.coterie.im.presentation.model.ChatMember
import com.renrorel.coterie.im.presentation.model.NimTeamExt
import com.renrorel.coterie.im.presentation.model.ViewTextMessage
import com.renrorel.coterie.model.UserRole
import com.renrorel.coterie.network.viewmodel.UserViewModel
import com.renrorel.coterie.ui.im.ImChatActivity
import com.renrorel.coterie.ui.im.ImChatViewModel
import com.renrorel.coterie.utils.LogUtils
import com.renrorel.coterie.utils.ToastUtils
import com.renrorel.coterie.widget.MessageActionPopup as ImPopupWindow
import com.renrorel.coterie.widget.InterceptView
import com.renrorel.coterie.widget.EndImageTextView
import com.renrorel.coterie.widget.glide.GlideLoader
import com.werb.a.e
import com.werb.library.inject.Inject
import com.werb.library.c_2

import java.util.regex.Pattern

class FromTextMessageHolder(view: View) : c_2<ViewTextMessage>(view) {

    /**
     * Scoped to the activity, so every row reads the same selected ids and coterie state.
     */
    private val chatViewModel: ImChatViewModel =
        ViewModelProviders.of(containerView.context as AppCompatActivity).get(ImChatViewModel::class.java)

    private val pop: ImPopupWindow by lazy { ImPopupWindow(view.context) }

    private val ctx = view.context

    /**
     * Lazy, so the activity lookup happens only on the first long press of an avatar in a group
     * session.
     */
    private val userViewModel: UserViewModel by lazy {
        ViewModelProvider(ctx as AppCompatActivity).get(UserViewModel::class.java)
    }

    /**
     * Used as the key for CoterieStore.getCoterie when picking the colour for mention and link
     * spans.
     */
    @Inject("identifier")
    private var identifier: String = ""

    private val gson = Gson()

    /**
     * Falls back to an empty set while the LiveData has no value, so no row shows as checked.
     */
    private fun getCheckedIds(): Set<String> {
        return chatViewModel.selectedMsgIds.value ?: linkedSetOf()
    }

    /**
     * The checked entry must be added before the empty state array, because an empty array matches
     * every state and StateListDrawable picks the first match.
     */
    init {
        val drawable = StateListDrawable()
        val checked = intArrayOf(android.R.attr.state_checked)
        drawable.addState(checked, ctx.drawable(R.drawable.ic_svg_photo_source_check))
        val unChecked = (intArrayOf())
        drawable.addState(unChecked, ctx.drawable(R.drawable.svg_im_2_topic_unchecked))
        itemView.findViewById<AppCompatCheckBox>(ViewIds.from_message_checkbox).background =
            drawable
        itemView.findViewById<AppCompatCheckBox>(ViewIds.from_message_checkbox).isEnabled = true
    }

    /**
     * Links in the text are only clickable under LinkMovementMethod; it is set once and kept
     * across rebinds of the same view.
     */
    override fun a(data: ViewTextMessage, payloads: List<Any>) {
        if (itemView.findViewById<AppCompatTextView>(ViewIds.from_message).movementMethod !is LinkMovementMethod) {
            itemView.findViewById<AppCompatTextView>(ViewIds.from_message).movementMethod =
                LinkMovementMethod.getInstance()
        }

        // Payload binds leave the text, spans and listeners from the last full bind in place; the
        // early return skips all of that work.
        if (payloads.isNotEmpty()) {
            payloads.forEach {
                when (it) {
                    is Int -> {
                        val currentCoterieState =
                            chatViewModel.currentCoterieState.value
                        // Same rule as the full bind: only with known coterie state, a group
                        // session and a role other than member; otherwise the Int payload is
                        // ignored and readcount is left as it was.
                        if (currentCoterieState != null && data.sessionType == NimTeamExt.TeamType.GROUP.get() && currentCoterieState.role != UserRole.member) {
                            // Stored back into the message so a later full bind shows the same
                            // count.
                            data.readcount = it
                            itemView.findViewById<EmojiAppCompatTextView>(ViewIds.from_message_read_status).text =
                                itemView.context.getString(R.string.im_read_stat, data.readcount)
                            itemView.findViewById<EmojiAppCompatTextView>(ViewIds.from_message_read_status).visibility =
                                View.VISIBLE
                        }
                    }
                    is Boolean -> {
                        // The Boolean's own value is not used; the check state is read again from
                        // the view model's selected ids.
                        itemView.findViewById<AppCompatCheckBox>(ViewIds.from_message_checkbox).isChecked =
                            getCheckedIds()
                                .contains(data.msgId)
                    }
                }
            }

            return
        }

        // Null when no coterie matches the identifier or it has no theme colour; the spans then
        // get a null color.
        val themColor: Int? =
            CoterieStore.getCoterie(identifier)?.space?.theme_color?.color()

        // mutate() gives this row its own drawable state, so the tint does not spread to other
        // views sharing the same background resource.
        itemView.findViewById<FrameLayout>(ViewIds.from_message_container).background.mutate().colorFilter =
            PorterDuffColorFilter(
                colorRes(R.color.colorCardBgLevel2),
                PorterDuff.Mode.SRC_IN
            )

        itemView.findViewById<InterceptView>(ViewIds.from_message_check_click).setVisible(data.checkBoxVisible)
        itemView.findViewById<AppCompatCheckBox>(ViewIds.from_message_checkbox).setVisible(data.checkBoxVisible)
        itemView.findViewById<AppCompatCheckBox>(ViewIds.from_message_checkbox).isChecked =
            getCheckedIds()
                .contains(data.msgId)

        // The overlay takes the row tap, toggles the checkbox through performClick, then passes
        // the message id to the view model.
        itemView.findViewById<InterceptView>(ViewIds.from_message_check_click).setOnClickListener {
            itemView.findViewById<AppCompatCheckBox>(ViewIds.from_message_checkbox).performClick()
            chatViewModel.deleteMessageById(data.msgId)
        }

        // mentions
        var mentions: Any? = data.remoteEx?.get(MentionResult.getMention())
        // Both mention and link spans are added to this one builder, which becomes the shown text.
        var sBuilder = SpannableStringBuilder(data.content)

        if (mentions != null) {
            var mentionRst: MentionResult? = null
            // If the JSON does not parse, the exception is swallowed and mentionRst stays null, so
            // the text is shown without mention spans.
            try {
                mentionRst = gson.fromJson(mentions.toString(), MentionResult::class.java)
            } catch (e: Exception) {
            }

            // The marker from MentionResult.getAt() plus the nickname is quoted, so regex
            // characters in a nickname match literally. Every occurrence gets its own span, so a
            // nickname mentioned twice gets two spans.
            mentionRst?.users?.forEach { userInfo ->
                val m = Pattern.compile(
                    Pattern.quote(MentionResult.getAt() + userInfo.nickname)
                )
                    .matcher(
                        sBuilder.toString()
                    )
                while (m.find()) {
                    var start = m.start()
                    var end = m.end()
                    val userId = userInfo.id

                    // Users with a null id get no span, even where their nickname matches.
                    userId?.let {
                        sBuilder.setSpan(
                            TeamLinkSpan(
                                data.sessionId,
                                it,
                                itemView.context as ImChatActivity,
                                color = themColor
                            ),
                            start,
                            end,
                            Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
                        )
                    }
                }
            }
        }

        // links
        val messageText = sBuilder
        val urlPattern = ImConfig.urlPattern.matcher(messageText)
        while (urlPattern.find()) {
            val item = urlPattern.group()
            val url = if (item.startsWith("http")) item else "http://$item"
            val startPos = urlPattern.start()
            // The start plus the match length gives the same end as urlPattern.end().
            val endPos = startPos + item.length
            sBuilder.setSpan(
                UrlClickableSpan(url, themColor),
                startPos,
                endPos,
                Spannable.SPAN_INCLUSIVE_EXCLUSIVE
            )
        }

        itemView.findViewById<AppCompatTextView>(ViewIds.from_message).text = messageText

        // The message is set as the tag on both the container and the text view before each is
        // passed to c.
        itemView.findViewById<FrameLayout>(ViewIds.from_message_container).tag = data
        itemView.findViewById<AppCompatTextView>(ViewIds.from_message).tag = data

        c(itemView.findViewById<FrameLayout>(ViewIds.from_message_container))
        c(itemView.findViewById<AppCompatTextView>(ViewIds.from_message))

        // Only the row at layout position 0 shows the slider view, and every other row hides it.
        if (this.layoutPosition == 0) {
            itemView.findViewById<View>(ViewIds.from_message_slider).visibility = View.VISIBLE
        } else {
            itemView.findViewById<View>(ViewIds.from_message_slider).visibility = View.GONE
        }

        // When user is null, the avatar, badge and nickname views keep whatever an earlier bind of
        // this view set.
        data.user?.let { user ->

            GlideLoader.load(itemView.findViewById<AppCompatImageView>(ViewIds.from_message_head_image))
                .load(user.avatar)
                .placeholder(R.drawable.svg_select_user_head_img_default_img)
                .transform(e())
                .into(itemView.findViewById<AppCompatImageView>(ViewIds.from_message_head_image))

            val badge = user.role
            // Passes the role, the level and both views to LogUtils.showRoleBadge.
            LogUtils.showRoleBadge(
                badge,
                itemView.findViewById(ViewIds.from_message_badge),
                40,
                level = user.level,
                levelIconView = itemView.findViewById(ViewIds.levelIcon)
            )

            // The nickname goes in as a span builder, together with the icon flag, a 12dp size in
            // pixels and the message identifier.
            itemView.findViewById<EndImageTextView>(ViewIds.from_message_nickname)
                .setContent(
                    user.hasIcon,
                    SpannableStringBuilder(user.nickname),
                    12f.dp(),
                    data.identifier
                )
        }

        // When the coterie state is still null, the read status visibility is left untouched.
        // INVISIBLE in the else branch keeps the view's space in the layout.
        val currentCoterieState = chatViewModel.currentCoterieState.value
        if (currentCoterieState != null) {
            if (data.sessionType == NimTeamExt.TeamType.GROUP.get() && currentCoterieState.role != UserRole.member) {
                itemView.findViewById<EmojiAppCompatTextView>(ViewIds.from_message_read_status).text =
                    itemView.context.getString(R.string.im_read_stat, data.readcount)
                itemView.findViewById<EmojiAppCompatTextView>(ViewIds.from_message_read_status).visibility =
                    View.VISIBLE
            } else {
                itemView.findViewById<EmojiAppCompatTextView>(ViewIds.from_message_read_status).visibility =
                    View.INVISIBLE
            }
        }

        itemView.findViewById<AppCompatImageView>(ViewIds.from_message_head_image)
            .setOnClickListener {

                // An avatar tap first fetches the viewer's own membership. Only if the viewer is
                // still in the team does it fetch the sender's member model and open that
                // account's info; otherwise it shows a toast. A null model at either step does
                // nothing.
                TeamSessionManager
                    .fetchSelfMember(data.sessionId, object : SessionListener {
                        override fun dispatch(model: ChatMember?) {
                            model?.let {
                                if (it.isInTeam()) {
                                    TeamSessionManager
                                        .fetchMemberModel(data.sessionId, data.userId,
                                            object : SessionListener {
                                                override fun dispatch(model: ChatMember?) {
                                                    model?.let {
                                                        (itemView.context as ImChatActivity).showUserInfo(
                                                            it.account)
                                                    }
                                                }
                                            })
                                } else {
                                    ToastUtils.show(itemView.context,
                                        MyApp.instance.string(R.string.im_not_in_team))
                                }
                            }
                        }
                    })
            }

        // The long press is only attached in group sessions, and returning true consumes it so no
        // click follows.
        if (data.sessionType == NimTeamExt.TeamType.GROUP.get()) {
            itemView.findViewById<AppCompatImageView>(ViewIds.from_message_head_image)
                .setOnLongClickListener {
                    userViewModel.findUserByAccountId(data.identifier, data.userId)
                    true
                }
        }

        // The nickname is hidden in one-to-one (C2C) sessions and shown for every other session
        // type.
        if (data.sessionType == NimTeamExt.TeamType.C2C.get()) {
            itemView.findViewById<EndImageTextView>(ViewIds.from_message_nickname).visibility =
                View.GONE
        } else {
            itemView.findViewById<EndImageTextView>(ViewIds.from_message_nickname).visibility =
                View.VISIBLE
        }
    }
}
