/*
 * Snaps a horizontally scrolling RecyclerView to whole pages, where a page is the view's own width
 * and holds lines times columns items. The page index is the scroll offset divided by that width.
 * findSnapView rounds that index for a let-go, and findTargetSnapPosition floors it for a fling.
 * Both turn the page into the adapter position of its first item, which
 * calculateDistanceToFinalSnap then brings to the left padding edge.
 */
package com.renrorel.coterie.widget.childspace.snap

import android.view.View
import androidx.recyclerview.widget.RecyclerView
import androidx.recyclerview.widget.SnapHelper

/**
 * Pages a horizontal grid of child spaces a screen at a time: a page is [setColumnNums] columns of
 * [setLineNums] rows, and a fling or a let-go settles on the first tile of a page.
 */
class ChildSpaceSnapHelper : SnapHelper() {

    private var lines = 1
    private var columns = 1
    private var recyclerView: RecyclerView? = null

    fun setLineNums(lines: Int) = apply { this.lines = lines.coerceAtLeast(1) }

    fun setColumnNums(columns: Int) = apply { this.columns = columns.coerceAtLeast(1) }

    override fun attachToRecyclerView(recyclerView: RecyclerView?) {
        if (this.recyclerView === recyclerView) return
        this.recyclerView = recyclerView
        super.attachToRecyclerView(recyclerView)
    }

    private val pageSize get() = lines * columns

    private fun pageWidth(): Int = recyclerView?.width ?: 0

    private fun currentPage(): Float {
        val rv = recyclerView ?: return 0f
        val width = pageWidth().takeIf { it > 0 } ?: return 0f
        return rv.computeHorizontalScrollOffset().toFloat() / width
    }

    override fun calculateDistanceToFinalSnap(layoutManager: RecyclerView.LayoutManager, targetView: View): IntArray =
        intArrayOf(layoutManager.getDecoratedLeft(targetView) - layoutManager.paddingLeft, 0)

    override fun findSnapView(layoutManager: RecyclerView.LayoutManager): View? {
        if (layoutManager.itemCount == 0) return null
        // With a width of 1000 and an offset of 1600 the page is 1.6, rounded to 2; with 2 lines
        // and 4 columns that gives position 16, capped at the last item.
        val position = (Math.round(currentPage()) * pageSize).coerceAtMost(layoutManager.itemCount - 1)
        return layoutManager.findViewByPosition(position)
    }

    override fun findTargetSnapPosition(layoutManager: RecyclerView.LayoutManager, velocityX: Int, velocityY: Int): Int {
        if (layoutManager.itemCount == 0) return RecyclerView.NO_POSITION
        // A positive velocityX adds one page to the floored index, so from 1.6 a fling right
        // targets page 2 and any other fling targets page 1.
        val page = currentPage().toInt() + if (velocityX > 0) 1 else 0
        return (page * pageSize).coerceIn(0, layoutManager.itemCount - 1)
    }
}
