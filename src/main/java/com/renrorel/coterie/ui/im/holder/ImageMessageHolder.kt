/*
 * Binds an image chat message to a recycled list row by sizing and loading the picture and showing
 * its send state, read count, sender avatar and a multi-select checkbox. Selection state lives in
 * the ImChatViewModel fetched from the hosting activity, so every row reads and changes the same
 * set of checked ids. A bind with an empty payload list redraws the whole row, while a non-empty
 * list only patches the read count (Int payload) or the checkbox (Boolean payload). Tapping the
 * error icon opens a confirm dialog that posts a TextTypeHolder event on EventBus. Tapping the
 * avatar runs two nested member lookups before opening member info.
 */
package com.renrorel.coterie.ui.im.holder

import android.content.Context
import android.graphics.drawable.StateListDrawable
import android.net.Uri
import android.view.View
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.ViewModelProviders
import com.renrorel.coterie.MyApp
import com.renrorel.coterie.R
import com.renrorel.coterie.extension.stringOf as getStringRes
import com.renrorel.coterie.extension.drawableOf as resDrawable
import com.renrorel.coterie.extension.stringOf as resString
import com.renrorel.coterie.extension.setVisible as setViewVisible
import com.renrorel.coterie.im.ImConfig
import com.renrorel.coterie.im.presentation.business.SessionListener
import com.renrorel.coterie.im.presentation.business.TeamSessionManager
import com.renrorel.coterie.im.presentation.dispatch.TextTypeHolder
import com.renrorel.coterie.im.presentation.model.ChatMember
import com.renrorel.coterie.im.presentation.model.NimMessage
import com.renrorel.coterie.im.presentation.model.NimTeamExt
import com.renrorel.coterie.im.presentation.model.ViewImageMessage
import com.renrorel.coterie.ui.im.ImChatActivity
import com.renrorel.coterie.ui.im.ImChatViewModel
import com.renrorel.coterie.utils.LogUtils
import com.renrorel.coterie.utils.show as showToast
import com.renrorel.coterie.utils.show as toast
import com.renrorel.coterie.widget.MessageActionPopup as ImPopupWindow
import com.renrorel.coterie.widget.dialog.AskDialog
import com.renrorel.coterie.widget.glide.GlideLoader
import com.werb.library.c_2
import kotlinx.android.synthetic.main.item_im_image_to.view.*
import java.io.File
import java.util.Locale

class ImageMessageHolder(view: View) : c_2<ViewImageMessage>(view) {

    private val ctx: Context = view.context

    /**
     * Scoped to the activity rather than the row, so all holders in the list share one instance
     * and its selectedMsgIds; the cast throws if the row is not hosted by an AppCompatActivity.
     */
    private val viewModel: ImChatViewModel =
        ViewModelProviders.of(itemView.context as AppCompatActivity).get(ImChatViewModel::class.java)

    init {
        // StateListDrawable uses the first state set that matches, and the empty set matches every
        // state, so the checked entry must be added before it.
        val drawable = StateListDrawable().apply {
            addState(intArrayOf(android.R.attr.state_checked), ctx.resDrawable(R.drawable.ic_svg_photo_source_check))
            addState(intArrayOf(), ctx.resDrawable(R.drawable.svg_im_2_topic_unchecked))
        }

        itemView.to_image_checkbox.background = drawable
    }

    private fun getCheckedIds(): MutableSet<String> {
        // When the LiveData holds null, a new empty set is returned that is not stored back, so it
        // only serves reads.
        return viewModel.selectedMsgIds.value ?: mutableSetOf()
    }

    private val pop: ImPopupWindow by lazy {
        ImPopupWindow(view.context)
    }

    override fun a(data: ViewImageMessage, payloads: List<Any>) {
        // An empty payload list means a full bind; partial updates from notifyItemChanged with a
        // payload go to the else branch below.
        if (payloads.isEmpty()) {
            // Only messages that were sent successfully can be selected.
            itemView.to_image_checkbox.isEnabled = data.success == NimMessage.Status.SendSucc
            itemView.to_image_check_click.isEnabled = data.success == NimMessage.Status.SendSucc
            itemView.to_image_check_click.setViewVisible(data.checkBoxVisible)
            itemView.to_image_checkbox.setViewVisible(data.checkBoxVisible)
            itemView.to_image_checkbox.isChecked = getCheckedIds().contains(data.msgId)
            itemView.to_image_check_click.setOnClickListener {
                val size = viewModel.getCheckedMessages().size
                // Caps the selection at 50. For example, with 49 checked a tap checks the 50th;
                // with 50 checked a tap on an already checked row still unchecks it, and a tap on
                // an unchecked row shows the limit toast.
                if (size < 50) {
                    itemView.to_image_checkbox.performClick()
                    viewModel.resendById(data.msgId)
                } else if (size == 50 && itemView.to_image_checkbox.isChecked) {
                    itemView.to_image_checkbox.performClick()
                    viewModel.resendById(data.msgId)
                } else {
                    toast(getStringRes(R.string.im_2_topic_image_checkbox_limit))
                }
            }
            // Read counts are shown only for sent messages in group sessions; INVISIBLE rather
            // than GONE keeps the row's layout space.
            if (data.success == NimMessage.Status.SendSucc && data.sessionType == NimTeamExt.TeamType.GROUP.get()) {
                itemView.to_image_read_status.text = itemView.context.getString(R.string.im_read_stat, data.readcount)
                itemView.to_image_read_status.visibility = View.VISIBLE
            } else {
                itemView.to_image_read_status.visibility = View.INVISIBLE
            }
            // Source order: a local file path wins, then GIFs use the full url so they can
            // animate, and other remote images use the thumbnail.
            val uri = if (data.path.isNotEmpty()) {
                Uri.fromFile(File(data.path))
            } else if (data.ext.toLowerCase(Locale.ROOT) == "gif") {
                Uri.parse(data.url)
            } else {
                Uri.parse(data.thumb)
            }

            // The image view's tag holds the path of the last loaded uri, so rebinding the same
            // image skips resizing and a new Glide request.
            val url = if (itemView.image.getTag(R.id.im_image_url) == null) {
                ""
            } else {
                itemView.image.getTag(R.id.im_image_url) as String
            }
            if (url != uri.path) {
                val maxWidth = ImConfig.maxImageShowWidth.toInt()
                val minWidth = ImConfig.minImageShowWidth

                // 按图片宽高比计算显示的高和宽，长图宽度不小于最小宽度
                val ratio = data.h.toFloat() / data.w
                var h: Int
                var width: Int
                if (maxWidth < (maxWidth * ratio).toInt()) {
                    h = maxWidth
                    width = (maxWidth / ratio).toInt()
                    if (width < minWidth) {
                        width = minWidth.toInt()
                        h = maxWidth
                    }
                } else {
                    width = maxWidth
                    h = (maxWidth * ratio).toInt()
                }

                // When both dimensions are 0 the ratio is NaN, so the else branch yields width =
                // maxWidth and h = 0; this branch then sets h = maxWidth and, because data.h is 0,
                // width = maxWidth, giving a square.
                if (h == 0) {
                    h = maxWidth
                    width = if (data.h == 0L) maxWidth else (maxWidth / ratio).toInt()
                }

                // Last fallback: if width still ended at 0, use the full width and derive the
                // height from the ratio.
                if (width == 0) {
                    width = maxWidth
                    h = (maxWidth * ratio).toInt()
                }
                itemView.image.layoutParams.height = h
                itemView.image.layoutParams.width = width
                // The cover is sized to match the image exactly so the sending or failed overlay
                // covers it.
                itemView.cover.layoutParams.height = h
                itemView.cover.layoutParams.width = width
                itemView.image.setTag(R.id.im_image_url, uri.path)
                GlideLoader.load(itemView.image)
                        .load(uri)
                        .apply(com.bumptech.glide.request.RequestOptions()
                                .transform(com.bumptech.glide.load.resource.bitmap.CenterCrop(), com.werb.a.h(8.0f))
                                .placeholder(R.drawable.feed_image_placeholder)
                                .error(R.drawable.feed_image_placeholder))
                        .into(itemView.image)
            }

            // Set on every full bind, even when the load above was skipped, so this tag always
            // points at the row's current message.
            itemView.image.setTag(R.id.image, data)

            this.b(itemView.image)

            // Each of the three known statuses sets the error icon, progress bar and cover
            // together.
            if (data.success == NimMessage.Status.SendSucc) {
                itemView.to_image_error.visibility = View.GONE
                itemView.to_progress_bar.visibility = View.GONE
                itemView.cover.setViewVisible(false)
            } else if (data.success == NimMessage.Status.Sending) {
                itemView.to_image_error.visibility = View.GONE
                itemView.to_progress_bar.visibility = View.VISIBLE
                itemView.cover.setViewVisible(true)
            } else if (data.success == NimMessage.Status.SendFail) {
                itemView.to_image_error.setImageDrawable(MyApp.instance.resDrawable(R.drawable.svg_im_send_error))
                itemView.to_image_error.visibility = View.VISIBLE
                itemView.to_progress_bar.visibility = View.GONE
                itemView.cover.setViewVisible(true)
            }
            // Attached on every bind, though the error icon is only visible for SendFail.
            itemView.to_image_error.setOnClickListener(ResendClickListener(data))

            // 设置头像
            data.user?.let {
                // 显示徽章
                LogUtils.showRoleBadge(it.role, itemView.to_image_badge, 40, it.level, itemView.levelIcon)
                GlideLoader.load(itemView.to_image_head_image)
                        .load(it.avatarUrl)
                        .placeholder(R.drawable.svg_select_user_head_img_default_img)
                        .transform(com.werb.a.e())
                        .into(itemView.to_image_head_image)
            }

            itemView.to_image_head_image.setOnClickListener {
                // First checks the current user's membership in this session; the sender's member
                // record is fetched only if the user is still in the team, and a null result from
                // either lookup does nothing.
                TeamSessionManager.instance.fetchSelfMember(data.sessionId, object : SessionListener {
                    override fun dispatch(member: ChatMember?) {
                        if (member != null) {
                            if (member.inTeam) {
                                TeamSessionManager.instance.fetchMemberModel(data.sessionId, data.userId, object : SessionListener {
                                    override fun dispatch(member: ChatMember?) {
                                        member?.let {
                                            (itemView.context as ImChatActivity).showMemberInfo(it.account)
                                        }
                                    }
                                })
                            } else {
                                itemView.context.showToast(MyApp.instance.resString(R.string.im_not_in_team))
                            }
                        }
                    }
                })
            }

            this.c(itemView.image)
        } else {
            // Payload types other than Int or Boolean are ignored.
            payloads.forEach { payload ->
                when (payload) {
                    is Int -> {
                        if (data.success == NimMessage.Status.SendSucc && data.sessionType == NimTeamExt.TeamType.GROUP.get()) {
                            // Stored on data so a later full bind shows the updated count; the
                            // update is dropped unless the message was sent and the session is a
                            // group.
                            data.readcount = payload
                            itemView.to_image_read_status.text = itemView.context.getString(R.string.im_read_stat, data.readcount)
                            itemView.to_image_read_status.visibility = View.VISIBLE
                        }
                    }
                    is Boolean -> {
                        // The Boolean value is not used; the checkbox is always re-synced from the
                        // shared selection set.
                        itemView.to_image_checkbox.isChecked = getCheckedIds().contains(data.msgId)
                    }
                }
            }
        }
    }

    inner class ResendClickListener(val data: ViewImageMessage) : View.OnClickListener {
        override fun onClick(v: View) {
            // Without an AppCompatActivity there is no fragment manager, so the tap does nothing.
            val fragmentManager = (itemView.context as? AppCompatActivity)?.supportFragmentManager ?: return
            val dialog = AskDialog.newInstance()
            dialog.title(getStringRes(R.string.im_resend_message))
            dialog.positive(getStringRes(R.string.im_resend)) {
                // Wraps the message's local path and the message itself in a TextTypeHolder and
                // posts it on the default EventBus.
                org.greenrobot.eventbus.EventBus.getDefault().post(TextTypeHolder(data.path, data))
            }
            dialog.show(fragmentManager, AskDialog::class.java.simpleName)
        }
    }
}
