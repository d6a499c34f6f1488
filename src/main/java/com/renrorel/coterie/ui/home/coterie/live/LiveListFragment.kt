/*
 * Shows one coterie's live sessions in a RecyclerView with a search row, and turns taps into
 * opening a live or signing the member up for it. newInstance packs the live type, admin flag,
 * coterie identifier and starting list into one serializable LLFBundle, which onViewCreated
 * unpacks before it registers view holders and draws that list. Search text changes and
 * swipe-to-refresh both go through loadData, which asks the activity-scoped view model for fresh
 * lists and hands the chosen one to showList. Non-admin mode filters out hidden entries and wires
 * the click listener; admin mode keeps every entry and passes an EmptyPlaceholder to the adapter
 * first.
 */
package com.renrorel.coterie.ui.home.coterie.live

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.renrorel.coterie.R
import com.renrorel.coterie.ViewIds
import com.renrorel.coterie.CoterieStore
import com.renrorel.coterie.model.Empty
import com.renrorel.coterie.model.EmptyPlaceholder
import com.renrorel.coterie.extension.stringOf as appString
import com.renrorel.coterie.extension.stringOf as resString
import com.renrorel.coterie.store.AccountStore
import com.renrorel.coterie.ui.base.AppBaseFragment
import com.renrorel.coterie.ui.browser.SuccessParams
import com.renrorel.coterie.ui.home.coterie.live.data.Public
import com.renrorel.coterie.ui.home.coterie.live.data.PublicUtils
import com.renrorel.coterie.ui.home.coterie.live.viewModel.LiveAccessHelper
import com.renrorel.coterie.utils.LogUtils
import com.renrorel.coterie.widget.card.EmptyViewHolder
import com.renrorel.coterie.widget.card.SearchViewHolder
import com.renrorel.coterie.widget.dialog.PayDialog
import java.io.Serializable

class LiveListFragment : AppBaseFragment() {
    companion object {
        /**
         * identifier and dataList have no defaults, so every caller must pass them; the "Bundle"
         * key must match the one onViewCreated reads back.
         */
        fun newInstance(type: Int = 0, isAdmin: Boolean = false, identifier: String, dataList: List<Public>): Fragment {

            val f = LiveListFragment()
            val b = Bundle()
            b.putSerializable("Bundle", LLFBundle(type, isAdmin, identifier, dataList))
            f.arguments = b
            return f
        }

        /**
         * Implements Serializable so all four arguments can travel through Bundle.putSerializable
         * as one value.
         */
        class LLFBundle(
                val type: Int,
                val isAdmin: Boolean,
                val identifier: String,
                val dataList: List<Public>
        ) : Serializable

        class SuccessParamsHolder(private val params: SuccessParams? = null) {
            fun getParams(): SuccessParams? {
                return params
            }
        }
    }


    /**
     * Scoped to the activity, so every fragment of that activity shares one LiveListViewModel; the
     * first access must happen while attached, or requireActivity throws.
     */
    private val viewModel by lazy {
        ViewModelProvider(requireActivity()).get(LiveListViewModel::class.java)
    }

    private var isAdmin = false
    private var liveType = 0
    private val adapter = com.werb.library.MoreAdapter()
    /**
     * dataList and identifier stay empty if the arguments lack an LLFBundle.
     */
    private var dataList: List<Public> = arrayListOf()
    private var identifier: String = ""

    var searchText = ""

    /**
     * Every call stores the new query and starts a fresh load, so the request always carries the
     * latest search text.
     */
    private val textChangeListener: (String) -> Unit = {
        searchText = it
        loadData()
    }

    private val itemClickListener = LiveItemClickListener()

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_live_list, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)


        // The safe cast yields null for missing or foreign arguments; then the fields keep their
        // defaults: empty list, not admin, type 0, empty identifier.
        val params = arguments?.getSerializable("Bundle") as? LLFBundle
        if (params != null) {
            this.dataList = params.dataList
            this.isAdmin = params.isAdmin
            this.liveType = params.type
            this.identifier = params.identifier
        }

        // In non-admin mode only the bottom padding is zeroed; the other three sides are reread
        // and kept.
        if (!isAdmin) {
            requireView().findViewById<RecyclerView>(ViewIds.recyclerView).setPadding(
                    requireView().findViewById<RecyclerView>(ViewIds.recyclerView).paddingLeft,
                    requireView().findViewById<RecyclerView>(ViewIds.recyclerView).paddingTop,
                    requireView().findViewById<RecyclerView>(ViewIds.recyclerView).paddingRight,
                    0)
        }

        // Only the non-admin holder receives itemClickListener, so admin rows never reach
        // LiveItemClickListener; both holders get the coterie identifier injected.
        if (isAdmin) {
            adapter.a(LiveListViewHolder::class.java, injectValueMap = mapOf("identifier" to identifier))
        } else {
            adapter.a(LiveViewHolder::class.java, itemClickListener, injectValueMap = mapOf("identifier" to identifier))
        }
        adapter.a(SearchViewHolder::class.java, injectValueMap = mapOf("textChange" to textChangeListener))
        adapter.a(EmptyViewHolder::class.java)
        adapter.a(requireView().findViewById<RecyclerView>(ViewIds.recyclerView))

        requireView().findViewById<RecyclerView>(ViewIds.recyclerView).layoutManager = LinearLayoutManager(requireContext())
        if (isAdmin) {
            adapter.b(EmptyPlaceholder(searchText))
        }
        // The first draw uses the list passed in the arguments; nothing is fetched until a search
        // or a refresh.
        showList(dataList)

        // loadData also turns the refresh spinner off once the callback returns.
        requireView().findViewById<SwipeRefreshLayout>(ViewIds.swipe).setOnRefreshListener { loadData() }
    }

    inner class LiveItemClickListener : com.werb.library.action.MoreClickListener() {
        override fun onItemClick(view: View, position: Int) {
            super.onItemClick(view, position)
            // Taps arriving too fast after the previous one are dropped.
            if (LogUtils.isFastClick()) return
            // A user who is not a member of this coterie is handed to handleNotMember and nothing
            // else happens.
            val me = CoterieStore.getCoterie(identifier)?.me ?: run {
                LogUtils.handleNotMember(requireActivity(), identifier)
                return
            }
            // The row's view tag carries its Public; when it is null, neither branch below does
            // anything.
            val model = view.tag as Public?
            when (view.id) {
                // An action tap opens a live already joined; otherwise it fetches sign info and
                // decides between opening, marking, paying or joining.
                R.id.action -> {
                    model?.let me@{ data ->
                        val membership = CoterieStore.getCoterie(identifier)?.me ?: return@me
                        val context = this@LiveListFragment.context as AppCompatActivity
                        if (data.isJoined()) {
                            LiveAccessHelper.liveCardRedirectTo(context, identifier, membership.id, data.getLiveId())
                        } else {
                            LiveAccessHelper.getLiveSignInfo(context, data.getLiveId()) {
                                // The sign-info callback may arrive after the fragment has
                                // detached; a null context ends it before any cast.
                                if (this@LiveListFragment.context == null) return@getLiveSignInfo
                                // Charge type 1 with status 2 or 4 opens the live without signing
                                // up; for example charge type 1 with status 3 falls through to the
                                // isSigned check.
                                if (it.getChargeType() == 1 && (data.getStatus() == 2 ||
                                                data.getStatus() == 4)) {
                                    LiveAccessHelper.liveCardRedirectTo(this@LiveListFragment.context as AppCompatActivity,
                                            identifier, membership.id, data.getLiveId())
                                    return@getLiveSignInfo
                                }

                                // Already signed on the server: the item is only marked joined and
                                // its row notified, with no join request.
                                if (it.isSigned()) {
                                    data.setJoined(true)
                                    this@LiveListFragment.adapter.notifyItemChanged(this@LiveListFragment.adapter.a().indexOf(data))
                                } else if (it.getChargeType() == 2) {
                                    // Charge type 2 needs payment: a blocked user stops here,
                                    // otherwise a PayDialog shows the price and joinLive runs only
                                    // after the pay listener fires.
                                    if (LogUtils.isPayBlocked(this@LiveListFragment.context as AppCompatActivity)) return@getLiveSignInfo
                                    PayDialog.newInstance().let dialog@ { dialog ->
                                        dialog.setTitle(appString(R.string.pay_dialog_tuo_ta_title))
                                        dialog.payInfo.price = it.getPrice()
                                        dialog.setOnPayListener { _, _ ->
                                            dialog.dismiss()
                                            // Without a logged-in user the dialog closes and no
                                            // join happens.
                                            val user = AccountStore.user ?: return@setOnPayListener
                                            LiveAccessHelper.joinLive(dialog.context as AppCompatActivity, data.getLiveId(),
                                                    membership.id, user.id, identifier, it.getChargeType()) {
                                                data.setJoined(true)
                                                this@LiveListFragment.adapter.notifyItemChanged(this@LiveListFragment.adapter.a().indexOf(data))
                                            }
                                        }
                                        dialog.show(this@LiveListFragment.childFragmentManager, "payDialog")
                                    }
                                } else {
                                    // Any other charge type joins straight away, without a dialog,
                                    // and marks the row joined on success.
                                    val user = AccountStore.user ?: return@getLiveSignInfo
                                    LiveAccessHelper.joinLive(this@LiveListFragment.context as AppCompatActivity, data.getLiveId(),
                                            membership.id, user.id, identifier, it.getChargeType()) {
                                        data.setJoined(true)
                                        this@LiveListFragment.adapter.notifyItemChanged(this@LiveListFragment.adapter.a().indexOf(data))
                                    }
                                }
                            }
                        }
                    }
                }
                // Tapping the card body opens the live whatever its joined state.
                R.id.liveListContainerView -> {
                    model?.let me@{ data ->
                        val membership = CoterieStore.getCoterie(identifier)?.me ?: return@me
                        val context = this@LiveListFragment.context as AppCompatActivity
                        LiveAccessHelper.liveCardRedirectTo(context, identifier, membership.id, data.getLiveId())
                    }
                }
            }
        }
    }

    /**
     * Non-admin mode drops entries PublicUtils marks hidden; admin mode shows them all. An empty
     * result, for example two entries that are both hidden, shows the Empty model instead.
     */
    private fun showList(list: List<Public>) {
        val filteredList = if (!isAdmin) {
            list.filter { PublicUtils.isHidden(it).not() }
        } else list

        if (filteredList.isEmpty()) {
            adapter.b(Empty(
                    imageResId = R.drawable.icon_empty_live,
                    emptyText = context?.resString(R.string.empty_live)
            ))
        } else {
            adapter.b(filteredList)
        }
    }

    /**
     * Runs the view model request with the stored identifier and current searchText; results
     * arrive through the callback.
     */
    fun loadData() {
        viewModel.loadLiveListWithCallback(identifier, this.searchText) {
            // The callback can come after onDestroyView, when requireView would throw, so it stops
            // while no view exists.
            if (view == null) return@loadLiveListWithCallback
            requireView().findViewById<SwipeRefreshLayout>(ViewIds.swipe).setRefreshing(false)
            // Admin mode calls adapter.c(1) only when the adapter holds more than one item;
            // non-admin mode calls adapter.c() every time, before showList runs.
            if (isAdmin) {
                if (adapter.itemCount > 1) {
                    adapter.c(1)
                }
            } else {
                adapter.c()
            }

            // liveType 0 takes the primary list; any other value takes the secondary list, and a
            // null secondary list becomes empty so showList shows the Empty model.
            val list = if (this.liveType == 0) it.getPrimaryList() else (it.getSecondaryList() ?: arrayListOf())
            showList(list)
        }

    }

    override fun onDestroyView() {
        super.onDestroyView()
    }
}
