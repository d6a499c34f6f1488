/*
 * Shows one topic and its comments: the topic card as the first row, then comment rows or a single
 * empty-state row. onCreate reads the intent extras, registers three row types and calls
 * loadTopic. loadTopic fetches the topic, puts its card in the list, loads the first comment page
 * and runs the one-time actions the caller asked for. Later comment pages follow a cursor, the id
 * of the last comment loaded. Commenting goes through the permission LiveData to a
 * QuickCommentDialog, while EventBus events from other screens update the card, reload the topic
 * or close the screen.
 */
package com.renrorel.coterie.ui.home.coterie.detail

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.View
import androidx.lifecycle.ViewModelProviders
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.renrorel.coterie.CoterieStore
import com.renrorel.coterie.R
import com.renrorel.coterie.api.request.GetPermissionByNameResponse
import com.renrorel.coterie.model.CommentReply
import com.renrorel.coterie.model.Coterie
import com.renrorel.coterie.model.Topic
import com.renrorel.coterie.model.TopicType
import com.renrorel.coterie.network.RequestHelper
import com.renrorel.coterie.network.req.TopicRequest
import com.renrorel.coterie.network.viewmodel.CommentViewModel
import com.renrorel.coterie.network.viewmodel.CoterieViewModel as CoterieOperationViewModel
import com.renrorel.coterie.network.viewmodel.PunchViewModel
import com.renrorel.coterie.share.ShareViewModel
import com.renrorel.coterie.ui.base.AppBaseActivity
import com.renrorel.coterie.ui.browser.data.ShareInfo
import com.renrorel.coterie.ui.home.CoterieHolder
import com.renrorel.coterie.ui.home.coterie.ReplyAndCommentEvent
import com.renrorel.coterie.ui.home.coterie.TopicOperation
import com.renrorel.coterie.ui.home.coterie.TopicOperationEvent
import com.renrorel.coterie.ui.home.coterie.feed.topic.TopicFeedHelper
import com.renrorel.coterie.ui.home.coterie.feed.viewmodel.PermissionViewModel
import com.renrorel.coterie.ui.home.coterie.punch.originate.event.PunchErrorEvent
import com.renrorel.coterie.ui.login.LoginSuccessEvent
import com.renrorel.coterie.ui.service.UpLoad
import com.renrorel.coterie.ui.service.UploadEvent
import com.renrorel.coterie.utils.ToastUtils
import com.renrorel.coterie.widget.TopicDetailRecyclerView
import com.renrorel.coterie.widget.card.CommentCard
import com.renrorel.coterie.widget.card.TopicCardHolder
import com.renrorel.coterie.widget.dialog.QuickCommentDialog
import com.werb.library.MoreViewHolder
import com.werb.library.MultiTypeAdapter
import com.werb.library.link.RegisterItem
import kotlinx.android.extensions.LayoutContainer
import kotlinx.coroutines.launch
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

/**
 * Topic detail: the topic card, then its comments, with like, reply, delete and share on them.
 */
class CoterieDetailActivity : AppBaseActivity() {

    /**
     * Intent extra keys written by start and read by onCreate, loadComments and onTopicShown; the
     * one-shot ones are removed after their first use.
     */
    companion object {
        private const val KEY_IDENTIFIER = "identifier"
        private const val KEY_TOPIC_ID = "topic_id"
        private const val KEY_FROM = "from"
        private const val KEY_FILTER = "filter"
        private const val KEY_KEYBOARD = "show_keyboard"
        private const val KEY_SCROLL = "scroll_to_comment"
        private const val KEY_CHECK_IN = "direct_to_check_in"
        private const val KEY_COMMENT = "comment"

        /**
         * Folds many caller options into a few extras. from is the first non-null of from,
         * fromNotify and source. The filter is "all" only with showAll. The keyboard flag is true
         * if any one of input, showEmoticon, isShowKeyboard, showCommentKeyboard or showKeyboard
         * is.
         */
        fun start(
            context: Context?,
            identifier: String,
            topicId: String,
            comment: CommentReply? = null,
            from: String? = null,
            showNote: Boolean = false,
            centreToType: Int? = null,
            shouldDirectToCheckIn: Boolean = false,
            input: Boolean = false,
            showEmoticon: Boolean = false,
            isShowKeyboard: Boolean = false,
            showCommentKeyboard: Boolean = false,
            scrollToComment: Boolean = false,
            noteListBottomAnim: Boolean = false,
            isCheckIn: Boolean = false,
            fromNotify: String? = null,
            source: String? = null,
            showAll: Boolean = false,
            showKeyboard: Boolean = false
        ) {
            // A null context starts nothing.
            context ?: return
            val intent = Intent(context, CoterieDetailActivity::class.java)
                .putExtra(KEY_IDENTIFIER, identifier)
                .putExtra(KEY_TOPIC_ID, topicId)
                .putExtra(KEY_FROM, from ?: fromNotify ?: source)
                .putExtra(KEY_FILTER, if (showAll) "all" else null)
                .putExtra(KEY_KEYBOARD, input || showEmoticon || isShowKeyboard || showCommentKeyboard || showKeyboard)
                .putExtra(KEY_SCROLL, scrollToComment)
                .putExtra(KEY_CHECK_IN, shouldDirectToCheckIn)
                .putExtra(KEY_COMMENT, comment)
            // Android needs FLAG_ACTIVITY_NEW_TASK to start an activity from a context that is not
            // an Activity, such as an application or service context.
            if (context !is Activity) intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            context.startActivity(intent)
        }

        /**
         * Only the topic's id is passed; loadTopic fetches the topic again.
         */
        fun start(context: Context?, identifier: String, topic: Topic, centreToType: Int? = null) =
            start(context, identifier, topic.id, centreToType = centreToType)

        /**
         * This overload and the next ones only forward to start with one option set.
         */
        fun launch(activity: Activity, identifier: String, topicId: String) = start(activity, identifier, topicId)

        fun open(activity: Activity, identifier: String, topicId: String, showAll: Boolean = false) =
            start(activity, identifier, topicId, showAll = showAll)

        fun openDetail(activity: Activity, identifier: String, topicId: String, showKeyboard: Boolean = false) =
            start(activity, identifier, topicId, showKeyboard = showKeyboard)

        /** The last row of the comment list when there are no comments. */
        class CommentEmpty(val text: String)

        /**
         * Sets the empty text only when the row's root view is a TextView.
         */
        @com.werb.library.link.LayoutID(R.layout.layout_view_comment_empty)
        class CommentEmptyViewHolder(override val containerView: View) : MoreViewHolder<CommentEmpty>(containerView), LayoutContainer {
            override fun bindData(data: CommentEmpty, payloads: List<Any>) {
                (containerView as? android.widget.TextView)?.text = data.text
            }
        }
    }

    /**
     * Another entry point that forwards to start.
     */
    object Navigator {
        fun openTopic(activity: Activity, identifier: String, topicId: String) = start(activity, identifier, topicId)
    }

    enum class ResumeCode { INIT, RESUMED }

    /**
     * itemAt gives null for a position outside the items instead of throwing.
     */
    class DetailAdapter : MultiTypeAdapter() {
        fun itemAt(position: Int): Any? = a().getOrNull(position)
        fun removeAt(position: Int) = removeData(position)
    }

    val adapter = DetailAdapter()
    /**
     * Reads and writes go through a CoterieIdObserver delegate given this activity.
     */
    var coterieId: String by CoterieIdObserver(null, "", this)
    var coterie: Coterie? = null
    var topic: Topic? = null
    var topicId: String = ""
    var reply: CommentReply? = null
    var filter: String? = null
    var isPreview = false
    var isPunchMode = false
    /**
     * False when the author has no id; otherwise compares it with the member id in the cached
     * space, so an uncached space or a non-member also gives false.
     */
    val isOwner: Boolean get() = topic?.author?.id != null && topic?.author?.id == CoterieStore.getCoterie(coterieId)?.me?.id
    /**
     * Also false when the refresh view isn't found.
     */
    val isRefreshing: Boolean get() = findViewById<SwipeRefreshLayout?>(R.id.refresh)?.isRefreshing == true

    val punchViewModel by lazy { ViewModelProviders.of(this).get(PunchViewModel::class.java) }
    val permissionViewModel by lazy { ViewModelProviders.of(this).get(PermissionViewModel::class.java) }
    private val commentViewModel by lazy { ViewModelProviders.of(this).get(CommentViewModel::class.java) }
    private val operationViewModel by lazy { ViewModelProviders.of(this).get(CoterieOperationViewModel::class.java) }
    val previewDialog by lazy { QuickCommentDialog() }

    /**
     * Passed with each comment request; a refresh clears it before asking.
     */
    private var cursor: String? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_coterie_detail)
        // coterieId must be set before isPreview, which looks the space up by it.
        coterieId = intent.getStringExtra(KEY_IDENTIFIER) ?: ""
        topicId = intent.getStringExtra(KEY_TOPIC_ID) ?: ""
        filter = intent.getStringExtra(KEY_FILTER)
        // Punch mode only when the caller's from value is "from_calendar".
        isPunchMode = intent.getStringExtra(KEY_FROM) == "from_calendar"
        // a topic of a space not joined: the card's actions ask to join it first
        isPreview = CoterieStore.getCoterie(coterieId)?.let { it.me == null } == true
        val list = findViewById<TopicDetailRecyclerView>(R.id.recycler_view)!!
        list.layoutManager = LinearLayoutManager(this)
        val share = ShareClickListener(this)
        val join = JoinClickListener(this)
        // the card's like, menu and avatar do here what they do on the feed's card
        val feed = coterie?.let { TopicFeedHelper(it, this, adapter, null, null).getItemClickHandler() }
        // In preview every tap on the card goes to the join listener. Otherwise like, menu and
        // avatar go to the feed handler when there is one. Any other view, or all of them without
        // a feed handler, goes to the share listener.
        adapter.a(RegisterItem(R.layout.layout_view_coterie_feed, TopicCardHolder::class.java, object : com.werb.library.action.MoreClickListener() {
            override fun onItemClick(v: View, position: Int) = when {
                isPreview -> join.a(v, position)
                feed != null && v.id in listOf(R.id.likeImageLayout, R.id.moreTopic, R.id.avatar) -> feed.a(v, position)
                else -> share.a(v, position)
            }
        }))
        // Comment rows get the space id as extra data for their holder.
        adapter.a(RegisterItem(R.layout.layout_comment_item, CommentCard::class.java, CommentClickListener(this),
            mapOf("identifier" to coterieId)))
        // The empty-state row, which loadComments and updateState add.
        adapter.a(RegisterItem(R.layout.layout_view_comment_empty, CommentEmptyViewHolder::class.java))
        adapter.a(list)
        list.addOnScrollListener(loadMoreListener)
        findViewById<SwipeRefreshLayout>(R.id.refresh)!!.setOnRefreshListener { loadTopic() }
        // Every permission value the view model publishes goes to handlePermission, which opens
        // either the comment box or the refusal dialog.
        permissionViewModel.permission.observe(this) { handlePermission(it) }
        // The first load; swipe-to-refresh runs the same full reload.
        loadTopic()
    }

    private fun loadTopic() {
        // Fetches the topic again on every call, so refresh, login, join and reply events all
        // rebuild the list from the card down.
        val disposable = TopicRequest.getTopics(coterieId, topicId)
            .compose(RequestHelper.applySchedulers())
            .subscribe({ response ->
                val t = response.body()
                // A missing body is taken as a topic that no longer exists: the user is told and
                // the screen closes.
                if (t == null) {
                    ToastUtils.show(getString(R.string.topic_not_exist))
                    finish()
                    return@subscribe
                }
                topic = t
                adapter.c()
                adapter.b(t)
                // Comments load only after the card is handed over, so the card stays at row 0,
                // which updateTopic, updateState and onTopicShown rely on.
                loadComments(true)
                // Called on every load, but the extras it acts on are removed after its first run.
                onTopicShown(t)
            }, {
                // On failure the indicator stops, and the rows already shown stay.
                findViewById<SwipeRefreshLayout>(R.id.refresh)!!.isRefreshing = false
            })
        RequestHelper.bindLifecycle(disposable, this)
    }

    private fun loadComments(refresh: Boolean) {
        // A refresh starts again from the first page by clearing the cursor.
        if (refresh) cursor = null
        commentViewModel.loadComments(coterieId, topicId, cursor, refresh, { }, { data ->
            val comments = data.comments
            // An empty page keeps the old cursor; a page ending with comment id "c9" makes the
            // next request send "c9".
            cursor = comments.lastOrNull()?.id ?: cursor
            hasMore = data.meta.more
            // Only an empty first page shows the empty row; an empty later page passes an empty
            // list to the else branch.
            if (refresh && comments.isEmpty()) {
                adapter.b(CommentEmpty(getString(R.string.comment_empty)))
            } else {
                // Each comment gets the current topic attached before it is shown.
                adapter.b(comments.onEach { it.topic = topic })
            }
            // opened at the comments, or at one of them: it comes into view below the topic
            val target = (intent.getSerializableExtra(KEY_COMMENT) as? CommentReply)?.id
            // With a target comment, the first row with that id is chosen; with no target, the
            // first comment row. A miss gives -1, which coerceAtLeast turns into row 0, the card.
            // Rows [card, c1, c2] with target c2 scroll to 2.
            val at = adapter.a().indexOfFirst { it is CommentReply && (target == null || it.id == target) }
            // Scrolls when the scroll flag is set or a target comment was passed.
            if (intent.getBooleanExtra(KEY_SCROLL, false) || target != null) findViewById<TopicDetailRecyclerView>(R.id.recycler_view)!!.scrollToPosition(at.coerceAtLeast(0))
            // Removed so that later pages and refreshes don't scroll again.
            listOf(KEY_SCROLL, KEY_COMMENT).forEach { intent.removeExtra(it) }
        }, {
            findViewById<SwipeRefreshLayout>(R.id.refresh)!!.isRefreshing = false
        })
    }

    /** The list's end asks for the next page of comments. */
    override fun onLoadPage(currentPage: Int) = loadComments(false)

    /** What the caller asked for, once, when the topic first shows: the comment box, the day's
     * check-in subject; a check-in note's date opens its calendar. */
    private fun onTopicShown(t: Topic) {
        // The keyboard extra opens the comment box for the topic itself.
        if (intent.getBooleanExtra(KEY_KEYBOARD, false)) commentTopic()
        val activityId = t.activity_id
        // The check-in flow needs both the extra and an activity id on the topic; a missing
        // subject id is sent as an empty string.
        if (intent.getBooleanExtra(KEY_CHECK_IN, false) && activityId != null) {
            punchViewModel.fetchActivity(coterieId, activityId, null, CheckInAction(this, activityId, t.check_in_subject_id.orEmpty()))
        }
        // Removing these makes the keyboard and check-in happen once, though loadTopic runs again
        // on refresh and on events.
        listOf(KEY_KEYBOARD, KEY_CHECK_IN).forEach { intent.removeExtra(it) }
        // post waits until the list has laid out; if row 0's holder isn't bound by then, the time
        // view gets no listener.
        if (t.type == TopicType.CHECK_IN_NOTE.type) findViewById<TopicDetailRecyclerView>(R.id.recycler_view)!!.post {
            findViewById<TopicDetailRecyclerView>(R.id.recycler_view)!!.findViewHolderForAdapterPosition(0)?.itemView
                ?.findViewById<View>(R.id.time)?.setOnClickListener(ActionClickListener(this))
        }
    }

    /** Opens the comment box for the topic itself (no reply picked), once the member may comment. */
    fun commentTopic() {
        // Clearing reply makes the dialog comment on the topic rather than on a comment picked
        // earlier.
        reply = null
        // A permission already known is used at once; otherwise checkPermissionOnce is called with
        // the space id and the topic's partition id.
        permissionViewModel.permission.value?.let { handlePermission(it) }
            ?: permissionViewModel.checkPermissionOnce(coterieId, topic?.partition_id)
    }

    /** Opens the comment box for the picked reply once the member may comment. */
    fun handlePermission(permission: GetPermissionByNameResponse) {
        // A refused member sees the permission dialog and no comment box.
        if (!permission.is_authorized) {
            permission.showNoPermissionDialog(supportFragmentManager)
            return
        }
        // A new dialog each time, carrying the space id, the topic and the reply, which is null
        // for a comment on the topic.
        QuickCommentDialog.newInstance().apply {
            coterieId = this@CoterieDetailActivity.coterieId
            topic = this@CoterieDetailActivity.topic
            commentReply = reply
        }.show(supportFragmentManager, "dialog")
    }

    /** Hands the topic's share text and link to [block]. */
    fun share(block: (ShareInfo) -> Unit) =
        ViewModelProviders.of(this).get(ShareViewModel::class.java)
            .loadShareInfo(arrayOf(coterieId, topicId), ShareViewModel.Companion.SHARETYPE.SHARE_TOPIC, block)

    /** Shows the topic as changed elsewhere (the card is the first row). */
    fun updateTopic(changed: Topic) {
        // Events about other topics are ignored.
        if (changed.id != topicId) return
        topic = changed
        // With rows shown, the changed topic goes with position 0, the card's row; an empty list
        // takes it through the one-argument call.
        if (adapter.itemCount > 0) adapter.b(0, changed) else adapter.b(changed)
    }

    /**
     * Sends the like with an empty result callback; the comment row itself isn't changed here.
     */
    fun likeComment(reply: CommentReply) = commentViewModel.likeComment(true, coterieId, reply.id) {}

    fun unlikeComment(reply: CommentReply) = commentViewModel.likeComment(false, coterieId, reply.id) {}

    /**
     * The callback runs once the delete is done; a comment no longer in the list is not removed
     * again.
     */
    fun deleteComment(reply: CommentReply) = commentViewModel.deleteComment(coterieId, reply.id) {
        val position = adapter.a(reply)
        if (position >= 0) adapter.removeAt(position)
        // the card's count and latest comments lose it too, and the other screens hear of it
        topic?.let { t ->
            t.comments_count = t.comments_count - reply.replyCount - 1
            // The count above drops by the comment and its replies, so 10 with a deleted comment
            // of 2 replies becomes 7; the comment also leaves latest_comments by id.
            t.latest_comments.removeAll { it.id == reply.id }
            updateTopic(t)
            // Posted for other screens; topicOperation2Event treats DELETE_COMMENT like any
            // operation other than DELETE and calls updateTopic.
            EventBus.getDefault().post(TopicOperationEvent(t, TopicOperation.DELETE_COMMENT))
        }
        // Adds the empty row if that was the last comment.
        updateState()
    }

    /**
     * After joining, preview ends and the topic is read again.
     */
    fun joinCoterie() = operationViewModel.joinSpace(coterieId, false, null) {
        isPreview = false
        loadTopic()
    }

    /** Puts the empty row back when the last comment is gone. */
    fun updateState() {
        // One row with a topic means only the card remains: a card plus one comment, with that
        // comment deleted, leaves a count of 1 and gets the empty row.
        if (adapter.itemCount == 1 && topic != null) adapter.b(CommentEmpty(getString(R.string.comment_empty)))
    }

    /** The topic was changed elsewhere: it shows as changed, or the screen closes once it is deleted. */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun topicOperation2Event(event: TopicOperationEvent) {
        if (event.topic.id != topicId) return
        // A deleted topic closes the screen; any other operation refreshes the card from the
        // event's topic.
        if (event.operation == TopicOperation.DELETE) finish() else updateTopic(event.topic)
        // a comment written on the topic goes at the end of its comments
        if (event.operation == TopicOperation.ADD_COMMENT) event.topic.latest_comments.firstOrNull()?.let {
            // Runs in lifecycleScope, so the coroutine is cancelled when the activity is
            // destroyed; it gets the first entry of latest_comments.
            lifecycleScope.launch { TopicOperationLambda(it, this@CoterieDetailActivity, event).invokeSuspend() }
        }
    }

    /**
     * A login reloads the whole topic.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun loginSuccessEvent(event: LoginSuccessEvent) = loadTopic()

    /** The space was joined: the topic is read again as a member. */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun addSpaceEvent(event: CoterieHolder) {
        // Joins of other spaces are ignored.
        if (event.getCoterie().identifier != coterieId) return
        isPreview = false
        loadTopic()
    }

    /**
     * Any reply or comment event reloads, with no check of space or topic.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun replyAndCommentEvent(event: ReplyAndCommentEvent) = loadTopic()

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun uploadTopicEvent(event: UploadEvent) {
        // Only a successful upload that carries a topic changes anything, and updateTopic drops
        // topics other than this one.
        if (event.state == UpLoad.succeed) event.topic?.let { updateTopic(it) }
    }

    /**
     * Delivered on the posting thread at priority 1000, so EventBus calls it before lower-priority
     * subscribers of the same event; it shows the toast for any space.
     */
    @Subscribe(threadMode = ThreadMode.POSTING, priority = 1000)
    fun toastEvent(event: PunchErrorEvent) = ToastUtils.show(event.message)
}
