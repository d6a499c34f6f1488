/*
 * Binds one custom chat message into a list row: a sender header, a read-count label, and one
 * share card picked by which fields of the message are non-null (VIP card, vote, live, course,
 * goods, shared topic, public group chat). Called with payloads, bindData only refreshes the read
 * count; a full bind resets each card's views and then fills the ones whose data is present. Later
 * sections can override views set by earlier ones, so the order of the sections in bindData
 * matters. The activity-scoped ImChatViewModel supplies the current coterie state that decides
 * whether the read count is shown. The nested classes are callbacks: openers that navigate once a
 * CoterieDetailResponse is available, and a ChatInfo consumer that toasts, shows an apply dialog,
 * calls the join API, or opens the chat after a two-second loading flag.
 */
package com.renrorel.coterie.ui.im.holder

import android.app.Activity
import android.content.Context
import android.view.View
import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.FragmentActivity
import androidx.fragment.app.FragmentManager
import com.renrorel.coterie.CourseNavigator
import com.renrorel.coterie.NewHomeActivity
import com.renrorel.coterie.R
import com.renrorel.coterie.api.response.CoterieDetailResponse
import com.renrorel.coterie.extension.stringOf
import com.renrorel.coterie.im.presentation.model.CourseMessage
import com.renrorel.coterie.im.presentation.model.GoodsMessage
import com.renrorel.coterie.im.presentation.model.IMTopic
import com.renrorel.coterie.im.presentation.model.LiveMessage
import com.renrorel.coterie.LiveDataCache
import com.renrorel.coterie.model.TopicType
import com.renrorel.coterie.network.bindLifecycle
import com.renrorel.coterie.network.req.IMApi
import com.renrorel.coterie.network.transformer
import com.renrorel.coterie.network.wrap
import com.renrorel.coterie.ui.base.AppBaseActivity
import com.renrorel.coterie.ui.browser.CreateLiveActivity
import com.renrorel.coterie.ui.home.coterie.detail.CoterieDetailActivity
import com.renrorel.coterie.ui.home.coterie.feed.NewCoteriePreviewActivity
import com.renrorel.coterie.ui.home.coterie.setting.MemberDetailActivity
import com.renrorel.coterie.ui.im.event.ChatInfo
import com.renrorel.coterie.ui.im.event.JoinChat
import com.renrorel.coterie.utils.LogUtils
import com.renrorel.coterie.utils.ToastUtils
import com.renrorel.coterie.widget.MessageActionPopup
import com.renrorel.coterie.widget.dialog.ApplyJoinToChatDialog
import io.reactivex.functions.Consumer
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import android.graphics.Color
import android.graphics.PorterDuff
import android.graphics.PorterDuffColorFilter
import android.graphics.drawable.StateListDrawable
import android.text.SpannableStringBuilder
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.RelativeLayout
import androidx.appcompat.widget.AppCompatCheckBox
import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.AppCompatTextView
import androidx.emoji.widget.EmojiAppCompatTextView
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.ViewModelProviders
import com.bumptech.glide.load.resource.bitmap.CenterCrop as g
import com.renrorel.coterie.MyApp
import com.renrorel.coterie.extension.colorOf
import com.renrorel.coterie.extension.dpToPx
import com.renrorel.coterie.extension.dpToPxFloat
import com.renrorel.coterie.extension.drawableOf
import com.renrorel.coterie.extension.fileIconRes
import com.renrorel.coterie.extension.setVisible as visible
import com.renrorel.coterie.extension.visible
import com.renrorel.coterie.im.presentation.business.SessionListener
import com.renrorel.coterie.im.presentation.business.TeamSessionManager
import com.renrorel.coterie.im.presentation.model.ChatMember
import com.renrorel.coterie.im.presentation.model.IMAttachmentType
import com.renrorel.coterie.im.presentation.model.IMNewAttachmentType
import com.renrorel.coterie.im.presentation.model.NimTeamExt
import com.renrorel.coterie.im.presentation.model.ViewCustomMessage
import com.renrorel.coterie.model.UserRole
import com.renrorel.coterie.network.viewmodel.UserViewModel
import com.renrorel.coterie.ui.im.ImChatActivity
import com.renrorel.coterie.ui.im.ImChatViewModel
import com.renrorel.coterie.utils.LogUtils.log as log
import com.renrorel.coterie.utils.showRoleBadge as setRoleBadge
import com.renrorel.coterie.utils.show as showToast
import com.renrorel.coterie.widget.EndImageTextView
import com.renrorel.coterie.widget.MessageActionPopup as ImPopupWindow
import com.renrorel.coterie.widget.InterceptView
import com.renrorel.coterie.widget.RMBView
import com.renrorel.coterie.widget.glide.GlideApp
import com.werb.a.e
import com.werb.a.h
import com.werb.library.MoreViewHolder

/**
 * The item view must be inflated with an AppCompatActivity context, because the field initializers
 * below cast it to one while the holder is being constructed.
 */
class CustomMessageHolder(containerView: View) : MoreViewHolder<ViewCustomMessage>(containerView) {

    /**
     * Lazy, so the cast and ViewModel lookup only happen on the first group long-press. By then
     * `context` has been initialized, which is not yet true while the eager initializers above it
     * run.
     */
    private val userViewModel by lazy { ViewModelProvider(context as AppCompatActivity).get(UserViewModel::class.java) }

    /**
     * Resolved eagerly from containerView.context rather than `context`, because `context` is
     * declared on the next line and is not yet initialized here. Being activity-scoped, every
     * holder in the chat reads the same currentCoterieState.
     */
    private val viewModel = ViewModelProviders.of(containerView.context as AppCompatActivity).get(ImChatViewModel::class.java)
    val context = containerView.context

    /** The holder's context, for its click helpers. */
    fun getActivity(): Context = context
    private val pop by lazy { ImPopupWindow(containerView.context) }

    init {
        // Background for the read-only selection checkbox: the check drawable in the checked
        // state, and the unchecked drawable otherwise.
        val stateListDrawable = StateListDrawable()
        stateListDrawable.addState(
                intArrayOf(android.R.attr.state_checked),
                context.drawableOf(R.drawable.ic_svg_photo_source_check)
        )

        // The empty state set matches every state, and StateListDrawable picks the first entry
        // that matches. This entry must therefore stay after the checked entry, or the checked
        // drawable would never show.
        stateListDrawable.addState(
                intArrayOf(),
                context.drawableOf(R.drawable.svg_im_2_topic_unenable_unchecked)

        )


        itemView.findViewById<AppCompatCheckBox>(R.id.from_topic_checkbox).background = stateListDrawable
        // Disabled so that touching the box does not toggle it; its checked state only changes
        // when code sets it.
        itemView.findViewById<AppCompatCheckBox>(R.id.from_topic_checkbox).isEnabled = false
    }

    /**
     * A non-empty payload list means a partial update that only touches the read-status label. An
     * empty list means a full rebind of every section below.
     */
    override fun bindData(data: ViewCustomMessage, payloads: List<Any>) {
        // Each Int payload is taken as a new read count; any other payload type is skipped.
        // Example: payloads [5] in a group session, with a role other than member, sets readcount
        // to 5 and shows the im_read_stat text built from 5. The return below keeps the rest of
        // the row as it was.
        if (payloads.isNotEmpty()) {
            payloads.forEach {
                if (it !is Int) return@forEach
                // Without a loaded coterie state there is no role to test, so the payload is
                // dropped without changing the label.
                if (viewModel.currentCoterieState.value == null) return@forEach
                val isTeamSession = data.sessionType == NimTeamExt.TeamType.GROUP.get()
                // This is true for any role that is not member, including a null role on a loaded
                // state.
                val isMyRole = viewModel.currentCoterieState.value?.role != UserRole.member
                if (!isTeamSession || !isMyRole) return@forEach
                // The count is stored on the message so that a later full bind shows the same
                // number.
                data.readcount = it
                itemView.findViewById<EmojiAppCompatTextView>(R.id.message_read_status).text =
                        itemView.context.getString(R.string.im_read_stat, data.readcount)
                itemView.findViewById<EmojiAppCompatTextView>(R.id.message_read_status).visibility = View.VISIBLE
            }
            return
        }
        // mutate() gives this view its own drawable state before tinting. Without it, the colour
        // filter could spread to other views that share the same resource drawable.
        itemView.findViewById<FrameLayout>(R.id.shareContent).background.mutate().colorFilter = PorterDuffColorFilter(colorOf(R.color.colorCardBgLevel2), PorterDuff.Mode.SRC_IN)

        // The tap-intercepting overlay and the checkbox appear and disappear together, following
        // the message's checkBoxVisible flag.
        itemView.findViewById<InterceptView>(R.id.from_topic_click).visible(data.checkBoxVisible)
        itemView.findViewById<AppCompatCheckBox>(R.id.from_topic_checkbox).visible(data.checkBoxVisible)
        // The container is tagged with the message before its listeners are attached, so handlers
        // that only get the view can read the message back from it.
        itemView.findViewById<RelativeLayout>(R.id.shareContainer).tag = data
        addOnClickListener(itemView.findViewById<RelativeLayout>(R.id.shareContainer))
        itemView.findViewById<RelativeLayout>(R.id.shareContainer).setOnClickListener(ViewCustomMessageClickListener(this, data))
        // When the message has no user, the avatar, badge and nickname are not touched, so a
        // recycled row keeps what its previous bind set.
        val message_topic = data.user
        if (message_topic != null) {
            GlideApp.with(itemView.findViewById<AppCompatImageView>(R.id.from_topic_head_image))
                    .load(message_topic.avatarUrl)
                    .placeholder(R.drawable.svg_select_user_head_img_default_img)
                    .transform(e())
                    .into(itemView.findViewById<AppCompatImageView>(R.id.from_topic_head_image))
            // Shows the role badge and level icon from the sender's role and level.
            setRoleBadge(
                    message_topic.role,
                    itemView.findViewById<AppCompatImageView>(R.id.from_topic_badge),
                    40,
                    message_topic.level,
                    itemView.findViewById<AppCompatImageView>(R.id.levelIcon)
            )
            // The nickname is handed over as a spannable, together with the VIP flag, a 12dp size
            // converted to pixels, and the message identifier, for EndImageTextView to lay out.
            val customText = SpannableStringBuilder(message_topic.nickname)
            itemView.findViewById<EndImageTextView>(R.id.from_topic_nickname).setContent(
                    message_topic.isVip,
                    customText,
                    dpToPx(12.0f),
                    data.identifier
            )
        }
        // The read label is only decided once a coterie state exists; otherwise its visibility
        // stays as the previous bind left it. INVISIBLE, rather than GONE, keeps the label's space
        // in the layout.
        if (viewModel.currentCoterieState.value != null) {
            val isTeamSession = data.sessionType == NimTeamExt.TeamType.GROUP.get()
            val isMyRole = viewModel.currentCoterieState.value?.role != UserRole.member
            if (isTeamSession && isMyRole) {
                itemView.findViewById<EmojiAppCompatTextView>(R.id.message_read_status).text =
                        itemView.context.getString(R.string.im_read_stat, data.readcount)
                itemView.findViewById<EmojiAppCompatTextView>(R.id.message_read_status).visibility = View.VISIBLE
            } else {
                itemView.findViewById<EmojiAppCompatTextView>(R.id.message_read_status).visibility = View.INVISIBLE
            }
        }
        // Tapping the avatar runs two lookups in a chain. First the current user's membership in
        // the session is fetched, and only if that user is in the team is the sender's member
        // record fetched and a session started with that member's userId. A null result at either
        // step does nothing, and a self record outside the team shows the im_not_in_team toast.
        // The row's context must be an ImChatActivity.
        itemView.findViewById<AppCompatImageView>(R.id.from_topic_head_image)
                .setOnClickListener {
                    TeamSessionManager.instance.fetchSelfMember(
                            data.sessionId,
                            object : SessionListener {
                                override fun dispatch(self: ChatMember?) {
                                    if (self != null) {
                                        if (self.isInTeam) {
                                            TeamSessionManager.instance.fetchMemberModel(
                                                    data.sessionId,
                                                    data.userId,
                                                    object : SessionListener {
                                                        override fun dispatch(member: ChatMember?) {
                                                            if (member != null) {
                                                                (itemView.context as ImChatActivity).startSession(
                                                                        member.userId
                                                                )
                                                            }
                                                        }
                                                    }
                                            )
                                        } else {
                                            showToast(itemView.context, stringOf(MyApp.instance, R.string.im_not_in_team))
                                        }
                                    }
                                }
                            }
                    )
                }

        // The long-press is only attached in group sessions. It resolves the conversation for the
        // session and asks userViewModel to look up the sender by the conversation identifier and
        // userId. Returning true consumes the long-press.
        if (data.sessionType == NimTeamExt.TeamType.GROUP.get()) {
            itemView.findViewById<AppCompatImageView>(R.id.from_topic_head_image).setOnLongClickListener {
                val conversation =
                        TeamSessionManager.instance.queryConversation(data.sessionId)
                if (conversation != null) {
                    userViewModel.findUserByAccountId(
                            conversation.identifier,
                            data.userId
                    )
                }
                return@setOnLongClickListener true
            }
        }

        // VIP-card share: the header shows the circle's avatar and name with VIP labels, and the
        // attachment area is hidden.
        data.vipCard?.circle?.let { t ->
            itemView.findViewById<LinearLayout>(R.id.shareHeader).visible(true)
            itemView.findViewById<AppCompatImageView>(R.id.shareUserIcon).visible(true)
            GlideApp.with(itemView.findViewById<AppCompatImageView>(R.id.shareUserIcon))
                    .load(t.avatarUrl)
                    .placeholder(R.drawable.svg_select_user_head_img_default_img)
                    .transform(e())
                    .into(itemView.findViewById<AppCompatImageView>(R.id.shareUserIcon))
            itemView.findViewById<AppCompatTextView>(R.id.shareUser).text = t.name
            itemView.findViewById<AppCompatTextView>(R.id.shareUserEnd).text = stringOf(R.string.vip)
            itemView.findViewById<AppCompatTextView>(R.id.shareTopic).text = stringOf(R.string.member_enjoy_rights)
            // The text is set even though the view is hidden next. The final statement of this
            // method hides shareSpaceInfo unless a shared topic is bound.
            itemView.findViewById<AppCompatTextView>(R.id.shareSpaceInfo).text = String.format(stringOf(MyApp.instance, R.string.s_from_space), t.name)
            itemView.findViewById<AppCompatTextView>(R.id.shareSpaceInfo).visible(false)
            itemView.findViewById<FrameLayout>(R.id.shareAttLayout).visible(false)
        }

        // The vote view is hidden on every bind and shown again only for a vote message. The safe
        // call guards against findViewById returning null when the view is absent from the
        // inflated layout.
        itemView.findViewById<IMVoteView>(R.id.voteView)?.visible(false)
        data.vote?.also { vote ->
            log("data.vote? = $vote")
            itemView.findViewById<LinearLayout>(R.id.shareHeader).visible(false)
            itemView.findViewById<AppCompatImageView>(R.id.shareUserIcon).visible(false)
            itemView.findViewById<AppCompatTextView>(R.id.shareSpaceInfo).visible(false)
            itemView.findViewById<FrameLayout>(R.id.shareAttLayout).visible(false)
            itemView.findViewById<AppCompatTextView>(R.id.shareTopic).setTextColor(colorOf(MyApp.instance, R.color.colorContentText))
            // For a vote, the topic line is only shown when the vote carries a non-empty message.
            itemView.findViewById<AppCompatTextView>(R.id.shareTopic).visible(!vote.message.isNullOrEmpty())
            itemView.findViewById<AppCompatTextView>(R.id.shareTopic).text = vote.message
            itemView.findViewById<IMVoteView>(R.id.voteView).visible(true)
            itemView.findViewById<IMVoteView>(R.id.voteView).setData(vote)
        }


        // The live/course cover frame starts hidden on every bind. Only the live and course
        // sections below show it.
        itemView.findViewById<FrameLayout>(R.id.flLiveImage)?.visible(false)
        data.live?.also { live ->
            log("data.live? = $live")
            itemView.findViewById<FrameLayout>(R.id.flLiveImage).visible(true)
            itemView.findViewById<LinearLayout>(R.id.shareHeader).visible(true)
            itemView.findViewById<AppCompatImageView>(R.id.shareUserIcon).visible(true)
            // The header for a live share uses the sender's avatar and nickname, and is only
            // filled when the message has a user.
            data.user?.let {
                GlideApp.with(itemView.findViewById<AppCompatImageView>(R.id.shareUserIcon))
                        .load(it.avatarUrl)
                        .placeholder(R.drawable.svg_select_user_head_img_default_img)
                        .transform(e())
                        .into(itemView.findViewById<AppCompatImageView>(R.id.shareUserIcon))
                itemView.findViewById<AppCompatTextView>(R.id.shareUser).text = it.nickname
            }

            GlideApp.with(itemView.findViewById<AppCompatImageView>(R.id.ivLiveImage))
                    .load(live.cover)
                    .placeholder(R.drawable.svg_select_user_head_img_default_img)
                    .transform(g(), h(dpToPxFloat(1.0f)))
                    .into(itemView.findViewById<AppCompatImageView>(R.id.ivLiveImage))
            itemView.findViewById<AppCompatTextView>(R.id.shareSpaceInfo).visible(false)
            itemView.findViewById<FrameLayout>(R.id.shareAttLayout).visible(false)
            itemView.findViewById<AppCompatTextView>(R.id.shareTopic).setTextColor(colorOf(MyApp.instance, R.color.colorContentText))
            itemView.findViewById<AppCompatTextView>(R.id.shareTopic).text = live.title
            itemView.findViewById<AppCompatTextView>(R.id.shareUserEnd).text = stringOf(R.string.sLiveShare)
        }

        //公开点播课
        data.course?.also { course ->
            log("data.course? = $course")
            itemView.findViewById<FrameLayout>(R.id.flLiveImage).visible(true)
            itemView.findViewById<LinearLayout>(R.id.shareHeader).visible(true)
            itemView.findViewById<AppCompatImageView>(R.id.shareUserIcon).visible(true)
            data.user?.let {
                GlideApp.with(itemView.findViewById<AppCompatImageView>(R.id.shareUserIcon))
                        .load(it.avatarUrl)
                        .placeholder(R.drawable.svg_select_user_head_img_default_img)
                        .transform(e())
                        .into(itemView.findViewById<AppCompatImageView>(R.id.shareUserIcon))
                itemView.findViewById<AppCompatTextView>(R.id.shareUser).text = it.nickname
            }

            GlideApp.with(itemView.findViewById<AppCompatImageView>(R.id.ivLiveImage))
                    .load(course.cover)
                    .placeholder(R.drawable.svg_select_user_head_img_default_img)
                    .transform(g(), h(dpToPxFloat(1.0f)))
                    .into(itemView.findViewById<AppCompatImageView>(R.id.ivLiveImage))
            itemView.findViewById<AppCompatTextView>(R.id.shareSpaceInfo).visible(false)
            itemView.findViewById<FrameLayout>(R.id.shareAttLayout).visible(false)
            itemView.findViewById<AppCompatTextView>(R.id.shareTopic).setTextColor(colorOf(MyApp.instance, R.color.colorTitleTextLevel1))
            itemView.findViewById<AppCompatTextView>(R.id.shareTopic).text = course.title
            itemView.findViewById<AppCompatTextView>(R.id.shareUserEnd).text = stringOf(R.string.sLiveShare)
        }

        // These resets run for every row, after the vote, live and course sections above. Goods is
        // the only section below that hides shareTopic and shareUserEnd again.
        itemView.findViewById<LinearLayout>(R.id.llGoods)?.visible(false)
        itemView.findViewById<AppCompatTextView>(R.id.shareTopic)?.visible(true)
        itemView.findViewById<AppCompatTextView>(R.id.shareUserEnd)?.visible(true)
        data.goods?.also { goods ->
            log("data.live? = $goods")
            itemView.findViewById<LinearLayout>(R.id.llGoods).visible(true)
            itemView.findViewById<LinearLayout>(R.id.shareHeader).visible(false)
            itemView.findViewById<AppCompatImageView>(R.id.shareUserIcon).visible(false)

            GlideApp.with(itemView.findViewById<AppCompatImageView>(R.id.ivGoodsImage))
                    .load(goods.pictUrl)
                    .placeholder(R.drawable.picloading)
                    .transform(g(), h(4f))
                    .into(itemView.findViewById<AppCompatImageView>(R.id.ivGoodsImage))

            itemView.findViewById<AppCompatTextView>(R.id.tvGoodsTitle).text = goods.goodsTitle
            itemView.findViewById<RMBView>(R.id.actualPrice).setCouponVisible(goods.isCoupon)
            // The theme colour is stored without a leading '#', so one is prepended before
            // parsing. For example, "FF5500" becomes "#FF5500". Color.parseColor throws
            // IllegalArgumentException for any text that is not a valid colour, including "#null"
            // for a null value.
            itemView.findViewById<RMBView>(R.id.actualPrice).setThemeColor(Color.parseColor("#${goods.circleThemeColor}"))
            // The reserve price is only shown when it differs from the discount price. For
            // example, discount 39 against reserve 59 shows both prices, while 59 against 59 shows
            // only the actual price.
            itemView.findViewById<RMBView>(R.id.reservePrice).visible(goods.discountPrice != goods.reservePrice)
            itemView.findViewById<RMBView>(R.id.reservePrice).setCouponInvisible(goods.isCoupon)
            itemView.findViewById<RMBView>(R.id.actualPrice).setPrice(goods.discountPrice)
            itemView.findViewById<RMBView>(R.id.reservePrice).setPrice(goods.reservePrice)
            itemView.findViewById<AppCompatTextView>(R.id.shareSpaceInfo).visible(false)
            itemView.findViewById<FrameLayout>(R.id.shareAttLayout).visible(false)
            itemView.findViewById<AppCompatTextView>(R.id.shareTopic).visible(false)
            itemView.findViewById<AppCompatTextView>(R.id.shareUserEnd).visible(false)
        }

        data.sharedTopic?.let {

            itemView.findViewById<LinearLayout>(R.id.shareHeader).visible(true)
            itemView.findViewById<AppCompatImageView>(R.id.shareUserIcon).visible(true)
            GlideApp.with(itemView.findViewById<AppCompatImageView>(R.id.shareUserIcon))
                    .load(it.topic.creator.avatar_url)
                    .placeholder(R.drawable.svg_select_user_head_img_default_img)
                    .transform(e())
                    .into(itemView.findViewById<AppCompatImageView>(R.id.shareUserIcon))
            itemView.findViewById<AppCompatTextView>(R.id.shareUser).text = it.topic.creator.nickname
            // Only TOPIC and CHECK_IN_NOTE set the label after the creator name. ACTIVITY and any
            // other type leave shareUserEnd as earlier sections or the previous bind left it.
            when (it.topic.topic_type) {
                TopicType.TOPIC.type ->
                    itemView.findViewById<AppCompatTextView>(R.id.shareUserEnd).text = stringOf(MyApp.instance, R.string.sTopic)
                TopicType.CHECK_IN_NOTE.type ->
                    itemView.findViewById<AppCompatTextView>(R.id.shareUserEnd).text = stringOf(MyApp.instance, R.string.sCheck_in_note)
                TopicType.ACTIVITY.type -> {
                }
            }
            // Cleared first, so that the blank-text checks in the attachment branches see an empty
            // line when the topic has no text.
            itemView.findViewById<AppCompatTextView>(R.id.shareTopic).text = ""
            it.topic.text?.also { text ->
                itemView.findViewById<AppCompatTextView>(R.id.shareTopic).setTextColor(colorOf(MyApp.instance, R.color.colorContentText))
                // Line breaks are removed so the preview stays on one line. For example, "a\nb"
                // becomes "ab".
                itemView.findViewById<AppCompatTextView>(R.id.shareTopic).text = text.replace("\n", "")
            }
            it.topic.attachment?.also {
                itemView.findViewById<FrameLayout>(R.id.shareAttLayout).visibility = View.VISIBLE
                // When new_type is present it takes precedence over the legacy type field. Audio
                // and video get their own icons; any other new_type hides the attachment area.
                if (it.new_type != null) {
                    when (it.new_type) {
                        IMNewAttachmentType.audio.name -> {
                            itemView.findViewById<AppCompatImageView>(R.id.shareAtt).visibility = View.VISIBLE
                            itemView.findViewById<View>(R.id.shareFileType).visibility = View.GONE
                            itemView.findViewById<AppCompatImageView>(R.id.shareAttFile).visibility = View.VISIBLE
                            // The assist colour is applied only when the topic line is blank,
                            // which depends on the clearing and text set above.
                            if (itemView.findViewById<AppCompatTextView>(R.id.shareTopic).text.isNullOrBlank()) {
                                itemView.findViewById<AppCompatTextView>(R.id.shareTopic).setTextColor(colorOf(R.color.colorAssistText))
                            }
                            itemView.findViewById<AppCompatImageView>(R.id.shareAtt).background = MyApp.instance.drawableOf(R.drawable.svg_notify_audio)
                            itemView.findViewById<AppCompatImageView>(R.id.shareAttFile).background = MyApp.instance.drawableOf(R.drawable.svg_audio_voice)
                        }
                        IMNewAttachmentType.video.name -> {
                            itemView.findViewById<AppCompatImageView>(R.id.shareAtt).visibility = View.VISIBLE
                            itemView.findViewById<View>(R.id.shareFileType).visibility = View.GONE
                            itemView.findViewById<AppCompatImageView>(R.id.shareAttFile).visibility = View.VISIBLE
                            if (itemView.findViewById<AppCompatTextView>(R.id.shareTopic).text.isNullOrBlank()) {
                                itemView.findViewById<AppCompatTextView>(R.id.shareTopic).setTextColor(colorOf(MyApp.instance, R.color.colorAssistText))
                            }
                            itemView.findViewById<AppCompatImageView>(R.id.shareAttFile).background = MyApp.instance.drawableOf(R.drawable.svg_notify_video)
                            // The video cover goes into shareAtt, with the video icon drawn over
                            // it in shareAttFile.
                            GlideApp.with(itemView.findViewById<AppCompatImageView>(R.id.shareAtt))
                                    .load(it.video?.cover_url ?: "")
                                    .transform(g(), h(3f))
                                    .into(itemView.findViewById<AppCompatImageView>(R.id.shareAtt))
                        }
                        else -> {
                            itemView.findViewById<FrameLayout>(R.id.shareAttLayout).visibility = View.GONE
                        }
                    }
                } else {
                    // Legacy attachments are handled only as image or file. For other types, the
                    // attachment layout stays visible and its child views keep whatever visibility
                    // they already had.
                    when (it.type) {

                        // Image attachments show only the picture; the file-type view and the icon
                        // overlay are hidden.
                        IMAttachmentType.image -> {
                            itemView.findViewById<AppCompatImageView>(R.id.shareAtt).visibility = View.VISIBLE
                            itemView.findViewById<View>(R.id.shareFileType).visibility = View.GONE
                            itemView.findViewById<AppCompatImageView>(R.id.shareAttFile).visibility = View.GONE

                            if (itemView.findViewById<AppCompatTextView>(R.id.shareTopic).text.isNullOrBlank()) {
                                itemView.findViewById<AppCompatTextView>(R.id.shareTopic).setTextColor(colorOf(MyApp.instance, R.color.colorAssistText))
                            }

                            it.image?.also { image ->
                                GlideApp.with(itemView.findViewById<AppCompatImageView>(R.id.shareAtt))
                                        .load(image.url)
                                        .transform(g(), h(1f))
                                        .into(itemView.findViewById<AppCompatImageView>(R.id.shareAtt))
                            }

                        }

                        // File attachments show the file-type view and an icon chosen by the file
                        // extension, with no picture.
                        IMAttachmentType.file -> {
                            itemView.findViewById<AppCompatImageView>(R.id.shareAtt).visibility = View.GONE
                            itemView.findViewById<View>(R.id.shareFileType).visibility = View.VISIBLE
                            itemView.findViewById<AppCompatImageView>(R.id.shareAttFile).visibility = View.VISIBLE

                            if (itemView.findViewById<AppCompatTextView>(R.id.shareTopic).text.isNullOrBlank()) {
                                itemView.findViewById<AppCompatTextView>(R.id.shareTopic).setTextColor(colorOf(MyApp.instance, R.color.colorAssistText))
                            }

                            it.file?.also { file ->
                                // -1 means no icon is known for this extension
                                val iconId = file.ext.fileIconRes()
                                // When no icon is known, the icon's background is left as it was,
                                // which may be a drawable from a previous bind.
                                if (iconId != -1) {
                                    itemView.findViewById<AppCompatImageView>(R.id.shareAttFile).background = context.drawableOf(iconId)
                                }
                            }


                        }
                    }
                }
            } ?: run {
                // A topic without an attachment collapses the whole attachment area.
                itemView.findViewById<FrameLayout>(R.id.shareAttLayout).visibility = View.GONE
            }

            // The "from space" line appears only when the topic's circle differs by name from the
            // space this message was sent in. For example, spaceName "A" and circle "B" shows the
            // s_from_space text filled with "B".
            if (data.spaceName != it.circle.name) {
                itemView.findViewById<AppCompatTextView>(R.id.shareSpaceInfo).visibility = View.VISIBLE
                itemView.findViewById<AppCompatTextView>(R.id.shareSpaceInfo).text = String.format(stringOf(MyApp.instance, R.string.s_from_space), it.circle.name)
            } else {
                itemView.findViewById<AppCompatTextView>(R.id.shareSpaceInfo).visibility = View.GONE
            }
        }

        //Public group Share

        data.sharedPublicGroupChat?.let {
            // Public group chat share: its avatar, name and description go into their own views,
            // separate from the share header used above.
            GlideApp.with(itemView.findViewById<AppCompatImageView>(R.id.chatAvatar))
                    .load(it.avatarUrl)
                    .placeholder(R.drawable.svg_select_user_head_img_default_img)
                    .transform(e())
                    .into(itemView.findViewById<AppCompatImageView>(R.id.chatAvatar))
            itemView.findViewById<AppCompatTextView>(R.id.chatName).text = it.name
            itemView.findViewById<AppCompatTextView>(R.id.chatDesc).text = it.desc
        }

        // Runs after every section, so for any message without a shared topic the space line ends
        // up hidden, whatever the VIP section wrote into it.
        if (data.sharedTopic == null) itemView.findViewById<AppCompatTextView>(R.id.shareSpaceInfo)?.visibility = View.GONE
    }


    /**
     * A no-argument function that builds a new MessageActionPopup for the container's context.
     * Each invoke creates a fresh popup; nothing is cached.
     */
    class ContainerWidgetFactory(private val containerView: View) : Function0<MessageActionPopup> {
        override fun invoke(): MessageActionPopup {
            return createWidget()
        }

        private fun createWidget(): MessageActionPopup {
            return MessageActionPopup(containerView.context)
        }
    }

    /**
     * Groups the click callbacks; this class holds no state of its own.
     */
    class ViewCustomMessageClickListener {
        /**
         * An RxJava error consumer that discards the throwable. Supplying any error consumer keeps
         * RxJava 2 from sending the error to its global handler, which by default crashes the app.
         */
        object ErrorIgnoringConsumer : Consumer<Throwable> {
            override fun accept(t: Throwable) {
            }
        }

        /**
         * Once the coterie detail is loaded, a present `me` (the current user's membership) opens
         * the member detail for vipIdentifier; otherwise the coterie preview opens with the
         * detail.
         */
        class CoterieDetailOpener(
            private val act: AppCompatActivity,
            private val holder: CustomMessageHolder,
            private val vipIdentifier: String
        ) : Function1<CoterieDetailResponse, Unit> {
            override fun invoke(coterieDetail: CoterieDetailResponse) {
                openCoterieDetail(coterieDetail)
            }

            private fun openCoterieDetail(coterieDetail: CoterieDetailResponse) {
                coterieDetail.me?.let {
                    MemberDetailActivity.start(act, vipIdentifier)
                } ?: run {
                    //进入当前碎碎的预览页
                    NewCoteriePreviewActivity.start(act, coterieDetail)
                }
            }
        }

        /**
         * The destination depends only on the course fields. A null or empty lessonId opens the
         * course detail; otherwise the specific lesson opens. `act` must be an AppBaseActivity, or
         * the cast throws.
         */
        class CourseOpener(
            private val act: AppCompatActivity,
            private val identifier: String,
            private val course: CourseMessage
        ) : Function1<CoterieDetailResponse, Unit> {
            override fun invoke(coterieDetail: CoterieDetailResponse) {
                openCourse(coterieDetail)
            }

            private fun openCourse(coterieDetail: CoterieDetailResponse) {
                if (course.lessonId.isNullOrEmpty()) {
                    CourseNavigator.navigateToCourseDetail(act as AppBaseActivity, identifier, course.courseId)
                } else {
                    CourseNavigator.navigateToLessonDetail(
                        act as AppBaseActivity,
                        identifier,
                        course.courseId,
                        course.lessonId
                    )
                }
            }
        }

        /**
         * Opens goods detail with the goods ID and its circle identifier, through the holder's
         * context, which must be an AppBaseActivity.
         */
        class GoodsOpener(
            private val identifier: String,
            private val goods: GoodsMessage,
            private val holder: CustomMessageHolder,
        ) : Function1<CoterieDetailResponse, Unit> {
            override fun invoke(coterieDetail: CoterieDetailResponse) {
                openGoods( coterieDetail)
            }

            private fun openGoods(
                coterieDetail: CoterieDetailResponse,
            ) {
                CourseNavigator.navigateToGoodsDetail(
                    holder.getActivity() as AppBaseActivity,
                    goods.goodsID,
                    goods.circleIdentifier
                )
            }
        }



        /**
         * Hands the circle identifier and live ID to CreateLiveActivity's launcher, with a block
         * that opens the coterie preview for the loaded detail. When, or whether, that block runs
         * is up to the launcher.
         */
        class LiveRoomOpener(
            private val act: AppCompatActivity,
            private val identifier: String,
            private val message: LiveMessage,
            private val holder: CustomMessageHolder,
            private val actInlined: Context
        ) : Function1<CoterieDetailResponse, Unit> {
            override fun invoke(coterieDetail: CoterieDetailResponse) {
                openLiveRoom(coterieDetail)
            }

            private fun openLiveRoom(coterieDetail: CoterieDetailResponse) {
                CreateLiveActivity.CreateLiveActivityLauncher.launch(holder.getActivity() as AppCompatActivity,
                    message.circleIdentifier, message.liveId) {
                    //进入当前碎碎的预览页
                    NewCoteriePreviewActivity.start(act, coterieDetail)
                }
            }
        }

        /**
         * Routes to a topic once the coterie detail is loaded. An explicit topic object takes
         * priority over the bare topicId.
         */
        class TopicOpener(
            private val holder: CustomMessageHolder,
            private val act: Context,
            private val topic: IMTopic?,
            private val identifier: String,
            private val topicId: String?
        ) : Function1<CoterieDetailResponse, Unit> {
            override fun invoke(coterieDetail: CoterieDetailResponse) {
                openTopic(coterieDetail)
            }

            private fun openTopic(coterieDetail: CoterieDetailResponse) {
                // An expired membership opens the home screen in expired mode when a space is
                // present. The method returns either way, so an expired member never reaches the
                // topic screens, even when space is null.
                if (coterieDetail.me?.expired == true) {
                    val activity = act as Activity
                    coterieDetail.space?.let {
                        NewHomeActivity.start(
                            activity,
                            it,
                            isExpired = true)
                    }
                    return
                }

                // TOPIC and any unlisted type open the topic detail; CHECK_IN_NOTE also asks the
                // detail screen to go straight to check-in; ACTIVITY opens nothing. Each branch
                // passes "from_space_out" as the origin.
                topic?.let {
                    if (it.topic_type == TopicType.TOPIC.type) {
                        val centreToType = "from_space_out"
                        CoterieDetailActivity.start(act as Activity, identifier,topicId = it.id ,from = centreToType)
                    } else if (it.topic_type == TopicType.CHECK_IN_NOTE.type) {
                        val centreToType = "from_space_out"
                        CoterieDetailActivity.start(act as Activity, identifier,topicId = it.id , shouldDirectToCheckIn = true, from = centreToType)
                    } else if (it.topic_type == TopicType.ACTIVITY.type) {
                        // activity topics are not opened here
                    } else {
                        val centreToType = "from_space_out"
                        CoterieDetailActivity.start(act as Activity, identifier,topicId = it.id, from = centreToType)
                    }
                } ?: run {
                    // With no topic object, the bare topicId is passed as the third positional
                    // argument. If both are null, nothing opens.
                    topicId?.let {
                        val centreToType = "from_space_out"
                        CoterieDetailActivity.start(act as Activity, identifier, it, from = centreToType)
                    }
                }
            }
        }




        /**
         * Reacts to a chat's join info by its showType: 1 toasts that the chat is full; 2 always
         * shows the apply dialog; 3 shows the dialog when isCondition is 0 and otherwise joins
         * directly; 0 opens the chat. Any other value does nothing. Example: showType 3 with
         * isCondition 1 calls joinChat, and on success opens the chat after the loading delay.
         */
        class ChatInfoJoinConsumer(
            private val holder: CustomMessageHolder,
            private val manager: FragmentManager
        ) : Consumer<ChatInfo> {
            override fun accept(t: ChatInfo) {
                handleChatInfo(t)
            }

            private fun handleChatInfo(info: ChatInfo) {

                when (info.showType) {
                    1 -> {
                        ToastUtils.show(stringOf(R.string.chat_member_full))
                    }

                    2 -> {
                        ApplyJoinToChatDialog().apply {
                            mData = info
                        }.show(manager, ApplyJoinToChatDialog::class.java.simpleName)
                    }

                    3 -> {
                        if (info.isCondition == 0) {
                            ApplyJoinToChatDialog().apply {
                                mData = info
                            }.show(manager, ApplyJoinToChatDialog::class.java.simpleName)
                        } else {
                            // The direct join for conditional chats. The result goes to
                            // JoinChatSuccessConsumer and errors are dropped, and the subscription
                            // is tied to the holder's activity through bindLifecycle.
                            IMApi.api.joinChat(
                                JoinChat(
                                    "",
                                    chatId = info.id,
                                    identifier = info.identifier
                                )
                            ).wrap()
                                .compose(transformer())
                                .subscribe(JoinChatSuccessConsumer(holder, info), JoinErrorIgnoringConsumer())
                                .bindLifecycle(holder.getActivity() as FragmentActivity)
                        }
                    }

                    0 -> {
                        // 进入群聊
                        GlobalScope.launch {
                            LiveDataCache.postValue("global_loading", true)
                            delay(2000)
                            LiveDataCache.postValue("global_loading", false)
                            val activity = holder.getActivity() as FragmentActivity
                            // Two seconds may be enough for the user to leave, so the chat is only
                            // opened if the activity is neither finishing nor destroyed.
                            if (activity.isFinishing || activity.isDestroyed) return@launch
                            LogUtils.openChat(
                                activity,
                                info.identifier,
                                info.tid
                            )
                        }

                    }
                }
            }

            /**
             * 成功
             */
            class JoinChatSuccessConsumer(
                private val holder: CustomMessageHolder,
                private val info: ChatInfo
            ) :
                Consumer<Void?> {
                /**
                 * Runs after a successful join, whose response carries no body. It uses the same
                 * two-second loading flag and the same finishing/destroyed check as showType 0
                 * before opening the chat.
                 */
                override fun accept(t: Void?) {
                    GlobalScope.launch {
                        LiveDataCache.postValue("global_loading", true)
                        delay(2000)
                        LiveDataCache.postValue("global_loading", false)
                        val activity = holder.getActivity() as FragmentActivity
                        if (activity.isFinishing || activity.isDestroyed) return@launch
                        LogUtils.openChat(
                            activity,
                            info.identifier,
                            info.tid
                        )
                    }
                }
            }

            /**
             * 忽略。
             */
            class JoinErrorIgnoringConsumer : Consumer<Throwable> {
                /**
                 * A failed join is dropped: no toast, no loading flag, and the row stays as it
                 * was.
                 */
                override fun accept(t: Throwable) {
                }
            }
        }
    }

}
