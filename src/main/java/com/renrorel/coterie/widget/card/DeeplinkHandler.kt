/*
 * Turns a deeplink URL into a screen. handleDeepLink tries each LogUtils parser in a fixed order,
 * and the first one that returns a non-null result picks the route; a URL that no parser matches
 * opens in BrowserActivity. Most routes first load the coterie through openCoterie, which splits
 * on whether the response carries a `me` record: members go to deepLinkFun, while non-members get
 * the optional preview page and notMemberFun. Opener objects get the handler itself and call back
 * into its internal members: the view models, parseSubject and openCommentOrReply. The context
 * must be an AppCompatActivity, and the comment and topic paths chain requests whose subscriptions
 * are bound to that activity.
 */
package com.renrorel.coterie.widget.card

import android.app.Activity
import android.content.Context
import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.FragmentActivity
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.ViewModelProviders
import androidx.room.EmptyResultSetException
import com.renrorel.coterie.NewHomeActivity
import com.renrorel.coterie.R
import com.renrorel.coterie.api.response.CoterieDetailResponse
import com.renrorel.coterie.extension.stringOf as string
import com.renrorel.coterie.im.presentation.event.NewNoticeType
import com.renrorel.coterie.model.CommentReply
import com.renrorel.coterie.model.Coterie
import com.renrorel.coterie.model.Permissions
import com.renrorel.coterie.model.Topic
import com.renrorel.coterie.network.RequestHelper
import com.renrorel.coterie.network.ServerThrowable
import com.renrorel.coterie.network.req.TopicReq
import com.renrorel.coterie.network.viewmodel.CommentViewModel
import com.renrorel.coterie.network.viewmodel.PunchViewModel
import com.renrorel.coterie.network.viewmodel.WalletViewModel
import com.renrorel.coterie.ui.browser.BrowserActivity
import com.renrorel.coterie.ui.editor.viewmodel.TopicEditorRepository
import com.renrorel.coterie.ui.home.coterie.detail.CommentDetailActivity
import com.renrorel.coterie.ui.home.coterie.detail.CoterieDetailActivity
import com.renrorel.coterie.ui.home.coterie.feed.NewCoteriePreviewActivity
import com.renrorel.coterie.ui.home.coterie.feed.viewmodel.CoterieViewModel
import com.renrorel.coterie.ui.home.coterie.feed.viewmodel.PermissionViewModel
import com.renrorel.coterie.ui.me.MyBillActivity
import com.renrorel.coterie.ui.me.MyBillDetailActivity
import com.renrorel.coterie.ui.me.MyWalletActivity
import com.renrorel.coterie.utils.LogUtils
import com.renrorel.coterie.utils.ParseCommentOrReply
import com.renrorel.coterie.utils.ParseSubject
import com.renrorel.coterie.utils.ToastUtils
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.functions.Consumer
import io.reactivex.schedulers.Schedulers

/**
 * All view models are obtained from the context's activity, so they are shared with anything else
 * that asks that activity's store for the same class.
 */
class DeeplinkHandler(val context: Context) {
    /**
     * Lazy, so the cast and the lookup only happen when a comment or reply path first uses it.
     */
    private val commentViewModel by lazy {
        ViewModelProvider(context as AppCompatActivity).get(CommentViewModel::class.java)
    }
    private val coterieViewModel by lazy {
        ViewModelProvider(context as AppCompatActivity).get(CoterieViewModel::class.java)
    }
    /**
     * Internal rather than private so that readPunchViewModel and the punch opener objects can
     * reach it.
     */
    internal val punchViewModel by lazy {
        ViewModelProvider(context as AppCompatActivity).get(PunchViewModel::class.java)
    }
    private val walletViewModel by lazy {
        ViewModelProvider(context as AppCompatActivity).get(WalletViewModel::class.java)
    }
    /**
     * Created eagerly with a factory, unlike the lazy ones above, so constructing the handler with
     * a context that is not an AppCompatActivity fails right away.
     */
    private val feedViewModel: PermissionViewModel =
        ViewModelProviders.of(context as AppCompatActivity, PermissionViewModel.PermissionViewModelFactory())
            .get(PermissionViewModel::class.java)

    /**
     * Exposes the permission view model to the opener objects, which receive only the handler.
     */
    internal fun readFeedViewModel() = feedViewModel

    /**
     * 打开圈子公告
     */
    fun openNotice(identifier: String, newNotifyType: NewNoticeType?) {
        // In the customized app, a notice of type mine opens a fixed coterie identifier instead of
        // the one passed in.
        val id = if (LogUtils.isCustomizedApp() && newNotifyType == NewNoticeType.mine) "sBAKAgj" else identifier
        // Uses openCoterie's default openPreview of true, so non-members always get the preview
        // page. Members reach the home screen only when the response has a space.
        openCoterie(id) { coterieDetailResponse ->
            if (coterieDetailResponse.space != null) {
                NewHomeActivity.start(context as Activity, coterieDetailResponse.space!!, noticeType = newNotifyType, isFromDeepLink = true)
            }
        }
    }


    /**
     * 处理 Deeplink
     */
    fun handleDeepLink(jumpUrl: String, afterDeeplinkGoDo: (() -> Unit)? = null) {

        // The preview page for non-members is shown only outside the customized app, and this flag
        // is passed to every openCoterie call below.
        val openPreview = !LogUtils.isCustomizedApp()
        LogUtils.log("deepLinkGoAll jumpUrl = $jumpUrl")

        // Branch order matters because each matching branch returns. A URL that two parsers would
        // accept is handled by whichever branch comes first.
        LogUtils.parseHome(jumpUrl)?.let {
            // Without an Activity context this returns from handleDeepLink itself, so neither the
            // browser fallback nor the callback runs.
            val activity = context as? Activity ?: return
            NewHomeActivity.start(activity, null, isFromDeepLink = true)
            afterDeeplinkGoDo?.invoke()
            return
        }

        LogUtils.parseNotice(jumpUrl)?.let { cs ->
            val activity = context as? Activity ?: return
            // openCoterie runs afterDeeplinkGoDo once the member or non-member branch has
            // finished. The opener is handed the same callback.
            openCoterie(cs.first, afterDeeplinkGoDo, openPreview = openPreview, deepLinkFun = {
                OpenNoticeSpace(activity, cs, this, openPreview, afterDeeplinkGoDo)(it)
            })
            return
        }

        // The parser's pair is passed in swapped order: its second value becomes the coterie id
        // and its first value the topic id.
        LogUtils.parseTopicEdit(jumpUrl)?.let { pair ->
            openTopicEditor(pair.second, pair.first, afterDeeplinkGoDo)
            return
        }

        // Inside let, return@let yields Unit, which is non-null, so the chained let below returns
        // from handleDeepLink. This holds even when the context is not an Activity. Only a null
        // parse result falls through to the next parser.
        LogUtils.parseBillList(jumpUrl)?.let {
            val activity = context as? Activity ?: return@let
            MyBillActivity.launch(activity)
            afterDeeplinkGoDo?.invoke()
            return@let
        }?.let {
            return it
        }

        LogUtils.parseBillDetail(jumpUrl)?.let {
            // The bill page opens only after the detail has loaded. If the context is no longer an
            // Activity by then, nothing opens and the callback is skipped.
            walletViewModel.loadBillDetail(it) { bill ->
                val activity = context as? Activity ?: return@loadBillDetail
                MyBillDetailActivity.start(activity, bill)
                afterDeeplinkGoDo?.invoke()
            }
            return
        }

        LogUtils.parseWallet(jumpUrl)?.let {
            MyWalletActivity.start(context as Activity)
            afterDeeplinkGoDo?.invoke()
            return
        }

        // Non-members get the preview page, when enabled, and also the apply opener. The `?: {}`
        // gives the openers a callback that is never null.
        LogUtils.parseJoinApply(jumpUrl)?.let { parseJoinApply ->
            openCoterie(parseJoinApply.first, afterDeeplinkGoDo,
                openPreview = openPreview,
                notMemberFun = { response ->
                    ApplyDetailWithSecondOpener(parseJoinApply, this, openPreview, afterDeeplinkGoDo ?: {})(response)
                },
                deepLinkFun = {
                    ApplyDetailFromSpaceOpener(parseJoinApply, this, openPreview, afterDeeplinkGoDo ?: {})(it)
                })
                return
        }

        // If the response has no space, nothing opens, but openCoterie still runs the callback.
        LogUtils.parseJoinApplyNotice(jumpUrl)?.let { cs ->
            openCoterie(cs, afterDeeplinkGoDo, openPreview = openPreview,
                    deepLinkFun = { response ->
                        response.space?.let {
                            NewHomeActivity.start(context as Activity, it, noticeType = NewNoticeType.join_apply, isFromDeepLink = true)
                        }
                })
            return
        }

        // Same shape as the join-apply notice branch; only the notice type given to the home
        // screen differs.
        LogUtils.parseChatHelper(jumpUrl)?.let { cs ->
            openCoterie(cs, afterDeeplinkGoDo, openPreview = openPreview,
                    deepLinkFun = { response ->
                        response.space?.let {
                            NewHomeActivity.start(context as Activity, it, noticeType = NewNoticeType.chat_helper, isFromDeepLink = true)
                        }
                    })
            return
        }

        // afterDeeplinkGoDo is not passed to openCoterie here, so only the opener receives it. The
        // same holds for both punch-subject branches below.
        LogUtils.parseCommentOrReply(jumpUrl)?.let { parseCommentOrReply ->
            openCoterie(parseCommentOrReply.spaceId, openPreview = openPreview, deepLinkFun = {
                ParsedCommentReplier(parseCommentOrReply, this, openPreview, afterDeeplinkGoDo ?: {})(it)
            })
            return
        }

        LogUtils.parsePunchSubject(jumpUrl)?.let { subject ->
            openCoterie(subject.spaceId, openPreview = openPreview, deepLinkFun = {
                DispatchSpaceIfMember(subject, this, openPreview, afterDeeplinkGoDo)(it)
            })
            return
        }

        LogUtils.parsePunchSubjectDetail(jumpUrl)?.let { subject ->
            openCoterie(subject.spaceId, openPreview = openPreview, deepLinkFun = {
                DispatchSpaceIfMemberAgain(subject, this, openPreview, afterDeeplinkGoDo)(it)
            })
            return
        }

        LogUtils.parseLiveReplay(jumpUrl)?.let { pair ->
            openCoterie(pair.first, afterDeeplinkGoDo, openPreview = openPreview, deepLinkFun = {
                OpenReplayLive(pair, this, openPreview, afterDeeplinkGoDo)(it)
            })
            return
        }

        // For a non-member, OpenLiveListByPreview runs in addition to the preview page, or alone
        // when the preview is turned off.
        LogUtils.parseLiveList(jumpUrl)?.let { permission ->
            openCoterie(permission, afterDeeplinkGoDo, openPreview = openPreview, deepLinkFun = {
                OpenLiveList(permission, this, openPreview, afterDeeplinkGoDo)(it)
            }, notMemberFun = {
                OpenLiveListByPreview(permission, this, openPreview, afterDeeplinkGoDo)(it)
            })
            return
        }

        LogUtils.parseAppPage(jumpUrl)?.let {
            // Each of the two outcomes gets its own opener over the same parsed value: OpenAppPage
            // for non-members and OpenAppPageAlt for members.
            openCoterie(it.first, afterDeeplinkGoDo, openPreview = openPreview, notMemberFun = { previewResponse ->
                OpenAppPage(it, this, openPreview, afterDeeplinkGoDo)(previewResponse)
            }, deepLinkFun = { deepLinkResponse ->
                OpenAppPageAlt(it, this, openPreview, afterDeeplinkGoDo)(deepLinkResponse)
            })
            return
        }

        LogUtils.parseSpacePage(jumpUrl)?.let { pair ->
            openCoterie(pair.first, afterDeeplinkGoDo, openPreview = openPreview, deepLinkFun = {
                SpaceInHomeOpener(pair, this, openPreview, afterDeeplinkGoDo ?: {})(it)
            })
            return
        }

        LogUtils.parseCoterieSection(jumpUrl)?.let { pair ->
            openCoterie(pair.first, afterDeeplinkGoDo, openPreview = openPreview, deepLinkFun = {
                CoterieWithPairOpener(pair, this, openPreview, afterDeeplinkGoDo ?: {})(it)
            })
            return
        }

        LogUtils.parseCoterieItem(jumpUrl)?.let { triple ->
            openCoterie(triple.first, afterDeeplinkGoDo, openPreview = openPreview, deepLinkFun = {
                CoterieWithTripleOpener(triple, this, openPreview, afterDeeplinkGoDo ?: {})(it)
            })
            return
        }

        LogUtils.parseCourseComment(jumpUrl)?.let { parseCourseComment ->
            openCoterie(parseCourseComment.spaceId, afterDeeplinkGoDo, openPreview = openPreview, deepLinkFun = {
                CoterieFromParsedCommentOpener(parseCourseComment, this, openPreview, afterDeeplinkGoDo ?: {})(it)
            })
            return
        }

        LogUtils.parseCreateLive(jumpUrl)?.let { permission ->
            openCoterie(permission.first, afterDeeplinkGoDo, openPreview = openPreview, deepLinkFun = {
                CreateLiveOpener(permission, this, openPreview, afterDeeplinkGoDo ?: {})(it)
            })
            return
        }

        LogUtils.parseNotificationHelper(jumpUrl)?.let { cs ->
            openCoterie(cs, afterDeeplinkGoDo, openPreview = openPreview, deepLinkFun = { response ->
                response.space?.let { space ->
                    NewHomeActivity.start(context as Activity, space, noticeType = NewNoticeType.notification_helper, isFromDeepLink = true)
                }
            })
            return
        }

        LogUtils.parseSpaceHomeTab(jumpUrl)?.let { cs ->
            openCoterie(cs.first, afterDeeplinkGoDo, openPreview = openPreview, deepLinkFun = {
                SpaceInHomeWithSecondOpener(cs, this, openPreview, afterDeeplinkGoDo ?: {})(it)
            })
            return
        }

        LogUtils.parseMemberDetail(jumpUrl)?.let { cs ->
            openCoterie(cs, afterDeeplinkGoDo, openPreview = openPreview, deepLinkFun = {
                MemberDetailOpener(cs, this, openPreview, afterDeeplinkGoDo ?: {})(it)
            })
            return
        }

        // As with the live list, non-members are handled by AllPreviewCoterieDetailOpener as well
        // as by the optional preview page.
        LogUtils.parseCoterieDetail(jumpUrl)?.let { cs ->
            openCoterie(cs.first, afterDeeplinkGoDo, openPreview = openPreview, deepLinkFun = {
                CoterieDetailOpener(cs, this, openPreview, afterDeeplinkGoDo ?: {})(it)
            }, notMemberFun = {
                AllPreviewCoterieDetailOpener(cs, this, openPreview, afterDeeplinkGoDo ?: {})(it)
            })
            return
        }

        LogUtils.parseNoticeList(jumpUrl)?.let { cs ->
            openCoterie(cs.first, afterDeeplinkGoDo, openPreview = openPreview, deepLinkFun = {
                NoticesListOpener(cs, this, openPreview, afterDeeplinkGoDo ?: {})(it)
            })
            return
        }

        LogUtils.parseAreaList(jumpUrl)?.let { cs ->
            openCoterie(cs, afterDeeplinkGoDo, openPreview = openPreview, deepLinkFun = {
                AreaListOpener(cs, this, openPreview, afterDeeplinkGoDo ?: {})(it)
            })
            return
        }

        // The parsed inviter id is passed on to the preview page that non-members see.
        LogUtils.parseInvite(jumpUrl)?.let { cs ->
            openCoterie(cs.first, afterDeeplinkGoDo, cs.second, openPreview = openPreview, deepLinkFun = { response ->
                response.space?.let { space ->
                    NewHomeActivity.start(context as Activity, space, isFromDeepLink = true)
                }
            })
            return
        }

        // Fallback for any URL that no parser above accepted.
        BrowserActivity.start(context, jumpUrl)
    }

    /**
     * 进入圈子详情，根据是否为圈子成员做不同的回调处理
     *
     * @param openPreview   非成员时是否打开圈子预览页
     * @param notMemberFun  非成员，返回详情时候回调
     * @param deepLinkFun   成员，返回详情时候回调
     */
    fun openCoterie(identifier: String, afterDeeplinkGoDo: (() -> Unit)? = null, inviterId: String? = null,
                    openPreview: Boolean = true,
                    notMemberFun: ((CoterieDetailResponse) -> Unit)? = null,
                    deepLinkFun: (CoterieDetailResponse) -> Unit) {

        // A null `me` marks a non-member. The preview page starts before notMemberFun, and the
        // callback runs after either branch. For example, in the customized app (openPreview
        // false), a non-member with no notMemberFun sees nothing new, yet afterDeeplinkGoDo still
        // runs.
        val preview: (CoterieDetailResponse) -> Unit = {
            if (it.me == null) {
                if (openPreview) {
                    NewCoteriePreviewActivity.start(
                        context as Activity,
                        it,
                        inviterId = inviterId
                    )
                }
                notMemberFun?.invoke(it)
            } else {
                deepLinkFun(it)
            }
            afterDeeplinkGoDo?.invoke()
        }
        // Everything in preview happens only when enterCoterie calls it back with a loaded
        // response.
        coterieViewModel.enterCoterie(identifier, preview)

    }

    /**
     * Asks whether the user may take part in the punch card for the parsed space and target, then
     * hands the answer to PermissionCheck along with the coterie and callback.
     */
    internal fun parseSubject(parseSubject: ParseSubject, coterie: Coterie, afterDeeplinkGoDo: (() -> Unit)?) {
        LogUtils.log("parseSubject = ${parseSubject.subjectId}")
        (context as AppCompatActivity).let {
            // No factory is given here. The activity's store already holds the PermissionViewModel
            // created with its factory at construction, and get returns that instance under the
            // default key.
            ViewModelProvider(it).get(PermissionViewModel::class.java).requestAuthorization(
                parseSubject.spaceId,
                parseSubject.targetId,
                Permissions.punch_card_participation.name,
                true
            ) { permission ->
                PermissionCheck(this, parseSubject, afterDeeplinkGoDo, coterie).onPermissionChecked(permission)
            }
        }
    }

    /**
     * Loads the topic, then opens the comment and possibly a reply. A link without a topic id
     * returns silently, and the callback is not run.
     */
    internal fun openCommentOrReply(
        coterie: Coterie,
        parseCommentOrReply: ParseCommentOrReply,
        redirectToReplyDetail: Boolean = false,
        afterDeeplinkGoDo: (() -> Unit)? = null,
    ) {
        val topicId = parseCommentOrReply.topicId ?: return
        // Requests go through RequestHelper's scheduler and space-error handling, so the
        // subscriber below runs on the thread those helpers choose.
        val disposable = RequestHelper.applySchedulers(TopicReq.topicDetail(coterie.identifier, topicId))
            .compose(RequestHelper.handleSpaceError(coterie.identifier))
            .subscribe(Consumer {
                val parentCommentId = parseCommentOrReply.commentId
                // For a reply link, no topicDetail marker is passed, so openTopicComment skips the
                // topic or comment screen and goes straight to the reply detail.
                if (parseCommentOrReply.replyId != null) {
                    openTopicComment(coterie, parseCommentOrReply, it, afterDeeplinkGoDo = afterDeeplinkGoDo)
                } else {
                    openTopicComment(coterie, parseCommentOrReply, it, "topic", redirectToReplyDetail, afterDeeplinkGoDo)
                }
            }, Consumer { error ->
                (error as? ServerThrowable)?.also {
                    // For a server error with any other code, the coterie home opens as a
                    // fallback. That one code, and any error that is not a ServerThrowable, leave
                    // the screen as it is and skip the callback.
                    if (it.error.error.code != "expired_waitting_renewal") {
                        NewHomeActivity.start(context as Activity, coterie, isFromDeepLink = true)
                        afterDeeplinkGoDo?.invoke()
                    }
                }
            })
        RequestHelper.bindLifecycle(disposable, context as FragmentActivity)
    }

    private fun openTopicComment(
        coterie: Coterie,
        params: ParseCommentOrReply,
        topic: Topic,
        topicDetail: String? = null,
        redirectToReplyDetail: Boolean = false,
        afterDeeplinkGoDo: (() -> Unit)? = null,
    ) {
        val parentCommentId = params.commentId
        // Loads the parent comment named by the link. Everything after this happens in its
        // callback.
        commentViewModel.loadCommentDetail(coterie.identifier, parentCommentId, { comment ->
            if (topicDetail != null) {
                // When redirectToReplyDetail is set, the comment opens in its own detail screen
                // with the topic attached. Otherwise the topic detail opens, focused on the
                // comment.
                if (redirectToReplyDetail) {
                    comment.attachTopic(topic)
                    CommentDetailActivity.start(
                        context as Activity,
                        comment,
                        coterie.identifier,
                        notify = true
                    )
                } else {
                    CoterieDetailActivity.start(
                        context as Activity,
                        coterie.identifier,
                        topic.id,
                        comment,
                        from = "from_notify"
                    )
                }
                // 没有后续回调时继续尝试打开回复详情
                if (afterDeeplinkGoDo?.invoke() != null) {
                    // invoke returns Unit, so the comparison is true whenever a callback exists.
                    // Only without one does the code go on to the reply check.
                    return@loadCommentDetail
                }
            }
            // A plain comment link stops here, once the comment screen is open.
            if (params.replyId == null) {
                return@loadCommentDetail
            }
            // The topic is attached so the reply screen gets the comment together with its topic.
            comment.attachTopic(topic)
            openCommentDetail(coterie, comment, params.replyId!!, afterDeeplinkGoDo)
        })
    }

    private fun openCommentDetail(
        coterie: Coterie,
        comment: CommentReply,
        replyCommentId: String,
        afterDeeplinkGoDo: (() -> Unit)?,
    ) {
        // Loads the reply, opens the comment detail with both comment and reply, and only then
        // runs the callback.
        commentViewModel.loadReplyDetail(coterie.identifier, replyCommentId) { reply ->
            CommentDetailActivity.start(
                context as Activity,
                comment,
                coterie.identifier,
                reply,
                notify = true
            )
            afterDeeplinkGoDo?.invoke()
        }
    }

    /**
     * Checks the locally stored upload record for the topic before deciding whether it can be
     * edited.
     */
    private fun openTopicEditor(coterieId: String, topicId: String, afterDeeplinkGoDo: (() -> Unit)?) {
        val topicEditorRepository = TopicEditorRepository()
        val disposable = topicEditorRepository.getUploadTopic(topicId)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(Consumer {
                // An isUpload of 0 or 2 shows the not-editable toast and ends the flow. Any other
                // value opens the topic detail.
                if (it.isUpload == 0 || it.isUpload == 2) {
                    ToastUtils.show(context.string(R.string.is_not_enable_edit_topic))
                    afterDeeplinkGoDo?.invoke()
                } else {
                    openTopicDetail(coterieId, topicId, afterDeeplinkGoDo)
                }
            }, Consumer { throwable ->
                if (throwable is EmptyResultSetException) {
                    openTopicDetail(coterieId, topicId, afterDeeplinkGoDo)
                }
            })
        RequestHelper.bindLifecycle(disposable, context as FragmentActivity)
    }

    private fun openTopicDetail(coterieId: String, topicId: String, afterDeeplinkGoDo: (() -> Unit)? = null) {
        // TopicConsumer handles the loaded topic with the coterie id and callback. Errors go to an
        // empty consumer, so a failed load leaves the screen unchanged.
        val disposable = RequestHelper.applySchedulers(TopicReq.topicDetail(coterieId, topicId, true))
            .compose(RequestHelper.handleSpaceError(coterieId))
            .subscribe(TopicConsumer(this, coterieId, afterDeeplinkGoDo), Consumer<Throwable> { })
        RequestHelper.bindLifecycle(disposable, context as FragmentActivity)
    }
}

/** The punch view model of the handler's screen, for the steps a deeplink runs after it. */
internal fun readPunchViewModel(handler: DeeplinkHandler) = handler.punchViewModel
