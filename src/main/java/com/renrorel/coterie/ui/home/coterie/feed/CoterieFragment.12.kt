package com.renrorel.coterie.ui.home.coterie.feed

import android.app.ActivityManager
import android.content.Context
import android.os.MessageQueue
import android.util.Log
import android.view.View
import android.view.ViewTreeObserver
import android.widget.RelativeLayout
import androidx.lifecycle.ViewModelProviders
import androidx.lifecycle.lifecycleScope
import androidx.navigation.fragment.navArgs
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.appbar.AppBarLayout
import com.renrorel.coterie.CoterieStore
import com.renrorel.coterie.R
import com.renrorel.coterie.api.response.CoterieDetailResponse
import com.renrorel.coterie.extension.addFirstItem
import com.renrorel.coterie.extension.setVisible
import com.renrorel.coterie.model.Label
import com.renrorel.coterie.model.LabelType
import com.renrorel.coterie.model.Notices
import com.renrorel.coterie.model.Role
import com.renrorel.coterie.model.UserRole
import com.renrorel.coterie.network.viewmodel.CoterieViewModel
import com.renrorel.coterie.ui.base.AppBaseFragment
import com.renrorel.coterie.ui.editor.viewmodel.ParseVideoViewModel
import com.renrorel.coterie.ui.editor.viewmodel.TopicEditorRepository
import com.renrorel.coterie.ui.home.coterie.LabelsHolder
import com.renrorel.coterie.ui.home.coterie.TopicOperation
import com.renrorel.coterie.ui.home.coterie.TopicOperationEvent
import com.renrorel.coterie.ui.home.coterie.feed.adapter.TopicPagerAdapter
import com.renrorel.coterie.ui.home.coterie.feed.behaviour.FeedBehaviour
import com.renrorel.coterie.ui.home.coterie.feed.topic.TopicsFragment
import com.renrorel.coterie.ui.home.coterie.feed.topic.TopicsViewModel
import com.renrorel.coterie.ui.home.coterie.feed.viewmodel.CoterieFeedViewModel
import com.renrorel.coterie.ui.home.coterie.live.LiveViewModel
import com.renrorel.coterie.ui.home.coterie.punch.originate.event.PunchSubjectUpdateEvent
import com.renrorel.coterie.ui.im.ImSessionViewModel
import com.renrorel.coterie.ui.service.UploadService
import com.renrorel.coterie.utils.AppBarStateChangeListener
import com.renrorel.coterie.utils.LogUtils
import com.renrorel.coterie.widget.DESView
import com.renrorel.coterie.widget.FloatDESView
import com.renrorel.coterie.widget.ShareTopicDialog
import com.renrorel.coterie.widget.dialog.ListDialog
import com.renrorel.coterie.widget.dialog.PayDialog
import com.renrorel.coterie.widget.loading.AnnoyingRefresh
import com.renrorel.coterie.widget.loading.RefreshCoterieEvent
import com.renrorel.coterie.widget.loading.TopicsArriveTopEvent
import com.renrorel.coterie.widget.loading.showRefreshLoading
import com.renrorel.coterie.widget.state.LoadingRegistry
import com.werb.library.a_2
import java.lang.ref.WeakReference
import kotlin.properties.Delegates
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

/**
 * 圈子Feed Fragment
 */

class CoterieFragment : AppBaseFragment(), DESView.SortChangeListener, FloatDESView.PosListener, CoroutineScope, ShareTopicDialog.ShareClickListener {

    private var shareTopicDialog: ShareTopicDialog? = null
    private var payDialog: PayDialog? = null
    private var pageIndex: Int = 0
    private var behaviour: FeedBehaviour? = null  // viewpager监听器
    private var hasClickedHomeTab = false // 用户点击圈子tab
    private lateinit var job: Job
    private lateinit var topicsViewModel: TopicsViewModel
    private var editorViewModel2: TopicEditorRepository? = null
    private lateinit var identifier: String

    private val chatListViewModel by lazy {
        ViewModelProviders.of(requireActivity()).get(ImSessionViewModel::class.java)
    }

    private val editorViewModel by lazy {
        ViewModelProviders.of(requireActivity()).get(ParseVideoViewModel::class.java)
    }

    private val feedViewModel by lazy {
        ViewModelProviders.of(this).get(CoterieFeedViewModel::class.java)
    }

    private val coterieViewModel by lazy {
        CoterieViewModel(requireActivity())
    }

    private val liveListViewModel by lazy {
        ViewModelProviders.of(this).get(LiveViewModel::class.java)
    }

    private val navArgs: CoterieFragmentArgs by navArgs()

    private var coterieDetail: CoterieDetailResponse? by Delegates.observable<CoterieDetailResponse?>(null) { _, _, _ -> }

    private val listDialog by lazy { ListDialog() }

    private val labels: MutableList<Label> = ArrayList()

    private val adapter = a_2()
    private val labelAdapter = a_2()

    private val layoutListener = LayoutListener()

    private var appBarState: AppBarStateChangeListener.State? = null

    private val appBarListener = AppBarListener()

    // 为 true 时忽略下一次圈子tab点击
    private var initialized = false

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun punchSubjectUpdateEvent(event: PunchSubjectUpdateEvent) {
        Log.d("MyEventBus", "${this@CoterieFragment.javaClass.name} PunchSubjectUpdateEvent $event")
        // Updates for any other subject are ignored.
        if (event.subjectId != identifier) {
            return
        }
        requestPunchActivity()
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun updateNotice(event: TopicOperationEvent) {
        Log.d("MyEventBus", "${this@CoterieFragment.javaClass.name} TopicOperationEvent $event")
        val data: Notices = adapter.a().filterIsInstance<Notices>().firstOrNull()
                ?: Notices(items = arrayListOf())

        if (event.operation == TopicOperation.SET_NOTICE) {
            data.items.add(0, event.topic.format())
        } else if (event.operation == TopicOperation.CANCEL_NOTICE) {
            data.items.removeAll { it.topic?.id == event.topic.id }
        }
        adapter.addFirstItem(data)
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun updateTopLabel(labelsHolder: LabelsHolder) {
        Log.d("MyEventBus", "${this@CoterieFragment.javaClass.name} TopLabelUpdateEvent $labelsHolder")

        CoterieStore.getCoterie(identifier)?.let {
            // In an open area the arrow is hidden and the whole label update is skipped.
            if (it.isOpenArea()) {
                requireView().findViewById<RelativeLayout>(R.id.labelUpLayout).visibility = View.GONE
                return@updateTopLabel
            }
        }

        labelsHolder.labels?.let { newLabels ->
            val curLabel = labels[pageIndex]
            labels.clear()
            labels.addAll(newLabels)

            // Snapshot taken before the admin placeholder is appended, so the search for the
            // previous selection never matches the "-1" entry.
            val copiedLabels = ArrayList<Label>()
            copiedLabels.addAll(this.labels)

            // 管理员和协管员在末尾追加一个无效类型的标签
            if (coterieDetail?.me?.role == UserRole.admin || coterieDetail?.me?.role == UserRole.co_admin) {
                // Only admin and co_admin get this trailing placeholder; other roles see exactly
                // the labels from the event.
                labels.add(Label("-1", "", Role.admin, 0).apply { type_name = LabelType.invalid.name })
            }

            labelAdapter.c()
            labelAdapter.b(labels)

            val labelRecycleView = requireView().findViewById<RecyclerView>(R.id.labelRecycleView)
            // The listener keeps firing on every layout pass until the RecyclerView has a non-zero
            // width. Only then does it remove itself and decide on the arrow.
            labelRecycleView.viewTreeObserver.addOnGlobalLayoutListener(object : ViewTreeObserver.OnGlobalLayoutListener {
                // 在布局完成后执行的回掉函数
                override fun onGlobalLayout() {
                    if (labelRecycleView.width > 0) {
                        labelRecycleView.viewTreeObserver.removeOnGlobalLayoutListener(this)
                        requireView().findViewById<RelativeLayout>(R.id.labelUpLayout).visibility =
                                if (labelRecycleView.canScrollHorizontally(1)) View.VISIBLE else View.GONE
                    }
                }
            })

            var selectedPos = copiedLabels.indexOfFirst { it.id == curLabel.id }
            var needUpdateSort = false
            // If the previously selected label is gone, fall back to the first label and ask for a
            // sort change once pinned labels have been reloaded.
            if (selectedPos < 0) {
                selectedPos = 0
                needUpdateSort = true
            }

            selectLabel(selectedPos)
            toggleLabelVisibility(newLabels)

            //如果是topicsFragment重新load标签
            val adapter = requireView().findViewById<TopicViewPager>(R.id.feedsViewPager).adapter
            // Pinned labels are reloaded in every child TopicsFragment, but only when the current
            // pager page is one.
            if (adapter is TopicPagerAdapter && adapter.currentFragment is TopicsFragment) {
                childFragmentManager.fragments.forEach {
                    if (it is TopicsFragment) {
                        it.loadPinnedLabels()
                    }
                }
            }

            if (needUpdateSort) {
                onSortChanged(true)
            }
        }
    }

    /**
     * Returns false when the pager adapter is not a TopicPagerAdapter or the current page is not a
     * TopicsFragment.
     */
    private fun isTopicAtTop() = (requireView().findViewById<TopicViewPager>(R.id.feedsViewPager).adapter as? TopicPagerAdapter)
            ?.let {
                (it.currentFragment as? TopicsFragment)?.isAtTop
            } ?: false

    private fun isAppBarExpanded() = appBarState == AppBarStateChangeListener.State.EXPANDED


    // 点击圈子tab的事件处理
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun refreshCoterie(event: RefreshCoterieEvent) {
        val annoyingRefresh = requireView().findViewById<AnnoyingRefresh>(R.id.refresh)

        LogUtils.log("点击了首页tab hasAlreadyArriveTop = ${isTopicAtTop()} hasExpand = ${isAppBarExpanded()} refresh.isRefreshing() = ${annoyingRefresh.isRefreshing} hasClickHomeTab = $hasClickedHomeTab ")

        // A true flag swallows exactly one tab click, then resets so the following click is
        // handled.
        if (initialized) {
            initialized = false

            return
        }

        // 在刷新未结束的时候 或者 点击过圈子tab 直接return掉
        if (event.coterieId != identifier || annoyingRefresh.isRefreshing || hasClickedHomeTab) return
        requireView().findViewById<View>(R.id.unInterceptView).setVisible(true)
        // unInterceptView stays visible for 5000 ms. The delay runs in lifecycleScope, so it stops
        // with the lifecycle.
        lifecycleScope.launch {
            delay(5000)
            requireView().findViewById<View>(R.id.unInterceptView).setVisible(false)
        }

        // 滚动到顶部 且 展开后 刷新话题列表
        if (isTopicAtTop() && isAppBarExpanded()) {
            annoyingRefresh.showRefreshLoading(lifecycleScope)
        } else {
            // This flag makes topicsArriveTop expand the app bar once the list reaches the top.
            hasClickedHomeTab = true

            if (isTopicAtTop() && !isAppBarExpanded()) {
                requireView().findViewById<AppBarLayout>(R.id.appbar).setExpanded(true, true)
            } else {
                refreshTopics()
            }
        }

    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun topicsArriveTop(event: TopicsArriveTopEvent) {
        LogUtils.log("topicsArriveTop")
        // The app bar is expanded only when reaching the top followed a tab click.
        if (hasClickedHomeTab) {
            requireView().findViewById<AppBarLayout>(R.id.appbar).setExpanded(true, true)
        }
    }


    private fun selectLabel(index: Int) {
        Log.d("hello", "updateLabel $index labelPos $pageIndex")
        // getOrNull tolerates a pageIndex left out of range after the labels were replaced. The
        // new index must be in range.
        labels.getOrNull(pageIndex)?.clicked = false
        labels[index].clicked = true
        labelAdapter.notifyDataSetChanged()
        pageIndex = index
    }


    override fun onDestroyView() {
        LogUtils.log("CoterieFragment", "CoterieFragment onDestroyView")
        topicsViewModel.likeStatusLiveData.removeObservers(this)
        requireView().findViewById<AnnoyingRefresh>(R.id.refresh).a()
        requireView().findViewById<RecyclerView>(R.id.labelRecycleView).viewTreeObserver.removeOnGlobalLayoutListener(layoutListener)
        requireView().findViewById<AppBarLayout>(R.id.appbar).removeOnOffsetChangedListener(appBarListener)

        behaviour?.let {
            requireView().findViewById<TopicViewPager>(R.id.feedsViewPager).removeOnPageChangeListener(it)
        }

        adapter.c()
        requireView().findViewById<RecyclerView>(R.id.recyclerView).removeAllViews()
        shareTopicDialog?.dismiss()
        payDialog?.dismiss()

        // job is lateinit, so without this check an unassigned job would throw
        // UninitializedPropertyAccessException.
        if (::job.isInitialized) {
            job.cancel()
        }

        // super is called last so the requireView() calls above still find the view.
        super.onDestroyView()
    }

    override fun onPause() {
        super.onPause()
        LoadingRegistry.LoadingState.a("html_loading", 0)
    }

    override fun onDestroy() {
        super.onDestroy()
    }

    private fun isUploadServiceRunning(): Boolean {
        val service = requireActivity().getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
        // Integer.MAX_VALUE as the limit lists every running service the system reports.
        for (serviceInfo in service.getRunningServices(Integer.MAX_VALUE)) {
            if (UploadService::class.java.name == serviceInfo.service.className)
                return true
        }
        return false
    }

    companion object Factory {
        fun create2() : CoterieFragment {
            return CoterieFragment()
        }

       /**
        * The fragment is held weakly so a queued idle handler does not keep a destroyed fragment
        * alive. Returning false removes the handler after one run.
        */
       class FragmentIdleHandler(private val fragmentRef: WeakReference<CoterieFragment>) : MessageQueue.IdleHandler {
            override fun queueIdle(): Boolean {
                Log.d("CoterieFragment", "queueIdle")
                fragmentRef.get()?.refreshCoterieDetail()
                return false
            }
        }
    }

}
