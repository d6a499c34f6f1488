/*
 * Builds a RecyclerView in code and fills it from two LiveData of GradesViewModel. getMe brings
 * the asking member, put at position 0 at most once. getMembers brings each page's members and
 * updates page and loadMoreEnabled. The first request starts in onViewCreated, and onLoadMore
 * repeats it with the page kept from the last result.
 */
package com.renrorel.coterie.ui.home.coterie.grades

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProviders
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.renrorel.coterie.R
import com.renrorel.coterie.extension.stringOf
import com.renrorel.coterie.ui.base.AppBaseFragment
import com.renrorel.coterie.widget.card.UserCardViewHolder

/**
 * One tab of a space's experience ranking, weekly or in total (the tab title in "name"): the member
 * asking on top, then the members in their order with their experience, a page at a time.
 */
class ExpRankFragment : AppBaseFragment() {

    private val identifier by lazy { arguments?.getString("identifier") ?: "" }
    /**
     * A title equal to the week-rank string gives "week"; any other title, or none, gives "total".
     */
    private val filter by lazy { if (arguments?.getString("name") == stringOf(R.string.punch_week_rank)) "week" else "total" }
    private val adapter = com.werb.library.MoreAdapter()
    private val viewModel by lazy {
        ViewModelProviders.of(this, GradesViewModel.GradesViewModelFactory()).get(GradesViewModel::class.java)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View =
        RecyclerView(inflater.context).apply { layoutManager = LinearLayoutManager(inflater.context) }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        val list = view as RecyclerView
        adapter.e()
        adapter.a(com.werb.library.link.RegisterItem(R.layout.layout_user, UserCardViewHolder::class.java, null, mapOf("identifier" to identifier)))
        adapter.a(list)
        list.addOnScrollListener(loadMoreListener)
        viewModel.getMe().observe(viewLifecycleOwner, Observer { me ->
            if (me == null || adapter.a().contains(me)) return@Observer
            me.showExpRank = true
            adapter.a(0, me)
        })
        viewModel.getMembers().observe(viewLifecycleOwner, Observer { result ->
            page = result.page
            loadMoreEnabled = result.more
            result.list.forEach { it.showExpRank = true }
            adapter.b(result.list)
        })
        // The first request goes out with page as it stands before any result has arrived.
        viewModel.loadMembers(identifier, page, filter)
    }

    override fun onLoadMore(page: Int) {
        // The page argument is not used; this.page, set from the last result, is sent instead.
        viewModel.loadMembers(identifier, this.page, filter)
    }
}
