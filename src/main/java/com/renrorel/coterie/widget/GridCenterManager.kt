package com.renrorel.coterie.widget

import android.content.Context
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView

/**
 * A grid of [columnCount] columns whose last row, when it is not full, sits in the middle of the
 * row instead of at its start (the sign-in icons).
 */
class GridCenterManager(context: Context, val columnCount: Int) : GridLayoutManager(context, columnCount) {

    override fun onLayoutChildren(recycler: RecyclerView.Recycler?, state: RecyclerView.State) {
        super.onLayoutChildren(recycler, state)
        val rest = itemCount % columnCount
        if (rest == 0 || childCount == 0) return
        val cellWidth = (width - paddingLeft - paddingRight) / columnCount
        val shift = (columnCount - rest) * cellWidth / 2
        for (i in 0 until childCount) {
            val child = getChildAt(i) ?: continue
            if (getPosition(child) >= itemCount - rest) child.offsetLeftAndRight(shift)
        }
    }
}
