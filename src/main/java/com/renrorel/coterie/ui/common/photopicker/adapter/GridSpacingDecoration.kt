/*
 * Splits a fixed gap across each row so that every cell gets the same total inset and every gap,
 * edges included, equals spacing.
 */
package com.renrorel.coterie.ui.common.photopicker.adapter

import android.graphics.Rect
import android.view.View
import androidx.recyclerview.widget.RecyclerView

/** Equal gaps (px) around the cells of a grid of spanCount columns. */
class GridSpacingDecoration(private val spacing: Int, private val spanCount: Int) : RecyclerView.ItemDecoration() {
    override fun getItemOffsets(outRect: Rect, view: View, parent: RecyclerView, state: RecyclerView.State) {
        val position = parent.getChildAdapterPosition(view)
        if (position < 0) return
        val column = position % spanCount
        // Example with spacing 6 and 3 columns: the lefts are 6, 4, 2 and the rights 2, 4, 6, so
        // neighbouring insets add to 6.
        outRect.left = spacing - column * spacing / spanCount
        outRect.right = (column + 1) * spacing / spanCount
        if (position < spanCount) outRect.top = spacing
        outRect.bottom = spacing
    }
}
