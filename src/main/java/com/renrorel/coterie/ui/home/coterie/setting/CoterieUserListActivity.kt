/*
 * Shows the member list of one space, named by the intent's identifier, by loading pages from
 * CoterieViewModel and turning each page into rows of a MoreAdapter: headers, placeholders and
 * user cards. Loading goes from resetAndLoad to loadPageUser, which builds the top rows on the
 * first page. It then groups members by role, by how long ago they were active, or as a flat
 * topic-count list, depending on the sortKey chosen in the sort popup. Keyword searches use
 * searchMember instead, and onFooterClick picks between the two modes through searchKeyword.
 * Paging state (pageIndex, hasMore, isLoading) is shared with AppBaseActivity. Main-thread
 * EventBus subscribers react to search input, member removal, co-admin changes and join-request
 * counts.
 */
package com.renrorel.coterie.ui.home.coterie.setting

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.util.Log
import android.view.MotionEvent
import android.view.View
import android.widget.TextView
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.ViewModelProviders
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.renrorel.coterie.CoterieStore
import com.renrorel.coterie.R
import com.renrorel.coterie.api.response.AllUserResponse
import com.renrorel.coterie.api.response.CustomMemberName
import com.renrorel.coterie.extension.drawableOf as getDrawableRes
import com.renrorel.coterie.extension.stringOf as getStringRes
import com.renrorel.coterie.extension.hasTitle
import com.renrorel.coterie.extension.nowSeconds
import com.renrorel.coterie.extension.removeDatas
import com.renrorel.coterie.extension.setVisible
import com.renrorel.coterie.extension.replaceIdentifier as withIdentifier
import com.renrorel.coterie.im.presentation.business.ConversationListener
import com.renrorel.coterie.im.presentation.business.TeamSessionManager
import com.renrorel.coterie.im.presentation.model.ViewConversation
import com.renrorel.coterie.model.AddMemberPlaceholder
import com.renrorel.coterie.model.Empty
import com.renrorel.coterie.model.EmptyPlaceholder
import com.renrorel.coterie.model.IconRight
import com.renrorel.coterie.model.MemberSortTitle
import com.renrorel.coterie.model.Permissions
import com.renrorel.coterie.model.UserRole
import com.renrorel.coterie.ui.base.AppBaseActivity
import com.renrorel.coterie.ui.common.ProfileActivity
import com.renrorel.coterie.network.viewmodel.CoterieViewModel
import com.renrorel.coterie.ui.home.coterie.feed.viewmodel.PermissionViewModel
import com.renrorel.coterie.ui.im.ImChatActivity
import com.renrorel.coterie.ui.im.StartC2CChatViewModel
import com.renrorel.coterie.ui.login.UserInfo
import com.renrorel.coterie.ui.notify.JoinRequestActivity
import com.renrorel.coterie.ui.notify.NotifyCountHolder
import com.renrorel.coterie.utils.IntentKeys
import com.renrorel.coterie.utils.LogUtils
import com.renrorel.coterie.utils.ToastUtils
import com.renrorel.coterie.widget.card.CardPlaceholder
import com.renrorel.coterie.widget.card.IconRightTextViewHolder
import com.renrorel.coterie.widget.card.JoinRequestCountHolder
import com.renrorel.coterie.widget.card.MemberSortTitleViewHolder
import com.renrorel.coterie.widget.card.MemberTextViewHolder
import com.renrorel.coterie.widget.card.SearchKeyword
import com.renrorel.coterie.widget.card.SearchViewHolder2
import com.renrorel.coterie.widget.card.UserCardViewHolder
import com.renrorel.coterie.widget.punch.PopListAdapter as Callback
import com.renrorel.coterie.widget.punch.CustomPopWindow
import kotlinx.android.synthetic.main.activity_coterie_user_list.*
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

class CoterieUserListActivity : AppBaseActivity() {
    /**
     * Falls back to an empty string when the extra is missing, and onCreate finishes the activity
     * right away in that case, so all later code can assume a non-empty identifier.
     */
    private val identifier: String by lazy {
        intent?.getStringExtra(IntentKeys.keyIdentifier) ?: ""
    }

    private val titleList by lazy { buildTitleList() }

    /**
     * Optional and null unless start was given a tid. It is passed unchanged to both the
     * member-list and search requests.
     */
    private val tid by lazy { intent?.getStringExtra(IntentKeys.keyTid) }

    private val imchatViewModel by lazy { ViewModelProvider(this).get(StartC2CChatViewModel::class.java) }

    private val coterieViewModel: CoterieViewModel by lazy {
        ViewModelProvider(this).get(CoterieViewModel::class.java)
    }

    /**
     * Only assigned when the sort row is clicked, so it must not be read before the popup has been
     * shown once.
     */
    lateinit var pop: CustomPopWindow
    /**
     * Read from the intent in onCreate. It decides whether loadPageUser adds the join-request row
     * above the member list.
     */
    private var canReviewJoinRequests = false

    /**
     * Index of the last chosen sort option, passed back to the popup so it highlights the current
     * choice.
     */
    private var sortIndex = 0
    private val adapter = com.werb.library.MoreAdapter()
    /**
     * A non-blank value means the list currently shows search results, so onFooterClick pages
     * through searchMember instead of loadPageUser.
     */
    private var searchKeyword = ""
    /**
     * One of "", "active" or "topics". It drives both the statType sent to the server and how
     * loadPageUser groups each page.
     */
    private var sortKey = ""
    /**
     * Scratch buffer for one page of rows. It is cleared at the start of each loadPageUser success
     * and at a new search, then handed to the adapter in one call.
     */
    private var items: MutableList<Any> = mutableListOf()
    /**
     * Title of the group shown in the floating header, kept between scroll callbacks so the next
     * group's title can be found from it.
     */
    private var currentTitle: String = ""

    /**
     * IconRightTextViewHolder 的点击, 处理加入申请和未续费成员
     */
    inner class MemberItemClickListener : com.werb.library.action.MoreClickListener() {
        /**
         * Rows are told apart by comparing the row's displayed title with the string resources, so
         * a change to either string's text or the row's title keeps both branches working only if
         * they stay equal.
         */
        override fun onItemClick(view: View, position: Int) {
            val iconRight = view.tag as IconRight
            val title = iconRight.title
            if (title == getStringRes(this@CoterieUserListActivity, R.string.join_space_request)
            ) {
                // The join-request screen is opened only from the success callback of
                // requestAuthorization for the dispose_application permission; the response itself
                // is not inspected here.
                val viewModel =
                    ViewModelProviders.of(
                        this@CoterieUserListActivity,
                        PermissionViewModel.PermissionViewModelFactory()
                    )
                        .get(PermissionViewModel::class.java)
                viewModel.requestAuthorization(
                    identifier,
                    permission = Permissions.dispose_application.name
                ) { permissionResponse ->
                    JoinRequestActivity.start(this@CoterieUserListActivity, identifier)
                }
            } else if (title == getStringRes(
                    this@CoterieUserListActivity,
                    R.string.not_replenish
                )
            ) {
                ExpiredUserListActivity.start(this@CoterieUserListActivity, identifier)
            }
        }
    }

    /**
     * Handles taps on JoinRequestCountHolder rows and opens the join-request screen with no
     * permission check.
     */
    private val joinRequestClickListener = object : com.werb.library.action.MoreClickListener() {
        override fun onItemClick(view: View, position: Int) {
            JoinRequestActivity.start(this@CoterieUserListActivity, identifier)
        }
    }

    /**
     * Starts over from page 1 in normal list mode. Clearing searchKeyword first makes the next
     * footer load use loadPageUser rather than search.
     */
    private fun resetAndLoad() {
        searchKeyword = ""
        adapter.c()
        pageIndex = 1
        hasMore = true
        // true marks a first load, so loadPageUser shows the refresh spinner and rebuilds the top
        // rows.
        loadPageUser(true)
    }

    /**
     * Opens a one-to-one chat with the tapped member in two steps: openChat returns a conversation
     * whose im_c2c_group_id is then looked up through TeamSessionManager.
     */
    private fun imUserJump(fromIdentifier: String) {
        imchatViewModel.openChat(identifier, fromIdentifier) { conversation ->
            TeamSessionManager
                .fetchTeamConversation(
                    conversation.im_c2c_group_id,
                    object : ConversationListener {
                        override fun onConversationChanged(viewConversation: ViewConversation?) {
                            // A null conversation from the lookup shows the join_chat_error toast
                            // instead of opening the chat screen.
                            if (viewConversation != null) {
                                ImChatActivity.start(
                                    this@CoterieUserListActivity,
                                    viewConversation
                                )
                            } else {
                                ToastUtils.show(
                                    this@CoterieUserListActivity,
                                    getStringRes(
                                        this@CoterieUserListActivity,
                                        R.string.join_chat_error
                                    )
                                )
                            }
                        }

                    }
                )
        }
    }


    private fun initToolbar() {
        toolbar.navigationIcon = getDrawableRes(this, R.drawable.svg_back_dark)
        toolbar.setNavigationOnClickListener { finish() }
        val coterie = CoterieStore.getCoterie(identifier)
        // Without a cached coterie or space the method stops here, leaving the refresh spinner in
        // its default colours.
        val space = coterie?.space ?: return
        val color = space.theme_color
        if (color != null) {
            refresh.setColorSchemeColors(color.color())
        }

        // Returning isRefreshing consumes touches while a load is running, so the list can't be
        // scrolled mid-refresh.
        recyclerView.setOnTouchListener { _, _ -> refresh.isRefreshing }
    }

    private fun loadPageUser(isFirstRefresh: Boolean) {
        if (isFirstRefresh) {
            if (!refresh.isRefreshing) refresh.isRefreshing = true
        }
        // The role comes from the cached coterie. If there is no cache entry the user is treated
        // as not a member, so the sort key is sent and the add-member row is shown.
        val isMember = CoterieStore.getCoterie(identifier)?.me?.role == UserRole.member
        // 普通成员不带排序参数
        val statType: String? = if (!isMember && sortKey.isNotEmpty()) sortKey else null

        // The keyword is always empty here; keyword searches go through searchMember. For example,
        // an admin with sortKey "active" sends statType "active", while a plain member always
        // sends null.
        coterieViewModel.getGroupMembers(
            identifier,
            pageIndex,
            statType = statType,
            keyword = "",
            tid = tid,
            success = { coterieResponse: AllUserResponse ->
                hasMore = coterieResponse.meta.more
                items.clear()
                if (isFirstRefresh || pageIndex == 1) adapter.d()
                pageIndex++
                if (adapter.itemCount == 0) {
                    // The block below runs only when the adapter has no rows after the earlier
                    // calls, that is for a fresh first page. It adds the placeholder, the optional
                    // join-request row, the add-member row for non-members and, in default sort,
                    // the admin title.
                    adapter.b(EmptyPlaceholder())
                    var memberNameCustom: CustomMemberName? = null
                    // The join-request row appears only for users who may review requests, and
                    // only when the server reports a positive count or sets has_applies.
                    if (canReviewJoinRequests && (coterieResponse.applies_count > 0 || coterieResponse.has_applies)) {
                        adapter.b(
                            IconRight(
                                title = getStringRes(this, R.string.join_space_request),
                                count = "${coterieResponse.applies_count}"
                            )
                        )
                    }

                    // Plain members don't get the add-member row.
                    if (!isMember) adapter.b(AddMemberPlaceholder())

                    if (!coterieResponse.members.isNullOrEmpty()) {
                        if (sortKey.isEmpty()) {
                            memberNameCustom = CoterieStore.getCoterie(identifier)?.memberNameCustom
                            // Inserted at index 0 of items so the admin and co-admin heading comes
                            // before any role-grouped members. Custom names from the coterie
                            // replace the default "admin" and "co-admin" strings when they are
                            // set.
                            items.add(0, MemberSortTitle(String.format(
                                getStringRes(this, R.string.admin_and_co_admin_replace),
                                memberNameCustom?.admin
                                    ?: getStringRes(this, R.string.admin),
                                memberNameCustom?.coAdmin
                                    ?: getStringRes(this, R.string.co_admin)
                            )))
                        }
                    }
                }
                when (sortKey) {
                    "" -> addMembersByRole(coterieResponse, isFirstRefresh)
                    "topics" -> {
                        // Topic sort adds the page as is and flags every UserInfo so its card
                        // shows the topic count.
                        this.items.addAll(coterieResponse.members)
                        this.items.filterIsInstance<UserInfo>().forEach { it.showTopicCount = true }
                    }
                    "active" -> groupMembersByActivity(coterieResponse)
                }

                adapter.b(items)
                refresh.isRefreshing = false
                isLoading = false
            },
            failed = {
                refresh.isRefreshing = false
                isLoading = false
            }
        )
    }

    /**
     * Sorts one page of members into eight age buckets by active_ts in seconds, then appends each
     * non-empty bucket to items in order from most recent to oldest. Each bucket is preceded by
     * its title when hasTitle(adapter, title) returns false. For example, a member active 10 days
     * ago (864000 seconds) falls in [now − 2592000, now − 604800) and goes into weekUsers under
     * out_week.
     */
    private fun groupMembersByActivity(coterieResponse: AllUserResponse) {
        // Despite their names, each list holds the range just past its name: users covers the last
        // week, weekUsers covers one week to one month, and so on down to threeYearUsers for
        // anything older than 93312000 seconds.
        val users = ArrayList<UserInfo>()//最近活跃用户列表
        val weekUsers = ArrayList<UserInfo>()
        val monthUsers = ArrayList<UserInfo>()
        val threeMonthUsers = ArrayList<UserInfo>()
        val halfYearUsers = ArrayList<UserInfo>()
        val yearUsers = ArrayList<UserInfo>()
        val twoYearUsers = ArrayList<UserInfo>()
        val threeYearUsers = ArrayList<UserInfo>()

        // 时间单位为秒
        coterieResponse.members.forEach {
            // Members with no active_ts are skipped and appear in no group.
            val activeTs = it.active_ts ?: return@forEach
            val active = activeTs.toLong()

            // Each until range excludes its upper end, so a timestamp exactly 604800 seconds old
            // lands in the next bucket. A timestamp at or after now matches none of the ranges and
            // is not added.
            if (active in nowSeconds() - 604800 until nowSeconds()) {
                //一周内
                users.add(it)
            } else if (active in nowSeconds() - 2592000 until nowSeconds() - 604800) {
                //一个月内
                weekUsers.add(it)
            } else if (active in nowSeconds() - 7776000 until nowSeconds() - 2592000) {
                //三个月内
                monthUsers.add(it)
            } else if (active in nowSeconds() - 15552000 until nowSeconds() - 7776000) {
                //半年内
                threeMonthUsers.add(it)
            } else if (active in nowSeconds() - 31104000 until nowSeconds() - 15552000) {
                //一年内
                halfYearUsers.add(it)
            } else if (active in nowSeconds() - 62208000 until nowSeconds() - 31104000) {
                //两年内
                yearUsers.add(it)
            } else if (active in nowSeconds() - 93312000 until nowSeconds() - 62208000) {
                //三年内
                twoYearUsers.add(it)
            } else if (active in 0L until nowSeconds() - 93312000) {
                //三年以上
                threeYearUsers.add(it)
            }
        }

        if (users.isNotEmpty()) {
            // The heading is added only when hasTitle returns false for the adapter's current
            // rows, so a group that continues from the previous page gets its members without a
            // second copy of the same title.
            if (!hasTitle(adapter, getStringRes(this, R.string.in_week))) items.add(
                MemberSortTitle(
                    getStringRes(this, R.string.in_week)
                )
            )
            items.addAll(users)
        }
        if (weekUsers.isNotEmpty()) {
            if (!hasTitle(adapter, getStringRes(this, R.string.out_week))) items.add(
                MemberSortTitle(
                    getStringRes(this, R.string.out_week)
                )
            )
            items.addAll(weekUsers)
        }
        if (monthUsers.isNotEmpty()) {
            if (!hasTitle(adapter, getStringRes(this, R.string.out_month))) items.add(
                MemberSortTitle(
                    getStringRes(this, R.string.out_month)
                )
            )
            items.addAll(monthUsers)
        }
        if (threeMonthUsers.isNotEmpty()) {
            if (!hasTitle(adapter, getStringRes(this, R.string.out_3month))) items.add(
                MemberSortTitle(
                    getStringRes(this, R.string.out_3month)
                )
            )
            items.addAll(threeMonthUsers)
        }
        if (halfYearUsers.isNotEmpty()) {
            if (!hasTitle(adapter, getStringRes(this, R.string.out_6month))) items.add(
                MemberSortTitle(
                    getStringRes(this, R.string.out_6month)
                )
            )
            items.addAll(halfYearUsers)
        }
        if (yearUsers.isNotEmpty()) {
            if (!hasTitle(adapter, getStringRes(this, R.string.out_year))) items.add(
                MemberSortTitle(
                    getStringRes(this, R.string.out_year)
                )
            )
            items.addAll(yearUsers)
        }
        if (twoYearUsers.isNotEmpty()) {
            if (!hasTitle(adapter, getStringRes(this, R.string.out_2year))) items.add(
                MemberSortTitle(
                    getStringRes(this, R.string.out_2year)
                )
            )
            items.addAll(twoYearUsers)
        }
        if (threeYearUsers.isNotEmpty()) {
            if (!hasTitle(adapter, getStringRes(this, R.string.out_3year))) items.add(
                MemberSortTitle(
                    getStringRes(this, R.string.out_3year)
                )
            )
            items.addAll(threeYearUsers)
        }
    }

    /**
     * Splits one page by role, comparing only the first and last entries. This relies on the
     * server listing non-members before members within and across pages. The member title is
     * inserted exactly once, where non-member rows end and member rows begin.
     */
    private fun addMembersByRole(coterieResponse: AllUserResponse, isFirstAdd: Boolean) {
        // An empty page returns at once and adds nothing.
        val first = coterieResponse.members.firstOrNull() ?: return
        val last = coterieResponse.members.last()
        // 第一页只有一个人
        if (isFirstAdd && first == last && coterieResponse.members.size == 1) {
            items.addAll(coterieResponse.members)
        } else if (first.role != last.role) {
            // Mixed page ending in members: non-members first, then the member title, then the
            // members. The title text goes through withIdentifier with this space's identifier.
            if (last.role == UserRole.member) {
                val members = coterieResponse.members.filter { it.role != UserRole.member }
                items.addAll(members) // 非成员
                items.add(
                    items.size,
                    MemberSortTitle(
                        withIdentifier(
                            getStringRes(this, R.string.member),
                            identifier
                        )
                    )
                )
                val coterMembers = coterieResponse.members.filter { it.role == UserRole.member }
                items.addAll(coterMembers)
            } else {
                // Mixed page that doesn't end in members is added unchanged.
                items.addAll(coterieResponse.members)
            }
        } else if (first.role == last.role && first.role == UserRole.member) {//这一页所有人都是成员
            // An all-member page gets the member title at its front only when the adapter's last
            // row is a non-member UserInfo, meaning the previous page ended with admins. Otherwise
            // it continues an existing member section without a new title.
            if (adapter.itemCount > 0) {
                val data =
                    adapter.a(adapter.itemCount - 1)
                if (data is UserInfo && data.role != UserRole.member) {
                    items.add(
                        0,
                        MemberSortTitle(
                            withIdentifier(
                                getStringRes(this, R.string.member),
                                identifier
                            )
                        )
                    )
                }
            }
            items.addAll(coterieResponse.members)
        }
    }

    /**
     * Requests up to "100" results per page for the keyword. On success it advances pageIndex,
     * drops existing Empty rows, and adds the results. If the adapter then holds no UserInfo at
     * all, it adds the empty-search placeholder. A null result changes no rows, but the spinner
     * and isLoading are reset either way.
     */
    private fun searchMember(keyWord: String) {
        coterieViewModel.searchUsers(
            identifier,
            pageIndex,
            "100",
            keyWord, tid
        ) { result: AllUserResponse? ->
            result?.let { data ->
                pageIndex++
                hasMore = data.meta.more
                // Removing Empty rows first keeps a stale "no results" row from staying above
                // newly found members when paging.
                val datas = adapter.a().filterIsInstance<Empty>()
                adapter.removeDatas(datas.toMutableList())
                adapter.b(data.members)
                val members = adapter.a().filterIsInstance<UserInfo>()
                if (members.isEmpty())
                    adapter.b(
                        Empty(
                            R.drawable.icon_empty_search,
                            getStringRes(this, R.string.empty_search)
                        )
                    )
            }
            refresh.isRefreshing = false
            isLoading = false
        }
    }

    /**
     * Sets isLoading before requesting the next page, and the success and failure paths of both
     * loaders clear it again.
     */
    override fun onFooterClick() {
        isLoading = true
        if (searchKeyword.isNotBlank()) searchMember(searchKeyword)
        else loadPageUser(false)
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun searchKeyWordEmptyEvent(event: CardPlaceholder) {
        Log.d("MyEventBus", "${javaClass.name} SearchKeyWordEmptyEvent $event")
        resetAndLoad()
    }

    // 关键字查询
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun searchKeyWordEvent(event: SearchKeyword) {
        Log.d("MyEventBus", "${javaClass.name} SearchKeyWordEvent ${event.keyWord}")
        // Resets paging and the item buffer before the first search page, so searchMember starts
        // from page 1 with the new keyword stored for later footer loads.
        adapter.c(1)
        pageIndex = 1
        hasMore = true
        items.clear()
        searchKeyword = event.keyWord
        searchMember(event.keyWord)
    }

    //删除用户
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun userRemoveEvent(event: UserInfoEvent) {
        Log.d("MyEventBus", "${javaClass.name} UserRemoveEvent $event")
        val user = adapter.a()
            .filterIsInstance<UserInfo>().filter { it.id == event.userInfo.id }
        user.forEach {
            adapter.c(it)
        }
    }

    //设置或取消协管理员后重新加载
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun setCoAdminEvent(event: SetCoAdminEvent) {
        resetAndLoad()
    }

    //有入群申请的情况
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun joinSpaceEvent(event: NotifyCountHolder) {
        Log.d("MyEventBus", "${javaClass.name} JoinSpaceEvent $event")
        val iconRight = adapter.a().filterIsInstance<IconRight>().firstOrNull()
        if (iconRight != null) {
            iconRight.count = event.count?.toString() ?: "0"
            val indexOf = adapter.a().indexOf(iconRight)
            adapter.notifyItemChanged(indexOf)
        }
    }

    /**
     * Returns the activity group titles in the same order that groupMembersByActivity emits them.
     */
    private fun buildTitleList(): MutableList<String> {
        val titleSortList = mutableListOf<String>()
        titleSortList.add(getStringRes(this, R.string.in_week))
        titleSortList.add(getStringRes(this, R.string.out_week))
        titleSortList.add(getStringRes(this, R.string.out_month))
        titleSortList.add(getStringRes(this, R.string.out_3month))
        titleSortList.add(getStringRes(this, R.string.out_6month))
        titleSortList.add(getStringRes(this, R.string.out_year))
        titleSortList.add(getStringRes(this, R.string.out_2year))
        titleSortList.add(getStringRes(this, R.string.out_3year))
        return titleSortList
    }

    companion object {
        /**
         * Puts identifier, the review flag and, only when non-null, tid and imUser into the
         * intent. A missing imUser extra is later read as false, so user taps open profiles.
         */
        fun start(
            activity: Activity,
            identifier: String,
            imUser: Boolean? = null,
            canReviewJoinRequests: Boolean = false,
            tid: String? = null
        ) {
            val intent = Intent(activity, CoterieUserListActivity::class.java)
            intent.putExtra(IntentKeys.keyIdentifier, identifier)
            intent.putExtra(IntentKeys.keyCanReviewJoinRequests, canReviewJoinRequests)
            if (tid != null) intent.putExtra(IntentKeys.keyTid, tid)
            if (imUser != null) intent.putExtra("imUser", imUser)
            activity.startActivity(intent)
            // Pairs with the transition in finish so the screen slides in from the right and out
            // to the right.
            activity.overridePendingTransition(
                R.anim.activity_anim_right_to_current,
                R.anim.activity_anim_current_to_left_half
            )
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Stops before setContentView when no identifier was passed, so none of the views or loads
        // are set up.
        if (identifier.isEmpty()) {
            finish()
            return
        }

        this.canReviewJoinRequests = intent.getBooleanExtra(IntentKeys.keyCanReviewJoinRequests, false)
        setContentView(R.layout.activity_coterie_user_list)
        midTitle.text = getStringRes(this, R.string.space_user)
        initToolbar()

        recyclerView.addOnScrollListener(loadMoreListener)
        recyclerView.setOnTouchListener { _, _ -> refresh.isRefreshing }
        // Adapter setup follows, each call passing a ViewHolder class and, where rows are
        // tappable, its click listener, before the adapter is attached to recyclerView.
        adapter.e()
        adapter.a(SearchViewHolder2::class.java)//搜索
        adapter.a(IconRightTextViewHolder::class.java, MemberItemClickListener())
        adapter.a(MemberSortTitleViewHolder::class.java)
        adapter.a(MemberTextViewHolder::class.java,
            object : com.werb.library.action.MoreClickListener() {
                override fun onItemClick(view: View, position: Int) {
                    // The sort popup is built from R.array.member_sort, and positions 0, 1 and 2
                    // map to sortKey "", "active" and "topics". The tapped sort row's TextView is
                    // relabelled to match.
                    pop = CustomPopWindow.showDefault(
                        this@CoterieUserListActivity,
                        view,
                        R.array.member_sort,
                        sortIndex,
                        intArrayOf(), intArrayOf(), false,
                        object : Callback.OnItemClickListener {
                            override fun onItemClick(itemView: View, position: Int) {
                                sortIndex = position
                                when (position) {
                                    0 -> {
                                        sortKey = ""
                                        (view as TextView).text =
                                            getStringRes(
                                                this@CoterieUserListActivity,
                                                R.string.default_rank
                                            )
                                    }
                                    1 -> {
                                        sortKey = "active"
                                        (view as TextView).text =
                                            getStringRes(
                                                this@CoterieUserListActivity,
                                                R.string.sort_by_active
                                            )
                                    }
                                    2 -> {
                                        sortKey = "topics"
                                        (view as TextView).text =
                                            getStringRes(
                                                this@CoterieUserListActivity,
                                                R.string.sort_by_topic
                                            )
                                    }
                                }
                                // The floating group header is used only for activity sort. It is
                                // shown at once and then kept up to date by the scroll listener
                                // below.
                                if (sortKey == "active") {
                                    letter_container.setVisible(true)
                                } else letter_container.setVisible(false)
                                // Reloads from page 1 so the new sortKey applies to the whole list
                                // before the popup closes.
                                resetAndLoad()
                                pop.dismiss()
                            }
                        }
                    )
                }
            }
        )

        adapter.a(com.werb.library.link.RegisterItem(
            R.layout.layout_user, UserCardViewHolder::class.java,
            object : com.werb.library.action.MoreClickListener() {
                override fun onItemClick(view: View, position: Int) {
                    val userInfo = view.tag as UserInfo
                    // In chat-picker mode a tap opens a chat with the user unless the tapped id is
                    // the current user's own id from the cached coterie; otherwise it opens the
                    // profile screen.
                    if (intent.getBooleanExtra("imUser", false)) {
                        userInfo.id?.also {
                            if (it != CoterieStore.getCoterie(identifier)?.me?.id)
                                imUserJump(it)
                        }
                    } else {
                        ProfileActivity.start(
                            this@CoterieUserListActivity,
                            identifier,
                            userInfo
                        )
                    }
                }
            }, mapOf("identifier" to identifier)
        ))

        adapter.a(JoinRequestCountHolder::class.java, joinRequestClickListener)

        adapter.a(recyclerView)

        // Hides the keyboard on each touch down and returns false, so the touch still reaches the
        // list.
        recyclerView.setOnTouchListener { v, event ->
            if (event.action == MotionEvent.ACTION_DOWN) {
                LogUtils.hideKeyboard(this@CoterieUserListActivity)
            }
            false
        }

        // Pull-to-refresh is turned off; the refresh view is driven only from code as a loading
        // indicator.
        refresh.isEnabled = false
        resetAndLoad()

        val linearLayoutManager = recyclerView.layoutManager as LinearLayoutManager
        // 按活跃度排序时的悬浮分组标题
        recyclerView.addOnScrollListener(object : RecyclerView.OnScrollListener() {
            override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                if (sortKey != "active") return
                val firstVisiblePosition =
                    linearLayoutManager.findFirstVisibleItemPosition()
                if (firstVisiblePosition < 0) return

                val schedulerTitle = adapter.a().subList(
                    0, firstVisiblePosition
                ).lastOrNull { it is MemberSortTitle }

                var stickyItem = if (schedulerTitle == null) {
                    null
                } else if (schedulerTitle is MemberSortTitle) {
                    schedulerTitle.title
                } else return

                val firItem =
                    adapter.a()[firstVisiblePosition]
                if (firItem is MemberSortTitle) {
                    stickyItem = firItem.title
                }

                if (stickyItem != null) {
                    letter.text = stickyItem
                    currentTitle = stickyItem
                    letter_container.setVisible(true)
                } else letter_container.setVisible(false)

                val data4 = adapter.a()
                    .filterIsInstance<MemberSortTitle>().map { it.title }

                // The next group is found from the ordered list of all title texts. If the current
                // group is the last one, the header stays at its resting position.
                val nextTitleIndex: Int = data4.indexOf(currentTitle) + 1
                if (nextTitleIndex >= data4.size) {//最后一组
                    letter_container.translationY = 0f
                    return
                }
                val nextTitle = data4[nextTitleIndex]
                val index =
                    adapter.a().indexOfFirst { it is MemberSortTitle && it.title == nextTitle }
                val view5 =
                    linearLayoutManager.findViewByPosition(index)
                // Once the next title's top edge is between 1 and 64 pixels from the list top, the
                // header is shifted up by the gap. For example, top 20 gives translationY 20 − 64
                // = −44, so the next title looks as if it pushes the header out. A view that is
                // not laid out gives null and the header resets to 0.
                if (view5?.top in 1..64) {
                    letter_container.translationY = (view5!!.top - 64).toFloat()
                } else {
                    letter_container.translationY = 0f
                }
            }
        })

    }

    /**
     * Plays the reverse of the enter transition set in start.
     */
    override fun finish() {
        super.finish()
        overridePendingTransition(
            R.anim.activity_anim_left_half_to_current,
            R.anim.activity_anim_current_to_right
        )
    }
}
