/*
 * Drives the settings page for one space: a header icon that shrinks and slides as the app bar
 * collapses, a list of setting rows, a toolbar menu dialog, and the share, report, leave and
 * dissolve flows. The activity-scoped NewHomeViewModel publishes a coterie. onViewCreated takes
 * its identifier and subscribes to CoterieStore for it, and each non-null emission runs
 * applyTheme, observeReadRules and bindVipCard. observeReadRules registers every row type and then
 * calls refreshItems, which rebuilds the rows from the store's cached detail. EventBus handlers
 * and the nested click listeners reach back into identifier, coterieDetail, spaceName and
 * settingDialog, so identifier must be set before rows are registered and spaceName must not
 * change between building a menu and handling its click.
 */
package com.renrorel.coterie.ui.home.coterie.feed

import android.annotation.SuppressLint
import android.app.Activity
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Bundle
import android.os.Looper
import android.os.MessageQueue
import android.text.SpannableString
import android.text.Spanned
import android.util.Log
import android.view.LayoutInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.view.Window
import androidx.appcompat.widget.Toolbar
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.ViewModelProviders
import androidx.lifecycle.lifecycleScope
import com.google.android.material.appbar.AppBarLayout
import com.renrorel.coterie.CoterieAction
import com.renrorel.coterie.MyApp
import com.renrorel.coterie.CoterieViewModel as NewHomeViewModel
import com.renrorel.coterie.EventBus2 as ObserverStatus
import com.renrorel.coterie.R
import com.renrorel.coterie.CoterieStore as SingleCoterie
import com.renrorel.coterie.api.persistence.CheckNewVersionViewModel
import com.renrorel.coterie.api.repository.CheckNewVersionRepository
import com.renrorel.coterie.api.request.GetPermissionByNameResponse
import com.renrorel.coterie.api.response.CoterieDetailResponse
import com.renrorel.coterie.api.response.VipDetail
import com.renrorel.coterie.common.event.Register
import com.renrorel.coterie.db.cache.feed.FeedCache
import com.renrorel.coterie.extension.dpToPx as dp
import com.renrorel.coterie.extension.dpToPx
import com.renrorel.coterie.extension.drawableOf
import com.renrorel.coterie.extension.placeholderDrawable
import com.renrorel.coterie.extension.replaceStatusBarHeight
import com.renrorel.coterie.extension.colorOf as resColor
import com.renrorel.coterie.extension.stringOf as resString
import com.renrorel.coterie.extension.toDisplayName
import com.renrorel.coterie.model.Coterie
import com.renrorel.coterie.model.Division
import com.renrorel.coterie.model.JoinMode
import com.renrorel.coterie.model.KindMode
import com.renrorel.coterie.model.Line
import com.renrorel.coterie.model.MeItem
import com.renrorel.coterie.model.Menu
import com.renrorel.coterie.model.Permissions
import com.renrorel.coterie.model.SettingItemNormal
import com.renrorel.coterie.model.SettingItemRight
import com.renrorel.coterie.model.SettingItemSwitch
import com.renrorel.coterie.model.SettingItemTitle
import com.renrorel.coterie.model.SettingItemUser
import com.renrorel.coterie.model.UserRole
import com.renrorel.coterie.network.applySchedulers
import com.renrorel.coterie.network.bindTo
import com.renrorel.coterie.network.repository.shareBehavior as reportAction
import com.renrorel.coterie.network.viewmodel.CoterieOperationViewModel
import com.renrorel.coterie.network.viewmodel.SystemViewModel
import com.renrorel.coterie.network.viewmodel.UserViewModel
import com.renrorel.coterie.proxy.ShareCoterie
import com.renrorel.coterie.proxy.ShareData
import com.renrorel.coterie.proxy.ShareTo
import com.renrorel.coterie.proxy.ShareType
import com.renrorel.coterie.proxy.share.ShareManager
import com.renrorel.coterie.ui.base.AppBaseFragment
import com.renrorel.coterie.ui.home.coterie.TopicOperation
import com.renrorel.coterie.ui.home.coterie.TopicOperationEvent
import com.renrorel.coterie.ui.home.coterie.feed.viewmodel.PermissionsViewModel
import com.renrorel.coterie.ui.home.coterie.setting.MemberDetailActivity
import com.renrorel.coterie.ui.home.coterie.setting.SpaceDeleteEvent
import com.renrorel.coterie.ui.home.coterie.setting.SpaceMeUpdateEvent
import com.renrorel.coterie.ui.home.coterie.setting.SpaceUpdateEvent
import com.renrorel.coterie.ui.home.coterie.setting.TransferSpaceEvent
import com.renrorel.coterie.ui.home.coterie.setting.UserRemoveEvent
import com.renrorel.coterie.ui.home.coterie.setting.viewmodel.VipViewModel
import com.renrorel.coterie.ui.im.ChatListViewModel
import com.renrorel.coterie.ui.notify.JoinSpaceEvent
import com.renrorel.coterie.utils.AppBarStateChangeListener
import com.renrorel.coterie.utils.AppEnv
import com.renrorel.coterie.utils.CoterieTextUtils as ImageUrlUtil
import com.renrorel.coterie.utils.LogUtils.compressBitmap
import com.renrorel.coterie.extension.screenWidth as getScreenWidth
import com.renrorel.coterie.utils.isInviteFreeEnabled
import com.renrorel.coterie.utils.isSingleApp
import com.renrorel.coterie.utils.LogUtils.log as logMsg
import com.renrorel.coterie.utils.LogUtils.log as logTag
import com.renrorel.coterie.utils.show as showToast
import com.renrorel.coterie.utils.show as toast
import com.renrorel.coterie.widget.OffsetImageSpan as CenterImageSpan
import com.renrorel.coterie.share.ShareDialog
import com.renrorel.coterie.widget.card.MeItemViewHolder
import com.renrorel.coterie.widget.card.MenuViewHolder
import com.renrorel.coterie.widget.card.SettingFooterViewHolder
import com.renrorel.coterie.widget.card.SettingNormalViewHolder
import com.renrorel.coterie.widget.card.SettingRightViewHolder
import com.renrorel.coterie.widget.card.SettingShareViewHolder
import com.renrorel.coterie.widget.card.SettingSwitchViewHolder
import com.renrorel.coterie.widget.card.SettingTitleViewHolder
import com.renrorel.coterie.widget.card.SettingUserViewHolder
import com.renrorel.coterie.widget.card.SettingVipViewHolder
import com.renrorel.coterie.widget.dialog.GiveVipDialog
import com.renrorel.coterie.widget.dialog.ListDialog
import com.renrorel.coterie.widget.glide.GlideLoader as GlideApp
import kotlinx.android.synthetic.main.activity_coterie_setting.*
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode
import java.lang.ref.WeakReference
import kotlin.math.abs
import kotlin.properties.Delegates
import android.os.Build
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.AppCompatImageView
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.RecyclerView
import com.renrorel.coterie.CoterieStore
import com.renrorel.coterie.ViewIds
import com.renrorel.coterie.extension.stringOf as getStringRes
import com.renrorel.coterie.utils.ShortcutHelper
import com.renrorel.coterie.utils.createShadowBitmap as blur
import com.renrorel.coterie.utils.LogUtils.log as log
import com.renrorel.coterie.widget.dialog.showReportDialog
import com.werb.azure.Azure
import kotlin.properties.ObservableProperty
import kotlin.reflect.KProperty
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.withContext
import com.renrorel.coterie.extension.colorOf as getColorInt
import com.renrorel.coterie.extension.colorOf as getColorRes
import com.renrorel.coterie.model.MenuItem2
import com.renrorel.coterie.proxy.ShareApp
import com.renrorel.coterie.ui.home.coterie.setting.UserSelectActivity
import com.renrorel.coterie.utils.AppEnvironment
import com.renrorel.coterie.utils.ToastUtils
import com.renrorel.coterie.widget.dialog.AskDialog
import com.renrorel.coterie.widget.ShareTopicDialog
import com.renrorel.coterie.widget.ShareTopicDialog.ShareGroupCompanion.ShareClickListener
import com.renrorel.coterie.widget.ShareTopicDialog.ShareGroupCompanion.ShareItem
import com.werb.library.action.MoreClickListener
import com.werb.library.link.RegisterItem
import com.renrorel.coterie.api.request.GiveVipRequest
import com.renrorel.coterie.extension.formatDate
import com.renrorel.coterie.widget.dialog.ReportDialogHelper


class CoterieSettingFragment : AppBaseFragment(), ShareDialog.Companion.ShareItemClickListener {

    override fun getRegister() = Register.CD

    /**
     * Scoped to the activity, so every fragment of that activity asking for NewHomeViewModel gets
     * this same instance, and its coterieLiveData decides which space this page shows.
     */
    private val newHomeViewModel: NewHomeViewModel by lazy {
        ViewModelProviders.of(requireActivity()).get(NewHomeViewModel::class.java)
    }
    /**
     * Activity-scoped as well. It carries the exit and dissolve requests that leaveSpace and
     * deleteSpace send.
     */
    private val coteOperationViewModel: CoterieOperationViewModel by lazy {
        ViewModelProvider(requireActivity()).get(CoterieOperationViewModel::class.java)
    }
    private val mVipViewModel: VipViewModel by lazy {
        ViewModelProviders.of(requireActivity()).get(VipViewModel::class.java)
    }
    /**
     * Scoped to this fragment, unlike the activity-scoped models above, so its state goes away
     * with the fragment. showShareMenu uses it for the unaudited_invitation permission check.
     */
    private val mPermissionViewModel: PermissionsViewModel by lazy {
        ViewModelProviders.of(this).get(PermissionsViewModel::class.java)
    }

    /**
     * The one adapter behind recyclerView. observeReadRules registers the row types on it,
     * refreshItems rebuilds its rows, and bindVipCard and ApplyCountObserver search its items by
     * type to change a single row in place.
     */
    private val adapter = com.werb.library.MoreAdapter()

    /**
     * Written only by joinSpaceEvent, which stores a missing count as 0. The observer callback
     * does nothing, so an assignment has no side effect.
     */
    private var applyUserCount: Int by Delegates.observable(0) { _, _, _ -> }

    /**
     * Identifier of the space on screen. It stays empty until the first non-null coterie arrives,
     * and LabelObserver may also replace it. refreshItems, showShareMenu and the menu listeners
     * all look the space up in CoterieStore by this value.
     */
    private var identifier: String by Delegates.observable("") { _, _, _ -> }

    /**
     * Fragment-scoped. MenuItemClickListener2 uses it for the membership check that picks which
     * leave dialog a paid member sees.
     */
    private val userViewModel: UserViewModel by lazy {
        ViewModelProvider(this).get(UserViewModel::class.java)
    }
    private val chatListViewModel by lazy {
        ViewModelProvider(this).get(ChatListViewModel::class.java)
    }
    private val systemViewModel: SystemViewModel by lazy {
        ViewModelProvider(this).get(SystemViewModel::class.java)
    }
    /**
     * Activity-scoped and built through a factory, because the view model needs a
     * CheckNewVersionRepository in its constructor. The lazy getter calls requireActivity, so the
     * first read must happen while the fragment is attached.
     */
    private val newVersionViewModel: CheckNewVersionViewModel by lazy {
        ViewModelProviders.of(
            requireActivity(),
            CheckNewVersionViewModel.CheckNewVersionViewModelFactory(CheckNewVersionRepository())
        )
            .get(CheckNewVersionViewModel::class.java)
    }

    /**
     * Bounds in pixels that appBarListener interpolates between. The icon runs from maxWidth
     * square at maxTop when the bar is fully expanded to minWidth square at minTop when it is
     * fully collapsed.
     */
    private val minWidth: Int by lazy { 36f.dp() }
    private val maxWidth: Int by lazy { 72f.dp() }
    private val minTop: Int by lazy { 10f.dp() }
    private val maxTop: Int by lazy { 56f.dp() }
    private val minLeft: Int by lazy { 56f.dp() }

    /**
     * Half the screen width in pixels. appBarListener uses it to centre the collapsed icon
     * horizontally, and it is computed once, on the first scroll.
     */
    private val halfScreen by lazy { getScreenWidth(requireActivity()) / 2 }

    /**
     * Rebuilt by showSpaceMenu or showPaySpaceMenu each time applyTheme runs. It keeps the
     * previous dialog when those return early, and the toolbar's more button shows it.
     */
    private var settingDialog: ListDialog? = null
    /**
     * Kept in a field so that onDestroyView can dismiss a sheet that is still open.
     */
    private var shareDialog: ShareDialog? = null
    /**
     * The latest detail emitted by the CoterieStore subscription, null until the first emission.
     * Share actions, menus and buildTitleSpan read it, while refreshItems reads the store
     * directly.
     */
    private var coterieDetail: CoterieDetailResponse? = null
    /**
     * Set on the first refreshItems call and never cleared, so each fragment instance queues at
     * most one idle handler and builds the share thumbnail once.
     */
    private var idleHandler: WeakIdleHandler? = null
    /**
     * Compressed screenshot bytes made by buildShareThumb. The field stays null until the main
     * thread has first gone idle after refreshItems, and onShareItemClick drops a non-pay
     * ShareTo.WECHAT share while it is null.
     */
    private var shareThumb: ByteArray? = null

    /**
     * While true, each change of noticeState shows the update notice. It is written from outside
     * the class through pendingUpdateOf.
     */
    private var pendingUpdate = false
    /**
     * While true, getUnreadCount reports null whatever chatListViewModel holds.
     */
    private var unreadHidden = false

    private var badgeCount: Int? = 0

    /**
     * The pay-space share menu. Its item listener dismisses whichever dialog this field holds when
     * the click arrives.
     */
    var moreDialog: ListDialog? = null

    /**
     * Display name of the space. Menu titles are formatted with it, and the click listeners format
     * the same strings again to match titles, so if the name changes between building and clicking
     * a menu, the click matches no branch.
     */
    private var spaceName = ""

    /**
     * Disposes the store subscription for the previous identifier, so only the latest space writes
     * coterieDetail.
     */
    private var coterieSubscriptionDispose: (() -> Unit)? = null

    // What the listeners and callbacks outside the class reach the fragment through.
    internal var unreadCountOf: Int?
        get() = getUnreadCount()
        set(value) {
            // Assigning value on the LiveData calls setValue, which must run on the main thread. A
            // value written here reads back through getUnreadCount, so a negative count reads back
            // as null.
            chatListViewModel.unreadCount.value = value
        }
    internal var unreadHiddenOf: Boolean
        get() = unreadHidden
        set(value) {
            unreadHidden = value
        }
    internal var pendingUpdateOf: Boolean
        get() = pendingUpdate
        set(value) {
            pendingUpdate = value
        }
    /**
     * Read-only accessors and forwarders that let helpers outside this class use private state
     * without widening its visibility.
     */
    internal val adapterOf get() = adapter
    internal val identifierOf get() = identifier
    internal val systemViewModelOf get() = systemViewModel
    internal val updateViewModelOf get() = newVersionViewModel
    internal val coterieDetailOf get() = coterieDetail
    /**
     * Forwards to the private deleteSpace, which sends the dissolve request and then runs the
     * follow-up steps in its callback.
     */
    internal fun deleteSpaceOf() = deleteSpace()
    /**
     * When block is given it replaces the default success handling in leaveSpace, which is the
     * store dispatch and the toast.
     */
    internal fun leaveSpaceOf(identifier: String, block: (() -> Unit)? = null) = leaveSpace(identifier, block)

    /**
     * The fully qualified name picks the package-level ItemClickListener2, which takes the
     * fragment as an argument. The inner ItemClickListener2 declared further down takes no
     * arguments and is a different class.
     */
    private val meItemClickListener = com.renrorel.coterie.ui.home.coterie.feed.ItemClickListener2(this)

    // The desktop title row makes a shortcut to the space.
    private val titleClickListener = ItemClickListener()

    companion object {
        // Holds the fragment only weakly, so a handler still sitting in the message queue does not
        // keep a destroyed fragment in memory. Once the fragment is gone, get() yields null and
        // the run does nothing.
        class WeakIdleHandler(
            private val weakReference: WeakReference<CoterieSettingFragment>
        ) : MessageQueue.IdleHandler {
            override fun queueIdle(): Boolean {
                Log.d("CoterieFragment", "queueIdle")
                weakReference.get()?.buildShareThumb()
                // Returning false removes the handler from the queue after this single run, so the
                // thumbnail is taken only at the first idle moment.
                return false
            }

        }

    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        logTag("onCreateView", "CoterieSettingFragment , onCreateView")
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        return inflater.inflate(R.layout.activity_coterie_setting, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        logTag("onViewCreated", "CoterieSettingFragment , onViewCreated")
        requireActivity().replaceStatusBarHeight(statusBar)
        // LiveData delivers the current value on subscription, so the page also builds when the
        // coterie was set before this view existed. viewLifecycleOwner stops delivery once the
        // view is destroyed.
        newHomeViewModel.coterieLiveData.observe(viewLifecycleOwner, Observer { coterie ->
            if (coterie == null) {
                // A null coterie is ignored, and the previous identifier and store subscription
                // stay in place.
                return@Observer
            }
            identifier = coterie.identifier
            // The result arrives later through the vipDetailResult observer registered below, not
            // here.
            mVipViewModel.fetchVipDetail(identifier)
            // Ends the subscription for the previous space before subscribing to the new one.
            // Without this, both spaces would keep overwriting coterieDetail.
            coterieSubscriptionDispose?.invoke()
            // Each non-null emission updates coterieDetail and spaceName first, because applyTheme
            // and the menu builders read both. It then rebuilds the menu, re-registers and
            // rebuilds the rows, and rebinds the VIP card.
            val subscription = SingleCoterie.observeCoterie(identifier).applySchedulers().subscribe {
                it?.let {
                    coterieDetail = it
                    spaceName = coterieDetail?.space?.name?.toDisplayName().orEmpty()
                    applyTheme()
                    observeReadRules()
                    // Runs after observeReadRules so the card is bound against the rows
                    // refreshItems has just built. vipDetailResult may still be null here, and
                    // bindVipCard then returns at once.
                    bindVipCard(mVipViewModel.vipDetailResult.value)
                }
            }
            subscription.bindTo(this)
            // Kept so that the next non-null coterie can end this subscription at step 289.
            coterieSubscriptionDispose = { subscription.dispose() }

        })
        // The VIP detail may arrive before or after the space rows. Either path ends in
        // bindVipCard, which both inserts and updates.
        mVipViewModel.vipDetailResult.observe(viewLifecycleOwner, Observer {
            bindVipCard(it)
        })
        // The update notice is watched only when isSingleApp() is true, matching the version row
        // that refreshItems adds only in that mode.
        if (isSingleApp()) {
            observeUpdateNotice()
        }
    }

    private fun observeUpdateNotice() {
        newVersionViewModel.noticeState.observe(viewLifecycleOwner, Observer {
            // The emitted notice state itself is not read. Any change shows the notice only while
            // pendingUpdate is set.
            if (pendingUpdate) {
                newVersionViewModel.showNotice(requireActivity(), true)
            }
        })
    }

    /**
     * Combines the two sources for the unread count. For example, a count of 5 gives 5, a count of
     * -1 gives null, a count of 5 with unreadHidden set gives null, and a LiveData that was never
     * set gives null.
     */
    private fun getUnreadCount(): Int? {
        val unreadCount = chatListViewModel.unreadCount.value
        val value = if (unreadCount != null && unreadCount >= 0) unreadCount else null
        return if (unreadHidden) null else value
    }

    /**
     * Subscribes to the hasReadRule flag, starts a settings load, registers every row type on
     * adapter and finishes with refreshItems. Each registration captures identifier into its
     * injected map at call time, so this must run after identifier is assigned.
     */
    @SuppressLint("CheckResult")
    private fun observeReadRules() {
        // Each boolean on the hasReadRule channel is written into coterieDetail.me.has_look_rules,
        // and the rows are rebuilt. This changes whether buildTitleSpan draws the unread marker on
        // the grades row.
        ObserverStatus.observe<Boolean>("hasReadRule").subscribe {
            logMsg("222 ObserverBooleanStatus $it")
            coterieDetail?.me?.has_look_rules = it
            refreshItems()
        }.bindTo(this)
        // Runs loadSettings on Dispatchers.IO with an empty callback. The rows do not wait for it.
        lifecycleScope.launch(Dispatchers.IO) {
            systemViewModel.loadSettings { }
        }
        adapter.e()
        // Share row. A click on the view with id share shows a toast and stops for a blocked
        // space. Otherwise it opens the share flow through showShareMenu.
        adapter.a(
            com.werb.library.link.RegisterItem(
                R.layout.layout_coterie_setting_share,
                SettingShareViewHolder::class.java,
                object : com.werb.library.action.MoreClickListener() {
                    override fun onItemClick(view: View, position: Int) {
                        if (view.id == R.id.share) {
                            if (coterieDetail?.space?.blocked == true) {
                                toast(resString(R.string.try_after_unblocked))
                                return
                            }
                            showShareMenu()
                        }
                    }
                },
                mapOf("identifier" to identifier)
            )
        )

        // The VIP card row is registered by class alone. Any click on it opens
        // MemberDetailActivity for the current identifier.
        adapter.a(
            SettingVipViewHolder::class.java,
            object : com.werb.library.action.MoreClickListener() {
                override fun onItemClick(view: View, position: Int) {
                    MemberDetailActivity.start(requireActivity(), identifier)
                }
            }
        )
        // Rows of type MeItem, used for wallet, notifications, push settings, about and version
        // check, all share meItemClickListener.
        adapter.a(
            com.werb.library.link.RegisterItem(
                R.layout.layout_me_item,
                MeItemViewHolder::class.java,
                meItemClickListener
            )
        )
        // Each injected map holds the identifier as it is at this moment. The rows built from
        // these registrations see that value, not a later one written by LabelObserver.
        adapter.a(
            com.werb.library.link.RegisterItem(
                R.layout.layout_coterie_setting_normal,
                SettingNormalViewHolder::class.java,
                injectValueMap = mapOf("identifier" to identifier)
            )
        )
        adapter.a(
            com.werb.library.link.RegisterItem(
                R.layout.layout_coterie_setting_user,
                SettingUserViewHolder::class.java,
                injectValueMap = mapOf("identifier" to identifier)
            )
        )
        adapter.a(
            com.werb.library.link.RegisterItem(
                R.layout.layout_coterie_setting_right_title,
                SettingRightViewHolder::class.java,
                injectValueMap = mapOf("identifier" to identifier)
            )
        )
        adapter.a(
            com.werb.library.link.RegisterItem(
                R.layout.layout_coterie_setting_switch,
                SettingSwitchViewHolder::class.java,
                injectValueMap = mapOf("identifier" to identifier)
            )
        )
        // The desktop title row is the only registration that takes titleClickListener.
        adapter.a(
            com.werb.library.link.RegisterItem(
                R.layout.layout_coterie_setting_title, SettingTitleViewHolder::class.java,
                titleClickListener,
                mapOf("identifier" to identifier)
            )
        )

        adapter.a(SettingFooterViewHolder::class.java)
        adapter.a(recyclerView)

        // Rows are rebuilt only after every type above has been registered.
        refreshItems()
    }

    /**
     * Takes a screenshot of the activity for the share card. For a 1080 px wide screen at density
     * 3, the bitmap is 1080 by 864 px, and the decor view is drawn 72 px higher, so its top 24 dp
     * fall outside the image. ARGB_4444 uses two bytes per pixel, about 1.9 MB here.
     */
    private fun buildShareThumb() {
        // With no activity attached, nothing is drawn and shareThumb stays null.
        activity?.let { activity ->
            val window: Window = activity.window //获取window
            val decorView: View = window.decorView //获取DecorView
            val statusHeight = MyApp.instance.dpToPx(24f)
            val bitmap = Bitmap.createBitmap(
                getScreenWidth(activity), getScreenWidth(activity) * 4 / 5,
                Bitmap.Config.ARGB_4444
            )
            val canvas = Canvas(bitmap)
            // Shifts the drawing up by 24 dp, so the bitmap starts below the top strip of the
            // decor view.
            canvas.translate(0f, -statusHeight.toFloat());
            decorView.draw(canvas)
            canvas.translate(0f, statusHeight.toFloat());
            // Only the compressed bytes are kept in the field, not the bitmap.
            shareThumb = compressBitmap(bitmap, 125, true)
            Log.d(tag, "buildSpaceShareThumb")
        }
    }

    /**
     * Puts the VIP detail into the row list at position 1. It passes through the same call whether
     * the card is new or already there.
     */
    private fun bindVipCard(vipDetail: VipDetail?) {
        // With no vip block in the detail there is nothing to show, and the list is left as it is.
        if (vipDetail?.vip == null) {
            return
        }
        val member = vipDetail.member
        // Hides the card when the member is known, is not a VIP and vipStatus is 0. A null member
        // does not hide it.
        if (member != null && !member.isVip && vipDetail.vip?.vipStatus == 0) {
            return
        }

        // Despite its name, this is the first VipDetail item already in the adapter, or null when
        // there is none.
        val list = adapter.a().filterIsInstance(VipDetail::class.java).firstOrNull()
        if (null != list) {
            //更新
            adapter.b(1, vipDetail)
        } else {
            //插入
            try {
                // An IndexOutOfBoundsException from the call is caught and dropped, and the method
                // then just returns. This can happen when refreshItems produced no rows for an
                // uncached space.
                adapter.a(1, vipDetail);
            } catch (ex: IndexOutOfBoundsException) {}
        }
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
    }

    private fun refreshItems() {
        adapter.c()

        // The list is built from the cached detail for identifier, not from the coterieDetail
        // field. With no cached space (the empty identifier's detail is the account's own), no
        // items are added, and only the idle-handler step below runs.
        val response = SingleCoterie.getCoterie(identifier)
        // Everything up to the idle-handler step depends on a cached space. Without one, the
        // header icon is not loaded either.
        if (response?.space != null) {
            // The size suffix is built from the icon view itself and appended to the icon URL. The
            // placeholder comes from the activity, so this needs an attached fragment.
            GlideApp.with(this)
                .load(response.space?.icon?.url + ImageUrlUtil.buildOssSizeSuffix(icon))
                .placeholder(requireActivity().placeholderDrawable())
                .transform(com.werb.a.b(3f, resColor(R.color.color_FFFFFF)))
                .into(icon)

            response.space?.let {
                adapter.b(it)
            }

            // Only admins and co-admins get the space_count row. Any other role, or a missing me,
            // skips it.
            when (response.me?.role) {
                UserRole.admin, UserRole.co_admin -> {
                    adapter.b(SettingItemNormal(getString(R.string.space_count)))
                }
                else -> {}
            }

            adapter.b(
                SettingItemNormal(
                    text = getString(R.string.space_setting)
                )
            )

            adapter.b(
                Line(2, 10f.dp())
            )
            // The count is read through a safe call, so a missing count would show as the text
            // "null" rather than throwing. The same holds for the topics and likes counts below.
            adapter.b(
                SettingItemUser(
                    detail = response.space?.users_count.toString(),
                    sectionBackgroundColor = resColor(R.color.colorWindowHomeBg)
                )
            )

            adapter.b(Line(2, 10f.dp()))
            // The same row is titled as a space card in the multi-space app and as account info
            // when isSingleApp() is true.
            adapter.b(
                SettingItemRight(
                    title = getString(if (!isSingleApp()) R.string.space_me_card else R.string.account_msg),
                    detail = response.me?.nickname
                )
            )
            // The wallet entry exists only when isSingleApp() is true. withoutDivider is set on
            // it.
            if (isSingleApp()) {
                adapter.b(
                    data = MeItem(
                        icon = R.drawable.svg_wallet,
                        title = getString(R.string.me_wallet),
                        withoutDivider = true
                    )
                )
            }
            // This reads the store a second time and checks space.me, not response.me. Non-admins,
            // a missing space and a missing me all get the course row.
            val space = SingleCoterie.getCoterie(identifier)?.space
            val me = space?.me
            if (space == null || me == null || !me.isAdmin()) {
                adapter.b(SettingItemNormal(text = getString(R.string.me_course)))
            }
            adapter.b(
                SettingItemRight(
                    title = getString(R.string.me_post),
                    detail = response.me?.topics_count.toString()
                )
            )
            adapter.b(
                SettingItemRight(
                    title = getString(R.string.me_like_and_favorite),
                    detail = response.me?.like_favorite_topics_count.toString()
                )
            )
            // The grades row shows the user's title, with an unread marker appended while the
            // rules are unread (see buildTitleSpan).
            adapter.b(
                SettingItemRight(
                    title = resString(R.string.my_grades),
                    rightTitle = buildTitleSpan(title = response.me?.title)
                )
            )
            adapter.b(
                SettingItemRight(
                    resString(R.string.interactive_notice)
                )
            )

            // The single-app mode closes the list with notification, push, about and version rows.
            // The multi-space mode instead closes it with the new-post switch and the desktop
            // shortcut row.
            if (isSingleApp()) {
                adapter.b(
                    data = MeItem(
                        icon = R.drawable.svg_my_notication,
                        title = getString(R.string.uvw_notification),
                        hasUVWHint = true,
                        hasUnReadCount = getUnreadCount()
                    )
                )

                adapter.b(
                    MeItem(
                        icon = R.drawable.svg_notication,
                        title = getString(R.string.push_settings)
                    )
                )

                adapter.b(
                    Division(
                        resColor(R.color.colorWindowHomeBg),
                        resources.getDimension(R.dimen.dimen_20).toInt(),
                        true,
                        resColor(R.color.color_ECECEC)
                    )
                )
                adapter.b(
                    MeItem(
                        icon = R.drawable.svg_praise_app,
                        title = resString(R.string.about_us)
                    )
                )

                // With the fragment detached this yields false without touching
                // newVersionViewModel, whose lazy getter would call requireActivity and throw.
                val hasNewVersion = if (activity == null) {
                    false
                } else {
                    newVersionViewModel.noticeState.value?.hasNewVersion() == true
                }

                // The fourth argument marks the row when noticeState reports a newer version.
                adapter.b(
                    MeItem(
                        R.drawable.svg_new_version_icon,
                        getString(R.string.me_new_check2),
                        null,
                        hasNewVersion
                    )
                )

                // The version row reads "v" plus the version name in production, and adds the
                // version code in brackets in other environments.
                if (AppEnv.isProduction()) {
                    adapter.b("v" + getAppVersionName())
                } else {
                    adapter.b("v" + getAppVersionName() + " (" + getAppVersionCode() + ")")
                }
            } else {
                // The switch row is added only when me exists, and it starts checked according to
                // me.notice.
                response.me?.let {
                    adapter.b(
                        SettingItemSwitch(
                            text = getString(R.string.space_new_notify),
                            checked = it.notice
                        )
                    )
                }
                adapter.b(
                    Line(2, 10f.dp())
                )
                // The desktop shortcut row is added only when the space has a theme colour, and
                // its section text takes that colour.
                response.space?.theme_color?.let {
                    adapter.b(
                        SettingItemTitle(
                            title = getString(R.string.space_desktop),
                            sectionTextColor = it.color(),
                            sectionTextSize = 17f,
                            sectionBackgroundColor = resColor(R.color.colorWindowHomeBg)
                        )
                    )
                }

            }

        }
        // The handler goes on the queue of the thread running refreshItems. That must be the main
        // thread, because buildShareThumb draws views.
        if (idleHandler == null) {
            idleHandler = WeakIdleHandler(WeakReference(this))
            idleHandler?.let {
                Log.d(tag, "addIdleHandler")
                Looper.myQueue().addIdleHandler(it)
            }
        }
    }

    /**
     * Returns the version name from the package manager. It gives null when no context is attached
     * or the name is unset, and the initial empty string only if the lookup throws
     * NameNotFoundException.
     */
    private fun getAppVersionName(): String? {
        var versionName: String? = ""
        try {
            // ---get the package info---
            val pm = context?.packageManager
            val pi = pm?.getPackageInfo(context?.packageName, 0)
            versionName = pi?.versionName
        } catch (e: PackageManager.NameNotFoundException) {
            e.printStackTrace()
        }

        return versionName
    }

    /**
     * Same lookup as getAppVersionName. It gives 0 if the package is not found and null when no
     * context is attached.
     */
    private fun getAppVersionCode(): Int? {
        var versionCode: Int? = 0
        try {
            // ---get the package info---
            val pm = context?.packageManager
            val pi = pm?.getPackageInfo(context?.packageName, 0)
            versionCode = pi?.versionCode
        } catch (e: PackageManager.NameNotFoundException) {
            e.printStackTrace()
        }

        return versionCode
    }

    /**
     * Builds the text of the grades row. When has_look_rules is exactly false, a trailing space is
     * added and the unread icon is drawn over it. For example, "Star" becomes "Star " with the
     * image span on index 4 to 5. A null title becomes a single space that is entirely replaced by
     * the icon.
     */
    private fun buildTitleSpan(title: String?): SpannableString {
        // A null detail or a null flag takes the plain branch, so the marker shows only on an
        // explicit false.
        return if (coterieDetail?.me?.has_look_rules == false) {
            val span = title?.let { SpannableString("$title ") } ?: SpannableString(" ")
            val drawable = requireActivity().drawableOf(R.drawable.svg_notice_unread)
            // An ImageSpan draws its drawable within its bounds, so the bounds are set to the
            // intrinsic size, or the icon would be drawn with empty bounds.
            drawable.setBounds(0, 0, drawable.intrinsicWidth, drawable.intrinsicHeight)
            span.setSpan(
                CenterImageSpan(drawable, 1),
                span.length - 1,
                span.length,
                Spanned.SPAN_EXCLUSIVE_EXCLUSIVE
            )
            span
        } else {
            title?.let { SpannableString(it) } ?: SpannableString(" ")
        }
    }

    /**
     * Rebuilds the menu dialog for the current role and kind, then paints the header with the
     * theme colour and wires the toolbar button and the collapse listener.
     */
    private fun applyTheme() {
        // Only a kind equal to KindMode.pay.name picks the pay menu. A missing kind falls to the
        // else branch.
        when (coterieDetail?.space?.kind ?: KindMode.free) {
            KindMode.pay.name -> showPaySpaceMenu()
            else -> showSpaceMenu()
        }

        if (coterieDetail != null) {
            coterieDetail?.space?.theme_color?.let {
                // Each view gets its own drawable from a separate call, because a single Drawable
                // keeps one set of bounds and one callback and cannot serve several views at once.
                appbar.background = createGradientDrawable(it.covert())
                statusBar.background = createGradientDrawable(it.covert())
                toolbar.background = createGradientDrawable(it.covert())
                if (!isSingleApp()) {
                    // The menu is cleared before inflating, so repeated applyTheme calls, one per
                    // store emission or space event, do not pile up duplicate items.
                    toolbar.menu.clear()
                    toolbar.inflateMenu(R.menu.toolbar_more)
                    toolbar.setOnMenuItemClickListener(object :
                        Toolbar.OnMenuItemClickListener {
                        override fun onMenuItemClick(item: MenuItem): Boolean {
                            // When the menu builders returned early, settingDialog may be null and
                            // the click does nothing. The isAdded check stops a second show of a
                            // DialogFragment that is already added, which the fragment manager
                            // would reject.
                            settingDialog?.let {
                                if (!it.isAdded) {
                                    it.show(childFragmentManager, "settingDialog")
                                }
                            }
                            return true
                        }
                    })
                }
                appbar.addOnOffsetChangedListener(appBarListener)
            }
            appbar.addOnOffsetChangedListener(appBarListener)
        }
    }

    /**
     * Opens the share flow. It first asks PermissionsViewModel whether the user holds
     * unaudited_invitation. Admins and authorized users of a pay space get a small menu first, and
     * everyone else goes straight to the share sheet.
     */
    fun showShareMenu() {
        val userInfo = SingleCoterie.getCoterie(identifier)?.me
        val coterie = SingleCoterie.getCoterie(identifier)?.space

        // userInfo and coterie are read from the store before the request. The callback uses these
        // values even if the store changes while the request is in flight.
        mPermissionViewModel.getPermissionByName(
            identifier,
            permissionName = Permissions.unaudited_invitation.name,
            isAdmin = true
        ) { response ->
            if (userInfo?.role == UserRole.admin || response.is_authorized) {
                // A pay space with an admin or an authorized user gets the menu, and
                // return@getPermissionByName then skips the direct sheet at the end of the
                // callback.
                if (coterie?.kind == KindMode.pay.name) {
                    val dialog = ListDialog.newInstance()
                    // The click listener dismisses moreDialog, which is set to this dialog just
                    // before show, and then picks the action by comparing the item text with the
                    // localized strings.
                    dialog.menuAdapter()
                        .a(com.werb.library.link.RegisterItem(R.layout.layout_menu_feed,
                            MenuViewHolder::class.java,
                            object : com.werb.library.action.MoreClickListener() {
                                override fun onItemClick(view: View, position: Int) {
                                    val item = view.tag as Menu
                                    moreDialog?.dismiss()
                                    when (item.text) {
                                        resString(R.string.share_space) -> {
                                            showShareSheet(response, coterie)
                                        }
                                        // The free invite takes its space from coterieDetail, not
                                        // from the store value captured above.
                                        resString(R.string.invite_free) -> {
                                            // 分享免费邀请链接
                                            coterieDetail?.space?.let { coterie ->
                                                ShareManager().share(
                                                    ShareData(
                                                        shareTo = ShareTo.WECHAT.name,
                                                        shareType = ShareType.OPEN_WECHAT_MINIPROGRAM_FOR_FREE_INVITE.name,
                                                        shareCoterie = ShareCoterie(coterie = coterie)
                                                    )
                                                )
                                            }
                                        }
                                    }
                                }
                            })
                        )
                    dialog.menuAdapter().apply {
                        b(
                            Menu(resString(R.string.share_space))
                        )
                        // The invite-free entry requires the admin role, a pay space and the
                        // isInviteFreeEnabled() flag, all three.
                        if (coterie?.me?.role == UserRole.admin && coterie?.kind == KindMode.pay.name && isInviteFreeEnabled()) {
                            b(
                                Menu(resString(R.string.invite_free))
                            )
                        }
                        dialog.bindAdapter(this)
                    }
                    dialog.menuAdapter().apply {
                        b(
                            Menu(resString(R.string.cancel), resColor(R.color.color_758C94))
                        )
                    }
                    // Assigned before show so that the item listener's moreDialog?.dismiss()
                    // reaches this instance.
                    moreDialog = dialog
                    moreDialog?.show(childFragmentManager, "inviteDialog")
                    return@getPermissionByName
                }

            }

            // Reached by users who are neither admin nor authorized, and by any user of a free
            // space.
            showShareSheet(response, coterie)
        }
    }

    /**
     * The parameter it is the permission response, and is_authorized is read as membership. The
     * two removals below trim the default share targets before the sheet opens.
     */
    private fun showShareSheet(it: GetPermissionByNameResponse, coterie: Coterie?) {
        val isMember = it.is_authorized
        val needGiveVip =
            isMember && (coterie?.new_join_mode == JoinMode.question.name || coterie?.new_join_mode == JoinMode.permission.name)

        val shareOptions = ShareManager().getDefaultShareTargets()

        // INVITE_FREE stays only for an authorized user of a space whose join mode is question or
        // permission, and never when isSingleApp() is true.
        if (!needGiveVip || isSingleApp()) {
            shareOptions.remove(ShareTo.INVITE_FREE.name)
        }

        // GIVE_VIP stays only when vipBlock is 1, the user is admin and the join mode is not
        // nobody. For example, an admin of a question-mode space with vipBlock 1 keeps both extra
        // targets.
        var showVip = false
        if (coterieDetail?.vip != null && coterieDetail?.vip?.vipBlock == 1) {
            if (coterieDetail?.me?.role == UserRole.admin) {
                showVip = coterieDetail?.space?.new_join_mode != JoinMode.nobody.name
            }
        }

        if (!showVip) {
            shareOptions.remove(ShareTo.GIVE_VIP.name)
        }


        shareDialog =
            ShareDialog(
                requireActivity(),
                shareOptions,
                clickTostartShare = true
            )
        shareDialog?.show()
        // The listener is set after show. The dialog is built with clickTostartShare set to true,
        // and each tap then reaches onShareItemClick.
        shareDialog?.setShareItemClickListener(this)
    }

    /**
     * Dispatches one share target. Nothing happens at all unless coterieDetail has both a space
     * and an icon URL.
     */
    override fun onShareItemClick(data: ShareDialog.Companion.ShareItem) {
        shareDialog?.dismiss()
        val inviteUrl = coterieDetail?.space?.icon?.url
        if (inviteUrl != null) {
            val space = coterieDetail?.space
            if (space != null) {
                when (data.shareTo) {
                    ShareTo.WECHAT.name -> {
                        // For a pay space, the share is launched from a coroutine on
                        // Dispatchers.IO with whatever shareThumb holds, which may be null. For
                        // any other space, the share waits for the thumbnail and adds the sharer's
                        // nickname.
                        if (space.kind == KindMode.pay.name) {
                            loading(true)
                            lifecycleScope.launch(Dispatchers.IO) {
                                loading(false)
                                ShareManager().share(
                                    ShareData(
                                        shareTo = data.shareTo,
                                        shareType = ShareType.MINI_PROGRAM.name,
                                        shareCoterie = ShareCoterie(coterie = space, thumb = shareThumb)
                                    )
                                )
                            }
                        } else {
                            // Until the idle handler has run buildShareThumb, a ShareTo.WECHAT
                            // share of a free space is silently dropped.
                            if (shareThumb == null)
                                return

                            ShareManager().share(
                                ShareData(
                                    shareTo = data.shareTo,
                                    shareType = ShareType.MINI_PROGRAM.name,
                                    shareCoterie = ShareCoterie(coterie = space, thumb = shareThumb)
                                        .apply {
                                            inviteName = coterieDetail?.me?.nickname.orEmpty()
                                        }
                                )
                            )
                        }
                    }
                    // Moments, QQ, Weibo, Twitter and Facebook share a link. These managers get a
                    // weak reference to the activity rather than a strong one.
                    ShareTo.WECHAT_MOMENT.name ->
                        run {
                            loading(true)
                            lifecycleScope.launch(Dispatchers.IO) {
                                loading(false)
                                ShareManager(WeakReference(requireActivity())).share(
                                    ShareData(
                                        shareTo = data.shareTo,
                                        shareType = ShareType.LINK.name,
                                        shareCoterie = ShareCoterie(coterie = space)
                                    )
                                )
                            }
                        }
                    ShareTo.QQ.name -> ShareManager(
                        WeakReference(requireActivity())
                    ).share(
                        ShareData(
                            shareTo = ShareTo.QQ.name,
                            shareType = ShareType.LINK.name,
                            shareCoterie = ShareCoterie(coterie = space)
                        )
                    )
                    ShareTo.WEIBO.name -> ShareManager(
                        WeakReference(requireActivity())
                    ).share(
                        ShareData(
                            shareTo = ShareTo.WEIBO.name,
                            shareType = ShareType.LINK.name,
                            shareCoterie = ShareCoterie(coterie = space)
                        )
                    )
                    ShareTo.TWITTER.name -> ShareManager(
                        WeakReference(requireActivity())
                    )
                        .share(
                            ShareData(
                                shareTo = ShareTo.TWITTER.name,
                                shareType = ShareType.LINK.name,
                                shareCoterie = ShareCoterie(coterie = space)
                            )
                        )
                    ShareTo.FACEBOOK.name -> ShareManager(
                        WeakReference(
                            requireActivity()
                        )
                    ).share(
                        ShareData(
                            shareTo = ShareTo.FACEBOOK.name,
                            shareType = ShareType.LINK.name,
                            shareCoterie = ShareCoterie(coterie = space)
                        )
                    )
                    // Records the share action for the space with code 14, then opens the QR code
                    // screen for the space identifier.
                    ShareTo.QR_CODE.name -> {
                        reportAction(identifier, 14)
                        CoterieQRCodeShareActivity.start(
                            requireActivity() as Activity,
                            space.identifier
                        )
                    }
                    // Records code 15, puts the space share URL on the clipboard and confirms with
                    // a toast.
                    ShareTo.COPY_URL.name -> {
                        reportAction(identifier, 15)
                        val cm = requireActivity().getSystemService(Context.CLIPBOARD_SERVICE)
                                as ClipboardManager
                        cm.text = space.shareUrl
                        showToast(
                            requireActivity(),
                            resources.getString(R.string.copy_success)
                        )
                    }
                    // Sends the free question-invite mini program. It is reachable only when
                    // showShareSheet kept INVITE_FREE.
                    ShareTo.INVITE_FREE.name -> {
                        // 分享免费付费小组的邀请链接
                        ShareManager().share(
                            ShareData(
                                shareTo = ShareTo.WECHAT.name,
                                shareType = ShareType.OPEN_WECHAT_MINIPROGRAM_FOR_FREE_QUESTION_INVITE.name,
                                shareCoterie = ShareCoterie(coterie = space)
                            )
                        )
                    }
                    // The give-VIP dialog is a child fragment. GiveVipRequestCallback turns the
                    // chosen request into a mini program share.
                    ShareTo.GIVE_VIP.name -> {
                        val giveDialog: GiveVipDialog = GiveVipDialog.newInstance().also {
                            it.setOnGiveListener(GiveVipRequestCallback(space))
                        }
                        giveDialog.show(childFragmentManager, GiveVipDialog::class.java.simpleName)
                    }
                }
            }
        }
    }

    /**
     * ShareDialog is a plain dialog tied to the activity rather than to childFragmentManager, so
     * it is dismissed here, before the view goes away.
     */
    override fun onDestroyView() {
        logTag("onDestroyView", "CoterieSettingFragment , onDestroyView")
        if (shareDialog?.isShowing == true) {
            shareDialog?.dismiss()
        }

        super.onDestroyView()
    }

    override fun onDestroy() {
        super.onDestroy()
        logTag("viewModelScope", "onDestroy")
    }

    /**
     * Builds settingDialog for a free space. It leaves the field untouched when me or users_count
     * is missing. Every branch wires ItemClickListener2().MenuItemClickListener, which matches on
     * the same formatted titles.
     */
    private fun showSpaceMenu() {
        coterieDetail?.let {
            if (it.me == null) {
                return
            }
            val usersCount = it.space?.users_count ?: return
            // An admin of a one-member space can only dissolve it. An admin of a blocked space can
            // only leave. An admin of any other space can transfer or leave. Anyone else can
            // report or leave.
            if (it.me?.role == UserRole.admin) {
                if (usersCount == 1) {
                    settingDialog = ListDialog.newInstance()
                        .also { dialog ->
                            dialog.menuAdapter().a(
                                com.werb.library.link.RegisterItem(R.layout.layout_menu_feed, MenuViewHolder::class.java,
                                    ItemClickListener2().MenuItemClickListener()
                                )
                            )
                            dialog.menuAdapter().apply {
                                b(
                                    Menu(
                                        String.format(resString(R.string.dissolve_space), spaceName),
                                        resColor(R.color.colorAccent)
                                    )
                                )
                                dialog.bindAdapter(this)
                            }
                            dialog.menuAdapter().apply {
                                b(
                                    Menu(
                                        resString(R.string.cancel),
                                        resColor(R.color.color_758C94)
                                    )
                                )
                            }
                        }
                } else {
                    if (it.space?.blocked == true) {
                        settingDialog = ListDialog.newInstance()
                            .also { dialog ->
                                dialog.menuAdapter().a(
                                    com.werb.library.link.RegisterItem(
                                        R.layout.layout_menu_feed,
                                        MenuViewHolder::class.java,
                                        ItemClickListener2().MenuItemClickListener()
                                    )
                                )
                                dialog.menuAdapter().apply {
                                    b(
                                        Menu(
                                            String.format(resString(R.string.exit_space), spaceName),
                                            resColor(R.color.colorAccent)
                                        )
                                    )
                                    dialog.bindAdapter(this)
                                }
                                dialog.menuAdapter().apply {
                                    b(
                                        Menu(
                                            resString(R.string.cancel),
                                            resColor(R.color.color_758C94)
                                        )
                                    )
                                }
                            }
                    } else {
                        settingDialog = ListDialog.newInstance()
                            .also { dialog ->
                                dialog.menuAdapter().a(
                                    com.werb.library.link.RegisterItem(
                                        R.layout.layout_menu_feed,
                                        MenuViewHolder::class.java,
                                        ItemClickListener2().MenuItemClickListener()
                                    )
                                )
                                dialog.menuAdapter().apply {
                                    b(
                                        Menu(
                                            resString(R.string.transfer_space),
                                            resColor(R.color.colorAccent)
                                        )
                                    )
                                    b(
                                        Menu(
                                            String.format(resString(R.string.exit_space), spaceName),
                                            resColor(R.color.colorAccent)
                                        )
                                    )
                                    dialog.bindAdapter(this)
                                }
                                dialog.menuAdapter().apply {
                                    b(
                                        Menu(
                                            resString(R.string.cancel),
                                            resColor(R.color.color_758C94)
                                        )
                                    )
                                }
                            }
                    }

                }
            } else {
                settingDialog = ListDialog.newInstance()
                    .also { dialog ->
                        dialog.menuAdapter().a(
                            com.werb.library.link.RegisterItem(
                                R.layout.layout_menu_feed,
                                MenuViewHolder::class.java,
                                ItemClickListener2().MenuItemClickListener()
                            )
                        )
                        dialog.menuAdapter().apply {
                            b(
                                Menu(
                                    String.format(
                                        resString(R.string.report_space),
                                        spaceName
                                    )
                                )
                            )
                            b(
                                Menu(
                                    String.format(resString(R.string.exit_space), spaceName),
                                    resColor(R.color.colorAccent)
                                )
                            )
                            dialog.bindAdapter(this)
                        }
                        dialog.menuAdapter().apply {
                            b(
                                Menu(resString(R.string.cancel), resColor(R.color.color_758C94))
                            )
                        }
                    }
            }
        }
    }

    /**
     * Builds settingDialog for a pay space. It matches showSpaceMenu except that an admin of a
     * space with more than one member gets only the exit item, blocked or not. Clicks go to
     * MenuItemClickListener2, which runs the paid exit checks.
     */
    private fun showPaySpaceMenu() {
        coterieDetail?.let {
            if (it.me == null) {
                return
            }
            val usersCount = it.space?.users_count ?: return
            if (it.me?.role == UserRole.admin) {
                if (usersCount == 1) {
                    settingDialog = ListDialog.newInstance()
                        .also { dialog ->
                            dialog.menuAdapter().a(
                                com.werb.library.link.RegisterItem(
                                    R.layout.layout_menu_feed,
                                    MenuViewHolder::class.java,
                                    MenuItemClickListener2()
                                )
                            )
                            dialog.menuAdapter().apply {
                                b(
                                    Menu(
                                        String.format(resString(R.string.dissolve_space), spaceName),
                                        resColor(R.color.colorAccent)
                                    )
                                )
                                dialog.bindAdapter(this)
                            }
                            dialog.menuAdapter().apply {
                                b(
                                    Menu(resString(R.string.cancel), resColor(R.color.color_758C94))
                                )
                            }
                        }
                } else {
                    settingDialog = ListDialog.newInstance()
                        .also { dialog ->
                            dialog.menuAdapter().a(
                                com.werb.library.link.RegisterItem(
                                    R.layout.layout_menu_feed,
                                    MenuViewHolder::class.java,
                                    MenuItemClickListener2()
                                )
                            )
                            dialog.menuAdapter().apply {
                                b(
                                    Menu(
                                        String.format(resString(R.string.exit_space), spaceName),
                                        resColor(R.color.colorAccent)
                                    )
                                )
                                dialog.bindAdapter(this)
                            }
                            dialog.menuAdapter().apply {
                                b(
                                    Menu(resString(R.string.cancel), resColor(R.color.color_758C94))
                                )
                            }
                        }
                }
            } else {
                settingDialog = ListDialog.newInstance()
                    .also { dialog ->
                        dialog.menuAdapter().a(
                            com.werb.library.link.RegisterItem(
                                R.layout.layout_menu_feed,
                                MenuViewHolder::class.java,
                                MenuItemClickListener2()
                            )
                        )
                        dialog.menuAdapter().apply {
                            b(
                                Menu(
                                    String.format(
                                        resString(R.string.report_space),
                                        spaceName
                                    )
                                )
                            )
                            b(
                                Menu(
                                    String.format(resString(R.string.exit_space), spaceName),
                                    resColor(R.color.colorAccent)
                                )
                            )
                            dialog.bindAdapter(this)
                        }
                        dialog.menuAdapter().apply {
                            b(
                                Menu(resString(R.string.cancel), resColor(R.color.color_758C94))
                            )
                        }
                    }
            }
        }
    }

    /**
     * Sends the exit request. In its callback, a given block runs instead of the default, which
     * dispatches CoterieExit to the store and shows a toast, and only when coterieDetail still has
     * a space.
     */
    private fun leaveSpace(identifier: String, block: (() -> Unit)? = null) {
        coteOperationViewModel.exitSpace(identifier) {
            if (block != null) {
                block.invoke()
            } else {
                coterieDetail?.space?.let { space ->
                    SingleCoterie.dispatch(CoterieAction.CoterieExit(identifier))
                    showToast(requireActivity(), resString(R.string.operation_succeed))
                    lifecycleScope.launch {
                    }
                }
            }
        }
    }


    /**
     * Dissolves the space. The request uses coterieDetail's space identifier, while the store
     * dispatch uses the fragment's identifier field. With no space in coterieDetail, nothing is
     * sent.
     */
    private fun deleteSpace() {
        coterieDetail?.space?.identifier?.let { identifier ->
            coteOperationViewModel.deleteSpaceMembers(identifier) {
                coterieDetail?.space?.let {
                    // Other screens learn of the dissolution through SpaceDeleteEvent, before the
                    // store removes the space.
                    EventBus.getDefault()
                        .post(SpaceDeleteEvent(it))
                    SingleCoterie.dispatch(CoterieAction.CoterieExit(this.identifier))
                    showToast(requireActivity(), resString(R.string.dissolve_success))
                }
            }
        }
    }

    /**
     * These handlers run on the main thread because they touch views. refreshItems reads
     * CoterieStore, so each rebuild shows whatever the store holds when the event arrives.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun spaceUpdateEvent(event: SpaceUpdateEvent) {
        Log.d("MyEventBus", "${javaClass.name} TopicLabelUpdateEvent $event")
        // Updates and transfers can change the role, name or colour, so the menu dialog and header
        // are rebuilt along with the rows.
        applyTheme()
        refreshItems()
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun spaceMeUpdateEvent(event: SpaceMeUpdateEvent) {
        Log.d("MyEventBus", "${javaClass.name} SpaceMeUpdateEvent $event")
        refreshItems()
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun transferSpaceEvent(event: TransferSpaceEvent) {
        Log.d("MyEventBus", "${javaClass.name} TransferSpaceEvent $event")
        applyTheme()
        refreshItems()
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun userRemoveEvent(event: UserRemoveEvent) {
        Log.d("MyEventBus", "${javaClass.name} UserRemoveEvent $event")
        refreshItems()
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun joinSpaceEvent(event: JoinSpaceEvent) {
        Log.d("MyEventBus", "${javaClass.name} JoinSpaceEvent $event")
        applyUserCount = event.count ?: 0
    }

    /**
     * Keeps the cached likes-and-favourites count in step with topic actions in this space. For
     * example, 4 becomes 5 on LIKE and 3 on UN_FAVORITE. The rows are not rebuilt here, so the new
     * number shows at the next refreshItems.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun increaseCount(event: TopicOperationEvent) {
        logMsg("increaseCount ${event.identifier} identifier = $identifier")

        // Events for other spaces are ignored.
        if (event.identifier != identifier) {
            return
        }

        SingleCoterie.getCoterie(identifier)?.let { response ->
            response.me?.let { info ->
                when (event.operation.name) {
                    TopicOperation.LIKE.name, TopicOperation.FAVORITE.name -> {
                        info.like_favorite_topics_count += 1
                    }
                    TopicOperation.UN_LIKE.name, TopicOperation.UN_FAVORITE.name -> {
                        info.like_favorite_topics_count -= 1
                    }
                }
                // The detail is saved even when the operation matched neither branch and nothing
                // changed.
                FeedCache.save(identifier, response)
            }
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        // Passes results on to child dialogs shown through childFragmentManager. Fragments not
        // currently added are skipped.
        childFragmentManager.fragments.forEach {
            if (it.isAdded) {
                it.onActivityResult(requestCode, resultCode, data)
            }
        }
    }

    private val appBarListener: AppBarStateChangeListener = object : AppBarStateChangeListener() {
        override fun onStateChanged(appBarLayout: AppBarLayout, state: State) {
        }

        // The offset is negative while collapsing. Its absolute value divided by totalScrollRange
        // gives 0 when expanded and 1 when fully collapsed.
        override fun onScrollOffset(i: Int) {
            val offset = abs(i).toFloat()
            val seekPercent = offset / appbar.totalScrollRange

            // The shadow shows only at exactly 0, fully expanded. The guards skip writes that
            // would set the same visibility again.
            if (seekPercent == 0f) {
                if (icon_shadow.visibility != View.VISIBLE)
                    icon_shadow.visibility = View.VISIBLE
            } else {
                if (icon_shadow.visibility != View.GONE)
                    icon_shadow.visibility = View.GONE
            }

            // it is for icon shape
            val w = (minWidth + (maxWidth - minWidth) * (1f - seekPercent)).toInt()
            // With density 3, minWidth is 108 px, maxWidth 216, minTop 30 and maxTop 168. At
            // seekPercent 0.5, w from the line above is 162 and t is 30 + 138 × 0.5 = 99.
            val t = ((minTop + ((maxTop - minTop)) * (1f - seekPercent))).toInt()
            // At 0 this is minLeft. At 1 it is halfScreen minus half of w, which centres the icon.
            // For a 1080 px screen at 0.5, it is 168 + (540 − 168 − 81) × 0.5, or 313 after
            // truncation.
            val l = minLeft + (halfScreen - minLeft - w / 2) * seekPercent

            (icon.layoutParams as ViewGroup.MarginLayoutParams).apply {
                width = w
                height = w
                topMargin = t
                leftMargin = l.toInt()
            }
            // Assigning layoutParams back makes the view request a new layout. Changing the fields
            // alone would not move the icon.
            icon.layoutParams = (icon.layoutParams)

        }

    }

    /**
     * Assigning a label looks it up in CoterieStore and, when a space is found, adopts that
     * space's identifier. Rows already registered keep the identifier they captured.
     */
    var label: String by LabelObserver("", this)

    /**
     * Each assignment goes through ApplyCountObserver and updates the user row in place without
     * rebuilding the list.
     */
    private var unreadRequestCount: Int by ApplyCountObserver(0, this)

    // Shows the new apply count on the user item of the settings list.
    class ApplyCountObserver(initialValue: Int, val fragment: CoterieSettingFragment) : ObservableProperty<Int>(initialValue) {
        override fun afterChange(property: KProperty<*>, oldValue: Int, newValue: Int) {
            // The view lookup only checks that a view exists. With no view, the new value is
            // dropped from the row.
            fragment.view?.findViewById<RecyclerView>(ViewIds.Id.recyclerView)?.let {
                fragment.adapter.a().filterIsInstance<SettingItemUser>().firstOrNull()?.let { item ->
                    item.applyCount = newValue
                    // notifyItemChanged redraws only that row.
                    fragment.adapter.a().indexOf(item).let { position ->
                        fragment.adapter.notifyItemChanged(position)
                    }
                }
            }
        }
    }

    class LabelObserver(initialValue: String, val fragment: CoterieSettingFragment) : ObservableProperty<String>(initialValue) {
        override fun afterChange(property: KProperty<*>, oldValue: String, newValue: String) {
            // An unknown label leaves identifier unchanged.
            fragment.identifier = CoterieStore.getCoterie(newValue)?.space?.identifier ?: fragment.identifier
        }
    }

    /**
     * On a tap, asks for the shortcut-install permission through Azure. When it is granted, the
     * space shortcut is made with createShortcut on API 26 and up and with installShortcut on
     * older versions. Without a space in coterieDetail, nothing happens.
     */
    inner class ItemClickListener : com.werb.library.action.MoreClickListener() {

        override fun onItemClick(view: View, position: Int) {

            coterieDetail?.space?.let { space ->
                val activity = requireActivity()
                Azure(activity).permissions("com.android.launcher.permission.INSTALL_SHORTCUT").subscribe {
                    if (it) {
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                            ShortcutHelper.createShortcut(space, requireActivity())
                        } else {
                            ShortcutHelper.installShortcut(space, requireActivity())
                        }
                    }
                }.request()
            }
        }
    }

    /**
     * Builds the shadow bitmap for the header icon and puts it into icon_shadow, if the view still
     * exists.
     */
    fun doWhenIdentifier() {

        // The new scope shares lifecycleScope's job, so the coroutine is cancelled when the
        // lifecycle is destroyed.
        val scope = CoroutineScope(this.lifecycleScope.coroutineContext)
        scope.launch {
            val current = Thread.currentThread()
            log("viewModelScope", "launch current thread = ${current.name}")

            val bitmap = blur(requireActivity())

            // This uses the same context as the launch, so there is no switch of dispatcher. The
            // two log lines record the thread in use.
            withContext(lifecycleScope.coroutineContext) {
                val current1 = Thread.currentThread()
                log("viewModelScope", "withContext current thread = ${current1.name}")
                view?.findViewById<AppCompatImageView>(ViewIds.Id.icon_shadow)?.setImageBitmap(bitmap)
            }
        }
    }

    /**
     * Used as the confirm action of the dissolve dialog. Invoking it runs deleteSpace.
     */
    class RefreshCoterie(private val fragment: CoterieSettingFragment) : () -> Unit {

        override fun invoke() = refreshCoterie()

        private fun refreshCoterie() {
            fragment.deleteSpace()
        }
    }

    /**
     * Used as the confirm action of exit dialogs. It calls leaveSpace with no block, so the store
     * dispatch and toast run.
     */
    class IdentifierAction(private val fragment: CoterieSettingFragment, private val identifier: String) : () -> Unit {

        override fun invoke() = dispatchIdentifier()

        private fun dispatchIdentifier() {
            fragment.leaveSpace(identifier)
        }
    }

    /**
     * Handles a tap in a report-type list. It casts the item at the tapped position to Menu,
     * dismisses the dialog and passes code 10, 20, 30, 40, 50 or 60 to showReportDialog according
     * to which report string the title equals. Cancel and unknown titles do nothing.
     */
    class MenuItemClickListener(private val adapter: com.werb.library.MoreAdapter, private val activity: AppCompatActivity,
                                private val reportId: String, private val reportTitle: String, private val dialog: ListDialog) : com.werb.library.action.MoreClickListener() {
        override fun onItemClick(v: View, position: Int) {
            val menu = adapter.a(position) as Menu
            dialog.dismiss()
            // when(true) takes the first branch whose condition holds, checked top to bottom.
            when (true) {
                (menu.title == MyApp.instance.getStringRes(R.string.report_1)) ->
                    showReportDialog(activity, 10, reportId, reportTitle)
                (menu.title == MyApp.instance.getStringRes(R.string.report_2)) ->
                    showReportDialog(activity, 20, reportId, reportTitle)
                (menu.title == MyApp.instance.getStringRes(R.string.report_3)) ->
                    showReportDialog(activity, 30, reportId, reportTitle)
                (menu.title == MyApp.instance.getStringRes(R.string.report_4)) ->
                    showReportDialog(activity, 40, reportId, reportTitle)
                (menu.title == MyApp.instance.getStringRes(R.string.report_5)) ->
                    showReportDialog(activity, 50, reportId, reportTitle)
                (menu.title == MyApp.instance.getStringRes(R.string.report_6)) ->
                    showReportDialog(activity, 60, reportId, reportTitle)
                (menu.title == MyApp.instance.getStringRes(R.string.cancel)) -> Unit
                else -> Unit
            }
        }
    }

    /**
     * Predicate that accepts only MeItem rows, whatever else the list holds.
     */
    object MeItemFilter : (Any?) -> Boolean {
        override fun invoke(item: Any?): Boolean {
            return item is MeItem
        }
    }

    /**
     * Shares the app itself, not a space, to ShareTo.WECHAT using the OPEN_WECHAT share type.
     */
    object WechatShareAction : () -> Unit {
        override fun invoke() {
            share()
        }

        private fun share() {

            val manager = ShareManager()

            val data = ShareData(
                    shareTo = ShareTo.WECHAT.name,
                    shareType = ShareType.OPEN_WECHAT.name,
                    shareApp = ShareApp())

            manager.share(data)
        }

    }

    /**
     * Inner holder for two inner listeners, so both reach the fragment's fields and
     * childFragmentManager.
     */
    inner class ItemClickListener2 {

        /**
         * Handles the app share sheet. It dismisses the dialog, then shares the app link to the
         * chosen channel. Targets that need an activity are skipped when the fragment is detached,
         * and unlisted targets do nothing.
         */
        inner class ShareChannelListener(private val dialog: ShareTopicDialog, private val context: Context) : ShareClickListener {

            @SuppressLint("SwitchIntDef")
            override fun onShareClick(data: ShareItem) {
                dialog.dismiss()

                when (data.shareTo) {
                    ShareTo.WECHAT.name -> {
                        val manager = ShareManager()

                        // The local data hides the parameter of the same name for the rest of this
                        // branch.
                        val data = ShareData(
                                shareTo = ShareTo.WECHAT.name,
                                shareType = ShareType.LINK.name,
                                shareApp = ShareApp())

                        manager.share(data)

                    }
                    ShareTo.WECHAT_MOMENT.name -> {
                        val manager = ShareManager()

                        val data = ShareData(
                                shareTo = ShareTo.WECHAT_MOMENT.name,
                                shareType = ShareType.LINK.name,
                                shareApp = ShareApp())

                        manager.share(data)
                    }
                    ShareTo.QQ.name -> {
                        activity?.let {
                            val weakReference: WeakReference<Activity> = WeakReference(it)
                            val manager = ShareManager(weakReference)

                            val data = ShareData(
                                    shareTo = ShareTo.QQ.name,
                                    shareType = ShareType.LINK.name,
                                    shareApp = ShareApp())

                            manager.share(data)
                        }
                    }
                    ShareTo.WEIBO.name -> {
                        activity?.let {
                            val weakReference: WeakReference<Activity> = WeakReference(it)
                            val manager = ShareManager(weakReference)

                            val data = ShareData(
                                    shareTo = ShareTo.WEIBO.name,
                                    shareType = ShareType.LINK.name,
                                    shareApp = ShareApp())

                            manager.share(data)
                        }
                    }
                    ShareTo.COPY_URL.name -> {
                        val clipboard = context.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
                        // Copies the app share URL from AppEnvironment, not a space URL, and uses
                        // the passed context for the toast.
                        clipboard.text = AppEnvironment.AgreementUrls.shareUrl

                        ToastUtils.show(context, context.getString(R.string.copy_success))
                    }
                    ShareTo.MORE.name -> {
                        activity?.let {
                            val weakReference: WeakReference<Activity> = WeakReference(it)
                            val manager = ShareManager(weakReference)

                            val data = ShareData(
                                    shareTo = ShareTo.MORE.name,
                                    shareType = ShareType.LINK.name,
                                    shareApp = ShareApp())

                            manager.share(data)
                        }
                    }

                    ShareTo.FACEBOOK.name -> {
                        activity?.let {
                            val weakReference: WeakReference<Activity> = WeakReference(it)
                            val manager = ShareManager(weakReference)

                            val data = ShareData(
                                    shareTo = ShareTo.FACEBOOK.name,
                                    shareType = ShareType.LINK.name,
                                    shareApp = ShareApp())

                            manager.share(data)
                        }

                    }
                    ShareTo.TWITTER.name -> {
                        activity?.let {
                            val weakReference: WeakReference<Activity> = WeakReference(it)
                            val manager = ShareManager(weakReference)

                            val data = ShareData(
                                    shareTo = ShareTo.TWITTER.name,
                                    shareType = ShareType.LINK.name,
                                    shareApp = ShareApp())

                            manager.share(data)
                        }
                    }
                }

            }

        }

        /**
         * Handles the free-space menu built by showSpaceMenu, matching each tapped item's title
         * against freshly formatted strings.
         */
        inner class MenuItemClickListener : MoreClickListener() {
            override fun onItemClick(view: View, position: Int) {
                // dismissAllowingStateLoss does not throw when a tap lands after the state has
                // been saved, which a plain dismiss would.
                this@CoterieSettingFragment.settingDialog?.dismissAllowingStateLoss()

                // The tag must hold a Menu. Any other tag, or a missing one, makes this cast
                // throw.
                val item = view.tag as Menu

                when (item.title) {

                    // Opens user selection for the current identifier as an admin pick, to
                    // transfer the space.
                    getStringRes(R.string.transfer_space) -> {
                        UserSelectActivity.Launcher.start(this@CoterieSettingFragment.requireActivity(), this@CoterieSettingFragment.identifier, null, UserSelectActivity.Launcher.typeAdmin)
                    }

                    String.format(getStringRes(R.string.dissolve_space), this@CoterieSettingFragment.spaceName) -> {

                        this@CoterieSettingFragment.childFragmentManager.let { fragmentManager ->
                            AskDialog.newInstance().let {
                                it.title = String.format(getStringRes(R.string.dissolve_space), this@CoterieSettingFragment.spaceName)
                                it.content = getStringRes(R.string.dissolve_space_info)
                                // Confirming the dialog runs deleteSpace through RefreshCoterie.
                                it.positive(action = RefreshCoterie(this@CoterieSettingFragment))
                                it.show(fragmentManager, AskDialog::class.java.simpleName)
                            }
                        }
                    }

                    // Builds a report-type dialog whose items use ReportTypeClickListener with no
                    // reported user, so the report is about the space.
                    String.format(getStringRes(R.string.report_space), this@CoterieSettingFragment.spaceName) -> {
                        // identifier is a non-null String, so this block always runs.
                        this@CoterieSettingFragment.identifier?.let {

                            this@CoterieSettingFragment.childFragmentManager.let { fragmentManager ->
                                ListDialog.create().let { listDialog ->

                                    val adapter = listDialog.adapter
                                    val itemClickListener = ReportTypeClickListener(adapter, this@CoterieSettingFragment.requireActivity() as AppCompatActivity, null, it, listDialog)

                                    adapter.register(RegisterItem(R.layout.layout_menu_feed, MenuViewHolder::class.java, itemClickListener))

                                    adapter.loadData(MenuItem2(getStringRes(MyApp.instance, R.string.report_1)))
                                    adapter.loadData(MenuItem2(getStringRes(MyApp.instance, R.string.report_2)))
                                    adapter.loadData(MenuItem2(getStringRes(MyApp.instance, R.string.report_3)))
                                    adapter.loadData(MenuItem2(getStringRes(MyApp.instance, R.string.report_4)))
                                    adapter.loadData(MenuItem2(getStringRes(MyApp.instance, R.string.report_5)))
                                    adapter.loadData(MenuItem2(getStringRes(MyApp.instance, R.string.report_6)))


                                    // A divider and a thin line separate the six report types from
                                    // the cancel item.
                                    adapter.loadData(Division(R.color.colorWindowBg.getColorRes(), dpToPx(MyApp.instance, 10f), false))
                                    adapter.loadData(Line(1, dpToPx(MyApp.instance, 3f)))

                                    adapter.loadData(MenuItem2(getStringRes(MyApp.instance, R.string.cancel),
                                            getColorInt(MyApp.instance, R.color.color_758C94)))

                                    listDialog.show(fragmentManager, ListDialog::class.java.simpleName)
                                }
                            }
                        }
                    }

                    String.format(getStringRes(R.string.exit_space), this@CoterieSettingFragment.spaceName) -> {

                        this@CoterieSettingFragment.coterieDetail?.me?.let { me ->
                            this@CoterieSettingFragment.coterieDetail?.space?.let { space ->
                                val count = space.users_count

                                // An admin of a one-member space gets no dialog at all. An admin
                                // of a larger space only sees an information dialog with a single
                                // button, because it has no confirm action.
                                if (me.role == UserRole.admin) {
                                    // This return leaves onItemClick entirely, not just the
                                    // lambda.
                                    if (count <= 1) {
                                        return
                                    }

                                    this@CoterieSettingFragment.childFragmentManager.let { fragmentManager ->
                                        AskDialog.newInstance().let {
                                            it.title = String.format(getStringRes(R.string.exit_space), this@CoterieSettingFragment.spaceName)
                                            it.content = getStringRes(R.string.exit_space_admin_info)
                                            it.setSingleButton(true)
                                            it.show(fragmentManager, AskDialog::class.java.simpleName)
                                        }
                                    }
                                } else {
                                    // Without a space name, return@let leaves the space lambda and
                                    // no dialog is shown.
                                    this@CoterieSettingFragment.coterieDetail?.space?.name ?: return@let
                                    this@CoterieSettingFragment.coterieDetail?.space?.identifier?.let { id ->
                                        this@CoterieSettingFragment.childFragmentManager.let { fragmentManager ->
                                            AskDialog.newInstance().let {
                                                it.title = String.format(getStringRes(R.string.exit_space), this@CoterieSettingFragment.spaceName)
                                                it.content = getStringRes(R.string.exit_space_ask)
                                                // Confirming leaves the space through
                                                // IdentifierAction, which uses the default toast and
                                                // store dispatch.
                                                it.positive(action = IdentifierAction(this@CoterieSettingFragment, id))
                                                it.show(fragmentManager, AskDialog::class.java.simpleName)
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }

                    getStringRes(R.string.cancel) -> {
                        Unit // 取消关闭对话框
                    }
                }
            }
        }
    }

    /**
     * Turns a give-VIP choice into a mini program share to ShareTo.WECHAT. The coterie is fixed
     * when the dialog opens.
     */
    private class GiveVipRequestCallback(
        private val coterie: Coterie
    ) : (GiveVipRequest) -> Unit {

        override fun invoke(request: GiveVipRequest) {
            handleGiveVipRequest(request)
        }

        private fun handleGiveVipRequest(request: GiveVipRequest) {
            val shareData = ShareData(
                ShareTo.WECHAT.name,
                ShareType.OPEN_WECHAT_MINIPROGRAM_FOR_FREE_VIP_INVITE.name,
                ShareCoterie(coterie).apply {
                    inviteVip = true
                    // The request's value and cell become the membership duration and give type on
                    // the shared coterie.
                    memberDuration = request.value
                    giveType = request.cell
                }
            )

            ShareManager().share(shareData)
        }
    }

    /**
     * Handles the pay-space menu built by showPaySpaceMenu. Its dissolve and report branches
     * mirror the free-space listener, and its exit branch asks the server about membership before
     * choosing the dialog.
     */
    inner class MenuItemClickListener2 : com.werb.library.action.MoreClickListener() {
        val fragment get() = this@CoterieSettingFragment

        override fun onItemClick(view: View, position: Int) {
            // 被举报空间的标识
            val reason: String?

            // 获取设置列表对话框
            this@CoterieSettingFragment.settingDialog?.apply {
                dismissAllowingStateLoss()
            }

            // A tag that is not a Menu makes this cast throw.
            val menuItem = view.tag as Menu

            when (menuItem.title) {
                // 解散空间
                String.format(
                    getStringRes(R.string.dissolve_space), this@CoterieSettingFragment.spaceName
                ) -> {
                    AskDialog.newInstance().apply {
                        title = String.format(
                            getStringRes(R.string.dissolve_space),
                            this@CoterieSettingFragment.spaceName
                        )

                        content = getStringRes(R.string.dissolve_space_info)

                        // 解散
                        positive {
                            // Confirming dissolves the space through deleteSpace.
                            RefreshCoterie(this@CoterieSettingFragment).invoke()
                        }
                    }.show(childFragmentManager, AskDialog::class.java.simpleName)
                }
                // 举报空间
                String.format(
                    getStringRes(R.string.report_space), this@CoterieSettingFragment.spaceName
                ) -> {
                    // identifier is a non-null String, so reason is always set here and the let
                    // below always runs.
                    reason = this@CoterieSettingFragment.identifier

                    reason?.let { id ->
                        ListDialog.newInstance().apply dialog@{
                            // Inside the dialog's apply, adapter resolves to the ListDialog's own
                            // adapter, the innermost receiver, not the fragment's field. The this
                            // passed to ReportTypeClickListener is that same dialog adapter.
                            adapter.apply {
                                // 举报类型
                                a(
                                    com.werb.library.link.RegisterItem(
                                        R.layout.layout_menu_feed,
                                        MenuViewHolder::class.java,
                                        ReportTypeClickListener(
                                            this,
                                            this@CoterieSettingFragment.requireActivity() as AppCompatActivity,
                                            null,
                                            id,
                                            this@dialog
                                        )
                                    )
                                )

                                b(Menu(getStringRes(MyApp.instance, R.string.report_1)))
                                b(Menu(getStringRes(MyApp.instance, R.string.report_2)))
                                b(Menu(getStringRes(MyApp.instance, R.string.report_3)))
                                b(Menu(getStringRes(MyApp.instance, R.string.report_4)))
                                b(Menu(getStringRes(MyApp.instance, R.string.report_5)))
                                b(Menu(getStringRes(MyApp.instance, R.string.report_6)))

                                // 空隙
                                b(
                                    Division(
                                        getColorRes(R.color.colorWindowBg), dp(MyApp.instance, 10f), false
                                    )
                                )

                                // 直线
                                b(Line(1, dp(MyApp.instance, 3f)))

                                // 取消
                                b(
                                    Menu(
                                        getStringRes(MyApp.instance, R.string.cancel),
                                        getColorRes(MyApp.instance, R.color.color_758C94)
                                    )
                                )
                            }
                        }.show(childFragmentManager, ListDialog::class.java.simpleName)
                    }
                }
                // 退出空间
                String.format(
                    getStringRes(R.string.exit_space), this@CoterieSettingFragment.spaceName
                ) -> {
                    this@CoterieSettingFragment.coterieDetail?.apply {
                        me?.run user@{
                            this@CoterieSettingFragment.coterieDetail?.apply {
                                // Labels matter here. this@user is the member info, and this@run
                                // is the space identifier string. A non-admin triggers checkMember
                                // with that identifier and the member id, or an empty id. Its
                                // answer is checked as free member, then refundable, then not
                                // refundable. The first match shows a dialog, and if none matches,
                                // nothing shows.
                                space?.identifier?.run {
                                    // 超级管理员
                                    if (this@user.role == UserRole.admin) {
                                        // A pay-space admin only gets an information dialog with a
                                        // single button, and the return below leaves onItemClick.
                                        AskDialog.newInstance().apply {
                                            title = String.format(
                                                getStringRes(R.string.exit_space),
                                                this@CoterieSettingFragment.spaceName
                                            )
                                            content = getStringRes(R.string.pay_exit_space_message)

                                            setSingleButton(true)
                                        }.show(
                                            childFragmentManager,
                                            AskDialog::class.java.simpleName
                                        )

                                        return
                                    }

                                    // 退出空间校验
                                    this@CoterieSettingFragment.userViewModel.checkMember(this, this@user.id.orEmpty()) {
                                        // 免费会员
                                        if (it.isFreeMember) {
                                            // 退出提示
                                            AskDialog.newInstance().apply {
                                                // A free member confirms with the free_to_payment
                                                // text, and confirming calls leaveSpace with the
                                                // default success handling.
                                                title = String.format(
                                                    getStringRes(R.string.exit_space),
                                                    this@CoterieSettingFragment.spaceName
                                                )

                                                content = getStringRes(R.string.free_to_payment)

                                                // 退出空间
                                                positive(
                                                    getStringRes(R.string.exit_sure)
                                                ) {
                                                    this@CoterieSettingFragment.leaveSpace(this@run)
                                                }
                                            }.show(
                                                childFragmentManager, AskDialog::class.java.simpleName
                                            )
                                        } else if (it.isRefundable) {
                                            AskDialog.newInstance().apply {
                                                title = String.format(
                                                    getStringRes(R.string.exit_space),
                                                    this@CoterieSettingFragment.spaceName
                                                )

                                                // The refund window in hours from the membership
                                                // answer is formatted into the message.
                                                val first =
                                                    String.format(getStringRes(R.string.refund_hours_info), it?.refund_hours)

                                                content = first

                                                // 退出
                                                positive(
                                                    getStringRes(R.string.exit_sure),
                                                    IdentifierAction(this@CoterieSettingFragment, this@run)
                                                )
                                            }.show(
                                                childFragmentManager, AskDialog::class.java.simpleName
                                            )
                                        }
                                        // 不可退款
                                        else if (it.isNotRefundable) {
                                            // 退出
                                            AskDialog.newInstance().apply {
                                                title = String.format(
                                                    getStringRes(R.string.exit_space),
                                                    this@CoterieSettingFragment.spaceName
                                                )

                                                // The member's expire_ts is formatted as a date into
                                                // the message shown when no refund is possible.
                                                val last = String.format(
                                                    getStringRes(R.string.refund_hours_not_info),
                                                    formatDate(this@user.expire_ts)
                                                )

                                                // 退款
                                                content = last

                                                // 退出空间
                                                positive(
                                                    getStringRes(R.string.exit_sure)
                                                ) {
                                                    this@CoterieSettingFragment.leaveSpace(this@run)
                                                }
                                            }.show(
                                                childFragmentManager, AskDialog::class.java.simpleName
                                            )
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Maps a report-type item to a report on the space. The item title chooses spaceType 10, 20,
     * 30, 40, 50 or 60, which goes to ReportDialogHelper along with the reported user and the
     * space identifier.
     */
    private class ReportTypeClickListener(
        private val adapter: com.werb.library.MoreAdapter,
        private val activity: AppCompatActivity,
        private val reportedUserId: String?,
        private val spaceIdentifier: String,
        private val dialog: ListDialog
    ) : com.werb.library.action.MoreClickListener() {

        override fun onItemClick(view: View, position: Int) {
            // The dialog is dismissed before the report screen opens, whichever item was tapped.
            val item = adapter.a(position) as Menu
            dialog.dismiss()
            when (item.title) {
                getStringRes(MyApp.instance, R.string.report_1) -> {
                    ReportDialogHelper.showReport(
                        activity,
                        spaceType = 10,
                        reportedUserId = reportedUserId,
                        spaceIdentifier = spaceIdentifier
                    )
                }
                getStringRes(MyApp.instance, R.string.report_2) -> {
                    ReportDialogHelper.showReport(
                        activity,
                        spaceType = 20,
                        reportedUserId = reportedUserId,
                        spaceIdentifier = spaceIdentifier
                    )
                }
                getStringRes(MyApp.instance, R.string.report_3) -> {
                    ReportDialogHelper.showReport(
                        activity,
                        spaceType = 30,
                        reportedUserId = reportedUserId,
                        spaceIdentifier = spaceIdentifier
                    )
                }
                getStringRes(MyApp.instance, R.string.report_4) -> {
                    ReportDialogHelper.showReport(
                        activity,
                        spaceType = 40,
                        reportedUserId = reportedUserId,
                        spaceIdentifier = spaceIdentifier
                    )
                }
                getStringRes(MyApp.instance, R.string.report_5) -> {
                    ReportDialogHelper.showReport(
                        activity,
                        spaceType = 50,
                        reportedUserId = reportedUserId,
                        spaceIdentifier = spaceIdentifier
                    )
                }
                getStringRes(MyApp.instance, R.string.report_6) -> {
                    ReportDialogHelper.showReport(
                        activity,
                        spaceType = 60,
                        reportedUserId = reportedUserId,
                        spaceIdentifier = spaceIdentifier
                    )
                }

                // Cancel only closes the dialog, and titles that match nothing do the same.
                getStringRes(MyApp.instance, R.string.cancel) -> {
                    // 取消
                }
            }
        }
    }
}
