/*
 * Supplies the vertical scroll offset and range for a RecyclerView by caching each laid-out item's
 * measured height, keyed by adapter position, after every layout pass. The offset adds up the
 * cached heights of the items above the first visible one, plus how far that item is scrolled past
 * the top. The range is the sum of all cached heights, so it only covers items that have been laid
 * out at least once.
 */
package com.renrorel.coterie.widget

import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.renrorel.coterie.utils.LogUtils

open class OffsetLinearLayoutManager protected constructor() : LinearLayoutManager(null) {

    // Measured item heights cached by adapter position
    private val itemHeights = hashMapOf<Int, Int>()

    private var recyclerView: RecyclerView? = null

    fun setRecyclerView(recyclerView: RecyclerView) {
        this.recyclerView = recyclerView
    }

    override fun onLayoutCompleted(state: RecyclerView.State?) {
        super.onLayoutCompleted(state)
        val start = findFirstVisibleItemPosition()
        val end = findLastVisibleItemPosition()

        if (start <= end) {
            (start..end).forEach { i ->

                if (!itemHeights.containsKey(i) || itemHeights[i] == 0) {
                    // A height that is already cached and nonzero is kept; a position with no view
                    // records 0, and a later layout can replace it.
                    itemHeights[i] = findViewByPosition(i)?.measuredHeight ?: 0
                }
            }
        }
    }

    override fun computeVerticalScrollOffset(state: RecyclerView.State): Int {
        val firstVisibleItem = findFirstVisibleItemPosition()

        // This is the negated y of the first visible view, so y = -40f means 40 px have already
        // been scrolled past.
        val offset = (0 - (findViewByPosition(firstVisibleItem)?.y ?: 0f)).toInt()


        var hieghtOffset = 0
        for (i in 0 until firstVisibleItem) {
            hieghtOffset += itemHeights[i] ?: 0
        }
        return offset + hieghtOffset
    }

    override fun computeVerticalScrollRange(state: RecyclerView.State): Int {
        val range = itemHeights.values.toList().sum()

        LogUtils.log("range1 $range")
        return range
    }

}
