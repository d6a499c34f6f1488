/*
 * Draws a divider drawable between the rows of a vertical list. getItemOffsets reserves the
 * drawable's intrinsic height below each item except the last adapter position. onDraw paints the
 * drawable into that gap, across the list's width inside its horizontal padding. Both methods skip
 * the same positions, so a gap and its line always go together.
 */
package com.renrorel.coterie.widget

import android.content.Context
import android.graphics.Canvas
import android.graphics.Rect
import android.view.View
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView

/** A line drawn with [drawableRes] under each item of a vertical list but the last. */
class DrawableItemDecoration(context: Context, drawableRes: Int) : RecyclerView.ItemDecoration() {

    /**
     * getDrawable can return null. In that case no offset is reserved and nothing is drawn.
     */
    private val divider = ContextCompat.getDrawable(context, drawableRes)

    override fun getItemOffsets(outRect: Rect, view: View, parent: RecyclerView, state: RecyclerView.State) {
        val position = parent.getChildAdapterPosition(view)
        // With itemCount 5, positions 0 to 3 get a gap. NO_POSITION, such as a view being removed,
        // gets none.
        if (position != RecyclerView.NO_POSITION && position < state.itemCount - 1) {
            outRect.bottom = divider?.intrinsicHeight ?: 0
        }
    }

    override fun onDraw(c: Canvas, parent: RecyclerView, state: RecyclerView.State) {
        val line = divider ?: return
        for (i in 0 until parent.childCount) {
            val child = parent.getChildAt(i)
            val position = parent.getChildAdapterPosition(child)
            if (position == RecyclerView.NO_POSITION || position >= state.itemCount - 1) continue
            // The line starts below the child's bottom margin, so it sits in the reserved offset.
            val top = child.bottom + (child.layoutParams as RecyclerView.LayoutParams).bottomMargin
            line.setBounds(parent.paddingLeft, top, parent.width - parent.paddingRight, top + line.intrinsicHeight)
            line.draw(c)
        }
    }
}
