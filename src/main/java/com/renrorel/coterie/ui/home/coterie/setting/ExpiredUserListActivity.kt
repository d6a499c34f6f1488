/*
 * Lists a paid space's lapsed members page by page from the members endpoint with expired set,
 * filtered by an optional keyword. resetAndLoad starts over at page 1 and bumps generation,
 * loadPage fetches the current page and appends it, and the scroll listener asks for the next page
 * at the bottom. Search, co-admin and removal events arrive through EventBus subscriptions and
 * either restart the list or drop a member.
 */
package com.renrorel.coterie.ui.home.coterie.setting

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.util.Log
import android.view.View
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.renrorel.coterie.R
import com.renrorel.coterie.api.response.AllUserResponse
import com.renrorel.coterie.model.Empty
import com.renrorel.coterie.model.EmptyPlaceholder
import com.renrorel.coterie.network.RequestHelper
import com.renrorel.coterie.network.RetrofitFactory
import com.renrorel.coterie.network.disposeOnDestroy
import com.renrorel.coterie.network.service.CoterieApi
import com.renrorel.coterie.ui.base.AppBaseActivity
import com.renrorel.coterie.ui.common.ProfileActivity
import com.renrorel.coterie.ui.login.UserInfo
import com.renrorel.coterie.utils.AppEnvironment
import com.renrorel.coterie.utils.IntentKeys
import com.renrorel.coterie.widget.card.CardPlaceholder
import com.renrorel.coterie.widget.card.EmptyViewHolder
import com.renrorel.coterie.widget.card.SearchKeyword
import com.renrorel.coterie.widget.card.SearchViewHolder2
import com.renrorel.coterie.widget.card.UserCardViewHolder
import kotlinx.android.synthetic.main.activity_coterie_user_list.*
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

/**
 * The members of a paid space whose membership ran out and was not renewed, with a search by
 * nickname; a member opens their profile.
 */
class ExpiredUserListActivity : AppBaseActivity() {

    /**
     * Empty when the intent carries none.
     */
    private val identifier: String by lazy { intent?.getStringExtra(IntentKeys.keyIdentifier) ?: "" }

    private val adapter = com.werb.library.MoreAdapter()

    private var keyword = ""

    /**
     * Set while a page request is out, so the scroll listener does not start a second one.
     */
    private var loading = false

    /**
     * Counts restarts. A reply whose captured generation no longer matches was requested before a
     * later restart and is ignored, so a page for an old keyword cannot land in the new list.
     */
    private var generation = 0

    private val coterieApi by lazy {
        RetrofitFactory.createClient(AppEnvironment.agreementUrls.baseUrl()).create(CoterieApi::class.java)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_coterie_user_list)
        midTitle.setText(R.string.not_replenish)
        adapter.a(SearchViewHolder2::class.java)
        adapter.a(EmptyViewHolder::class.java)
        adapter.a(com.werb.library.link.RegisterItem(R.layout.layout_user, UserCardViewHolder::class.java,
            object : com.werb.library.action.MoreClickListener() {
                override fun onItemClick(view: View, position: Int) {
                    // The tapped row's view tag is read as its UserInfo.
                    ProfileActivity.start(this@ExpiredUserListActivity, identifier, view.tag as UserInfo)
                }
            }, mapOf("identifier" to identifier)))
        recyclerView.layoutManager = LinearLayoutManager(this)
        adapter.a(recyclerView)
        recyclerView.addOnScrollListener(object : RecyclerView.OnScrollListener() {
            override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                // Loads the next page only on a downward scroll that has reached the end of the
                // list, while the last reply said more exist and no request is pending.
                if (dy > 0 && hasMore && !loading && !recyclerView.canScrollVertically(1)) loadPage()
            }
        })
        refresh.setOnRefreshListener { resetAndLoad() }
        resetAndLoad()
    }

    private fun resetAndLoad() {
        // Bumped first so that any request still in flight is discarded when it answers.
        generation++
        adapter.c()
        adapter.b(EmptyPlaceholder())
        pageIndex = 1
        hasMore = true
        loadPage()
    }

    private fun loadPage() {
        loading = true
        val gen = generation
        val params = mutableMapOf("expired" to "true", "page" to "$pageIndex")
        if (keyword.isNotEmpty()) params["keyword"] = keyword
        coterieApi.getMembers(identifier, params)
            .compose(RequestHelper.applySchedulers())
            .compose(RequestHelper.handleErrors<AllUserResponse>(identifier))
            .doFinally {
                // A stale request leaves loading and the refresh spinner alone, since they now
                // belong to the newer request.
                if (gen == generation) {
                    loading = false
                    refresh.isRefreshing = false
                }
            }
            .subscribe({
                if (gen != generation) return@subscribe
                hasMore = it.meta.more
                // The empty notice appears only when the first page holds no members, not when a
                // later page comes back empty.
                if (pageIndex == 1 && it.members.isEmpty()) adapter.b(Empty(R.drawable.icon_empty_topic, getString(R.string.empty_topic)))
                adapter.b(it.members)
                // pageIndex grows only on a reply, so after a failed request the next scroll asks
                // for the same page again.
                pageIndex++
            }, {})
            .disposeOnDestroy(this)
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun searchKeyWordEmptyEvent(event: CardPlaceholder) {
        Log.d("MyEventBus", "${javaClass.name} SearchKeyWordEmptyEvent $event")
        // A CardPlaceholder from the search card means the keyword was cleared, so the full list
        // is loaded again.
        keyword = ""
        resetAndLoad()
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun searchKeyWordEvent(event: SearchKeyword) {
        keyword = event.keyWord
        resetAndLoad()
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun userRemoveEvent(event: UserInfoEvent) {
        // Matches on id, so the event's UserInfo need not be the same object as the listed one.
        adapter.a().filterIsInstance<UserInfo>().filter { it.id == event.userInfo.id }.forEach { adapter.c(it) }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun setCoAdminEvent(event: SetCoAdminEvent) = resetAndLoad()

    companion object {
        fun start(activity: Activity, identifier: String) {
            val intent = Intent(activity, ExpiredUserListActivity::class.java)
            intent.putExtra(IntentKeys.keyIdentifier, identifier)
            activity.startActivity(intent)
        }
    }
}
