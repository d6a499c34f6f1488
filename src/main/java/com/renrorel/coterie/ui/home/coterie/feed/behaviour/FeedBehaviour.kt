package com.renrorel.coterie.ui.home.coterie.feed.behaviour

import android.view.View
import androidx.viewpager.widget.ViewPager
import com.google.android.material.appbar.AppBarLayout

/**
 * Keeps a space's header and its floating sort bar in step with the feed pages. The floating bar
 * shows while the header is collapsed. The pages that collapsed the header are kept in
 * collapsedPages (shared with the screen): coming back to one keeps the header collapsed, going
 * to another expands it.
 */
class FeedBehaviour(
    private val collapsedPages: MutableSet<Int>,
    private val appBar: AppBarLayout,
    private val floatView: View
) : ViewPager.SimpleOnPageChangeListener(), AppBarLayout.OnOffsetChangedListener {

    private var page = 0

    init {
        appBar.addOnOffsetChangedListener(this)
    }

    override fun onPageSelected(position: Int) {
        page = position
        appBar.setExpanded(position !in collapsedPages, true)
    }

    override fun onOffsetChanged(appBarLayout: AppBarLayout, verticalOffset: Int) {
        val range = appBarLayout.totalScrollRange
        val collapsed = range > 0 && -verticalOffset >= range
        if (collapsed) collapsedPages.add(page) else if (verticalOffset == 0) collapsedPages.remove(page)
        floatView.visibility = if (collapsed) View.VISIBLE else View.GONE
    }

    /** Expands the header again and hides the floating bar. */
    fun reset() {
        appBar.setExpanded(true, true)
        floatView.visibility = View.GONE
    }
}
