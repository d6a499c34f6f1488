package com.renrorel.coterie

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import androidx.core.os.bundleOf
import androidx.lifecycle.ViewModelProviders
import androidx.lifecycle.lifecycleScope
import androidx.navigation.fragment.NavHostFragment
import androidx.lifecycle.ViewModelProvider
import com.renrorel.coterie.api.persistence.CheckNewVersionViewModel
import com.renrorel.coterie.api.repository.CheckNewVersionRepository
import com.renrorel.coterie.im.presentation.dispatch.LoginState
import com.renrorel.coterie.im.presentation.event.NewNoticeType
import com.google.gson.Gson
import com.renrorel.coterie.extension.dealPushIntent
import com.renrorel.coterie.network.bindTo
import com.renrorel.coterie.model.Coterie
import com.renrorel.coterie.model.PushNotify
import com.renrorel.coterie.model.Skip
import com.renrorel.coterie.model.vo.UpdateNotice
import com.renrorel.coterie.ui.base.AppBaseActivity
import com.renrorel.coterie.ui.course.CourseFragmentArgs
import com.renrorel.coterie.ui.home.CoterieHolder
import com.renrorel.coterie.ui.home.OpenSelectState
import com.renrorel.coterie.ui.home.ToggleState
import com.renrorel.coterie.ui.home.coterie.setting.UpdateTabColorEvent
import com.renrorel.coterie.ui.im.ImSessionViewModel
import com.renrorel.coterie.ui.login.LoginSuccessEvent
import com.renrorel.coterie.ui.login.SessionEvent
import com.renrorel.coterie.utils.AppConfig
import com.renrorel.coterie.utils.IntentKeys
import com.renrorel.coterie.widget.card.DeeplinkHandler
import com.renrorel.coterie.widget.navigation.BottomTabView
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

/**
 * The home screen: a bottom bar with the tabs spaces, chat, notifications and me, each tab a
 * navigation graph of its own. The space shown is the home's CoterieViewModel.coterieLiveData;
 * start/openSpace pass a space (and a notice type to jump to) on the intent. A space with a mall
 * or courses gets a tab for each after the four, showing that page in the spaces tab.
 */
class NewHomeActivity : AppBaseActivity() {

    val coterieTab = 0
    val imTab = 1
    val notifyTab = 2
    val meTab = 3

    private val graphs = intArrayOf(R.navigation.nav_home_graph, R.navigation.nav_im_graph,
        R.navigation.nav_notify_graph, R.navigation.nav_me_graph)
    private val containers = intArrayOf(R.id.homeTab0, R.id.homeTab1, R.id.homeTab2, R.id.homeTab3)

    private val viewModel by lazy { ViewModelProviders.of(this).get(CoterieViewModel::class.java) }
    private val spaceStore by lazy { SpaceStore(viewModel) }
    private var jumpNotify = false
    private var goodsTab = false
    private var courseTab = false
    private val tabView by lazy { findViewById<BottomTabView>(R.id.navigationTab) }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_new_home)
        tabView.setTabs(tabTitles())
        tabView.setOnTabSelectedListener { showTab(it) }
        if (savedInstanceState == null) {
            val transaction = supportFragmentManager.beginTransaction()
            graphs.forEachIndexed { tab, graph ->
                val start = when (tab) {
                    notifyTab -> bundleOf("type" to NewNoticeType.interact.name, "title" to "")
                    meTab -> bundleOf("count" to 0)
                    else -> Bundle()
                }
                transaction.add(containers[tab], NavHostFragment.create(graph, start), "tab$tab")
            }
            transaction.commitNow()
        }
        tabView.setSelectedPosition(coterieTab)
        // with no space shown, the first of the user's spaces shows once their list is in
        viewModel.coterieListLiveData.observe(this, androidx.lifecycle.Observer { spaces ->
            if (currentIdentifier().isEmpty()) spaces.firstOrNull()?.let { viewModel.updateCoterie(it) }
        })
        // a load is over with no space to show: the tab shows the recommended spaces until one shows
        viewModel.dismissLiveData.observe(this, androidx.lifecycle.Observer {
            if (currentIdentifier().isEmpty()) showNoSpace(true)
        })
        viewModel.coterieLiveData.observe(this, androidx.lifecycle.Observer { showNoSpace(it == null && viewModel.dismissLiveData.value == true) })
        SpaceListInHome(this, viewModel, findViewById(R.id.homeSpaceList))
        route(intent)
        if (savedInstanceState == null) checkVersion()
        // the space feed's toolbar (and the page with no space) open the space's side page
        EventBus2.observe<Any>("OPEN_DRAWER").subscribe { openDrawer() }.bindTo(this)
    }

    /** The drawer holds the user's spaces and the space's side page (CoterieSettingFragment), made when first opened. */
    private fun openDrawer() {
        if (supportFragmentManager.findFragmentById(R.id.homeDrawerPage) == null) {
            supportFragmentManager.beginTransaction()
                .add(R.id.homeDrawerPage, com.renrorel.coterie.ui.home.coterie.feed.CoterieSettingFragment()).commitNow()
        }
        findViewById<androidx.drawerlayout.widget.DrawerLayout>(R.id.homeDrawer).openDrawer(androidx.core.view.GravityCompat.START)
    }

    /** The check of each start: an update or notice that the server pushes shows once it is in. */
    private fun checkVersion() {
        val versions = ViewModelProviders.of(this, CheckNewVersionViewModel.CheckNewVersionViewModelFactory(CheckNewVersionRepository()))
            .get(CheckNewVersionViewModel::class.java)
        // the first answer only: a later one is the user's own check (the me tab shows that)
        versions.noticeState.observe(this, object : androidx.lifecycle.Observer<UpdateNotice> {
            override fun onChanged(notice: UpdateNotice?) {
                versions.noticeState.removeObserver(this)
                versions.showNotice(this@NewHomeActivity, false)
            }
        })
        versions.checkVersion()
    }

    override fun onNewIntent(intent: Intent?) {
        super.onNewIntent(intent)
        intent?.let {
            setIntent(it)
            route(it)
        }
    }

    /** Opens the space on the intent (or the first of the user's spaces) and any notice to jump to. */
    private fun route(intent: Intent) {
        jumpNotify = intent.getBooleanExtra(KEY_JUMP_NOTIFY, false)
        val space = intent.getSerializableExtra(KEY_SPACE) as? Coterie
        if (space == null) {
            viewModel.refreshCoteries()
            viewModel.loadCoteries(1)
            openLink(intent)
            return
        }
        viewModel.updateCoterie(space)
        if (jumpNotifyType() == null && pendingPartitionId().isNullOrEmpty()) return
        lifecycleScope.launch {
            val detail = withContext(Dispatchers.IO) { CoterieStore.getCoterie(space.identifier) } ?: return@launch
            NotifyNavigationRoutine(detail, this@NewHomeActivity, space.identifier to jumpNotifyType()).navigate()
        }
    }

    /**
     * A link the app was started with (ThirdLaunchActivity, a push, the splash's clipboard): a space
     * (coterieIdentifier) or a topic (spaceTopic "identifier/post/topic") opens once its detail is
     * fetched; a push's skip goes to the deep-link handler.
     */
    private fun openLink(intent: Intent) {
        val topic = intent.getStringExtra(AppConfig.spaceTopic)?.split("/post/")
        val identifier = topic?.first() ?: intent.getStringExtra(AppConfig.coterieIdentifier)
        if (identifier != null) {
            lifecycleScope.launch {
                val detail = withContext(Dispatchers.IO) { CoterieStore.getCoterie(identifier) } ?: return@launch
                if (topic != null) DeepLinkDetailLambda(identifier, topic[1], intent, this@NewHomeActivity)(detail)
                else NewHomeActivityOpenSpaceLambda(this@NewHomeActivity, null, false)(detail)
            }
            return
        }
        // a push opened from the notification bar while no screen was shown (DuodianPushReceiver)
        intent.getStringExtra(IntentKeys.extraMap)?.let { return dealPushIntent(it) }
        val skip = intent.getStringExtra(IntentKeys.pushNotify)?.let { Gson().fromJson(it, PushNotify::class.java).skip } ?: return
        Gson().fromJson(skip, Skip::class.java).let { it.deeplink ?: it.link }?.let { DeeplinkHandler(this).handleDeepLink(it) }
    }

    private fun tabTitles() = listOfNotNull(getString(R.string.home_tab_space), getString(R.string.home_tab_chat),
        getString(R.string.home_tab_notify), getString(R.string.home_tab_me),
        getString(R.string.home_tab_goods).takeIf { goodsTab }, getString(R.string.home_tab_course).takeIf { courseTab })

    /** The extra tab at [position] (after the four) is the mall or the courses, in that order. */
    private fun extraDestination(position: Int) =
        if (position == containers.size && goodsTab) R.id.HomeGoodsFragment else R.id.CourseFragment

    private fun showTab(position: Int) {
        val tab = if (position < containers.size) position else coterieTab
        val home = getNavHostFragment(coterieTab)?.navController
        if (position >= containers.size) {
            val destination = extraDestination(position)
            if (home?.currentDestination?.id != destination) {
                home?.navigate(destination, CourseFragmentArgs(currentIdentifier()).toBundle())
            }
        } else if (position == coterieTab && home?.currentDestination?.id in listOf(R.id.HomeGoodsFragment, R.id.CourseFragment)) {
            home?.popBackStack(R.id.CoterieWrapFragment, false)
        }
        val transaction = supportFragmentManager.beginTransaction()
        containers.forEachIndexed { index, id ->
            supportFragmentManager.findFragmentById(id)?.let {
                // the tab's page hears that it shows or hides; back goes back a page in the tab shown
                if (it.isHidden == (index == tab)) it.childFragmentManager.primaryNavigationFragment?.onHiddenChanged(index != tab)
                if (index == tab) transaction.show(it).setPrimaryNavigationFragment(it) else transaction.hide(it)
            }
            findViewById<android.view.View>(id).visibility =
                if (index == tab) android.view.View.VISIBLE else android.view.View.GONE
        }
        transaction.commitAllowingStateLoss()
    }

    private fun showNoSpace(none: Boolean) {
        val home = getNavHostFragment(coterieTab)?.navController ?: return
        val shown = home.currentDestination?.id == R.id.CoterieNoneFragment
        if (none && !shown) home.navigate(R.id.CoterieNoneFragment)
        if (!none && shown) home.popBackStack(R.id.CoterieWrapFragment, false)
    }

    /** Shows or drops an extra tab; select makes it the current one. */
    private fun setExtraTab(goods: Boolean, open: Boolean, select: Boolean) {
        if ((if (goods) goodsTab else courseTab) == open && !select) return
        val current = tabView.selectedPosition
        // the page shown stays selected when the tabs move
        val shown = if (current >= containers.size) extraDestination(current) else null
        if (goods) goodsTab = open else courseTab = open
        tabView.setTabs(tabTitles())
        val wanted = if (select && open) (if (goods) R.id.HomeGoodsFragment else R.id.CourseFragment) else shown
        val extra = (containers.size until tabTitles().size).firstOrNull { extraDestination(it) == wanted }
        tabView.setSelectedPosition(extra ?: if (current < containers.size) current else coterieTab)
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun addBottomTab(state: ToggleState) {
        setExtraTab(goods = true, open = state.isOpen(), select = state.isSelect())
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun addBottomTabCourse(state: OpenSelectState) {
        setExtraTab(goods = false, open = state.isOpen(), select = state.isSelect())
    }

    /** The space's theme colour marks the selected tab. */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun updateTabColor(event: UpdateTabColorEvent) {
        tabView.setSelectedColor(event.color)
    }

    /** Login or logout: the spaces are the new user's (or none shown). */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun sessionEvent(event: SessionEvent) {
        if (!event.isLogin()) viewModel.updateCoterie(null)
        viewModel.refreshCoteries()
        viewModel.loadCoteries(1)
    }

    /** Once the IM account is in, the chat tab reloads the current space's conversations. */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun nimLoginEvent(state: LoginState) {
        if (!state.login || currentIdentifier().isEmpty()) return
        ViewModelProvider(this).get(ImSessionViewModel::class.java).loadConversation(currentIdentifier())
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun loginSuccessEvent(event: LoginSuccessEvent) {
        viewModel.refreshCoteries()
        viewModel.loadCoteries(1)
    }

    /** A space was deleted or left: it leaves the home, which then shows the user's spaces. */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun spaceDeleteEvent(holder: com.renrorel.coterie.ui.home.coterie.setting.CoterieHolder) {
        SpaceDeleteObserver(this).onChanged(holder.coterie)
    }

    /** A space was created or joined: the home shows it. */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun addSpaceEvent(holder: CoterieHolder) {
        viewModel.updateCoterie(holder.getCoterie())
        viewModel.reloadCoteries()
        tabView.setSelectedPosition(coterieTab)
    }

    fun getNavHostFragment(tab: Int): NavHostFragment? =
        supportFragmentManager.findFragmentById(containers[tab]) as? NavHostFragment

    /** Opens [destination] over the page shown: in the selected tab (the spaces tab for its mall and course tabs). */
    fun navigateHomeTo(destination: Int, args: Bundle? = null) {
        getNavHostFragment(tabView.selectedPosition.takeIf { it < containers.size } ?: coterieTab)?.navController?.navigate(destination, args)
    }

    fun navigateImTo(destination: Int, args: Bundle? = null) {
        getNavHostFragment(imTab)?.navController?.navigate(destination, args)
    }

    fun currentIdentifier(): String = viewModel.coterieLiveData.value?.identifier ?: ""

    fun pendingPartitionId(): String? = intent.getStringExtra(KEY_PARTITION)

    fun jumpNotifyType(): String? = intent.getStringExtra(KEY_NOTICE_TYPE)

    fun shouldJumpToNotify() = jumpNotify

    fun setJumpNotify(jump: Boolean) {
        jumpNotify = jump
    }

    /** The spaces shown in this home: a space that is dropped leaves the cache and the list. */
    class SpaceStore(private val viewModel: CoterieViewModel) {
        fun removeSpace(identifier: String) {
            CoterieStore.removeCoterie(identifier)
            viewModel.reloadCoteries()
        }
    }

    companion object {
        private const val KEY_SPACE = "home_space"
        private const val KEY_NOTICE_TYPE = "home_notice_type"
        private const val KEY_PARTITION = "home_partition_id"
        private const val KEY_JUMP_NOTIFY = "home_jump_notify"

        /** Opens home with the extras of a launch intent (push payloads, deep links). */
        fun start(activity: Activity, launchIntent: Intent) {
            val intent = Intent(activity, NewHomeActivity::class.java)
            launchIntent.extras?.let { intent.putExtras(it) }
            activity.startActivity(intent)
            NewHomeActivityFinishLambda(activity)()
        }

        /**
         * Opens home on the given space (or on the user's spaces). The from-flags tell where the
         * call came from; noticeType names the notice list to jump to once the space shows.
         */
        fun start(
            activity: Activity,
            space: Coterie? = null,
            noticeType: NewNoticeType? = null,
            isFromDeepLink: Boolean = false,
            isExpired: Boolean = false,
            fromNotify: Boolean = false,
            showCoterie: Boolean = false,
            isNewFeed: Boolean = false,
            isFromChat: Boolean = false,
            isFromCreateSpaceSuccess: Boolean = false,
            fromCoterieSetting: Boolean = false,
            fromGrades: Boolean = false,
            fromTopic: Boolean = false,
            courseId: String? = null,
            spaceId: String? = null,
            focusNewCourse: Boolean = false,
            extra: Bundle? = null
        ) {
            val intent = Intent(activity, NewHomeActivity::class.java)
            extra?.let { intent.putExtras(it) }
            intent.putExtra(KEY_SPACE, space)
            intent.putExtra(KEY_NOTICE_TYPE, noticeType?.name)
            intent.putExtra(KEY_JUMP_NOTIFY, noticeType == NewNoticeType.mine)
            intent.putExtra("isFromDeepLink", isFromDeepLink)
            intent.putExtra("isExpired", isExpired)
            intent.putExtra("fromNotify", fromNotify)
            intent.putExtra("showCoterie", showCoterie)
            intent.putExtra("isNewFeed", isNewFeed)
            intent.putExtra("isFromChat", isFromChat)
            intent.putExtra("isFromCreateSpaceSuccess", isFromCreateSpaceSuccess)
            intent.putExtra("fromCoterieSetting", fromCoterieSetting)
            intent.putExtra("fromGrades", fromGrades)
            intent.putExtra("fromTopic", fromTopic)
            intent.putExtra("courseId", courseId)
            intent.putExtra("spaceId", spaceId)
            intent.putExtra("focusNewCourse", focusNewCourse)
            intent.flags = Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP
            activity.startActivity(intent)
        }

        /** Opens a space in home; isRequest marks a space fetched for this call. */
        fun openSpace(activity: Activity, space: Coterie, noticeType: NewNoticeType? = null,
                      isRequest: Boolean = false, extra: Bundle? = null) {
            start(activity, space, noticeType = noticeType, extra = extra)
        }

        fun getSpaceStore(activity: NewHomeActivity) = activity.spaceStore

        /** Clears the space shown in home. */
        fun clearCoterieState(activity: NewHomeActivity) {
            activity.viewModel.updateCoterie(null)
        }
    }
}
