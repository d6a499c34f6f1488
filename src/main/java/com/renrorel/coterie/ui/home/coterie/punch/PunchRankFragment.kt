/*
 * Shows a punch ranking for one space activity, as weekly, monthly or total depending on the
 * "position" argument. onViewCreated registers three row holders, wires pull-to-refresh and paging
 * on scroll, then loads page 1. Each request goes through PunchViewModel.fetchRankList. On
 * success, showRankList adds a header, a count text and a divider only for page 1, then that
 * page's items, and then advances page. A no_permission failure posts an event and closes the host
 * activity; other failures show an error message.
 */
package com.renrorel.coterie.ui.home.coterie.punch

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.renrorel.coterie.CoterieStore
import com.renrorel.coterie.AppEvents as EventBus
import com.renrorel.coterie.MyApp
import com.renrorel.coterie.NoPermissionMsg
import com.renrorel.coterie.R
import com.renrorel.coterie.api.response.RankListResponse
import com.renrorel.coterie.extension.colorOf as color
import com.renrorel.coterie.extension.dpToPx as dp
import com.renrorel.coterie.network.RequestHelper
import com.renrorel.coterie.network.ServerThrowable
import com.renrorel.coterie.network.viewmodel.PunchViewModel
import com.renrorel.coterie.store.AccountStore
import com.renrorel.coterie.ui.base.AppBaseFragment
import com.renrorel.coterie.ui.common.ProfileActivity
import com.renrorel.coterie.ui.home.coterie.punch.originate.event.PunchErrorEvent
import com.renrorel.coterie.ui.login.UserInfo
import com.renrorel.coterie.utils.IntentKeys
import com.renrorel.coterie.utils.LogUtils
import com.renrorel.coterie.utils.showError
import com.renrorel.coterie.widget.card.RankHeaderViewHolder
import com.renrorel.coterie.widget.card.RankItemViewHolder
import com.renrorel.coterie.widget.card.RankTextViewHolder
import com.renrorel.coterie.widget.dialog.PunchScoreDescDialog

class PunchRankFragment : AppBaseFragment() {
    /**
     * Read from the fragment arguments on first use; a missing argument falls back to an empty
     * string, and the same value goes to every holder, request and dialog.
     */
    private val identifier by lazy { arguments?.getString(IntentKeys.IDENTIFIER) ?: "" }
    private val activityId by lazy { arguments?.getString(IntentKeys.ACTIVITY_ID) ?: "" }
    /**
     * Holds the raw "position" argument; requestRankList maps "0" to week, "1" to month and
     * anything else to total.
     */
    private var position = ""
    private val adapter = com.werb.library.MoreAdapter()

    private val punchViewModel by lazy {
        ViewModelProvider(this).get(PunchViewModel::class.java)
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {

        return inflater.inflate(R.layout.fragment_punch_rank, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // Calling toString() on a null argument gives the text "null", which falls to the else
        // branch and requests "total".
        position = arguments?.getString("position").toString()

        // 获取空间主色调
        val primaryColor = CoterieStore.getCoterie(identifier)?.space?.theme_color?.color()
        //绑定签到头部视图
        adapter.e()

        adapter.a(RankHeaderViewHolder::class.java,
            injectValueMap = mapOf("identifier" to identifier))

        adapter.a(RankTextViewHolder::class.java, RuleClickListener(),
            mapOf("identifier" to identifier))

        adapter.a(RankItemViewHolder::class.java, object : com.werb.library.action.MoreClickListener() {
            override fun onItemClick(view: View, position: Int) {
                // The item view's tag holds the UserInfo for that row; a row without a member opens
                // nothing.
                val info = view.tag as? UserInfo ?: return
                ProfileActivity.start(requireActivity(), identifier, info)
            }
        }, mapOf("identifier" to identifier))


        // The same RecyclerView is looked up again below to attach the scroll listener.
        val recyclerView = requireView().findViewById<RecyclerView>(R.id.recyclerView)
        adapter.a(recyclerView)

        //下拉刷新颜色
        CoterieStore.getCoterie(identifier)?.space?.theme_color?.let {
            requireView().findViewById<SwipeRefreshLayout>(R.id.refresh)
                .setColorSchemeColors(it.color())
        }
        // 下拉刷新
        requireView().findViewById<SwipeRefreshLayout>(R.id.refresh).setOnRefreshListener {
            // 更新数据
            loadFirstPage()
        }

        adapter.c()

        // The first load starts before the scroll listener is attached below.
        loadFirstPage()

        val recyclerView2 = requireView().findViewById<RecyclerView>(R.id.recyclerView)
        // The inherited loadMoreListener, together with loadMoreEnabled set in showRankList,
        // drives requests for later pages.
        recyclerView2.addOnScrollListener(loadMoreListener)
    }

    private fun loadFirstPage() {
        adapter.c()
        // Resetting page to 1 makes showRankList add the header, count text and divider again.
        page = 1
        requestRankList()
    }

    /**
     * A retry asks for the same page, because page only advances after a successful response.
     */
    override fun onLoadMoreRetry() {
        refreshEnabled = true
        requestRankList()
    }

    override fun onScrolled2(recyclerView: RecyclerView, dx: Int, dy: Int) {

    }

    private fun requestRankList() {
        LogUtils.log("requestApi")
        // Example: position "1" requests "month", while an unknown value such as "null" requests
        // "total".
        val period = when (position) {
            "0" -> {
                "week"
            }
            "1" -> {
                "month"
            }
            "2" -> {
                "total"
            }
            else -> {
                "total"
            }
        }

        val disposable =
            punchViewModel.fetchRankList(identifier, activityId, period, page.toString())
                .subscribe({

                    showRankList(period, it)
                    // refreshEnabled is cleared once the request finishes, on both success and
                    // failure.
                    refreshEnabled = false
                }, {
                    refreshEnabled = false
                    // The failure is cast to ServerThrowable so its nested error code and messages
                    // can be read.
                    val error = it as ServerThrowable
                    when (error.error.error.code) {
                        "no_permission" -> {
                            // With a detail message, NoPermissionMsg is posted on the main handler
                            // after 200 ms; without one, a PunchErrorEvent goes to the default
                            // greenrobot EventBus instead.
                            if (error.error.error.message_detail != null) {
                                //不是小组成员
                                val noPermissionMsg =
                                    error.error.error.message_detail ?: return@subscribe
                                EventBus.mainHandler().postDelayed({
                                    EventBus.post(NoPermissionMsg(noPermissionMsg))
                                }, 200)
                            } else {
                                org.greenrobot.eventbus.EventBus.getDefault().post(
                                    PunchErrorEvent(
                                        error.error.error.message
                                    )
                                )
                            }

                            // Both no-permission branches close the host activity.
                            requireActivity().finish()
                        }
                        else -> {
                            // Any other error code is shown through the app-wide error display,
                            // tagged with this space's identifier.
                            MyApp.instance.showError(
                                error.error.error.message,
                                identifier = identifier
                            )
                        }
                    }
                })
        // The subscription is handed to RequestHelper with this fragment, so it is bound to the
        // fragment's lifecycle.
        RequestHelper.bindLifecycle(disposable, this)
    }

    private fun showRankList(period: String, response: RankListResponse) {
        LogUtils.log("getRankList${period} success！~")
        // The safe call covers a response that arrives after the view is gone; this stops the
        // refresh spinner.
        view?.findViewById<SwipeRefreshLayout>(R.id.refresh)?.isRefreshing = false
        if (page == 1) {
            //显示头部
            response.map?.let {
                // When the response has no current-member id, the signed-in user from AccountStore
                // is shown instead.
                if (it.me?.id.isNullOrEmpty()) {
                    it.me = AccountStore.user
                }
                adapter.b(
                    com.renrorel.coterie.model.RankHeader(
                        it,
                        period
                    )
                )
            }
            adapter.b(com.renrorel.coterie.model.RankText(response.dakaUserCount.toString(), period))
            // Adds a divider 1 dp high in the line background color.
            adapter.b(
                com.renrorel.coterie.model.Line(
                    1.0F.dp(),
                    0,
                    R.color.colorLineBg.color()
                )
            )
        }

        response.list?.let {
            // Each item gets index + page * 6; for example, the third item (index 2) on page 2
            // gets 14.
            it.forEachIndexed { index, rankItem ->
                adapter.b(
                    com.renrorel.coterie.model.RankItem(
                        rankItem,
                        period,
                        index + (page * 6)
                    )
                )
            }
        }

        // meta.more decides whether scrolling may load another page; page is only incremented
        // here, after a page has been added.
        loadMoreEnabled = response.meta.more
        page++

    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

    inner class RuleClickListener : com.werb.library.action.MoreClickListener() {
        override fun onItemClick(view: View, position: Int) {
            // The dialog is built only once the rule detail arrives in the callback, then shown in
            // the child fragment manager under the tag "dialog".
            punchViewModel.fetchRuleDetail(identifier, activityId) {
                val dialog = PunchScoreDescDialog()
                dialog.identifier = identifier
                dialog.ruleDetail = it
                dialog.visible = false
                dialog.show(childFragmentManager, "dialog")
            }
        }
    }
}
