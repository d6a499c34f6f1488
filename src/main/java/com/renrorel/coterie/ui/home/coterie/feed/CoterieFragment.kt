/*
 * Renders a space's home screen: the header with the icon, name, VIP card and level card, a feed
 * list of cards, a strip of pinned labels, and a pager of TopicsFragment pages with sort tabs.
 * onViewCreated reads the navigation arguments, subscribes to CoterieStore, builds the views and
 * calls loadContent. CoterieFeedViewModel then delivers the space detail, and spaceEnterSet
 * redraws every part from it. Events annotated with @Subscribe patch upload progress, notices,
 * labels and check-in cards in place. The fields coterie, coterieDetailResponse, labels and
 * pageIndex are shared by all of these paths. identifier must be set before any holder is
 * registered, because the holders are registered with it.
 */
package com.renrorel.coterie.ui.home.coterie.feed

import android.os.MessageQueue
import android.util.Log
import android.view.View
import android.view.ViewTreeObserver
import android.widget.RelativeLayout
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.ViewModelProviders
import androidx.navigation.fragment.navArgs
import androidx.recyclerview.widget.RecyclerView
import com.renrorel.coterie.R
import com.renrorel.coterie.ForegroundObserver as RequestHolder
import com.renrorel.coterie.ViewIds
import com.renrorel.coterie.api.response.CoterieDetailResponse
import com.renrorel.coterie.extension.stringOf
import com.renrorel.coterie.model.Coterie
import com.renrorel.coterie.model.Label
import com.renrorel.coterie.model.LabelType
import com.renrorel.coterie.model.vo.Tab
import com.renrorel.coterie.network.viewmodel.CoterieOperationViewModel
import com.renrorel.coterie.ui.base.AppBaseFragment
import com.renrorel.coterie.ui.editor.viewmodel.ParseVideoViewModel as ParseViewModel
import com.renrorel.coterie.ui.editor.viewmodel.TopicEditorRepository
import com.renrorel.coterie.ui.home.config.vo.SortPattern
import com.renrorel.coterie.ui.home.coterie.feed.behaviour.FeedBehaviour
import com.renrorel.coterie.ui.home.coterie.feed.topic.TopicsViewModel
import com.renrorel.coterie.CoterieViewModel
import com.renrorel.coterie.ui.home.coterie.feed.viewmodel.PermissionViewModel
import com.renrorel.coterie.ui.home.coterie.live.LiveListViewModel
import com.renrorel.coterie.ui.home.coterie.setting.LabelSetActivity
import com.renrorel.coterie.ui.im.ChatListViewModel
import com.renrorel.coterie.utils.AppBarStateChangeListener
import com.renrorel.coterie.utils.ToastUtils
import com.renrorel.coterie.widget.DESView
import com.renrorel.coterie.widget.FloatDESView
import com.renrorel.coterie.widget.ShareTopicDialog
import com.renrorel.coterie.widget.dialog.ListDialog
import com.renrorel.coterie.widget.dialog.PayDialog
import com.renrorel.coterie.widget.dialog.signin.SignInViewModel
import java.lang.ref.WeakReference
import java.util.HashSet
import kotlin.coroutines.CoroutineContext
import kotlin.properties.Delegates
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import com.renrorel.coterie.extension.screenHeight
import com.renrorel.coterie.extension.dpToPx
import com.renrorel.coterie.extension.drawableOf
import android.os.Bundle
import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.recyclerview.widget.LinearLayoutManager
import com.google.android.material.appbar.AppBarLayout
import com.renrorel.coterie.MyApp
import com.renrorel.coterie.EventBus2 as ObserverStatus
import com.renrorel.coterie.CoterieStore as SingleCoterie
import com.renrorel.coterie.common.event.Register
import com.renrorel.coterie.extension.replaceStatusBarMarginTop
import com.renrorel.coterie.extension.replaceStatusBarPaddingHeight
import com.renrorel.coterie.extension.setGone
import com.renrorel.coterie.model.PhotoPreViewBean
import com.renrorel.coterie.network.applyIoMain
import com.renrorel.coterie.network.applySchedulers
import com.renrorel.coterie.network.on
import com.renrorel.coterie.ui.home.coterie.live.LiveListActivity
import com.renrorel.coterie.ui.home.coterie.live.LiveViewHolder
import com.renrorel.coterie.ui.home.coterie.search.CoterieSearchActivity
import com.renrorel.coterie.utils.LogUtils
import com.renrorel.coterie.widget.FlowLayoutManager
import com.renrorel.coterie.widget.card.ExpirePromptHolder
import com.renrorel.coterie.widget.card.LabelIndicatorViewHolder
import com.renrorel.coterie.widget.card.NoticeBlockedViewHolder
import com.renrorel.coterie.widget.card.NoticePinHolder
import com.renrorel.coterie.widget.card.PunchFeedViewHolder
import com.renrorel.coterie.widget.card.SettingGuideViewHolder
import com.renrorel.coterie.widget.card.UploadProgressHolder
import com.renrorel.coterie.widget.childspace.ChildSpaceViewHolder
import io.reactivex.functions.Consumer
import kotlinx.android.synthetic.main.activity_coterie.*
import kotlinx.coroutines.launch
import android.util.TypedValue
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.constraintlayout.widget.ConstraintSet
import androidx.navigation.fragment.findNavController
import com.renrorel.coterie.EventBus2 as AppPreferences
import com.renrorel.coterie.extension.*
import com.renrorel.coterie.extension.placeholder as defaultDrawable
import com.renrorel.coterie.extension.drawableOf as compatDrawable
import com.renrorel.coterie.extension.visible as show
import com.renrorel.coterie.extension.applyLevelStyle as setLevelStyleFor
import com.renrorel.coterie.im.presentation.event.NewNoticeType
import com.renrorel.coterie.model.KindMode
import com.renrorel.coterie.model.UserRole
import com.renrorel.coterie.ui.home.coterie.grades.MyGradesActivity
import com.renrorel.coterie.ui.login.UserInfo
import com.renrorel.coterie.ui.notify.NotifyFragmentArgs
import com.renrorel.coterie.utils.CoterieTextUtils as ImageUrlHelper
import com.renrorel.coterie.extension.levelIconRes as levelIconOf
import com.renrorel.coterie.utils.LogUtils.log as log
import com.renrorel.coterie.share.ShareDialog
import com.renrorel.coterie.widget.glide.GlideLoader
import android.os.Looper
import android.text.TextUtils
import android.widget.LinearLayout
import androidx.appcompat.widget.AppCompatImageView
import androidx.emoji.widget.EmojiAppCompatTextView
import androidx.lifecycle.Observer
import androidx.navigation.NavOptions
import com.airbnb.lottie.LottieAnimationView
import com.renrorel.coterie.CoterieAction
import com.renrorel.coterie.CoterieStore
import com.renrorel.coterie.AppEvents as EventBus
import com.renrorel.coterie.SignInMsg
import com.renrorel.coterie.extension.formatCount
import com.renrorel.coterie.extension.colorOf as getColorById
import com.renrorel.coterie.extension.stringOf as getStringById
import com.renrorel.coterie.extension.refreshAdapter
import com.renrorel.coterie.extension.setRoundedBackground as setCornerBackground
import com.renrorel.coterie.extension.setVisible
import com.renrorel.coterie.extension.showExtraExpAndLevelDialog
import com.renrorel.coterie.model.AttachmentVideo
import com.renrorel.coterie.ui.home.config.TipConfigLiveData
import com.renrorel.coterie.ui.home.config.vo.TipRankingHelper
import com.renrorel.coterie.ui.home.coterie.feed.viewmodel.CoterieUiAction
import com.renrorel.coterie.ui.media.video.VideoFullActivity
import com.renrorel.coterie.widget.dialog.AskDialog
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.delay
import android.view.animation.AnimationUtils
import com.renrorel.coterie.extension.addFirstItem
import com.renrorel.coterie.extension.dpToPx as dp
import com.renrorel.coterie.extension.setTextAndColor
import com.renrorel.coterie.extension.stringOf as stringFrom
import com.renrorel.coterie.model.ListGuideItem
import com.renrorel.coterie.ui.home.coterie.feed.adapter.TopicPagerAdapter
import com.renrorel.coterie.ui.home.coterie.feed.topic.TopicsFragment
import com.renrorel.coterie.ui.home.coterie.notices.CoterieCacheInfo
import com.renrorel.coterie.ui.home.coterie.notices.countUnread
import com.renrorel.coterie.widget.card.PlaceholderHolder
import com.renrorel.coterie.widget.loading.AnnoyingRefresh
import java.util.concurrent.ConcurrentHashMap
import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import android.graphics.drawable.LayerDrawable
import android.widget.FrameLayout
import androidx.appcompat.app.AppCompatActivity
import androidx.room.EmptyResultSetException
import com.airbnb.lottie.LottieProperty
import com.airbnb.lottie.SimpleColorFilter
import com.airbnb.lottie.model.KeyPath
import com.airbnb.lottie.value.LottieValueCallback
import com.renrorel.coterie.extension.colorOf as getColorRes
import com.renrorel.coterie.extension.dimenOf as getDimenPx
import com.renrorel.coterie.extension.stringOf as getStringRes
import com.renrorel.coterie.extension.hasUploadProgress
import com.renrorel.coterie.model.UploadProgress
import com.renrorel.coterie.model.po.FeedPageParam
import com.renrorel.coterie.network.bind
import com.renrorel.coterie.ui.home.coterie.feed.viewmodel.CoterieFeedViewModel
import com.renrorel.coterie.utils.LogUtils.getPreference as getSpInt
import com.renrorel.coterie.utils.LogUtils.isFastClick as isFastClick
import com.renrorel.coterie.utils.checkVisitor as isNotLoggedIn
import com.renrorel.coterie.widget.loading.AnnoyingBackground
import com.renrorel.coterie.widget.loading.AnnoyingProgressBar
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers
import com.renrorel.coterie.extension.screenWidth
import android.graphics.Bitmap
import android.graphics.Canvas
import android.text.SpannableString
import androidx.navigation.NavArgsLazy
import com.renrorel.coterie.extension.mutableDrawableOf as backgroundDrawable
import com.renrorel.coterie.extension.colorOf as color
import com.renrorel.coterie.extension.dimenOf as dimensionPixelSize
import com.renrorel.coterie.extension.dpToPx as dp2px
import com.renrorel.coterie.extension.drawableOf as drawable
import com.renrorel.coterie.extension.stringOf as string
import com.renrorel.coterie.extension.tintColor
import com.renrorel.coterie.extension.dpToPx as toPx
import com.renrorel.coterie.model.Permissions
import com.renrorel.coterie.ui.editor.NewEditorActivity
import com.renrorel.coterie.ui.home.OpenSelectState
import com.renrorel.coterie.ui.home.ToggleState
import com.renrorel.coterie.ui.home.coterie.setting.UpdateTabColorEvent
import com.werb.library.MoreAdapter
import android.graphics.Rect
import android.graphics.Typeface
import android.text.Spanned
import android.text.style.ClickableSpan
import android.text.style.ForegroundColorSpan
import android.text.style.StyleSpan
import com.google.gson.Gson
import com.renrorel.coterie.extension.colorOf
import com.renrorel.coterie.extension.formatDate
import com.renrorel.coterie.extension.replaceIdentifier
import com.renrorel.coterie.extension.setVisible as visibleIf
import com.renrorel.coterie.model.Error
import com.renrorel.coterie.model.handle
import com.renrorel.coterie.network.req.PaymentReq
import com.renrorel.coterie.NewHomeActivity as MainActivity
import com.renrorel.coterie.ui.home.coterie.live.LiveRepository
import com.renrorel.coterie.ui.home.coterie.live.LiveViewModel
import com.renrorel.coterie.ui.home.coterie.setting.CoterieUserListActivity
import com.renrorel.coterie.widget.ArrowTagSpan
import com.renrorel.coterie.widget.AvatarsView
import io.reactivex.Observable
import retrofit2.Response
import com.renrorel.coterie.extension.addChildSpace
import com.renrorel.coterie.extension.addLiveCardInfo
import com.renrorel.coterie.extension.removeChildSpace
import com.renrorel.coterie.extension.removeLiveCard
import com.renrorel.coterie.extension.addFirstItem as addNotices
import com.renrorel.coterie.extension.addPunchActivity
import com.renrorel.coterie.extension.setVisible as visible
import com.renrorel.coterie.extension.visible
import com.renrorel.coterie.model.Notices
import com.renrorel.coterie.model.Role
import com.renrorel.coterie.model.SpaceActivity
import com.renrorel.coterie.ui.home.coterie.area.feed.PunchEditorLauncher
import com.renrorel.coterie.ui.home.coterie.punch.DailySubjectActivity
import com.renrorel.coterie.ui.home.coterie.punch.PunchSettingActivity
import com.renrorel.coterie.model.Topic
import com.renrorel.coterie.model.vo.ChildSpace
import com.renrorel.coterie.network.RequestHelper
import com.renrorel.coterie.network.ServerThrowable
import com.renrorel.coterie.network.req.PunchReq
import com.renrorel.coterie.store.LiveMinimizeStore as LiveLiveDispatcher
import com.renrorel.coterie.ui.home.coterie.feed.topic.TopicPublishEvent
import com.renrorel.coterie.ui.home.coterie.live.data.Public
import com.renrorel.coterie.widget.LabelFrame
import android.app.Activity
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import com.renrorel.coterie.extension.captureBitmap
import com.renrorel.coterie.extension.compressToSdcard
import com.renrorel.coterie.model.JoinMode
import com.renrorel.coterie.proxy.ShareCoterie
import com.renrorel.coterie.proxy.ShareData
import com.renrorel.coterie.proxy.ShareTo
import com.renrorel.coterie.proxy.ShareType
import com.renrorel.coterie.proxy.share.ShareManager
import com.renrorel.coterie.store.AppStorage
import com.renrorel.coterie.utils.RequestCodes
import com.renrorel.coterie.utils.IntentKeys
import com.renrorel.coterie.network.repository.ShareBehaviorHelper
import com.renrorel.coterie.widget.dialog.AreaUpdateDialog
import com.renrorel.coterie.widget.dialog.GiveVipDialog
import java.util.UUID
import android.os.Handler
import com.renrorel.coterie.api.response.isWholeLabel
import com.renrorel.coterie.extension.deleteNotice
import com.renrorel.coterie.extension.updateTopic
import com.renrorel.coterie.model.Notice
import com.renrorel.coterie.model.RenewalModel
import com.renrorel.coterie.network.checkResponse
import com.renrorel.coterie.network.request
import com.renrorel.coterie.network.bind as request
import com.renrorel.coterie.network.req.CoterieRequests as CoterieReq
import com.renrorel.coterie.ui.home.coterie.TopicEvent
import com.renrorel.coterie.ui.home.coterie.TopicHolder
import com.renrorel.coterie.ui.home.coterie.punch.originate.event.FinishPunchEvent
import com.renrorel.coterie.ui.home.coterie.punch.originate.event.PunchErrorEvent
import com.renrorel.coterie.ui.home.coterie.punch.originate.event.PunchSucceedEvent
import com.renrorel.coterie.ui.home.coterie.setting.ChangeToPayCoterieEvent
import com.renrorel.coterie.ui.home.coterie.setting.IdentifierLabel
import com.renrorel.coterie.ui.service.UpLoad
import com.renrorel.coterie.ui.service.UploadEvent
import com.renrorel.coterie.utils.LogUtils.getPreference as getPreference
import com.renrorel.coterie.utils.LogUtils.putPreference as putPreference
import com.renrorel.coterie.wxapi.PaySucceedEvent
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode
import android.app.ActivityManager
import androidx.lifecycle.lifecycleScope
import com.renrorel.coterie.ui.editor.viewmodel.ParseVideoViewModel
import com.renrorel.coterie.ui.home.coterie.LabelsHolder
import com.renrorel.coterie.ui.home.coterie.TopicOperation
import com.renrorel.coterie.ui.home.coterie.TopicOperationEvent
import com.renrorel.coterie.ui.home.coterie.punch.originate.event.PunchSubjectUpdateEvent
import com.renrorel.coterie.ui.im.ImSessionViewModel
import com.renrorel.coterie.ui.service.UploadService
import com.renrorel.coterie.widget.loading.RefreshCoterieEvent
import com.renrorel.coterie.widget.loading.TopicsArriveTopEvent
import com.renrorel.coterie.widget.loading.showRefreshLoading
import com.renrorel.coterie.widget.loading.LoadingRegistry

/**
 * 圈子主页的 Fragment
 */
class CoterieFragment :
    AppBaseFragment(),
    DESView.SortChangeListener,
    FloatDESView.PosListener,
    ShareTopicDialog.ShareGroupCompanion.ShareClickListener,
    CoroutineScope {

    /**
     * Each of the three builders returns a new, argument-less instance. The space itself arrives
     * through the navigation arguments that navArgs reads, not through these functions.
     */
    companion object Factory {
        fun create() = CoterieFragment()

        fun newInstance(): CoterieFragment = CoterieFragment()

        fun create2(): CoterieFragment = CoterieFragment()

        /**
         * Holds the fragment only weakly, so a handler still waiting in the main MessageQueue does
         * not keep a destroyed fragment alive. If the fragment is already gone, the handler does
         * nothing.
         */
        class FragmentIdleHandler(
            weakReference: WeakReference<CoterieFragment>
        ) : MessageQueue.IdleHandler {
            private val ref: WeakReference<CoterieFragment> = weakReference
            override fun queueIdle(): Boolean {
                Log.d("CoterieFragment", "queueIdle")
                ref.get()?.buildShareThumb()
                // Returning false removes the handler from the queue after its first idle pass, so
                // each registration builds the share thumbnail once. The idleHandler field keeps
                // its value afterwards, so the detail observer never registers a second handler.
                return false
            }
        }
    }

    /**
     * Kept so showRenewDialog can tell whether a renew dialog is already showing, and so
     * onDestroyView can dismiss it.
     */
    private var payDialog: PayDialog? = null

    /**
     * Set the first time a detail with action updateCoterieFeed arrives. While it is non-null, no
     * further idle handler is queued.
     */
    private var idleHandler: FragmentIdleHandler? = null

    /**
     * Set by updateChildSpace to true when partitions_count is above zero. It also decides whether
     * the child-space card is added or removed.
     */
    private var hasChildSpace = false

    /**
     * Index into labels of the selected label. setPageIndex writes it on a label click and
     * selectLabel writes it on a programmatic change. onSortChanged passes it to every
     * TopicsFragment, and the upload-success handler reads labels at this index.
     */
    private var pageIndex = 0

    /**
     * Page listener attached to the topic pager. It is kept so setupFeedPager can remove the old
     * one before attaching a new one, and so onDestroyView can detach it.
     */
    private var behaviour: FeedBehaviour? = null

    /**
     * Set to true once a detail with a member record has been applied by the detail observer.
     */
    private var feedLoaded = false

    private var isRefreshing: Boolean = false

    private var selectedLabelIndex = 0

    private var isSpaceOpen = false

    private var hasClickedHomeTab = false

    /**
     * Copied from the navigation argument's coterie in onViewCreated. Reading it any earlier
     * throws UninitializedPropertyAccessException, and every store query, request and event filter
     * in this class keys on it.
     */
    internal lateinit var identifier: String

    /**
     * Starts as the navigation argument. It is then replaced by response.space on every store
     * emission that carries a space, and by spaceUpdateEvent.
     */
    internal lateinit var coterie: Coterie

    private var requestHolder: RequestHolder? = null

    private lateinit var topicsViewModel: TopicsViewModel

    private lateinit var mSignInModel: SignInViewModel

    /**
     * Alias of the lateinit permissionViewModel. It is usable only after subscribeUI has run;
     * before that, access throws.
     */
    private val mPermissionViewModel get() = permissionViewModel

    /**
     * Dereferences editorViewModel with !!, so observeUploads and the fab handler need subscribeUI
     * to have created the repository. Otherwise they throw NullPointerException.
     */
    internal val mTopicEditorRepository get() = editorViewModel!!

    private var hideNotifications = false

    private var isStarred = false

    /**
     * Written by refreshCoterieFeed and read when the detail arrives. true (from pull-to-refresh
     * or a pay success) makes setupFeedPager reload the visible page; false leaves existing pages
     * as they are.
     */
    private var forceRefresh = false

    private var coterieId: Long = 0

    /**
     * Compressed window snapshot made by buildShareThumb. It is sent as the thumbnail of the
     * mini-program share for spaces that are not of the pay kind, and stays null until the first
     * idle pass has run.
     */
    private var imageBytes: ByteArray? = null

    /**
     * Created anew in each onViewCreated and cancelled in onDestroyView. Every coroutine started
     * with this fragment's launch is its child, so pending delays stop with the view.
     */
    private lateinit var job: Job

    private val CYInvoke: () -> Unit = {}

    /**
     * Evaluated on each launch, so every coroutine runs on the main dispatcher under the current
     * job. A launch before onViewCreated would fail because job is still uninitialised.
     */
    override val coroutineContext: CoroutineContext

        get() = Dispatchers.Main + job!!

    /**
     * Scoped to the activity, so the unread counts and cache info it carries are the same instance
     * that other screens of that activity see.
     */
    private val chatListViewModel: ChatListViewModel by lazy {
        ViewModelProviders.of(requireActivity()).get(ChatListViewModel::class.java)
    }

    /**
     * Activity-scoped as well. Its parseStatus and parseResult may be set elsewhere in the
     * activity, which is why the result observer checks the space key.
     */
    private val parseViewModel: ParseViewModel by lazy {
        ViewModelProvider(requireActivity()).get(ParseViewModel::class.java)
    }

    /**
     * Scoped to this fragment. It is a different instance from homeViewModel, which subscribeUI
     * obtains from the activity for the same class.
     */
    private val coterieViewModel: CoterieViewModel by lazy {
        ViewModelProvider(this).get(CoterieViewModel::class.java)
    }

    private val coterieOperationViewModel: CoterieOperationViewModel by lazy {
        ViewModelProvider(this).get(CoterieOperationViewModel::class.java)
    }

    private val liveListViewModel: LiveListViewModel by lazy {
        // Fragment-scoped. loadLiveEntry fills liveEntry, whose observer toggles the live icons
        // and the live card.
        ViewModelProvider(this).get(LiveListViewModel::class.java)
    }

    private var selectedTab = -1

    /**
     * The observable delegate has an empty callback, so assignments behave like a plain var. The
     * value is null until the store or the feed view model supplies a detail.
     */
    internal var coterieDetailResponse: CoterieDetailResponse? by Delegates.observable<CoterieDetailResponse?>(null) { _, _, _ -> }

    /**
     * Backing list for the label strip and the source of the selected label. updatePinnedLabels
     * and updateTopLabel refill it. For users allowed to edit, it may end with a synthetic label
     * whose id is "-1" and whose type is invalid; that entry opens the label settings.
     */
    private val labels: MutableList<Label> = ArrayList()

    /**
     * Tab set handed to TopicPagerAdapter when the pager is first built.
     */
    private val tabs = Tab.defaultTabs()

    /**
     * Feed list adapter for the cards above the pager. It is internal because the listeners and
     * callbacks built with this fragment reach it through uploadAdapter().
     */
    internal val adapter = com.werb.library.MoreAdapter()

    private val labelAdapter = com.werb.library.MoreAdapter()

    /**
     * Chosen in subscribeUI from TipConfigLiveData, or from the defaults when that has no value.
     * setupFeedPager falls back to the defaults again if the list is empty.
     */
    private var sortPatterns: List<SortPattern> = emptyList()

    /**
     * Set from PunchErrorEvent, which can arrive on any thread. It is shown on the next onResume
     * and then reset to an empty string, so it shows once.
     */
    private var pendingToast: String? = null

    /**
     * 监听labels recyclerView 的添加删除
     * 然后设置向上的箭头是否显示
     */
    private val layoutListener = object : ViewTreeObserver.OnGlobalLayoutListener {
        override fun onGlobalLayout() {
            // The elvis binds tighter than the comparison, so a missing view or list counts as
            // width 0 and the listener stays attached until the strip has actually been laid out.
            if (view?.findViewById<RecyclerView>(ViewIds.Id.labelRecycleView)?.width ?: 0 > 0) {
                // 只需要触发一次
                view?.findViewById<RecyclerView>(ViewIds.Id.labelRecycleView)?.viewTreeObserver
                    ?.removeOnGlobalLayoutListener(this)
                // The arrow is shown only when the strip can still scroll to the right. For
                // example, labels wider than the screen give VISIBLE, and labels that fit give
                // GONE.
                view?.findViewById<RelativeLayout>(ViewIds.Id.labelUpLayout)?.let {
                    it.visibility =
                        if (view?.findViewById<RecyclerView>(ViewIds.Id.labelRecycleView)
                                    ?.canScrollHorizontally(1) == true
                        )
                            View.VISIBLE
                        else
                            View.GONE
                }
            }
        }
    }

    /**
     * Only a click on the renew button inside the pay-expiry card opens the renew dialog. Other
     * clicks on that card just run the base handling.
     */
    private val payNoticeCallback = object : com.werb.library.action.MoreClickListener() {
        override fun onItemClick(view: View, position: Int) {
            super.onItemClick(view, position)
            if(view.id == R.id.llGoRenewPay){
                showRenewDialog()
            }
        }
    }

    private val liveCallback = LiveCallback(this)

    private val appBarListener = UploadItemClickListener(this)

    private val areaFeedCallback = AreaFeedCallback(this)

    /**
     * Only this first-load flag and isFirstVisible below are declared here; neither is read in
     * this class.
     */
    private var isFirstLoad = true

    private var isFirstVisible = true

    /**
     * true makes refreshCoterie swallow the first RefreshCoterieEvent it receives and clear the
     * flag. Later events are handled normally.
     */
    private var initialized = true

    private val labelClickListener = object : com.werb.library.action.MoreClickListener() {
        override fun onItemClick(view: View, position: Int) {
            super.onItemClick(view, position)
            /**
             * 最后一个是edit
             * */
            if (position == (labels.size - 1) && labels[position].type_name == LabelType.invalid.name) {
                if(coterieDetailResponse?.me?.expired == true){
                    ToastUtils.show(stringOf(R.string.try_after_renew_pay))
                    return
                }
                LabelSetActivity.start(requireActivity(), identifier)
            } else {
                // Finds the first label already marked clicked, if any; with none marked the
                // index stays -1 and nothing is cleared.
                var index = -1
                labels.forEachIndexed { indexOfLabels, label ->
                    if (label.isClicked && index == -1) {
                        index = indexOfLabels
                    }
                }
                // getOrNull makes the -1 case a no-op, so a strip with no previously marked label
                // simply gains one.
                labels.getOrNull(index)?.isClicked = false
                labels[position].isClicked = true
                labelAdapter.notifyDataSetChanged()
                // The order matters: the flags and the redraw come first, then pageIndex is
                // stored, and only then does onSortChanged(true) read pageIndex. That call pushes
                // the new label to every topic page and reloads the visible one.
                setPageIndex(position)
                onSortChanged(true)
                return
            }
        }
    }

    private val blockedCallback = ItemClickListener(this)

    private val pendingPositions = HashSet<Int>()

    /**
     * Updated by appBarListener2 as the app bar moves. isAppBarExpanded compares against EXPANDED,
     * the initial value, when refreshCoterie decides whether to refresh or expand.
     */
    internal var appBarState: AppBarStateChangeListener.State = AppBarStateChangeListener.State.EXPANDED

    private val appBarListener2 = AppBarStateListener(this)

    private var isSubscribed: Boolean = false

    private lateinit var persistedIndex: ByteArray

    //是否在Fragment内，需要手动置为true; true: 在Fragment内
    private var lazyInit: Boolean = false

    /** The check-in card, as the area feed's PunchItemClickListener: the card opens the day's subject or
     * the check-in's settings; "Check in" the day's subject, else the editor once participation is allowed. */
    private val punchFeedCallback = object : com.werb.library.action.MoreClickListener() {
        override fun onItemClick(view: View, position: Int) {
            // A click on anything that is not a SpaceActivity, or made before the space detail is
            // loaded, ends here silently.
            val data = adapter.a(position) as? SpaceActivity ?: return
            val space = coterieDetailResponse?.space ?: return
            when (view.id) {
                R.id.container, R.id.punchContent -> data.subject?.let { DailySubjectActivity.start(requireActivity(), identifier, data) }
                    ?: PunchSettingActivity.startActivity(requireActivity(), identifier, data)
                else -> when {
                    LogUtils.interceptClick(requireActivity()) -> return
                    data.subject != null -> DailySubjectActivity.start(requireActivity(), identifier, data)
                    // && binds tighter than ||, so this reads as (ended and no make-up allowed) or
                    // not yet started. For example, an ended activity with make-up allowed still
                    // reaches the permission request.
                    data.isEnded() && !data.canMakeUp() || !data.isStarted() -> return
                    else -> mPermissionViewModel.requestAuthorization(identifier, data.partitionId, Permissions.punch_card_participation.name,
                        authorized = PunchEditorLauncher(space, requireActivity(), data))
                }
            }
        }
    }

    override fun getRegister(): Register {
        return Register.CD
    }

    /**
     * Stores the index without touching label flags or pages. The label click handler sets the
     * flags itself and then calls onSortChanged.
     */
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

    /**
     * The order is required. Navigation arguments fill coterie and identifier first. The job is
     * created before any launch. Store subscriptions follow, then the views are built, subscribeUI
     * registers the view models, and loadContent(false) starts the requests. initToolbar already
     * asks for the detail once, so on creation the detail is requested twice.
     */
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        LogUtils.log("CoterieFragment onViewCreated")
        lazyInit = true
        coterie = navArgs.coterie
        isStarred = navArgs.isStarred
        isSubscribed = navArgs.isSubscribed
        identifier = coterie.identifier
        // A fresh Job per view, since onDestroyView cancels the previous one and a cancelled job
        // would reject new coroutines.
        job = Job()
        //浸入标题栏
        requireActivity().replaceStatusBarPaddingHeight(toolbar)
        requireActivity().replaceStatusBarMarginTop(refresh)

        if (navArgs.isJoinSuccess) ToastUtils.show(stringOf(R.string.enter_space_succeed))

        // A null response ends the emission before anything changes. A response without a space
        // still replaces coterieDetailResponse but skips the redraw. Otherwise it refreshes
        // uploads, stops the refresh spinner, redraws the screen and hides unInterceptView.
        SingleCoterie.observeCoterie(identifier).applySchedulers()
            .subscribe(Consumer<CoterieDetailResponse?> { response ->
                coterieDetailResponse = response ?: return@Consumer
                coterie = response.space ?: return@Consumer
                LogUtils.log("CoterieFragment SingleCoterie.observeCoterie(identifier)")
                // Called on every store emission, so each emission starts another upload-state
                // query bound to this fragment.
                observeUploads()
                stopRefreshAfterDelay()
                spaceEnterSet(response)
                unInterceptView.setGone(false)
            }).on(this)

        // The "hasReadRule" flag is posted on the same EventBus2 channel that the level-card click
        // uses. It is written into the cached member of the store so later reads agree, and it
        // updates the rule dot at once.
        ObserverStatus.observe<Boolean>("hasReadRule").subscribe(Consumer<Boolean> {
            SingleCoterie.getCoterie(identifier)?.me?.has_look_rules = it
            hasRule.setGone(!it)
        }).on(this)

        // Used only to stop the refresh spinner when the space state changes. Errors are swallowed
        // by the empty handler.
        SingleCoterie.observeCoterieState(identifier)
            .compose(applyIoMain())
            .subscribe(
                {
                    stopRefreshAfterDelay()
                },
                {
                }).on(this)

        initToolbar()
        bindHeader()
        initFeed()
        initLabels()
        subscribeUI()
        setupRefresh()
        loadContent(false)
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        LogUtils.log("CoterieFragment", "onActivityCreated")
    }

    /** Reloads the space detail, which sets up the labels and the topic pages again. */
    private fun loadTopics() = refreshCoterieFeed(false)

    /**
     * Pull-to-refresh and pay success pass true, so the arriving detail reloads the visible topic
     * page. The first load passes false. The check-in card request always runs alongside.
     */
    internal fun loadContent(loadJoined: Boolean) {
        requestPunchActivity()
        refreshCoterieFeed(loadJoined)
    }

    private fun initToolbar() {
        // For a subscribed visitor the button shows a back icon and finishes the activity.
        // Otherwise it shows the drawer icon and posts OPEN_DRAWER on EventBus2 instead.
        if (!LogUtils.shouldHideToolbarBack()) {
            toolbarBack.background =
                drawableOf(
                    MyApp.instance,
                    if (isSubscribed) R.drawable.svg_back_light else R.drawable.svg_drawer_slide
                )

            action_back.setOnClickListener {
                if (isSubscribed) {
                    requireActivity().finish()
                } else {
                    ObserverStatus.post("OPEN_DRAWER", Any())
                }
            }
        }

        // A blocked space answers every search click with a toast. In an open space, only a
        // starred user gets the search screen; for others the click does nothing.
        action_search.setOnClickListener {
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

        // The pull-to-refresh background is sized to half the screen height. For example, a 2000
        // px screen gives 1000 px.
        annoyingBg.layoutParams.height = screenHeight(MyApp.instance) / 2

        // Only a starred user can open the space icon in the photo preview, and only when the icon
        // has a URL.
        icon.setOnClickListener {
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

        // Reloads the whole space detail, which then rebuilds labels and pages. updateLabelLayout
        // is called only from initLabels.
        labelUpLayout.setOnClickListener {
            loadTopics()
        }

        icon_bg.visibility = View.VISIBLE

        // Dispatchers.Unconfined starts the block immediately on the calling thread, and
        // loadTopics never suspends, so the detail request is issued synchronously inside
        // initToolbar.
        launch(Dispatchers.Unconfined) {
            loadTopics()
        }
    }

    /**
     * The holder registrations carry identifier in their maps, so this must run after
     * onViewCreated has set identifier. Each holder type gets its own click callback: live card,
     * pay notice, settings guide, upload progress and check-in.
     */
    private fun initFeed() {
        recyclerView.isNestedScrollingEnabled = false
        recyclerView.isFocusableInTouchMode = false
        recyclerView.requestFocus()
        adapter.apply {
            e()
            a(NoticePinHolder::class.java, null,
                mapOf("identifier" to identifier))
            a(ChildSpaceViewHolder::class.java, null,
                mapOf("identifier" to identifier,
                    "clickAble" to true))

            a(LiveViewHolder::class.java,
                liveCallback,
                mapOf("identifier" to identifier,
                    "show_minimize" to true))

            a(com.werb.library.link.RegisterItem(R.layout.layout_view_notice_blocked,
                NoticeBlockedViewHolder::class.java))
            a(com.werb.library.link.RegisterItem(R.layout.layout_view_notice_pay,
                ExpirePromptHolder::class.java,
                payNoticeCallback))
            a(SettingGuideViewHolder::class.java, blockedCallback)
            a(com.werb.library.link.RegisterItem(R.layout.layout_view_topic_upload,
                UploadProgressHolder::class.java,
                appBarListener))
            a(PunchFeedViewHolder::class.java,
                punchFeedCallback,
                mapOf("identifier" to identifier,
                    "fromAreaFeed" to false))
            a(recyclerView)
        }
    }

    /**
     * Sets the first layout manager and registers the single label holder with labelClickListener,
     * so every label click goes through that listener.
     */
    private fun initLabels() {
        updateLabelLayout()
        labelAdapter.apply {
            a(com.werb.library.link.RegisterItem(R.layout.widget_indicator_label,
                LabelIndicatorViewHolder::class.java,
                labelClickListener,
                mapOf("identifier" to identifier)))
            a(labelRecycleView)
        }
    }

    /**
     * Toggles between two layouts. A horizontal LinearLayoutManager gives way to a flow layout
     * with unlimited lines, no padding and the arrow turned 180°. Any other manager (including
     * none) becomes a horizontal list with 30 dp right padding that leaves room for the arrow, and
     * the arrow returns to 0°.
     */
    private fun updateLabelLayout() {
        labelUp.background = drawableOf(requireActivity(), R.drawable.svg_arrow_down_black)
        labelRecycleView.apply {
            layoutManager =
                if (layoutManager is LinearLayoutManager) {
                    setPadding(0, 0, 0, 0)
                    labelUp.animate().setDuration(100).rotation(180f).start()
                    FlowLayoutManager().apply {
                        setMaxLines(Float.MAX_VALUE)
                    }
                } else {
                    setPadding(0, 0, dpToPx(30f), 0)
                    labelUp.animate().setDuration(100).rotation(0f).start()
                    LinearLayoutManager(requireActivity(), LinearLayoutManager.HORIZONTAL, false)
                }
        }
    }

    /**
     * The rule dot shows only when the member record explicitly says the rules were not read. With
     * no detail yet, it is hidden.
     */
    private fun bindHeader() {
        hasRule.visibleIf(coterieDetailResponse?.me?.has_look_rules == false)

        val s = coterie
        val url = icon.getTag(R.id.feed_icon) as String?
        if (url == null || url != s.icon?.url) {
            val request = GlideLoader.with(this)
                .load(s.icon?.url)
                .error(requireActivity().defaultDrawable())
                .transform(com.werb.a.b(3f, R.color.color_FFFFFF.color()))
            icon.setTag(R.id.feed_icon, s.icon?.url)
            request.into(icon)

            GlideLoader.with(this)
                .load(s.icon?.url)
                .transform(com.werb.a.b(1.5f, R.color.color_FFFFFF.color()))
                .error(requireActivity().defaultDrawable(com.werb.a.b(1.5f, R.color.color_FFFFFF.color())))
                .into(action_avatar)

        }
        spaceName.text = s.name

        // consumes clicks on the name without any action
        spaceName.setOnClickListener {
        }
        // Only pay-kind spaces get the pay icon after the name. Names of 14 or more characters
        // drop from 20 dp to 18 dp; for example, a 15-character name is drawn at 18 dp.
        if (s.kind == KindMode.pay.name) {
            val drawable = requireActivity().compatDrawable(R.drawable.pay_kind)
            drawable.setBounds(0, 0, drawable.minimumWidth, drawable.minimumHeight)
            spaceName.setCompoundDrawables(null, null, drawable, null) //设置图片在文字的右边
            spaceName.setCompoundDrawablePadding(10)
            if (spaceName.text.length >= 14) {
                spaceName.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 18f)
            } else {
                spaceName.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 20f)
            }
        }

        // bindVip runs only once a detail is known. On the first bindHeader from onViewCreated,
        // the detail is normally still null.
        coterieDetailResponse?.let {
            log("coterieDetailResponse?")
            bindVip(it)
        }

        // Builds the arguments through NotifyFragmentArgs so the bundle has the shape that
        // destination expects: interact type with an empty title.
        interactMessageLL.setOnClickListener {

            val bundle = Bundle()
            bundle.putString("type", NewNoticeType.interact.name)
            bundle.putString("title", "")
            val arg = NotifyFragmentArgs.fromBundle(bundle).toBundle()

            findNavController()
                .navigate(R.id.NotifyFragment, arg)
        }
    }

    /**
     * The VIP card stays hidden when vip is null, or when isVip is false and vipStatus is 0. For
     * example, isVip false with vipStatus 1 shows the disabled card with the open-VIP title. This
     * method only makes the views visible and never hides them again.
     */
    private fun bindVip(it: CoterieDetailResponse) {
        if (it.vip == null) return

        if (it.vip?.isVip == false && it.vip?.vipStatus == 0) {
            return
        }

        vipBg.visibility = View.VISIBLE
        vipIconCard.visibility = View.VISIBLE
        space.visibility = View.VISIBLE
        vipTitle.visibility = View.VISIBLE
        if (it.vip?.isVip == true) {
            GlideLoader.load(vipIconCard)
                .load(R.drawable.vip_icon)
                .into(vipIconCard)

            vipTitle.text = it.vip!!.vipName
            vipTitle.setTextColor(R.color.color_764A30.color())

            GlideLoader.load(vipBg)
                .load(R.drawable.svg_vip_card_bg)
                .into(vipBg)

        } else {
            GlideLoader.load(vipIconCard)
                .load(R.drawable.svg_vip_icon_disable)
                .into(vipIconCard)

            vipTitle.text = R.string.open_vip_title.string
            vipTitle.setTextColor(R.color.color_868686.color())

            GlideLoader.load(vipBg)
                .load(R.drawable.svg_vip_card_bg_disable)
                .into(vipBg)

        }
        // Posted so the widths are measured first. With a non-empty identifier the cap is the
        // title width minus the level layout minus 12. For example, 300 − 120 − 12 = 168 px.
        vipTitle.post {
            val width = vipTitle.let {
                if (identifier.isEmpty()) {
                    vipIconCard.width + it.width + 12
                } else {
                    vipTitle.width - userLevelLayout.width - 12
                }
            }
            vipTitle.maxWidth = width
        }
    }

    /**
     * Draws the member part of the header: the avatar with a size suffix for its view, the role
     * badge, the level icon and title, the experience text and progress, and the level-card click.
     * Nothing is drawn when the detail has no member.
     */
    private fun bindUserInfo(b: CoterieDetailResponse) {
        b.me?.let { user ->
            GlideLoader.load(avatar)
                .load(user.avatar.url + ImageUrlHelper.buildOssSizeSuffix(avatar))
                .transform(com.werb.a.b(2f, R.color.color_FFFFFF.color()))
                .placeholder(R.drawable.svg_select_user_head_img_default_img)
                .into(avatar)

            // Only admin and co_admin get a badge. Every other role hides it, so a demoted user
            // loses the badge on the next redraw.
            when (user.role) {
                UserRole.admin -> {
                    adminIcon.show = true
                    val drawable = MyApp.instance.drawable(R.drawable.svg_admin)
                    adminIcon.background = drawable
                }
                UserRole.co_admin -> {
                    adminIcon.show = true
                    val drawable = MyApp.instance.drawable(R.drawable.svg_co_admin)
                    adminIcon.background = drawable
                }
                else -> adminIcon.show = false
            }

            GlideLoader.with(this)
                .load(levelIconOf(user.level))
                .into(levelIcon)

            // When the space uses custom titles, the member's own title replaces the text. A null
            // title keeps whatever text the view already holds.
            val spaceCustom = b.space?.custom_title == true

            if (spaceCustom) {
                levelTitle.visibility = View.VISIBLE

                levelTitle.setLevelStyleFor(user.level)

                levelTitle.text = user.title ?: levelTitle.text.toString()

                levelTitle.post(VipBadgeRunnable(user, this, b))
            } else {
                levelTitle.visibility = View.GONE

            }

            userLevelExpText.text = user.experiences.toString()
            var margin = 4f.dp
            val me = b.space?.custom_title == true
            val hasVerExp = b.vip?.vipStatus == 1
            val shouldVerExp = b.vip?.vipStatus == 0 && b.me?.is_vip == true

            // spaceCustom and me come from the same field. The experience text is shown only when
            // there are no custom titles, vipStatus is not 1, and it is not the case that
            // vipStatus is 0 while the member is a VIP.
            val noPermission = !(spaceCustom || me || hasVerExp || shouldVerExp)
            userLevelExpText.visibleIf(noPermission)
            userLevelExpTips.visibleIf(noPermission)

            if (!hasVerExp && !shouldVerExp && me) {
                margin = 4f.dp
            }

            // Every branch here sets the same 4 dp margin. The only layout change is re-anchoring
            // hasRule after the level icon when a VIP status applies and titles are not custom.
            if (hasVerExp || shouldVerExp) {
                if (!me) {
                    margin = 4f.dp
                    val cs = ConstraintSet()
                    cs.clone(clCoterieCard)
                    cs.connect(hasRule.id, ConstraintSet.START, levelIcon.id, ConstraintSet.END)
                    cs.applyTo(clCoterieCard)
                }
            }

            if ((hasVerExp || shouldVerExp) && me) {
                margin = 4f.dp
            }

            userLevelArrow.layoutParams =
                (userLevelArrow.layoutParams as? ConstraintLayout.LayoutParams)?.apply {
                    marginStart = margin
                }

            // Experience as a percentage of suffer, truncated. For example, 45 of 200 gives 22.5,
            // shown as 22. With suffer at 0, a positive experience gives Int.MAX_VALUE and 0/0
            // gives 0, following Kotlin's Double-to-Int rules.
            userLevelProgress.progress = (user.experiences.toDouble() / user.suffer * 100).toInt()

            // Marks the rules as read on the EventBus2 channel that onViewCreated observes.
            // Expired members then get a toast instead of the grades screen.
            userLevelLayout.setOnClickListener {
                AppPreferences.post("hasReadRule", true)

                if (b?.me?.expired == true) {
                    ToastUtils.show(R.string.try_after_renew_pay.string)
                } else {
                    MyGradesActivity.start(requireActivity(), identifier)
                }
            }
        }
    }

    /**
     * Posted to levelTitle so the widths it reads are measured. The result caps vipTitle; with an
     * empty identifier it adds the title and icon widths from custom titles to the icon width plus
     * 12.
     */
    class VipBadgeRunnable(
        val me: UserInfo,
        val host: CoterieFragment,
        val detail: CoterieDetailResponse?
    ) : Runnable {
        override fun run() {
            host.levelTitle.let {
                val emptySpaceIdentifier = host.identifier.isEmpty()
                var tmp = 0

                if (detail?.space?.custom_title == true) {
                    val titleWidth = host.levelTitle.width
                    val badgeWidth = host.levelIcon.width
                    tmp = titleWidth + badgeWidth
                }

                val width =
                    if (emptySpaceIdentifier) {
                        host.levelIcon.width + tmp + 12
                    } else {
                        // This is the same cap that bindVip computes. Whichever of the two posted
                        // runnables runs last decides vipTitle.maxWidth.
                        host.vipTitle.width - host.userLevelLayout.width - 12
                    }
                host.vipTitle.maxWidth = width
            }
        }
    }

    /**
     * Lazily reads CoterieFragmentArgs from the arguments on first access, which happens in
     * onViewCreated.
     */
    private val navArgs: CoterieFragmentArgs by navArgs()

    private var homeViewModel: CoterieViewModel? = null

    private var editorViewModel: TopicEditorRepository? = null

    private lateinit var permissionViewModel: PermissionViewModel

    /**
     * homeViewModel and topicsViewModel are shared with the activity, while the sign-in and
     * permission models belong to this fragment. A new TopicEditorRepository is created on each
     * call.
     */
    private fun subscribeUI() {
        homeViewModel = ViewModelProvider(requireActivity()).get(CoterieViewModel::class.java)
        topicsViewModel = ViewModelProvider(requireActivity(), TopicsViewModel.Factory())
                .get(TopicsViewModel::class.java)

        mSignInModel = ViewModelProvider(this).get(SignInViewModel::class.java)
        permissionViewModel = ViewModelProviders.of(this, PermissionViewModel.Factory())
                .get(PermissionViewModel::class.java)
        editorViewModel = TopicEditorRepository()

        log("subscribeUI", "CoterieFragment${topicsViewModel} ${topicsViewModel.likeStatusLiveData.hasActiveObservers()}")
        // A null or false like status means topics have finished loading. That triggers a share
        // thumbnail and a live-entry reload for this space.
        topicsViewModel.likeStatusLiveData.observe(viewLifecycleOwner, {
            log("subscribeUI", "CoterieFragment loading observe $it $topicsViewModel")
            if (it == null || !it) {
                buildShareThumb()
                liveListViewModel.loadLiveEntry(identifier)
            }
        })
        // The sort patterns are read once here. Later changes to TipConfigLiveData do not reach an
        // already built pager.
        val list = TipConfigLiveData.getSortPatterns().value

        if (list != null) {
            sortPatterns = list
        } else {
            sortPatterns = TipRankingHelper.defaultSortPatterns()
        }

        // Only updateCoterieFeed is handled. A server toast shows a dialog and skips every other
        // step, so the spinner keeps running. A detail without a member means the user was
        // removed: toast, then a jump home after one second, unless the view is gone or the
        // fragment is detached.
        feedViewModel.detailLiveData.observe(viewLifecycleOwner, {
            if (it != null) {
                when (it.first) {
                    CoterieUiAction.updateCoterieFeed -> {
                        if (idleHandler == null) {
                            idleHandler = Factory.FragmentIdleHandler(WeakReference(this))
                            idleHandler?.let { handler ->
                                Log.d(tag, "addIdleHandler")
                                Looper.myQueue().addIdleHandler(handler)
                            }
                        }
                        val detail = it.second

                        detail.toast?.let { toast ->
                            val dialog = AskDialog.newInstance().apply {
                                content(toast)
                                negative()
                                // no close icon to hide: AskDialog has none

                                positive(getStringById(R.string.hao)) {
                                    dismiss()
                                }

                                negative {
                                    dismiss()
                                }

                                show(this@CoterieFragment.childFragmentManager, AskDialog::class.java.simpleName)
                            }

                        } ?: run {
                            // The force flag from refreshCoterieFeed travels with this detail, so
                            // only refreshes started with true reload the visible page.
                            stopRefreshAfterDelay()

                            if (detail.me != null) {
                                spaceEnterSet(detail, forceRefresh)
                                liveListViewModel.reformatIdentifier(identifier)
                                log(" adapter.refreshPunch()")
                                adapter.refreshAdapter()
                                feedLoaded = true
                            } else {
                                ToastUtils.show(getStringById(R.string.user_remove_space))

                                launch {
                                    delay(1000)
                                    if ((view == null) or !isAdded) return@launch
                                    // Pops the back stack up to and including tab_home, so a back
                                    // press does not return to the space the user was removed
                                    // from.
                                    findNavController().navigate(R.id.action_back_home,
                                            null,
                                            NavOptions.Builder().setPopUpTo(R.id.tab_home, true).build())
                                }
                            }
                        }


                    }
                    else -> {}
                }
            }
        })

        // Both live icons are hidden first, then at most one is shown. Admin and co_admin use
        // adminLiveEnabled and all other roles use memberLiveEnabled. A public live with status 2
        // or 4 shows the animated icon; any other status, or no public live, shows the static
        // icon.
        liveListViewModel.liveEntry.observe(viewLifecycleOwner, {
            requireView().findViewById<AppCompatImageView>(ViewIds.action_live).setVisible(false)
            requireView().findViewById<LottieAnimationView>(ViewIds.action_living).setVisible(false)
            requireView().findViewById<LottieAnimationView>(ViewIds.action_living).cancelAnimation()
            val isOwner = if (coterieDetailResponse?.me?.role == UserRole.admin) {
                it.adminLiveEnabled
            } else {
                if (coterieDetailResponse?.me?.role == UserRole.co_admin) {
                    it.adminLiveEnabled
                } else {
                     it.memberLiveEnabled
                }
            }
            it.publicLive?.let { live ->
                if (live.status == 2 || live.status == 4) {
                    requireView().findViewById<LottieAnimationView>(ViewIds.action_living).setVisible(isOwner)
                    if (isOwner) {
                        requireView().findViewById<LottieAnimationView>(ViewIds.action_living).playAnimation()
                    }
                } else {
                    requireView().findViewById<AppCompatImageView>(ViewIds.action_live).setVisible(isOwner)
                }
            } ?: kotlin.run {
                requireView().findViewById<AppCompatImageView>(ViewIds.action_live).setVisible(isOwner)
            }

            updateLiveCard(it.publicLive)
        })

        // Applies a sign-in locally: marks today signed, adds a day to the streak and adds the
        // reward experience, pushes the member into CoterieStore and redraws. A null value is
        // skipped, and posting null at the end means a re-attached observer does not replay the
        // sign-in.
        mSignInModel.signInModel.observe(viewLifecycleOwner, {
            if (it == null) {
                return@observe
            }
            val experience = it.remind_serial.remind_suffer

            coterieDetailResponse?.apply {
                me?.apply {
                    this.today_sign_in = true
                    this.serial_sign_in_days += 1
                    this.experiences += experience
                    CoterieStore.dispatch(CoterieAction.CoterieMeUpdate(this@CoterieFragment.identifier, this))
                }

                spaceEnterSet(this)
            }


            EventBus.post(SignInMsg(identifier, coterie.me?.id
                    ?: "", it))

            // Passes the first addition flagged high_light, or null when there is none, along with
            // the toast to the experience and level dialog.
            requireActivity().showExtraExpAndLevelDialog(
                    identifier ?: "",
                    it.additions?.find { addition -> addition.high_light },
                    it.toast)

            mSignInModel.signInModel.postValue(null)
        })

        // Any cache change recounts from the latest cache map. A null map counts as zero unread
        // spaces.
        chatListViewModel.cacheChanged.observe(viewLifecycleOwner, {
            updateNotificationCount(chatListViewModel.coterieCacheInfo.value)
        })

        chatListViewModel.coterieCacheInfo.observe(viewLifecycleOwner, {
            updateNotificationCount(it)

            // The interact row is shown only when the formatted unread count is non-empty. When
            // there is no cache entry for this space, or it has no interact message, the final
            // line hides the row. If the context is null, the row is left unchanged.
            it[identifier]?.let { cacheInfo ->
                cacheInfo.interactMessage?.let { interactMessage ->
                    if (!TextUtils.isEmpty(interactMessage.unReadCount.formatCount())) {
                        this@CoterieFragment.context?.let { thisContext ->
                            requireView().findViewById<LinearLayout>(ViewIds.interactMessageLL).setVisible(true)
                            requireView().findViewById<LinearLayout>(ViewIds.interactMessageLL).setCornerBackground(
                                    100f,
                                    R.color.color_FFFFFF.getColorById()
                            )
                            requireView().findViewById<EmojiAppCompatTextView>(ViewIds.interactMessageContent).text =
                                    String.format(
                                            getStringById(R.string.interact_message),
                                            interactMessage.unReadCount.formatCount()
                                    )
                            GlideLoader.with(thisContext)
                                    .load(interactMessage.avatar)
                                    .placeholder(R.drawable.svg_select_user_head_img_default_img)
                                    .transform(com.werb.a.e())
                                    .into(requireView().findViewById<AppCompatImageView>(ViewIds.interactMessageAvatar))
                        }
                    } else {
                        requireView().findViewById<LinearLayout>(ViewIds.interactMessageLL).setVisible(false)
                    }

                    return@observe
                }

            }
            requireView().findViewById<LinearLayout>(ViewIds.interactMessageLL).setVisible(false)
        })


        // Any non-null parse status is treated as a failure toast. It is then cleared so the next
        // observer or rotation does not show it again.
        parseViewModel.parseStatus.observe(viewLifecycleOwner, Observer { t ->
            if (t == null) {
                return@Observer
            }
            ToastUtils.show(getStringById(R.string.video_play_failed))
            parseViewModel.parseStatus.value = null
        })


        parseViewModel.parseResult.observe(viewLifecycleOwner, Observer { t ->
            if (t == null) {
                return@Observer
            }
            val key = t.first
            val value = t.second

            // Results are keyed by space identifier because the view model is activity-wide. A
            // result for another space is left in place for its owner.
            if (coterie.identifier != key) {
                return@Observer
            }

            val video = AttachmentVideo().apply {
                duration = value.duration
                id = value.id
                cover = value.cover
            }

            VideoFullActivity.start(
                    requireActivity(),
                    identifier,
                    value.id,
                    VideoFullActivity.FEED_SOURCE,
                    video
            )

            parseViewModel.parseResult.value = null
        })
    }

    /**
     * Sums the unread counts of every other space in the cache plus the chat unread count. For
     * example, the other spaces hold 3 and 2, the current one holds 5, and chat unread is 4: the
     * badge shows 9.
     */
    private fun updateNotificationCount(cacheInfo: ConcurrentHashMap<String, CoterieCacheInfo>?) {
        if (hideNotifications) {
            allNotificationCountTv.setVisible(false)
        } else {
            val count = cacheInfo?.filter {
                identifier != it.key
            }?.entries?.sumBy {
                it.value.countUnread()
            } ?: 0
            allNotificationCountTv.setTextAndColor("${count + (chatListViewModel.unreadCount.value ?: 0)}", R.color.transparent)
        }
    }

    /**
     * Waits 1400 ms before ending an active refresh so the finish animation is seen. It does
     * nothing when no refresh is running, and the delay is cancelled with the view's job.
     */
    private fun stopRefreshAfterDelay() {
        if (refresh.isRefreshing()) {
            launch {
                delay(1400)
                refresh.setRefreshing(false)
            }
        }
    }

    /**
     * Returns 0 when the space is not blocked, 1 for a blocked admin, whose feed stays and whose
     * notice card is replaced, and 2 for any other blocked member, whose feed is cleared and whose
     * pager and labels are hidden. A blocked_days value of 0 selects the permanent-block text.
     */
    private fun applyBlockedState(): Int {
        if (coterie.blocked) {
            val blockedTxt = if (coterie.blocked_days == 0) {
                stringOf(R.string.block_coterie_notice_forever)
            } else {
                String.format(
                    MyApp.instance.stringFrom(R.string.block_coterie_notice),
                    coterie.blocked_days
                )
            }
            val blockState: Int
            if (coterieDetailResponse?.me?.role == UserRole.admin) {
                blockState = 1
                // 如果是管理员，则Feed数据不会被清理
                // 移除View
                adapter.a().filterIsInstance<ListGuideItem>().firstOrNull()?.let {
                    adapter.c(it)
                }
                adapter.addFirstItem(ListGuideItem(blockedTxt))
            } else {
                blockState = 2
                //非管理员，Feed数据会清理显示屏蔽View
                adapter.c()
                adapter.addFirstItem(ListGuideItem(blockedTxt))
                //移除掉分类
                feedsViewPager.visibility = View.GONE
                labelLayout.visibility = View.GONE
            }
            return blockState
        } else {
            // 移除View
            adapter.a().filterIsInstance<ListGuideItem>().firstOrNull()?.let {
                adapter.c(it)
            }
        }
        return 0
    }

    /**
     * Any existing guide placeholder is removed first, so repeated redraws never stack cards. Only
     * an admin of a space whose guide_confirmed is explicitly false gets a new one.
     */
    private fun addGuideCard() {
        adapter.a().filterIsInstance<PlaceholderHolder>().firstOrNull()?.let {
            adapter.c(it)
        }
        val detail = coterieDetailResponse
        if (detail?.me?.role == UserRole.admin && detail?.space?.guide_confirmed == false) {
            adapter.addFirstItem(PlaceholderHolder())
        }
    }

    /**
     * While pulling, distance drives the progress ring (0.37 becomes 37) and the background is
     * stretched by a fifth of the drag (a 100 px drag gives 40 px). Releasing calls
     * loadContent(true), so the visible page reloads.
     */
    private fun setupRefresh() {
        val anim = AnimationUtils.loadAnimation(requireActivity(), R.anim.rotate_anim_loading)

        refresh.setRefreshHeight(dp(48f).toFloat())
        refresh.addRefreshStateListener(object : AnnoyingRefresh.RefreshStateListener {
            override fun onPulling(view: View, delatY: Float, distance: Float) {
                if (distance == 0F) progressBar.visibility = View.VISIBLE
                progressBar.setProgress((distance * 100).toInt())
                annoyingBg.update((delatY / 2.5).toInt(), distance)
            }

            override fun onRefreshStart() {
                progressBar.visibility = View.INVISIBLE
                animation_view.visibility = View.VISIBLE
                animation_view.playAnimation()
                animation_view.startAnimation(anim)
            }

            override fun onRefreshFinish() {
                animation_view.visibility = View.GONE
                animation_view.cancelAnimation()
                animation_view.clearAnimation()
            }
        })
        refresh.setOnRefreshListener(object : AnnoyingRefresh.OnRefreshListener {
            override fun onRefresh() {
                loadContent(true)
            }
        })
    }

    /**
     * Needs a TopicPagerAdapter whose current page is a TopicsFragment; otherwise nothing happens.
     * Every topic page gets the current label index and the sort key of whichever sort bar is
     * visible. With refresh true, only the current page reloads; the others have loading cleared
     * and show a placeholder.
     */
    override fun onSortChanged(refresh: Boolean) {
        val pagerAdapter = feedsViewPager.adapter
        if (pagerAdapter is TopicPagerAdapter) {
            val targetFragment = pagerAdapter.currentFragment()
            if (targetFragment is TopicsFragment) {
                childFragmentManager.fragments
                        .filterIsInstance<TopicsFragment>()
                        .forEach { shouldRefreshFragment ->
                            val key =
                                    if (floatDesView.visibility == View.VISIBLE) floatDesView.selectedKey else desView.selectedKey
                            shouldRefreshFragment.applyLabelAndSort(pageIndex, key)
                            if (refresh && shouldRefreshFragment == targetFragment) {
                                shouldRefreshFragment.showPlaceHolder()
                                targetFragment.loadFirstPage()
                            } else {
                                shouldRefreshFragment.loading = false
                                shouldRefreshFragment.showPlaceHolder()
                            }
                        }
            }
        }
    }

    /**
     * Fragment-scoped. refreshCoterieFeed asks it for the detail, and subscribeUI observes its
     * detailLiveData.
     */
    private val feedViewModel by lazy { ViewModelProviders.of(this).get(CoterieFeedViewModel::class.java) }

    /**
     * Page indices shared with FeedBehaviour. A blank-tab click removes the current page from it.
     */
    private val topicIds = HashSet<Int>()

    /**
     * Scrolls the current page to the top, then stops if the detail has no space identifier. The
     * old page listener is swapped for a new one so they never stack. The adapter is built only
     * the first time; after that, existing pages reload only when refresh is true.
     */
    private fun setupFeedPager(detailResponse: CoterieDetailResponse, refresh: Boolean) {
        refreshTopics()
        val spaceIdentifier = detailResponse.space?.identifier ?: return
        val pinnedLabels = detailResponse.pinned_labels
        toggleLabelVisibility(pinnedLabels)

        behaviour?.let {
            requireView().findViewById<TopicViewPager>(R.id.feedsViewPager).removeOnPageChangeListener(it)
        }
        behaviour = FeedBehaviour(
            topicIds,
            requireView().findViewById<AppBarLayout>(R.id.appbar),
            requireView().findViewById<FloatDESView>(R.id.floatDesView)
        )

        behaviour?.run {
            requireView().findViewById<TopicViewPager>(R.id.feedsViewPager)
                .addOnPageChangeListener(this)
        }
        if (requireView().findViewById<TopicViewPager>(R.id.feedsViewPager).adapter != null) {
            if (refresh) {

                (requireView().findViewById<TopicViewPager>(R.id.feedsViewPager).adapter as? TopicPagerAdapter)
                    ?.let { adapter ->
                        (adapter.currentFragment() as? TopicsFragment)?.run {
                            this@CoterieFragment.childFragmentManager.fragments.forEach {
                                if (it is TopicsFragment) it.loadPinnedLabels()
                            }
                            loadFirstPage()
                        }
                    }
            }

        } else {
            val sortType = detailResponse.space?.sort_pattern

            if (sortPatterns.isEmpty()) sortPatterns = TipRankingHelper.defaultSortPatterns()
            // Picks the start tab from the space's sort_pattern. For example, with patterns hot,
            // new and reply and a stored "new", the index is 1. A null or empty pattern gives 0,
            // and an unknown key gives -1, which is then reset to 0.
            val pos = if (sortType.isNullOrEmpty()) 0 else sortPatterns.indexOfFirst { it.pattern_key == sortType }
            val finalPos = if (pos < 0 || pos > sortPatterns.size) 0 else pos

            requireView().findViewById<TopicViewPager>(R.id.feedsViewPager).adapter =
                TopicPagerAdapter(
                    childFragmentManager, tabs, FeedPageParam(
                        identifier = spaceIdentifier,
                        tabPos = requireView().findViewById<DESView>(R.id.desView).tabPos,
                        sortPattern = sortPatterns[finalPos].pattern_key
                    )
                )
            // Both sort bars get the same pager, labels and start index, so the floating copy
            // shown on scroll matches the in-line one.
            requireView().findViewById<FloatDESView>(R.id.floatDesView).setup(
                requireView().findViewById<TopicViewPager>(R.id.feedsViewPager),
                pinnedLabels,
                listener = this,
                currentPos = finalPos,
                sortPatterns = sortPatterns
            )
            requireView().findViewById<DESView>(R.id.desView).setup(
                requireView().findViewById<TopicViewPager>(R.id.feedsViewPager),
                pinnedLabels,
                listener = this,
                currentPos = finalPos,
                sortPatterns = sortPatterns
            )
        }
        requireView().findViewById<TopicViewPager>(R.id.feedsViewPager).visibility = View.VISIBLE
        // Keeps up to 10 pages on each side of the current one alive, so tab switches do not
        // rebuild topic lists.
        requireView().findViewById<TopicViewPager>(R.id.feedsViewPager).offscreenPageLimit = 10


        // A click on the blank area of the floating bar resets the behaviour and scrolls the
        // current page to the top.
        requireView().findViewById<FloatDESView>(R.id.floatDesView).setOnTabBlankClickListener {
            behaviour?.reset()
            (requireView().findViewById<TopicViewPager>(R.id.feedsViewPager).adapter as? TopicPagerAdapter)
                ?.let { adapter ->
                    (adapter.currentFragment() as? TopicsFragment)?.run {
                        this.scrollToTop()
                    }

                    // stop tracking the page that is currently shown
                    topicIds.removeAll {
                        it == requireView().findViewById<TopicViewPager>(R.id.feedsViewPager).currentItem
                    }
                }
        }
    }

    /**
     * Only scrolls the current topic page to its top. It does not reload anything.
     */
    private fun refreshTopics() {
        (requireView().findViewById<TopicViewPager>(R.id.feedsViewPager).adapter as? TopicPagerAdapter)
            ?.let { adapter ->
                (adapter.currentFragment() as? TopicsFragment)?.run {
                    this.scrollToTop()
                }
            }
    }

    /**
     * For non-admins, state 2 is downgraded to 0. State 0 adds a failed card. State 1 removes any
     * progress card. State 2 shows progress restored from the preference saved under identifier.
     * Any other state shows progress 0.
     */
    private fun observeUploads() {
        val disposable = mTopicEditorRepository.getUploadTopic(identifier)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe({
                if (coterieDetailResponse?.me?.role != UserRole.admin && it.isUpload == 2) {
                    it.isUpload = 0
                }
                selectLabel(it.id)
                when (it.isUpload) {
                    0 -> {
                        labelAdapter.addFirstItem(UploadProgress(false))
                    }
                    1 -> {
                        val index = labelAdapter.hasUploadProgress()
                        if (index != -1) {
                            labelAdapter.b(index)
                            requireView().findViewById<RecyclerView>(R.id.recyclerView)
                                .post { requireView().findViewById<RecyclerView>(R.id.recyclerView).invalidateItemDecorations() }
                        }
                    }
                    2 -> labelAdapter.addFirstItem(
                        UploadProgress(
                            true,
                            getSpInt(requireActivity(), identifier, 0) ?: 0
                        )
                    )
                    else -> labelAdapter.addFirstItem(UploadProgress(true, 0))
                }
            }, {
                // An empty-result error means there is no pending upload row for this space, so a
                // stale progress card is removed. Other errors are ignored.
                if (it is EmptyResultSetException) {
                    val index = labelAdapter.hasUploadProgress()
                    if (index != -1) {
                        labelAdapter.b(index)
                        requireView().findViewById<RecyclerView>(R.id.recyclerView)
                            .post { requireView().findViewById<RecyclerView>(R.id.recyclerView).invalidateItemDecorations() }
                    }
                }
            })
        bind(disposable, this)
    }

    /**
     * Does nothing when the space has no theme color. In that case the fab click listener below is
     * never set either, since it is attached only inside this block.
     */
    private fun applyThemeColor() {
        coterie.theme_color?.run {
            val color = color()

            // set background color
            requireView().findViewById<FloatDESView>(R.id.floatDesView)
                    .background = createGradientDrawable(covert())

            // set edge gradient color
            val leftEdgeDrawable = GradientDrawable()
            leftEdgeDrawable.shape = GradientDrawable.OVAL
            leftEdgeDrawable.colors = covert()
            leftEdgeDrawable.orientation = GradientDrawable.Orientation.LEFT_RIGHT

            // set edge stroke color
            val edgeDrawable = GradientDrawable()
            edgeDrawable.shape = GradientDrawable.OVAL
            edgeDrawable.setColor(Color.TRANSPARENT)
            edgeDrawable.setStroke(requireActivity().getDimenPx(R.dimen.dimen_1), getColorRes(R.color.black_text_8))

            // put the two drawables into a layerDrawable
            val layerDrawable = LayerDrawable(arrayOf(leftEdgeDrawable, edgeDrawable))

            requireView().findViewById<FrameLayout>(R.id.fb).background = layerDrawable

            //set bg
            requireView().findViewById<AnnoyingBackground>(R.id.annoyingBg).bgColor.alpha = 0f
            val gradientDrawable = createGradientDrawable(covert())

            requireView().findViewById<AnnoyingBackground>(R.id.annoyingBg).setBackgroundImage(coterie.bg_image?.url, gradientDrawable)

            //update progressbar color
            val colorFilter = SimpleColorFilter(color)
            requireView().findViewById<AnnoyingProgressBar>(R.id.progressBar).setProgressColor(color)
            requireView().findViewById<LottieAnimationView>(R.id.animation_view)
                    .addValueCallback(
                            KeyPath("color-layer", "**"),
                            LottieProperty.COLOR_FILTER,
                            LottieValueCallback(colorFilter)
                    )

            // fab
            requireView().findViewById<AppCompatImageView>(R.id.fab).setOnClickListener {
                // The checks run in order: double tap, visitor, blocked space, expired membership.
                // Only then is the pending upload state read. States 0 and 2 forbid a new post;
                // any other state, or no row at all, goes to the create permission check.
                if (isFastClick()) {
                    return@setOnClickListener
                }

                if ((context as AppCompatActivity).isNotLoggedIn()) return@setOnClickListener

                if (coterie.blocked) {
                    ToastUtils.show(getStringRes(R.string.try_after_unblocked))
                    return@setOnClickListener
                }

                if (coterieDetailResponse?.me?.expired == true) {
                    ToastUtils.show(getStringRes(R.string.try_after_renew_pay))
                    return@setOnClickListener
                }

                val disposable = mTopicEditorRepository.getUploadTopic(identifier)
                        .subscribeOn(Schedulers.io())
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribe({
                            if (it.isUpload != 0 && it.isUpload != 2) {
                                coterieDetailResponse?.let { detail -> getTopicCreatePermission(detail) }
                            } else {
                                ToastUtils.show(getStringRes(R.string.is_not_enable_publish_topic))
                            }
                        }, {
                            if (it is EmptyResultSetException) {
                                coterieDetailResponse?.let { detail -> getTopicCreatePermission(detail) }
                            }
                        })
                bind(disposable, this@CoterieFragment)
            }
        }
    }

    /**
     * Unwraps the activity-scoped view model that subscribeUI stores; it throws if used before
     * that.
     */
    private val newHomeViewModel get() = homeViewModel!!

    private val feedListener = FeedListener(adapter, this)

    /**
     * The sign-in button has two looks. Once signed in today it is grey with an arrow, shows the
     * streak days and has no outline. Before signing in it uses the theme color (grey when none)
     * for its text, icon and 1.5 dp outline. Nothing changes when the detail has no member.
     */
    private fun initPostBg(response: CoterieDetailResponse?) {
        response?.me?.let {
            val drawable = requireActivity().drawable(R.drawable.svg_sign_in)
            var iconColor: Int
            if (it.today_sign_in) {
                requireView().findViewById<AppCompatImageView>(
                        ViewIds.post_arrow_icon
                ).visibility = View.VISIBLE
                iconColor = color(R.color.color_9B9A9A)
                requireView().findViewById<EmojiAppCompatTextView>(ViewIds.publish)
                        .text = String.format(string(R.string.sign_in_days), it.serial_sign_in_days)
                requireView().findViewById<RelativeLayout>(ViewIds.postLayout).background = null
                requireView().findViewById<RelativeLayout>(ViewIds.postLayout).run {
                    setPadding(
                            0,
                            requireActivity().dimensionPixelSize(R.dimen.dimen_6),
                            0,
                            requireActivity().dimensionPixelSize(R.dimen.dimen_6)
                    )
                }
                requireView().findViewById<EmojiAppCompatTextView>(ViewIds.publish).setTextColor(color(R.color.color_9B9A9A))
            } else {
                requireView().findViewById<AppCompatImageView>(ViewIds.post_arrow_icon).visibility = View.GONE
                iconColor = response.space?.theme_color?.color() ?: color(R.color.color_9B9A9A)
                requireView().findViewById<EmojiAppCompatTextView>(ViewIds.publish)
                        .text = string(R.string.sign_in)
                requireView().findViewById<RelativeLayout>(ViewIds.postLayout)
                        .background = (MyApp.instance.backgroundDrawable(R.drawable.widget_space_post_bg) as? GradientDrawable)?.apply {
                    setStroke(1.5F.toPx(), iconColor)
                }
                requireView().findViewById<RelativeLayout>(ViewIds.postLayout).run {
                    setPadding(
                            requireActivity().dimensionPixelSize(R.dimen.dimen_14),
                            requireActivity().dimensionPixelSize(R.dimen.dimen_6),
                            requireActivity().dimensionPixelSize(R.dimen.dimen_14),
                            requireActivity().dimensionPixelSize(R.dimen.dimen_6)
                    )
                }
                requireView().findViewById<EmojiAppCompatTextView>(ViewIds.publish).setTextColor(iconColor)
            }
            drawable.tintColor(iconColor) { currentDrawable ->
                requireView().findViewById<AppCompatImageView>(ViewIds.post_icon).background = currentDrawable
            }
            requireView().findViewById<RelativeLayout>(ViewIds.postLayout).setOnClickListener(
                    SignInClickListener(it, this, iconColor, response)
            )
        }
    }

    /**
     * Open areas skip the permission request. The label passed to the editor is the clicked one,
     * or null when every label has the invalid type; that includes an empty list, since all() on
     * no elements is true.
     */
    private fun getTopicCreatePermission(response: CoterieDetailResponse) {
        if (response.isOpenArea) {
            val types = labels
            val label =
                if (types.all { it.type_name == LabelType.invalid.name }) null
                else types.firstOrNull { it.isClicked }
            NewEditorActivity.launchEditor(requireActivity(), "TOPIC_EDITOR", coterie, label)
        } else {
            mPermissionViewModel.requestAuthorization(identifier, null, Permissions.create_topic.name) {
                val types = labels
                val label =
                    if (types.all { it.type_name == LabelType.invalid.name }) null
                    else types.firstOrNull { it.isClicked }
                NewEditorActivity.launchEditor(requireActivity(), "TOPIC_EDITOR", coterie, label)
            }
        }
    }

    /**
     * Draws the window into a bitmap as wide as the screen and 4/5 as tall, shifted up 24 dp. For
     * example, a 1080 px screen gives 1080 × 864. The compressed bytes go to imageBytes and to the
     * activity's avatarLiveData. It needs subscribeUI to have set homeViewModel.
     */
    private fun buildShareThumb() {
        activity?.run {
            val view = window.decorView
            val offset = MyApp.instance.dp2px(24f)
            val bitmap = Bitmap.createBitmap(
                    screenWidth(this),
                    screenWidth(this) * 4 / 5,
                    Bitmap.Config.ARGB_4444
            )
            val canvas = Canvas(bitmap)
            canvas.translate(0f, offset.toFloat() * -1)
            view?.draw(canvas)
            canvas.translate(0f, offset.toFloat())
            imageBytes = LogUtils.compressBitmap(bitmap, 125, true)
            Log.d(this@CoterieFragment.tag, "buildSpaceShareThumb")
            newHomeViewModel.avatarLiveData.postValue(imageBytes)
        }
    }

    /**
     * Redraws from the detail in a fixed order: theme, sign-in button, header, member card, child
     * space, notices, members. A member-blocked space skips the guide, pager and labels. The pay
     * notice is added only when no blocked-guide card is present; otherwise any pay notice is
     * removed.
     */
    private fun spaceEnterSet(response: CoterieDetailResponse, isForceShow: Boolean = false) {
        applyThemeColor()
        initPostBg(response)
        bindHeader()
        bindUserInfo(response)
        updateChildSpace(response)
        updateNoticeTopics(response)
        bindMembers(response)

        val blockedState = applyBlockedState()
        if (blockedState != 2) {
            addGuideCard()
            setupFeedPager(response, isForceShow)
            updatePinnedLabels(response)
        }

        if (!adapter.a().any { it is ListGuideItem }) updatePayNotice(response)
        else {
            adapter.a()
                    .asSequence()
                    .filterIsInstance<SpannableString>()
                    .firstOrNull()
                    ?.let {
                        adapter.c(it)
                    }
        }

        response.space?.theme_color?.let { color ->
            EventBus.getDefault().post(UpdateTabColorEvent(color.color()))
        }

        // Posts the good-things and course flags so other screens can toggle their tabs for this
        // space.
        response.apply {
            EventBus.getDefault().post(ToggleState(open_good_things))
            EventBus.getDefault().post(OpenSelectState(course_enabled, false))
        }
    }

    private var stateFlag: Boolean = false

    /**
     * Handles three cases. In a pay-kind space with a fee, an admin sees an expiry card while
     * expire_inform is set, and an expired member sees a missed-topics card. In other spaces, a
     * member with deadline_alert gets a single-button dialog. Every other case removes any
     * existing notice card, or leaves things as they are.
     */
    private fun updatePayNotice(res: CoterieDetailResponse) {
        val space = res.space
        if (space?.kind == KindMode.pay.name) {
            if (res.me?.role == UserRole.admin) {
                //管理员
                space?.membership_fee?.let { fee ->
                    //付费设定后
                    if (space.expire_inform) {
                        //空间即将到期
                        val message = String.format(
                            stringOf(R.string.coterie_admin_notice_pay_expire),
                            formatDate(fee.amount),
                            formatDate(fee.amount)
                        )
                        val spannableString = SpannableString(message)

                        val resDrawable =
                            drawableOf(MyApp.instance, R.drawable.svg_pay_continue_arrow)
                        resDrawable.setBounds(
                            0,
                            0,
                            resDrawable.intrinsicWidth,
                            resDrawable.intrinsicHeight
                        )
                        val tag = ArrowTagSpan(
                            arrowDrawable = resDrawable,
                            drawPadding = dpToPx(5f),
                            backgroundColor = colorOf(R.color.color_F3AB36),
                            foregroudColor = colorOf(R.color.white_card_bg),
                            textSize = dpToPx(12f),
                            bgRadius = dpToPx(4f).toFloat(),
                            padding = Rect(dpToPx(8f), dpToPx(4f), dpToPx(16f), dpToPx(4f))
                        )
                        // The message must contain the go_check text; indexOf returns -1 otherwise
                        // and setSpan throws. The arrow tag covers from that text to the end of
                        // the message.
                        spannableString.setSpan(
                            tag,
                            spannableString.indexOf(stringOf(MyApp.instance, R.string.go_check)),
                            spannableString.length,
                            Spanned.SPAN_EXCLUSIVE_EXCLUSIVE
                        )
                        spannableString.setSpan(object : ClickableSpan() {
                            override fun onClick(widget: View) {
                                // A chain of two dialogs. PayContinueAction and PayStopAction get
                                // the emitter, and their value drives the next step. true goes
                                // straight to payAuth. false shows a second confirm, whose
                                // PayConfirmAction emits the final choice, and false there leads
                                // to discardAuthority. The requests run on the io scheduler.
                                Observable.create<Boolean> {
                                    //第一次 凭借确认
                                    val dialog = AskDialog.newInstance()
                                    dialog.title = stringOf(R.string.please_confirm_coterie_pay_service_title)
                                    dialog.positive(
                                        stringOf(R.string.continue_pay_service),
                                        PayContinueAction(it)
                                    )
                                    dialog.negative(
                                        stringOf(R.string.stop_pay_service),
                                        PayStopAction(it)
                                    )
                                    dialog.show(childFragmentManager, AskDialog::class.java.simpleName)
                                }.subscribeOn(AndroidSchedulers.mainThread())
                                    .observeOn(AndroidSchedulers.mainThread())
                                    .flatMap<Boolean> { res ->
                                        //再次确认
                                        Observable.create<Boolean> {
                                            if (res) {
                                                it.onNext(true)
                                            } else {
                                                val dialog = AskDialog.newInstance()
                                                dialog.title = stringOf(R.string.please_confirm_coterie_pay_service_again_title)
                                                dialog.negative(stringOf(R.string.cancel))
                                                dialog.positive(
                                                    stringOf(R.string.confirm),
                                                    PayConfirmAction(it)
                                                )
                                                dialog.show(childFragmentManager, AskDialog::class.java.simpleName)
                                            }
                                        }
                                    }.observeOn(Schedulers.io())
                                    .flatMap<Response<Void>> {
                                        if (it) {
                                            //支付
                                            PaymentReq.payAuth(identifier)
                                        } else {
                                            //不支付
                                            PaymentReq.discardAuthority(identifier)
                                        }
                                    }.observeOn(AndroidSchedulers.mainThread())
                                    .subscribe({
                                        // On success every pay notice card is removed. On failure
                                        // the error body is parsed as Error, handled for this
                                        // space and its message shown; unparsable bodies are only
                                        // printed.
                                        if (it.isSuccessful) {
                                            //操作成功,隐藏
                                            adapter.a().filterIsInstance<SpannableString>()
                                                .forEach { adapter.c(it) }
                                        } else {
                                            it.errorBody()?.string()?.let {
                                                try {
                                                    Gson().fromJson<Error>(
                                                        it,
                                                        Error::class.java
                                                    )?.also { error ->
                                                        error.handle(identifier)
                                                        ToastUtils.show(error.error.message)
                                                    }
                                                } catch (e: Exception) {
                                                    e.printStackTrace()
                                                }

                                            }
                                        }
                                    }, ErrorRethrowConsumer)
                                    .bind(this@CoterieFragment)
                            }


                        }, spannableString.indexOf(stringOf(MyApp.instance, R.string.go_check)), spannableString.indexOf(stringOf(MyApp.instance, R.string.go_check)) + stringOf(MyApp.instance, R.string.go_check).length
                            , Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
                        adapter.addFirstItem(spannableString)
                    } else {
                        adapter.a().filterIsInstance<SpannableString>().forEach {
                            adapter.c(it)
                        }
                    }
                }
            } else if (res.me != null) {
                //普通成员
                space?.membership_fee?.let {
                    if (res.me?.expired == true) {
                        //显示提示
                        val message = String.format(
                            stringOf(R.string.coterie_member_notice_pay_expire),
                            formatDate(res.me?.expire_ts ?: 0),
                            res.missed_topics_count.toString()
                        )
                        val spannableString = SpannableString(message)
                        // The text after the last newline is made bold and colored, so the
                        // localized message must contain a newline. Without one, lastIndexOf gives
                        // -1 and setSpan throws.
                        spannableString.setSpan(
                            StyleSpan(Typeface.BOLD),
                            spannableString.lastIndexOf("\n"),
                            spannableString.length,
                            Spanned.SPAN_EXCLUSIVE_EXCLUSIVE
                        )
                        spannableString.setSpan(
                            ForegroundColorSpan(colorOf(R.color.color_D68C13)),
                            spannableString.lastIndexOf("\n"),
                            spannableString.length,
                            Spanned.SPAN_EXCLUSIVE_EXCLUSIVE
                        )
                        adapter.addFirstItem(spannableString)


                    } else {
                        adapter.a().filterIsInstance<SpannableString>().forEach {
                            adapter.c(it)
                        }
                    }
                }
            }
        } else {
            if (res.me?.deadline_alert == true) {
                space?.membership_fee?.let { fee ->
                    val dialog = AskDialog.newInstance()
                    dialog.title =
                        String.format(
                            stringOf(R.string.has_stop_coterie_pay_service_title),
                            formatDate(fee.amount)
                        )
                    // A single-button dialog; DeadlineConfirmAction gets the fee, this fragment
                    // and the detail for what happens on OK.
                    dialog.setSingleButton(true)
                    dialog.positive(
                        stringOf(R.string.ok),
                        DeadlineConfirmAction(fee, this@CoterieFragment, res)
                    )
                    dialog.show(childFragmentManager, AskDialog::class.java.simpleName)
                }
            }
        }
    }

    /**
     * Draws the member avatars with the space's blocked state, gives the last child of the avatar
     * row a click handler, shows the member count with the identifier substituted in, and hides
     * the whole member area when LogUtils.isEnabled() is true.
     */
    private fun bindMembers(it: CoterieDetailResponse) {
        //note binding  members
        usersLayout.setEnableStatus(it.space?.blocked ?: false)
        usersLayout.update(
            it.latest_members,
            AvatarsView.defaultMode,
            it
        )
        (usersLayout.getChildAt(usersLayout.childCount - 1) as? LinearLayout)?.setOnClickListener(
            AvatarClickListener(this)
        )

        spaceUserCount.text = replaceIdentifier(
            getString(
                R.string.space_user_count, it.space?.users_count.toString()
            ), identifier
        )

        userLevelExpTips.text = replaceIdentifier(
            userLevelExpTips.text.toString(), identifier
        )

        spaceUserCount.setOnClickListener {
            CoterieUserListActivity.start(requireActivity(), identifier = identifier)
        }

        spaceMemberLayout.visibleIf(!(LogUtils.isEnabled()))
    }

    /**
     * Fewer than two labels hide the strip and its divider. For example, a single pinned label is
     * not worth a strip.
     */
    private fun toggleLabelVisibility(labels: List<Label>) {
        if (labels.size < 2) {
            multiFlowLayout.visibility = View.GONE
            tabLabelDivider.visibility = View.GONE
        } else {
            multiFlowLayout.visibility = View.VISIBLE
            tabLabelDivider.visibility = View.VISIBLE
        }
    }

    /**
     * Runs only when the detail has pinned labels, so an empty list leaves the old strip
     * untouched. The "-1" edit entry is added or removed in the permission callback, which can
     * arrive after the adapter has already been refilled below.
     */
    private fun updatePinnedLabels(it: CoterieDetailResponse) {
        toggleLabelVisibility(it.pinned_labels)
        if (it.pinned_labels.isNotEmpty()) {
            labels.clear()
            labels.addAll(it.pinned_labels)
            mPermissionViewModel.requestAuthorization(
                identifier,
                null,
                Permissions.edit_pinned_label.name,
                true
            ) { p ->
                if (p.is_authorized) {
                    val label =
                        labels.firstOrNull { l -> l.id == "-1" }
                    if (label == null) {
                        val addLabel = Label("-1", "", Role.admin, 0)
                        addLabel.type_name = LabelType.invalid.name
                        labels.add(addLabel)
                        labelAdapter.b(labels.last())
                    }
                } else {
                    val label =
                        labels.firstOrNull { l -> l.id == "-1" }
                    if (label != null) {
                        labels.remove(label)
                        labelAdapter.c(label)
                    }
                }
            }
            // A stale index falls back to the first label. For example, pageIndex 5 with 3 labels
            // selects 0. A single label is never marked, since the strip is hidden then.
            val selectedPosition = if (pageIndex < labels.size) pageIndex else 0
            if (labels.size > 1) {
                labels[selectedPosition].clicked = true
            }
            labelAdapter.c()
            labelAdapter.b(labels as List<Label>)
            // Open areas never show the expand arrow. Elsewhere, layoutListener decides once the
            // strip has been laid out.
            if (it.isOpenArea) {
                val labelUp = requireView().findViewById<RelativeLayout>(R.id.labelUpLayout)
                labelUp.visible(false)
            } else {
                val labelFrameRv = requireView().findViewById<RecyclerView>(R.id.labelRecycleView)
                labelFrameRv.viewTreeObserver.addOnGlobalLayoutListener(layoutListener)
            }
        }
    }

    /**
     * After a post, brings the user to the topic. When the strip is visible and the topic's first
     * valid label differs from the current one, the strip switches to that label (0 when it is not
     * pinned). On the first sort tab, the publish event and reload wait 1200 ms; in every other
     * case the event posts at once.
     */
    private fun switchLabel(topic: Topic) {
        val firstLabel =
            topic.labels?.asSequence()?.filter {
                it.type_name != LabelType.invalid.name
            }?.firstOrNull()
        val currentSelectLabel = labels.getOrNull(pageIndex)
        if (labels.isEmpty()) {
            return
        }
        if (currentSelectLabel == null) {
            return
        }
        val frame = requireView().findViewById<LabelFrame>(R.id.multiFlowLayout)
        if (frame.visibility == View.VISIBLE) {
            if (firstLabel != null || pageIndex != 0) {
                if (firstLabel != null && firstLabel.id == currentSelectLabel.id) {
                    EventBus.getDefault().post(TopicPublishEvent(identifier, topic))
                } else {
                    val index = labels.firstOrNull { label ->
                        label.id == firstLabel?.id
                    }?.let<Label, Int> { labels.indexOf(it) } ?: 0
                    selectLabel(index)
                    val desView: DESView = requireView().findViewById(R.id.desView)
                    if (desView.tabPos == 0) {
                        launch {
                            delay(1200)
                            EventBus.getDefault().post(TopicPublishEvent(identifier, topic))
                            onSortChanged(true)
                        }
                    } else {
                        EventBus.getDefault().post(TopicPublishEvent(identifier, topic))
                    }
                }
            } else {
                EventBus.getDefault().post(TopicPublishEvent(identifier, topic))
            }
        } else {
            EventBus.getDefault().post(TopicPublishEvent(identifier, topic))
        }
        // On the second sort tab the pager also returns to its first page after 1200 ms and
        // reloads. The delay is cancelled with the view's job.
        val desView: DESView = requireView().findViewById(R.id.desView)
        if (desView.tabPos == 1) {
            launch {
                delay(1200)
                val feedsViewPager =
                    view?.findViewById<TopicViewPager>(R.id.feedsViewPager)
                feedsViewPager?.setCurrentItem(0)
                onSortChanged(true)
            }
        }


    }

    // 获取空间动态
    private fun requestPunchActivity() {
        val disposable = PunchReq.requestActivity(identifier)
            .compose(RequestHelper.applySchedulers())
            .compose(RequestHelper.checkSpaceState(identifier, true, false))
            .subscribe({
                loadPunchActivity(it)
            }, { t ->
                if (t is ServerThrowable) {
                    if (t.errorResponse.error.code != "-1") {
                        ToastUtils.show(t.errorResponse.error.message)
                    } else {
                        loadPunchActivity(null)
                    }
                }
            })
        RequestHelper.bindLifecycle(disposable, this)
    }

    // 响应空间动态
    private fun loadPunchActivity(activity: SpaceActivity?) {
        launch {
            delay(400)
            LogUtils.log("loadPunchActivity")
            if (activity != null) {
                adapter.addPunchActivity(activity)
            } else {
                adapter.addPunchActivity()
            }
        }
    }

    /**
     * Stores the force flag before requesting, because the detail observer reads forceRefresh when
     * the response arrives, not this argument.
     */
    private fun refreshCoterieFeed(init: Boolean) {
        forceRefresh = init
        val viewModel: CoterieFeedViewModel = feedViewModel

        viewModel.loadCoterieDetail(identifier, CoterieUiAction.updateCoterieFeed)

    }

    /**
     * A space with partitions gets a card carrying the count and the partition list; otherwise any
     * existing card is removed. For example, partitions_count 0 removes it.
     */
    private fun updateChildSpace(it: CoterieDetailResponse) {
        hasChildSpace = it.partitions_count > 0
        Log.d("childspace", " hasChildSpace $hasChildSpace");
        if (hasChildSpace) {
            val childSpace =
                ChildSpace(
                    it.partitions_count,
                    it.partitions
                )
            adapter.addChildSpace(childSpace)
        } else {
            adapter.removeChildSpace()
        }
    }

    /**
     * A minimized live hides the card unless its status is 2 or 4, in which case the card stays.
     * No public live removes it.
     */
    private fun updateLiveCard(it: Public?) {
        Log.d("liveCardInfo", " hasLiveCard ${it != null}");
        if (it != null) {
            if (LiveLiveDispatcher.isMinimized(it.liveId) && it.status != 2 && it.status != 4) {
                adapter.removeLiveCard()
            } else {
                adapter.addLiveCardInfo(it)
            }
        } else {
            adapter.removeLiveCard()
        }
    }

    /**
     * A null notice list leaves the current notices card untouched. Otherwise every topic is
     * formatted and the card is replaced with the total count.
     */
    private fun updateNoticeTopics(it: CoterieDetailResponse) {
        val topics = it.notice_topics
        topics?.let { noticeTopics ->
            val notices = Notices(noticeTopics.map { it.format() }.toMutableList(), true, it.notice_topics_count)
            adapter.addNotices(notices)
        }
    }

    override fun onResume() {
        super.onResume()
        LogUtils.log(this::class.java.simpleName, "onResume")
        if (!pendingToast.isNullOrEmpty()) {
            ToastUtils.show(pendingToast)
            pendingToast = ""
        }
    }

    private var shareDialog: ShareTopicDialog? = null

    /**
     * The free-invite target stays only when the user may invite without review, the join mode is
     * question or permission, and the build is not in debug mode. The give-VIP target stays only
     * for an admin of a space with vipBlock 1 whose join mode is not nobody.
     */
    fun showShareMenu() {
        mPermissionViewModel.requestAuthorization(identifier, permission = Permissions.unaudited_invitation.name, authorized = {
            val shouldUseInviteMiniProgram =
                    if (it.is_authorized) (coterie.new_join_mode == JoinMode.question.name || coterie.new_join_mode == JoinMode.permission.name) else false
            val shareTargets = ShareManager().getDefaultShareTargets()
            // remove invite free
            if (!shouldUseInviteMiniProgram || LogUtils.isDebugMode) shareTargets.remove(ShareTo.INVITE_FREE.name)
            // giveVip
            var shouldGiveVip = coterieDetailResponse?.vip != null && coterieDetailResponse?.vip?.vipBlock == 1 && coterieDetailResponse?.me?.role == UserRole.admin && coterieDetailResponse?.space?.new_join_mode != JoinMode.nobody.name
            if (!shouldGiveVip) shareTargets.remove(ShareTo.GIVE_VIP.name)

            shareDialog = ShareTopicDialog(requireActivity(), shareTargets, true)
            shareDialog?.show()
            shareDialog?.setOnShareClickListener(this)
        })
    }

    /**
     * The dialog closes first. A space with no icon URL then ignores every target, including copy
     * link. Pay-kind chat shares and moment shares need a cover, so they run shareItemWithCover on
     * the IO dispatcher behind a loading view. Other chat shares use the mini-program type with
     * the thumbnail from buildShareThumb.
     */
    override fun onShareClick(data: ShareTopicDialog.ShareGroupCompanion.ShareItem) {
        shareDialog?.dismiss()
        val url = coterie.icon?.url ?: return
        if (data.shareTo == ShareTo.WECHAT.name) {
            if (coterie.kind == KindMode.pay.name) {
                this.loading(true)
                launch(Dispatchers.IO) {
                    shareItemWithCover(this@CoterieFragment, url, data)
                }
            } else {
                ShareManager().share(ShareData(data.shareTo, ShareType.MINI_PROGRAM.name, ShareCoterie(coterie, thumb = imageBytes).apply {
                    inviteName = coterieDetailResponse?.me?.nickname ?: ""
                }))
            }
        } else if (data.shareTo == ShareTo.WECHAT_MOMENT.name) {
            this.loading(true)
            launch(Dispatchers.IO) {
                shareItemWithCover(this@CoterieFragment, url, data)
            }
        } else if (data.shareTo == ShareTo.QQ.name) {
            ShareManager(WeakReference(requireActivity()))
                    .share(ShareData(ShareTo.QQ.name, ShareType.LINK.name, ShareCoterie(coterie)))
        } else if (data.shareTo == ShareTo.WEIBO.name) {
            ShareManager(WeakReference(requireActivity())).share(ShareData(ShareTo.WEIBO.name, ShareType.LINK.name, ShareCoterie(coterie)))
        } else if (data.shareTo == ShareTo.TWITTER.name) {
            ShareManager(WeakReference(requireActivity())).share(ShareData(ShareTo.TWITTER.name, ShareType.LINK.name, ShareCoterie(coterie)))
        } else if (data.shareTo == ShareTo.FACEBOOK.name) {
            ShareManager(WeakReference(requireActivity())).share(ShareData(ShareTo.FACEBOOK.name, ShareType.LINK.name, ShareCoterie(coterie)))
        } else if (data.shareTo == ShareTo.QR_CODE.name) {
            ShareBehaviorHelper.shareBehavior(identifier, 14)
            CoterieQRCodeShareActivity.start(requireActivity(), coterie.identifier)
        } else if (data.shareTo == ShareTo.COPY_URL.name) {
            ShareBehaviorHelper.shareBehavior(identifier, 15)
            val cm = requireActivity().getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
            cm.text = coterie.shareUrl
            ToastUtils.show(resources.getString(R.string.copy_success))
        } else if (data.shareTo == ShareTo.INVITE_FREE.name) {
            ShareManager().share(ShareData(ShareTo.WECHAT.name, ShareType.OPEN_WECHAT_MINIPROGRAM_FOR_FREE_QUESTION_INVITE.name, ShareCoterie(coterie)))
        } else if (data.shareTo == ShareTo.GIVE_VIP.name) {
            val dialog = GiveVipDialog.newInstance()
            dialog.setOnGiveListener { request ->
                ShareManager().share(ShareData(ShareTo.WECHAT.name, ShareType.OPEN_WECHAT_MINIPROGRAM_FOR_FREE_VIP_INVITE.name,
                        ShareCoterie(coterie).apply {
                            inviteVip = true
                            memberDuration = request.value
                            giveType = request.cell
                        }))
            }
            dialog.show(childFragmentManager, GiveVipDialog::class.java.simpleName)
        }
    }

    /**
     * Only RESULT_OK results are handled. For the answer result, root_view is captured and
     * compressed into a uniquely named file in app storage, which ShareImageCallback then uses
     * with the topic. The two live results reload the live entry.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        if (resultCode == Activity.RESULT_OK) {
            when (requestCode) {
                RequestCodes.Codes.REFRESH_FEED -> {
                    // scroll back to the top once the list has been laid out again
                    requireView().findViewById<RecyclerView>(R.id.recyclerView).post {
                        requireView().findViewById<RecyclerView>(R.id.recyclerView).invalidateItemDecorations()
                        requireView().findViewById<RecyclerView>(R.id.recyclerView).scrollToPosition(0)
                    }
                }
                RequestCodes.Codes.TO_ANSWER_RESULT -> {
                    val target = data?.getSerializableExtra(IntentKeys.topicExtra) as? Topic ?: return

                    val path = "${AppStorage.directory()}/${UUID.randomUUID()}.1"
                    val bitmap = requireView().findViewById<RelativeLayout>(R.id.root_view).captureBitmap()
                    bitmap?.compressToSdcard(filePath = path, callback = ShareImageCallback(target, path, this), byteSize = 409600)

                }
                RequestCodes.Codes.TO_DO_AUTH_LIST -> {
                    val target = data?.getSerializableExtra(IntentKeys.topicExtra) as? Topic ?: return
                    val dialog = AreaUpdateDialog.create()
                    dialog.coterieId = identifier
                    dialog.setOnDetailClickListener(OpenDetailAction(dialog, target, this))
                    dialog.show(childFragmentManager, AreaUpdateDialog::class.java.simpleName)
                }
                RequestCodes.Codes.CREATE_LIVE_TALK -> {
                    liveListViewModel.loadLiveEntry(identifier)
                }
                RequestCodes.Codes.CREATE_LIVE_VIDEO -> {
                    liveListViewModel.loadLiveEntry(identifier)
                }
            }
        }
    }

    /**
     * The price is the fee truncated to an Int; for example, 9.9 becomes 9. Nothing opens when the
     * price is 0 or when a renew dialog is already showing. The chosen count goes to renewCoterie
     * with the loading view shown.
     */
    private fun showRenewDialog() {
        val price = ((coterie.membership_fee?.price())?.toInt() ?: 0)

        if (price > 0 && (payDialog?.dialog == null || payDialog?.dialog?.isShowing == false)) {
            payDialog = PayDialog.newInstance().apply {

                setTips(R.string.renew_dialog_info.string)

                payInfo.price = price

                setOnPayListener({ _, count ->
                    this@CoterieFragment.loading(true)
                    renewCoterie(count)
                })
            }
            payDialog?.show(childFragmentManager, "payDialog")
        }
    }

    /**
     * The loading view is cleared both in doFinally and in the error consumer, so it closes on
     * every outcome. RenewSuccessConsumer handles the successful response.
     */
    private fun renewCoterie(price: Int) {
        CoterieReq.renewSpace(
            RenewalModel(
                identifier,
                price.toString()
            )
        )
            .compose(applySchedulers())
            .compose(checkResponse())
            .doFinally { loading(false) }
            .subscribe(
                RenewSuccessConsumer(this),
                Consumer<Throwable> { loading(false) }).request(this@CoterieFragment)
    }

    /**
     * Replaces only the first notice with the topic's id and redraws that card once. The return
     * leaves the whole method, so later duplicates stay as they are.
     */
    private fun replaceTopicInNotices(topic: Topic) {
        adapter.a().filterIsInstance<Notices>().firstOrNull()?.let { notices ->
            val position = adapter.a(notices)
            notices.list.forEachIndexed { i, notice ->
                if (notice.id == topic.id) {
                    notices.list[i] = topic.format()
                    adapter.notifyItemChanged(position)
                    return
                }
            }
        }
    }

    /**
     * POSTING mode runs on the sender's thread, so this handler only stores the message. onResume
     * shows it on the main thread.
     */
    @Subscribe(threadMode = ThreadMode.POSTING)
    fun toastEvent(event: PunchErrorEvent) {
        Log.d("MyEventBus", "${javaClass.name} ToastEvent $event")
        pendingToast = event.message
    }

    /**
     * After a successful payment the pay notice cards are removed, and the detail is reloaded with
     * force 500 ms later. That Handler delay is not tied to the view's job.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun paySucceed(event: PaySucceedEvent) {
        Log.d("MyEventBus", "${javaClass.name} WxPayEvent $event")
        if (event.success) {
            adapter.a().filterIsInstance<SpannableString>().forEach {
                adapter.c(it)
            }

            Handler().postDelayed({ loadContent(true) }, 500)
        }
    }

    /**
     * Events for other spaces are ignored. On start, progress never moves backwards: with 60 saved
     * and an event at 40, the card shows 60 and 60 stays saved. Stop and success clear the saved
     * value and remove the card. Failure keeps the card but marks it as not uploading.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun uploadTopicEvent(event: UploadEvent) {
        Log.d("MyEventBus", "${javaClass.name} UploadTopicEvent $event")
        // upload progress state
        if (event.identifier != identifier) return

        coterieId = event.coterieId

        when (event.state) {
            UpLoad.start -> {
                val position = adapter.hasUploadProgress()
                if (event.progress < (getPreference(requireActivity(), identifier, 0) ?: 0)) {
                    event.progress = getPreference(requireActivity(), identifier, 0) ?: 0
                }
                putPreference(requireActivity(), identifier, event.progress)
                if (position != -1)
                    adapter.notifyItemChanged(position, event.progress)
                else adapter.addFirstItem(UploadProgress(progress = event.progress))

            }
            UpLoad.stop -> {
                putPreference(requireActivity(), identifier, 0)
                val position = adapter.hasUploadProgress()
                // remove from progresses
                if (position != -1) {
                    adapter.b(position)
                }

            }
            UpLoad.failed -> {
                putPreference(requireActivity(), coterie.identifier, 0)
                val position = adapter.hasUploadProgress()
                log("hasUploadProgress", "upload item position = $position")

                if (position != -1) {
                    (adapter.a()[position] as? UploadProgress)?.upload = false
                    adapter.notifyItemChanged(position, false)
                } else adapter.addFirstItem(UploadProgress(false))
            }
            UpLoad.succeed -> {
                putPreference(requireActivity(), identifier, 0)
                val position = adapter.hasUploadProgress()

                if (position != -1) {
                    // remove from progresses
                    adapter.b(position)
                    recyclerView.post {
                        recyclerView.invalidateItemDecorations()
                    }
                }

                event.topic?.let {
                    // labels[pageIndex] requires a non-empty label list; an empty one throws here.
                    // The topic counts as belonging to the whole label only on the first sort tab.
                    it.isWholeLabel = isWholeLabel(
                        labels[pageIndex],
                        labels
                    ) && desView.tabPos == 0
                    replaceTopicInNotices(it)
                }

                event.topic?.let { switchLabel(it) }
            }

            else -> putPreference(requireActivity(), identifier, 0)
        }
    }

    /**
     * Applies the pay look when a space switches to paid. Size unit 1 is
     * TypedValue.COMPLEX_UNIT_DIP, so it matches the 18 dp and 20 dp used in bindHeader.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun changeToPayCoterieEvent(event: ChangeToPayCoterieEvent) {
        Log.d("MyEventBus", "${javaClass.name} ChangeToPayCoterieEvent $event")

        if (event.identifier != identifier) return

        val drawable = resources.getDrawable(R.drawable.bill_feed)
        drawable.setBounds(0, 0, drawable.minimumWidth, drawable.minimumHeight)
        spaceName.setCompoundDrawables(
            null, null, drawable, null
        )

        spaceName.compoundDrawablePadding = 10

        if (spaceName.text.length >= 14) {
            spaceName.setTextSize(1, 18f)
        } else {
            spaceName.setTextSize(1, 20f)
        }

    }

    /**
     * Takes the latest detail and space from CoterieStore, redraws without forcing a page reload,
     * and announces the changed space. Nothing is redrawn when no detail was ever loaded.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun spaceUpdateEvent(event: IdentifierLabel) {
        Log.d("MyEventBus", "${javaClass.name} SpaceUpdateEvent $event")

        if (event.identifier != identifier) return
        CoterieStore.getCoterie(identifier)?.let {
            coterieDetailResponse = it

            it.space?.let { space -> coterie = space }
        }

        coterieDetailResponse?.let {
            isSpaceOpen = false
            spaceEnterSet(it, false)
            adapter.notifyDataSetChanged()

            val eventBus = EventBus.getDefault()

            eventBus.post(CoterieChangedEvent(coterie))

        }
    }

    /**
     * Refetches the check-in card only when the finished check-in belongs to the activity on
     * display. Switching labels happens only for topics marked display.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun punchSucceedEvent(event: PunchSucceedEvent) {
        Log.d("MyEventBus", "${javaClass.name} PunchSucceedEvent $event")

        if (event.identifier != identifier) return
        val topic = event.topic

        val space_activity = adapter.a().filterIsInstance<SpaceActivity>().firstOrNull()
        if (space_activity != null && space_activity.id == topic.activity_id) {
            /**
             * 重新拉取数据
             */
            requestPunchActivity()
        }

        if (topic.display) {
            switchLabel(topic)
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun noticeDeleteEvent(event: TopicEvent) {
        Log.d("MyEventBus", "${javaClass.name} NoticeDeleteEvent $event")

        if (event.identifier != identifier) return
        adapter.deleteNotice(event.topic)
    }

    /**
     * Updates the topic wherever it appears: in the first item when that is a notice with the same
     * id, and in every topic entry with that id. An empty feed is skipped.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun noticeUpdateEvent(event: TopicHolder) {
        Log.d("MyEventBus", "${javaClass.name} NoticeUpdateEvent $event")

        if (event.identifier != identifier) return
        val changed = event.topic ?: return

        /**
         * 根据topic id更新精选
         */
        if (adapter.itemCount > 0) {
            val item = adapter.a(0)
            if (item is Notice && item.id == changed.id) {
                adapter.b(0, changed.format())
            }

            adapter.a().filterIsInstance<Topic>().filter { it.id == changed.id }
                .forEach { topic ->
                    val topicPosition = adapter.a(topic)
                    adapter.b(topicPosition, changed)
                }
        }
    }

    /**
     * A finished check-in with a topic updates that topic in the feed and switches labels. Without
     * a topic, the check-in card is refetched instead.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun finishPunchEvent(event: FinishPunchEvent) {
        Log.d("MyEventBus", "${javaClass.name} FinishPunchEvent $event")

        if (event.identifier != identifier) return
        event.topic?.let {

            /**
             * 在Feed找到数据并更新
             */
            adapter.updateTopic(it)

            switchLabel(it)
            return
        }
        requestPunchActivity()
    }

    private val listDialog by lazy { ListDialog() }

    // What the feed's listeners and callbacks reach the fragment through.
    internal fun listDialog() = listDialog
    internal fun uploadAdapter() = adapter
    internal fun coterieId(): String = identifier
    internal fun labels() = labels
    internal fun coterie() = coterie
    internal fun detailResponse() = coterieDetailResponse
    internal val detailResponse get() = coterieDetailResponse
    internal val viewModel get() = feedViewModel
    internal val signInModel get() = mSignInModel
    internal fun findCachedViewById(id: Int): View? = view?.findViewById(id)

    /**
     * A changed daily subject for this space is shown by refetching the check-in card.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun punchSubjectUpdateEvent(event: PunchSubjectUpdateEvent) {
        Log.d("MyEventBus", "${this@CoterieFragment.javaClass.name} PunchSubjectUpdateEvent $event")
        if (event.identifier != identifier) {
            return
        }
        requestPunchActivity()
    }

    /**
     * Uses the existing notices card, or an empty one. Setting a notice puts the topic first;
     * cancelling removes every entry with its id. The card is then written back.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun updateNotice(event: TopicOperationEvent) {
        Log.d("MyEventBus", "${this@CoterieFragment.javaClass.name} TopicOperationEvent $event")
        if (event.identifier != identifier) return
        val data: Notices = adapter.a().filterIsInstance<Notices>().firstOrNull()
                ?: Notices(items = arrayListOf())

        if (event.operation == TopicOperation.SET_NOTICE) {
            data.items.add(0, event.topic.format())
        } else if (event.operation == TopicOperation.CANCEL_NOTICE) {
            data.items.removeAll { it.id == event.topic.id }
        }
        adapter.addFirstItem(data)
    }

    /**
     * Open areas only hide the arrow. Otherwise the copy is taken before the edit entry is
     * appended for admin and co_admin, so the old selection is matched only among real labels. For
     * example, when the selected label was deleted, selection falls back to 0 and the sort is
     * reloaded.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun updateTopLabel(labelsHolder: LabelsHolder) {
        Log.d("MyEventBus", "${this@CoterieFragment.javaClass.name} TopLabelUpdateEvent $labelsHolder")

        CoterieStore.getCoterie(identifier)?.let {
            if (it.isOpenArea()) {
                requireView().findViewById<RelativeLayout>(R.id.labelUpLayout).visibility = View.GONE
                return@updateTopLabel
            }
        }

        labelsHolder.labels?.let { newLabels ->
            val curLabel = labels.getOrNull(pageIndex)
            labels.clear()
            labels.addAll(newLabels)

            val copiedLabels = ArrayList<Label>()
            copiedLabels.addAll(this.labels)

            // 管理员和协管员在末尾追加一个无效类型的标签
            if (coterieDetailResponse?.me?.role == UserRole.admin || coterieDetailResponse?.me?.role == UserRole.co_admin) {
                labels.add(Label("-1", "", Role.admin, 0).apply { type_name = LabelType.invalid.name })
            }

            labelAdapter.c()
            labelAdapter.b(labels)

            val labelRecycleView = requireView().findViewById<RecyclerView>(R.id.labelRecycleView)
            // A one-shot layout listener, like layoutListener: it waits for a non-zero width, then
            // shows the arrow only if the strip still scrolls right.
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

            var selectedPos = copiedLabels.indexOfFirst { it.id == curLabel?.id }
            var needUpdateSort = false
            if (selectedPos < 0) {
                selectedPos = 0
                needUpdateSort = true
            }

            selectLabel(selectedPos)
            toggleLabelVisibility(newLabels)

            //如果是topicsFragment重新load标签
            val adapter = requireView().findViewById<TopicViewPager>(R.id.feedsViewPager).adapter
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
     * false when the pager has no TopicPagerAdapter or the current page is not a TopicsFragment.
     */
    private fun isTopicAtTop() = (requireView().findViewById<TopicViewPager>(R.id.feedsViewPager).adapter as? TopicPagerAdapter)

            ?.let {
                (it.currentFragment as? TopicsFragment)?.isAtTop()
            } ?: false

    private fun isAppBarExpanded() = appBarState == AppBarStateChangeListener.State.EXPANDED

    // 点击圈子tab的事件处理
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun refreshCoterie(event: RefreshCoterieEvent) {
        val annoyingRefresh = requireView().findViewById<AnnoyingRefresh>(R.id.refresh)

        LogUtils.log("点击了首页tab hasAlreadyArriveTop = ${isTopicAtTop()} hasExpand = ${isAppBarExpanded()} refresh.isRefreshing() = ${annoyingRefresh.isRefreshing()} hasClickHomeTab = $hasClickedHomeTab ")

        if (initialized) {
            initialized = false

            return
        }

        // 在刷新未结束的时候 或者 点击过圈子tab 直接return掉
        if (event.coterieId != identifier || annoyingRefresh.isRefreshing() || hasClickedHomeTab) return
        requireView().findViewById<View>(R.id.unInterceptView).setVisible(true)
        // unInterceptView stays visible for 5000 ms. The delay runs in the view's lifecycleScope,
        // so it stops when the view is destroyed.
        viewLifecycleOwner.lifecycleScope.launch {
            delay(5000)
            requireView().findViewById<View>(R.id.unInterceptView).setVisible(false)
        }

        // 滚动到顶部 且 展开后 刷新话题列表
        if (isTopicAtTop() && isAppBarExpanded()) {
            annoyingRefresh.showRefreshLoading(lifecycleScope)
        } else {
            hasClickedHomeTab = true

            if (isTopicAtTop() && !isAppBarExpanded()) {
                requireView().findViewById<AppBarLayout>(R.id.appbar).setExpanded(true, true)
            } else {
                refreshTopics()
            }
        }

    }

    /**
     * Acts only after refreshCoterie has marked a tab click, expanding the app bar once the list
     * reaches the top.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun topicsArriveTop(event: TopicsArriveTopEvent) {
        LogUtils.log("topicsArriveTop")
        if (hasClickedHomeTab) {
            requireView().findViewById<AppBarLayout>(R.id.appbar).setExpanded(true, true)
        }
    }

    /**
     * Clears the flag at the old pageIndex before setting the new one, so only one label is
     * marked. An index outside labels throws. Unlike the click handler, this does not reload
     * pages.
     */
    private fun selectLabel(index: Int) {
        Log.d("hello", "updateLabel $index labelPos $pageIndex")
        labels.getOrNull(pageIndex)?.clicked = false
        labels[index].clicked = true
        labelAdapter.notifyDataSetChanged()
        pageIndex = index
    }

    /**
     * Cleanup runs before super so requireView still returns the view. Cancelling the job also
     * drops pending delayed work, such as stopping the spinner, the check-in card update and the
     * label switch.
     */
    override fun onDestroyView() {
        LogUtils.log("CoterieFragment", "CoterieFragment onDestroyView")
        topicsViewModel.likeStatusLiveData.removeObservers(this)
        requireView().findViewById<AnnoyingRefresh>(R.id.refresh).release()
        requireView().findViewById<RecyclerView>(R.id.labelRecycleView).viewTreeObserver.removeOnGlobalLayoutListener(layoutListener)
        requireView().findViewById<AppBarLayout>(R.id.appbar).removeOnOffsetChangedListener(appBarListener2)

        behaviour?.let {
            requireView().findViewById<TopicViewPager>(R.id.feedsViewPager).removeOnPageChangeListener(it)
        }

        adapter.c()
        requireView().findViewById<RecyclerView>(R.id.recyclerView).removeAllViews()
        shareDialog?.dismiss()
        payDialog?.dismiss()

        if (::job.isInitialized) {
            job.cancel()
        }

        super.onDestroyView()
    }

    /**
     * Resets the "html_loading" state in LoadingRegistry each time the fragment pauses.
     */
    override fun onPause() {
        super.onPause()
        LoadingRegistry.LoadingState.setState("html_loading", 0)
    }

    override fun onDestroy() {
        super.onDestroy()
    }

    /**
     * Scans the running services for UploadService by class name. Since Android 8,
     * getRunningServices lists only the caller's own services, which still includes this one.
     */
    private fun isUploadServiceRunning(): Boolean {
        val service = requireActivity().getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
        for (serviceInfo in service.getRunningServices(Integer.MAX_VALUE)) {
            if (UploadService::class.java.name == serviceInfo.service.className)
                return true
        }
        return false
    }
}
