/*
 * Shows a paged list of favorite topics in a RecyclerView and lets the user like, comment on, tip
 * or open a menu for each card. Loading runs through the topics view model: each page is merged
 * into the adapter, and the inherited page, isLoading and loadMoreEnabled fields drive further
 * loads triggered by scrolling. Card clicks go through itemListener, which checks that the coterie
 * has a current member before any action except the menu. EventBus subscribers keep the cards in
 * step with audio state, topic operations and uploads raised elsewhere in the app. The comment
 * permission fetched once is cached in a field and reused for later comment clicks.
 */
package com.renrorel.coterie.ui.me

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.ViewModelProviders
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.renrorel.coterie.R
import com.renrorel.coterie.CoterieStore
import com.renrorel.coterie.api.request.GetPermissionByNameResponse
import com.renrorel.coterie.common.event.Register
import com.renrorel.coterie.model.Empty
import com.renrorel.coterie.model.Permissions
import com.renrorel.coterie.model.Topic
import com.renrorel.coterie.ui.base.AppBaseFragment
import com.renrorel.coterie.ui.common.CommonHelper
import com.renrorel.coterie.ui.home.coterie.TopicOperation
import com.renrorel.coterie.ui.home.coterie.TopicOperationEvent
import com.renrorel.coterie.ui.home.coterie.detail.CoterieDetailActivity
import com.renrorel.coterie.ui.home.coterie.feed.topic.TopicsViewModel
import com.renrorel.coterie.ui.home.coterie.feed.viewmodel.PermissionViewModel as PermissionsViewModel
import com.renrorel.coterie.ui.home.coterie.label.LabelChangeEvent
import com.renrorel.coterie.ui.home.coterie.punch.DailySubjectActivity
import com.renrorel.coterie.ui.media.audio.AudioSpeedEvent
import com.renrorel.coterie.ui.media.audio.AudioStateEvent
import com.renrorel.coterie.ui.service.UploadEvent
import com.renrorel.coterie.ui.service.UpLoad
import com.renrorel.coterie.utils.RequestCodes
import com.renrorel.coterie.utils.ToastUtils
import com.renrorel.coterie.utils.checkVisitor as interceptAction
import com.renrorel.coterie.utils.LogUtils.log as printLog
import com.renrorel.coterie.utils.promptJoinCoterie
import com.renrorel.coterie.utils.show as toast
import com.renrorel.coterie.utils.scroll.AutoPlayVideoHelper
import com.renrorel.coterie.widget.ItemSpaceDecoration
import com.renrorel.coterie.widget.card.TopicCardHolder
import com.renrorel.coterie.widget.card.UserCardViewHolder2
import com.renrorel.coterie.widget.dialog.QuickCommentDialog
import com.renrorel.coterie.widget.dialog.ToTaDialog
import com.renrorel.coterie.widget.diff.MixedItemDiffCallback
import com.renrorel.coterie.extension.busComment
import com.renrorel.coterie.extension.busFavorite
import com.renrorel.coterie.extension.busLabel
import com.renrorel.coterie.extension.busRead
import com.renrorel.coterie.extension.busRemark
import com.renrorel.coterie.extension.busShare
import com.renrorel.coterie.extension.busLike
import com.renrorel.coterie.extension.detailAudio
import com.renrorel.coterie.extension.detailAudioSpeed
import com.renrorel.coterie.extension.dpToPx as dp2px
import com.renrorel.coterie.extension.feedAudio
import com.renrorel.coterie.extension.feedAudioSpeed
import com.renrorel.coterie.extension.like
import com.renrorel.coterie.extension.unLike
import com.renrorel.coterie.extension.topicMore as showTopicMenu
import com.renrorel.coterie.extension.deleteTopic
import com.renrorel.coterie.extension.stringOf as string
import com.renrorel.coterie.extension.updateTopic as updateTopicInPlace
import com.renrorel.coterie.extension.updateTopic as updateTopicWith
import com.renrorel.coterie.network.RequestHelper
import com.shuyu.gsyvideoplayer.GSYVideoManager
import com.werb.library.MoreAdapter
import io.reactivex.functions.Action
import kotlinx.android.synthetic.main.fragment_profile_topic.*
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

class UserFavoriteFragment : AppBaseFragment() {

    /**
     * Cached result of the comment permission request; stays null until the first request
     * succeeds, after which comment clicks skip the network.
     */
    private var permission: GetPermissionByNameResponse? = null

    private val adapter: MoreAdapter = MoreAdapter()

    /**
     * Scoped to this fragment's own viewModelStore, so it lives as long as the fragment rather
     * than the host activity.
     */
    private val topicViewModel: TopicsViewModel by lazy {
        ViewModelProvider(viewModelStore, TopicsViewModel.TopicsViewModelFactory()).get(TopicsViewModel::class.java)
    }

    /**
     * Falls back to an empty string when the argument is missing. The empty case also marks loaded
     * topics as favorites and sets the "in_coterie" card flag to false.
     */
    private val identifier: String by lazy {
        arguments?.getString("identifier") ?: ""
    }

    /**
     * Built around the same adapter the list uses, so it works on the cards currently bound to the
     * RecyclerView.
     */
    private val autoPlayVideoHelper: AutoPlayVideoHelper by lazy {
        AutoPlayVideoHelper(adapter)
    }

    private val permissionViewModel by lazy {
        ViewModelProviders.of(this, PermissionsViewModel.PermissionViewModelFactory())
            .get(PermissionsViewModel::class.java)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?,
                              savedInstanceState: Bundle?): View? {
        return LayoutInflater.from(activity).inflate(R.layout.fragment_profile_topic, container, false)
    }

    /**
     * Sets up the list before the first load: scroll listener and spacing, two card types
     * registered on the adapter, the adapter attached to recyclerView, and only then
     * loadFavoriteTopics.
     */
    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        recyclerView.addOnScrollListener(loadMoreListener)
        recyclerView.addItemDecoration(ItemSpaceDecoration())
        adapter.e()
        adapter.a(com.werb.library.link.RegisterItem(R.layout.layout_user_profile_card, UserCardViewHolder2::class.java))
        // Topic cards receive itemListener and an "in_coterie" flag that is true only when an
        // identifier was passed in.
        adapter.a(com.werb.library.link.RegisterItem(R.layout.layout_view_coterie_feed,
                TopicCardHolder::class.java,
                itemListener,
                mapOf(Pair("in_coterie", identifier.isNotEmpty()))))
        adapter.a(recyclerView)
        adapter.c()

        loadFavoriteTopics()
    }

    // 点赞
    private fun likeTopic(topic: Topic?) {
        // A null topic returns before the view model is called; true requests a like.
        topicViewModel.toggleLike(identifier, topic ?: return, true)
    }

    // 取消点赞
    private fun unlikeTopic(topic: Topic?) {
        // Same path as likeTopic, but false requests an unlike.
        topicViewModel.toggleLike(identifier, topic ?: return, false)
    }

    // 请求权限
    private fun requestCommentPermission(topic: Topic?) {
        // An open-area coterie needs the permission checked per partition. In that case a topic
        // without partition_id ends the request silently, while other coteries check the
        // permission for the whole coterie.
        val isArea = CoterieStore.getCoterie(identifier)?.isOpenArea() ?: false
        if (isArea) {
            val partitionId = topic?.partition_id ?: return
            permissionViewModel.requestAuthorization(identifier, partitionId, Permissions.create_comment.name) {
                // Stores the result so later comment clicks call showCommentEntry directly without
                // another request.
                permission = it
                showCommentEntry(permission, topic)
            }
        } else {
            permissionViewModel.requestAuthorization(identifier, permission = Permissions.create_comment.name) {
                permission = it
                showCommentEntry(permission, topic)
            }
        }
    }

    /**
     * Does nothing without a permission. A topic that already has comments opens the detail screen
     * with input requested; a topic with zero comments gets the quick comment dialog instead.
     */
    private fun showCommentEntry(permission: GetPermissionByNameResponse?, topic: Topic?) {
        permission ?: return

        // 已有评论时进入详情页，否则弹出快速评论框
        if (topic == null || topic.comments_count != 0) {
            // A null topic also reaches this branch, but the id check returns before any screen
            // opens.
            CoterieDetailActivity.start(requireActivity(), identifier, topic?.id ?: return, input = true)
        } else {
            val quickComment = QuickCommentDialog.newInstance()
            quickComment.coterieId = identifier
            quickComment.topic = topic
            val ft = childFragmentManager
            quickComment.show(ft, "dialog")
        }

    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Shows a toast only for a successful CreateTopic result; every other result is ignored.
        if (resultCode == Activity.RESULT_OK) {
            if (requestCode == RequestCodes.CreateTopic) {
                ToastUtils.show(string(R.string.publish_is_now))
            }
        }
    }

    /**
     * When the fragment becomes visible, visible videos start after a 500 ms delay on the main
     * thread. recyclerView is read null-safely because the view may be gone by then. When hidden,
     * video playback is paused.
     */
    override fun setUserVisibleHint(isVisibleToUser: Boolean) {
        super.setUserVisibleHint(isVisibleToUser)
        if (isVisibleToUser) {
            printLog("AutoPlay", "${javaClass.name}  onResume")
            GlobalScope.launch(Dispatchers.Main) {
                delay(500L)
                recyclerView?.let { autoPlayVideoHelper.playVisible(it) }
            }
        } else {
            printLog("AutoPlay", "${javaClass.name}  onPause")
            GSYVideoManager.onPause()
        }
    }

    /**
     * Requests the current page. On each emitted page, loadMoreEnabled takes the server's "more"
     * flag and every topic gets its favorite and comment-visibility flags set. Page 1 goes through
     * the diff-based adapter call and the list jumps to the top, while later pages are handed to
     * adapter.b. page advances only when the page had topics, so an empty page is requested again
     * on the next load.
     */
    private fun loadFavoriteTopics() {
        val topics = topicViewModel.myFavorites(page, identifier = identifier)
            .subscribe({
                loadMoreEnabled = it.meta.more
                it.topics.forEach { topic ->
                    topic.isFavorite = identifier.isEmpty()
                    topic.showComment = false
                }
                if (it.topics.isNotEmpty()) {
                    if (page == 1) {
                        adapter.a(0, it.topics, MixedItemDiffCallback::class.java)
                        recyclerView.post { recyclerView.scrollToPosition(0) }
                    } else {
                        adapter.b(it.topics)
                    }
                    page += 1
                }
            }, {
                (generateSequence(view?.parent) { it.parent }.firstOrNull { it is SwipeRefreshLayout } as? SwipeRefreshLayout)?.isRefreshing = false
                isLoading = false
            }, Action {
                // This is the completion callback. On failure the error handler only clears the
                // refresh indicator and the loading flag. The Empty placeholder is added only when the
                // adapter holds no items at all.
                if (adapter.itemCount == 0) {
                    adapter.b(Empty(R.drawable.icon_empty_topic, activity?.string(R.string.empty_topic_favorite), activity?.dp2px(450f)))
                }
                // Same parent walk as the error path. A view with no SwipeRefreshLayout ancestor
                // ends with swipe null, and the cast gives null too.
                var swipe = view?.parent
                while (swipe != null && swipe !is SwipeRefreshLayout) {
                    swipe = swipe.parent
                }
                val swipeRefreshLayout = swipe as? SwipeRefreshLayout
                swipeRefreshLayout?.isRefreshing = false
                // Decorations are refreshed after the list change settles, since spacing may
                // depend on item positions.
                recyclerView.post { recyclerView.invalidateItemDecorations() }
                isLoading = false
            })
        // Ties the subscription to this fragment's lifecycle through RequestHelper.
        RequestHelper.bindLifecycle(topics, this)
    }

    /**
     * 列表 点赞/评论
     */
    private val itemListener = object : com.werb.library.action.MoreClickListener() {
        // Every click except the more-menu first requires the coterie to have a current member;
        // otherwise the user is prompted to join and nothing else happens.
        override fun onItemClick(view: View, position: Int) {
            if (view.id != R.id.moreTopic) {
                CoterieStore.getCoterie(identifier)?.me ?: run {
                    context?.promptJoinCoterie(identifier)
                    return
                }
            }
            val space = CoterieStore.getCoterie(identifier)?.space
            when (view.id) {
                R.id.likeImageLayout -> {
                    val topic = view.tag as Topic
                    // 已登录
                    val me = CoterieStore.getCoterie(identifier)?.me ?: return
                    // Optimistic update: the card is redrawn with the payload from like or unLike
                    // before the request is sent through the view model.
                    if (topic.liked) {
                        adapter.notifyItemChanged(position, topic.unLike(me))
                        unlikeTopic(topic)
                    } else {
                        adapter.notifyItemChanged(position, topic.like(me))
                        likeTopic(topic)
                    }
                }
                R.id.commentActionLayout -> {
                    // A visitor check that returns true stops the comment action.
                    if ((requireActivity() as AppCompatActivity).interceptAction()) return
                    val topic = view.tag as? Topic
                    // 请求权限
                    if (permission != null) {
                        showCommentEntry(permission, topic)
                    } else {
                        requestCommentPermission(topic)
                    }
                }

                R.id.tipActionLayout -> {
                    // Same visitor check as commenting. A tag that is not a Topic shows no dialog.
                    if ((requireActivity() as AppCompatActivity).interceptAction()) return
                    val topic = view.tag as? Topic
                    topic?.run {
                        val toTaDialog = ToTaDialog.newInstance()
                        toTaDialog.targetId = space?.identifier ?: ""
                        toTaDialog.topic = topic
                        toTaDialog.show(childFragmentManager, "dialog")
                    }
                }
                R.id.moreTopic -> {
                    val topic = view.tag as Topic
                    // The menu is shown even when the coterie or its space is null; space is
                    // passed through as is.
                    activity?.showTopicMenu(topic, space)
                }
            }
        }

    }

    /**
     * Autoplay follows only vertical movement (dy != 0). A LabelChangeEvent carrying dy is posted
     * on every scroll callback, including dy 0.
     */
    override fun onScrolled2(recyclerView: RecyclerView, dx: Int, dy: Int) {
        super.onScrolled2(recyclerView, dx, dy)
        if (recyclerView != null && dy != 0) autoPlayVideoHelper.onScrolled(recyclerView)
        EventBus.getDefault().post(LabelChangeEvent(dy))
    }

    /**
     * Sets isLoading before loading again. The error and completion handlers clear it.
     */
    override fun onLoadMoreRetry() {
        isLoading = true
        loadFavoriteTopics()
    }

    override fun getRegister(): Register {
        return Register.CD
    }

    /**
     *
     *
     * 音频播放状态事件
     *
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun audioStateEvent(audioStateEvent: AudioStateEvent) {
        // Cards are updated with the detail-style handler inside CoterieDetailActivity or
        // DailySubjectActivity, and the feed-style handler anywhere else.
        Log.d("MyEventBus", "${javaClass.name} AudioStateEvent $audioStateEvent")
        if (activity is CoterieDetailActivity || activity is DailySubjectActivity) {
            adapter.detailAudio(audioStateEvent)
        } else {
            adapter.feedAudio(audioStateEvent)
        }
    }

    /**
     *
     *
     * 倍速
     *
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun audioSpeedEvent(audioSpeedEvent: AudioSpeedEvent) {
        // Speed changes use the same host-activity split as audio state.
        Log.d("MyEventBus", "${javaClass.name} AudioSpeedEvent $audioSpeedEvent")
        if (activity is CoterieDetailActivity || activity is DailySubjectActivity) {
            adapter.detailAudioSpeed(audioSpeedEvent)
        } else {
            adapter.feedAudioSpeed(audioSpeedEvent)
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun topicActionEvent(topicActionEvent: TopicOperationEvent) {
        Log.d("MyEventBus", "${javaClass.name} TopicOperationEvent $topicActionEvent")
        // Applies an operation raised elsewhere to the matching card. Most cases refresh one field
        // group of the topic, notice and highlight changes update the topic as a whole, and
        // unlisted operations are ignored.
        when (topicActionEvent.operation) {
            TopicOperation.DELETE -> {
                // After deletion, decorations are refreshed 500 ms later and a CommonHelper event
                // is posted for other listeners.
                adapter.deleteTopic(topicActionEvent.topic) {
                    recyclerView?.postDelayed({
                        this.recyclerView?.invalidateItemDecorations()
                    }, 500)
                    EventBus.getDefault().post(CommonHelper())
                }
            }
            TopicOperation.SHARE -> adapter.updateTopicWith(topicActionEvent.topic, Topic::busShare)
            TopicOperation.LIKE, TopicOperation.UN_LIKE -> adapter.updateTopicWith(topicActionEvent.topic, Topic::busLike)
            TopicOperation.FAVORITE, TopicOperation.UN_FAVORITE -> adapter.updateTopicWith(topicActionEvent.topic, Topic::busFavorite)
            TopicOperation.DELETE_COMMENT, TopicOperation.ADD_COMMENT, TopicOperation.UPDATE_COMMENT -> adapter.updateTopicWith(topicActionEvent.topic, Topic::busComment)
            TopicOperation.NOTE_HIGHLIGHT, TopicOperation.NOTE_UN_HIGHLIGHT -> adapter.updateTopicInPlace(topicActionEvent.topic)
            TopicOperation.READ -> adapter.updateTopicWith(topicActionEvent.topic, Topic::busRead)
            TopicOperation.DELETE_NOTE_REMARK -> adapter.updateTopicWith(topicActionEvent.topic, Topic::busRemark)
            TopicOperation.SET_AREA_NOTICE, TopicOperation.CANCEL_AREA_NOTICE,
            TopicOperation.CANCEL_NOTICE, TopicOperation.SET_NOTICE -> adapter.updateTopicInPlace(topicActionEvent.topic)
            TopicOperation.UPDATE_LABEL -> adapter.updateTopicWith(topicActionEvent.topic, Topic::busLabel)
            else -> {}
        }
        // After a like or a new comment, if adapter.a(it) for the matching topic equals itemCount
        // - 1 (e.g. 9 with ten items), the list scrolls 200 px further after 500 ms.
        if (topicActionEvent.operation == TopicOperation.LIKE || topicActionEvent.operation == TopicOperation.ADD_COMMENT) {
            adapter.a().filterIsInstance<Topic>().firstOrNull { it.id == topicActionEvent.topic.id }?.also {
                if (adapter.a(it) == adapter.itemCount - 1) {
                    recyclerView?.postDelayed({
                        recyclerView?.smoothScrollBy(0, 200)
                    }, 500)
                }
            }
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onMessageEvent(uploadEvent: UploadEvent) {
        // Only successful uploads are handled. The toast shows the event's message, or an empty
        // string when there is none.
        if (uploadEvent.state == UpLoad.succeed) {
            activity?.run {
                toast(uploadEvent.message ?: "")
            }
            uploadEvent.topic?.run {
                refreshTopicInAdapter(this)
            }
        }
    }

    /**
     * Each Empty item is passed to adapter.c first. The scan then keeps the index of the last
     * topic in adapter.a() whose id matches, e.g. a match at index 3 gives position 3. With no
     * match, position stays -1 and adapter.b is not called.
     */
    private fun refreshTopicInAdapter(topic: Topic?) {
        if (topic == null) {
            return
        }

        adapter.a().filterIsInstance<Empty>().forEach {
            adapter.c(it)
        }

        var position = -1
        adapter.a().filterIsInstance<Topic>().filter { it.id == topic.id }.forEach {
            position = adapter.a().indexOf(it)
        }
        if (position != -1) {
            adapter.b(position, topic)
        }

    }

    override fun onDestroyView() {
        super.onDestroyView()

    }
}
