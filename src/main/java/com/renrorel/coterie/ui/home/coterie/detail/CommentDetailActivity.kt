/*
 * Shows one comment from a space, with its author, tips, image and like state, and below it a
 * paged list of replies plus a reply box. onCreate reads the comment, the optional reply and the
 * notify flag from the intent, reads the space from SingleCoterie, fetches fresh comment detail,
 * and only then binds the header, sets up the input and starts watching permissions. bindView ends
 * by calling replies(), and each page's last reply id becomes the commentId cursor for the next
 * page. Likes update the screen and post a ReplyAndCommentEvent before the server call is made.
 * Incoming ADD_REPLY events adjust tip totals and add the new reply to the list.
 */
package com.renrorel.coterie.ui.home.coterie.detail

import android.annotation.SuppressLint
import android.app.Activity
import android.content.Intent
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.net.Uri
import android.os.Bundle
import android.util.Log
import android.view.View
import android.view.ViewGroup

import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProviders
import androidx.recyclerview.widget.RecyclerView

import com.bumptech.glide.Glide
import com.renrorel.coterie.NewHomeActivity
import com.renrorel.coterie.R
import com.renrorel.coterie.CoterieStore as SingleCoterie
import com.renrorel.coterie.api.request.GetPermissionByNameResponse
import com.renrorel.coterie.api.response.RepliesResponse
import com.renrorel.coterie.extension.truncate as brief
import com.renrorel.coterie.extension.formatTime as dateDescription
import com.renrorel.coterie.extension.dpToPx
import com.renrorel.coterie.extension.colorOf as getColorRes
import com.renrorel.coterie.extension.getConvertedContent1
import com.renrorel.coterie.extension.drawableOf as getDrawableRes
import com.renrorel.coterie.extension.stringOf as getStringRes
import com.renrorel.coterie.extension.one as layoutSize
import com.renrorel.coterie.extension.like
import com.renrorel.coterie.extension.setRoundedBackground as roundBackground
import com.renrorel.coterie.extension.roundedDrawable
import com.renrorel.coterie.extension.setVipName as setNickName
import com.renrorel.coterie.extension.unLike as unlike
import com.renrorel.coterie.model.CommentReply
import com.renrorel.coterie.model.Coterie
import com.renrorel.coterie.model.MenuItem2
import com.renrorel.coterie.network.bindLifecycle
import com.renrorel.coterie.network.viewmodel.CommentViewModel
import com.renrorel.coterie.ui.base.AppBaseActivity
import com.renrorel.coterie.ui.common.ProfileActivity
import com.renrorel.coterie.ui.common.buildRichText
import com.renrorel.coterie.ui.editor.main.FileData
import com.renrorel.coterie.ui.home.config.vo.TipRankingColor
import com.renrorel.coterie.ui.home.config.vo.TipRankingHelper.formatTipTotal
import com.renrorel.coterie.ui.home.config.vo.TipRankingHelper.getRankingColor as tipRankingColor
import com.renrorel.coterie.ui.home.coterie.ReplyAndCommentEvent
import com.renrorel.coterie.ui.home.coterie.ReplyAndCommentOperation
import com.renrorel.coterie.ui.home.coterie.feed.viewmodel.PermissionViewModel as PermissionsViewModel
import com.renrorel.coterie.ui.home.coterie.feed.viewmodel.CommentViewModel as QuickComViewModel
import com.renrorel.coterie.utils.CoterieTextUtils
import com.renrorel.coterie.utils.Param
import com.renrorel.coterie.utils.hideKeyboard as hideInput
import com.renrorel.coterie.utils.showBadge
import com.renrorel.coterie.utils.show as showToast
import com.renrorel.coterie.widget.ActivityStyle
import com.renrorel.coterie.widget.CopyPastePopup as CopyPopupWindow
import com.renrorel.coterie.widget.card.CommentReplyHolder
import com.renrorel.coterie.widget.card.ExpandTextViewHolder
import com.renrorel.coterie.widget.card.TipGridViewHolder
import com.renrorel.coterie.widget.dialog.QuickCommentDialog
import com.renrorel.coterie.widget.glide.GlideLoader
import com.renrorel.coterie.widget.glide.GlideTransforms
import com.werb.library.MoreAdapter
import com.werb.library.link.RegisterItem

import io.reactivex.schedulers.Schedulers

import java.util.Locale

import kotlin.coroutines.CoroutineContext
import kotlin.properties.Delegates

import kotlinx.android.synthetic.main.activity_comment_detail.*
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob

import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

class CommentDetailActivity : AppBaseActivity(), CoroutineScope {
    /**
     * Main-thread scope. Because the job is a SupervisorJob, one failing child coroutine does not
     * cancel the others; onDestroy cancels the whole job.
     */
    override val coroutineContext: CoroutineContext
        get() = Dispatchers.Main + job
    /**
     * The space key. It is set from the intent in onCreate and passed to the store, the view
     * models, the rich text and the row holders.
     */
    internal var identifier: String by Delegates.observable("") { _, _, _ -> }
    /**
     * Built on first use only.
     */
    internal val pop by lazy { CopyPopupWindow(this) }
    /**
     * Holds the draft text and the chosen picture for the reply box; setupCommentInput mirrors
     * both into the views.
     */
    private val quickComViewModel by lazy {
        ViewModelProviders.of(this).get(QuickComViewModel::class.java)
    }
    /**
     * Caches the last permission result. The reply box click reuses that cached value, and
     * observePermissions reacts to new ones.
     */
    internal val permissionsViewModel by lazy {
        ViewModelProviders.of(this).get(PermissionsViewModel::class.java)
    }

    /**
     * Loads comment detail and replies, and sends the like and delete requests. It is built
     * through its own factory, unlike the two models above.
     */
    private val commentViewModel by lazy {
        ViewModelProviders.of(this, CommentViewModel.ViewModelFactory())
            .get(CommentViewModel::class.java)

    }

    /**
     * Click handler for rows of the layout_comment_more type registered in setupToolbar.
     */
    private val moreCallback = LoadingRefreshListener(this)
    /**
     * A single adapter serves every reply row and the "more" row. It is attached to the list only
     * when the space is known at startup.
     */
    internal val adapter = MoreAdapter()
    /**
     * Starts as the store snapshot and is then replaced by every non-null emission of the
     * observeCoterie stream. Theme colour, likes and reply loading all read it, and most of them
     * do nothing while it is null.
     */
    internal var coterie: Coterie? = null
    /**
     * Set from the intent, then replaced by the fetched detail. Reply loading needs its commentId.
     */
    internal var comment: CommentReply? = null
    /**
     * Paging cursor. It starts as the target reply's commentId (null for a plain open) and
     * addReplies moves it to the last loaded reply's id.
     */
    internal var commentId: String? = null
    /**
     * Reply target taken from a notification. onPermissionResult uses it once for the dialog and
     * then clears it.
     */
    internal var reply: CommentReply? = null
    /**
     * True when opened from a notification. It then adds the "more" row and the enter-space link,
     * and makes the return link open the topic instead of closing.
     */
    internal var fromNotify = false
    /**
     * When set, the next addReplies clears the reply rows and the "more" row before adding its
     * page, and then resets this flag.
     */
    internal var needRefresh = false
    /**
     * Always the inverse of fromNotify. When it is true, the return link simply closes this
     * screen.
     */
    private var commentOnly = false
    private var firstLoad = true
    private var moreItem: MenuItem2? = null
    private var itemView: View? = null
    private var resumeCode = CoterieDetailActivity.ResumeCode.INIT
    /**
     * Click handler for reply rows. It is passed into the CommentReplyHolder registration.
     */
    private val commentCallback = ReplyItemClickListener(this)
    private val job = SupervisorJob()

    /**
     * The store subscription returns a disposable that is handed to bindLifecycle rather than
     * kept, hence the lint suppression.
     */
    @SuppressLint("CheckResult")
    override fun onCreate(savedInstanceState: Bundle?) {

        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_comment_detail)
        ActivityStyle.attach(this)

        identifier = intent.getStringExtra(Param.IDENTIFIER)
        comment = intent.getSerializableExtra("comment") as? CommentReply
        reply = intent.getSerializableExtra("reply") as? CommentReply
        commentId = reply?.commentId
        fromNotify = intent.getBooleanExtra("notify", false)
        // Example: notify=true gives commentOnly=false, so returnTopic starts
        // CoterieDetailActivity. A plain open only finishes this screen.
        commentOnly = !fromNotify

        // the space as stored now: the list below is set up with it (later changes come from the stream)
        coterie = SingleCoterie.getCoterie(identifier)?.space
        // Store changes arrive off the main thread (subscribeOn io), so the field is assigned
        // inside runOnUiThread. Null spaces are skipped, which leaves the last known value in
        // place.
        SingleCoterie.observeCoterie(identifier)
            .subscribeOn(Schedulers.io())
            .subscribe {
                val space = it?.space ?: return@subscribe
                runOnUiThread { coterie = space }
            }.bindLifecycle(this)

        // The toolbar setup reads coterie, so it must run after the snapshot above.
        midTitle.text = getStringRes(R.string.comment_detail)
        setupToolbar()
        itemView =
            findViewById<ViewGroup>(android.R.id.content).getChildAt(0)

        comment?.also {
            // The first callback stores the fetched detail. The second binds using that detail
            // when it is present and otherwise the intent's comment. Only after that does it build
            // the input and observe permissions, so no permission result can arrive before the
            // dialog data is ready.
            commentViewModel.commentDetail(identifier, it.commentId, { detail ->
                comment = detail
            }, {
                bindView(comment ?: it)
                setupCommentInput()
                observePermissions()
            })
        }

        // Pull-to-refresh is never offered here; the refresh view still supplies the colour scheme
        // and the isRefreshing check used below.
        refresh.isEnabled = false
    }


    private fun setupToolbar() {
        toolbar.navigationIcon = getDrawableRes(R.drawable.svg_back_dark)
        toolbar.setNavigationOnClickListener {
            finish()
        }

        // The list is only set up once the space is known
        coterie?.let { space ->
            space.theme_color?.let {
                refresh.setColorSchemeColors(it.color())
                // Only notification opens get the "more" row item, tinted with the theme colour,
                // and the link into the whole space. Both depend on a theme colour being present.
                if (fromNotify) {
                    moreItem = MenuItem2(
                        getStringRes(R.string.open_more_comment),
                        it.color()
                    )
                    midDesc.text = getStringRes(R.string.enter_space)
                    midDesc.setOnClickListener {
                        NewHomeActivity.start(
                            this,
                            coterie!!, showCoterie = fromNotify, fromNotify = true
                        )
                    }
                }
            }
            recyclerView.addOnScrollListener(loadMoreListener)

            // Returning isRefreshing consumes touches on the list while a refresh spinner shows
            // and lets them through otherwise.
            recyclerView.setOnTouchListener { _, _ -> refresh.isRefreshing }
            // Reply rows receive commentCallback and the space identifier as extra data. Rows of
            // the second layout receive moreCallback.
            adapter.register(
                RegisterItem(
                    R.layout.layout_comment_item,
                    CommentReplyHolder::class.java,
                    commentCallback,
                    mapOf("identifier" to identifier)
                )
            )
            adapter.register(
                RegisterItem(
                    R.layout.layout_comment_more,
                    ExpandTextViewHolder::class.java, moreCallback
                )
            )
            adapter.attachTo(recyclerView)
        }

    }

    /**
     * Fills the header views from one comment and then starts loading replies. Views are reset
     * first so the animation state and the delete button start clean.
     */
    internal fun bindView(comment: CommentReply) {

        likeScrollText.setTextSize(12f)
        likeAnimLayout.reset()
        delete.visibility = View.GONE
        comment.userInfo?.let {
            // Only users with a role get a badge; 38 is the size argument passed to showBadge.
            it.role?.let { it1 -> it1.showBadge(badge, 38) }
        }

        // The return link and the comment text are only filled in when the space has a theme
        // colour; otherwise they keep their layout state.
        coterie?.theme_color?.let {
            val color = it.color()
            returnTopic.setTextColor(color)
            returnTopic.visibility = View.VISIBLE
            returnTopic.setOnClickListener {
                if (commentOnly) {
                    finish()
                } else {
                    CoterieDetailActivity.start(
                        context = this,
                        identifier = identifier,
                        topicId = comment.topic!!.id,
                        fromNotify = "from_notify"
                    )
                }
            }

            val newContent = CoterieTextUtils.trimLeadingNewlinesAndChar(comment.content, "\n")
            // The text is shown only when the converted content is non-blank, and a null content
            // counts as blank. The rich text itself is built from the version with leading
            // newlines trimmed.
            if (!(comment.content?.getConvertedContent1()?.isBlank() ?: true)) {
                contentLayout.visibility = View.VISIBLE
                contentLayout?.run {
                    val richText = buildRichText(identifier, newContent, color)
                    content.text = richText
                    // The long-press handler receives the same rich text that is displayed, along
                    // with the comment.
                    setOnLongClickListener(CommentLongClickListener(richText, this@CommentDetailActivity, comment))
                }
            } else {
                contentLayout.visibility = View.GONE
            }

        }

        parentLayout.setBackgroundColor(getColorRes(R.color.colorWindowBg))
        bottom_line.visibility = View.INVISIBLE
        // A false third argument takes the non-animated branch, so opening the screen shows the
        // like state without playing an animation.
        likeAction(comment.liked, comment.likeCount, false)
        user_name.apply {
            // The length limit passed to brief is 10 for VIP users and 11 for others. The VIP flag
            // also picks the accent or level-2 name colour just below.
            setNickName(
                comment.userInfo?.is_vip
                    ?: false,
                comment.userInfo?.nickname?.brief(
                    if (comment.userInfo?.is_vip == true) 10 else 11
                ) ?: "",
                identifier
            )
        }
        if (comment.userInfo?.is_vip == true) {
            user_name?.setTextColor(getColorRes(R.color.colorAccent))
        } else {
            user_name?.setTextColor(getColorRes(R.color.colorTitleTextLevel2))
        }

        bindTips(comment)

        // The avatar URL carries a size suffix built from the target view, and a placeholder shows
        // until it loads.
        GlideLoader.load(avatar)
            .load(comment.userInfo?.avatar?.url + CoterieTextUtils.buildOssSizeSuffix(avatar))
            .transform(com.werb.a.e())
            .placeholder(R.drawable.svg_select_user_head_img_default_img)
            .into(
                avatar
            )
        post_date.text = comment.created_at.dateDescription()
        // Only the first attached image is shown
        val firstImage = comment.att?.images?.get("0")

        if (firstImage != null) {
            imageLayout.visibility = View.VISIBLE
            // The computed size sets both the frame of the image box and the width used in the
            // resize parameter. For example, a size of 300 wide makes the request ask for a
            // 300-wide rendition based on the original width and height.
            val size = firstImage.layoutSize()
            imageLayout.layoutParams.width = size.width
            imageLayout.layoutParams.height = size.height
            Glide.with(image)
                .load("${firstImage.url}${
                    CoterieTextUtils.buildOssResizeParam(
                        size.width,
                        firstImage.width,
                        firstImage.height
                    )
                }")
                .transform(GlideTransforms.rounded())
                .into(image)
            // The check is case-insensitive, so "a.GIF" is lowercased to "a.gif" and shows the gif
            // marker.
            if (firstImage.url.toLowerCase(Locale.ROOT).endsWith(".gif")) {
                gif.visibility = View.VISIBLE
            } else {
                gif.visibility = View.GONE
            }
            imageLayout.setOnClickListener(AttachmentClickListener(firstImage, size, this))
        } else {
            imageLayout.visibility = View.GONE
        }
        // The comment's liked flag is read at click time, so each tap toggles based on the current
        // state.
        likeAnimLayout.setOnClickListener {
            if (comment.liked) {
                unlikeComment(comment)
            } else {
                likeComment(comment)
            }
        }
        avatar?.setOnClickListener {
            val userInfo = comment.userInfo ?: return@setOnClickListener
            // A member whose status is expired gets a toast instead of the profile screen.
            if (SingleCoterie.getCoterie(identifier)?.me?.expired == true) {
                showToast(getStringRes(R.string.not_pay_watch_limit))
                return@setOnClickListener
            }
            ProfileActivity.start(
                this,
                identifier,
                userInfo
            )
        }
        // This loads the first reply page. It runs on every bind, after the header is filled in.
        replies()
    }

    /**
     * Runs two independent checks, both gated on the space allowing tips. One drives the comment's
     * tip panel, the other drives the author's ranking pill.
     */
    private fun bindTips(it: CommentReply) {
        val tipsData = it.tips

        val me = SingleCoterie.getCoterie(identifier)
        if (me != null && me.tip_allowed == true) {
            if (tipsData != null && tipsData.isNotEmpty()) {
                tipsBG.visibility = View.VISIBLE
                tipText.visibility = View.VISIBLE
                tipsBG.roundBackground(
                    dpToPx(6f),
                    getColorRes(R.color.colorWindowGreyBg)
                )
                // The tip grid is given the comment's tips and an empty second list.
                TipGridViewHolder(tipRecycler).bindData(tipsData, emptyList())
                // The format string receives the tip count and the formatted tip total, in that
                // order.
                tipText.text = getStringRes(R.string.topic_tip_text).format(
                    it.sumTipCount,
                    formatTipTotal(it.sumTipOutcome)
                )
                // Tapping the panel opens the tip list for this comment, passing the count that is
                // shown.
                tipsBG.setOnClickListener { _ ->
                    TipsListActivity.start(
                        this,
                        identifier,
                        commentId = it.commentId,
                        count = it.sumTipCount
                    )
                }
            } else {
                tipsBG.visibility = View.GONE
            }
        } else {
            tipsBG.visibility = View.GONE
        }
        val space = SingleCoterie.getCoterie(identifier)
        // When tips are not allowed, the author's ranking pill is left in whatever state it
        // already had.
        if (space != null && space.tip_allowed == true) {
            val info = it.userInfo
            if (info != null) {
                if (info.total_tip_outcome > 0) {
                    val rankingColor: TipRankingColor? =
                        tipRankingColor(info.total_tip_outcome)
                    // The colour and icon styling is applied only when a ranking colour exists for
                    // the total; the total text and the visibility are set either way.
                    rankingColor?.let { color ->
                        GlideLoader.load(tuoTaAvatar)
                            .load(color.image)
                            .transform(com.werb.a.e())
                            .placeholder(R.drawable.svg_select_user_head_img_default_img)
                            .into(tuoTaAvatar)
                        tuoTaTotal.setTextColor(Color.parseColor(color.text_color))
                        userTuoTaLL.roundBackground(dpToPx(7f), Color.parseColor(color.bg_color))
                    }
                    tuoTaTotal.text = formatTipTotal(info.total_tip_outcome)
                    userTuoTaLL.visibility = View.VISIBLE
                } else {
                    userTuoTaLL.visibility = View.GONE
                }
            } else {
                userTuoTaLL.visibility = View.GONE
            }
        }
    }

    /**
     * The bottom bar here is a trigger only. Every composer button is hidden and the field is
     * disabled, so tapping it opens QuickCommentDialog once permission is known.
     */
    internal fun setupCommentInput() {
        dialogCommentRoot.background = ColorDrawable(getColorRes(R.color.colorWindowGreyBg))
        viewInputBg.background = roundedDrawable(dpToPx(8f), getColorRes(R.color.colorWindowBg))
        dialogCommentRoot.visibility = View.VISIBLE
        goSend.visibility = View.GONE
        goEmoji.visibility = View.GONE
        goPic.visibility = View.GONE
        goAt.visibility = View.GONE
        goToTa.visibility = View.GONE
        emoji.visibility = View.GONE
        etComInput.isEnabled = false
        commentClick.setOnClickListener {
            // A cached permission result is used right away. Without one, the check is requested,
            // and its answer arrives through the observer set up in observePermissions.
            val permissionName: GetPermissionByNameResponse? =
                permissionsViewModel.permission.value
            if (permissionName != null) {
                onPermissionResult(permissionName)
                return@setOnClickListener
            }
            permissionsViewModel.checkPermissionOnce(
                identifier,
                comment?.topic?.partition_id
            )
        }
        // The hint names the comment author, for example "<reply-to format> Tom" followed by ":".
        // A missing nickname gives an empty name.
        etComInput.hint = getStringRes(R.string.replay_who).format(comment?.userInfo?.nickname ?: "") + ":"

        // Keeps the visible field in step with the draft text held by the dialog's model; null
        // values are ignored.
        quickComViewModel.commentText.observe(this, Observer {
            if (it != null) {
                etComInput.setText(it)
            }
        })
        quickComViewModel.selectedFile.observe(this, Observer {
            if (it is FileData) {
                if (it.filePath?.isNotEmpty() == true) {
                    ivDeleteComPic.visibility = View.VISIBLE
                    ivComLocalPic.visibility = View.VISIBLE
                    Glide.with(ivComLocalPic)
                        .load(Uri.parse("file://" + it.filePath))
                        .transform(GlideTransforms.rounded())
                        .into(ivComLocalPic)
                } else {
                    ivDeleteComPic.visibility = View.GONE
                    ivComLocalPic.visibility = View.GONE
                }
            } else {
                ivDeleteComPic.visibility = View.GONE
                ivComLocalPic.visibility = View.GONE
            }
        })
    }

    internal fun observePermissions() {
        permissionsViewModel.permission.observe(this, Observer {
            if (it is GetPermissionByNameResponse) {
                onPermissionResult(it)
            }
        })
    }

    /**
     * An authorized result opens the reply dialog. A refused result shows the no-permission
     * dialog, and null does nothing.
     */
    internal fun onPermissionResult(it: GetPermissionByNameResponse?) {
        if (it != null && it.is_authorized) {
            // The notification's reply target is read and then cleared, so only the first dialog
            // opened replies to that member and later ones reply to the comment.
            val replyUser = reply?.userInfo
            reply = null
            val fragmentManager = supportFragmentManager
            QuickCommentDialog.newInstance().apply {
                coterieId = this@CommentDetailActivity.identifier
                topic = comment?.topic

                commentReply = comment
                replied_member = replyUser
            }.show(fragmentManager, "dialog")
        } else if (it != null) {
            it.showNoPermissionDialog(supportFragmentManager)
        }
    }

    override fun onResume() {
        super.onResume()
    }

    override fun onPause() {
        super.onPause()
    }

    override fun onDestroy() {
        // Cancels the scope's coroutines before the activity tears down.
        job.cancel()

        super.onDestroy()
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
    }

    /**
     * Callers pass the comment's liked flag as dislike and needLikeAnim as reply. When reply is
     * false, the state is set without animation; when it is true, the like or unlike animation
     * plays. A count of 0 shows the "like" label in grey. A non-zero count is tinted with the
     * theme colour only when the first flag is true.
     */
    private fun likeAction(dislike: Boolean, likeCount: Int, reply: Boolean) {
        // Falls back to grey when the space or its theme colour is missing.
        val color = coterie?.theme_color?.color() ?: getColorRes(R.color.color_C3C3C3)
        if (!reply) {
            likeAnimLayout.setLiked(dislike, color)
            if (likeCount == 0) {
                likeScrollText.setLikeState(
                    getStringRes(R.string.like),
                    getColorRes(R.color.color_C3C3C3),
                    dislike
                )
            } else {
                if (dislike)
                    likeScrollText.setLikeState(likeCount.toString(), color, dislike)
                else
                    likeScrollText.setLikeState(
                        likeCount.toString(),
                        getColorRes(R.color.color_C3C3C3),
                        dislike
                    )
            }
        } else {
            if (dislike) {
                likeAnimLayout.playAnim(color, 0.55f) {
                    // The count animation starts only if the text is not already scrolling, so
                    // fast repeated taps do not stack animations.
                    if (likeScrollText.isScrolling() == false)
                        likeScrollText.animateLike(likeCount.toString(), color)
                }
            } else {
                likeAnimLayout.setLiked(false, color)
                likeScrollText.animateUnlike(
                    if (likeCount == 0) getStringRes(R.string.like) else likeCount.toString(),
                    getColorRes(R.color.color_C3C3C3)
                )
            }
        }
        // Clears the flag after every call, so an animation plays at most once per request.
        comment?.needLikeAnim = false
    }

    /**
     * Updates the screen first, then tells other screens through EventBus, then sends the request.
     * The request is skipped when the space is unknown, and its callback is empty, so a failed
     * request does not undo the change on screen.
     */
    private fun likeComment(commentReply: CommentReply) {
        val just = commentReply.like()
        likeAction(just.liked, commentReply.likeCount, commentReply.needLikeAnim)

        EventBus.getDefault().post(
            ReplyAndCommentEvent(just, ReplyAndCommentOperation.LIKE_COMMENT)
        )

        coterie?.identifier?.let {
            commentViewModel.likeComment(true, it, commentReply.commentId) {

            }
        }
    }

    /**
     * Mirror of likeComment: the screen, then the event, then the request, using the unlike
     * operation.
     */
    private fun unlikeComment(commentReply: CommentReply) {
        val just = commentReply.unlike()
        likeAction(just.liked, commentReply.likeCount, commentReply.needLikeAnim)
        EventBus.getDefault().post(
            ReplyAndCommentEvent(
                just,
                ReplyAndCommentOperation.UN_LIKE_COMMENT
            )
        )
        coterie?.identifier?.let {
            commentViewModel.likeComment(false, it, commentReply.commentId) {

            }
        }
    }

    /**
     * Loads the page after the commentId cursor. It does nothing until both the space and the
     * comment id are known; results go to addReplies, and SetRepliesLoading receives the space
     * identifier and this screen.
     */
    internal fun replies() {

        coterie?.identifier?.let { identifier ->
            comment?.commentId?.let { id ->
                commentViewModel.loadReplies(
                    identifier,
                    id,
                    commentId,
                    fromNotify,
                    SetRepliesLoading(identifier, this),
                    { data -> addReplies(data) },
                    {
                    })
            }
        }


    }

    /** A page of replies. Asked for again from the start (the "more" row), the rows shown go
     * first; opened from a notification at a reply, the "more" row heads those after it. */
    private fun addReplies(data: RepliesResponse) {
        if (needRefresh) adapter.a().filter { it is CommentReply || it is MenuItem2 }.forEach { adapter.c(it) }
        else if (fromNotify && adapter.a().none { it is MenuItem2 }) moreItem?.let { adapter.b(it) }
        // Cleared after every page, so only the first page after a reset clears the old rows.
        needRefresh = false
        adapter.b(data.replies)
        // An empty page leaves the cursor where it was. Otherwise, a page ending with reply id X
        // makes the next replies() call continue after X.
        data.replies.lastOrNull()?.let { commentId = it.id }
        // Further paging follows the server's "more" flag for this page.
        loadMoreEnabled = data.meta.more
    }

    /**
     * Sends the like request only; no row state is changed here, and nothing happens while the
     * space is unknown.
     */
    internal fun likeReply(reply: CommentReply) {
        coterie?.identifier?.let {
            commentViewModel.likeReply(true, it, reply.commentId) {

            }
        }
    }

    /**
     * Sends the unlike request only, like likeReply.
     */
    internal fun unlikeReply(reply: CommentReply) {
        coterie?.identifier?.let {
            commentViewModel.likeReply(false, it, reply.commentId) {

            }
        }
    }

    /**
     * The callback of the delete request runs a DeleteReplyAction that is given the reply twice,
     * the space id and this screen.
     */
    internal fun deleteReply(reply: CommentReply) {
        coterie?.identifier?.let { id ->
            commentViewModel.deleteComment(id, reply.commentId) {
                DeleteReplyAction(reply, id, this, reply)()
            }
        }

    }

    /**
     * A negative dy hides the keyboard, for example dy = -12. A dy of zero or more leaves it open.
     */
    override fun onScrolled3(recyclerView: RecyclerView, dx: Int, dy: Int) {
        if (dy < 0) {
            this.hideInput()
        }
    }

    /**
     * Runs on the main thread, so the adapter can be changed directly.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun replyAndCommentEvent(event: ReplyAndCommentEvent) {
        Log.d("MyEventBus", "${javaClass.name} ReplyAndCommentEvent $event")
        when (event.operation) {
            ReplyAndCommentOperation.ADD_REPLY -> {
                // Events that arrive while a page is loading are dropped.
                if (isLoading.not()) {

                    val total = event.outcome
                    val me = SingleCoterie.getCoterie(identifier)?.me
                    // A positive outcome rebinds the tip panel from the event's comment and adds
                    // the outcome to the total of every listed reply by the current member. For
                    // example, a total of 20 plus an outcome of 5 becomes 25. If such rows exist
                    // the whole list is redrawn; otherwise only the event's comment row is
                    // updated.
                    if (total > 0) {
                        bindTips(event.comment)
                        val comments = adapter.list.filter {
                            if (it is CommentReply) {
                                if (it.userInfo?.id == me?.id) {
                                    return@filter true
                                }
                            }
                            return@filter false
                        }

                        if (comments.isNotEmpty()) {
                            comments.forEach {
                                if (it is CommentReply) {
                                    it.userInfo?.let { info ->
                                        info.total_tip_outcome = info.total_tip_outcome + event.outcome
                                    }
                                }
                            }
                            adapter.notifyDataSetChanged()
                        } else {
                            adapter.notifyItemChanged(
                                adapter.list.indexOf(event.comment),
                                event.comment
                            )
                        }
                    } else {
                        adapter.notifyItemChanged(
                            adapter.list.indexOf(event.comment),
                            event.comment
                        )
                    }

                    // The new reply's author total gets the same outcome added before the reply is
                    // added to the list.
                    event.reply?.let {
                        if (isLoading.not()) {
                            it.userInfo?.let { info ->
                                info.total_tip_outcome = info.total_tip_outcome + event.outcome
                            }
                            adapter.b(it)
                        }
                    }
                }
            }
            else -> {
            }
        }
    }


    /**
     * Every exit adds the slide-out animation, including the toolbar back button and the return
     * link.
     */
    override fun finish() {
        super.finish()
        overridePendingTransition(
            R.anim.activity_anim_left_half_to_current,
            R.anim.activity_anim_current_to_right
        )
    }

    companion object Launcher {
        /**
         * The extra keys match the reads in onCreate. A null notify reads back as false there,
         * which opens the screen in comment-only mode.
         */
        fun start(
            activity: Activity,
            comment: CommentReply,
            identifier: String,
            reply: CommentReply? = null,
            notify: Boolean? = null
        ) {
            val intent = Intent(activity, CommentDetailActivity::class.java).apply {
                putExtra("comment", comment)
                putExtra(Param.IDENTIFIER, identifier)
                putExtra("reply", reply)
                putExtra("notify", notify)
            }
            activity.startActivity(intent)
            // This enter animation pairs with the exit animation set in finish.
            activity.overridePendingTransition(
                R.anim.activity_anim_right_to_current,
                R.anim.activity_anim_current_to_left_half
            )

        }
    }

    /**
     * Turns paging back on and requests the page after the current commentId cursor.
     */
    override fun onFooterClick() {
        loadMoreEnabled = true
        replies()
    }
}
