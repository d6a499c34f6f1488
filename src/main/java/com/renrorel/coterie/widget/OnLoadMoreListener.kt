package com.renrorel.coterie.widget

import android.view.View
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

/**
 * Scroll listener of a paged list: when a scroll ends on the last item, asks for the next page
 * (onLoadPage / onLoadMore with the page number, starting at 2).
 */
abstract class OnLoadMoreListener : RecyclerView.OnScrollListener() {

    private var currentPage = 1

    // item count when the last page was asked for, and the item count seen last
    private var requestedItemCount = -1
    private var lastItemCount = 0

    private fun trackItemCount(view: RecyclerView): Int {
        val count = view.layoutManager?.itemCount ?: return lastItemCount
        if (count < lastItemCount) {
            currentPage = 1
            requestedItemCount = -1
        }
        lastItemCount = count
        return count
    }

    open fun onScrolled2(view: RecyclerView, dx: Int, dy: Int) {}
    open fun isLoadMoreEnabled(): Boolean = true
    open fun isRefreshEnabled(): Boolean = false
    open fun isHasMore(): Boolean = true
    open fun onLoadPage(currentPage: Int) {}
    open fun onLoadMore(page: Int) {}
    open fun onFooterClick(view: View) {}

    override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
        trackItemCount(recyclerView)
        onScrolled2(recyclerView, dx, dy)
    }

    override fun onScrollStateChanged(recyclerView: RecyclerView, newState: Int) {
        if (newState != RecyclerView.SCROLL_STATE_IDLE || !isLoadMoreEnabled() || !isHasMore()) return
        val manager = recyclerView.layoutManager as? LinearLayoutManager ?: return
        val itemCount = trackItemCount(recyclerView)
        if (manager.findLastVisibleItemPosition() >= itemCount - 1) {
            // a page that brought no items yet (still loading, or failed) is asked for again
            if (itemCount != requestedItemCount) {
                requestedItemCount = itemCount
                currentPage++
            }
            onLoadPage(currentPage)
            onLoadMore(currentPage)
        }
    }
}
