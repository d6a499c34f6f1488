/*
 * Binds one outgoing text chat message in a list: its text with mention and link spans, selection
 * checkbox, read count, send status, avatar and role badge, plus click handlers. Method a either
 * applies partial updates from payloads and returns early, or runs a full bind of every view.
 * Selected message ids come from an ImChatViewModel scoped to the hosting activity, so every
 * holder shares one selection set. The item context must be an AppCompatActivity, and an
 * ImChatActivity for mention spans and profile opening. Resending goes through a confirm dialog
 * that posts a TextTypeHolder on the default EventBus.
 */
package com.renrorel.coterie.ui.im.holder

import android.content.Context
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
import androidx.lifecycle.ViewModelProviders

import com.google.gson.Gson
import com.renrorel.coterie.MyApp
import com.renrorel.coterie.R
import com.renrorel.coterie.CoterieStore
import com.renrorel.coterie.extension.stringOf as appString
import com.renrorel.coterie.extension.drawableOf
import com.renrorel.coterie.extension.setVisible as isVisible
import com.renrorel.coterie.extension.stringOf
import com.renrorel.coterie.im.ImConfig
import com.renrorel.coterie.im.presentation.business.SessionListener
import com.renrorel.coterie.im.presentation.business.TeamSessionManager
import com.renrorel.coterie.im.presentation.dispatch.TextTypeHolder
import com.renrorel.coterie.im.presentation.model.ChatMember
import com.renrorel.coterie.im.presentation.model.NimMessage
import com.renrorel.coterie.im.presentation.model.NimTeamExt
import com.renrorel.coterie.im.presentation.model.ViewTextMessage
import com.renrorel.coterie.ui.im.ImChatActivity
import com.renrorel.coterie.ui.im.ImChatViewModel
import com.renrorel.coterie.utils.LogUtils
import com.renrorel.coterie.utils.ToastUtils
import com.renrorel.coterie.widget.MessageActionPopup as ImPopupWindow
import com.renrorel.coterie.widget.InterceptView
import com.renrorel.coterie.widget.dialog.AskDialog
import com.renrorel.coterie.widget.glide.GlideLoader
import com.werb.library.c_2

import java.util.regex.Pattern

import me.zhanghai.android.materialprogressbar.MaterialProgressBar

class ImTextMessageViewHolder(
        view: View
) : c_2<ViewTextMessage>(view) {

    /**
     * Obtained from the activity's ViewModelProviders scope, so all holders in the same activity
     * share this instance and its selectedMsgIds.
     */
    private val viewModel: ImChatViewModel

    private val ctx: Context = view.context

    private val gson: Gson = Gson()

    /**
     * Filled by injection under the key "identifier" and used as the lookup key into CoterieStore
     * to find the theme colour.
     */
    @com.werb.library.inject.Inject("identifier")
    private var spaceId = ""

    /**
     * Created only on the first getPop call, so holders that never reach a send-status branch
     * build no popup.
     */
    private val popLazy: Lazy<ImPopupWindow> = lazy {
        ImPopupWindow(view.context)
    }

    init {
        // The unchecked cast throws ClassCastException if the item is inflated with a context that
        // is not an AppCompatActivity.
        val fragmentActivity = itemView.context as AppCompatActivity
        viewModel = ViewModelProviders.of(fragmentActivity).get(ImChatViewModel::class.java)

        // Order matters: the checked state is added first because a StateListDrawable uses the
        // first matching entry, and the empty state array matches everything, so it must come
        // last.
        val drawable = StateListDrawable()
        drawable.addState(intArrayOf(android.R.attr.state_checked), ctx.drawableOf(R.drawable.ic_svg_photo_source_check))
        drawable.addState(intArrayOf(), ctx.drawableOf(R.drawable.svg_im_2_topic_unchecked))

        itemView.findViewById<AppCompatCheckBox>(R.id.to_message_checkbox).background = drawable
        itemView.findViewById<AppCompatCheckBox>(R.id.to_message_checkbox).setEnabled(true)
    }

    /**
     * Falls back to an empty set while the LiveData has no value, so no message shows as checked.
     */
    private fun getSelectedIds(): Set<String> {
        return viewModel.selectedMsgIds.value ?: mutableSetOf<String>()
    }

    private fun getPop(): ImPopupWindow {
        return popLazy.value
    }

    override fun a(data: ViewTextMessage, payloads: List<Any>) {

        // Holders are reused, so the movement method that makes spans clickable is set once and
        // kept on later binds.
        if (itemView.findViewById<AppCompatTextView>(R.id.to_message).movementMethod !is LinkMovementMethod) {
            itemView.findViewById<AppCompatTextView>(R.id.to_message).movementMethod = LinkMovementMethod.getInstance()
        }

        // Partial update: an Int payload carries the read count, a Boolean refreshes the selection state
        if (payloads.isNotEmpty()) {
            payloads.forEach {
                if (it is Int) {
                    // A read-count payload only changes sent group messages; for example payload 3
                    // stores readcount 3 and shows it through im_read_stat.
                    if (data.success == NimMessage.Status.SendSucc && data.sessionType == NimTeamExt.TeamType.GROUP.get()) {
                        data.readcount = it
                        itemView.findViewById<EmojiAppCompatTextView>(R.id.to_message_read_status).text = itemView.context.getString(R.string.im_read_stat, data.readcount)
                        itemView.findViewById<EmojiAppCompatTextView>(R.id.to_message_read_status).visibility = View.VISIBLE
                    }
                } else if (it is Boolean) {
                    // The Boolean's value is ignored; the checked state is always re-read from the
                    // shared selection set.
                    itemView.findViewById<AppCompatCheckBox>(R.id.to_message_checkbox).isChecked = getSelectedIds().contains(data.msgId)
                }
            }
            // Partial updates stop here so text, spans and images are not rebuilt.
            return
        }

        // Full bind. Without a coterie or theme colour, color stays null and the spans below
        // receive null.
        val coterie = CoterieStore.getCoterie(spaceId)
        var color: Int? = null

        if (coterie != null && coterie.space != null) {
            val themeColor = coterie.space?.theme_color
            if (themeColor != null) {
                color = themeColor.color()
                // mutate gives this view its own drawable, so the colour filter does not tint
                // other views loaded from the same resource.
                val drawable = itemView.findViewById<FrameLayout>(R.id.to_message_container).background.mutate()
                drawable.colorFilter = PorterDuffColorFilter(themeColor.punchColor(), PorterDuff.Mode.SRC_IN)
            }
        }

        itemView.findViewById<InterceptView>(R.id.to_message_check_click).isVisible(data.checkBoxVisible)
        itemView.findViewById<AppCompatCheckBox>(R.id.to_message_checkbox).isVisible(data.checkBoxVisible)
        itemView.findViewById<AppCompatCheckBox>(R.id.to_message_checkbox).isChecked = getSelectedIds().contains(data.msgId)
        // Tapping the overlay toggles the real checkbox through performClick, then calls
        // deleteMessageById with this message id.
        itemView.findViewById<InterceptView>(R.id.to_message_check_click).setOnClickListener {
            itemView.findViewById<AppCompatCheckBox>(R.id.to_message_checkbox).performClick()
            viewModel.deleteMessageById(data.msgId)
        }

        // The read count shows only for sent group messages; INVISIBLE rather than GONE keeps its
        // space in the layout.
        if (data.success == NimMessage.Status.SendSucc) {
            if (data.sessionType == NimTeamExt.TeamType.GROUP.get()) {
                itemView.findViewById<EmojiAppCompatTextView>(R.id.to_message_read_status).text = itemView.context.getString(R.string.im_read_stat, data.readcount)
                itemView.findViewById<EmojiAppCompatTextView>(R.id.to_message_read_status).visibility = View.VISIBLE
            } else {
                itemView.findViewById<EmojiAppCompatTextView>(R.id.to_message_read_status).visibility = View.INVISIBLE
            }
        } else {
            itemView.findViewById<EmojiAppCompatTextView>(R.id.to_message_read_status).visibility = View.INVISIBLE
        }

        // Mention metadata is stored in remoteEx under the key from MentionResult.getMention().
        val atMentions = data.remoteEx?.get(MentionResult.getMention())

        var content = data.content
        var spannableString = SpannableStringBuilder(content)

        if (atMentions != null) {
            var mentionResult: MentionResult? = null
            try {
                // If parsing throws, mentionResult stays null and no mention spans are added.
                mentionResult = gson.fromJson(atMentions.toString(), MentionResult::class.java)
            } catch (e: Exception) {

            }

            mentionResult?.users?.forEach {
                // Pattern.quote makes the nickname match literally, so a nickname like "a.b"
                // matches only "a.b" after the at-prefix; every occurrence in the text gets a
                // span.
                val pattern = Pattern.compile(MentionResult.getAt() + Pattern.quote(it.nickname.toString()))
                val matcher = pattern.matcher(spannableString.toString())
                while (matcher.find()) {
                    val start = matcher.start()
                    val end = matcher.end()

                    // Users without an id get no span even when their nickname matches.
                    if (it.id != null) {
                        spannableString.setSpan(TeamLinkSpan(data.sessionId, it.id!!, itemView.context as ImChatActivity, false, color), start, end,
                                Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
                    }
                }
            }
        }

        // Spans do not change the characters, so indexes found here still line up with mention
        // spans already set.
        val urlMatcher = ImConfig.urlPattern.matcher(spannableString)

        while (urlMatcher.find()) {
            var url = urlMatcher.group()
            var urlStr = if (url.startsWith("http")) {
                url
            } else {
                "http://$url"
            }
            val start = urlMatcher.start()
            spannableString.setSpan(UrlClickableSpan(urlStr, color), start, start + url.length,
                    Spannable.SPAN_INCLUSIVE_EXCLUSIVE)
        }

        itemView.findViewById<AppCompatTextView>(R.id.to_message).text = spannableString
        // Both views carry the bound message as their tag before being passed to c.
        itemView.findViewById<FrameLayout>(R.id.to_message_container).tag = data
        itemView.findViewById<AppCompatTextView>(R.id.to_message).tag = data
        c(itemView.findViewById<FrameLayout>(R.id.to_message_container))
        c(itemView.findViewById<AppCompatTextView>(R.id.to_message))

        // The slider appears only on the item at adapter layout position 0.
        if (layoutPosition == 0) {
            itemView.findViewById<View>(R.id.to_message_slider).visibility = View.VISIBLE
        } else {
            itemView.findViewById<View>(R.id.to_message_slider).visibility = View.GONE
        }

        // Each status sets the error icon and progress bar explicitly; statuses outside these
        // three leave them as the previous bind set them.
        if (data.success == NimMessage.Status.SendSucc) {
            itemView.findViewById<AppCompatImageView>(R.id.to_message_error).visibility = View.GONE
            itemView.findViewById<MaterialProgressBar>(R.id.to_message_progress_bar).visibility = View.GONE
            getPop().showReCallLayout()
        } else if (data.success == NimMessage.Status.Sending) {
            itemView.findViewById<AppCompatImageView>(R.id.to_message_error).visibility = View.GONE
            itemView.findViewById<MaterialProgressBar>(R.id.to_message_progress_bar).visibility = View.VISIBLE
        } else if (data.success == NimMessage.Status.SendFail) {
            itemView.findViewById<AppCompatImageView>(R.id.to_message_error).setImageDrawable(MyApp.instance.drawableOf(R.drawable.svg_im_send_error))
            itemView.findViewById<AppCompatImageView>(R.id.to_message_error).visibility = View.VISIBLE
            itemView.findViewById<MaterialProgressBar>(R.id.to_message_progress_bar).visibility = View.GONE
            getPop().hideReCallLayout()
        }

        // Attached on every bind, but the error icon is visible only in the SendFail branch.
        itemView.findViewById<AppCompatImageView>(R.id.to_message_error).setOnClickListener(ResendClickListener(data))

        // Avatar and badge are set only when the message has a user.
        data.user?.let {
            GlideLoader.with(itemView.findViewById<AppCompatImageView>(R.id.to_message_head_image)).load(it.avatar).placeholder(R.drawable.svg_select_user_head_img_default_img).transform(com.werb.a.e()).into(itemView.findViewById<AppCompatImageView>(R.id.to_message_head_image))
            LogUtils.showRoleBadge(it.role, itemView.findViewById<AppCompatImageView>(R.id.to_message_badge), 40, it.level, itemView.findViewById<AppCompatImageView>(R.id.levelIcon))
        }

        itemView.findViewById<AppCompatImageView>(R.id.to_message_head_image).setOnClickListener {
            // Checks first that the current user is still in the team; if not, a toast shows, and
            // a null member does nothing.
            TeamSessionManager.instance.fetchSelfMember(data.sessionId, object : SessionListener {
                override fun dispatch(it: ChatMember?) {
                    if (it != null) {
                        if (it.isInTeam) {
                            // Only after that check is the sender's member looked up and their
                            // profile opened.
                            TeamSessionManager.instance.fetchMemberModel(data.sessionId, data.userId, object : SessionListener {
                                override fun dispatch(that: ChatMember?) {
                                    if (that != null) {
                                        (itemView.context as ImChatActivity).openUserProfile(that.user)
                                    }
                                }
                            })
                        } else {
                            ToastUtils.show(itemView.context, MyApp.instance.stringOf(R.string.im_not_in_team))
                        }
                    }
                }
            })
        }
    }

    /**
     * Inner class so it can reach itemView for the activity and its fragment manager.
     */
    inner class ResendClickListener(private val message: ViewTextMessage) : View.OnClickListener {

        override fun onClick(v: View) {
            (itemView.context as? AppCompatActivity)?.let {
                val manager = it.supportFragmentManager
                if (manager != null) {
                    var dialog = com.renrorel.coterie.widget.dialog.AskDialog.newInstance()
                    dialog.content(appString(R.string.im_resend_message))
                    dialog.positive(appString(R.string.im_resend)) {
                        // Confirming posts the original content and message wrapped in a
                        // TextTypeHolder to the default EventBus; the dialog does not send
                        // anything itself.
                        org.greenrobot.eventbus.EventBus.getDefault().post(TextTypeHolder(message.content, message))
                    }
                    // The dialog is shown with AskDialog's simple class name as its fragment tag.
                    dialog.show(manager, com.renrorel.coterie.widget.dialog.AskDialog::class.java.simpleName)
                }
            }
        }
    }
}
