/*
 * Shows a coterie's preview screen to a visitor. It has a collapsing header with the space's icon,
 * name, info line and theme colours, a feed list holding notices, the space card, child spaces,
 * punch activity and a live card, and a swipeable pager of topic pages filtered by pinned labels
 * and a sort selector. The detail response comes from the navigation arguments in onCreate, is
 * cached, and drives everything built in onActivityCreated; pull-to-refresh fetches a fresh detail
 * through CoterieViewModel, and reloadPage rebuilds the feed from it. previewMode holds the
 * space's preview value ("all", "top10" or "null") and decides whether labels, sorting, swiping
 * and notices are offered. Join-button states go into a PublishSubject shared by all instances and
 * are forwarded to NewCoteriePreviewActivity, while AppBarOffsetListener turns the app bar offset
 * into fades, avatar motion and swaps between the inline and floating sort bars.
 */
package com.renrorel.coterie.ui.home.coterie.feed

import android.app.Activity
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.drawable.GradientDrawable
import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.ViewTreeObserver
import android.view.animation.AnimationUtils
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.ViewModelProviders
import androidx.lifecycle.lifecycleScope
import androidx.navigation.fragment.navArgs
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.load.DecodeFormat
import com.google.android.material.appbar.AppBarLayout
import com.renrorel.coterie.CoterieStore
import com.renrorel.coterie.MyApp
import com.renrorel.coterie.R
import com.renrorel.coterie.api.response.CoterieDetailResponse
import com.renrorel.coterie.common.event.Register
import com.renrorel.coterie.db.cache.feed.FeedCache
import com.renrorel.coterie.extension.addChildSpace
import com.renrorel.coterie.extension.addLiveCardInfo as addLiveCard
import com.renrorel.coterie.extension.colorOf
import com.renrorel.coterie.extension.daysFromNow
import com.renrorel.coterie.extension.dpToPx as dip
import com.renrorel.coterie.extension.dpToPx as dp
import com.renrorel.coterie.extension.drawableOf
import com.renrorel.coterie.extension.replaceStatusBarMarginTop as marginStatusBar
import com.renrorel.coterie.extension.replaceStatusBarPaddingHeight as paddingStatusBar
import com.renrorel.coterie.extension.placeholder
import com.renrorel.coterie.extension.addFirstItem as replaceNotices
import com.renrorel.coterie.extension.addFirstItem as replaceSpace
import com.renrorel.coterie.extension.replaceIdentifier as replaceTerms
import com.renrorel.coterie.extension.colorOf as resColor
import com.renrorel.coterie.extension.stringOf as resString
import com.renrorel.coterie.extension.screenHeight
import com.renrorel.coterie.extension.addPunchActivity as showPunchActivity
import com.renrorel.coterie.extension.stringOf
import com.renrorel.coterie.extension.setVisible as visible
import com.renrorel.coterie.extension.visible
import com.renrorel.coterie.model.Coterie
import com.renrorel.coterie.model.Division
import com.renrorel.coterie.model.JoinMode
import com.renrorel.coterie.model.KindMode
import com.renrorel.coterie.model.Label
import com.renrorel.coterie.model.LabelType
import com.renrorel.coterie.model.Line
import com.renrorel.coterie.model.Menu
import com.renrorel.coterie.model.Notices
import com.renrorel.coterie.model.Role
import com.renrorel.coterie.model.SpaceActivity
import com.renrorel.coterie.model.UserRole
import com.renrorel.coterie.model.UserStatus
import com.renrorel.coterie.model.po.FeedPageParam
import com.renrorel.coterie.model.vo.ChildSpace
import com.renrorel.coterie.model.vo.Tab
import com.renrorel.coterie.network.bindLifecycle
import com.renrorel.coterie.network.ioMain
import com.renrorel.coterie.network.repository.shareBehavior as reportShare
import com.renrorel.coterie.network.req.PunchReq
import com.renrorel.coterie.network.spaceErrorHandler
import com.renrorel.coterie.proxy.ShareCoterie
import com.renrorel.coterie.proxy.ShareData
import com.renrorel.coterie.proxy.ShareTo
import com.renrorel.coterie.proxy.ShareType
import com.renrorel.coterie.proxy.share.ShareManager
import com.renrorel.coterie.store.LiveMinimizeStore
import com.renrorel.coterie.ui.base.AppBaseFragment
import com.renrorel.coterie.ui.home.config.TipConfigLiveData as HomeConfig
import com.renrorel.coterie.ui.home.config.vo.SortPattern
import com.renrorel.coterie.ui.home.config.vo.TipRankingHelper.defaultSortPatterns
import com.renrorel.coterie.ui.home.coterie.feed.NewCoteriePreviewActivity.Companion.JoinUI
import com.renrorel.coterie.ui.home.coterie.feed.adapter.TopicPagerAdapter
import com.renrorel.coterie.ui.home.coterie.feed.behaviour.FeedBehaviour
import com.renrorel.coterie.ui.home.coterie.feed.topic.TopicsFragment
import com.renrorel.coterie.ui.home.coterie.feed.topic.TopicsViewModel
import com.renrorel.coterie.ui.home.coterie.feed.viewmodel.CoterieViewModel
import com.renrorel.coterie.ui.home.coterie.live.LiveListActivity
import com.renrorel.coterie.ui.home.coterie.live.LiveListViewModel
import com.renrorel.coterie.ui.home.coterie.live.LiveViewHolder
import com.renrorel.coterie.ui.home.coterie.live.data.Public
import com.renrorel.coterie.ui.home.coterie.setting.LabelSetActivity
import com.renrorel.coterie.ui.media.audio.AudioStateEvent
import com.renrorel.coterie.utils.AppBarStateChangeListener
import com.renrorel.coterie.utils.LogUtils.bitmapToBytes
import com.renrorel.coterie.utils.LogUtils.interceptGuest
import com.renrorel.coterie.utils.isSingleApp as isSimpleMode
import com.renrorel.coterie.utils.LogUtils.log as logDebug
import com.renrorel.coterie.utils.openCoterie as openSpace
import com.renrorel.coterie.extension.screenWidth as screenWidth
import com.renrorel.coterie.utils.show as toast
import com.renrorel.coterie.utils.show as toastSuccess
import com.renrorel.coterie.widget.DESView
import com.renrorel.coterie.widget.FloatDESView
import com.renrorel.coterie.widget.FlowLayoutManager
import com.renrorel.coterie.widget.ShareTopicDialog
import com.renrorel.coterie.widget.card.FeedPreviewCard as InfoViewHolder
import com.renrorel.coterie.widget.card.LabelIndicatorViewHolder
import com.renrorel.coterie.widget.card.MenuViewHolder
import com.renrorel.coterie.widget.card.NotPreviewViewHolder
import com.renrorel.coterie.widget.card.NoticePinHolder
import com.renrorel.coterie.widget.card.PreViewNull
import com.renrorel.coterie.widget.card.PreviewLoadMoreViewHolder
import com.renrorel.coterie.widget.card.PunchFeedViewHolder
import com.renrorel.coterie.widget.childspace.ChildSpaceViewHolder
import com.renrorel.coterie.widget.dialog.ListDialog
import com.renrorel.coterie.widget.dialog.PayDialog
import com.renrorel.coterie.widget.glide.GlideLoader as GlideApp
import com.renrorel.coterie.widget.loading.AnnoyingRefresh
import com.renrorel.coterie.widget.loading.TopicsArriveTopEvent
import com.renrorel.coterie.widget.loading.showRefreshLoading as runRefreshCompleteTask
import com.werb.library.MoreAdapter
import com.werb.library.action.MoreClickListener
import com.werb.library.link.RegisterItem
import io.reactivex.subjects.PublishSubject
import io.reactivex.subjects.Subject
import kotlinx.android.synthetic.main.activity_coterie_preview.*
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.cancelChildren
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode
import java.lang.ref.WeakReference
import kotlin.coroutines.CoroutineContext
import androidx.fragment.app.Fragment
import com.renrorel.coterie.widget.dialog.ReportDialogHelper
import com.renrorel.coterie.widget.loading.showRefreshLoading as showAnnoyingLoading


class CoteriePreviewFragment : AppBaseFragment(),
        DESView.SortChangeListener, FloatDESView.PosListener,
        ShareTopicDialog.ShareGroupCompanion.ShareClickListener,
        CoroutineScope {

    companion object {
        /**
         * Lives in the companion, so every instance of this fragment shares one subject.
         * postJoinUi emits JoinUI values into it, and each instance that found a space identifier
         * in onCreate forwards every emission to NewCoteriePreviewActivity.joinUiSubject.
         */
        private val joinSubject: Subject<JoinUI> = PublishSubject.create()
    }

    /**
     * Its children are cancelled in onDestroyView. Coroutines launched through this scope stop with
     * the view, and the scope stays usable for the next view.
     */
    private val job = Job()

    /**
     * The main dispatcher plus the shared job, so a plain launch in this fragment runs on the UI
     * thread and stops when onDestroyView cancels the job's children.
     */
    override val coroutineContext: CoroutineContext
        get() = Dispatchers.Main + job

    /**
     * Scoped to this fragment. Its liveEntry LiveData is observed in observeLiveEntry, and
     * loadLiveEntry is triggered from onActivityCreated and reloadPage.
     */
    private val liveListViewModel by lazy {
        ViewModelProvider(this)[LiveListViewModel::class.java]
    }

    private var logTag = "CoteriePreviewFragment"
    private val args: CoteriePreviewFragmentArgs by navArgs()
    /**
     * Assigned in onCreate only when the detail response carries a space identifier. Listeners,
     * holder parameter maps and network requests all read it afterwards.
     */
    private lateinit var identifier: String
    /**
     * The current space detail. It starts from the navigation arguments and is replaced by
     * onRefresh and spaceRenterEvent; most binding code does nothing when it is null.
     */
    private var detailResponse: CoterieDetailResponse? = null
    private val inviterId: String by lazy {
        args.inviterId
    }
    private var hasLiveEntry = false
    private lateinit var topicViewModel: TopicsViewModel
    /**
     * Built lazily by buildMoreDialog on the first tap of the more button and reused afterwards.
     */
    private var moreDialog: ListDialog? = null
    private var tempText = ""
    /**
     * Compared against the literal strings "all", "top10" and "null". It keeps the initial "null"
     * until bindSpaceInfo copies the space's preview value, so a space without a preview value
     * behaves as not previewable.
     */
    private var previewMode = "null"
    private lateinit var linearLayoutManager: LinearLayoutManager
    private var payDialog: PayDialog? = null
    /**
     * Compressed bytes of the header screenshot taken by dealRecyclerViewTranslate. It stays null
     * until that capture succeeds, and it is passed as the thumbnail for WeChat shares.
     */
    private var shareImage: ByteArray? = null
    private var extraText = ""
    private var hasChildSpace = false
    /**
     * Tab definitions handed to TopicPagerAdapter when the pager is first built.
     */
    private val tabs = Tab.defaultTabs()
    /**
     * Index into labels. setupLabels falls back to the first label when this index is not below
     * labels.size, for example index 4 with three labels.
     */
    private var labelIndex = 0 // pre selected label filter
    private var spaceTitle = ""
    /**
     * Written by AppBarOffsetListener.onStateChanged and read by isAppBarExpanded when deciding
     * how to handle a refresh request.
     */
    private var appBarState = AppBarStateChangeListener.State.EXPANDED
    /**
     * Replaced in onActivityCreated from the home config. initFeedViewPager falls back to
     * defaultSortPatterns while the list is still empty.
     */
    private var sortPatterns: List<SortPattern> = ArrayList()
    /**
     * Holds the pinned labels shown as filter chips, plus a trailing "invalid" entry for admins
     * that opens label settings; isClicked marks the selected one.
     */
    private val labels: MutableList<Label> = ArrayList()
    private val labelAdapter = MoreAdapter()
    /**
     * Drives the outer RecyclerView. Items can be loaded into it in onCreate, before
     * setupRecyclerView attaches it to the view.
     */
    val feedAdapter = MoreAdapter()

    private val coterieViewModel: CoterieViewModel by lazy {
        ViewModelProvider(this)[CoterieViewModel::class.java]
    }

    private var shareDialog: ShareTopicDialog? = null

    // Shows the expand arrow only when the label row can scroll horizontally
    private val globalLayoutListener = object : ViewTreeObserver.OnGlobalLayoutListener {
        override fun onGlobalLayout() {
            // The width stays 0 until the label row is measured, and canScrollHorizontally gives
            // no useful answer before that, so the listener stays registered; a missing view gives
            // -1 and also waits. Once the check runs, the listener removes itself, and setupLabels
            // registers it again after each label reload.
            if ((labelRecycleView?.width ?: -1) > 0) {
                labelRecycleView?.viewTreeObserver?.removeOnGlobalLayoutListener(this)
                labelUpLayout?.visibility =
                        if (labelRecycleView?.canScrollHorizontally(1) == true) View.VISIBLE else View.GONE
            }
        }
    }

    /**
     * Routes clicks in the more dialog by comparing the entry's title text, not its position. The
     * report entry opens a second dialog listing report reasons, and each entry in that dialog
     * only dismisses it.
     */
    private val moreMenuListener = object : MoreClickListener() {
        override fun onItemClick(view: View, position: Int) {
            moreDialog?.dismiss()
            val title = (view.tag as Menu).title
            // Matches the exact text that buildMoreDialog put on the entry, so both places must
            // format report_space with the same spaceTitle.
            if (title == String.format(R.string.report_space.resString(), spaceTitle)) {
                val dialog = ListDialog.newInstance()
                dialog.listAdapter.apply {
                    register(RegisterItem(R.layout.layout_menu_feed, MenuViewHolder::class.java,
                            object : MoreClickListener() {
                                override fun onItemClick(view: View, position: Int) {
                                    dialog.dismiss()
                                }
                            }))
                    loadData(Menu(MyApp.instance.stringOf(R.string.report_1)))
                    loadData(Menu(MyApp.instance.stringOf(R.string.report_2)))
                    loadData(Menu(MyApp.instance.stringOf(R.string.report_3)))
                    loadData(Menu(MyApp.instance.stringOf(R.string.report_4)))
                    loadData(Menu(MyApp.instance.stringOf(R.string.report_5)))
                    loadData(Menu(MyApp.instance.stringOf(R.string.report_6)))
                    // A coloured divider and a thin line separate the report reasons from the
                    // cancel entry at the bottom.
                    loadData(Division(R.color.colorWindowBg.resColor(), MyApp.instance.dip(10f), false))
                    loadData(Line(1, MyApp.instance.dip(3f)))
                    loadData(Menu(MyApp.instance.stringOf(R.string.cancel),
                            MyApp.instance.colorOf(R.color.color_758C94)))
                }
                dialog.show(childFragmentManager, ListDialog::class.java.simpleName)
            } else if (title == R.string.cancel.resString()) {
                moreDialog?.dismiss()
            }
        }
    }

    /**
     * In "all" mode, a click on a label chip selects it and reloads the topic pages; a click on
     * the admin settings chip opens LabelSetActivity. In any other mode, guests are intercepted
     * and everyone else sees a toast.
     */
    private val labelClickListener = object : MoreClickListener() {
        override fun onItemClick(view: View, position: Int) {
            super.onItemClick(view, position)
            if (previewMode == "all") {
                // The settings chip is recognised by being last and having the invalid type name.
                // setupLabels appends it only for admins and co-admins, so for other users every
                // chip takes this branch.
                if (position != labels.size - 1 || labels[position].type_name != LabelType.invalid.name) {
                    // Clears the previously highlighted label before marking the new one, so a
                    // single chip stays selected. The new index is then stored and
                    // onSortChanged(true) reloads the current page with it.
                    labels[labels.indexOfFirst { it.isClicked }].isClicked = false
                    labels[position].isClicked = true
                    labelAdapter.notifyDataSetChanged()
                    updateLabelIndex(position)
                    onSortChanged(true)
                    return
                }
                // Members whose membership has expired cannot manage labels; they get a renew
                // toast instead of the settings screen.
                if (detailResponse?.me?.expired == true) {
                    toast(R.string.try_after_renew_pay.resString())
                    return
                }
                LabelSetActivity.start(activity!!, identifier)
                return
            }
            if (interceptGuest(context as AppCompatActivity)) {
                return
            }
            toast(getString(R.string.enter_space_operation_new))
        }
    }

    /**
     * Attached to NoticePinHolder in setupRecyclerView; a tap on a pinned notice opens the full
     * space.
     */
    private val textChangeCallback = object : MoreClickListener() {
        override fun onItemClick(view: View, position: Int) {
            openSpace(activity!!, identifier)
        }
    }

    /**
     * Attached to LiveViewHolder; a tap on the live card opens the space rather than the live
     * itself.
     */
    private val openSpaceListener = object : MoreClickListener() {
        override fun onItemClick(view: View, position: Int) {
            super.onItemClick(view, position)
            openSpace(requireActivity(), identifier)
        }
    }

    /**
     * Pager page indexes where the floating sort bar took over. It is shared with FeedBehaviour,
     * cleared when the inline bar comes back, and trimmed when the floating tab blank is tapped.
     */
    private val visiblePages = hashSetOf<Int>()
    private var feedBehaviour: FeedBehaviour? = null
    private var viewReady = false
    var tabIndex = 0

    // 是否需要刷新话题页面
    private var refreshPending = false

    /**
     * A single instance is registered on the app bar in setupListeners; its onStateChanged also
     * completes deferred refreshes.
     */
    private val appBarOffsetListener = AppBarOffsetListener()

    private var isFirstLoad = true
    private var isReady = true

    override fun getRegister() = Register.CD

    fun updateLabelIndex(index: Int) {
        labelIndex = index
    }

    /**
     * Reads the detail response and the live-entry flag from the navigation arguments, then caches
     * the response and queues notices before any view exists. It also subscribes the shared join
     * subject, which is what later carries join states to the hosting activity.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        arguments?.apply {
            detailResponse = args.detailResponse
            hasLiveEntry = args.hasLiveEntry
            // A missing response counts as zero partitions, so hasChildSpace is false unless
            // partitions_count is above 0.
            hasChildSpace = (detailResponse?.partitions_count ?: 0) > 0
            logDebug("childspace", " hasChildSpace $hasChildSpace")
        }

        detailResponse?.let {
            // Cached under the space identifier so that other screens can read the detail without
            // another request.
            FeedCache.saveCoterieCache(it.space?.identifier ?: "", it)
            showNotices(it)
        }

        detailResponse?.space?.identifier?.let {
            identifier = it

            // bindLifecycle ties the disposal to this fragment, so the forwarding stops when the
            // fragment goes away. The subscription is skipped when the response has no identifier.
            joinSubject.subscribe(NewCoteriePreviewActivity.joinUiSubject::onNext).bindLifecycle(this)
        }
    }

    override fun onCreateView(
            inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?
    ): View? {
        val root = inflater.inflate(R.layout.activity_coterie_preview, container, false)
        return root
    }

    /**
     * Sets up the view in a fixed order: status bar insets, the topics ViewModel, click and scroll
     * listeners, the punch activity request, header binding (which also builds the pager and posts
     * the join state), the feed and label lists, pull-to-refresh, and the live observer. The live
     * entry is requested only after its observer is registered.
     */
    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        requireActivity().paddingStatusBar(toolbar)
        requireActivity().marginStatusBar(refresh)

        topicViewModel = ViewModelProviders.of(this, TopicsViewModel.TopicsViewModelFactory()).get(TopicsViewModel::class.java)

        setupListeners()

        loadSpaceActivity()

        bindSpaceInfo()

        setupRecyclerView()

        setupLabelRecycler()

        setupRefresh()

        observeLiveEntry()

        detailResponse?.let {
            updateChildSpace(it)
            liveListViewModel.loadLiveEntry(identifier)
        }

        // 非公开时显示不可预览的提示
        detailResponse?.space?.apply {
            // A space whose preview is "null" gets a placeholder card saying it cannot be
            // previewed, instead of feed content.
            if (preview == "null") {
                feedAdapter.loadData(PreViewNull(R.string.space_preview_can_not.resString()))
            }
        }

        launch(Dispatchers.IO) {
            viewReady = true
        }

        // A null config value falls back to defaultSortPatterns; the cast expects the LiveData to
        // hold an ArrayList.
        sortPatterns = HomeConfig.getSortPatterns().value as ArrayList<SortPattern>? ?: defaultSortPatterns()
    }

    /**
     * Rebuilds the feed after a refresh. It empties the adapter and then adds back notices, punch
     * activity, header data, child spaces, the live entry and the placeholder card, in the same
     * order as onActivityCreated, before ending the refresh animation.
     */
    private fun reloadPage() {
        feedAdapter.removeAllData()
        detailResponse?.let {
            showNotices(it)
        }
        loadSpaceActivity()
        bindSpaceInfo()

        detailResponse?.let {
            updateChildSpace(it)
            liveListViewModel.loadLiveEntry(identifier)
        }
        detailResponse?.space?.apply {
            // The filter keeps a single placeholder card in the list even if binding has already
            // added one.
            if (preview == "null" && feedAdapter.list
                            .filterIsInstance<PreViewNull>().isEmpty()
            ) {
                feedAdapter.loadData(PreViewNull(R.string.space_preview_can_not.resString()))
            }
        }
        stopRefresh()
    }

    /**
     * The pull-to-refresh handler. Punch activity is requested right away, while the space detail
     * is fetched through enterCoterie, and its callback stores the new response and rebuilds the
     * page.
     */
    private fun onRefresh() {
        loadSpaceActivity()
        // update space detail
        coterieViewModel.enterCoterie(identifier) {
            detailResponse = it
            reloadPage()
        }
    }

    /**
     * Does nothing unless the refresh header is showing. Otherwise it waits 1400 ms before hiding
     * the header so the loading animation stays visible briefly. The coroutine runs in this
     * fragment's scope and is cancelled if the view is destroyed first.
     */
    private fun stopRefresh() {
        if (refresh.isRefreshing()) {
            launch {
                delay(1400)
                refresh.setRefreshing(false)
            }
        }
    }

    /**
     * Wires the custom refresh header. While pulling, a progress bar shows how far the pull has
     * gone; once refreshing starts, the progress bar is swapped for a looping, rotating animation
     * that is stopped and cleared when the refresh finishes.
     */
    private fun setupRefresh() {
        val rotateAnim = AnimationUtils.loadAnimation(
                requireActivity(),
                R.anim.rotate_anim_loading
        )
        refresh.setRefreshHeight(48f.dp().toFloat())
        refresh.addRefreshStateListener(object : AnnoyingRefresh.RefreshStateListener {
            override fun onPulling(view: View, headHeight: Float, percent: Float) {
                if (percent == 0f) {
                    progressBar.visibility = View.VISIBLE
                }

                // The pull percent becomes progress out of 100, for example 0.35 gives 35. The
                // header height divided by 2.5 is passed to the background, so a 100 px pull
                // passes 40.
                progressBar.progress = (100 * percent).toInt()
                backgroundColor.update((headHeight / 2.5).toInt(), percent)
            }

            override fun onRefreshStart() {
                progressBar.visibility = View.INVISIBLE
                animation_view.visibility = View.VISIBLE
                animation_view.playAnimation()
                animation_view.startAnimation(rotateAnim)
            }

            override fun onRefreshFinish() {
                animation_view.visibility = View.GONE
                animation_view.cancelAnimation()
                animation_view.clearAnimation()
            }
        })

        refresh.setOnRefreshListener(object : AnnoyingRefresh.OnRefreshListener {
            override fun onRefresh() {
                this@CoteriePreviewFragment.onRefresh()
            }
        })
    }

    /**
     * Shows or hides the live button from each emission. A live whose status is 2 or 4 gets the
     * play icon decoded as ARGB_8888 bitmap; any other status, or no live at all, gets the enter
     * icon. The live card is then offered to the feed.
     */
    private fun observeLiveEntry() {
        liveListViewModel.liveEntry.observe(viewLifecycleOwner, Observer {
            rlActionLive.visible(it.showEntry)
            it.live?.apply {
                if (status != 2 && status != 4) {
                    GlideApp.with(requireActivity())
                            .load(R.drawable.svg_live_enter)
                            .into(action_live)
                } else {
                    GlideApp.with(requireActivity())
                            .asBitmap().diskCacheStrategy(
                                    com.bumptech.glide.load.engine.DiskCacheStrategy.RESOURCE
                            )
                            .load(R.drawable.icon_live_play)
                            .apply(
                                    com.bumptech.glide.request.RequestOptions()
                                            .format(DecodeFormat.PREFER_ARGB_8888).dontTransform()
                            ).into(
                                    action_live
                            )
                }
            } ?: GlideApp.with(requireActivity())
                    .load(R.drawable.svg_live_enter)
                    .into(action_live)

            showLiveCard(it.live)
        })
    }

    /**
     * Adds the live card to the feed unless the user has minimised that live. Lives with status 2
     * or 4 are added even when minimised; a null card adds nothing.
     */
    private fun showLiveCard(liveCard: Public?) {
        Log.d("liveCardInfo", " hasLiveCard ${liveCard != null}")
        if (liveCard != null) {
            if (!LiveMinimizeStore.isMinimized(liveCard.liveId) ||
                    liveCard.status == 2 ||
                    liveCard.status == 4) {
                feedAdapter.addLiveCard(liveCard)
            }
        }
    }

    /**
     * Detaches the pager and layout listeners, dismisses open dialogs and cancels coroutines
     * before super runs. The dialogs are dismissed only if they are still added or showing, and
     * the pay dialog uses dismissAllowingStateLoss so it can close after state is saved.
     */
    override fun onDestroyView() {
        feedBehaviour?.let {
            feedsViewPager.removeOnPageChangeListener(it)
        }
        labelRecycleView.viewTreeObserver.removeOnGlobalLayoutListener(
                globalLayoutListener
        )
        payDialog?.apply {
            if (isAdded) {
                payDialog?.dismissAllowingStateLoss()
            }
        }
        shareDialog?.apply {
            if (isShowing) {
                shareDialog?.dismiss()
            }
        }
        job.cancelChildren()
        super.onDestroyView()
    }

    /**
     * Recomputes hasChildSpace from the given response and adds the child-space card only when
     * partitions_count is above 0; zero leaves the feed unchanged.
     */
    private fun updateChildSpace(response: CoterieDetailResponse) {
        hasChildSpace = response.partitions_count > 0
        Log.d("childspace", " hasChildSpace $hasChildSpace")
        if (hasChildSpace) {
            feedAdapter.addChildSpace(ChildSpace(response.partitions_count, response.partitions))
        }
    }

    /**
     * Attaches the click listeners for the header buttons and the app bar offset listener, and
     * sizes the two background layers to half the screen height.
     */
    private fun setupListeners() {
        rlActionLive.setOnClickListener {
            // "all" and "top10" open the live list, "null" opens the space itself, and any other
            // preview value does nothing.
            when (previewMode) {
                "all", "top10" -> {
                    LiveListActivity.start(requireActivity(), identifier)
                }
                "null" -> {
                    openSpace(requireActivity(), identifier)
                }
            }
        }

        action_back.setOnClickListener {
            requireActivity().finish()
        }

        action_back.visible(!isSimpleMode())

        action_share.visibility = View.VISIBLE
        action_share.setOnClickListener {
            // The default share targets minus the invite and VIP-gift channels, which this preview
            // does not offer.
            val channels = ShareManager().getDefaultShareTargets()
            channels.remove(ShareTo.INVITE_FREE.name)
            channels.remove(ShareTo.GIVE_VIP.name)

            shareDialog = ShareTopicDialog(requireContext(), channels, true)
            shareDialog?.show()
            shareDialog?.setOnShareClickListener(this@CoteriePreviewFragment)
        }

        action_more.setOnClickListener {
            // The more button does nothing until the space has a theme colour. The dialog is built
            // on the first tap and then reused.
            detailResponse?.space?.theme_color ?: return@setOnClickListener
            if (moreDialog == null)
                buildMoreDialog()
            moreDialog?.show(childFragmentManager, "preViewDialog")
        }

        // app bar scroll listener.
        appbar.addOnOffsetChangedListener(appBarOffsetListener)

        // Both background layers take half the screen height, for example 1000 px on a 2000 px
        // screen; AppBarOffsetListener later moves them with the app bar.
        background.layoutParams.height = activity!!.screenHeight() / 2
        backgroundColor.layoutParams.height = activity!!.screenHeight() / 2

        labelUpLayout.setOnClickListener {
            updateLabelLayout()
        }
    }

    /**
     * Returns without adding anything when the preview is "null". Otherwise it formats each notice
     * topic and adds them, with the total notice count, as one Notices item in the feed.
     */
    private fun showNotices(response: CoterieDetailResponse) {
        if (response.space?.preview == "null") return
        response.notice_topics?.let {
            feedAdapter.replaceNotices(Notices(it.map { topic -> topic.format() }.toMutableList(), true, response.notice_topics_count))
        }
    }

    /**
     * Fills the header from the current detail and then builds the topic pager for the preview
     * mode. It runs on first setup, after a refresh and after a re-enter event, so each step
     * replaces rather than appends.
     */
    private fun bindSpaceInfo() {
        detailResponse?.space?.let { space ->
            spaceTitle = space.name.orEmpty()

            // The same icon URL is loaded twice: once into the large header icon with a
            // placeholder thumbnail, and once into the toolbar avatar. The two loads pass
            // different numbers to the transform.
            GlideApp.with(this).load(space.icon?.url).thumbnail(activity!!.placeholder()).transform(
                    com.werb.a.b(
                            3.0F,
                            R.color.colorCardBgLevel1.resColor()
                    )
            ).into(icon)
            GlideApp.with(this).load(space.icon?.url).transform(
                    com.werb.a.b(
                            1.5F,
                            R.color.colorCardBgLevel1.resColor()
                    )
            ).into(action_avatar)

            spaceName.text = space.name
            val drawable = resources.getDrawable(R.drawable.bill_feed)
            // The bill icon's bounds are shrunk by 5 dp in each direction from its intrinsic size
            // before it is attached.
            drawable.setBounds(
                    0, 0,
                    drawable.minimumWidth - 5f.dp(),
                    drawable.minimumHeight - 5f.dp()
            )
            // Only paid spaces show the bill icon to the right of the name; other spaces have
            // their compound drawables cleared so a rebind removes the icon.
            if (space.kind == KindMode.pay.name) {
                spaceName.setCompoundDrawables(null, null, drawable, null)
            } else {
                spaceName.setCompoundDrawables(null, null, null, null)
            }
            val userName = space.admin?.nickname
            val days = space.created_ts.daysFromNow()

            //小组信息最多两行，超出时省略
            spaceInfo.maxLines = 2
            // The second argument is the number of digits in the day count plus 5, for example 8
            // for a space created 123 days ago.
            spaceInfo.setEllipsis("…", days.toString().length + 5)
            spaceInfo.text = String.format(
                    getString(R.string.space_preview_info).replaceTerms(identifier),
                    space.users_count, userName, days
            )
            spaceInfo.visible(!isSimpleMode())

            val themeColor = space.theme_color
            // With a background image URL, the image is loaded and the theme gradient serves as
            // its placeholder. Returning the URL from let means the elvis branch, which paints
            // only the theme gradient, runs just when there is no image URL.
            space.bg_image?.url?.let {
                val request = GlideApp.with(this).load(it)
                if (themeColor != null) {
                    request.placeholder(themeDrawable(themeColor.covert()))
                }
                request.into(background)
                it
            } ?: space.theme_color?.also {
                background.background = themeDrawable(it.covert())
            }

            // The theme colour tints the join button as a left-to-right gradient and becomes the
            // toolbar and fade-layer background. The fade layer starts fully transparent, and
            // AppBarOffsetListener raises its alpha as the header collapses.
            space.theme_color?.let {
                // 加入小组按钮背景色
                val gradientDrawable = joinSpace.background as GradientDrawable
                gradientDrawable.setColors(it.covert())
                gradientDrawable.orientation = GradientDrawable.Orientation.LEFT_RIGHT
                val themeBackground = themeDrawable(it.covert())
                toolbarBg.background = themeBackground
                backgroundColor.alpha = 0f
                backgroundColor.background = themeBackground
            }
            // In simple mode the space card is kept out of the feed.
            if (!isSimpleMode()) {
                feedAdapter.replaceSpace(space)
            }
            // Called with needPay false, so for non-paid spaces the join state is chosen from the
            // join mode.
            detailResponse?.let { postJoinUi(it, false) }
        }

        //加载首屏，“最新”内容或者前10条
        detailResponse?.space?.preview?.let { preview ->
            previewMode = preview
            // Both preview values build the pager. "null" also hides the inline sort bar, and
            // initFeedViewPager then hides the labels and locks swiping for that mode.
            when (preview) {
                "all", "top10" -> {
                    if (detailResponse != null) {
                        initFeedViewPager(detailResponse!!, false)
                    }
                }
                "null" -> {
                    if (detailResponse != null) {
                        initFeedViewPager(detailResponse!!, false)
                    }
                    desView.visibility = View.GONE
                }
            }
        }

        // 启动后截一次图
        if (shareImage == null) {
            // The screenshot is taken only once; after shareImage is set, later rebinds skip it.
            dealRecyclerViewTranslate()
        }
    }

    /**
     * Captures the top of the window for share thumbnails. After a 200 ms delay it draws the decor
     * view into a bitmap whose width is the screen width and whose height is four fifths of that
     * (1080 px wide gives 1080 × 864), shifted up by 24 dp. If the list is not measured yet, it
     * calls itself again, so it keeps retrying every 200 ms within lifecycleScope until both sizes
     * are positive.
     */
    private fun dealRecyclerViewTranslate() {
        lifecycleScope.launch {
            delay(200)

            if (recyclerView.width > 0 && recyclerView.height > 0) {
                val rootView = activity!!.window.decorView
                val paddingY = MyApp.instance.dip(24f)
                val backBitmap = Bitmap.createBitmap(
                        screenWidth(activity!!),
                        screenWidth(activity!!) * 4 / 5,
                        Bitmap.Config.ARGB_4444
                )
                val canvas = Canvas(backBitmap)
                canvas.translate(0f, -paddingY.toFloat())
                rootView?.draw(canvas)
                canvas.translate(0f, paddingY.toFloat())
                shareImage = bitmapToBytes(backBitmap, 125, true)
                return@launch
            }
            // The list has not been laid out yet, try again later
            dealRecyclerViewTranslate()
        }
    }

    /**
     * Picks the join-button state and emits it on the shared subject. Paid spaces are decided by
     * the user's status, and for the not_joined status also by the join mode; a paid space with a
     * null status emits nothing. Other spaces are decided by join mode only when needPay is false.
     * For example, a paid space with a not_joined user and free join mode emits PaidJoinReady.
     */
    private fun postJoinUi(response: CoterieDetailResponse, needPay: Boolean) {
        val space = response.space ?: return
        val kind = response.space?.kind ?: return
        if (kind == KindMode.pay.name) {
            when (response.user_status ?: return) {
                UserStatus.joined -> {
                    joinSubject.onNext(JoinUI.PaidJoin)
                }
                UserStatus.exited_and_no_expired -> {
                    joinSubject.onNext(JoinUI.DirectJoined)
                }
                UserStatus.joined_and_has_expired,
                UserStatus.exited_and_has_expired -> {
                    joinSubject.onNext(JoinUI.PaidJoinAlt)
                }
                UserStatus.not_joined -> {
                    when (space.new_join_mode) {
                        JoinMode.free.name -> joinSubject.onNext(JoinUI.PaidJoinReady)
                        JoinMode.permission.name -> joinSubject.onNext(JoinUI.PaidJoinPending)
                        JoinMode.question.name -> joinSubject.onNext(JoinUI.PaidJoinDone)
                        JoinMode.nobody.name -> joinSubject.onNext(JoinUI.NotAllowJoin)
                        else -> joinSubject.onNext(JoinUI.CodeJoin)
                    }
                }
                UserStatus.paid_and_not_joined -> {
                    joinSubject.onNext(JoinUI.ApplySubmitted)
                }
                else -> {
                }
            }
        } else if (!needPay) {
            // 收费的逻辑结束，下面的是非付费小组的逻辑
            when (space.new_join_mode) {
                JoinMode.free.name -> {
                    joinSubject.onNext(JoinUI.DirectJoinedAlt)
                }
                JoinMode.permission.name -> {
                    joinSubject.onNext(JoinUI.ApplyToJoin)
                }
                JoinMode.question.name -> {
                    joinSubject.onNext(JoinUI.ApplyToJoinAlt)
                }
                JoinMode.nobody.name -> {
                    joinSubject.onNext(JoinUI.NotAllowJoinAlt)
                }
                else -> {
                    joinSubject.onNext(JoinUI.CodeJoin)
                }
            }
        }
    }

    /**
     * Registers moreMenuListener for the menu rows and loads a report entry titled with
     * spaceTitle, followed by a cancel entry in a muted colour. moreMenuListener matches these
     * titles by text.
     */
    private fun buildMoreDialog() {
        val dialog = ListDialog.newInstance()
        dialog.listAdapter.register(RegisterItem(R.layout.layout_menu_feed, MenuViewHolder::class.java, moreMenuListener))
        val adapter = dialog.listAdapter
        adapter.loadData(Menu(String.format(R.string.report_space.resString(), spaceTitle)))
        dialog.bindAdapter(adapter)
        adapter.loadData(Menu(R.string.cancel.resString(), R.color.color_758C94.resColor()))
        moreDialog = dialog
    }

    /**
     * Prepares the outer feed list. Scroll events go to loadMoreListener and to
     * dispatchOuterScroll, and each card holder is registered with a parameter map carrying the
     * space identifier. The layout is expected to provide a LinearLayoutManager, because the cast
     * below requires one.
     */
    private fun setupRecyclerView() {
        recyclerView.addOnScrollListener(loadMoreListener)
        linearLayoutManager = recyclerView.layoutManager as LinearLayoutManager
        recyclerView.addOnScrollListener(object : RecyclerView.OnScrollListener() {
            override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                super.onScrolled(recyclerView, dx, dy)
                dispatchOuterScroll(dx, dy)
            }
        })
        feedAdapter.a(InfoViewHolder::class.java, null, mapOf(
                "identifier" to identifier,
                "clickAble" to false
        ))

        feedAdapter.a(
                ChildSpaceViewHolder::class.java, null, mapOf(
                "identifier" to identifier,
                "clickAble" to false
        ))

        feedAdapter.a(PunchFeedViewHolder::class.java, null, mapOf(
                "identifier" to identifier
        ))

        // The load-more and not-previewable holders need no parameters and are registered directly
        // by layout.
        feedAdapter.register(RegisterItem(R.layout.layout_view_preview_load_more, PreviewLoadMoreViewHolder::class.java))
        feedAdapter.register(RegisterItem(R.layout.layout_view_preview_null, NotPreviewViewHolder::class.java))
        feedAdapter.a(NoticePinHolder::class.java, textChangeCallback, mapOf(
                "identifier" to identifier,
                "fromAreaFeed" to false
        ))

        feedAdapter.a(LiveViewHolder::class.java, openSpaceListener,
                mapOf(
                        "identifier" to identifier,
                        "show_minimize" to true
                ))
        feedAdapter.attachTo(recyclerView)
    }

    /**
     * Flips the label list's layout manager once, then registers the chip holder with
     * labelClickListener and attaches the adapter. A list inflated without a manager ends up as a
     * horizontal row.
     */
    private fun setupLabelRecycler() {
        updateLabelLayout()
        labelAdapter.register(RegisterItem(R.layout.widget_indicator_label, LabelIndicatorViewHolder::class.java, labelClickListener,
                mapOf(
                        "identifier" to identifier
                )))
        labelAdapter.attachTo(labelRecycleView)
    }

    // Switches the label list between a single scrolling row and an expanded flow layout
    private fun updateLabelLayout() {
        labelUp.background = requireContext().drawableOf(R.drawable.svg_arrow_down_black)
        val labelList = labelRecycleView
        val manager: RecyclerView.LayoutManager
        // A horizontal row becomes a flow layout with no line limit, no padding and the arrow
        // turned 180°. Anything else becomes a horizontal row with 30 dp of right padding and the
        // arrow back at 0°.
        if (labelList.layoutManager is LinearLayoutManager) {
            labelList.setPadding(0, 0, 0, 0)
            labelUp.animate().setDuration(100L).rotation(180f).start()
            val flowLayoutManager = FlowLayoutManager()
            flowLayoutManager.setMaxLines(Float.MAX_VALUE)
            manager = flowLayoutManager
        } else {
            labelList.setPadding(0, 0, 30f.dp(), 0)
            labelUp.animate().setDuration(100L).rotation(0f).start()
            manager = LinearLayoutManager(requireContext(), LinearLayoutManager.HORIZONTAL, false)
        }
        labelList.layoutManager = manager
    }

    // Forwards the outer list's scroll to the visible punch cards
    private fun dispatchOuterScroll(dx: Int, dy: Int) {
        // When no item is visible, both positions are -1, the loop covers only -1,
        // findViewByPosition returns null, and nothing is forwarded.
        val first = linearLayoutManager.findFirstVisibleItemPosition()
        val last = linearLayoutManager.findLastVisibleItemPosition()
        Log.i("OuterScrollHandler", "outer recyclerView onOuterScrolled $dx---$dy---$first---$last")
        for (position in first..last) {
            val view = linearLayoutManager.findViewByPosition(position) ?: continue
            val holder = recyclerView?.getChildViewHolder(view)
            Log.i("OuterScrollHandler",
                    "outer recyclerView onOuterScrolled $position---${holder?.javaClass?.simpleName}")
            if (holder is PunchFeedViewHolder) {
                holder.onOuterScrolled(recyclerView, dx, dy)
            }
        }
    }

    /**
     * Builds or updates the topic pager for a response. The current page is scrolled to the top,
     * the label list is chosen, FeedBehaviour is replaced, and the adapter is created on the first
     * call only; later calls just refresh the current page when needRefresh is set. A response
     * without a space identifier changes nothing.
     */
    private fun initFeedViewPager(response: CoterieDetailResponse, needRefresh: Boolean) {
        val spaceIdentifier = response.space?.identifier ?: return
        refreshTopicsPages()
        // In "null" mode the label row is hidden and a single empty label stands in, so the pager
        // has one filter and the multi-label bar is hidden.
        val list: List<Label> = if (previewMode == "null") {
            labelLayout.visibility = View.GONE
            mutableListOf(Label("", "", Role.anyone, 0))
        } else {
            response.pinned_labels
        }
        updateLabelVisibility(list)
        // The old behaviour is removed before the new one is added, so repeated calls keep one
        // FeedBehaviour listener on the pager.
        feedBehaviour?.let {
            feedsViewPager.removeOnPageChangeListener(it)
        }
        feedBehaviour = FeedBehaviour(visiblePages, appbar, floatDesView)
        feedBehaviour?.let {
            feedsViewPager.addOnPageChangeListener(it)
        }
        feedsViewPager.adapter?.apply {
            if (this is TopicPagerAdapter && needRefresh) {
                val fragment = currentFragment
                if (fragment is TopicsFragment) {
                    fragment.refresh()
                }
            }
        } ?: run {
            val sortPattern = response.space?.sort_pattern
            if (sortPatterns.isNullOrEmpty()) {
                sortPatterns = defaultSortPatterns()
            }
            // The space's sort_pattern picks the starting sort. For example, with three patterns
            // and a sort_pattern equal to the third key, the index is 2; an unknown key gives -1,
            // which the check below turns into 0, and a missing key starts at 0.
            var index = if (!sortPattern.isNullOrEmpty()) {
                sortPatterns.indexOfFirst { it.pattern_key == sortPattern }
            } else {
                0
            }
            if (index < 0 || index > sortPatterns.size) {
                index = 0
            }
            // The chosen key, the preview mode and the inline bar's current tab go into
            // FeedPageParam, and both sort bars are set up with the same labels and starting index
            // so they can be swapped later.
            val patternKey = sortPatterns[index].pattern_key
            feedsViewPager.adapter = TopicPagerAdapter(
                    childFragmentManager,
                    tabs,
                    FeedPageParam(spaceIdentifier, previewMode, tabPos = desView.tabPos, sortPattern = patternKey)
            )
            floatDesView.setup(feedsViewPager, list, false, this, index, sortPatterns)
            desView.setup(feedsViewPager, list, false, this, index, sortPatterns)
        }
        // Swiping between pages is allowed only in "all" and "top10"; labels and their chips are
        // set up only outside "null".
        feedsViewPager.offscreenPageLimit = list.size
        feedsViewPager.setCanScroll(previewMode == "all" || previewMode == "top10")
        if (previewMode != "null") {
            setupLabels(response)
        }
        // Tapping empty space in the floating tab bar resets the behaviour, scrolls the current
        // topics page to the top and drops that page from visiblePages.
        floatDesView.setOnTabBlankClickListener {
            feedBehaviour?.reset()
            val adapter = feedsViewPager.adapter
            if (adapter is TopicPagerAdapter) {
                val fragment = adapter.currentFragment
                if (fragment is TopicsFragment) {
                    fragment.scrollToTop()
                }
                visiblePages.remove(feedsViewPager.currentItem)
            }
        }
    }

    /**
     * With fewer than two labels there is nothing to choose between, so the label bar and its
     * divider are hidden; an empty list hides them too.
     */
    private fun updateLabelVisibility(list: List<Label>) {
        if (list.size < 2) {
            multiFlowLayout.visibility = View.GONE
            tabLabelDivider.visibility = View.GONE
        } else {
            multiFlowLayout.visibility = View.VISIBLE
            tabLabelDivider.visibility = View.VISIBLE
        }
    }

    /**
     * Reloads the label chips from the pinned labels; an empty list leaves the previous chips in
     * place. Admins and co-admins get an extra settings chip at the end. A selection is marked
     * only when more than one chip exists, for example three pinned labels plus the admin chip
     * with labelIndex 5 marks chip 0.
     */
    private fun setupLabels(response: CoterieDetailResponse) {
        updateLabelVisibility(response.pinned_labels)
        if (response.pinned_labels.isNotEmpty()) {
            labels.clear()
            labels.addAll(response.pinned_labels)
            if ((response.me?.role ?: false) == UserRole.admin ||
                    (response.me?.role ?: false) == UserRole.co_admin) {
                labels.add(Label("-1", "", Role.admin, 0).apply {
                    type_name = LabelType.invalid.name
                })
            }
            if (labels.size > 1) {
                labels[if (labelIndex < labels.size) labelIndex else 0].isClicked = true
            }
            labelAdapter.removeAllData()
            labelAdapter.loadData(labels)
            // The layout listener decides after the next layout whether the chips overflow and the
            // expand arrow is needed.
            labelRecycleView.viewTreeObserver.addOnGlobalLayoutListener(globalLayoutListener)
        }
    }

    /**
     * Requests the space's punch activity; the request and result threads come from ioMain, and
     * failures go through spaceErrorHandler and are then printed. bindLifecycle ties the
     * subscription to this fragment.
     */
    private fun loadSpaceActivity() {
        val disposable = PunchReq.requestActivity(identifier)
                .compose(ioMain())
                .compose(spaceErrorHandler(identifier, true, false))
                .subscribe({
                    loadPunchActivity(it)
                }, {
                    it.printStackTrace()
                })
        disposable.bindLifecycle(this)
    }

    /**
     * Adds the punch activity card after a 400 ms delay, marking it as coming from the preview. A
     * null activity still calls showPunchActivity with no argument. The coroutine belongs to this
     * fragment's scope, so it is cancelled with the view.
     */
    private fun loadPunchActivity(spaceActivity: SpaceActivity?) {
        launch {
            delay(400)
            spaceActivity?.let {
                val adapter = feedAdapter
                it.fromPreview = true
                adapter.showPunchActivity(it)
            } ?: feedAdapter.showPunchActivity()
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
    }

    /**
     * Dispatches a share-dialog choice by channel. Nothing is shared when the space or its icon
     * URL is missing, including QR and copy. WeChat gets a mini-program share carrying the
     * screenshot thumbnail; the other social channels get a link share.
     */
    override fun onShareClick(data: ShareTopicDialog.ShareGroupCompanion.ShareItem) {
        shareDialog?.dismiss()
        val space = detailResponse?.space ?: return
        val url = space.icon?.url ?: return
        when (data.shareTo) {
            ShareTo.WECHAT.name -> {
                ShareManager().share(ShareData(data.shareTo, ShareType.MINI_PROGRAM.name,
                        ShareCoterie(space, thumb = shareImage)))
            }
            ShareTo.WECHAT_MOMENT.name -> {
                // Shows a loading state while ShareCoterie is built on the IO dispatcher, then
                // hides it and shares on the main thread. The screenshot bytes may still be null
                // if the capture has not finished.
                loading(true)
                launch(Dispatchers.IO) {
                    val coterie = ShareCoterie(space, thumb = shareImage)
                    withContext(Dispatchers.Main) {
                        loading(false)
                        ShareManager(WeakReference<Activity>(requireActivity()))
                                .share(ShareData(data.shareTo, ShareType.LINK.name, coterie))
                    }
                }
            }
            ShareTo.QQ.name -> {
                ShareManager(WeakReference<Activity>(activity!!))
                        .share(ShareData(ShareTo.QQ.name, ShareType.LINK.name, ShareCoterie(space)))
            }
            ShareTo.WEIBO.name -> {
                ShareManager(WeakReference<Activity>(activity!!))
                        .share(ShareData(ShareTo.WEIBO.name, ShareType.LINK.name, ShareCoterie(space)))
            }
            ShareTo.TWITTER.name -> {
                ShareManager(WeakReference<Activity>(activity!!))
                        .share(ShareData(ShareTo.TWITTER.name, ShareType.LINK.name, ShareCoterie(space)))
            }
            ShareTo.FACEBOOK.name -> {
                ShareManager(WeakReference<Activity>(requireActivity()))
                        .share(ShareData(ShareTo.FACEBOOK.name, ShareType.LINK.name, ShareCoterie(space)))
            }
            ShareTo.QR_CODE.name -> {
                // QR code and copy-link report a share behaviour with codes 14 and 15 before
                // acting.
                reportShare(identifier, 14)
                CoterieQRCodeShareActivity.start(requireActivity(), space.identifier)
            }
            ShareTo.COPY_URL.name -> {
                reportShare(identifier, 15)
                val clipboard = requireActivity().getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
                // Puts the space's share URL on the clipboard and shows a success toast.
                clipboard.text = space.shareUrl
                toastSuccess(R.string.copy_success.resString())
            }
        }
    }

    /**
     * Applies the selected label and sort to every topics page. The sort key comes from whichever
     * sort bar is visible. When the user changed it, the current page is cleared and refreshed at
     * once; every other page, and the current one when fromUser is false, is cleared and passed
     * updateLoaded(false).
     */
    override fun onSortChanged(fromUser: Boolean) {
        val adapter = feedsViewPager.adapter
        if (adapter is TopicPagerAdapter) {
            val current = adapter.currentFragment
            if (current is TopicsFragment) {
                childFragmentManager.fragments.forEach { fragment ->
                    if (fragment is TopicsFragment) {
                        fragment.applyLabelAndSort(labelIndex,
                                if (floatDesView.visibility == View.VISIBLE) floatDesView.selectedKey
                                else desView.selectedKey)
                        if (fromUser && fragment == current) {
                            current.clear()
                            current.refresh()
                        } else {
                            fragment.clear()
                            fragment.updateLoaded(false)
                        }
                    }
                }
            }
        }
    }

    /**
     * Returns false when the pager has no TopicPagerAdapter or its current page is not a
     * TopicsFragment.
     */
    private fun isTopicsTop(): Boolean {
        val adapter = feedsViewPager.adapter
        val fragment = (adapter as? TopicPagerAdapter)?.currentFragment
        return (fragment as? TopicsFragment)?.isAtTop() ?: false
    }

    private fun isAppBarExpanded(): Boolean = appBarState == AppBarStateChangeListener.State.EXPANDED

    /**
     * Handles a refresh request in up to three steps. If the page is at the top with the app bar
     * expanded, the refresh animation runs at once. If it is at the top but collapsed, the request
     * is marked pending and the app bar is expanded. Otherwise the request is marked pending and
     * the current page scrolls to the top; topicsArriveTop then expands the bar, and
     * onStateChanged finishes the pending refresh. Requests arriving while one is running or
     * pending are ignored.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun refreshCoterie(event: NewCoteriePreviewActivity.Companion.RefreshCoterieEvent) {
        if (refresh.isRefreshing() || refreshPending) return

        if (isTopicsTop() && isAppBarExpanded()) {
            refresh.runRefreshCompleteTask(lifecycleScope)
            return
        }
        refreshPending = true
        if (isTopicsTop() && !isAppBarExpanded()) {
            appbar.setExpanded(true, true)
            return
        }
        refreshTopicsPages()
    }

    /**
     * The second step of a pending refresh: once the topics page reports it reached the top, the
     * app bar is expanded, which leads to onStateChanged.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun topicsArriveTop(event: TopicsArriveTopEvent) {
        if (refreshPending) {
            appbar.setExpanded(true, true)
        }
    }

    /**
     * Only scrolls the current topics page to its top; it does not reload data.
     */
    private fun refreshTopicsPages() {
        val adapter = feedsViewPager.adapter
        if (adapter is TopicPagerAdapter) {
            val fragment = adapter.currentFragment
            if (fragment is TopicsFragment) {
                fragment.scrollToTop()
            }
        }
    }

    /**
     * Passes the audio event as a payload to the first Coterie item in the feed, so that card
     * rebinds partially; a feed without one is left alone.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun audioStateEvent(event: AudioStateEvent) {
        val index = feedAdapter.list.indexOfFirst {
            it is Coterie
        }

        if (index >= 0) {
            feedAdapter.notifyItemChanged(index, event)
        }
    }

    /**
     * Reloads the detail from CoterieStore and rebinds the header, which also rebuilds pager state
     * and posts the join state again. If the store returns null, binding skips everything except
     * the screenshot check.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun spaceRenterEvent(event: SpaceRenterEvent) {
        Log.d("MyEventBus", javaClass.name + " SpaceRenterEvent " + event)
        detailResponse = CoterieStore.getCoterie(identifier)
        bindSpaceInfo()
    }

    private fun themeDrawable(colors: IntArray) = createGradientDrawable(colors)

    /**
     * Lets the hosting screen supply the header background bitmaps: the large one goes behind the
     * icon and the small one behind the toolbar avatar.
     */
    internal fun updateActivityBitmaps(bmp: Bitmap, smallBmp: Bitmap) = setIcons(bmp, smallBmp)

    private fun setIcons(bmp: Bitmap, smallBmp: Bitmap) {
        icon_bg.setImageBitmap(bmp)
        action_avatar_bg.setImageBitmap(smallBmp)
    }

    /**
     * Maps the app bar offset to the collapse effects. It fades the toolbar and background layers,
     * slides the small avatar in and out, enables pull-to-refresh only when fully expanded, keeps
     * the background pinned, and swaps between the inline and floating sort bars. It also records
     * state changes and finishes pending refreshes.
     */
    private inner class AppBarOffsetListener : AppBarStateChangeListener() {
        // The avatar's travel in px (0 until measured), and whether it is shown in the toolbar.
        private var tabPos = 0
        private var isLoadingOf = false

        override fun onOffsetChanged(topMargin: Int) {
            // Offsets are ignored while refreshing so that the header animation is not disturbed.
            if (refresh.isRefreshing()) return
            val toolbarHeight = background.height - toolbar.height
            Log.d(tag, "${background.height} -- ${toolbar.height} -- $toolbarHeight")
            // The collapse ratio is the offset divided by the space between the background height
            // and the toolbar height. For example, 600 − 200 = 400, so an offset of −200 gives 0.5
            // and −400 gives 1.0. The avatar travel is measured once, as half the height
            // difference between the toolbar row and the avatar.
            var rate = (Math.abs(topMargin) / toolbarHeight.toFloat())
            if (tabPos == 0) {
                tabPos = (toolbarMain.height - action_avatar_rl.height) / 2
            }
            Log.d(tag, "$rate -- $tabPos -- $isLoadingOf")
            // Once the ratio passes 1, the avatar slides up by tabPos and fades in, and the ratio
            // is clamped to 1. Dropping back below 1 reverses the move. Exactly 1.0 triggers
            // neither branch, and the flag keeps each animation from repeating on every offset.
            if (rate > 1 && !isLoadingOf) {
                isLoadingOf = true
                Log.d(tag, "rateChange is true-- $isLoadingOf")
                action_avatar_rl.animate().translationYBy(-tabPos.toFloat()).alpha(1f).setDuration(120L)
                rate = 1f
            } else if (rate < 1 && isLoadingOf) {
                isLoadingOf = false
                Log.d(tag, "rateChange is false-- $isLoadingOf")
                action_avatar_rl.animate().translationYBy(tabPos.toFloat()).alpha(0f).setDuration(120L)
            }
            toolbarBg.alpha = rate

            // Pull-to-refresh works only with the header fully expanded, that is, with a ratio of
            // 0.
            refresh.isEnabled = rate <= 0

            //透明度改变
            backgroundColor.alpha = rate
            maskbg.alpha = 1 - rate
            val params = background.layoutParams as ViewGroup.MarginLayoutParams
            // The background follows the offset but never moves above toolbar height minus
            // background height. For example, with 200 and 600 the floor is −400, so an offset of
            // −450 still yields a margin of −400.
            val maskHeight = toolbar.height - background.height
            if (topMargin < maskHeight) {
                params.topMargin = maskHeight
            } else {
                params.topMargin = topMargin
            }
            background.layoutParams = params
            backgroundColor.layoutParams = params

            if(previewMode != "null") {
                // The floating sort bar appears once the scroll passes the label layout's top plus
                // 8 dp. For example, with a top of 300 px and 8 dp equal to 24 px, it appears at
                // 324 px. It needs a theme colour for its background, takes over the pager, copies
                // the inline bar's selection and records the page in visiblePages.
                if (floatDesView.visibility != View.VISIBLE && labelLayout.top + dp(8F) <= Math.abs(topMargin)) {
                    detailResponse?.space?.theme_color?.let { themeColor ->
                        visiblePages.add(feedsViewPager.currentItem)
                        floatDesView.visibility = View.VISIBLE
                        floatDesView.background = createGradientDrawable(themeColor.covert())
                        floatDesView.setupPager(feedsViewPager, this@CoteriePreviewFragment)
                        floatDesView.selectSortPos(desView.tabPos, desView.selectedPos)
                    }

                    // Returns early after forwarding the scroll, so the rest of this branch does
                    // not run twice for the same offset.
                    dispatchOuterScroll(0, topMargin)
                    return
                } else if (floatDesView.visibility == View.VISIBLE && labelLayout.top + dp(8F) > Math.abs(topMargin)) {
                    floatDesView.visibility = View.GONE
                    desView.setupPager(feedsViewPager, this@CoteriePreviewFragment)
                    desView.selectSortPos(floatDesView.tabPos, floatDesView.selectedPos)
                    visiblePages.clear()
                    val topicFragment =
                        (feedsViewPager.adapter as? TopicPagerAdapter)?.currentFragment as? TopicsFragment
                    if (topicFragment != null) {
                        for (i in childFragmentManager.fragments) {
                            if (i is TopicsFragment) {
                                if (i != topicFragment) {
                                    i.scrollToTop()
                                }
                            }
                        }
                    }
                }
            }


            // Each offset that does not return early is forwarded as a vertical scroll to the
            // visible punch cards.
            dispatchOuterScroll(0, topMargin)
        }

        /**
         * Stores the new state for isAppBarExpanded. Reaching EXPANDED with a pending request is
         * the last step of a deferred refresh, so the flag is cleared and the refresh animation
         * runs.
         */
        override fun onStateChanged(appBarLayout: AppBarLayout, state: AppBarStateChangeListener.State) {
            appBarState = state
            if (state == State.EXPANDED && refreshPending) {
                refreshPending = false
                refresh.runRefreshCompleteTask(lifecycleScope)
            }
        }
    }

    /**
     * Handles clicks in a report-reason list. It dismisses the list and then opens the report
     * dialog for the target, with a code chosen by the clicked Menu title: report_1 gives 10,
     * report_2 gives 20, and so on up to report_6 giving 60. The cancel title does nothing beyond
     * the dismissal, and titles are compared as localised strings.
     */
    private class ReportClickListener(
        private val adapter: com.werb.library.MoreAdapter,
        private val activity: AppCompatActivity,
        private val targetId: String,
        private val targetType: String,
        private val reportPopupList: ListDialog
    ) :

        com.werb.library.action.MoreClickListener() {
        override fun onItemClick(view: View, position: Int) {
            val menu = adapter.a(position) as Menu
            reportPopupList.dismiss()
            when (menu.title) {
                stringOf(MyApp.instance, R.string.report_1) -> {
                    ReportDialogHelper.showReportDialog(activity, 10, targetId, targetType)
                }
                stringOf(MyApp.instance, R.string.report_2) -> {
                    ReportDialogHelper.showReportDialog(activity, 20, targetId, targetType)
                }
                stringOf(MyApp.instance, R.string.report_3) -> {
                    ReportDialogHelper.showReportDialog(activity, 30, targetId, targetType)
                }
                stringOf(MyApp.instance, R.string.report_4) -> {
                    ReportDialogHelper.showReportDialog(activity, 40, targetId, targetType)
                }
                stringOf(MyApp.instance, R.string.report_5) -> {
                    ReportDialogHelper.showReportDialog(activity, 50, targetId, targetType)
                }
                stringOf(MyApp.instance, R.string.report_6) -> {
                    ReportDialogHelper.showReportDialog(activity, 60, targetId, targetType)
                }
                stringOf(MyApp.instance, R.string.cancel) -> {
                }
            }
        }
    }
}
