/*
 * Binds one Topic to a feed card view and wires every click on it, shaping the card by topic type
 * (ordinary topic, vote, check-in note, activity) and by the activity that hosts it. The bind
 * override reads the coterie detail from CoterieStore by the topic's space identifier and keeps it
 * in detailResponse. Every later helper and click handler reads that field, so bind must run
 * before any of them fire. A non-empty payload list takes a partial-refresh path that updates
 * audio, remarks, likes, counters and labels without rebuilding the card. Navigation funnels into
 * openTopic, and sharing goes through the ShareProvider pair createShareDialog and
 * setShareCallback.
 */
package com.renrorel.coterie.widget.card

import android.app.Activity
import android.content.Context
import android.graphics.Color
import android.text.TextUtils
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.RelativeLayout
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.AppCompatTextView
import androidx.emoji.widget.EmojiAppCompatTextView
import androidx.lifecycle.ViewModelProvider
import com.renrorel.coterie.AreaCache
import com.renrorel.coterie.CoterieStore
import com.renrorel.coterie.MyApp
import com.renrorel.coterie.NewHomeActivity
import com.renrorel.coterie.R
import com.renrorel.coterie.api.response.AreaDetail
import com.renrorel.coterie.api.response.CoterieDetailResponse
import com.renrorel.coterie.common.ActivityContextUtils
import com.renrorel.coterie.extension.colorOf as appColor
import com.renrorel.coterie.extension.stringOf as appString
import com.renrorel.coterie.extension.setLevelIcon as bindLevelIcon
import com.renrorel.coterie.extension.colorOf
import com.renrorel.coterie.extension.dpToPx as dp2px
import com.renrorel.coterie.extension.dpToPxFloat as dp2pxFloat
import com.renrorel.coterie.extension.drawableOf
import com.renrorel.coterie.extension.formatTime as formatTopicTime
import com.renrorel.coterie.extension.stringOf as getStr
import com.renrorel.coterie.extension.truncate as limitLength
import com.renrorel.coterie.extension.roundedDrawable as roundBackground
import com.renrorel.coterie.extension.setVipName as setNickname
import com.renrorel.coterie.extension.setVisible as showIf
import com.renrorel.coterie.extension.spToPx as sp2px
import com.renrorel.coterie.im.presentation.model.IMAttachment
import com.renrorel.coterie.im.presentation.model.IMAttachmentAudio
import com.renrorel.coterie.im.presentation.model.IMAttachmentFile
import com.renrorel.coterie.im.presentation.model.IMAttachmentImage
import com.renrorel.coterie.im.presentation.model.IMAttachmentType
import com.renrorel.coterie.im.presentation.model.IMAttachmentVideo
import com.renrorel.coterie.im.presentation.model.IMNewAttachmentType
import com.renrorel.coterie.im.presentation.model.IMTopic
import com.renrorel.coterie.im.presentation.model.IMTopicCoterie
import com.renrorel.coterie.im.presentation.model.IMTopicCreator
import com.renrorel.coterie.im.presentation.model.SharedTopic
import com.renrorel.coterie.im.presentation.model.VoteMessage
import com.renrorel.coterie.model.AttachmentAudio
import com.renrorel.coterie.model.AttachmentFile
import com.renrorel.coterie.model.AttachmentImage
import com.renrorel.coterie.model.AttachmentVideo
import com.renrorel.coterie.model.CommentReply
import com.renrorel.coterie.model.Coterie
import com.renrorel.coterie.model.Label
import com.renrorel.coterie.model.Partition
import com.renrorel.coterie.model.PhotoPreViewBean
import com.renrorel.coterie.model.RemarkModel
import com.renrorel.coterie.model.Topic
import com.renrorel.coterie.model.TopicType
import com.renrorel.coterie.model.UserRole
import com.renrorel.coterie.network.repository.shareBehavior as trackTopicEvent
import com.renrorel.coterie.network.viewmodel.CommentViewModel
import com.renrorel.coterie.network.viewmodel.PunchViewModel
import com.renrorel.coterie.share.ShareDialog
import com.renrorel.coterie.share.ShareViewModel
import com.renrorel.coterie.share.withPunchShare
import com.renrorel.coterie.share.withTopicShare
import com.renrorel.coterie.ui.base.AppBaseActivity
import com.renrorel.coterie.ui.browser.data.ShareInfo
import com.renrorel.coterie.ui.common.ProfileActivity
import com.renrorel.coterie.ui.common.toPlainText
import com.renrorel.coterie.ui.editor.HtmlVideoView
import com.renrorel.coterie.ui.home.config.vo.TipRankingHelper.formatTipTotal as formatCount
import com.renrorel.coterie.ui.home.config.vo.TipRankingHelper.getRankingColor as tipRankingColor
import com.renrorel.coterie.ui.home.coterie.area.feed.AreaFeedActivity
import com.renrorel.coterie.ui.home.coterie.detail.CoterieDetailActivity
import com.renrorel.coterie.ui.home.coterie.feed.FilePreviewActivity
import com.renrorel.coterie.ui.home.coterie.feed.LikePeopleActivity
import com.renrorel.coterie.ui.home.coterie.feed.LongPicturePreviewActivity
import com.renrorel.coterie.ui.home.coterie.feed.NewCoteriePreviewActivity
import com.renrorel.coterie.ui.home.coterie.feed.PhotoPreviewActivity
import com.renrorel.coterie.ui.home.coterie.feed.viewmodel.CoterieViewModel
import com.renrorel.coterie.ui.home.coterie.label.AreaPickerCallback
import com.renrorel.coterie.ui.home.coterie.label.LabelClickListener
import com.renrorel.coterie.ui.home.coterie.label.NormalLabelTopicActivity
import com.renrorel.coterie.ui.home.coterie.punch.DailySubjectActivity
import com.renrorel.coterie.ui.home.coterie.punch.PunchCalendarActivity
import com.renrorel.coterie.ui.home.coterie.punch.ShareProvider
import com.renrorel.coterie.ui.login.UserInfo
import com.renrorel.coterie.ui.me.MyFavoriteActivity
import com.renrorel.coterie.ui.me.MyTopicsActivity
import com.renrorel.coterie.utils.CoterieTextUtils as FeedHelper
import com.renrorel.coterie.utils.checkVisitor
import com.renrorel.coterie.utils.LogUtils.isFastClick as isFastClick
import com.renrorel.coterie.utils.onSingleClick
import com.renrorel.coterie.utils.LogUtils.log as printLog
import com.renrorel.coterie.utils.showBadge
import com.renrorel.coterie.utils.promptJoinCoterie as showJoinTip
import com.renrorel.coterie.utils.show as showToast
import com.renrorel.coterie.widget.AttachmentRecyclerView
import com.renrorel.coterie.widget.BlackRecyclerView
import com.renrorel.coterie.widget.ClickTextView
import com.renrorel.coterie.widget.CommentGroupView
import com.renrorel.coterie.widget.ContentSerializable
import com.renrorel.coterie.widget.CopyPastePopup as CopyPopupWindow
import com.renrorel.coterie.widget.EllipsizingTextView2
import com.renrorel.coterie.widget.FeedNeedUpdateView
import com.renrorel.coterie.widget.LinkCardView
import com.renrorel.coterie.widget.ScrollText
import com.renrorel.coterie.widget.TextExtraSpaceContainer2
import com.renrorel.coterie.widget.VoteView
import com.renrorel.coterie.widget.audio.AudioPlayView
import com.renrorel.coterie.widget.glide.GlideApp
import com.renrorel.coterie.widget.goods.GoodsView
import com.renrorel.coterie.widget.goods.SmallGoodsView
import com.renrorel.coterie.widget.loading.LikeAnimView
import com.renrorel.coterie.widget.punch.PunchCheckView
import com.renrorel.coterie.widget.punch.PunchCommentView
import com.renrorel.coterie.widget.share.ShareToXActivity
import com.werb.library.c_2

@com.werb.library.link.LayoutID(R.layout.layout_view_coterie_feed)
class TopicCardHolder(containerView: View) : c_2<Topic>(containerView), ShareProvider {
    /**
     * Context of the card view. Handlers cast it to Activity, AppCompatActivity or
     * AppBaseActivity, so the holder must live inside such an activity or those clicks throw
     * ClassCastException.
     */
    private val context: Context = containerView.context

    /**
     * Injected by key "in_coterie". bindTipArea reads it, and so does the favorites branch of
     * bind, where it hides the coterie footer when the card is already inside a coterie.
     */
    @field:com.werb.library.inject.Inject("in_coterie")
    private var inCoterie: Boolean = false

    /**
     * Injected by key "identifier" and overwritten during bind whenever the topic carries a space.
     * It is the key for CoterieStore lookups, share ids, label navigation and join prompts.
     */
    @field:com.werb.library.inject.Inject("identifier")
    var spaceIdentifier: String = ""
        private set

    /**
     * Assigned only after bind passes the zero-size early return. Any helper or lambda that reads
     * it before the first full bind throws UninitializedPropertyAccessException.
     */
    private lateinit var topic: Topic

    /**
     * Image list of the most recently fully bound topic; it is set in the topic/check-in/vote
     * branch of bind.
     */
    private var imageUrls: List<String>? = null

    /**
     * Coterie detail for spaceIdentifier, fetched again on every bind; it stays null when the
     * store has no entry. Handlers skip their blocked and expired checks when it is null, and
     * openTopic then falls back to entering the coterie first.
     */
    private var detailResponse: CoterieDetailResponse? = null

    /** For the click listeners of this card. */
    internal fun getContextOf() = context

    /**
     * Read by the card's click-listener classes, so they see the detail of the topic currently
     * bound rather than a copy.
     */
    internal fun getDetailResponseOf() = detailResponse

    /**
     * Throws if called before the first full bind, because topic is lateinit.
     */
    internal fun getTopic() = topic

    /**
     * Runs once per holder creation. A recycled holder keeps these margins and this background, so
     * nothing here depends on the topic.
     */
    init {
        printLog("mTopicsRecyclerPool", "====onCreateHolder========")
        containerView.findViewById<AttachmentRecyclerView>(R.id.attachments).apply {

            // Stops the attachment list from taking part in nested scrolling, so a fling inside it
            // scrolls the outer feed instead.
            isNestedScrollingEnabled = false

            isFocusableInTouchMode = false

            // The view is no longer focusable in touch mode, so while the device is in touch mode
            // this focus request does not move focus to the list.
            requestFocus()
        }
        // The container's layout params must be MarginLayoutParams, or this cast throws.
        val params = containerView.findViewById<LinearLayout>(R.id.container).layoutParams as ViewGroup.MarginLayoutParams

        // On the daily-subject and calendar pages, the top margin is 0 and the bottom is pulled up
        // by 8dp. Everywhere else the punch tag row is hidden and the card is pulled up by 8dp
        // instead. For example, at density 3 the margin is -24px.
        if (context is DailySubjectActivity || context is PunchCalendarActivity) {
            params.topMargin = 0
            params.bottomMargin = -MyApp.instance.dp2px(8f)
        } else {
            containerView.findViewById<LinearLayout>(R.id.punchTagLayout).showIf(false)
            params.topMargin = -MyApp.instance.dp2px(8f)
        }

        // Rounded card background with 8dp corners and the level-1 card colour, built once for the
        // life of the holder.
        containerView.findViewById<View>(R.id.cardBg).background =
            with(containerView.context) {
                roundBackground(
                    dp2pxFloat(8f),
                    appColor(R.color.colorCardBgLevel1)
                )
            }
    }

    /**
     * Bind entry point. It resolves the space and coterie detail, may collapse pinned label cards,
     * then either applies payloads or rebinds the whole card. After that it wires click listeners,
     * replaces them with join prompts for preview cards, and gates like, comment, tip and avatar
     * on block and membership state. The order matters: later blocks overwrite listeners set by
     * earlier ones.
     */
    override fun a(data: Topic, payloads: List<Any>) {
        printLog("mTopicsRecyclerPool", "====bindData========")
        // When the topic has no space, spaceIdentifier keeps its earlier value, which is either
        // the injected one or the one from the topic this recycled holder showed before.
        data.space?.let {
            this.spaceIdentifier = it.identifier
        }

        // Looked up on each bind so a recycled holder picks up the coterie of its new topic.
        detailResponse = CoterieStore.getCoterie(this.spaceIdentifier)

        // In coteries with open areas, the role cached for the topic's area wins, and the
        // coterie-level role is the fallback. For example, an area cache miss or an area without a
        // role gives detailResponse.me.role.
        val role: UserRole? = if (detailResponse?.isOpenArea == true) {
            val partition: AreaDetail? =
                AreaCache.getArea(data.partition_id.orEmpty())
            partition?.me?.role ?: detailResponse?.me?.role
        } else {
            detailResponse?.me?.role
        }

        // Pinned topics (coterie or area notice) that are whole-label cards on the home, preview
        // and area feeds shrink to 0x0 and return here. This happens before topic is assigned and
        // before any listener is set, so the card takes no space and reacts to nothing.
        val layoutParams = a().layoutParams
        if ((a().context is NewHomeActivity || a().context is NewCoteriePreviewActivity || a().context is AreaFeedActivity) && (data.partition_notice || data.notice) && data.isWholeLabel) {
            layoutParams.width = 0
            layoutParams.height = 0
            return
        }
        // The size is restored on every other bind, because this holder may have been collapsed to
        // 0x0 for an earlier topic.
        layoutParams.width = ViewGroup.LayoutParams.MATCH_PARENT
        layoutParams.height = ViewGroup.LayoutParams.WRAP_CONTENT
        a().showIf(true)

        // Must come before the helpers below, since bindLike, bindRemarks and the share code read
        // this.topic rather than the parameter.
        this.topic = data

        // Partial refresh: each payload type updates only its own views.
        if (payloads.isNotEmpty()) {
            // Each audio payload pushes its state to the player when a state is present, and the
            // player is refreshed in every case.
            payloads.filterIsInstance<AttachmentAudio>().forEach { payload ->
                payload.audioState?.apply {
                    a().findViewById<AudioPlayView>(R.id.audioPlayView)
                        .updateState(this)
                }
                a().findViewById<AudioPlayView>(R.id.audioPlayView).refresh()
            }

            // payload.position must index a child that bindRemarks added to punchComment, because
            // children are added in the same order as topic.remarks.
            payloads.filterIsInstance<RemarkModel>().forEach { payload ->
                (a().findViewById<View>(R.id.punchComment) as LinearLayout).apply {
                    (this.getChildAt(payload.position) as PunchCommentView)
                        .apply {
                            payload.audio?.audioState?.apply {
                                updateAudioState(this)
                            }
                            refresh()
                        }
                }
            }

            // only the first topic payload is applied
            payloads.filterIsInstance<Topic>().forEach { payload ->
                // modify more button
                (a().findViewById<FrameLayout>(R.id.moreTopic)).tag =
                    payload

                bindHighlight(payload)
                bindRemarks(payload)

                bindLabels(payload)

                bindLike(payload.liked, payload.likes_count, payload.isAnimator)
                setCommentCount(payload)
                setShareCount(payload)
                bindTipArea(payload)

                if (payload.latest_comments.isNotEmpty() && data.showComment) {
                    a().findViewById<CommentGroupView>(R.id.commentLayout).apply {
                        visibility = View.VISIBLE
                    }

                    // Comment identifier: spaceIdentifier when it is set, otherwise the topic's
                    // space identifier, otherwise an empty string.
                    a().findViewById<CommentGroupView>(R.id.commentLayout).bind(
                        if (spaceIdentifier.isEmpty()) data.space?.identifier
                            ?: "" else spaceIdentifier,
                        data.latest_comments,
                        onReplyClick = { replyTo1: CommentReply ->
                            replyToComment(replyTo1)
                        },
                        onImageClick = { imagelet: AttachmentImage ->
                            if (detailResponse?.space?.blocked == true) {
                                context.showToast(context.getStr(R.string.try_after_unblocked))
                            } else {
                                PhotoPreviewActivity.start(
                                    context as Activity,
                                    arrayListOf(PhotoPreViewBean(imagelet.url, imagelet.previewUrl, imagelet.originUrl)),
                                    imagelet.url
                                )
                            }
                        }
                    )

                } else {
                    a().findViewById<CommentGroupView>(R.id.commentLayout).visibility =
                        View.GONE
                }
                // Leaves bind after the first Topic payload, so the click wiring below is not
                // redone and keeps the listeners of the last full bind. A payload list with only
                // audio or remark entries skips this return and falls through to the listener
                // wiring after the if/else.
                return
            }
        } else {

            // Forces the author role to partition_admin when the area-manager icon is requested.
            // This changes the Topic's author object itself, so the badge below and any later bind
            // of the same topic see the new role.
            data.author?.role = if (data.showAreaManagerIcon) {
                UserRole.partition_admin
            } else {
                data.author?.role
            }

            // Resets shared views to a known state for the type before the type-specific binding
            // below turns parts back on.
            applyTypeLayout(data.type, showMarkPopHint = data.showMarkPopHint)

            // Nickname is cut to 12 characters, or 11 when the pin icon is shown. bindHighlight
            // may rebind it with 11 on the calendar page.
            setLoadMoreEnabled(data, 12)

            // The placeholder punch layout shows only for an empty note: no excerpt, no
            // attachments, no parsed link and no video link. applyTypeLayout leaves this view
            // untouched for check-in notes, so this line alone decides it.
            if (data.type == TopicType.CHECK_IN_NOTE.type) {
                a().findViewById<LinearLayout>(R.id.default_punch_layout)
                    .showIf(
                        data.excerpt.isNullOrBlank() && data.attachments == null && data.parsed_link == null && data.video_parsed_link == null
                    )

                // Fills the format string with the author's check-in days; a missing author
                // formats as "null".
                a().findViewById<EmojiAppCompatTextView>(R.id.punch_count).text =
                    String.format(
                        MyApp.instance
                            .getStr(R.string.user_punch_count),
                        data.author?.check_in_days
                    )

                bindRemarks(data)
                bindHighlight(data)
            }

            // For activity cards, an operator_member means someone closed the activity. The
            // operator's avatar, badge and name are then shown along with the finish label.
            // Without one, the card shows the ended text in the assist colour.
            if (data.type == TopicType.ACTIVITY.type) {
                data.operator_member?.let {
                    a().findViewById<RelativeLayout>(R.id.endAvatarLayout)
                        .showIf(true)

                    it.role.showBadge(a().findViewById<AppCompatImageView>(R.id.end_punch_avatar_Badge), 22)

                    // The size suffix for the image URL is computed from the main avatar view, not
                    // from the end avatar view it loads into.
                    GlideApp.with(a().findViewById<AppCompatImageView>(R.id.end_punch_avatar))
                        .load("${it.avatar.url}${FeedHelper.buildOssSizeSuffix(
                            a().findViewById<AppCompatImageView>(
                                R.id.avatar
                            )
                        )}").transform(com.werb.a.e())
                        .placeholder(R.drawable.svg_select_user_head_img_default_img)
                        .into(a().findViewById<AppCompatImageView>(R.id.end_punch_avatar))

                    // VIP operators are shown in the accent colour, others in the content text
                    // colour. The name is cut to 14 characters below.
                    a().findViewById<AppCompatTextView>(R.id.desc)
                        .setTextColor(
                            if (it.is_vip == true) {
                                appColor(R.color.colorAccent)
                            } else {
                                appColor(R.color.colorContentText)
                            }
                        )

                    a().findViewById<AppCompatTextView>(R.id.desc).text =
                        it.nickname.limitLength(14)
                    a().findViewById<AppCompatTextView>(R.id.finishPunch)
                        .showIf(true)
                } ?: run {
                    a().findViewById<AppCompatTextView>(R.id.finishPunch)
                        .showIf(false)
                    a().findViewById<RelativeLayout>(R.id.endAvatarLayout)
                        .showIf(false)
                    a().findViewById<AppCompatTextView>(R.id.desc).text =
                        MyApp.instance.getStr(R.string.punch_has_end)
                    a().findViewById<AppCompatTextView>(R.id.desc)
                        .setTextColor(
                            MyApp.instance.colorOf(R.color.colorAssistText)
                        )
                }

                a().findViewById<AppCompatTextView>(R.id.punch_title).text =
                    data.activity?.title
                // The description row hides when the description is null or blank, and the text is
                // still set either way.
                a().findViewById<AppCompatTextView>(R.id.punch_desc)
                    .showIf(data.activity?.desc?.isNotBlank() == true)
                a().findViewById<AppCompatTextView>(R.id.punch_desc).text =
                    data.activity?.desc
                a().findViewById<AppCompatTextView>(R.id.punch_user_count).text =
                    String.format(
                        MyApp.instance.getStr(R.string.punch_activity_count),
                        data.activity?.check_ins_count
                    )
            }

            // Level icon is set for every type, including activity and unknown types.
            a().findViewById<AppCompatImageView>(R.id.levelIcon)
                .bindLevelIcon(data.author)

            // Only topics, check-in notes and votes bind author, text, attachments, links, vote,
            // goods and audio. Activity and other types skip all of it.
            when (data.type) {
                TopicType.TOPIC.type, TopicType.CHECK_IN_NOTE.type, TopicType.VOTE.type -> {

                    // The avatar click handler in the preview "all" branch reads this tag back and
                    // casts it to UserInfo.
                    a().findViewById<AppCompatImageView>(R.id.avatar)
                        .setTag(R.id.tag_profile_user_icon, data.author)

                    // The partition tag prefers the area cached for the topic's partition_id and
                    // falls back to the topic's own partition.
                    a().findViewById<AppCompatImageView>(R.id.avatar)
                        .setTag(
                            R.id.tag_profile_user_partition,
                            AreaCache.getArea(data.partition_id.orEmpty())?.partition
                                ?: data.partition
                        )

                    GlideApp.with(a().findViewById<AppCompatImageView>(R.id.avatar))
                        .load(
                            "${data.author?.avatar?.url}${FeedHelper.buildOssSizeSuffix(
                                a().findViewById<AppCompatImageView>(
                                    R.id.avatar
                                )
                            )}"
                        )
                        .transform(com.werb.a.e())
                        .placeholder(R.drawable.svg_select_user_head_img_default_img)
                        .into(a().findViewById<AppCompatImageView>(R.id.avatar))

                    data.author?.role.showBadge(a().findViewById<AppCompatImageView>(R.id.badge), 34)

                    a().findViewById<EmojiAppCompatTextView>(R.id.time).text =
                        formatTopicTime(data.created_ts)

                    a().findViewById<AppCompatTextView>(R.id.topicTitle)
                        .showIf(data.title.isNullOrEmpty().not())

                    a().findViewById<AppCompatTextView>(R.id.topicTitle).text =
                        data.title

                    // Excerpt text for the current space. When it is empty, the content block is
                    // hidden and the attachments move up to a 4dp top margin; otherwise they keep
                    // an 8dp margin.
                    val builder = data.getExcerptStringBuilder(spaceIdentifier)

                    if (TextUtils.isEmpty(builder)) {
                        a().findViewById<TextExtraSpaceContainer2>(R.id.contentLayout).visibility =
                            View.GONE

                        a().findViewById<AttachmentRecyclerView>(R.id.attachments).let {
                            val aPlayer = it.layoutParams as LinearLayout.LayoutParams
                            aPlayer.topMargin = context.dp2px(4f)
                        }
                    } else {
                        a().findViewById<TextExtraSpaceContainer2>(R.id.contentLayout).visibility =
                            View.VISIBLE

                        a().findViewById<AttachmentRecyclerView>(R.id.attachments).let {
                            val aPlayer = it.layoutParams as LinearLayout.LayoutParams
                            aPlayer.topMargin = context.dp2px(8f)
                        }

                        a().findViewById<EllipsizingTextView2>(R.id.content).setEndTextColor(
                            detailResponse?.space?.theme_color
                        )

                        a().findViewById<EllipsizingTextView2>(R.id.content).text =
                            builder

                        // A long press on the text opens the copy popup unless the coterie is
                        // blocked. Both paths return true, so the press is consumed and no click
                        // follows.
                        a().findViewById<TextExtraSpaceContainer2>(R.id.contentLayout).setOnLongClickListener {
                            val detail = detailResponse
                            if ((detail != null) && detail.space?.blocked == true) {
                                context.showToast(
                                    context.getStr(R.string.try_after_unblocked)
                                )
                                return@setOnLongClickListener true
                            }
                            copyPopup.showCopyPopup(
                                a().findViewById<EllipsizingTextView2>(R.id.content),
                                spaceIdentifier, builder
                            )

                            true
                        }
                    }

                    this.imageUrls = data.imagesList

                    // Video attachments are tagged with this holder's adapter position and the
                    // feed flag before binding. apply hands the same list on to bind.
                    a().findViewById<AttachmentRecyclerView>(R.id.attachments)
                        .run {
                            bind(
                                this@TopicCardHolder.spaceIdentifier,
                                data.attachmentsList.apply {
                                    filterIsInstance<AttachmentVideo>().forEach {
                                        it.feedPosition = this@TopicCardHolder.layoutPosition
                                        it.isFeed = true
                                    }
                                },
                                this@TopicCardHolder.topic
                            )
                        }

                    // The two link blocks run in order, and the video link wins. If both links
                    // exist, the first block shows the link card, then the second hides it and
                    // shows the video view. If only parsed_link exists, the second block hides the
                    // video view and the card stays shown.
                    data.parsed_link?.apply {
                        a().findViewById<LinkCardView>(R.id.linkCard)
                            .showIf(true)
                        a().findViewById<HtmlVideoView>(R.id.htmlVideoView)
                            .showIf(false)
                        a().findViewById<LinkCardView>(R.id.linkCard)
                            .bindLink(
                                this@TopicCardHolder.spaceIdentifier,
                                this,
                                detailResponse?.space?.theme_color?.color()
                                    ?: this@TopicCardHolder.context.colorOf(R.color.colorAccent),
                                topic.favorite
                            )
                    } ?: run {
                        a().findViewById<LinkCardView>(R.id.linkCard)
                            .showIf(false)
                    }

                    data.video_parsed_link?.apply {
                        a().findViewById<LinkCardView>(R.id.linkCard)
                            .showIf(false)
                        a().findViewById<HtmlVideoView>(R.id.htmlVideoView)
                            .showIf(true)

                        a().findViewById<HtmlVideoView>(R.id.htmlVideoView)
                            .bindLink(this@TopicCardHolder.spaceIdentifier, this, data)
                    } ?: run {
                        a().findViewById<HtmlVideoView>(R.id.htmlVideoView)
                            .showIf(false)
                    }

                    // The vote view shows only when the topic has a vote, and it is fed a
                    // TopicVote built from the topic and space.
                    data.vote?.apply {
                        a().findViewById<VoteView>(R.id.voteView)
                            .showIf(true)
                        a().findViewById<VoteView>(R.id.voteView)
                            .setData(TopicVote(data, spaceIdentifier))
                    } ?: run {
                        a().findViewById<VoteView>(R.id.voteView)
                            .showIf(false)
                    }

                    // Null goods, or goods with no items, hide both goods views. Otherwise only
                    // items[0] is shown, so a non-empty list is assumed.
                    data.goods?.apply {
                        if (items.isNullOrEmpty()) {
                            a().findViewById<SmallGoodsView>(R.id.smallGoods)
                                .showIf(false)
                            a().findViewById<GoodsView>(R.id.bigGoods)
                                .showIf(false)
                        } else {
                            // count, not items.size, decides the layout. With count 1 but
                            // other attachments, the small card shows and is made clickable below.
                            if (count < 2 && data.onlyGoodsAttachment()) {
                                a().findViewById<SmallGoodsView>(R.id.smallGoods)
                                    .showIf(false)
                                a().findViewById<GoodsView>(R.id.bigGoods)
                                    .bind(items[0])
                                a().findViewById<GoodsView>(R.id.bigGoods)
                                    .showIf(true)
                                a().findViewById<GoodsView>(R.id.bigGoods)
                                    .findViewById<AppCompatTextView>(R.id.buy).setOnClickListener {
                                        openTopic(data)
                                    }
                            } else {
                                a().findViewById<GoodsView>(R.id.bigGoods)
                                    .showIf(false)
                                a().findViewById<SmallGoodsView>(R.id.smallGoods)
                                    .showIf(true)
                                a().findViewById<SmallGoodsView>(R.id.smallGoods)
                                    .bind(items[0], count)
                            }
                            // Examples: count 3 shows the small view, not clickable. Count 1
                            // alongside other attachments shows the small view, clickable. Count 1
                            // with only goods shows the big view, and the small view's clickable
                            // flag is still set but it is hidden.
                            if (count == 1) {
                                a().findViewById<SmallGoodsView>(R.id.smallGoods).isClickable =
                                    true
                                a().findViewById<SmallGoodsView>(R.id.smallGoods)
                                    .setOnClickListener {
                                        openTopic(data)
                                    }
                            } else {
                                a().findViewById<SmallGoodsView>(R.id.smallGoods).isClickable =
                                    false
                            }

                            // The whole big goods view opens the topic, as does its buy button set
                            // above.
                            a().findViewById<GoodsView>(R.id.bigGoods)
                                .setOnClickListener {
                                    openTopic(data)
                                }
                        }
                    } ?: run {
                        a().findViewById<SmallGoodsView>(R.id.smallGoods)
                            .showIf(false)
                        a().findViewById<GoodsView>(R.id.bigGoods)
                            .showIf(false)
                    }

                    a().findViewById<FeedNeedUpdateView>(R.id.needUpdate)
                        .showIf(
                            data.needUpdateApp
                        )

                    // Each audio entry in the map is stamped with the topic id, the float type
                    // (NOTE for check-in notes, DETAIL otherwise), the coterie (detail first, else
                    // the topic's space) and the author avatar before the player binds it.
                    a().findViewById<AudioPlayView>(R.id.audioPlayView)
                        .bindAudios(
                            data.attachments?.audios?.apply {
                                forEach {
                                    it.value.topicId = data.id
                                    it.value.floatAudioType =
                                        if (data.type == TopicType.CHECK_IN_NOTE.type) {
                                            AttachmentAudio.FloatAudioType.NOTE
                                        } else {
                                            AttachmentAudio.FloatAudioType.DETAIL
                                        }
                                    it.value.space = detailResponse?.space ?: data.space
                                    it.value.avatarUrl = data.author?.avatar?.url
                                }
                            }
                        )
                }
            }

            // Three footer layouts follow: favorites, preview, and the normal feed. Only favorites
            // uses an 8dp bottom padding and hides the more button while keeping its space.
            if (data.favorite) {
                // favorites page: no more button, shows the coterie name instead
                a().findViewById<LinearLayout>(R.id.container).setPadding(
                    context.dp2px(0f),
                    context.dp2px(15f),
                    context.dp2px(0f),
                    context.dp2px(8f)
                )
                a().findViewById<LinearLayout>(R.id.feedBottom).showIf(
                    !inCoterie
                )
                a().findViewById<FrameLayout>(R.id.moreTopic).visibility =
                    View.INVISIBLE

                a().findViewById<EmojiAppCompatTextView>(R.id.spaceName).text =
                    data.space?.name
                // Tapping the coterie name goes through onShareClick with no topic. After entering
                // the coterie, that opens its home for members and its preview page for others,
                // unless the detail says the coterie is blocked.
                a().findViewById<LinearLayout>(R.id.toSpace)
                    .setOnClickListener {

                        detailResponse?.let { response ->
                            if (response.space?.blocked == true) {
                                this@TopicCardHolder.context.showToast(
                                    this@TopicCardHolder.context.getStr(R.string.try_after_unblocked)
                                )
                                return@setOnClickListener
                            }
                        }

                        data.space?.identifier?.apply {
                            onShareClick(this, null)
                        }
                    }
            } else if (data.preview) {
                a().findViewById<LinearLayout>(R.id.container).setPadding(
                    context.dp2px(0f),
                    context.dp2px(15f),
                    context.dp2px(0f),
                    context.dp2px(15f)
                )
                a().findViewById<LinearLayout>(R.id.feedBottom).visibility =
                    View.GONE
                a().findViewById<FrameLayout>(R.id.moreTopic).visibility =
                    View.VISIBLE
                if (data.latest_comments.isNotEmpty() && data.showComment) {
                    a().findViewById<CommentGroupView>(R.id.commentLayout).apply {
                        visibility = View.VISIBLE
                    }
                    a().findViewById<CommentGroupView>(R.id.commentLayout)
                        .bind(
                            if (spaceIdentifier.isEmpty()) data.space?.identifier
                                ?: "" else spaceIdentifier, data.latest_comments, false
                        )
                } else {
                    a().findViewById<CommentGroupView>(R.id.commentLayout).visibility =
                        View.GONE
                }
            } else {
                a().findViewById<LinearLayout>(R.id.container).setPadding(
                    context.dp2px(0f),
                    context.dp2px(15f),
                    context.dp2px(0f),
                    context.dp2px(15f)
                )

                a().findViewById<LinearLayout>(R.id.feedBottom).visibility =
                    View.GONE

                a().findViewById<FrameLayout>(R.id.moreTopic).visibility =
                    View.VISIBLE

                if (data.latest_comments.isNotEmpty() && data.showComment) {
                    a().findViewById<CommentGroupView>(R.id.commentLayout).apply {
                        visibility = View.VISIBLE
                    }

                    a().findViewById<CommentGroupView>(R.id.commentLayout).bind(
                        if (spaceIdentifier.isEmpty()) data.space?.identifier
                            ?: "" else spaceIdentifier,
                        data.latest_comments,
                        onReplyClick = { replyTo: CommentReply ->
                            replyToComment(replyTo)
                        },
                        onImageClick = { imagelet: AttachmentImage ->
                            if (detailResponse?.space?.blocked == true) {
                                context.showToast(context.getStr(R.string.try_after_unblocked))
                            } else {
                                PhotoPreviewActivity.start(
                                    context as Activity,
                                    arrayListOf(PhotoPreViewBean(imagelet.url, imagelet.previewUrl, imagelet.originUrl)),
                                    imagelet.url
                                )
                            }
                        }
                    )

                } else {
                    a().findViewById<CommentGroupView>(R.id.commentLayout).visibility =
                        View.GONE
                }
            }

            // Counters and the tip area are rebound for every type on a full bind.
            bindLike(
                data.liked, data.likes_count, data.isAnimator
            )
            setCommentCount(data)
            setShareCount(data)
            bindTipArea(data)

            // The share icon is reset to the enabled drawable, then switched to the disabled one
            // when the space forbids topic sharing. The text colour is the same in both cases. The
            // space comes from the detail, and the topic's own space is used when the detail or
            // its space is null.
            a().findViewById<AppCompatImageView>(R.id.mTopicShareLogo).background =
                context.drawableOf(R.drawable.svg_share_topic)

            detailResponse?.space?.apply {
                if (this.topic_share) {
                    a().findViewById<EmojiAppCompatTextView>(R.id.mTvShare)
                        .setTextColor(context.colorOf(R.color.colorAssistText))
                    a().findViewById<AppCompatImageView>(R.id.mTopicShareLogo).background =
                        context.drawableOf(R.drawable.svg_share_topic)
                } else {
                    a().findViewById<EmojiAppCompatTextView>(R.id.mTvShare)
                        .setTextColor(context.colorOf(R.color.colorAssistText))
                    a().findViewById<AppCompatImageView>(R.id.mTopicShareLogo).background =
                        context.drawableOf(R.drawable.svg_share_topic_disable)
                }
            } ?: run {
                topic.space?.apply {
                    if (this.topic_share) {
                        a().findViewById<EmojiAppCompatTextView>(R.id.mTvShare)
                            .setTextColor(context.colorOf(R.color.colorAssistText))
                        a().findViewById<AppCompatImageView>(R.id.mTopicShareLogo).background =
                            context.drawableOf(R.drawable.svg_share_topic)
                    } else {
                        a().findViewById<EmojiAppCompatTextView>(R.id.mTvShare)
                            .setTextColor(context.colorOf(R.color.colorAssistText))
                        a().findViewById<AppCompatImageView>(R.id.mTopicShareLogo).background =
                            context.drawableOf(R.drawable.svg_share_topic_disable)
                    }
                }
            }

            // Labels are bound last, after all type-specific views.
            bindLabels(data)
        }

        // Activity cards open without a block check. Other cards show a toast when the detail says
        // the coterie is blocked, and with no detail they open directly.
        a().setOnClickListener {
            if (data.type == TopicType.ACTIVITY.type) {
                openTopic(data)
            } else {
                detailResponse?.let { response ->
                    if (response.space?.blocked == true) {
                        this@TopicCardHolder.context.showToast(
                            this@TopicCardHolder.context.getStr(R.string.try_after_unblocked)
                        )
                        return@setOnClickListener
                    }
                }
                openTopic(data)
            }
        }

        // Share needs a space from the detail or the topic. With neither, the tap does nothing; a
        // blocked space shows a toast.
        a().findViewById<LinearLayout>(R.id.shareActionLayout)
            .setOnClickListener {
                val space = detailResponse?.space ?: topic.space
                space?.apply {
                    if (this.blocked) {
                        context.showToast(
                            context.getStr(R.string.try_after_unblocked)
                        )
                        return@setOnClickListener
                    } else {
                        onShareClickInternal(identifier)
                    }
                }
            }

        // Tapping the comment group opens the topic detail unless the coterie is blocked.
        a().findViewById<CommentGroupView>(R.id.commentLayout)
            .setOnClickListener {
                detailResponse?.let { response ->
                    if (response.space?.blocked == true) {
                        this@TopicCardHolder.context.showToast(
                            this@TopicCardHolder.context.getStr(R.string.try_after_unblocked)
                        )
                        return@setOnClickListener
                    }
                }

                openTopic(data)
            }

        // Tapping the text opens the topic with no block check. The preview branch below may
        // replace this listener.
        a().findViewById<TextExtraSpaceContainer2>(R.id.contentLayout)
            .setOnClickListener {
                openTopic(data)
            }

        // The liker list opens only when the detail is known. With a null detail the tap does
        // nothing. An expired membership is checked before a blocked space.
        a().findViewById<LinearLayout>(R.id.likeLayout).setOnClickListener {
            detailResponse?.let { response ->
                // membership expired
                if (response.me?.expired == true) {
                    this@TopicCardHolder.context.showToast(
                        this@TopicCardHolder.context.getStr(R.string.try_after_renew_pay)
                    )

                    return@setOnClickListener
                }

                val space = response.space ?: topic.space
                space?.let {
                    if (it.blocked) {
                        this@TopicCardHolder.context.showToast(
                            this@TopicCardHolder.context.getStr(R.string.try_after_unblocked)
                        )
                        return@setOnClickListener
                    }

                    LikePeopleActivity.start(
                        context as Activity, data, it.identifier
                    )
                }
            }
        }

        // A tap on empty space in the attachment list acts like a card tap, with the blocked-space
        // check using the detail's or the topic's space.
        a().findViewById<AttachmentRecyclerView>(R.id.attachments)
            .setBlankListener(
                object : BlackRecyclerView.OnBlankListener {
                    override fun onBlank() {
                        val space = detailResponse?.space ?: topic.space
                        if (space != null && space.blocked) {
                            context.showToast(
                                context.getStr(R.string.try_after_unblocked)
                            )
                            return
                        }

                        openTopic(data)
                    }
                }
            )

        // Each punch action builds a fresh listener around this holder and the current topic on
        // every tap.
        a().findViewById<LinearLayout>(R.id.punch_calendar_layout)
            .setOnClickListener {
                PunchCalendarClickListener(this, data).onClick(it)
            }
        a().findViewById<LinearLayout>(R.id.punch_setting_layout)
            .setOnClickListener {
                PunchSettingClickListener(this, data).onClick(it)
            }
        a().findViewById<LinearLayout>(R.id.punch_topic_layout)
            .setOnClickListener {
                PunchHistoryClickListener(this, data).onClick(it)
            }
        a().findViewById<LinearLayout>(R.id.punch_rank_layout)
            .setOnClickListener {
                PunchRankClickListener(this, data).onClick(it)
            }

        // Preview cards replace the listeners set above. Every action asks the user to join the
        // coterie, and onSingleClick is used for the action buttons.
        if (data.preview) {
            a().findViewById<LinearLayout>(R.id.likeLayout)
                .setOnClickListener {
                    this@TopicCardHolder.context.showJoinTip(this@TopicCardHolder.spaceIdentifier)
                }

            a().findViewById<LinearLayout>(R.id.likeImageLayout)
                .run {
                    onSingleClick {
                        this@TopicCardHolder.context.showJoinTip(this@TopicCardHolder.spaceIdentifier)
                    }
                }

            a().findViewById<EmojiAppCompatTextView>(R.id.comment)
                .run {
                    onSingleClick {
                        this@TopicCardHolder.context.showJoinTip(this@TopicCardHolder.spaceIdentifier)
                    }
                }

            a().findViewById<CommentGroupView>(R.id.commentLayout)
                .run {
                    onSingleClick {
                        this@TopicCardHolder.context.showJoinTip(this@TopicCardHolder.spaceIdentifier)
                    }
                }

            a().findViewById<LinearLayout>(R.id.commentActionLayout)
                .run {
                    onSingleClick {
                        this@TopicCardHolder.context.showJoinTip(this@TopicCardHolder.spaceIdentifier)
                    }
                }
            a().findViewById<LinearLayout>(R.id.tipActionLayout)
                .run {
                    onSingleClick {
                        this@TopicCardHolder.context.showJoinTip(this@TopicCardHolder.spaceIdentifier)
                    }
                }

            a().findViewById<LinearLayout>(R.id.punch_topic_layout)
                .run {
                    onSingleClick {
                        this@TopicCardHolder.context.showJoinTip(this@TopicCardHolder.spaceIdentifier)
                    }
                }
            a().findViewById<LinearLayout>(R.id.punch_setting_layout)
                .run {
                    onSingleClick {
                        this@TopicCardHolder.context.showJoinTip(this@TopicCardHolder.spaceIdentifier)
                    }
                }
            a().findViewById<LinearLayout>(R.id.punch_calendar_layout)
                .run {
                    onSingleClick {
                        this@TopicCardHolder.context.showJoinTip(this@TopicCardHolder.spaceIdentifier)
                    }
                }
            a().findViewById<LinearLayout>(R.id.punch_rank_layout)
                .run {
                    onSingleClick {
                        this@TopicCardHolder.context.showJoinTip(this@TopicCardHolder.spaceIdentifier)
                    }
                }


            // Previews other than type "all" also route card, text and attachment taps to the join
            // prompt. Type "all" keeps those as real navigation, and its avatar opens the author
            // profile unless membership has expired.
            if (data.previewType != "all") {
                a().setOnClickListener {
                    this@TopicCardHolder.context.showJoinTip(this@TopicCardHolder.spaceIdentifier)
                }

                a().findViewById<TextExtraSpaceContainer2>(R.id.contentLayout)
                    .run {
                        this.setOnClickListener {
                            this@TopicCardHolder.context.showJoinTip(
                                this@TopicCardHolder.spaceIdentifier
                            )
                        }
                    }

                a().findViewById<AttachmentRecyclerView>(R.id.attachments)
                    .setBlankListener(object : BlackRecyclerView.OnBlankListener {
                        override fun onBlank() {
                            context.showJoinTip(
                                spaceIdentifier
                            )
                        }
                    })
            } else {
                a().findViewById<AppCompatImageView>(R.id.avatar)
                    .run {
                        this.setOnClickListener {
                            // membership expired
                            detailResponse?.let {
                                if (it.me?.expired == true) {
                                    this@TopicCardHolder.context.showToast(
                                        this@TopicCardHolder.context.getStr(R.string.try_after_renew_pay)
                                    )
                                    return@setOnClickListener
                                }
                            }

                            // The profile target comes from the tag set during the
                            // topic/check-in/vote bind, so this cast fails for types that never
                            // set it.
                            ProfileActivity.start(
                                this@TopicCardHolder.context as Activity,
                                this@TopicCardHolder.spaceIdentifier,
                                it.getTag(R.id.tag_profile_user_icon) as UserInfo
                            )
                        }
                    }
            }

            a().findViewById<FrameLayout>(R.id.moreTopic).run {
                b(this)
            }

            // modify more button
            (a().findViewById<FrameLayout>(R.id.moreTopic)).tag = data
        }

        // Runs for normal feed cards only; preview and favorite cards keep the listeners set
        // above.
        if (!data.preview && !data.favorite) {
            a().findViewById<FrameLayout>(R.id.moreTopic).run {
                b(this)
            }

            // modify more button
            (a().findViewById<FrameLayout>(R.id.moreTopic)).tag = data

            val currentIdentifier = detailResponse?.space?.identifier

            data.space?.let {
                // A blocked space ends bind here, so like, comment, tip and avatar get no new tag
                // or listener in this bind.
                if (it.blocked) return
            }

            // Expired members get a renew-membership toast on every action. Otherwise each action
            // view is tagged with the topic before being passed on.
            detailResponse?.me?.let {
                if (it.expired) {
                    a().findViewById<LinearLayout>(R.id.likeImageLayout)
                        .run {
                            onSingleClick {
                                this@TopicCardHolder.context.showToast(
                                    this@TopicCardHolder.context.getStr(R.string.try_after_renew_pay)
                                )
                            }
                        }
                    a().findViewById<LinearLayout>(R.id.commentActionLayout)
                        .run {
                            onSingleClick {
                                this@TopicCardHolder.context.showToast(
                                    this@TopicCardHolder.context.getStr(R.string.try_after_renew_pay)
                                )
                            }
                        }
                    a().findViewById<LinearLayout>(R.id.tipActionLayout)
                        .setOnClickListener {
                            this@TopicCardHolder.context.showToast(
                                this@TopicCardHolder.context.getStr(R.string.try_after_renew_pay)
                            )
                        }
                    a().findViewById<AppCompatImageView>(R.id.avatar)
                        .setOnClickListener {
                            this@TopicCardHolder.context.showToast(
                                this@TopicCardHolder.context.getStr(R.string.try_after_renew_pay)
                            )
                        }
                } else {
                    a().findViewById<LinearLayout>(R.id.likeImageLayout)
                        .tag = data
                    a().findViewById<LinearLayout>(R.id.commentActionLayout)
                        .tag = data
                    a().findViewById<LinearLayout>(R.id.tipActionLayout)
                        .tag = data

                    a().findViewById<LinearLayout>(R.id.likeImageLayout)
                        .run {
                            b(this)
                        }

                    a().findViewById<AppCompatImageView>(R.id.avatar)
                        .run {
                            b(this)
                        }

                    a().findViewById<LinearLayout>(R.id.commentActionLayout)
                        .run {
                            b(this)
                        }

                    // The author cannot tip their own topic; their tip button uses
                    // SupportClickListener instead.
                    if (detailResponse?.me?.id != topic.author?.id) {
                        a().findViewById<LinearLayout>(R.id.tipActionLayout)
                            .run {
                                b(this)
                            }
                    } else {
                        a().findViewById<LinearLayout>(R.id.tipActionLayout)
                            .setOnClickListener(SupportClickListener)
                    }
                }
            } ?: run {
                // With no membership record, the same wiring runs. Here detailResponse.me is null,
                // so the id check below is null != author id. That is true unless the author or
                // its id is null, so the self-tip toast appears only in that case.
                a().findViewById<LinearLayout>(R.id.likeImageLayout)
                    .tag = data
                a().findViewById<LinearLayout>(R.id.commentActionLayout)
                    .tag = data
                a().findViewById<LinearLayout>(R.id.tipActionLayout)
                    .tag = data

                a().findViewById<LinearLayout>(R.id.likeImageLayout)
                    .run {
                        b(this)
                    }

                a().findViewById<AppCompatImageView>(R.id.avatar)
                    .run {
                        b(this)
                    }

                a().findViewById<LinearLayout>(R.id.commentActionLayout)
                    .run {
                        b(this)
                    }

                if (detailResponse?.me?.id != topic.author?.id) {
                    a().findViewById<LinearLayout>(R.id.tipActionLayout)
                        .run {
                            b(this)
                        }
                } else {
                    a().findViewById<LinearLayout>(R.id.tipActionLayout)
                        .setOnClickListener {
                            it.context.showToast(it.context.getStr(R.string.tuo_ta_support_myself))
                        }
                }
            }
        }
    }

    /**
     * Hides the punch, highlight and comment blocks and shows the action row, then turns on the
     * blocks for the type. For example, VOTE behaves like TOPIC. ACTIVITY swaps the topic layout
     * for the activity layout and hides sharing. An unknown type hides everything, including the
     * action row.
     */
    private fun applyTypeLayout(type: String, showMarkPopHint: Boolean) {
        a().findViewById<View>(R.id.punchComment).showIf(false)
        a().findViewById<PunchCheckView>(R.id.floatPunchLayout).showIf(false)
        a().findViewById<PunchCheckView>(R.id.punchLayout).showIf(false)
        a().findViewById<RelativeLayout>(R.id.highLightLayout).showIf(false)
        a().findViewById<View>(R.id.highLightLine).showIf(false)
        a().findViewById<LinearLayout>(R.id.actionLayout).showIf(true)
        if (type == TopicType.TOPIC.type || type == TopicType.VOTE.type) {
            a().findViewById<EmojiAppCompatTextView>(R.id.punch_count).showIf(false)
            a().findViewById<LinearLayout>(R.id.default_punch_layout).showIf(false)
            a().findViewById<LinearLayout>(R.id.topicLayout).showIf(true)
            a().findViewById<LinearLayout>(R.id.activityLayout).showIf(false)
            a().findViewById<LinearLayout>(R.id.shareActionLayout).showIf(true)
        } else if (type == TopicType.CHECK_IN_NOTE.type) {
            a().findViewById<EmojiAppCompatTextView>(R.id.punch_count).showIf(true)
            a().findViewById<LinearLayout>(R.id.topicLayout).showIf(true)
            a().findViewById<LinearLayout>(R.id.activityLayout).showIf(false)
            a().findViewById<LinearLayout>(R.id.shareActionLayout).showIf(true)
        } else if (type == TopicType.ACTIVITY.type) {
            a().findViewById<EmojiAppCompatTextView>(R.id.punch_count).showIf(false)
            a().findViewById<LinearLayout>(R.id.default_punch_layout).showIf(false)
            a().findViewById<LinearLayout>(R.id.topicLayout).showIf(false)
            a().findViewById<LinearLayout>(R.id.activityLayout).showIf(true)
            a().findViewById<LinearLayout>(R.id.shareActionLayout).showIf(false)
        } else {
            a().findViewById<LinearLayout>(R.id.default_punch_layout).showIf(false)
            a().findViewById<EmojiAppCompatTextView>(R.id.punch_count).showIf(false)
            a().findViewById<LinearLayout>(R.id.topicLayout).showIf(false)
            a().findViewById<LinearLayout>(R.id.actionLayout).showIf(false)
            a().findViewById<LinearLayout>(R.id.activityLayout).showIf(false)
            a().findViewById<LinearLayout>(R.id.shareActionLayout).showIf(false)
        }
    }

    /**
     * Zero comments show the word "comment"; any other count shows the formatted number.
     */
    private fun setCommentCount(topic: Topic) {
        if (topic.comments_count == 0) {
            a().findViewById<EmojiAppCompatTextView>(R.id.comment).text =
                context.getStr(R.string.comment)
        } else {
            a().findViewById<EmojiAppCompatTextView>(R.id.comment).text =
                formatCount(topic.comments_count)
        }
    }

    /**
     * The share counter follows the same rule: zero shows the word "share", anything else the
     * formatted count.
     */
    private fun setShareCount(topic: Topic) {
        if (topic.shareCount == 0) {
            a().findViewById<EmojiAppCompatTextView>(R.id.mTvShare).text =
                context.getStr(R.string.share)
        } else {
            a().findViewById<EmojiAppCompatTextView>(R.id.mTvShare).text =
                formatCount(topic.shareCount)
        }
    }

    /**
     * The tip row is shown only off the favorites page, off "my topics" unless inCoterie is set,
     * and only when the detail allows tipping; a null detail hides it. A positive total shows the
     * formatted sum, coloured by its ranking colour when one exists. Otherwise the row shows the
     * default label in the assist colour.
     */
    private fun bindTipArea(topic: Topic) {
        if (context !is MyFavoriteActivity && (context !is MyTopicsActivity || inCoterie) && detailResponse?.tip_allowed == true) {
            a().findViewById<LinearLayout>(R.id.tipActionLayout).visibility = View.VISIBLE
            if (topic.sum_tip_outcome > 0) {
                a().findViewById<EmojiAppCompatTextView>(R.id.tipNum).text =
                    formatCount(topic.sum_tip_outcome)
                val color = tipRankingColor(topic.sum_tip_outcome)
                if (color != null) {
                    a().findViewById<EmojiAppCompatTextView>(R.id.tipNum)
                        .setTextColor(Color.parseColor(color.text_color))
                } else {
                    a().findViewById<EmojiAppCompatTextView>(R.id.tipNum)
                        .setTextColor(context.colorOf(R.color.colorAssistText))
                }
                return
            }
            a().findViewById<EmojiAppCompatTextView>(R.id.tipNum).text = context.getStr(R.string.tota)
            a().findViewById<EmojiAppCompatTextView>(R.id.tipNum)
                .setTextColor(context.colorOf(R.color.colorAssistText))
            return
        }
        a().findViewById<LinearLayout>(R.id.tipActionLayout).visibility = View.GONE
    }

    /**
     * Builds one clickable text from the area label (left out on the area feed itself) followed by
     * the normal labels. The view hides when both are empty.
     */
    private fun bindLabels(c: Topic) {
        val builder = ContentSerializable("")
        if (context !is AreaFeedActivity) {
            c.partition?.let { partition ->
                builder.append(FeedHelper.buildAreaLabel(partition, object : AreaPickerCallback {
                    override fun onAreaClick(partition: Partition) {
                        AreaSelectListener(this@TopicCardHolder, builder, c).onAreaClick(partition)
                    }
                }))
            }
        }
        builder.append(FeedHelper.buildLabels(c.labels, object : LabelClickListener {
            // Label taps are routed in this order: blocked coterie shows a toast; a favorite opens
            // the topic; a non-"all" preview asks visitors to log in or others to join; an expired
            // membership shows a toast; otherwise the label's topic list opens for this space and
            // partition.
            override fun onLabelClick(label: Label) {
                if (detailResponse?.space?.blocked == true) {
                    context.showToast(context.getStr(R.string.try_after_unblocked))
                    return
                }
                if (c.favorite) {
                    openTopic(c)
                } else if (c.preview && c.previewType != "all") {
                    if ((context as AppCompatActivity).checkVisitor()) {
                        return
                    }
                    context.showJoinTip(spaceIdentifier)
                } else {
                    if (detailResponse?.me?.expired == true) {
                        context.showToast(context.getStr(R.string.try_after_renew_pay))
                        return
                    }
                    NormalLabelTopicActivity.start(context as Activity, label, spaceIdentifier, c.partition_id)
                }
            }
        }))
        a().findViewById<ClickTextView>(R.id.labelGroup).text = builder
        a().findViewById<ClickTextView>(R.id.labelGroup).showIf(builder.length > 0)
    }

    /**
     * Pinned topics get the pin drawable with 10px padding and lose one character of name length.
     * For example, maxLength 12 gives 11 characters. Non-pinned names clear the drawable so a
     * recycled view does not keep a pin.
     */
    private fun setLoadMoreEnabled(topic: Topic, maxLength: Int) {
        if (!topic.notice && !topic.partition_notice) {
            a().findViewById<EmojiAppCompatTextView>(R.id.name).compoundDrawablePadding = 0
            a().findViewById<EmojiAppCompatTextView>(R.id.name)
                .setCompoundDrawablesWithIntrinsicBounds(null, null, null, null)
            a().findViewById<EmojiAppCompatTextView>(R.id.name).setNickname(
                topic.author?.is_vip == true,
                topic.author?.nickname?.limitLength(maxLength) ?: "",
                spaceIdentifier,
                textSize = sp2px(15f)
            )
        } else {
            a().findViewById<EmojiAppCompatTextView>(R.id.name).compoundDrawablePadding = 10
            a().findViewById<EmojiAppCompatTextView>(R.id.name)
                .setCompoundDrawablesWithIntrinsicBounds(
                    null, null,
                    context.drawableOf(R.drawable.svg_pin_to_top), null
                )
            a().findViewById<EmojiAppCompatTextView>(R.id.name).setNickname(
                topic.author?.is_vip == true,
                topic.author?.nickname?.limitLength(maxLength - 1) ?: "",
                spaceIdentifier,
                textSize = sp2px(15f)
            )
        }
        // VIP authors are shown in the accent colour, others in the level-1 title colour.
        if (topic.author?.is_vip == true) {
            a().findViewById<EmojiAppCompatTextView>(R.id.name)
                .setTextColor(appColor(R.color.colorAccent))
        } else {
            a().findViewById<EmojiAppCompatTextView>(R.id.name)
                .setTextColor(appColor(R.color.colorTitleTextLevel1))
        }
    }

    /**
     * Applies to check-in notes only. Outside the daily-subject and calendar pages it shows the
     * highlighting member's row, with avatar, badge and name cut to 13 characters. On those pages
     * it shows small highlight and patch icons instead.
     */
    private fun bindHighlight(topic: Topic) {
        if (topic.type == TopicType.CHECK_IN_NOTE.type) {
            if (context !is DailySubjectActivity && context !is PunchCalendarActivity) {
                a().findViewById<RelativeLayout>(R.id.highLightLayout).showIf(topic.highlighted)
                a().findViewById<View>(R.id.highLightLine).showIf(topic.highlighted)
                topic.highlight_member?.let { member ->
                    a().findViewById<RelativeLayout>(R.id.avatarLayout).setOnClickListener(ProfileClickListener(member, this))
                    GlideApp.with(a().findViewById<AppCompatImageView>(R.id.highAvatar).context)
                        .load("${member.avatar.url}${FeedHelper.buildOssSizeSuffix(
                            a().findViewById<AppCompatImageView>(R.id.avatar)
                        )}")
                        .transform(com.werb.a.e())
                        .placeholder(R.drawable.svg_select_user_head_img_default_img)
                        .into(a().findViewById<AppCompatImageView>(R.id.highAvatar))
                    member.role.showBadge(a().findViewById<AppCompatImageView>(R.id.highBadge), 22)
                    a().findViewById<AppCompatTextView>(R.id.highLightDesc).text =
                        String.format(
                            MyApp.instance.getStr(R.string.member_highlight_note),
                            member.nickname.limitLength(13)
                        )
                } ?: run {
                    // With no highlight member, the row and line are hidden even when highlighted
                    // is true, and the avatar click is cleared.
                    a().findViewById<RelativeLayout>(R.id.avatarLayout).setOnClickListener(null)
                    a().findViewById<RelativeLayout>(R.id.highLightLayout).showIf(false)
                    a().findViewById<View>(R.id.highLightLine).showIf(false)
                }
            } else {
                a().findViewById<AppCompatImageView>(R.id.highLight).showIf(topic.highlighted)
                a().findViewById<AppCompatImageView>(R.id.patch).showIf(topic.fill)
                if (context is PunchCalendarActivity) {
                    a().findViewById<AppCompatImageView>(R.id.mark_pop_hint).showIf(topic.showMarkPopHint)
                    // On the calendar page the nickname is rebound with 11 characters while the
                    // mark hint is shown. This runs after setLoadMoreEnabled in a full bind, so it
                    // replaces the 12-character name.
                    setLoadMoreEnabled(topic, if (topic.showMarkPopHint) 11 else 12)
                }
            }
        }
    }

    /**
     * Remark views are rebuilt from scratch on every call. The two flags passed to each view are
     * true for all but the last remark and for all but the first.
     */
    private fun bindRemarks(topic: Topic) {
        if (topic.remarks.isEmpty()) {
            a().findViewById<View>(R.id.punchComment).showIf(false)
        } else {
            a().findViewById<View>(R.id.punchComment).showIf(true)
            (a().findViewById<View>(R.id.punchComment) as LinearLayout).removeAllViews()
            for (model in topic.remarks) {
                val commentView = PunchCommentView(context, spaceIdentifier)
                // indexOf returns the first equal element, so two equal remarks both get the index
                // of the first one.
                val index = topic.remarks.indexOf(model)
                commentView.bind(this.topic, model, index != topic.remarks.size - 1, index > 0)
                (a().findViewById<View>(R.id.punchComment) as LinearLayout).addView(commentView)
            }
        }
    }

    /**
     * Works only when the detail has a space, and the root comment id is preferred over the
     * reply's own id.
     */
    private fun replyToComment(reply: CommentReply) {
        detailResponse?.space?.let { space ->
            if (space.blocked) {
                context.showToast(context.getStr(R.string.try_after_unblocked))
                return
            }
            openComment(space, reply.rootCommentId ?: reply.commentId, topic)
        }
    }

    /**
     * A null comment id does nothing. After the comment detail loads, the topic detail opens at
     * that comment; if loading fails, the topic opens without it.
     */
    private fun openComment(coterie: Coterie, commentId: String?, topic: Topic) {
        if (commentId == null) {
            return
        }
        commentViewModel.loadCommentDetail(coterie.identifier, commentId, { comment: CommentReply ->
            CoterieDetailActivity.start(
                context as Activity, coterie.identifier, topic.id, comment,
                from = fromPage()
            )
        }, {
            openTopic(topic)
        })
    }

    /**
     * Tags the like counter with the current topic so the animation callback can read the topic
     * bound when the animation ends. The like colour is accent for favorites and the theme colour
     * otherwise. A count of 0 shows the word "like" in the assist colour.
     */
    private fun bindLike(liked: Boolean, count: Int, animate: Boolean) {
        a().findViewById<ScrollText>(R.id.likeScrollText).setTag(R.id.topic, topic)
        val color = if (topic.favorite) {
            appColor(R.color.colorAccent)
        } else {
            detailResponse?.space?.theme_color?.color()
                ?: context.colorOf(R.color.colorAssistText)
        }
        if (!animate) {
            a().findViewById<LikeAnimView>(R.id.likeAnimLayout).setLiked(liked, color)
            if (count == 0) {
                a().findViewById<ScrollText>(R.id.likeScrollText).setLikeState(
                    context.getStr(R.string.like),
                    context.colorOf(R.color.colorAssistText),
                    liked
                )
            } else if (liked) {
                a().findViewById<ScrollText>(R.id.likeScrollText).setLikeState(formatCount(count), color, true)
            } else {
                a().findViewById<ScrollText>(R.id.likeScrollText).setLikeState(
                    formatCount(count),
                    context.colorOf(R.color.colorAssistText),
                    false
                )
            }
        } else if (liked) {
            a().findViewById<LikeAnimView>(R.id.likeAnimLayout).performHapticFeedback(0)
            // When the animation ends, the counter is updated only if it is not already scrolling.
            // It uses the topic tagged on it at that moment, and a count of 0 resets the counter
            // to the unliked "like" state.
            a().findViewById<LikeAnimView>(R.id.likeAnimLayout).playAnim(color, 0.55f) {
                if (a().findViewById<ScrollText>(R.id.likeScrollText).isScrolling() == false) {
                    val likedTopic = a().findViewById<ScrollText>(R.id.likeScrollText)
                        .getTag(R.id.topic) as? Topic
                    if (likedTopic != null) {
                        if (likedTopic.likes_count == 0) {
                            a().findViewById<LikeAnimView>(R.id.likeAnimLayout).setLiked(false, color)
                            a().findViewById<ScrollText>(R.id.likeScrollText).setLikeState(
                                context.getStr(R.string.like),
                                context.colorOf(R.color.colorAssistText),
                                false
                            )
                        } else {
                            a().findViewById<ScrollText>(R.id.likeScrollText)
                                .animateLike(formatCount(likedTopic.likes_count), color)
                        }
                    }
                }
            }
        } else {
            a().findViewById<LikeAnimView>(R.id.likeAnimLayout).setLiked(false, color)
            a().findViewById<ScrollText>(R.id.likeScrollText).animateUnlike(
                if (count == 0) context.getStr(R.string.like) else formatCount(count),
                context.colorOf(R.color.colorAssistText)
            )
        }
        // Clears the animation flag so rebinding the same topic does not replay the like
        // animation.
        topic.isAnimator = false
    }

    /**
     * Enters the coterie through the view model, then routes the result. A file opens its preview.
     * A topic opens its detail. A member record opens the coterie home. Anything else opens the
     * preview page. A response without a space does nothing after the file check.
     */
    private fun onShareClick(identifier: String, topic: Topic? = null, file: AttachmentFile? = null) {
        coterieViewModel.enterCoterie(identifier) { coterieDetailResponse: CoterieDetailResponse ->
            if (file != null) {
                FilePreviewActivity.start(context as Activity, file, identifier)
                return@enterCoterie
            }
            val space = coterieDetailResponse.space
            if (space != null) {
                if (topic != null) {
                    CoterieDetailActivity.start(
                        context as Activity, space.identifier, topic.id,
                        from = fromPage()
                    )
                    return@enterCoterie
                }
                if (coterieDetailResponse.me != null) {
                    NewHomeActivity.start(context as Activity, space, fromTopic = true)
                    return@enterCoterie
                }
                NewCoteriePreviewActivity.start(context as Activity, coterieDetailResponse)
            }
        }
    }

    /**
     * Opens the topic detail directly when the detail's space is known. Otherwise it enters the
     * topic's own space first through onShareClick, and does nothing when the topic has no space
     * either.
     */
    private fun openTopic(topic: Topic) {
        detailResponse?.space?.let { space ->
            CoterieDetailActivity.start(
                context as Activity, space.identifier, topic.id,
                isCheckIn = topic.type == TopicType.CHECK_IN_NOTE.type,
                from = fromPage()
            )
            return
        }
        topic.space?.identifier?.let {
            onShareClick(it, topic)
        }
    }

    /**
     * Source tag passed to the detail page: calendar, pages outside a coterie (favorites, my
     * topics), or the feed.
     */
    private fun fromPage(): String {
        return when (context) {
            is PunchCalendarActivity -> "from_calendar"
            is MyFavoriteActivity, is MyTopicsActivity -> "from_space_out"
            else -> "from_feed"
        }
    }

    /**
     * Taps that isFastClick(1000) reports as too quick are dropped. bindShare is only called while
     * the hosting activity exists and is not finishing.
     */
    private fun onShareClickInternal(identifier: String) {
        if (isFastClick(1000)) {
            return
        }
        val activity = ActivityContextUtils.findActivity(a())
        if (activity != null && !activity.isFinishing) {
            bindShare()
        }
    }

    /**
     * Only the first attachment becomes the shared preview: an image url, a file extension, a
     * video cover or an audio duration. For a file, the extension is the text after the last dot;
     * "report.pdf" gives "pdf", and a name with no dot gives the whole name.
     */
    private fun shareTopicFor(coterie: Coterie, text: String) {
        var attachment: IMAttachment? = null
        val first = topic.attachments?.firstAtt()
        if (first != null) {
            if (first is AttachmentImage) {
                attachment = IMAttachment(IMAttachmentType.image, image = IMAttachmentImage(first.url))
            } else if (first is AttachmentFile) {
                val fileName = first.filename
                if (fileName != null) {
                    attachment = IMAttachment(
                        IMAttachmentType.file,
                        file = IMAttachmentFile(fileName.split(".").last())
                    )
                }
            } else if (first is AttachmentVideo) {
                attachment = IMAttachment(
                    IMAttachmentType.file,
                    IMNewAttachmentType.video.name,
                    video = IMAttachmentVideo(first.cover)
                )
            } else if (first is AttachmentAudio) {
                attachment = IMAttachment(
                    IMAttachmentType.file,
                    IMNewAttachmentType.audio.name,
                    audio = IMAttachmentAudio(first.duration.toLong())
                )
            }
        }
        // Without an author nothing is shared. A topic with a vote is shared as a vote message
        // with option names; any other topic is shared as a topic.
        topic.author?.let { author ->
            val creator = IMTopicCreator(author.id, author.nickname, author.avatar.url)
            val imTopic = IMTopic(topic.id, text, attachment, creator, topic.type)
            val imCoterie = IMTopicCoterie(coterie.id, coterie.identifier, coterie.name)
            val sharedTopic = SharedTopic(imTopic, imCoterie)
            // Untitled topics use the plain text of their excerpt as the title, and titled ones
            // use the text passed in.
            val title = if (topic.title.isNullOrEmpty()) toPlainText(topic.excerpt) else text
            val message = topic.vote?.let { vote ->
                VoteMessage(
                    coterie.identifier,
                    topic.id,
                    title,
                    vote.title,
                    String.format(appString(R.string.x_people_join_vote), vote.count.toString()),
                    vote.options.map { it.name.orEmpty() }
                )
            }
            if (message != null) {
                ShareToXActivity.start(context as Activity, true, sharedVote = message)
                return
            }
            ShareToXActivity.start(context as Activity, true, sharedTopic)
        }
    }

    override fun createShareDialog(shareInfo: ShareInfo): ShareDialog {
        // Check-in notes get the punch share options, everything else the topic share. Note the id
        // order: topic id first here, but space identifier first in setShareCallback.
        return if (topic.type == TopicType.CHECK_IN_NOTE.type) {
            ShareDialog(context as AppBaseActivity, shareInfo).withPunchShare(
                arrayOf(topic.id, spaceIdentifier),
                topic,
                { onTextSelected(shareInfo.content.orEmpty()) },
                onLongPictureClick
            )
        } else {
            ShareDialog(context as AppBaseActivity, shareInfo).withTopicShare(
                arrayOf(topic.id, spaceIdentifier),
                topic,
                { onTextSelected(shareInfo.content.orEmpty()) },
                onLongPictureClick
            )
        }
    }

    /**
     * Loads share info for this space and topic and hands it to the caller's callback. The ids go
     * space first here, the reverse of the order in createShareDialog.
     */
    override fun setShareCallback(result: (ShareInfo) -> Unit) {
        val model = ViewModelProvider(context as AppBaseActivity).get(ShareViewModel::class.java)
        model.loadShareInfo(
            arrayOf(spaceIdentifier, topic.id),
            ShareViewModel.Companion.SHARETYPE.SHARE_TOPIC,
            result
        )
    }

    /**
     * Created on first long press and reused for the holder's life.
     */
    private val copyPopup: CopyPopupWindow by lazy {
        CopyPopupWindow(context)
    }

    /**
     * The view models come from the activity's ViewModelProvider, so every card in the same
     * activity shares them. The context must be an AppCompatActivity when first read.
     */
    internal val punchViewModel: PunchViewModel by lazy {
        ViewModelProvider(context as AppCompatActivity).get(PunchViewModel::class.java)
    }

    private val commentViewModel: CommentViewModel by lazy {
        ViewModelProvider(context as AppCompatActivity).get(CommentViewModel::class.java)
    }

    private val coterieViewModel: CoterieViewModel by lazy {
        ViewModelProvider(context as AppCompatActivity).get(CoterieViewModel::class.java)
    }

    /**
     * Handles the share dialog's text option. It sends a share event with code 6, then asks
     * non-members to join and shares the topic for members. When the store has no entry, only the
     * event is sent.
     */
    private val onTextSelected: (String) -> Unit = { text ->
        trackTopicEvent(spaceIdentifier, 6, topic)

        CoterieStore.getCoterie(spaceIdentifier)?.let { coterie ->
            if (coterie.me == null) {
                context.showJoinTip(spaceIdentifier)
            } else {
                coterie.space?.run {
                    shareTopicFor(this, text)
                }
            }
        }
    }

    /**
     * If the detail is null, or its space is null, the inner let yields null and the topic's own
     * space is used instead. If neither space exists, nothing opens.
     */
    private val onLongPictureClick: () -> Unit = {
        detailResponse?.let {
            it.space?.let { space ->
                LongPicturePreviewActivity.start(
                    context as AppBaseActivity,
                    space.identifier,
                    this.topic
                )
            }

        } ?: run {
            topic.space?.let { space ->
                LongPicturePreviewActivity.start(
                    context as AppBaseActivity,
                    space.identifier,
                    this.topic
                )
            }
        }

    }

}
