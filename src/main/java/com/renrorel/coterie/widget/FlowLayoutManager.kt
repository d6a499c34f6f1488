/*
 * Lays items out in rows and handles vertical scrolling. onLayoutChildren scraps and re-adds every
 * adapter item on each pass and places each one shifted up by scrollOffset. It also records the
 * content height and a height cap worked out from maxLines. Under auto-measure,
 * setMeasuredDimension applies that cap. scrollVerticallyBy moves the children and adds to
 * scrollOffset, so the next layout keeps the scroll position.
 */
package com.renrorel.coterie.widget

import android.graphics.Rect
import androidx.recyclerview.widget.RecyclerView
import kotlin.math.max
import kotlin.math.min

/**
 * Lays items out in rows, left to right, wrapping to a new row when one is full. At most
 * [setMaxLines] rows show (a fraction shows part of the next row); the rest scroll into view.
 */
class FlowLayoutManager : RecyclerView.LayoutManager() {

    private var horizontalSpacing = 0
    private var verticalSpacing = 0
    /**
     * Float.MAX_VALUE means no row limit.
     */
    private var maxLines = Float.MAX_VALUE
    private var contentHeight = 0
    /**
     * 0 means no cap.
     */
    private var capHeight = 0
    private var scrollOffset = 0

    fun setMaxLines(lines: Float) {
        maxLines = lines
        requestLayout()
    }

    fun setHorizontalSpacing(spacing: Int) {
        horizontalSpacing = spacing
        requestLayout()
    }

    fun setVerticalSpacing(spacing: Int) {
        verticalSpacing = spacing
        requestLayout()
    }

    override fun generateDefaultLayoutParams() = RecyclerView.LayoutParams(
        RecyclerView.LayoutParams.WRAP_CONTENT, RecyclerView.LayoutParams.WRAP_CONTENT
    )

    override fun isAutoMeasureEnabled() = true

    override fun onLayoutChildren(recycler: RecyclerView.Recycler, state: RecyclerView.State) {
        // All items are laid out every pass; off-screen views are not recycled.
        detachAndScrapAttachedViews(recycler)
        val right = width - paddingRight
        var x = paddingLeft
        var y = paddingTop
        var rowHeight = 0
        var rows = 1
        var firstRowHeight = 0
        for (i in 0 until state.itemCount) {
            val view = recycler.getViewForPosition(i)
            addView(view)
            measureChildWithMargins(view, 0, 0)
            val w = getDecoratedMeasuredWidth(view)
            val h = getDecoratedMeasuredHeight(view)
            // A row wraps only if it already holds an item, so an item wider than the row gets a
            // row of its own.
            if (x > paddingLeft && x + w > right) {
                x = paddingLeft
                y += rowHeight + verticalSpacing
                rowHeight = 0
                rows++
            }
            layoutDecorated(view, x, y - scrollOffset, x + w, y + h - scrollOffset)
            x += w + horizontalSpacing
            rowHeight = max(rowHeight, h)
            // Only the first row's height is kept, and the cap uses it for every row.
            if (rows == 1) firstRowHeight = rowHeight
        }
        contentHeight = y + rowHeight + paddingBottom
        // Clamps the scroll offset when the content gets shorter, so it can't point past the end.
        scrollOffset = scrollOffset.coerceIn(0, max(0, contentHeight - height))
        // With maxLines 2.5, a first row 40px high and spacing 8, the cap is 2.5 × 48 = 120. The
        // cap applies only when there are more rows than maxLines.
        capHeight = if (maxLines < rows) (maxLines * (firstRowHeight + verticalSpacing)).toInt() else 0
    }

    override fun setMeasuredDimension(childrenBounds: Rect, wSpec: Int, hSpec: Int) {
        val bounds = Rect(childrenBounds)
        // Keeps the top and trims the bottom to the cap.
        if (capHeight > 0 && bounds.height() > capHeight) bounds.bottom = bounds.top + capHeight
        super.setMeasuredDimension(bounds, wSpec, hSpec)
    }

    override fun canScrollVertically() = true

    override fun scrollVerticallyBy(dy: Int, recycler: RecyclerView.Recycler, state: RecyclerView.State): Int {
        val all = (0 until childCount).mapNotNull { getChildAt(it) }
        val bottom = all.maxOfOrNull { getDecoratedBottom(it) + paddingBottom } ?: return 0
        val top = all.minOfOrNull { getDecoratedTop(it) - paddingTop } ?: return 0
        // Scrolling down stops where the last bottom plus padding meets the view height: bottom
        // 300 and height 120 allow at most 180. Scrolling up stops at the first top.
        val moved = if (dy > 0) min(dy, max(0, bottom - height)) else max(dy, min(0, top))
        offsetChildrenVertical(-moved)
        // Keeps scrollOffset in step with the moved children for the next layout.
        scrollOffset += moved
        return moved
    }
}
