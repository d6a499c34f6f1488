/*
 * Shows one member's profile inside a coterie: a header card plus either topic and check-in tabs,
 * or liked and favorite tabs when opened with isMyFavorite. onCreate reads the intent extras and
 * fires a check-in activity request and a permission request. The permission request's doFinally
 * calls refreshHeader, which draws the header from the user already held and then calls
 * loadUserInfo to fetch fresh data and rebuild the pager. EventBus events and pull-to-refresh
 * re-run parts of that path. Every render applies the same role override, and app bar scrolling
 * drives the toolbar fade and whether refresh is enabled.
 */
package com.renrorel.coterie.ui.common

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.text.SpannableString
import android.text.Spanned
import android.text.style.AbsoluteSizeSpan
import android.util.Log
import android.view.View

import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.Toolbar
import androidx.fragment.app.Fragment
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.ViewModelProviders
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.RecyclerView

import com.google.android.material.appbar.AppBarLayout
import com.renrorel.coterie.CoterieStore
import com.renrorel.coterie.R
import com.renrorel.coterie.ViewIds
import com.renrorel.coterie.db.cache.feed.FeedCache
import com.renrorel.coterie.extension.colorOf as getColorRes
import com.renrorel.coterie.extension.stringOf as getStringRes
import com.renrorel.coterie.extension.replaceStatusBarHeight
import com.renrorel.coterie.extension.dpToPx as toPixel
import com.renrorel.coterie.extension.withAlpha
import com.renrorel.coterie.api.response.PermissionResponse
import com.renrorel.coterie.model.AttachmentVideo
import com.renrorel.coterie.model.Partition
import com.renrorel.coterie.model.Permissions
import com.renrorel.coterie.model.UserRole
import com.renrorel.coterie.network.RequestHelper
import com.renrorel.coterie.network.req.CoterieRequests
import com.renrorel.coterie.network.req.SpaceActivityRequest
import com.renrorel.coterie.network.req.UserRequest
import com.renrorel.coterie.network.viewmodel.AccountViewModel2
import com.renrorel.coterie.ui.editor.viewmodel.ParseVideoViewModel
import com.renrorel.coterie.ui.home.coterie.live.data.LiveEvent
import com.renrorel.coterie.ui.home.coterie.setting.SetCoAdminEvent
import com.renrorel.coterie.ui.home.coterie.setting.viewmodel.GiveVipViewModel
import com.renrorel.coterie.ui.login.UserInfo
import com.renrorel.coterie.ui.me.UserFavoriteFragment
import com.renrorel.coterie.ui.me.UserLikeFragment
import com.renrorel.coterie.ui.media.video.VideoFullActivity
import com.renrorel.coterie.ui.base.AppBaseActivity
import com.renrorel.coterie.utils.IntentKeys
import com.renrorel.coterie.utils.LogUtils
import com.renrorel.coterie.utils.ToastUtils
import com.renrorel.coterie.widget.VpSwipeRefreshLayout
import com.renrorel.coterie.widget.loading.LoadingRegistry
import com.renrorel.coterie.widget.card.UserCardViewHolder2

import kotlin.math.absoluteValue

import kotlinx.android.synthetic.main.activity_user_profile.*
import kotlinx.coroutines.launch

import org.android.spdy.spduLog
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

class ProfileActivity : AppBaseActivity(), AppBarLayout.OnOffsetChangedListener {
    companion object {
        /**
         * Lives in the companion, so all instances share it; each successful permission response
         * overwrites it with the latest permission list.
         */
        var sharedStrings: List<String> = mutableListOf()

        /**
         * Puts user, identifier and isMyFavorite extras under fixed keys, and adds partition only
         * when it is non-null. Returns without starting anything when LogUtils.isActivityDestroyed
         * reports the caller as destroyed.
         */
        fun start(
            activity: Activity,
            identifier: String,
            user: UserInfo? = null,
            partition: Partition? = null,
            isMyFavorite: Boolean = false
        ) {
            if (LogUtils.isActivityDestroyed(activity as AppCompatActivity)) {
                return
            }

            activity.let {
                val intent = Intent(activity, ProfileActivity::class.java).apply {
                    putExtra("user", user)
                    putExtra("identifier", identifier)
                    putExtra("isMyFavorite", isMyFavorite)
                    partition?.let {
                        putExtra(IntentKeys.Keys.partitionKey, partition)
                    }
                }
                it.startActivity(intent)
                // The new screen slides in from the right while the current one stays still;
                // finish plays the reverse.
                it.overridePendingTransition(
                    R.anim.activity_anim_right_to_current,
                    R.anim.activity_anim_not_change
                )
            }
        }
    }

    /**
     * Falls back to an empty string when the extra is missing; every request, store lookup and
     * fragment argument here is keyed by this value.
     */
    private val identifier by lazy {
        intent?.getStringExtra("identifier") ?: ""
    }
    /**
     * Resolved on first access, so it reflects the CoterieStore entry at that moment, and it is
     * null when no coterie is stored for the identifier.
     */
    private val coterie by lazy {
        CoterieStore.getCoterie(identifier)?.getSpace()
    }

    private val partition by lazy {
        intent?.getSerializableExtra(IntentKeys.Keys.partitionKey) as? Partition
    }

    /**
     * These fragments are created once and reused each time loadUserInfo builds a new adapter; the
     * like and favorite fragments carry only the identifier.
     */
    private val profileTopicFragment by lazy {
        ProfileTopicFragment()
    }

    private val profilePunchFragment by lazy {
        ProfilePunchFragment()
    }

    private val userFavoriteFragment by lazy {
        UserFavoriteFragment().apply {
            arguments = Bundle().apply {
                putString("identifier", identifier)
            }
        }
    }

    private val userLikeFragment by lazy {
        UserLikeFragment().apply {
            arguments = Bundle().apply {
                putString("identifier", identifier)
            }
        }
    }

    private val isMyFavorite by lazy {
        intent?.getBooleanExtra("isMyFavorite", false) ?: false
    }

    private val userViewModel by lazy { ViewModelProvider(this).get(AccountViewModel2::class.java) } // 用户数据

    /**
     * Starts as the intent's user or the stored "me", and is replaced by each successful fetch in
     * loadUserInfo or bannedEvent.
     */
    private var userInfo: UserInfo? = null
    private lateinit var coterieSettingViewModel: GiveVipViewModel // 权限
    /**
     * Taken once in onCreate from the initial user's role and never updated; the role override
     * rule compares against it.
     */
    private var userRole: UserRole? = null

    override fun usesColoredStatusBar(): Boolean = false

    override fun isLightStatusBar(): Boolean = true

    /**
     * The header is first drawn only after the permission request settles, because refreshHeader
     * runs from that request's doFinally.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_user_profile)
        replaceStatusBarHeight(findViewById<View>(ViewIds.statusBar1))
        replaceStatusBarHeight(findViewById<View>(ViewIds.statusBar2))
        org.greenrobot.eventbus.EventBus.getDefault().post(LiveEvent(this.toString(), false))

        // A user passed in the intent wins; otherwise the coterie's own "me" entry is used, and
        // userInfo stays null if neither exists.
        userInfo = (intent.getSerializableExtra("user") as? UserInfo) ?: CoterieStore.getCoterie(identifier)?.getMe()
        userRole = userInfo?.getRole()

        setupViews()
        findViewById<VpSwipeRefreshLayout>(ViewIds.refresh).setOnRefreshListener { refreshHeader() }

        // On success it only marks the stored coterie's check_in_activity as true; errors are
        // discarded through PunchErrorIgnorer, and bindToActivity ties the subscription to this
        // activity.
        RequestHelper.bindToActivity(SpaceActivityRequest.fetchActivity(identifier, partition?.id)
            .compose(RequestHelper.schedulers())
            .compose(RequestHelper.coterieTransformer(this.identifier, true, false))
            .subscribe({ _ ->
                CoterieStore.getCoterie(identifier)?.check_in_activity = true
            }, PunchErrorIgnorer), this)

        // The permission list is written to the stored coterie, saved to FeedCache and copied to
        // sharedStrings only when the coterie exists in CoterieStore. doFinally runs after
        // success, error or disposal, so refreshHeader is reached even when the check fails.
        RequestHelper.bindToActivity(RequestHelper.applySchedulers(CoterieRequests.checkPermissions(identifier, permissions = Permissions.of("profile")))
            .compose(RequestHelper.coterieTransformer(identifier)).doFinally(io.reactivex.functions.Action {
                refreshHeader()
            }).subscribe({ it: PermissionResponse ->
                CoterieStore.getCoterie(identifier)?.let { coterie ->
                    coterie.permissions = it.getPermissions().toMutableList()
                    FeedCache.saveCoterieCache(identifier, coterie)
                    sharedStrings = it.getPermissions().toMutableList()
                }
            }, PermissionErrorIgnorer), this)
        initViewModels()
    }

    private fun initViewModels() {
        // 公会设置权限
        coterieSettingViewModel =
            ViewModelProviders.of(this, GiveVipViewModel.Factory()).get(GiveVipViewModel::class.java)
        // 视频解析viewmodel
        val parseVideoViewModel = ViewModelProvider(this).get(ParseVideoViewModel::class.java)
        // Any non-null status means parsing failed and shows a toast; resetting the value to null
        // stops the same failure from being delivered again when the observer becomes active once
        // more.
        parseVideoViewModel.parseStatus.observe(this, Observer { status ->
            status ?: return@Observer
            // 解析失败，显示提示
            ToastUtils.show(getStringRes(R.string.video_play_failed))
            parseVideoViewModel.parseStatus.value = null

        })
        // The pair holds the source url first and the parsed video info second; a null parsed url
        // is passed on as an empty string, and the value is cleared afterwards for the same reason
        // as parseStatus.
        parseVideoViewModel.parseResult.observe(this, Observer { r ->
            r ?: return@Observer
            val url = r.first
            val videoInfo = r.second
            val av = AttachmentVideo()
            av.cover = videoInfo.cover
            av.url = videoInfo.url
            av.duration = videoInfo.duration
            VideoFullActivity.start(
                this,
                url,
                videoInfo.url ?: "",
                VideoFullActivity.FEED_SOURCE,
                av
            )
            parseVideoViewModel.parseResult.value = null
        })
    }

    /**
     * Resets paging to page 1 with load-more off, redraws the header from the current userInfo,
     * then asks for fresh data; loadUserInfo does nothing when the user or its id is null.
     */
    private fun refreshHeader() {
        pageIndex = 1
        loadMoreEnabled = false

        userInfo?.apply {
            var tmpRole = role
            // Role override, repeated in every render path: a user who is neither admin nor
            // co_admin is shown as partition_admin when userRole is partition_admin. For example,
            // a member becomes partition_admin, while an admin stays admin.
            if (tmpRole != UserRole.admin
                && tmpRole != UserRole.co_admin
                && userRole == UserRole.partition_admin
            ) {
                tmpRole = userRole
            }
            setRole(tmpRole)
            if (isMyFavorite) {
                // 点赞/收藏
                midTitle.text = this@ProfileActivity.getStringRes(R.string.me_like_and_favorite)
            } else {
                midTitle.text = nickname
            }
            // The ban end time is cleared on the held user before binding, so the card shows no
            // ban end until a fetch replaces userInfo.
            ban_end_ts = null

            setPartition(this@ProfileActivity.partition)

            // Runs in lifecycleScope, so the bind is cancelled if the activity is destroyed first.
            // A new holder wraps the header layout each time, and coterieId is set before a is
            // called.
            lifecycleScope.launch {

                UserCardViewHolder2(findViewById<View>(ViewIds.profileTopUserInfoLayout)).apply {
                    this.coterieId = this@ProfileActivity.identifier
                }.a(this@apply, emptyList())
            }

        }
        loadUserInfo()

    }

    private fun setupViews() {
        // The spinner stops 400 px down. It takes the coterie's theme color only when both the
        // coterie and its theme_color are present.
        findViewById<VpSwipeRefreshLayout>(ViewIds.refresh).setProgressViewEndTarget(false, 400)
        coterie?.let { space ->
            val color = space.theme_color
                ?.color()
            color?.let {
                findViewById<VpSwipeRefreshLayout>(ViewIds.refresh).setColorSchemeColors(it)
            }
        }
        findViewById<AppCompatImageView>(ViewIds.ivBack).setOnClickListener { finish() }
        // Registering here routes every app bar offset change to onOffsetChanged.
        findViewById<AppBarLayout>(ViewIds.appBarLayout).addOnOffsetChangedListener(this)
    }

    /**
     * The fetch is bound to the activity, and doFinally stops the refresh spinner on success or
     * error. A successful result replaces userInfo, gets the role override, rebinds the card and
     * rebuilds the pager in one of three layouts.
     */
    private fun loadUserInfo() {

        userInfo?.id?.let { userId ->
            val r = UserRequest.getUserInfo(identifier = identifier, userId = userId)
                .compose(RequestHelper.schedulers())
                .compose(RequestHelper.coterieTransformer(identifier))
                .doFinally(io.reactivex.functions.Action {
                    refresh.isRefreshing = false
                })
                .subscribe({ info ->

                    userInfo = info

                    // 设置用户详细信息
                    info.apply {
                        var tmpRole = role
                        if (tmpRole != UserRole.admin
                            && tmpRole != UserRole.co_admin
                            && userRole == UserRole.partition_admin
                        ) {
                            tmpRole = userRole
                        }
                        setRole(tmpRole)
                        setPartition(this@ProfileActivity.partition)
                    }
                    UserCardViewHolder2(findViewById<View>(ViewIds.profileTopUserInfoLayout)).apply {
                        this.coterieId = this@ProfileActivity.identifier
                    }.a(info, emptyList())
                    // 重新设置tab上的数字
                    if (isMyFavorite) {
                        // The selected tab is read before the adapter is replaced and restored
                        // afterwards, so a refresh keeps the user on the same tab.
                        val cur = tabLayout.getCurrentTab()
                        coterie?.let { space ->
                            val color = space.theme_color
                            if (color != null) {
                                tabLayout.setTextSelectColor(color.color())
                                tabLayout.setIndicatorColor(color.color())
                            }
                        }

                        val titles =
                            mutableListOf(getStringRes(R.string.my_liked), getStringRes(R.string.my_favorite))

                        viewPager.adapter =
                            FragmentTabAdapter(
                                mutableListOf<Fragment>(userLikeFragment, userFavoriteFragment),
                                titles,
                                supportFragmentManager
                            )
                        tabLayout.setViewPager(viewPager)

                        viewPager.currentItem = cur

                    } else {
                        // Topic and check-in tabs appear only when the user has at least one
                        // check-in note.
                        if (info.check_in_notes_count > 0) {
                            val currentIndex = tabLayout.getCurrentTab()
                            tabLayout.visibility = View.VISIBLE
                            coterie?.let { space ->
                                val color = space.theme_color
                                if (color != null) {
                                    tabLayout.setTextSelectColor(color.color())
                                    tabLayout.setIndicatorColor(color.color())
                                }
                            }
                            // Each title is "label count", and the count part gets a smaller size
                            // below.
                            val titles = mutableListOf(
                                "${getStringRes(R.string.topic)} ${info.topics_count}",
                                "${getStringRes(R.string.editor_punch_note)} ${info.check_in_notes_count}"
                            )

                            viewPager.adapter =
                                FragmentTabAdapter(
                                    mutableListOf<Fragment>(profileTopicFragment.apply {
                                        arguments = Bundle().apply {
                                            putString(
                                                IntentKeys.Keys.identifierKey,
                                                identifier
                                            )
                                            putSerializable(IntentKeys.Keys.userKey, userInfo)
                                            putSerializable(
                                                IntentKeys.Keys.partitionKey,
                                                partition
                                            )
                                        }
                                    }, profilePunchFragment.apply {
                                        arguments = Bundle().apply {
                                            putString(
                                                IntentKeys.Keys.identifierKey,
                                                identifier
                                            )
                                            putSerializable(IntentKeys.Keys.userKey, userInfo)
                                            putSerializable(
                                                IntentKeys.Keys.partitionKey,
                                                partition
                                            )
                                        }
                                    }),
                                    titles,
                                    supportFragmentManager
                                )
                            tabLayout.setViewPager(viewPager)
                            for (i in titles.indices) {
                                val tv =tabLayout.a(i)
                                tv.text = SpannableString(titles[i]).apply {
                                    // The span covers everything after the first space. For "Topic
                                    // 12" the space is at index 5, so characters 6 to 8 ("12") are
                                    // drawn at 12dp converted to pixels.
                                    setSpan(
                                        AbsoluteSizeSpan(this@ProfileActivity.toPixel(12f)),
                                        titles[i].indexOf(" ") + 1,
                                        titles[i].length,
                                        Spanned.SPAN_EXCLUSIVE_EXCLUSIVE
                                    )
                                }
                            }

                            viewPager.currentItem = currentIndex
                        } else {
                            // With no check-in notes, the strip is hidden and the pager holds a
                            // single topic page with an empty title.
                            tabLayout.visibility = View.GONE
                            viewPager.adapter =
                                FragmentTabAdapter(
                                    mutableListOf<Fragment>(profileTopicFragment.apply {
                                        arguments = Bundle().apply {
                                            putString(
                                                IntentKeys.Keys.identifierKey,
                                                identifier
                                            )
                                            putSerializable(IntentKeys.Keys.userKey, userInfo)
                                            putSerializable(
                                                IntentKeys.Keys.partitionKey,
                                                partition
                                            )
                                        }
                                    }),
                                    mutableListOf(""),
                                    supportFragmentManager
                                )
                        }
                    }

                }, MemberInfoErrorIgnorer)
            RequestHelper.bindToActivity(r, this)
        }
    }

    /**
     * Each fragment the support manager holds gets the result after the activity's own handling.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        supportFragmentManager?.fragments?.forEach {
            it.onActivityResult(requestCode, resultCode, data)
        }
    }

    /**
     * Runs on the main thread for each posted CommonHelper event. It does nothing unless both the
     * loaded coterie's identifier and the user id are present, and otherwise reloads the member,
     * replaces userInfo and rebinds the card.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun bannedEvent(event: CommonHelper) {
        Log.d("MyEventBus", "${javaClass.name} BannUserEvent $event")
        coterie?.identifier?.let { coterieIdentifier ->
            userInfo?.id?.let { userId ->
                userViewModel.loadMemberInfo(coterieIdentifier, userId) {
                    userInfo = it
                    it.apply {
                        var tmpRole = role
                        if (tmpRole != UserRole.admin
                            && tmpRole != UserRole.co_admin
                            && userRole == UserRole.partition_admin
                        ) {
                            tmpRole = userRole
                        }
                        setRole(tmpRole)
                        setPartition(this@ProfileActivity.partition)
                    }
                    UserCardViewHolder2(findViewById<View>(ViewIds.profileTopUserInfoLayout)).apply {
                        this.coterieId = this@ProfileActivity.identifier
                    }.a(it, emptyList())
                    // Titles are rewritten whenever exactly two topic and check-in tabs exist. The
                    // adapter and fragments are kept; the strip is only relinked to the same pager.
                    if (!isMyFavorite && tabLayout.tabCount == 2) {
                        val titles = mutableListOf(
                            "${getStringRes(R.string.topic)} ${it.topics_count}",
                            "${getStringRes(R.string.editor_punch_note)} ${it.check_in_notes_count}"
                        )

                        tabLayout.setViewPager(viewPager)
                        for (i in titles.indices) {
                            val tv =tabLayout.a(i)
                            tv.text = SpannableString(titles[i]).apply {
                                setSpan(
                                    AbsoluteSizeSpan(this@ProfileActivity.toPixel(12f)),
                                    titles[i].indexOf(" ") + 1,
                                    titles[i].length,
                                    Spanned.SPAN_EXCLUSIVE_EXCLUSIVE
                                )
                            }
                        }
                    }
                }
            }
        }
    }


    /**
     * Rebinds the card from the event's user after the role override, but does not replace
     * userInfo, so the next refresh draws from the previously held user.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun setCoAdmin(event: SetCoAdminEvent) {
        event.userInfo?.apply {
            var tmpRole = role
            if (tmpRole != UserRole.admin
                && tmpRole != UserRole.co_admin
                && userRole == UserRole.partition_admin
            ) {
                tmpRole = userRole
            }
            setRole(tmpRole)
            setPartition(this@ProfileActivity.partition)
            UserCardViewHolder2(findViewById<View>(ViewIds.profileTopUserInfoLayout)).apply {
                this.coterieId = this@ProfileActivity.identifier
            }.a(this@apply, emptyList())
        }
    }

    override
    fun onPause() {
        super.onPause()
        // Resets the "html_loading" state to 0 whenever this screen pauses.
        LoadingRegistry.LoadingState.setState("html_loading", 0)
    }

    override fun finish() {
        super.finish()
        overridePendingTransition(R.anim.activity_anim_not_change, R.anim.activity_anim_current_to_right)
    }

    /**
     * Sums minus each dy reported to onScrolled3; after dy values 30 and 10 it holds -40.
     */
    private var scrollOffset2 = 0

    override fun onScrolled3(view: RecyclerView, dx: Int, dy: Int) {
        super.onScrolled3(view, dx, dy)
        scrollOffset2 -= dy
    }

    /**
     * verticalOffset runs from 0 when expanded to -totalScrollRange when collapsed, and its share
     * of the range sets toolbar and title opacity. With a range of 300 and an offset of -150,
     * floor is 0.5, giving toolbar alpha 127 and title alpha 0.5. Pull-to-refresh is enabled only
     * at offset 0, so it cannot fire while the bar is partly collapsed.
     */
    override fun onOffsetChanged(appBar: AppBarLayout?, verticalOffset: Int) {
        spduLog.Logd("aaa", "verticalOffset=$verticalOffset")
        val absOffset = verticalOffset.absoluteValue
        appBar?.let {
            val totalScrollRange = appBar.totalScrollRange
            val floor = absOffset.toFloat() / totalScrollRange.toFloat()
            findViewById<Toolbar>(ViewIds.toolbar)
                .setBackgroundColor(
                    withAlpha(
                        getColorRes(R.color.colorToolBarBg),
                        (255 * floor).toInt()
                    )
                )

            midTitle.alpha = floor
            refresh.isEnabled = verticalOffset == 0
        }
    }
}
