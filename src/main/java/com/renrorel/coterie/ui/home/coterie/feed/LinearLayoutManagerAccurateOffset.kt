package com.renrorel.coterie.ui.home.coterie.feed

import android.content.Context
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

/**
 * A LinearLayoutManager whose vertical scroll offset is the real distance scrolled: the heights of
 * the items above the first visible one (as last laid out) plus how far that one has moved up,
 * instead of the estimate from the average item height.
 */
open class LinearLayoutManagerAccurateOffset @JvmOverloads constructor(
    context: Context,
    orientation: Int = RecyclerView.VERTICAL,
    reverseLayout: Boolean = false
) : LinearLayoutManager(context, orientation, reverseLayout) {

    private val heights = HashMap<Int, Int>()

    override fun onLayoutCompleted(state: RecyclerView.State?) {
        super.onLayoutCompleted(state)
        for (i in 0 until childCount) {
            val child = getChildAt(i) ?: continue
            heights[getPosition(child)] = child.height
        }
    }

    override fun computeVerticalScrollOffset(state: RecyclerView.State): Int {
        if (childCount == 0) return 0
        val first = findFirstVisibleItemPosition()
        val firstView = findViewByPosition(first) ?: return 0
        var offset = -firstView.top
        for (i in 0 until first) offset += heights[i] ?: 0
        return offset
    }
}
