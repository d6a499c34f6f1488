package com.renrorel.coterie.ui.home.coterie.feed.topic

import android.view.View
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.renrorel.coterie.ui.base.AppBaseFragment

/**
 * A paged list page of a ViewPager: loads its first page when it is first shown with its view
 * made, and the next one (onRetry, with the current pageIndex) when its list nears the end.
 */
abstract class LazyLoadFragment : AppBaseFragment() {

    @set:JvmName("setPageLoading")
    var loading = false
    var pageIndex = 1
    var hasMore = true
    private var loaded = false

    val scrollListener = object : RecyclerView.OnScrollListener() {
        override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
            this@LazyLoadFragment.onScrolled(recyclerView, dx, dy)
            val manager = recyclerView.layoutManager as? LinearLayoutManager ?: return
            if (dy > 0 && !loading && hasMore && manager.findLastVisibleItemPosition() >= manager.itemCount - 3) {
                onRetry()
            }
        }

        override fun onScrollStateChanged(recyclerView: RecyclerView, newState: Int) {
            this@LazyLoadFragment.onScrollStateChanged(newState)
        }
    }

    abstract fun loadFirstPage()

    /** Asks for the page at pageIndex again (the next one, after a page was loaded). */
    open fun onRetry() {}

    open fun onScrolled(recyclerView: RecyclerView?, dx: Int, dy: Int) {}

    open fun onScrollStateChanged(newState: Int) {}

    fun stopLoading(loading: Boolean) {
        this.loading = loading
    }

    /** false makes the page load again the next time it is shown. */
    fun updateLoaded(loaded: Boolean) {
        this.loaded = loaded
    }

    fun refresh() = loadFirstPage()

    override fun onViewCreated(view: View, savedInstanceState: android.os.Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        loaded = false
        lazyLoad()
    }

    override fun setUserVisibleHint(isVisibleToUser: Boolean) {
        super.setUserVisibleHint(isVisibleToUser)
        lazyLoad()
    }

    override fun onResume() {
        super.onResume()
        lazyLoad()
    }

    private fun lazyLoad() {
        if (!loaded && view != null && userVisibleHint && isResumed) {
            loaded = true
            loadFirstPage()
        }
    }
}
