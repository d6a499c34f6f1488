/*
 * Shows one topic's comments in a RecyclerView and keeps this fragment's copy of the topic in step
 * with comment changes. Pages are requested through CommentViewModel with lastCommentId as the
 * cursor. When a comment argument is given, the list starts in target mode at that comment; the
 * expand row handled by MoreClickListener clears the cursor and target mode and reloads from the
 * start. Row clicks go through CommentItemClickListener, which checks login and coterie status,
 * then opens details, checks permission before the reply dialog, deletes, or toggles likes.
 * EventBus handlers merge comment and reply changes made elsewhere and rebroadcast changes to the
 * topic's counts.
 */
package com.renrorel.coterie.ui.home.coterie.detail

import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProviders
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.RecyclerView
import com.renrorel.coterie.CoterieStore
import com.renrorel.coterie.R
import com.renrorel.coterie.api.request.GetPermissionByNameResponse
import com.renrorel.coterie.common.event.Register
import com.renrorel.coterie.extension.colorOf
import com.renrorel.coterie.extension.dimenOf
import com.renrorel.coterie.extension.handelCoterieStatusAndInfo as handleCoterieStatusAndInfo
import com.renrorel.coterie.extension.like
import com.renrorel.coterie.extension.stringOf
import com.renrorel.coterie.extension.unLike
import com.renrorel.coterie.model.CommentReply
import com.renrorel.coterie.model.Division
import com.renrorel.coterie.model.MenuItem2
import com.renrorel.coterie.model.Topic
import com.renrorel.coterie.network.viewmodel.CommentViewModel
import com.renrorel.coterie.ui.base.AppBaseFragment
import com.renrorel.coterie.ui.home.coterie.ReplyAndCommentEvent
import com.renrorel.coterie.ui.home.coterie.ReplyAndCommentOperation
import com.renrorel.coterie.ui.home.coterie.TopicOperation
import com.renrorel.coterie.ui.home.coterie.TopicOperationEvent
import com.renrorel.coterie.ui.home.coterie.feed.viewmodel.PermissionViewModel as PermissionsViewModel
import com.renrorel.coterie.utils.IntentKeys
import com.renrorel.coterie.utils.checkVisitor as isLoginRequired
import com.renrorel.coterie.utils.show as toast
import com.renrorel.coterie.widget.TopicDetailRecyclerView
import com.renrorel.coterie.widget.card.CommentCard
import com.renrorel.coterie.widget.card.ExpandTextViewHolder
import com.renrorel.coterie.widget.dialog.AskDialog
import com.renrorel.coterie.widget.dialog.QuickCommentDialog
import com.werb.library.link.RegisterItem
import kotlinx.android.synthetic.main.fragment_comment_list.*
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

class CommentListFragment : AppBaseFragment() {

    private val identifier by lazy {
        arguments?.getString(IntentKeys.identifierKey) ?: ""
    }
    /**
     * The cast is not a safe cast, so a missing or non-Topic "topic" argument throws on first
     * access. The comment count and latest_comments edits act on this clone, and the clone is what
     * gets posted in TopicOperationEvent.
     */
    private val topic by lazy {
        (arguments?.getSerializable("topic") as Topic).clone()
    }
    /**
     * Optional comment to open the list at. When present, its id becomes the first paging cursor
     * and hasTargetComment becomes true (see onViewCreated).
     */
    private val comment: CommentReply? by lazy {
        arguments?.getSerializable("comment") as? CommentReply
    }
    private val permissionsViewModel by lazy {
        ViewModelProviders
            .of(this, PermissionsViewModel.PermissionViewModelFactory())
            .get(PermissionsViewModel::class.java)
    }
    private val commentViewModel by lazy {
        ViewModelProviders
            .of(this, CommentViewModel.ViewModelFactory())
            .get(CommentViewModel::class.java)
    }


    /**
     * Paging cursor: the id of the last comment received so far. Null asks for comments from the
     * beginning.
     */
    private var lastCommentId: String? = null
    private var hasTargetComment: Boolean = false
    private var footerItem: MenuItem2? = null
    /**
     * Comment the quick comment dialog is opened for. It is set by a content or parent click and
     * cleared to null by ADD_COMMENT and ADD_REPLY events.
     */
    private var targetComment: CommentReply? = null
    /**
     * Written by the first callback passed to commentViewModel.loadComments and read in the second
     * callback to decide on the footer row.
     */
    private var hasMore = true
    private lateinit var adapter: com.werb.library.MoreAdapter

    private val moreClickListener = MoreClickListener()
    private val itemClickListener = CommentItemClickListener()

    companion object;

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        return inflater.inflate(R.layout.fragment_comment_list, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        setupRecyclerView()
        // The cursor and target flag must be set before the first loadComments call, because that
        // call sends both to the view model.
        lastCommentId = comment?.id
        hasTargetComment = comment != null
        observeViewModels()
        loadComments()
    }

    private fun observeViewModels() {
        // Null permission values are ignored; any non-null value goes straight to
        // handlePermission, which can open a dialog.
        permissionsViewModel.permission.observe(
            viewLifecycleOwner, Observer<GetPermissionByNameResponse> {
                if (it != null) {
                    handlePermission(it)
                }
            }
        )
        // Keeps checkedPermission observed for the view's lifetime; its observer discards every
        // value it receives.
        permissionsViewModel.checkedPermission.observe(
            viewLifecycleOwner,
            EmptyPermissionObserver
        )
    }

    private object EmptyPermissionObserver : Observer<GetPermissionByNameResponse> {
        override fun onChanged(t: GetPermissionByNameResponse?) {
            ignorePermission(t)
        }

        private fun ignorePermission(response: GetPermissionByNameResponse?) {}
    }

    /**
     * Authorized users get a QuickCommentDialog bound to this coterie, the local topic and
     * targetComment (which may be null). Everyone else gets the response's own no-permission
     * dialog.
     */
    private fun handlePermission(it: GetPermissionByNameResponse) {
        if (it.is_authorized) {
            QuickCommentDialog.newInstance().apply {
                coterieId = identifier
                topic = this@CommentListFragment.topic
                commentReply = targetComment
            }.show(childFragmentManager, "dialog")
        } else {
            it.showNoPermissionDialog(childFragmentManager)
        }
    }

    private fun setupRecyclerView() {
        val recyclerView = requireView().findViewById<RecyclerView>(R.id.recyclerView)
        recyclerView.addOnScrollListener(loadMoreListener)
        // Returning true consumes the touch, so the list ignores touches while the refresh spinner
        // is showing.
        recyclerView.setOnTouchListener { _, _ ->
            refresh.isRefreshing
        }
        refresh.isEnabled = false
        adapter = com.werb.library.MoreAdapter()
        adapter.e()
        adapter.a(
            RegisterItem(
                R.layout.layout_comment_item,
                CommentCard::class.java,
                itemClickListener,
                mapOf("identifier" to identifier)
            )
        )
        adapter.a(RegisterItem(R.layout.layout_comment_more, ExpandTextViewHolder::class.java, moreClickListener))
        adapter.a(recyclerView)

        // A refresh resets the inherited page counter and reloads using the current lastCommentId
        // and hasTargetComment.
        refresh.setOnRefreshListener {
            page = 1
            loadComments()
        }

        if (hasTargetComment) {
            // The footer text uses the coterie's theme colour when the coterie and its colour are
            // known, otherwise colorAccent.
            CoterieStore.getCoterie(identifier)?.space?.theme_color?.let {
                footerItem = MenuItem2(
                    stringOf(R.string.open_more_comment),
                    it.color()
                )
            } ?: kotlin.run {
                footerItem = MenuItem2(stringOf(R.string.open_more_comment), colorOf(R.color.colorAccent))
            }
        }
    }

    /**
     * 删除评论、回复。
     */
    private fun deleteComment(comment: CommentReply) {
        // On success the comment is handed to adapter.c, the local topic loses the comment and its
        // replies from its counts, and DELETE_COMMENT is broadcast with the updated topic.
        commentViewModel.deleteComment(identifier, comment.id) {
            requireActivity().toast(stringOf(R.string.delete_success))
            adapter.c(comment)
            updateTopicComments(false, comment)
            EventBus.getDefault().post(TopicOperationEvent(topic, TopicOperation.DELETE_COMMENT))
        }
    }

    /**
     * 更新话题的评论数和最新评论列表。
     */
    private fun updateTopicComments(add: Boolean, commentReply: CommentReply?) {
        // Adding raises comments_count by one and puts the comment first in latest_comments.
        // Removing subtracts the comment plus its replyCount, e.g. 10 comments, replyCount 3 gives
        // 10 - 3 - 1 = 6, then drops the comment and each listed reply from latest_comments by id.
        topic.apply {
            val latest = latest_comments
            if (add) {
                comments_count++
                if (commentReply != null) {
                    latest_comments.add(0, commentReply)
                }
            } else {
                if (commentReply != null) {
                    comments_count = comments_count - commentReply.replyCount - 1
                    if (commentReply.replies.isNotEmpty()) {
                        for (reply in commentReply.replies) {
                            // filter builds a separate list, so removing from latest inside
                            // forEach does not change the list being iterated.
                            latest.filter { item ->
                                item.id == reply.id
                            }.forEach {
                                latest.remove(it)
                            }
                        }
                        latest.filter {
                            it.id == commentReply.id
                        }.forEach {
                            latest.remove(it)
                        }
                    } else {
                        latest.filter {
                            it.id == commentReply.id
                        }.forEach {
                            latest.remove(it)
                        }
                    }
                }
            }
        }
    }

    private fun likeComment(comment: CommentReply) {
        // The like state is shown before this request is sent, and the result callback does
        // nothing.
        commentViewModel.likeComment(true, identifier, comment.id) {

        }
    }

    private fun unlikeComment(comment: CommentReply) {
        commentViewModel.likeComment(false, identifier, comment.id) {

        }
    }

    /**
     * Turns the inherited refresh flag back on and repeats the load with the same cursor.
     */
    override fun onLoadMoreRetry() {
        refreshEnabled = true
        loadComments()
    }

    private fun loadComments() {
        topic.id?.also {
            // Three callbacks: the first stores whether more comments exist, the second applies
            // the page, and the third stops the refresh spinner and clears refreshEnabled.
            commentViewModel.loadComments(identifier, it, lastCommentId, hasTargetComment, {
                hasMore = it
            }, {
                loadMoreEnabled = it.meta.more
                // In target mode, once no more comments exist, footerItem (if set) is passed to
                // adapter.b, followed by the target comment with its preview flag set.
                if (!hasMore && hasTargetComment) {
                    footerItem?.also { menuItem ->
                        adapter.b(menuItem)
                    }
                }
                if (hasTargetComment) {
                    comment?.also { item ->
                        item.preView = CoterieStore.getCoterie(identifier)?.isPreView ?: true
                        adapter.b(item)
                    }
                }
                // This case is reached after MoreClickListener resets the cursor and target mode.
                // If a footer exists, each MenuItem2 and CommentReply in adapter.a() is handed to
                // adapter.c before the full list is loaded.
                if (!hasTargetComment && lastCommentId == null) {
                    footerItem?.also {
                        adapter.a()
                            .filterIsInstance<MenuItem2>().forEach {
                                adapter.c(it)
                            }
                        adapter.a()
                            .filterIsInstance<CommentReply>().forEach {
                                adapter.c(it)
                            }
                    }
                }

                // Each comment's preView copies the coterie's isPreView, or true when the coterie
                // is unknown.
                val comments = it.comments
                if (comments.isNotEmpty()) {
                    comments.forEach { commentReply ->
                        commentReply.preView = CoterieStore.getCoterie(identifier)?.isPreView ?: true
                    }
                    // The last comment's id becomes the next cursor. For a page with ids a, b, c,
                    // the next request sends c. An empty page leaves the cursor unchanged.
                    lastCommentId = comments[comments.size - 1].id
                    adapter.b(comments)
                }

                if (hasTargetComment) {
                    scrollToTargetComment()
                }

                // When paging has ended and no CommentReply is present, a Division built from
                // dimen_20 is passed to adapter.b. ADD_COMMENT handling checks for this Division
                // in the last position.
                if (!loadMoreEnabled) {
                    if (adapter.a()
                            .filterIsInstance<CommentReply>()
                            .isEmpty()
                    ) {
                        val dimen10 = dimenOf(requireActivity(), R.dimen.dimen_20)
                        val division = Division(0, dimen10, false)
                        adapter.b(division)
                    }
                }
            }, {
                refresh.isRefreshing = false
                refreshEnabled = false
            })
        }
    }

    /**
     * The index is taken now, while the scroll runs 500 ms later. The delayed block looks the view
     * up again with view?, so it does nothing if the view is gone by then.
     */
    private fun scrollToTargetComment() {
        comment?.also {
            val indexOf = adapter.a()
                .indexOf(it)
            requireView().findViewById<TopicDetailRecyclerView>(R.id.recycler_view)
                .postDelayed({
                    view?.findViewById<TopicDetailRecyclerView>(R.id.recycler_view)
                        ?.scrollToPosition(indexOf)
                }, 500)
        }
    }

    /**
     * 评论事件
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun topicOperation2Event(event: TopicOperationEvent) {
        Log.d("MyEventBus", "${javaClass.name} TopicOperationEvent $event")
        val tmpTopic = event.topic
        // Events about other topics are ignored; topics are matched by id only.
        if (tmpTopic.id != topic.id) {
            // 不是当前的话题
            return
        }
        when (event.operation) {
            TopicOperation.ADD_COMMENT -> {
                targetComment = null
                // Only the newest entry in the event topic's latest_comments is considered.
                // Entries with a parent_user are skipped, and so are ids already present as a
                // CommentReply.
                tmpTopic.latest_comments.firstOrNull()?.also {
                    if (it.parent_user != null) {
                        return@also
                    }
                    // 已经存在评论列表中的，则不添加
                    if (adapter.a().find { item -> item is CommentReply && item.id == it.id } != null) {
                        // 已经添加
                        return@also
                    }
                    // After 200 ms, a trailing Division is handled through adapter.b with its
                    // position, the event's outcome is added to the comment author's
                    // total_tip_outcome, the comment goes to adapter.b, and the list scrolls to
                    // its last position.
                    lifecycleScope.launch {
                        delay(200)
                        val lastPosition = adapter.itemCount - 1
                        if (adapter.a(lastPosition) is Division) {
                            adapter.b(adapter.itemCount - 1)
                        }
                        // 打赏总额叠加
                        it.user?.also { tipUser ->
                            tipUser.total_tip_outcome += event.outcome
                        }
                        adapter.b(it)
                        // 滚动到评论最后一项，数量有变化。
                        recyclerView.post {
                            recyclerView.smoothScrollToPosition(adapter.a().size - 1)
                        }
                    }
                    // This runs right away, before the delayed coroutine, so the local count and
                    // latest_comments change before the row does.
                    updateTopicComments(true, it)
                }
            }
            else -> {
            }
        }
    }

    override fun getRegister(): Register {
        return Register.CD
    }

    /**
     * 评论事件
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun replyAndCommentEvent(event: ReplyAndCommentEvent) {
        Log.d("MyEventBus", "${javaClass.name} ReplyAndCommentEvent $event")
        // event.comment carries the updated comment; tmpTopic holds it under that name.
        val tmpTopic = event.comment
        when (event.operation) {
            ReplyAndCommentOperation.ADD_REPLY,
            ReplyAndCommentOperation.LIKE_COMMENT,
            ReplyAndCommentOperation.UN_LIKE_COMMENT,
            ReplyAndCommentOperation.DELETE_REPLY -> {
                // Every CommentReply row with the same id gets its replies, like, user, count and
                // tip fields copied in place, and notifyItemChanged is called with the row as
                // payload.
                adapter.a()
                    .filterIsInstance<CommentReply>()
                    .filter { item -> item.id == tmpTopic.id }
                    .forEach {
                        val indexOf = adapter.a().indexOf(it)
                        it.replies = tmpTopic.replies
                        it.isLiked = tmpTopic.isLiked
                        it.user = tmpTopic.user
                        it.replyCount = tmpTopic.replyCount
                        it.tipCount = tmpTopic.tipCount
                        it.likeCount = tmpTopic.likeCount
                        it.sumTipOutcome = tmpTopic.sumTipOutcome
                        adapter.notifyItemChanged(indexOf, it)
                    }
                // Reply additions and deletions also change the topic's counts, so the local topic
                // is updated and rebroadcast as ADD_COMMENT or DELETE_COMMENT. This only happens
                // when event.reply is not null.
                when (event.operation) {
                    ReplyAndCommentOperation.ADD_REPLY -> {
                        targetComment = null
                        event.reply?.apply {
                            updateTopicComments(true, this)
                            EventBus.getDefault().post(
                                TopicOperationEvent(this@CommentListFragment.topic, TopicOperation.ADD_COMMENT)
                            )
                        }
                    }
                    ReplyAndCommentOperation.DELETE_REPLY -> {
                        event.reply?.apply {
                            updateTopicComments(false, this)
                            EventBus.getDefault().post(
                                TopicOperationEvent(this@CommentListFragment.topic, TopicOperation.DELETE_COMMENT)
                            )
                        }
                    }
                    else -> {
                    }
                }
            }
            else -> {

            }
        }
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

    inner class CommentItemClickListener : com.werb.library.action.MoreClickListener() {
        override fun onItemClick(view: View, i: Int) {

            // Every click first passes the visitor login check and the coterie status check;
            // either one can stop the click before anything happens.
            if ((requireActivity() as AppCompatActivity).isLoginRequired())
                return
            if (requireActivity().handleCoterieStatusAndInfo(
                    identifier,
                    from = stringOf(R.string.preview_join_coterie)
                )
            ) {
                return
            }
            // The clicked view's tag must hold the row's CommentReply; the cast is not a safe
            // cast.
            val comment = view.tag as CommentReply

            when (view.id) {
                R.id.commentTipLL, R.id.replyLayout -> {
                    CoterieStore.getCoterie(identifier).also {
                        CommentDetailActivity.start(
                            requireActivity(),
                            comment.apply {
                                // The comment gets this fragment's topic before it is handed to
                                // CommentDetailActivity.
                                topic = this@CommentListFragment.topic
                            },
                            identifier
                        )
                    }
                }
                R.id.parentLayout, R.id.contentLayout -> {
                    // targetComment is set first so that handlePermission opens the dialog for
                    // this comment, whether it runs here with the cached permission or later from
                    // the permission observer.
                    targetComment = comment
                    val permission = permissionsViewModel.permission.value
                    if (permission != null) {
                        handlePermission(permission)
                    } else {
                        // 获取最新的权限判断是否允许回复评论
                        permissionsViewModel.checkPermissionOnce(identifier, topic.partition_id)
                    }
                }
                R.id.delete -> {
                    AskDialog.newInstance().apply {
                        content = stringOf(R.string.confirm_delete_reply)
                        positive(action = {
                            deleteComment(comment)
                        })
                    }.show(childFragmentManager, AskDialog::class.java.simpleName)
                }
                R.id.likeImageLayout -> {
                    // The row is redrawn with the payload returned by unLike or like before the
                    // request is sent.
                    if (comment.isLiked) {
                        adapter.notifyItemChanged(i, comment.unLike())
                        unlikeComment(comment)
                    } else {
                        adapter.notifyItemChanged(i, comment.like())
                        likeComment(comment)
                    }
                }
            }
        }
    }

    inner class MoreClickListener : com.werb.library.action.MoreClickListener() {
        override fun onItemClick(view: View, i: Int) {
            if ((requireActivity() as AppCompatActivity).isLoginRequired())
                return
            if (requireActivity().handleCoterieStatusAndInfo(
                    identifier,
                    from = stringOf(R.string.preview_join_coterie)
                )
            ) {
                return
            }
            // Each footer row's text becomes the loading text, and the clicked position is
            // redrawn.
            adapter.a()
                .filterIsInstance<MenuItem2>().forEach {
                    it.text = stringOf(R.string.loading)
                    adapter.notifyItemChanged(i)
                }
            // Clearing the cursor and leaving target mode makes the next loadComments take the
            // reset branch and load comments from the start; the load runs 300 ms later in
            // lifecycleScope.
            lastCommentId = null
            hasMore = true
            hasTargetComment = false
            lifecycleScope.launch {
                delay(300)
                loadComments()
            }
        }
    }
}
