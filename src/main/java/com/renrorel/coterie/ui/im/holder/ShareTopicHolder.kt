/*
 * Renders one chat message that carries a shared item (a topic, VIP card, vote, live room, course,
 * goods entry or public group chat) inside a list row, and routes taps on it. The bind method
 * either applies a small read-count update from payloads or does a full bind. A full bind tints
 * the card, sets the send status and wires the clicks, then runs one block per non-null payload.
 * Each block shows or hides the shared header, text, attachment and media views, and later blocks
 * override earlier ones, so block order decides the final layout. JoinChatClickListener resolves
 * the coterie identifier and, depending on the payload present, joins the shared chat or enters
 * the coterie with a callback that opens the item. ResendClickListener asks for confirmation
 * before posting a resend event.
 */
package com.renrorel.coterie.ui.im.holder

import android.app.Activity
import android.view.View
import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.FragmentActivity
import androidx.lifecycle.ViewModelProvider
import com.renrorel.coterie.R
import com.renrorel.coterie.extension.stringOf as getString
import com.renrorel.coterie.im.presentation.dispatch.TextTypeHolder
import com.renrorel.coterie.im.presentation.model.ViewCustomMessage
import com.renrorel.coterie.network.RequestHelper
import com.renrorel.coterie.network.bindLifecycle
import com.renrorel.coterie.network.req.ImRequests
import com.renrorel.coterie.ui.home.coterie.feed.viewmodel.CoterieFeedViewModel
import com.renrorel.coterie.ui.im.event.JoinChat
import com.renrorel.coterie.utils.LogUtils
import com.renrorel.coterie.utils.ToastUtils
import com.renrorel.coterie.widget.dialog.AskDialog
import org.greenrobot.eventbus.EventBus
import android.content.Context
import android.graphics.Color
import android.graphics.PorterDuff
import android.graphics.PorterDuffColorFilter
import android.graphics.drawable.StateListDrawable
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.RelativeLayout
import androidx.appcompat.widget.AppCompatCheckBox
import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.AppCompatTextView
import androidx.emoji.widget.EmojiAppCompatTextView
import androidx.lifecycle.ViewModelProviders
import com.bumptech.glide.load.resource.bitmap.CenterCrop as g
import com.renrorel.coterie.CoterieStore
import com.renrorel.coterie.MyApp
import com.renrorel.coterie.extension.colorOf as color
import com.renrorel.coterie.extension.dpToPxFloat as dp
import com.renrorel.coterie.extension.drawableOf as drawable
import com.renrorel.coterie.extension.fileIconRes as fileIcon
import com.renrorel.coterie.extension.stringOf as string
import com.renrorel.coterie.extension.setVisible as visible
import com.renrorel.coterie.extension.visible
import com.renrorel.coterie.im.presentation.business.SessionListener
import com.renrorel.coterie.im.presentation.business.TeamSessionManager
import com.renrorel.coterie.im.presentation.model.ChatMember
import com.renrorel.coterie.im.presentation.model.IMAttachment
import com.renrorel.coterie.im.presentation.model.IMAttachmentType
import com.renrorel.coterie.im.presentation.model.IMNewAttachmentType
import com.renrorel.coterie.im.presentation.model.NimMessage
import com.renrorel.coterie.im.presentation.model.NimTeamExt
import com.renrorel.coterie.model.TopicType
import com.renrorel.coterie.network.viewmodel.UserViewModel
import com.renrorel.coterie.ui.home.coterie.feed.viewmodel.CoterieViewModel
import com.renrorel.coterie.ui.im.ImChatActivity
import com.renrorel.coterie.ui.im.ImChatViewModel
import com.renrorel.coterie.widget.MessageActionPopup as ImPopupWindow
import com.renrorel.coterie.widget.InterceptView
import com.renrorel.coterie.widget.RMBView
import com.renrorel.coterie.widget.glide.GlideApp
import com.werb.a.e
import com.werb.a.h
import com.werb.library.inject.Inject
import com.werb.library.c_2
import me.zhanghai.android.materialprogressbar.MaterialProgressBar

/**
 * Constructing this holder requires its view's context to be an AppCompatActivity, because
 * chatViewModel is resolved eagerly with a cast; the other view models are resolved lazily on
 * first use.
 */
class ShareTopicHolder(containerView: View) : c_2<ViewCustomMessage>(containerView) {

    /**
     * Filled by field injection under the key "identifier" and used only to look up the coterie
     * whose theme color tints the card.
     */
    @field:Inject("identifier")
    private var coterieId = ""

    /**
     * Declared before the view model fields because their initializers read it; Kotlin runs
     * property initializers in declaration order, so moving it below them would leave it null when
     * they run.
     */
    private val context = containerView.context

    companion object {
        /** The holder's context, for the click helpers beside it. */
        fun getContext(holder: ShareTopicHolder): Context = holder.context
    }
    /**
     * Activity-scoped, so every holder and screen in the same activity shares one instance; the
     * cast throws ClassCastException when the holder is created outside an AppCompatActivity.
     */
    private val chatViewModel: ImChatViewModel =
        ViewModelProviders.of(context as AppCompatActivity).get(ImChatViewModel::class.java)
    private val pop: ImPopupWindow by lazy { ImPopupWindow(containerView.context) }

    /**
     * Lazy, so it is only resolved the first time a group message avatar is long-pressed.
     */
    private val userViewModel: UserViewModel by lazy {
        ViewModelProvider(context as AppCompatActivity).get(UserViewModel::class.java)
    }
    /**
     * Lazy; JoinChatClickListener uses it to enter a coterie before opening a shared VIP card,
     * live room, goods entry or topic.
     */
    private val coterieViewModel: CoterieViewModel by lazy {
        ViewModelProvider(context as AppCompatActivity).get(CoterieViewModel::class.java)
    }

    /**
     * Builds the checkbox background once per holder, because it does not depend on the bound
     * message.
     */
    init {
        val states = StateListDrawable()
        states.addState(
            intArrayOf(android.R.attr.state_checked),
            drawable(
                context,
                R.drawable.ic_svg_photo_source_check
            )
        )
        // Added after the checked state on purpose: a StateListDrawable uses the first entry whose
        // states match, and an empty state set matches everything, so adding it first would keep
        // the checked icon from ever showing.
        states.addState(intArrayOf(), drawable(context, R.drawable.svg_im_2_topic_unenable_unchecked))
        // The checkbox is display-only: it is disabled and unchecked, and the full bind only
        // toggles its visibility from data.checkBoxVisible.
        with(itemView.findViewById<AppCompatCheckBox>(R.id.to_topic_checkbox)) {
            background = states
            isEnabled = false
            isChecked = false
        }
    }

    /**
     * With payloads, only the read count is refreshed; without them the whole row is rebound. A
     * payload counts only if it is an Int and the message was sent successfully to a group
     * session. For example, payload 3 on a sent group message stores readcount = 3 and shows the
     * read-status text built from it; any other payload is skipped.
     */
    override fun a(data: ViewCustomMessage, payloads: List<Any>) {
        if (payloads.isNotEmpty()) {
            payloads.forEach { payload ->
                if (payload is Int &&
                    data.success == NimMessage.Status.SendSucc &&
                    data.sessionType == NimTeamExt.TeamType.GROUP.get()
                ) {
                    // Stored on the message so a later full bind shows the same count.
                    data.readcount = payload
                    itemView.findViewById<EmojiAppCompatTextView>(R.id.message_read_status).run {
                        text = itemView.context.getString(
                            R.string.im_read_stat,
                            data.readcount
                        )
                        visibility = View.VISIBLE
                    }
                }
            }
        } else {
            // Tints the card background with the coterie theme color when the coterie is cached
            // and has one. mutate() stops the tint from reaching other drawables that share the
            // same state, and SRC_IN keeps the drawable's shape while replacing its color.
            CoterieStore.getCoterie(coterieId)?.apply {
                space?.theme_color?.let {
                    itemView.findViewById<FrameLayout>(R.id.shareContent)
                        .background
                        .mutate()
                        .colorFilter =
                        PorterDuffColorFilter(
                            it.punchColor(),
                            PorterDuff.Mode.SRC_IN
                        )
                }
            }
            // The click overlay and the checkbox share one visibility rule, data.checkBoxVisible.
            itemView.findViewById<InterceptView>(R.id.to_topic_click).visible(data.checkBoxVisible)
            itemView.findViewById<AppCompatCheckBox>(R.id.to_topic_checkbox)
                .visible(data.checkBoxVisible)

            // Read status appears only for successfully sent group messages; INVISIBLE rather than
            // GONE keeps its space, so the row layout does not shift between states.
            if (data.success == NimMessage.Status.SendSucc) {
                itemView.findViewById<EmojiAppCompatTextView>(R.id.message_read_status).run {
                    if (data.sessionType == NimTeamExt.TeamType.GROUP.get()) {
                        text = itemView.context.getString(
                            R.string.im_read_stat,
                            data.readcount
                        )
                        visibility = View.VISIBLE
                    } else {
                        visibility = View.INVISIBLE
                    }
                }
            } else {
                itemView.findViewById<EmojiAppCompatTextView>(R.id.message_read_status).run {
                    visibility = View.INVISIBLE
                }
            }

            // The message is stored as the container's tag and a new JoinChatClickListener is set
            // on every bind, so a tap always acts on the message currently bound to this reused
            // row.
            itemView.findViewById<RelativeLayout>(R.id.shareContainer).run {
                tag = data
                c(this)
                setOnClickListener(JoinChatClickListener(this@ShareTopicHolder, data))
            }

            LogUtils.log("ToShareTopicHolder")

            // Runs only when the message has a sender user attached.
            data.user?.apply {
                GlideApp.with(itemView.findViewById<AppCompatImageView>(R.id.to_topic_head_image))
                    .load(avatarUrl)
                    .placeholder(R.drawable.svg_select_user_head_img_default_img)
                    .transform(e())
                    .into(itemView.findViewById<AppCompatImageView>(R.id.to_topic_head_image))
                LogUtils.showRoleBadge(role, itemView.findViewById(R.id.to_topic_badge), 40, level ,itemView.findViewById<AppCompatImageView>(R.id.levelIcon))
            }

            // Opens the sender's team chat only when the current user is still in the session's
            // team. The first lookup checks the user's own membership, and the second fetches the
            // sender's member record and opens its teamId. A null member from either lookup ends
            // the flow silently, and the activity cast requires the row to live in ImChatActivity.
            itemView.findViewById<AppCompatImageView>(R.id.to_topic_head_image).setOnClickListener {
                TeamSessionManager.instance.fetchSelfMember(data.sessionId, object : SessionListener {
                    override fun dispatch(member: ChatMember?) {
                        if (member != null) {
                            if (member.inTeam) {
                                TeamSessionManager.instance.fetchMemberModel(
                                    data.sessionId,
                                    data.userId,
                                    object : SessionListener {
                                        override fun dispatch(member: ChatMember?) {
                                            member?.apply {
                                                (itemView.context as ImChatActivity).openChat(member.teamId)
                                            }
                                        }
                                    })
                            } else {
                                ToastUtils.show(itemView.context, string(MyApp.instance, R.string.im_not_in_team))
                            }
                        }
                    }
                })
            }

            // Sending shows only the progress bar and SendFail shows only the error icon, loaded
            // with the send-error drawable; SendSucc hides both.
            when (data.success) {
                NimMessage.Status.SendSucc -> {
                    itemView.findViewById<AppCompatImageView>(R.id.message_error).visibility = View.GONE
                    itemView.findViewById<MaterialProgressBar>(R.id.message_progress_bar).visibility = View.GONE
                }
                NimMessage.Status.Sending -> {
                    itemView.findViewById<AppCompatImageView>(R.id.message_error).visibility = View.GONE
                    itemView.findViewById<MaterialProgressBar>(R.id.message_progress_bar).visibility = View.VISIBLE
                }
                NimMessage.Status.SendFail -> {
                    itemView.findViewById<AppCompatImageView>(R.id.message_error)
                        .setImageDrawable(drawable(MyApp.instance, R.drawable.svg_im_send_error))
                    itemView.findViewById<AppCompatImageView>(R.id.message_error).visibility = View.VISIBLE
                    itemView.findViewById<MaterialProgressBar>(R.id.message_progress_bar).visibility = View.GONE
                }
            }

            // Set for every status; the icon can only be tapped while visible, which this bind
            // arranges only for SendFail.
            itemView.findViewById<AppCompatImageView>(R.id.message_error)
                .setOnClickListener(ResendClickListener(this, data))

            // Only group messages get the long-press. It resolves the conversation for this
            // session and asks userViewModel to look up the sender by account id within it.
            // Returning true consumes the press, so no click follows.
            if (data.sessionType == NimTeamExt.TeamType.GROUP.get()) {
                itemView.findViewById<AppCompatImageView>(R.id.to_topic_head_image)
                    .setOnLongClickListener {
                        val sessionId = data.sessionId

                        TeamSessionManager.instance.queryConversation(sessionId)?.apply {
                            userViewModel.findUserByAccountId(identifier, data.userId)
                        }

                        true
                    }
            }

            LogUtils.log("data.vipCard = ${data?.vipCard}")
            // A VIP card share shows the card circle's avatar and name with the VIP label and the
            // member-rights text, and hides the space info and the attachment area.
            data.vipCard?.circle?.let { card ->
                itemView.findViewById<LinearLayout>(R.id.shareHeader).visible(true)
                itemView.findViewById<AppCompatImageView>(R.id.shareUserIcon).visible(true)

                GlideApp.with(itemView.findViewById<AppCompatImageView>(R.id.shareUserIcon))
                    .load(card.avatarUrl)
                    .placeholder(R.drawable.svg_select_user_head_img_default_img)
                    .transform(e())
                    .into(itemView.findViewById<AppCompatImageView>(R.id.shareUserIcon))
                itemView.findViewById<AppCompatTextView>(R.id.shareUser).text = card.name
                itemView.findViewById<AppCompatTextView>(R.id.shareUserEnd).text = string(R.string.vip)

                itemView.findViewById<AppCompatTextView>(R.id.shareTopic).text = string(R.string.member_enjoy_rights)

                itemView.findViewById<AppCompatTextView>(R.id.shareSpaceInfo).text = String.format(
                    string(MyApp.instance, R.string.s_from_space), card.name
                )

                itemView.findViewById<AppCompatTextView>(R.id.shareSpaceInfo).visible(false)
                itemView.findViewById<FrameLayout>(R.id.shareAttLayout).visible(false)
            }

            // Each media-specific view is hidden before its block runs, so a reused row that last
            // showed a vote does not keep showing it.
            itemView.findViewById<IMVoteView>(R.id.voteView)?.apply { visible(false) }
            // Vote shares hide the header, space info and attachment; the topic text shows only
            // when the vote message is non-empty.
            data.vote?.apply vote@{
                LogUtils.log("data.vote? = $this")
                itemView.findViewById<LinearLayout>(R.id.shareHeader).visible(false)
                itemView.findViewById<AppCompatImageView>(R.id.shareUserIcon).visible(false)
                itemView.findViewById<AppCompatTextView>(R.id.shareSpaceInfo).visible(false)
                itemView.findViewById<FrameLayout>(R.id.shareAttLayout).visible(false)
                itemView.findViewById<AppCompatTextView>(R.id.shareTopic).apply {
                    setTextColor(color(MyApp.instance, R.color.colorContentText))

                    visible(!(message.isNullOrEmpty()))
                    text = message
                }
                itemView.findViewById<IMVoteView>(R.id.voteView).apply {
                    visible(true)
                    // this@vote is the vote object; a plain this here would be the IMVoteView from
                    // apply.
                    setData(this@vote)
                }
            }

            // Hidden once here for both the live and the course blocks, each of which shows it
            // again.
            itemView.findViewById<FrameLayout>(R.id.flLiveImage)?.apply { visible(false) }
            // Live share: a header with the sender's avatar and name, the cover loaded into
            // ivLiveImage, the live title and the live-share label.
            data.live?.apply {
                LogUtils.log("data.live? = $this")
                itemView.findViewById<FrameLayout>(R.id.flLiveImage).visible(true)

                itemView.findViewById<LinearLayout>(R.id.shareHeader).visible(true)
                itemView.findViewById<AppCompatImageView>(R.id.shareUserIcon).visible(true)
                data?.user?.apply {
                    GlideApp.with(itemView.findViewById<AppCompatImageView>(R.id.shareUserIcon))
                        .load(avatarUrl)
                        .placeholder(R.drawable.svg_select_user_head_img_default_img)
                        .transform(e())
                        .into(itemView.findViewById<AppCompatImageView>(R.id.shareUserIcon))
                    itemView.findViewById<AppCompatTextView>(R.id.shareUser).text = name
                }
                GlideApp.with(itemView.findViewById<AppCompatImageView>(R.id.ivLiveImage))
                    .load(cover)
                    .placeholder(R.drawable.svg_select_user_head_img_default_img)
                    .transform(
                        g(),
                        h(1f.dp)
                    )
                    .into(itemView.findViewById<AppCompatImageView>(R.id.ivLiveImage))

                itemView.findViewById<AppCompatTextView>(R.id.shareSpaceInfo).visible(false)
                itemView.findViewById<FrameLayout>(R.id.shareAttLayout).visible(false)
                itemView.findViewById<AppCompatTextView>(R.id.shareTopic).apply {
                    setTextColor(color(MyApp.instance, R.color.colorContentText))
                    text = title
                }
                itemView.findViewById<AppCompatTextView>(R.id.shareUserEnd).text = string(R.string.sLiveShare)
            }

            // Course share mirrors the live block except for the title color; if a message carried
            // both, this block runs later and its values win.
            data.course?.apply {
                LogUtils.log("data.course? = $this")
                itemView.findViewById<FrameLayout>(R.id.flLiveImage).visible(true)

                itemView.findViewById<LinearLayout>(R.id.shareHeader).visible(true)
                itemView.findViewById<AppCompatImageView>(R.id.shareUserIcon).visible(true)
                data?.user?.apply {
                    GlideApp.with(itemView.findViewById<AppCompatImageView>(R.id.shareUserIcon))
                        .load(avatarUrl)
                        .placeholder(R.drawable.svg_select_user_head_img_default_img)
                        .transform(e())
                        .into(itemView.findViewById<AppCompatImageView>(R.id.shareUserIcon))
                    itemView.findViewById<AppCompatTextView>(R.id.shareUser).text = name
                }
                GlideApp.with(itemView.findViewById<AppCompatImageView>(R.id.ivLiveImage))
                    .load(cover)
                    .placeholder(R.drawable.svg_select_user_head_img_default_img)
                    .transform(
                        g(),
                        h(1f.dp)
                    )
                    .into(itemView.findViewById<AppCompatImageView>(R.id.ivLiveImage))

                itemView.findViewById<AppCompatTextView>(R.id.shareSpaceInfo).visible(false)
                itemView.findViewById<FrameLayout>(R.id.shareAttLayout).visible(false)
                itemView.findViewById<AppCompatTextView>(R.id.shareTopic).apply {
                    setTextColor(color(MyApp.instance, R.color.colorTitleTextLevel1))
                    text = title
                }
                itemView.findViewById<AppCompatTextView>(R.id.shareUserEnd).text = string(R.string.sLiveShare)
            }

            // 商品
            itemView.findViewById<LinearLayout>(R.id.llGoods)?.visible(false)
            // Resets shareTopic and shareUserEnd before the goods block, which hides them both.
            // For a vote the topic text stays hidden when its message is empty, matching the vote
            // block.
            itemView.findViewById<AppCompatTextView>(R.id.shareTopic)
                ?.visible(data.vote == null || !data.vote?.message.isNullOrEmpty())
            itemView.findViewById<AppCompatTextView>(R.id.shareUserEnd)?.visible(true)
            // Goods share swaps the header for the goods card: image, title and prices.
            data.goods?.apply {
                LogUtils.log("data.live? = $this")
                itemView.findViewById<LinearLayout>(R.id.llGoods).visible(true)

                itemView.findViewById<LinearLayout>(R.id.shareHeader).visible(false)
                itemView.findViewById<AppCompatImageView>(R.id.shareUserIcon).visible(false)
                GlideApp.with(itemView.findViewById<AppCompatImageView>(R.id.ivGoodsImage))
                    .load(pictUrl)
                    .placeholder(R.drawable.picloading)
                    .transform(g(), h(4f))
                    .into(itemView.findViewById<AppCompatImageView>(R.id.ivGoodsImage))
                itemView.findViewById<AppCompatTextView>(R.id.tvGoodsTitle).text = goodsTitle

                itemView.findViewById<RMBView>(R.id.actualPrice).setCouponVisible(isCoupon)
                // circleThemeColor is expected as hex digits without '#', so "FF6600" becomes
                // "#FF6600"; Color.parseColor throws IllegalArgumentException for any string it
                // cannot parse.
                itemView.findViewById<RMBView>(R.id.actualPrice).setThemeColor(Color.parseColor("#" + circleThemeColor))
                // The original price shows only when it differs from the discounted price: 99
                // against 99 hides it, while 99 against 129 shows 129 beside 99.
                itemView.findViewById<RMBView>(R.id.reservePrice).visible(discountPrice != reservePrice)
                itemView.findViewById<RMBView>(R.id.reservePrice).setCouponInvisible(isCoupon)
                itemView.findViewById<RMBView>(R.id.actualPrice).setPrice(discountPrice)
                itemView.findViewById<RMBView>(R.id.reservePrice).setPrice(reservePrice)

                itemView.findViewById<AppCompatTextView>(R.id.shareSpaceInfo).visible(false)
                itemView.findViewById<FrameLayout>(R.id.shareAttLayout).visible(false)
                itemView.findViewById<AppCompatTextView>(R.id.shareTopic).visible(false)
                itemView.findViewById<AppCompatTextView>(R.id.shareUserEnd).visible(false)
            }

            // 分享话题文本
            data.sharedTopic?.apply {
                // Topic share: the header shows the topic creator's avatar and nickname.
                itemView.findViewById<LinearLayout>(R.id.shareHeader).visible(true)
                itemView.findViewById<AppCompatImageView>(R.id.shareUserIcon).visible(true)
                topic.creator.apply {
                    GlideApp.with(itemView.findViewById<AppCompatImageView>(R.id.shareUserIcon))
                        .load(avatar_url)
                        .placeholder(R.drawable.svg_select_user_head_img_default_img)
                        .transform(e())
                        .into(itemView.findViewById<AppCompatImageView>(R.id.shareUserIcon))
                    itemView.findViewById<AppCompatTextView>(R.id.shareUser).text = nickname
                }

                // The label comes from topic_type: TOPIC and CHECK_IN_NOTE each get their own
                // string, and any other type leaves the label text unchanged.
                if (topic.topic_type == TopicType.TOPIC.type) itemView.findViewById<AppCompatTextView>(
                    R.id.shareUserEnd
                ).text = string(MyApp.instance, R.string.sTopic)
                else if (topic.topic_type == TopicType.CHECK_IN_NOTE.type) itemView.findViewById<AppCompatTextView>(
                    R.id.shareUserEnd
                ).text = string(MyApp.instance, R.string.sCheck_in_note)

                // The text is set before bindAttachment runs, because the attachment branches
                // check whether shareTopic is blank to choose the assist color.
                topic.text?.let { topicText ->
                    itemView.findViewById<AppCompatTextView>(R.id.shareTopic).apply {
                        setTextColor(color(MyApp.instance, R.color.colorContentText))
                        text = topicText
                    }
                }

                // result stays false when there is no attachment, so the attachment area is
                // hidden; bindAttachment also returns false when its image or file data is
                // missing.
                var result = false
                if (topic.attachment != null) {
                    result = bindAttachment(topic.attachment!!)
                }

                if (!result) itemView.findViewById<FrameLayout>(R.id.shareAttLayout).visibility = View.GONE

                if (!data.spaceName.equals(circle.name)) {
                    itemView.findViewById<AppCompatTextView>(R.id.shareSpaceInfo).apply {
                        visibility = View.VISIBLE
                        text = String.format(string(MyApp.instance, R.string.s_from_space), circle.name)
                    }
                } else itemView.findViewById<AppCompatTextView>(R.id.shareSpaceInfo).visibility = View.GONE
            }

            // 分享公共群信息
            LogUtils.log("data.sharedChat = ${data.sharedPublicGroupChat}")
            // Public group chat share fills the chat avatar, name and description views.
            data.sharedPublicGroupChat?.let {
                GlideApp.with(itemView.findViewById<AppCompatImageView>(R.id.chatAvatar))
                    .load(it.avatarUrl)
                    .placeholder(R.drawable.svg_select_user_head_img_default_img)
                    .transform(e())
                    .into(itemView.findViewById<AppCompatImageView>(R.id.chatAvatar))
                itemView.findViewById<AppCompatTextView>(R.id.chatName).text = it.name
                itemView.findViewById<AppCompatTextView>(R.id.chatDesc).text = it.desc
            }
            itemView.findViewById<AppCompatTextView>(R.id.shareSpaceInfo)?.visibility = View.GONE
        }
    }

    // Returns false when the attachment area should be hidden.
    private fun bindAttachment(attachment: IMAttachment): Boolean {
        // Shown up front; each branch then decides what to show, and the caller hides the area
        // again on a false result.
        itemView.findViewById<FrameLayout>(R.id.shareAttLayout).visibility = View.VISIBLE
        // new_type, when set, takes precedence over type. It is matched against
        // IMNewAttachmentType names, and only a null new_type falls through to the type-based
        // branches.
        return attachment.new_type?.run {
            when (this) {
                // Audio uses fixed drawables only; no image is loaded from the network.
                IMNewAttachmentType.audio.name -> {
                    itemView.findViewById<AppCompatImageView>(R.id.shareAtt).visibility = View.VISIBLE
                    itemView.findViewById<View>(R.id.shareFileType).visibility = View.GONE

                    itemView.findViewById<AppCompatImageView>(R.id.shareAttFile).visibility = View.VISIBLE
                    itemView.findViewById<AppCompatTextView>(R.id.shareTopic).apply {
                        if (this.text.isNullOrBlank()) {
                            setTextColor(color(MyApp.instance, R.color.colorAssistText))
                        }
                    }
                    itemView.findViewById<AppCompatImageView>(R.id.shareAtt).background =
                        drawable(MyApp.instance, R.drawable.svg_notify_audio)
                    itemView.findViewById<AppCompatImageView>(R.id.shareAttFile).background =
                        drawable(MyApp.instance, R.drawable.svg_audio_voice)
                    true
                }
                IMNewAttachmentType.video.name -> {
                    itemView.findViewById<AppCompatImageView>(R.id.shareAtt).visibility = View.VISIBLE
                    itemView.findViewById<View>(R.id.shareFileType).visibility = View.GONE

                    itemView.findViewById<AppCompatImageView>(R.id.shareAttFile).visibility = View.VISIBLE
                    itemView.findViewById<AppCompatTextView>(R.id.shareTopic).apply {
                        if (this.text.isNullOrBlank()) {
                            setTextColor(color(MyApp.instance, R.color.colorAssistText))
                        }
                    }
                    itemView.findViewById<AppCompatImageView>(R.id.shareAttFile).background =
                        drawable(MyApp.instance, R.drawable.svg_notify_video)
                    // The video cover loads into shareAtt, with the video badge set as the
                    // background of shareAttFile.
                    GlideApp.with(itemView.findViewById<AppCompatImageView>(R.id.shareAtt))
                        .load(attachment.video?.cover_url)
                        .transform(g(), h(3f))
                        .into(itemView.findViewById<AppCompatImageView>(R.id.shareAtt))
                    true
                }

                else -> {
                    // Unrecognized new_type values hide the area here and still return true, so
                    // the caller does not hide it a second time.
                    itemView.findViewById<FrameLayout>(R.id.shareAttLayout).visibility = View.GONE
                    true
                }
            }
        } ?: kotlin.run {
            when (attachment.type) {
                IMAttachmentType.image -> {
                    itemView.findViewById<AppCompatImageView>(R.id.shareAtt).visibility = View.VISIBLE
                    itemView.findViewById<View>(R.id.shareFileType).visibility = View.GONE

                    itemView.findViewById<AppCompatImageView>(R.id.shareAttFile).visibility = View.GONE
                    itemView.findViewById<AppCompatTextView>(R.id.shareTopic).apply {
                        if (this.text.isNullOrBlank()) {
                            setTextColor(color(MyApp.instance, R.color.colorAssistText))
                        }
                    }
                    // Returns false when the image data is missing, which makes the caller hide
                    // the attachment area.
                    attachment.image?.run {
                        GlideApp.with(itemView.findViewById<AppCompatImageView>(R.id.shareAtt))
                            .load(url)
                            .transform(g(), h(1f))
                            .into(itemView.findViewById<AppCompatImageView>(R.id.shareAtt))
                        true
                    } ?: false
                }
                IMAttachmentType.file -> {
                    itemView.findViewById<AppCompatImageView>(R.id.shareAtt).visibility = View.GONE
                    itemView.findViewById<View>(R.id.shareFileType).visibility = View.VISIBLE

                    itemView.findViewById<AppCompatImageView>(R.id.shareAttFile).visibility = View.VISIBLE
                    itemView.findViewById<AppCompatTextView>(R.id.shareTopic).apply {
                        if (this.text.isNullOrBlank()) {
                            setTextColor(color(MyApp.instance, R.color.colorAssistText))
                        }
                    }
                    attachment.file?.run {
                        // A result of -1 is treated as no icon, and the previous background is
                        // kept; context here is the holder's field.
                        val icon = ext.fileIcon()
                        if (icon != -1) {
                            itemView.findViewById<AppCompatImageView>(R.id.shareAttFile)
                                .background = drawable(context, icon)
                        }
                        true
                    } ?: false
                }
            }
        }
    }
    /**
     * Holds the holder and the message bound when the listener was set. The message is fixed at
     * that point, while the holder's context and view model are read at tap time.
     */
    class JoinChatClickListener(
        val holder: ShareTopicHolder,
        val message: ViewCustomMessage
    ) : View.OnClickListener {
        /**
         * Payloads are tried in a fixed priority (public group chat, VIP card, live, course,
         * goods, then topic or vote), and the first one present handles the tap and returns.
         */
        override fun onClick(v: View) {
            // The coterie identifier comes from whichever shared payload the message carries
            val identifier = message.sharedTopic?.circle?.identifier
                ?: message.sharedPublicGroupChat?.circleIdentifier
                ?: message.vipCard?.circle?.identifier
                ?: message.vote?.circleIdentifier
                ?: message.live?.circleIdentifier
                ?: message.course?.identifier
                ?: message.goods?.circleIdentifier

            // With no identifier from any payload, the tap does nothing.
            identifier ?: return

            val sharedChat = message.sharedPublicGroupChat
            if (sharedChat != null) {
                LogUtils.log("conversation.id = ${message.id} data.sharedChat?.tid = ${message.sharedPublicGroupChat?.tid}")
                // A message whose id equals the shared chat's tid is treated as already joined:
                // the toast shows and no request is sent.
                if (message.id == message.sharedPublicGroupChat?.tid) {
                    ToastUtils.show(getString(R.string.already_join_chat))
                    return
                }
                // Ignores the tap when the row is not hosted in an AppCompatActivity.
                val activity = holder.context as? AppCompatActivity ?: return

                val fragmentManager = activity.supportFragmentManager

                // Requests the shared chat by its chatId and circle identifier, sending each as an
                // empty string when missing, with the loading transformer keyed by the resolved
                // identifier. Success goes to ChatInfoConsumer with the fragment manager and
                // errors go to ThrowableIgnoreConsumer. The subscription is bound to the hosting
                // activity through bindLifecycle.
                RequestHelper.applySchedulers(
                    ImRequests.getImApi().selectOneChat(
                        JoinChat(
                            chatId = message.sharedPublicGroupChat?.chatId ?: "",
                            identifier = message.sharedPublicGroupChat?.circleIdentifier ?: ""
                        )
                    )
                )
                    .compose(RequestHelper.loadingTransformer(identifier))
                    .subscribe(ChatInfoConsumer(this, fragmentManager), ThrowableIgnoreConsumer())
                    .bindLifecycle(holder.context as FragmentActivity)
                return
            }

            val vipCircleIdentifier = message.vipCard?.circle?.identifier
            // A VIP card without a circle identifier stops here instead of falling through to the
            // later branches.
            if (message.vipCard != null) {
                if (vipCircleIdentifier == null) {
                    return
                }
                (holder.context as? Activity)?.also {
                    // MemberOrPreviewCallback receives the result of entering the VIP circle,
                    // along with the activity and the identifier.
                    holder.coterieViewModel.enterCoterie(
                        vipCircleIdentifier,
                        MemberOrPreviewCallback(it, this, vipCircleIdentifier)
                    )
                }
                return
            }

            val live = message.live
            if (live != null) {
                val circleId = live.circleIdentifier
                (holder.context as? Activity)?.also {
                    // LiveRoomOpener is handed the live payload and the listener along with the
                    // circle identifier.
                    holder.coterieViewModel.enterCoterie(
                        circleId,
                        LiveRoomOpener(it, circleId, live, this)
                    )
                }
                return
            }

            val course = message.course
            if (course != null) {
                // Course taps use the activity-scoped CoterieFeedViewModel instead of
                // coterieViewModel, and run only when the context is an AppCompatActivity.
                val circleId = course.identifier
                (holder.context as? AppCompatActivity)?.also { act ->
                    ViewModelProvider(act).get(CoterieFeedViewModel::class.java)
                        .enterCoterie(circleId, CourseOpener(act, circleId, course))
                }
                return
            }

            val goods = message.goods
            goods?.also {
                val circleId = it.circleIdentifier
                // Non-activity contexts skip entering but still return, so goods never falls
                // through to the topic branch.
                when (holder.context) {
                    is Activity -> holder.coterieViewModel.enterCoterie(
                        circleId, GoodsOpener(circleId, it, this)
                    )
                }
                return
            }

            // Topic or vote: the branch needs either a shared topic or a non-empty vote topicID.
            val topic = message.sharedTopic?.topic
            val topicID = message.vote?.topicID

            if (topic == null && topicID.isNullOrEmpty()) {
                return
            }

            // Enters with the identifier resolved at the top, which prefers the shared topic's
            // circle over the vote's circleIdentifier.
            when (holder.context) {
                is Activity ->
                    holder.coterieViewModel.enterCoterie(
                        identifier,
                        TopicOpener(this, topic, identifier, topicID)
                    )
            }
        }
    }

    /**
     * Confirms with the user before resending a failed message.
     */
    class ResendClickListener(
        private val holder: ShareTopicHolder,
        private val message: ViewCustomMessage
    ) : View.OnClickListener {
        override fun onClick(v: View) {
            // Returns without a dialog when the context is not an AppCompatActivity, because the
            // dialog needs its fragment manager.
            val supportFragmentManager =
                (holder.itemView.context as? AppCompatActivity)?.supportFragmentManager ?: return
            val dialog = AskDialog.newInstance()
            dialog.content(getString(R.string.im_resend_message))
            dialog.positive(getString(R.string.im_resend)) {
                // Posts a TextTypeHolder with empty text and this message to the default EventBus;
                // whichever subscriber is registered for that event type receives it, and nothing
                // here resends directly.
                EventBus.getDefault().post(TextTypeHolder("", message))
            }
            dialog.show(supportFragmentManager, AskDialog::class.java.simpleName)
        }
    }

}
