/*
 * Draws one dot per page of the attached RecyclerView and fills the dot of the page nearest the
 * current horizontal scroll offset. setRecyclerView hooks up a scroll listener that only redraws,
 * so the page count and the current page are worked out again on every draw.
 */
package com.renrorel.coterie.widget.childspace.snap

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.util.AttributeSet
import android.view.View
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.renrorel.coterie.R
import com.renrorel.coterie.extension.colorOf
import com.renrorel.coterie.extension.dpToPxFloat
import kotlin.math.ceil

/**
 * The dots under the child-space grid: one a page of [setPageColumn] columns, the page in view
 * filled with the fill colour. It follows the grid's scrolling.
 */
class ChildSpacePageIndicator @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : View(context, attrs, defStyleAttr) {

    private var recyclerView: RecyclerView? = null
    private var pageColumn = 1
    private val radius = dpToPxFloat(context, 3f)
    private val fill = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = context.colorOf(R.color.colorAccent) }
    private val empty = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = context.colorOf(R.color.colorLineBg) }
    private val scrollListener = object : RecyclerView.OnScrollListener() {
        override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) = invalidate()
    }

    fun setRecyclerView(recyclerView: RecyclerView) {
        // Detaches from the previous list so that only one list drives redraws.
        this.recyclerView?.removeOnScrollListener(scrollListener)
        this.recyclerView = recyclerView
        recyclerView.addOnScrollListener(scrollListener)
        invalidate()
    }

    fun setPageColumn(columns: Int) {
        pageColumn = columns.coerceAtLeast(1)
        invalidate()
    }

    fun setFillColor(color: Int) {
        fill.color = color
        invalidate()
    }

    /**
     * Treats the grid's span count as rows. For example, 10 items with 2 spans and 4 columns give
     * ceil(10 / 8) = 2 pages; with no adapter the count is 0.
     */
    private fun pages(rv: RecyclerView): Int {
        val rows = (rv.layoutManager as? GridLayoutManager)?.spanCount ?: 1
        val count = rv.adapter?.itemCount ?: 0
        return ceil(count / (rows * pageColumn).toFloat()).toInt()
    }

    override fun onDraw(canvas: Canvas) {
        val rv = recyclerView ?: return
        val pages = pages(rv)
        if (pages < 2) return
        // Assumes a page is as wide as the list: an offset of 400 over a width of 360 rounds to
        // page 1.
        val current = if (rv.width > 0) Math.round(rv.computeHorizontalScrollOffset().toFloat() / rv.width) else 0
        val step = radius * 4
        // Centres the row of dots, which sit 4 radii apart. With a radius of 3 px, 3 pages in a
        // 200 px view start at 88.
        var x = (width - step * (pages - 1)) / 2f
        for (page in 0 until pages) {
            canvas.drawCircle(x, height / 2f, radius, if (page == current) fill else empty)
            x += step
        }
    }
}
