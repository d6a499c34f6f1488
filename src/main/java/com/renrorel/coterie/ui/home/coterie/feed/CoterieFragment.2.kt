package com.renrorel.coterie.ui.home.coterie.feed

import com.renrorel.coterie.extension.screenHeight
import com.renrorel.coterie.extension.dpToPx
import com.renrorel.coterie.extension.drawableOf
import com.renrorel.coterie.extension.stringOf
import android.os.Bundle
import android.os.MessageQueue
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.LinearLayoutManager
import com.google.android.material.appbar.AppBarLayout
import com.renrorel.coterie.MyApp
import com.renrorel.coterie.EventBus2 as ObserverStatus
import com.renrorel.coterie.R
import com.renrorel.coterie.CoterieStore as SingleCoterie
import com.renrorel.coterie.api.response.CoterieDetailResponse
import com.renrorel.coterie.common.event.Register
import com.renrorel.coterie.extension.replaceStatusBarMarginTop
import com.renrorel.coterie.extension.replaceStatusBarPaddingHeight
import com.renrorel.coterie.extension.setGone
import com.renrorel.coterie.model.Coterie
import com.renrorel.coterie.model.Label
import com.renrorel.coterie.model.PhotoPreViewBean
import com.renrorel.coterie.network.applyIoMain
import com.renrorel.coterie.network.applySchedulers
import com.renrorel.coterie.network.on
import com.renrorel.coterie.ui.base.AppBaseFragment
import com.renrorel.coterie.ui.home.coterie.live.LiveListActivity
import com.renrorel.coterie.ui.home.coterie.live.LiveViewHolder
import com.renrorel.coterie.ui.home.coterie.search.CoterieSearchActivity
import com.renrorel.coterie.utils.LogUtils
import com.renrorel.coterie.utils.ToastUtils
import com.renrorel.coterie.widget.DESView
import com.renrorel.coterie.widget.FloatDESView
import com.renrorel.coterie.widget.FlowLayoutManager
import com.renrorel.coterie.widget.ShareTopicDialog
import com.renrorel.coterie.widget.card.ExpirePromptHolder
import com.renrorel.coterie.widget.card.LabelIndicatorViewHolder
import com.renrorel.coterie.widget.card.NoticeBlockedViewHolder
import com.renrorel.coterie.widget.card.NoticePinHolder
import com.renrorel.coterie.widget.card.PunchFeedViewHolder
import com.renrorel.coterie.widget.card.SettingGuideViewHolder
import com.renrorel.coterie.widget.card.UploadProgressHolder
import com.renrorel.coterie.widget.childspace.ChildSpaceViewHolder
import io.reactivex.functions.Consumer
import java.lang.ref.WeakReference
import kotlin.coroutines.CoroutineContext
import kotlinx.android.synthetic.main.activity_coterie.*
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

class CoterieFragment : AppBaseFragment(),
    DESView.SortChangeListener,
    FloatDESView.PosListener,
    ShareTopicDialog.ShareAdapter.ShareClickListener,
    CoroutineScope {

    companion object {
        fun newInstance(): CoterieFragment {
            return CoterieFragment()
        }

        // Runs once, on the first idle of the message queue
        class FragmentIdleHandler(private val weakReference: WeakReference<CoterieFragment>) :
            MessageQueue.IdleHandler {
            override fun queueIdle(): Boolean {
                Log.d("CoterieFragment", "queueIdle")
                // The handler holds the fragment only weakly, so a pending idle callback does not
                // keep it alive; if it has been collected, the refresh is skipped.
                weakReference.get()?.refreshCoterieDetail()
                // Returning false makes the message queue drop this handler after this call.
                return false
            }
        }
    }

    /**
     * Until onViewCreated assigns job, every read builds a new Job, so coroutines launched before
     * then share no parent and cannot be cancelled together.
     */
    override val coroutineContext: CoroutineContext
        get() = Dispatchers.Main + if (::job.isInitialized) job else Job()

    private var pageIndex = 0

    private lateinit var job: Job

    private lateinit var coterie: Coterie

    private lateinit var identifier: String

    private var isStarred: Boolean = false

    private var isSubscribed: Boolean = false

    private lateinit var persistedIndex: ByteArray

    //是否在Fragment内，需要手动置为true; true: 在Fragment内
    private var lazyInit: Boolean = false

    private val adapter: com.werb.library.a_2 = com.werb.library.a_2()
    private val labelAdapter: com.werb.library.a_2 = com.werb.library.a_2()
    private val labels: MutableList<Label> = mutableListOf()

    private val payNoticeCallback = object : com.werb.library.a.a_2() {
    }

    private val liveCallback = object : com.werb.library.a.a_2() {
    }

    private val appBarListener = object : com.werb.library.a.a_2() {
    }

    private val punchFeedCallback = object : com.werb.library.a.a_2() {
    }

    private val labelCallback = object : com.werb.library.a.a_2() {
    }

    private val settingGuideViewListeners = object : com.werb.library.a.a_2() {
    }

    private val appBarListener2 = object : AppBarLayout.OnOffsetChangedListener {
        override fun onOffsetChanged(appBarLayout: AppBarLayout?, verticalOffset: Int) {
        }
    }

    override fun getRegister(): Register {
        return Register.CD
    }

    fun setPageIndex(pageIndex: Int) {
        this.pageIndex = pageIndex
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        LogUtils.log("CoterieFragment", "onCreate")
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        LogUtils.log("CoterieFragment onCreateView")
        return inflater.inflate(R.layout.activity_coterie, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        LogUtils.log("CoterieFragment onViewCreated")
        // Set before any other setup, so everything below runs with lazyInit already true.
        lazyInit = true
        coterie = getNavArgs().coterie
        isStarred = getNavArgs().isStarred
        isSubscribed = getNavArgs().isSubscribed
        // Taken from the nav args before the observers and init calls below, which all read
        // identifier.
        identifier = coterie.identifier
        // A new Job is created each time the view is created; initToolbar launches under it, so
        // this must stay before initToolbar.
        job = Job()
        //浸入标题栏
        requireActivity().replaceStatusBarPaddingHeight(toolbar)
        requireActivity().replaceStatusBarMarginTop(refresh)

        if (getNavArgs().isJoinSuccess) ToastUtils.show(stringOf(R.string.enter_space_succeed))

        applySchedulers(SingleCoterie.observeCoterie(identifier))
            .subscribe(Consumer<CoterieDetailResponse?> { response ->
                coterieDetailResponse = response ?: return@Consumer
                // coterieDetailResponse is already replaced even when space is null; in that case
                // coterie keeps its previous value and none of the UI updates below run.
                coterie = response.space ?: return@Consumer
                LogUtils.log("CoterieFragment SingleCoterie.observeCoterie(identifier)")
                onDetailLoaded(response)
                onRefreshRequested()
                showDetail(response)
                unInterceptView.setGone(false)
            }).on(this)

        ObserverStatus.observe<Boolean>("hasReadRule").subscribe(Consumer<Boolean> {
            // The cached detail is updated only when one exists; hasRule is hidden whenever the
            // status is true.
            SingleCoterie.getCoterie(identifier)?.me?.has_look_rules = it
            hasRule.setGone(!it)
        }).on(this)

        // The empty error handler swallows failures, and under RxJava an error also ends this
        // stream, so later changes stop triggering refreshes.
        SingleCoterie.observeCoterieState(identifier)
            .a(applyIoMain())
            .subscribe(
                {
                    onRefreshRequested()
                },
                {
                }).on(this)

        initToolbar()
        bindHeader()
        initFeed()
        initLabels()
        initViewModels()
        setupRefresh()
        loadContent(false)
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        LogUtils.log("CoterieFragment", "onActivityCreated")
    }

    private fun loadContent(loadJoined: Boolean) {
        requestPunchActivity()
        refreshCoterieFeed(loadJoined)
    }

    private fun initToolbar() {
        if (!LogUtils.shouldHideToolbarBack()) {
            toolbarBack.background =
                drawableOf(
                    MyApp.instance,
                    if (isSubscribed) R.drawable.svg_back_light else R.drawable.svg_drawer_slide
                )

            action_back.setOnClickListener {
                // Subscribed spaces leave the activity; otherwise the drawer is opened through the
                // status bus.
                if (isSubscribed) {
                    requireActivity().finish()
                } else {
                    ObserverStatus.post("OPEN_DRAWER", Any())
                }
            }
        }

        action_search.setOnClickListener {
            // A blocked space only shows a toast; when not starred the tap does nothing.
            if (coterie.blocked) {
                ToastUtils.show(stringOf(R.string.try_after_unblocked))
                return@setOnClickListener
            }

            if (isStarred) {

                CoterieSearchActivity.start(
                    requireActivity(),
                    CoterieSearchActivity.labelType,
                    identifier
                )

            }
        }

        action_live.setOnClickListener { LiveListActivity.start(requireActivity(), identifier) }

        action_living.setOnClickListener { LiveListActivity.start(requireActivity(), identifier) }

        appbar.addOnOffsetChangedListener(appBarListener2)

        // Half the screen height, e.g. 1920 px gives 960 px.
        annoyingBg.layoutParams.height = screenHeight(MyApp.instance) / 2

        icon.setOnClickListener {
            // Preview opens only for starred spaces with an icon URL, showing that single image.
            if (isStarred) {
                coterie.icon?.url?.let { image ->
                    PhotoPreviewActivity.start(
                        requireActivity(),
                        arrayListOf(PhotoPreViewBean(image, "0")),
                        image
                    )
                }
            }
        }

        labelUpLayout.setOnClickListener {
            loadTopics()
        }

        icon_bg.visibility = View.VISIBLE

        // Unconfined replaces the Main dispatcher from coroutineContext, so loadTopics starts at
        // once on the calling thread; the job still lets it be cancelled.
        launch(Dispatchers.Unconfined) {
            loadTopics()
        }
    }

    private fun initFeed() {
        recyclerView.isNestedScrollingEnabled = false
        recyclerView.isFocusableInTouchMode = false
        recyclerView.requestFocus()
        adapter.apply {
            e()
            // Every holder gets the identifier as it is at this point; later changes to identifier
            // are not passed on.
            a(NoticePinHolder::class.java, null,
                mapOf("identifier" to identifier))
            a(ChildSpaceViewHolder::class.java, null,
                mapOf("identifier" to identifier,
                    "clickAble" to true))

            a(LiveViewHolder::class.java,
                liveCallback,
                mapOf("identifier" to identifier,
                    "show_minimize" to true))

            a(com.werb.library.d.e(R.layout.layout_view_notice_blocked,
                NoticeBlockedViewHolder::class.java))
            a(com.werb.library.d.e(R.layout.layout_view_notice_pay,
                ExpirePromptHolder::class.java,
                payNoticeCallback))
            a(SettingGuideViewHolder::class.java, settingGuideViewListeners)
            a(com.werb.library.d.e(R.layout.layout_view_topic_upload,
                UploadProgressHolder::class.java,
                appBarListener))
            a(PunchFeedViewHolder::class.java,
                punchFeedCallback,
                mapOf("identifier" to identifier,
                    "fromAreaFeed" to false))
            // The recyclerView call comes after all holder registrations.
            a(recyclerView)
        }
    }

    private fun initLabels() {
        // This runs before labelAdapter is set up, so the first mode is chosen from whatever
        // layoutManager labelRecycleView already has.
        updateLabelLayout()
        labelAdapter.apply {
            a(com.werb.library.d.e(R.layout.widget_indicator_label,
                LabelIndicatorViewHolder::class.java,
                labelCallback,
                mapOf("identifier" to identifier)))
            a(labelRecycleView)
        }
    }

    private fun updateLabelLayout() {
        // The background is reset to the down arrow on every call; the rotation then shows which
        // mode is active.
        labelUp.background = drawableOf(requireActivity(), R.drawable.svg_arrow_down_black)
        labelRecycleView.apply {
            // Each call toggles the mode. If the current manager is a LinearLayoutManager, labels
            // switch to the flow layout with no padding and the arrow turns 180°. Otherwise they
            // switch to a horizontal strip with a 30 dp right padding and the arrow turns back to
            // 0°. With no manager set, the strip is chosen.
            layoutManager =
                if (layoutManager is LinearLayoutManager) {
                    setPadding(0, 0, 0, 0)
                    labelUp.animate().setDuration(100).rotation(180f).start()
                    FlowLayoutManager().apply {
                        setMaxSize(Float.MAX_VALUE)
                    }
                } else {
                    setPadding(0, 0, dpToPx(30f), 0)
                    labelUp.animate().setDuration(100).rotation(0f).start()
                    LinearLayoutManager(requireActivity(), LinearLayoutManager.HORIZONTAL, false)
                }
        }
    }

}
