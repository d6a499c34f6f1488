/*
 * Shows a paged list of topics for one space, as either a feed page or a notices page, chosen by
 * the fragment's arguments. onCreate reads the TopicPageType and FeedPageParam; onViewCreated
 * restores or looks up the space, pinned labels and selected label, builds a TopicFeedHelper,
 * binds the activity-scoped view models and wires the RecyclerView. loadFirstPage resets paging
 * and picks a preview request or a request by page type. Each feed response is tagged and appended
 * through loadTopics, then pageIndex advances and loading clears. Main-thread EventBus subscribers
 * keep the loaded items in step with topic, audio and punch events, and every launch runs on a job
 * that lives from onViewCreated to onDestroyView.
 */
package com.renrorel.coterie.ui.home.coterie.feed.topic

import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.ViewModelProviders
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.renrorel.coterie.AreaCache
import com.renrorel.coterie.CoterieStore
import com.renrorel.coterie.R
import com.renrorel.coterie.ViewIds
import com.renrorel.coterie.api.response.SpaceTopicResponse
import com.renrorel.coterie.api.response.isWholeLabel
import com.renrorel.coterie.common.event.Register
import com.renrorel.coterie.extension.addNoteRemark
import com.renrorel.coterie.extension.feedAudioSpeed
import com.renrorel.coterie.extension.loadTopics
import com.renrorel.coterie.extension.replaceTopic
import com.renrorel.coterie.extension.loadNoPermissionTopic
import com.renrorel.coterie.extension.updateNoteRemark
import com.renrorel.coterie.extension.updateTopicUser
import com.renrorel.coterie.extension.stringOf as getStringOf
import com.renrorel.coterie.extension.restartPunch
import com.renrorel.coterie.extension.setVisible
import com.renrorel.coterie.model.Coterie
import com.renrorel.coterie.model.Label
import com.renrorel.coterie.model.event.FinishPunchNoteEvent
import com.renrorel.coterie.model.event.FinishPunchScoreEvent
import com.renrorel.coterie.model.event.PunchScoreType
import com.renrorel.coterie.model.po.FeedPageParam
import com.renrorel.coterie.model.vo.Tab
import com.renrorel.coterie.network.RequestHelper
import com.renrorel.coterie.ui.base.AppBaseActivity
import com.renrorel.coterie.ui.editor.viewmodel.ParseVideoViewModel
import com.renrorel.coterie.ui.home.coterie.TopicOperationEvent
import com.renrorel.coterie.ui.home.coterie.feed.LinearLayoutManagerAccurateOffset
import com.renrorel.coterie.ui.home.coterie.feed.viewmodel.CommentViewModel
import com.renrorel.coterie.ui.home.coterie.label.FeedRefreshEvent
import com.renrorel.coterie.ui.home.coterie.punch.originate.event.RestartPunchEvent
import com.renrorel.coterie.ui.home.coterie.setting.UserInfoHolder
import com.renrorel.coterie.ui.media.audio.AudioSpeedEvent
import com.renrorel.coterie.ui.media.audio.AudioStateEvent
import com.renrorel.coterie.utils.IntentKeys
import com.renrorel.coterie.utils.LogUtils
import com.renrorel.coterie.widget.card.InfoViewHolder
import com.renrorel.coterie.widget.card.TopicCardHolder
import com.renrorel.coterie.widget.loading.TopicsArriveTopEvent
import com.renrorel.coterie.widget.loading.LoadingRegistry
import com.shuyu.gsyvideoplayer.GSYVideoManager
import com.werb.library.MoreAdapter
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.functions.Action
import io.reactivex.functions.Consumer
import java.io.Serializable
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

/**
 * Topic 列表 View 层（Fragment）
 */
class TopicsFragment : LazyLoadFragment(), CoroutineScope {

    /**
     * Created in onViewCreated and cancelled in onDestroyView, so delayed launches from response
     * consumers, event handlers and visibility changes stop with the view.
     */
    private lateinit var job: Job

    /**
     * Evaluated on each access, so it uses the job assigned in onViewCreated once it exists.
     */
    override val coroutineContext: CoroutineContext
        get() = Dispatchers.Main + if (::job.isInitialized) job else Job()

    companion object {
        // Held in the companion, so one pool object exists for every TopicsFragment in the
        // process.
        private val mTopicsRecyclerPool = RecyclerView.RecycledViewPool()

        // Both values go into the arguments as Serializable under IntentKeys keys that onCreate
        // reads back and casts. A fragment built without this factory fails at arguments!! in
        // onCreate.
        fun newInstance(
            topicPageType: TopicPageType,
            feedPageParam: FeedPageParam
        ): TopicsFragment {
            val fragment = TopicsFragment()
            val bundle = Bundle()
            bundle.putSerializable(IntentKeys.topicPageTypeKey, topicPageType)
            bundle.putSerializable(IntentKeys.feedPageParamKey, feedPageParam)
            fragment.arguments = bundle
            return fragment
        }
    }

    /**
     * Assigned in subscribeUI from the activity's ViewModelProvider, so every TopicsFragment in
     * the same activity shares this instance and its pendingLiveData.
     */
    private lateinit var topicsViewModel: TopicsViewModel
    private lateinit var feedViewModel: CommentViewModel
    /**
     * Set in onCreate from the arguments; reading either before then throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var topicPageType: TopicPageType
    private lateinit var feedPageParam: FeedPageParam
    private var coterie: Coterie? = null
    /**
     * Stays null when no coterie or no activity was available in onViewCreated, which is why every
     * call on it goes through ?.
     */
    private var topicAdapter: TopicFeedHelper? = null

    /**
     * A non-empty value sends loadFirstPage down the preview request path instead of
     * requestTopicsByType.
     */
    private var preview: String? = null
    private var partitionId: String? = null
    /**
     * Filled from the area cache when partitionId names a cached area, otherwise from the
     * coterie's own pinned labels.
     */
    private var pinnedLabels: List<Label>? = null
    private var selectedLabel: Label? = null  // 当前选中的标签（由 labelPos 计算）

    /**
     * Nulled in onDetach; after that, every adapter?. call in consumers and event handlers does
     * nothing.
     */
    private var adapter: MoreAdapter? = MoreAdapter()
    /**
     * Kept current by the layout manager's onScrollStateChanged override in onViewCreated.
     */
    private var atTop = true

    /**
     * Indexed by feedPageParam.tabPos in every request and event handler, so tabPos must stay
     * within the default tab list or the lookup throws.
     */
    private val tabs = Tab.defaultTabs()

    fun setAtTop(atTop: Boolean) {
        this.atTop = atTop
    }

    fun isAtTop(): Boolean {
        return atTop
    }

    /**
     * Used as the doFinally step of the FEED request, so it runs after success, error or dispose.
     * The spinner is stopped at once, while likeStatusLiveData is reset to false 200 ms later on
     * the fragment's coroutine job.
     */
    private inner class FinallyAction : Action {
        override fun run() {
            LogUtils.log("TopicFragment", "===doFinally===")
            launch {
                delay(200)
                topicsViewModel.likeStatusLiveData.value = false
            }
            LogUtils.log(
                "subscribeUI",
                "TopicFragment doFinally topicsViewModel post value $topicsViewModel"
            )
            val mSwipeRefreshLayout = view?.findViewById<SwipeRefreshLayout>(ViewIds.refresh)
            mSwipeRefreshLayout?.isRefreshing = false
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        LogUtils.log("TopicsFragment", "onCreate")
        // A fragment without arguments throws here, and values of other types fail the casts with
        // ClassCastException.
        arguments!!.apply {
            topicPageType = getSerializable(IntentKeys.topicPageTypeKey) as TopicPageType
            feedPageParam = getSerializable(IntentKeys.feedPageParamKey) as FeedPageParam
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        LogUtils.log("TopicsFragment", "onCreateView")
        return inflater.inflate(R.layout.fragment_topics, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        LogUtils.log("TopicsFragment", "onViewCreated")
        LogUtils.log("mTopicsRecyclerPool", "====$mTopicsRecyclerPool========")

        // Must come before any launch below, so those coroutines attach to this job and are
        // cancelled in onDestroyView.
        job = Job()

        preview = feedPageParam.preview
        partitionId = feedPageParam.partitionId
        val mSwipeRefreshLayout = view.findViewById<SwipeRefreshLayout>(ViewIds.refresh)
        // Pull-to-refresh is enabled only for NOTICES_TOPIC. FEED pages still have the spinner
        // reset by FinallyAction.
        mSwipeRefreshLayout.isEnabled = topicPageType == TopicPageType.NOTICES_TOPIC

        view.findViewById<SwipeRefreshLayout>(ViewIds.refresh).setColorSchemeResources(R.color.colorAccent)
        // A refresh goes through loadFirstPage, which resets pageIndex to 1 before requesting.
        view.findViewById<SwipeRefreshLayout>(ViewIds.refresh).setOnRefreshListener { loadFirstPage() }

        // Saved state takes precedence; with a bundle present, neither CoterieStore nor AreaCache
        // is consulted.
        if (savedInstanceState != null) {
            coterie = savedInstanceState.getSerializable("save_coterie") as? Coterie
            pinnedLabels = savedInstanceState.getSerializable("save_pinned_labels") as? List<Label>
            selectedLabel = savedInstanceState.getSerializable("save_label") as? Label
        } else {
            coterie = CoterieStore.getCoterie(feedPageParam.identifier)?.space
            // The ?: fallback also applies when partitionId is set but the area, or its
            // pinned_labels, is missing from AreaCache.
            pinnedLabels = partitionId?.let {
                AreaCache.getArea(it)?.pinned_labels
            } ?: CoterieStore.getCoterie(feedPageParam.identifier)?.pinned_labels?.toList()
            selectedLabel = resolveSelectedLabel()
        }
        if (coterie != null && activity != null) {
            // The host activity is cast to AppBaseActivity, so hosting this fragment elsewhere
            // throws ClassCastException here.
            topicAdapter = TopicFeedHelper(coterie!!, activity as AppBaseActivity, adapter!!, selectedLabel, partitionId)
        }

        // Assigns topicsViewModel and feedViewModel. Every request path uses topicsViewModel, so
        // this must run before any load.
        subscribeUI()

        adapter?.apply {
            e()
            a(com.werb.library.link.RegisterItem(R.layout.layout_view_preview_load_more, InfoViewHolder::class.java))
            a(TopicCardHolder::class.java, topicAdapter?.getItemClickHandler(), mapOf("identifier" to feedPageParam.identifier))
            // The lambda hides the placeholder once it is given a positive count, for example 3. A
            // count of 0 leaves it as it is.
            a { count ->
                if (count > 0) {
                    this@TopicsFragment.view?.findViewById<View?>(ViewIds.placeHolderView)?.setVisible(false)
                }
            }

            val recyclerView = view.findViewById<RecyclerView>(ViewIds.topicsRecyclerView)
            // On every scroll-state change, canScrollVertically(-1) being false means the list
            // cannot move further up. atTop is then set and TopicsArriveTopEvent(true) is posted
            // each time this happens; otherwise atTop becomes false.
            recyclerView.layoutManager = object : LinearLayoutManagerAccurateOffset(requireContext()) {
                override fun onScrollStateChanged(state: Int) {
                    super.onScrollStateChanged(state)

                    if (!view.findViewById<RecyclerView>(ViewIds.topicsRecyclerView).canScrollVertically(-1)) {
                        LogUtils.log("view.topicsRecyclerView 滑动到顶部了。。。")
                        setAtTop(true)
                        org.greenrobot.eventbus.EventBus.getDefault().post(TopicsArriveTopEvent(true))
                    } else {
                        setAtTop(false)
                    }
                }
            }

            recyclerView.addOnScrollListener(scrollListener)
            a(recyclerView)

            // The adapter outlives the view until onDetach, so a recreated view can start with
            // items already present and the placeholder is hidden at once.
            if (a().size > 0) {
                view.findViewById<View?>(ViewIds.placeHolderView)?.setVisible(false)
            }
        }
    }

    override fun setUserVisibleHint(isVisibleToUser: Boolean) {
        super.setUserVisibleHint(isVisibleToUser)
        // Waits 800 ms before autoplay. If the view is gone by then, the launch returns without
        // playing; before onViewCreated it also runs on a standalone Job.
        if (isVisibleToUser) {
            launch {
                delay(800)
                topicAdapter?.autoPlayVideo(view?.findViewById<RecyclerView>(ViewIds.topicsRecyclerView) ?: return@launch)
            }
        } else {
            // When the page becomes hidden, the shared "html_loading" state is set to 0.
            LoadingRegistry.LoadingState.setState("html_loading", 0)
        }
    }

    override fun onResume() {
        super.onResume()
        LogUtils.log("TopicFragment", "onResume")
    }

    override fun onPause() {
        super.onPause()
        LogUtils.log("TopicFragment", "onPause")
        // Pauses the shared GSY video player whenever this fragment pauses.
        GSYVideoManager.onPause()
    }

    override fun onDetach() {
        // After this, all adapter?. calls in event handlers and consumers do nothing.
        adapter?.c()
        adapter = null
        super.onDetach()
    }

    override fun onDestroyView() {
        // Guards the case where onViewCreated never ran and job was never assigned.
        if (::job.isInitialized) {
            job.cancel()
        }
        super.onDestroyView()
        LogUtils.log("TopicsFragment", "onDestroyView")
    }

    //<editor-fold desc="View model">

    private fun subscribeUI() {
        // Both view models are scoped to the activity, not the fragment, so sibling
        // TopicsFragments see the same LiveData values; TopicsViewModel needs its own factory.
        topicsViewModel = ViewModelProviders.of(requireActivity(), TopicsViewModel.TopicsViewModelFactory()).get(TopicsViewModel::class.java)
        feedViewModel = ViewModelProviders.of(requireActivity()).get(CommentViewModel::class.java)

        // LiveData keeps its last value, so an observer added for a recreated view receives true
        // again if it was last set to true.
        val pendingLiveData = topicsViewModel.pendingLiveData
        // The observer uses the fragment's view lifecycle as its owner, so it is removed when
        // this fragment's view is destroyed; view?. is still used for safety.
        val hostActivity = activity ?: return
        pendingLiveData.observe(viewLifecycleOwner, Observer {
            it?.apply {
                if (this) {
                    view?.findViewById<RecyclerView>(ViewIds.topicsRecyclerView)?.apply {
                        // Without a LinearLayoutManager the position counts as 0 and nothing
                        // scrolls. A first fully visible item at 5, or NO_POSITION (-1) when no
                        // item is fully visible, triggers scrollToPosition(0).
                        val position = (layoutManager as? LinearLayoutManager)?.findFirstCompletelyVisibleItemPosition() ?: 0
                        if (position != 0) {
                            scrollToPosition(0)
                        }
                    }
                }
            }
        })
        val parseViewModel by lazy {
            ViewModelProvider(requireActivity()).get(ParseVideoViewModel::class.java)
        }
    }
    //</editor-fold>

    /**
     * 更新标签位置与排序方式，并同步当前选中的标签
     */
    fun applyLabelAndSort(labelPos: Int, sortKey: String) {
        // This changes the shared feedPageParam and the helper's label but makes no request, so
        // the caller must reload for the new label and sort to take effect.
        feedPageParam.labelPos = labelPos
        feedPageParam.sortKey = sortKey
        selectedLabel = resolveSelectedLabel()
        topicAdapter?.currentLabel = selectedLabel
    }

    /**
     * 重新读取置顶标签，并更新当前选中的标签
     */
    fun loadPinnedLabels() {
        // Same lookup as in onViewCreated. Unlike applyLabelAndSort, the new selectedLabel is not
        // passed to topicAdapter.
        pinnedLabels = partitionId?.let {
            AreaCache.getArea(it)?.pinned_labels
        } ?: CoterieStore.getCoterie(feedPageParam.identifier)?.pinned_labels?.toList()
        selectedLabel = resolveSelectedLabel()
    }

    /**
     * 根据 labelPos 从 pinnedLabels 中获取当前选中的标签
     */
    private fun resolveSelectedLabel(): Label? {
        val labels = pinnedLabels ?: return null
        if (labels.isEmpty()) return null
        // Only the upper bound is clamped. With 3 labels, labelPos 5 selects labels[0] and
        // labelPos 2 selects labels[2]; labelPos is expected to be non-negative.
        val pos = when {
            feedPageParam.labelPos >= labels.size -> 0
            else -> feedPageParam.labelPos
        }
        return labels[pos]
    }

    private fun loadPreviewTopics(preview: String) {
        // Without view permission, the no-permission item is shown and loading cleared before any
        // request is made.
        if (!checkViewPermission()) {
            return
        }
        // The literal string "null" ends here without a network request.
        if (preview == "null") {
            adapter?.b("")
            return
        }
        // "top10" requests 10 topics per page; every other preview value requests 25.
        val mode = if (preview == "top10") 10 else 25
        // No selected label counts as whole. wholeType also requires the first tab: a whole label
        // on tabPos 1 gives false.
        val whole = selectedLabel?.let { it.isWholeLabel(pinnedLabels) } ?: true
        val wholeType = whole && feedPageParam.tabPos == 0
        // Unlike the FEED request, this call passes no partitionId.
        val data = topicsViewModel.loadSpaceTopics(
            feedPageParam.identifier, pageIndex, labelId,
            limit = mode, sortKey = feedPageParam.sortKey, tabParam = tabs[feedPageParam.tabPos].param
        )
            .compose(RequestHelper.applySchedulers())
            .compose(RequestHelper.loadingTransformer<SpaceTopicResponse>(feedPageParam.identifier))
            .doOnDispose(Action {
                LogUtils.log("requestTopic", "===requestTopic preview Dispose")
                stopLoading(false)
            })
            .doFinally(Action {
                view?.findViewById<SwipeRefreshLayout>(ViewIds.refresh)?.isRefreshing = false
            })
            .subscribe(PreviewLoadConsumer(wholeType, preview), Consumer<Throwable> {
                // Hides the placeholder after the same 100 ms delay the consumers use, and clears
                // loading so a later load can start.
                hidePlaceHolder()
                loading = false
            })
        RequestHelper.bindTo(data, this)
    }

    private fun hidePlaceHolder() {
        launch {
            delay(100)
            view?.findViewById<View?>(ViewIds.placeHolderView)?.setVisible(false)
        }
    }

    /**
     * Marks each topic as preview-whole-typed and passes the page to loadTopics on the fragment's
     * coroutine job after 100 ms; a cancelled job drops the page.
     */
    private inner class PreviewLoadConsumer(
        private val whole: Boolean,
        private val type: String
    ) : Consumer<SpaceTopicResponse> {

        override fun accept(response: SpaceTopicResponse) {
            launch {
                delay(100)
                if (response.topics.isNotEmpty()) {
                    // An unknown coterie counts as allowing tips, so the tip sum is then left as
                    // received.
                    val tipAllowed = CoterieStore.getCoterie(feedPageParam.identifier)?.tip_allowed ?: true
                    for (topic in response.topics) {
                        topic.isWholeLabel = whole
                        topic.preview = true
                        topic.previewType = type
                        // A topic with a partition object gets no icon. Otherwise the author must
                        // appear in the cached area's partition_admin_ids, and a missing area
                        // gives false.
                        topic.showAreaManagerIcon = if (topic.partition != null) false else AreaCache.getArea(topic.partition_id.orEmpty())?.partition_admin_ids?.contains(topic.author?.id) ?: false
                        if (topic.space == null) {
                            topic.space = coterie
                        }
                        // 圈子不允许打赏时，打赏数置为 -1
                        if (!tipAllowed) {
                            topic.sum_tip_outcome = -1
                        }
                    }
                }
                adapter?.apply {
                    // The whole flag here comes from selectedLabel, with a missing label giving
                    // false, while the topics' own flag uses wholeType, where a missing label
                    // gives true.
                    this.loadTopics(pageIndex, response.topics, selectedLabel?.isWholeLabel(pinnedLabels) ?: false)
                }

                // For any preview type other than "all", a join_space_load_more prompt is set on
                // the adapter after the page.
                if (type != "all") {
                    adapter?.b(
                        getStringOf(requireContext(), R.string.join_space_load_more)
                    )
                }

                hasMore = response.meta.more
                pageIndex += 1
                loading = false
            }
        }
    }

    /**
     * Same flow as PreviewLoadConsumer, but it only sets the whole flag and tip sum, leaving
     * preview fields, area icon and space untouched.
     */
    private inner class RefreshConsumer(private val whole: Boolean) : Consumer<SpaceTopicResponse> {

        override fun accept(response: SpaceTopicResponse) {
            launch {
                delay(100)
                if (response.topics.isNotEmpty()) {
                    val tipAllowed = CoterieStore.getCoterie(feedPageParam.identifier)?.tip_allowed ?: true
                    for (topicBean in response.topics) {
                        topicBean.isWholeLabel = whole
                        // 圈子不允许打赏时，打赏数置为 -1
                        if (!tipAllowed) {
                            topicBean.sum_tip_outcome = -1
                        }
                    }
                }
                adapter?.apply {
                    this.loadTopics(pageIndex, response.topics, selectedLabel?.isWholeLabel(pinnedLabels) ?: false)
                }

                hasMore = response.meta.more
                pageIndex += 1
                loading = false
            }
        }
    }

    /**
     * 加载版聚Topic的情况
     * 1.预览版聚Topic请求
     * 2.非预览版聚Topic请求
     */
    override fun loadFirstPage() {
        pageIndex = 1
        loading = true
        // Copied into a local value so the null-or-empty check smart-casts; the mutable property
        // itself could not be smart-cast.
        val preview = preview
        if (preview.isNullOrEmpty()) {
            requestTopicsByType()
        } else {
            loadPreviewTopics(preview)
        }
    }

    /**
     * Both request paths start here. On failure, loading is cleared, since loadFirstPage and
     * onRetry set it to true beforehand.
     */
    private fun checkViewPermission(): Boolean {
        if (!feedPageParam.hasViewPermission) {
            adapter?.let { it.loadNoPermissionTopic() }
            loading = false
            return false
        }
        return true
    }

    private fun requestTopicsByType() {
        if (!checkViewPermission()) {
            return
        }
        // Only FEED and NOTICES_TOPIC make a request. Any other page type returns with loading
        // still as the caller set it.
        when (topicPageType) {
            TopicPageType.FEED -> {
                LogUtils.log("TopicFragment", "===requestTopic===")
                val whole = selectedLabel?.let { it.isWholeLabel(pinnedLabels) } ?: true
                val wholeType =  whole && (feedPageParam.tabPos == 0)
                // The FEED request includes partitionId, and the page's tab param comes from
                // tabs[tabPos].
                val data = topicsViewModel.loadSpaceTopics(
                    feedPageParam.identifier, pageIndex, labelId, partitionId,
                    sortKey = feedPageParam.sortKey,
                    tabParam = tabs[feedPageParam.tabPos].param
                )
                    .compose(RequestHelper.applySchedulers())
                    .compose(RequestHelper.loadingTransformer<SpaceTopicResponse>(feedPageParam.identifier))
                    .doFinally(FinallyAction())
                    .doOnDispose(Action {
                        LogUtils.log("requestTopic", "===requestTopic Dispose")
                        stopLoading(false)
                    })
                    .subscribe(RefreshConsumer(wholeType), Consumer<Throwable> {
                        hidePlaceHolder()
                        loading = false
                    })
                RequestHelper.bindTo(data, this)

            }
            TopicPageType.NOTICES_TOPIC -> {
                // A null or blank partitionId uses the overload without it, so the area filter is
                // sent only when it has content.
                val data = if (partitionId.isNullOrBlank()) {
                    topicsViewModel.loadTopicsPage(pageIndex, feedPageParam.identifier)
                } else {
                    topicsViewModel.loadTopicsPage(pageIndex, feedPageParam.identifier, partitionId)
                }

                data.subscribeOn(io.reactivex.schedulers.Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .compose(RequestHelper.loadingTransformer<SpaceTopicResponse>(feedPageParam.identifier))
                    .doFinally(Action {
                        view?.findViewById<SwipeRefreshLayout>(ViewIds.refresh)?.isRefreshing = false
                    })
                    .subscribe(Consumer<SpaceTopicResponse> { noticesResponse(it) }, Consumer<Throwable> {
                        // Unlike the other paths, the placeholder is hidden at once, not after
                        // hidePlaceHolder's delay.
                        view?.findViewById<View?>(ViewIds.placeHolderView)?.setVisible(false)
                        loading = false
                    })
                    .also { RequestHelper.bindTo(it, this) }
            }
            else -> {
            }
        }
    }

    /**
     * Runs directly on the main thread with no delay and no topic tagging, and always passes false
     * as the whole flag.
     */
    private fun noticesResponse(response: SpaceTopicResponse) {
        adapter?.apply {
            this.loadTopics(pageIndex, response.topics, false)
        }
        pageIndex++
        loading = false
        hasMore = response.meta.more
    }

    val labelId: String?
        get() = (selectedLabel?.id.takeUnless { it.isNullOrEmpty() })

    fun showPlaceHolder() {
        view?.findViewById<View?>(ViewIds.placeHolderView)?.visibility = View.VISIBLE
        adapter?.c()
    }

    /** Empties the list before the page reloads. */
    fun clear() {
        adapter?.removeAllData()
    }

    fun scrollToTop() {
        // Throws if called while the fragment has no view.
        view!!.findViewById<RecyclerView>(ViewIds.topicsRecyclerView).smoothScrollToPosition(0)
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun labelVideoResumeEvent(event: FeedRefreshEvent) {
        launch {
            // Visibility is checked once before the 800 ms wait and not again before autoplay.
            if (!userVisibleHint) {
                return@launch
            }
            delay(800)
            view?.findViewById<RecyclerView>(ViewIds.topicsRecyclerView)?.apply {
                topicAdapter?.autoPlayVideo(this)
            }
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun topicOperationEvent(event: TopicOperationEvent) {
        Log.d("MyEventBus", "${this.javaClass.name} TopicOperationEvent $event $this ${event.operation.name}")
        // A topic of another space changes nothing in this space's pages (a highlight would put it in).
        if (event.identifier != null && event.identifier != feedPageParam.identifier) return
        // The helper is told whether the current tab's pos equals 1.
        topicAdapter?.onTopicOperation(event, tabs[feedPageParam.tabPos].pos == 1)
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun audioStateEvent(event: AudioStateEvent) {
        topicAdapter?.onAudioStateEvent(event)
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun audioSpeedEvent(event: AudioSpeedEvent) {
        adapter?.apply {
            this.feedAudioSpeed(event)
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun topicPublishEvent(event: TopicPublishEvent) {
        // Events for other spaces are ignored, and so are all events while coterie is null.
        if (event.identifier != coterie?.identifier) {
            return
        }
        // Only the first tab reacts to a publication.
        if (feedPageParam.tabPos == 0) {
            // Computed before onTopicUpdate runs, so it reflects the list as it was before the
            // update.
            val listed = adapter?.a()?.any { (it as? com.renrorel.coterie.model.Topic)?.id == event.topic.id } == true
            topicAdapter?.onTopicUpdate(event, topicPageType == TopicPageType.NOTICES_TOPIC)
            // a new topic goes in at the list's top: the list is taken there (subscribeUI's pending observer); an edited one is changed in place
            if (!listed) topicsViewModel.pendingLiveData.value = true
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun spaceMeUpdateEvent(event: UserInfoHolder) {
        adapter?.apply {
            this.updateTopicUser(event.userInfo)
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun finishPunchScoreEvent(event: FinishPunchScoreEvent) {
        Log.d("MyEventBus", "${this.javaClass.name} FinishPunchScoreEvent $event")
        // Only ADD and UPDATE change note remarks; any other score type is ignored.
        when (event.type) {
            PunchScoreType.ADD -> adapter?.apply {
                this.addNoteRemark(event.remark, event.remarkText)
            }
            PunchScoreType.UPDATE -> adapter?.apply {
                this.updateNoteRemark(event.remark, event.remarkText)
            }
            else -> {
            }
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun finishPunchNoteEvent(event: FinishPunchNoteEvent) {
        Log.d("MyEventBus", "${this.javaClass.name} FinishPunchNoteEvent $event")
        adapter?.apply { this.replaceTopic(event.topic) }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun restartPunchEvent(event: RestartPunchEvent) {
        Log.d("MyEventBus", "${this.javaClass.name} RestartPunchEvent $event")
        // Passes the adapter and the event's topic to restartPunch; after onDetach nothing
        // happens.
        adapter?.apply { restartPunch(this, event.topic) }
    }

    override fun getRegister(): Register {
        return Register.CD
    }

    override fun onRetry() {
        // Unlike loadFirstPage, this keeps the current pageIndex and ignores preview, always
        // taking the page-type path.
        loading = true
        requestTopicsByType()
    }

    override fun onScrolled(recyclerView: RecyclerView?, dx: Int, dy: Int) {
        super.onScrolled(recyclerView, dx, dy)
        // Scroll callbacks without vertical movement, such as dx-only scrolls, do not trigger
        // autoplay.
        if (recyclerView == null || dy == 0) return
        topicAdapter?.autoPlayVideo(recyclerView)
    }

    override fun onScrollStateChanged(newState: Int) {
        super.onScrollStateChanged(newState)
        LogUtils.log("doOnScrollStateChanged", "TopicFragment")
        // Forwards each scroll state to the helper, which is skipped when no helper was built.
        topicAdapter?.onScrollStateChanged(newState)
    }

    override fun onSaveInstanceState(outState: Bundle) {
        outState.apply {
            putSerializable("save_coterie", coterie)
            // A pinned label list that is not Serializable is saved as null, leaving pinnedLabels
            // null after restore. The keys must match the ones read in onViewCreated.
            putSerializable("save_pinned_labels", pinnedLabels as? Serializable)
            putSerializable("save_label", selectedLabel)
        }
        super.onSaveInstanceState(outState)
        Log.d("fragment", "TopicsFragment onSaveInstanceState")
    }
}
