/*
 * Shows the user's bills in a paged list with pull-to-refresh, with data from WalletViewModel.
 * onCreate sets up the toolbar, list and scroll listener, then requests the first page. Pulling to
 * refresh resets pageIndex to 1 and requests again, and a footer click requests the next page. On
 * success, requestBillList replaces the list on page 1 or appends to it otherwise, shows or
 * removes an Empty placeholder, moves pageIndex forward and takes hasMore from the response. Both
 * the success and failure callbacks clear the refreshing and loading flags.
 */
package com.renrorel.coterie.ui.me

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import androidx.lifecycle.ViewModelProvider
import com.renrorel.coterie.R
import com.renrorel.coterie.extension.stringOf as resString
import com.renrorel.coterie.model.Empty
import com.renrorel.coterie.network.viewmodel.WalletViewModel
import com.renrorel.coterie.ui.base.AppBaseActivity
import com.renrorel.coterie.widget.card.BillHolder
import com.renrorel.coterie.widget.diff.BillDiffCallback
import kotlinx.android.synthetic.main.activity_my_bill.*

class MyBillActivity : AppBaseActivity() {
    private lateinit var adapter: com.werb.library.MoreAdapter

    // Built on first use, so the ViewModelProvider lookup runs only once the activity exists and
    // the same instance is reused afterwards.
    private val walletViewModel: WalletViewModel by lazy {
        ViewModelProvider(this).get(WalletViewModel::class.java)
    }

    companion object {
        /**
         * The slide transition is applied right after startActivity so the new screen enters from
         * the right; a null activity skips both the start and the transition.
         */
        fun launch(activity: Activity?) {
            val intent = Intent(activity, MyBillActivity::class.java)
            activity?.startActivity(intent)
            activity?.overridePendingTransition(R.anim.activity_anim_right_to_current, R.anim.activity_anim_current_to_left_half)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_my_bill)

        midTitle.setText(R.string.bill)

        toolbar.setNavigationIcon(R.drawable.svg_back_dark)
        toolbar.setNavigationOnClickListener { finish() }

        adapter = com.werb.library.MoreAdapter()
        adapter.e()
        adapter.a(BillHolder::class.java)

        recyclerView.adapter = adapter
        recyclerView.addOnScrollListener(loadMoreListener)
        hasMore = true
        requestBillList()

        refresh.setColorScheme(R.color.colorAccent)
        refresh.setOnRefreshListener {
            pageIndex = 1
            hasMore = true
            requestBillList()
        }
    }

    private fun requestBillList() {
        walletViewModel.loadBillList(pageIndex, {
            if (pageIndex == 1) {
                adapter.a(0, it.bills, BillDiffCallback::class.java)
            } else {
                adapter.b(it.bills)
            }
            // When the list is still empty after this page, an Empty item with the bill icon and
            // empty-bill text becomes the only row.
            if (adapter.a().size == 0) {
                adapter.b(Empty(R.drawable.icon_empty_bill, resString(R.string.empty_bill)))
            } else {
                // drop the empty placeholder once real items are present
                val empty = adapter.a().filterIsInstance<Empty>().firstOrNull()
                // Requiring size > 1 keeps the placeholder when it is the only row; for example, a
                // list of [Empty, bill] has size 2, so Empty is found at index 0, removed, and its
                // removal is animated.
                if (empty != null && adapter.a().size > 1) {
                    val index = adapter.a().indexOf(empty)
                    adapter.a().removeAt(index)
                    adapter.notifyItemRemoved(index)
                }
            }
            // pageIndex only advances on success, so a failed request leaves the same page to be
            // asked for next time.
            pageIndex++
            hasMore = it.meta.more
            refresh.isRefreshing = false
            isLoading = false
        }, {
            refresh.isRefreshing = false
            isLoading = false
        })
    }

    // The reverse slide plays on every finish, including the toolbar back button.
    override fun finish() {
        super.finish()
        overridePendingTransition(R.anim.activity_anim_left_half_to_current, R.anim.activity_anim_current_to_right)
    }

    override fun onFooterClick() {
        isLoading = true
        requestBillList()
    }
}
