/*
 * Shows one user's check-in notes inside a coterie as a paged list of topic cards, and keeps those
 * cards in step with taps here and with events posted elsewhere. onCreate reads the coterie
 * identifier and user from the arguments. onActivityCreated wires up the RecyclerView, adapter and
 * card click listener and then loads the first page. loadTopics fetches one page per call and runs
 * again from onLoadMoreRetry. Card taps check membership first, and comment taps fetch and cache a
 * permission response before opening comments. EventBus handlers patch, replace or remove cards,
 * and visibility changes start or pause video playback.
 */
package com.renrorel.coterie.ui.common

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.ViewParent
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.renrorel.coterie.R
import com.renrorel.coterie.CoterieStore as SingleCoterie
import com.renrorel.coterie.api.request.GetPermissionByNameResponse
import com.renrorel.coterie.api.response.SpaceTopicResponse
import com.renrorel.coterie.common.event.Register
import com.renrorel.coterie.extension.addNoteRemark
import com.renrorel.coterie.extension.busComment
import com.renrorel.coterie.extension.busFavorite
import com.renrorel.coterie.extension.busLabel
import com.renrorel.coterie.extension.busLike
import com.renrorel.coterie.extension.busRead
import com.renrorel.coterie.extension.busRemark
import com.renrorel.coterie.extension.busShare
import com.renrorel.coterie.extension.deleteTopic
import com.renrorel.coterie.extension.detailAudio
import com.renrorel.coterie.extension.detailAudioSpeed
import com.renrorel.coterie.extension.feedAudio
import com.renrorel.coterie.extension.feedAudioSpeed
import com.renrorel.coterie.extension.stringOf as getStringRes
import com.renrorel.coterie.extension.dpToPx
import com.renrorel.coterie.extension.like
import com.renrorel.coterie.extension.replaceTopic
import com.renrorel.coterie.extension.topicMore as showTopicMenu
import com.renrorel.coterie.extension.unLike
import com.renrorel.coterie.extension.updateNoteRemark
import com.renrorel.coterie.extension.updateTopic as updateTopicInPlace
import com.renrorel.coterie.extension.updateTopic as updateTopicWith
import com.renrorel.coterie.model.Empty
import com.renrorel.coterie.model.Permissions
import com.renrorel.coterie.model.Topic
import com.renrorel.coterie.model.event.FinishPunchNoteEvent
import com.renrorel.coterie.model.event.FinishPunchScoreEvent
import com.renrorel.coterie.model.event.PunchScoreType
import com.renrorel.coterie.network.bind
import com.renrorel.coterie.network.handle
import com.renrorel.coterie.network.loading
import com.renrorel.coterie.network.req.CoterieRequests
import com.renrorel.coterie.network.req.TopicReq
import com.renrorel.coterie.ui.base.AppBaseFragment
import com.renrorel.coterie.ui.home.coterie.TopicOperation
import com.renrorel.coterie.ui.home.coterie.TopicOperationEvent
import com.renrorel.coterie.ui.home.coterie.detail.CoterieDetailActivity
import com.renrorel.coterie.ui.home.coterie.feed.topic.TopicsViewModel
import com.renrorel.coterie.ui.home.coterie.label.LabelChangeEvent
import com.renrorel.coterie.ui.home.coterie.punch.DailySubjectActivity
import com.renrorel.coterie.ui.login.UserInfo
import com.renrorel.coterie.ui.media.audio.AudioSpeedEvent
import com.renrorel.coterie.ui.media.audio.AudioStateEvent
import com.renrorel.coterie.utils.IntentKeys
import com.renrorel.coterie.utils.RequestCodes
import com.renrorel.coterie.utils.LogUtils.log as log
import com.renrorel.coterie.utils.promptJoinCoterie as showGuestDialog
import com.renrorel.coterie.utils.show as showToast
import com.renrorel.coterie.utils.scroll.AutoPlayVideoHelper
import com.renrorel.coterie.widget.ItemSpaceDecoration
import com.renrorel.coterie.widget.card.TopicCardHolder
import com.renrorel.coterie.widget.dialog.QuickCommentDialog
import com.renrorel.coterie.widget.dialog.ToTaDialog
import com.shuyu.gsyvideoplayer.GSYVideoManager
import io.reactivex.functions.Consumer
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

class ProfilePunchFragment : AppBaseFragment() {
    /**
     * Coterie identifier from the arguments; it becomes empty when missing, and it keys every
     * store lookup and request made here.
     */
    private var identifier: String = ""
    /**
     * User whose notes are listed; loadTopics does nothing while this or its id is null.
     */
    private var userInfo: UserInfo? = null
    /**
     * Comment permission from the last successful check, reused by later comment taps outside
     * open-area coteries.
     */
    private var permissionResponse: GetPermissionByNameResponse? = null

    private val adapter: com.werb.library.MoreAdapter = com.werb.library.MoreAdapter()
    /**
     * Built lazily, so the helper is created around the adapter only when the first scroll or
     * visibility change needs it.
     */
    private val autoPlayVideoHelper: AutoPlayVideoHelper by lazy {
        AutoPlayVideoHelper(
            adapter
        )
    }

    /**
     * Scoped to this fragment's own ViewModelStore through the given factory.
     */
    private val topicViewModel: TopicsViewModel by lazy {
        ViewModelProvider(
            this.viewModelStore,
            TopicsViewModel.TopicsViewModelFactory()
        ).get(TopicsViewModel::class.java)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Both arguments fall back quietly: a missing identifier becomes an empty string, and a
        // missing or wrongly typed user becomes null.
        identifier = arguments?.getString(IntentKeys.identifierKey) ?: ""
        userInfo = arguments?.getSerializable(IntentKeys.userKey) as? UserInfo
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // Inflated with attachToRoot false because the fragment framework adds the returned view
        // to the container itself.
        return LayoutInflater.from(activity)
            .inflate(R.layout.fragment_profile_topic, container, false)
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)

        log("ProfilePunchFragment", "==========onActivityCreated============")
        // Attaches loadMoreListener and the item spacing decoration to the list before any data
        // arrives.
        requireView().findViewById<RecyclerView>(R.id.recyclerView)
            .addOnScrollListener(loadMoreListener)
        requireView().findViewById<RecyclerView>(R.id.recyclerView)
            .addItemDecoration(ItemSpaceDecoration())

        adapter.e()
        // Registers the feed card layout with TopicCardHolder and topicClickListener, passing a
        // map that holds the identifier under the key identifier.
        adapter.a(
            com.werb.library.link.RegisterItem(
                R.layout.layout_view_coterie_feed,
                TopicCardHolder::class.java,
                topicClickListener,
                mapOf("identifier" to identifier)
            )
        )

        val recyclerView = requireView().findViewById<RecyclerView>(R.id.recyclerView)
        adapter.a(recyclerView)

        adapter.c()
        // The first page is requested only after the adapter is set up, because the success
        // handler adds items to it.
        loadTopics()
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Only a successful return for the publish request code shows the toast; every other
        // result is only passed to super.
        if (resultCode == Activity.RESULT_OK && requestCode == RequestCodes.publishCode) {
            activity?.let { it.showToast(it.getStringRes(R.string.publish_is_now)) }
        }
    }

    override fun setUserVisibleHint(isVisibleToUser: Boolean) {
        super.setUserVisibleHint(isVisibleToUser)
        // Becoming visible schedules autoplay after a 500 ms delay and looks the list up again at
        // that point, since the view may be gone by then; becoming hidden pauses the shared video
        // player at once.
        if (isVisibleToUser) {
            log("AutoPlay", this::class.java.name + "  onResume")
            GlobalScope.launch(Dispatchers.Main) {
                delay(500)// 延迟后自动播放可见视频
                view?.findViewById<RecyclerView>(R.id.recyclerView)
                    ?.let { autoPlayVideoHelper.autoPlay(it) }
            }
        } else {
            log("AutoPlay", this::class.java.name + "  onPause")
            GSYVideoManager.onPause()
        }
    }

    private fun loadTopics() {
        // Returns without a request if the user or its id is missing, which leaves the list
        // unchanged.
        val notNullUserInfo = userInfo ?: return
        val userInfoId = notNullUserInfo.id ?: return
        // Requests the current page of this user's topics of type check_in_note; refreshEnabled is
        // switched off when the request ends, whether it succeeds or fails.
        val disposable = TopicReq.getUserTopics(
                    identifier,
                    userInfoId,
                    this.page,
                    type = "check_in_note"
                )
            .handle()
            .compose(loading())
            .doFinally { refreshEnabled = false }
            .subscribe(Consumer { resp: SpaceTopicResponse ->
                loadMoreEnabled = resp.meta.more
                // The page only advances on a non-empty response, so an empty page is asked for
                // again with the same number. Each topic is marked preview when the current user
                // has no membership (me is null), and its comments are hidden before it is added.
                if (resp.topics.isNotEmpty()) {
                    page += 1
                    for (topic in resp.topics) {
                        if (SingleCoterie.getCoterie(identifier)?.me == null) {
                            topic.preview = true
                        }
                        topic.showComment = false
                    }
                    adapter.b(resp.topics)
                }
                // An empty-state item 450 dp tall is added only when the adapter still holds
                // nothing after this page, for example when the first page has zero topics.
                if (adapter.itemCount == 0) {
                    val item =
                        Empty(
                            R.drawable.icon_empty_topic,
                            activity?.getStringRes(R.string.empty_topic_post),
                            height = activity?.dpToPx(450f)
                        )
                    adapter.b(item)
                }
                // Stops the spinner of the nearest SwipeRefreshLayout up the parent chain, if one
                // exists.
                val refreshLayout = findRefreshLayout(view?.parent)
                refreshLayout?.isRefreshing = false

                // Decorations are invalidated in a post, so spacing is recomputed after the new
                // items are laid out.
                requireView().findViewById<RecyclerView>(R.id.recyclerView).post {
                    view?.findViewById<RecyclerView>(R.id.recyclerView)
                        ?.invalidateItemDecorations()
                }
            },
                Consumer { _: Throwable? ->
                    findRefreshLayout(view?.parent)?.isRefreshing = false
                    // On failure the spinner also stops, and the empty state is added only if
                    // nothing was shown yet, so earlier pages stay visible.
                    if (adapter.itemCount == 0) adapter.b(Empty(R.drawable.icon_empty_topic, activity?.getStringRes(R.string.empty_topic_post), height = activity?.dpToPx(450f)))
                })
        disposable.bind(this)
    }

    // 点赞
    private fun likeTopic(topic: Topic) {
        // Both like helpers only send the target state to the view model; the click listener has
        // already updated the card before calling them.
        topicViewModel.toggleLike(identifier, topic, true)
    }

    // 取消点赞
    private fun unlikeTopic(topic: Topic) {
        topicViewModel.toggleLike(identifier, topic, false)
    }

    private val topicClickListener = object : com.werb.library.action.MoreClickListener() {
        override fun onItemClick(view: View, position: Int) {
            // Every tap except the more-menu button requires membership: a user without it gets
            // the join prompt, and the tap stops here.
            if (view.id != R.id.moreTopic) {
                SingleCoterie.getCoterie(identifier)?.me?:let {
                    context?.let {c-> c.showGuestDialog(identifier)  }
                    return
                }
            }
            // coterie is the space of the stored coterie and may be null; the menu then receives
            // null, and the tip dialog gets an empty target id.
            val coterie = SingleCoterie.getCoterie(identifier)?.space
            when (view.id) {
                R.id.moreTopic -> {
                    val topic = view.tag as Topic
                    activity?.let { activity -> activity.showTopicMenu(topic, coterie) }
                }
                R.id.likeImageLayout -> {
                    val topic = view.tag as Topic
                    // The card is changed first: the payload from unLike or like goes to
                    // notifyItemChanged, and then the request is sent. Nothing happens if the
                    // coterie or membership lookup returns null.
                    coterie?.identifier?.let { SingleCoterie.getCoterie(it)?.me }?.let {
                        if (topic.liked) {
                            adapter.notifyItemChanged(position, topic.unLike(it))
                            unlikeTopic(topic)
                        } else {
                            adapter.notifyItemChanged(position, topic.like(it))
                            likeTopic(topic)
                        }
                    }
                }
                R.id.commentActionLayout -> {
                    // A tag that isn't a Topic becomes null. In an open-area coterie that stops
                    // the permission check; otherwise the permission is fetched, but openComment
                    // then returns without opening anything.
                    val topic = view.tag as? Topic
                    // After one successful permission check the response is kept, and later taps
                    // reuse it without a new request, except in open-area coteries, which check each partition.
                    permissionResponse?.takeIf { SingleCoterie.getCoterie(identifier)?.isOpenArea != true }?.let { openComment(it, topic) } ?: checkCommentPermission(
                        topic
                    )
                }
                // Opens the tip dialog for a Topic tag, using the coterie identifier as the
                // target; it is shown in the child fragment manager under the tag dialog.
                R.id.tipActionLayout -> {
                    (view.tag as? Topic)?.let {
                        val supportFragmentManager = childFragmentManager
                        ToTaDialog.newInstance().apply {
                            targetId = coterie?.identifier ?: ""
                            topic = it
                            show(supportFragmentManager, "dialog")
                        }
                    }
                }
            }
        }
    }

    override fun onScrolled2(recyclerView: RecyclerView, dx: Int, dy: Int) {
        super.onScrolled2(recyclerView, dx, dy)
        // Autoplay is recomputed only on vertical movement, but every scroll, including dy 0,
        // still posts a LabelChangeEvent carrying dy.
        if (recyclerView != null && dy != 0) {
            autoPlayVideoHelper.onScroll(recyclerView)
        }
        EventBus.getDefault().post(LabelChangeEvent(dy))
    }

    override fun onLoadMoreRetry() {
        // Turns refreshEnabled back on before retrying the same page, since loadTopics switches it
        // off again when the request ends.
        refreshEnabled = true
        loadTopics()
    }

    /**
     * 找到父级中，存在的 SwipeRefreshLayout
     */
    private fun findRefreshLayout(view: ViewParent?): SwipeRefreshLayout? {
        // Walks up the parents recursively until one is a SwipeRefreshLayout; reaching a null
        // parent returns null.
        if (view == null) {
            return null
        }
        val refreshLayout = view as? SwipeRefreshLayout
        return refreshLayout ?: findRefreshLayout(view.parent)
    }

    /*
    * 请求接口，检查是否有评论权限
    * */
    private fun checkCommentPermission(topic: Topic?) {
        // Open-area coteries check create_comment for the topic's partition and skip the request
        // when the topic or its partition id is null. All other coteries check it for the whole
        // coterie.
        val req = if (SingleCoterie.getCoterie(identifier)?.isOpenArea == true) {
            val partitionId = topic?.partition_id ?: return
            CoterieRequests.checkPermission(
                identifier,
                partitionId,
                Permissions.create_comment.name
            )
        } else {
            CoterieRequests.checkPermission(
                identifier,
                permission = Permissions.create_comment.name
            )
        }
        // Only a successful response is cached and opens comments; errors are dropped without any
        // message.
        val disposable = req.handle().compose(loading(identifier))
            .subscribe(Consumer { resp: GetPermissionByNameResponse ->
                permissionResponse = resp
                openComment(resp, topic)
            },
                Consumer { _: Throwable? -> })
        disposable.bind(this)
    }

    /*
    * 检测有评论权限是
    *  有评论 打开帖子详情
    *  无评论 打开快速评论
    * */
    private fun openComment(
        resp: GetPermissionByNameResponse?, topic: Topic?
    ) {
        // A topic with zero comments gets the quick comment dialog. Any other count, including a
        // null count, opens the detail screen with showAll set, while a null topic or id opens
        // nothing.
        if (resp == null) return
        if (topic?.comments_count == 0) {
            val supportFragmentManager = childFragmentManager
            QuickCommentDialog.newInstance().apply {
                coterieId = identifier
                this.topic = topic
                show(supportFragmentManager, "dialog")
            }
        } else CoterieDetailActivity.open(
            requireActivity(),
            identifier,
            topic?.id ?: return,
            showAll = true
        )
    }

    override fun onDestroy() {
        // Releases every video in the shared player before the fragment itself is destroyed.
        GSYVideoManager.releaseAllVideos()
        super.onDestroy()
    }

    override fun getRegister(): Register = Register.CD

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun audioStateEvent(event: AudioStateEvent) {
        Log.d("MyEventBus", "${this::class.java.name} AudioStateEvent $event")
        // Audio events go to the detail handlers when the host is CoterieDetailActivity or
        // DailySubjectActivity, and to the feed handlers in any other host; speed events follow
        // the same split.
        if (activity is CoterieDetailActivity || activity is DailySubjectActivity)
            adapter.detailAudio(event) else adapter.feedAudio(event)
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun audioSpeedEvent(event: AudioSpeedEvent) {
        Log.d("MyEventBus", "${this::class.java.name} AudioSpeedEvent $event")
        if (activity is CoterieDetailActivity || activity is DailySubjectActivity)
            adapter.detailAudioSpeed(event) else adapter.feedAudioSpeed(event)
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun noteRemarkEvent(event: FinishPunchScoreEvent) {
        Log.d("MyEventBus", "${this::class.java.name} FinishPunchScoreEvent $event")
        when (event.type) {
            // ADD and UPDATE pass the event's remark and text to add or update the note remark on
            // the matching card.
            PunchScoreType.ADD -> adapter.addNoteRemark(event.remark, event.text)
            PunchScoreType.UPDATE -> adapter.updateNoteRemark(event.remark, event.text)
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun noteEditEvent(event: FinishPunchNoteEvent) {
        Log.d("MyEventBus", "${this::class.java.name} FinishPunchNoteEvent $event")
        // In the detail activity the edited topic goes to the activity; in any other host the
        // matching card in this list is replaced.
        if (activity is CoterieDetailActivity) (activity as CoterieDetailActivity).updateTopic(event.topic)
        else adapter.replaceTopic(event.topic)
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun topicActionEvent(event: TopicOperationEvent) {
        Log.d("MyEventBus", "${this::class.java.name} TopicOperationEvent $event")
        when (event.operation) {
            // Count-style operations pass the matching Topic bus function to updateTopicWith,
            // while notice and highlight changes pass the whole topic to updateTopicInPlace; both
            // aliases name the same imported updateTopic.
            TopicOperation.LIKE, TopicOperation.UN_LIKE -> adapter.updateTopicWith(
                event.topic,
                Topic::busLike
            )
            TopicOperation.SET_NOTICE, TopicOperation.CANCEL_NOTICE -> adapter.updateTopicInPlace(
                event.topic
            )
            TopicOperation.SET_AREA_NOTICE, TopicOperation.CANCEL_AREA_NOTICE -> adapter.updateTopicInPlace(
                event.topic
            )
            TopicOperation.READ -> adapter.updateTopicWith(event.topic, Topic::busRead)
            TopicOperation.ADD_COMMENT,
            TopicOperation.UPDATE_COMMENT,
            TopicOperation.DELETE_COMMENT -> adapter.updateTopicWith(event.topic, Topic::busComment)
            // The delete callback invalidates decorations 500 ms later, looking the list up again
            // at that point, and posts a TopicDeletedEvent.
            TopicOperation.DELETE -> adapter.deleteTopic(event.topic) {
                val recyclerView = view?.findViewById<RecyclerView>(R.id.recyclerView)
                recyclerView?.postDelayed(
                    {
                        view?.findViewById<RecyclerView>(R.id.recyclerView)
                            ?.invalidateItemDecorations()
                    },
                    500
                )
                EventBus.getDefault().post(TopicDeletedEvent())
            }
            TopicOperation.NOTE_HIGHLIGHT -> adapter.updateTopicInPlace(event.topic)
            TopicOperation.NOTE_UN_HIGHLIGHT -> adapter.updateTopicInPlace(event.topic)
            TopicOperation.DELETE_NOTE_REMARK -> adapter.updateTopicWith(
                event.topic,
                Topic::busRemark
            )
            TopicOperation.FAVORITE, TopicOperation.UN_FAVORITE -> adapter.updateTopicWith(
                event.topic,
                Topic::busFavorite
            )
            TopicOperation.UPDATE_LABEL -> adapter.updateTopicWith(
                event.topic,
                Topic::busLabel
            )
            TopicOperation.SHARE -> adapter.updateTopicWith(event.topic, Topic::busShare)
            else -> {}
        }

        // After a like or a new comment on a topic shown as the last item, the list scrolls down
        // 200 px after a 500 ms delay; topics not in the list are ignored.
        if (event.operation == TopicOperation.LIKE || event.operation == TopicOperation.ADD_COMMENT) {
            val topics: List<Topic?> = adapter.a()
                .filterIsInstance(Topic::class.java)
            val firstOrNull = topics.firstOrNull { it?.id == event.topic.id }
            firstOrNull?.let {
                val position = adapter.a(it)
                // Only the last position qualifies; for example, with 10 items the matching card
                // must be at position 9.
                if (position == adapter.itemCount - 1) {
                    val recyclerView = view?.findViewById<RecyclerView>(R.id.recyclerView)
                        ?: return
                    recyclerView.postDelayed(
                        {
                            view?.findViewById<RecyclerView>(R.id.recyclerView)
                                ?.smoothScrollBy(0, 200)
                        },
                        500
                    )
                }
            }
        }
    }

    companion object {
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }
}
