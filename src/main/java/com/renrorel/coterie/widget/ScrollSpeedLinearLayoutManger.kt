/*
 * Linear layout manager whose smoothScrollToPosition runs a LinearSmoothScroller with its own
 * speed, snapping the target item to the start edge.
 */
package com.renrorel.coterie.widget

import android.content.Context
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.LinearSmoothScroller
import androidx.recyclerview.widget.RecyclerView

class ScrollSpeedLinearLayoutManger(private val context: Context) : LinearLayoutManager(context) {

    private var scrollSpeed: Float = 0.03f

    override fun smoothScrollToPosition(recyclerView: RecyclerView?, state: RecyclerView.State?, position: Int) {

        val smoothScroller = object : LinearSmoothScroller(recyclerView?.context) {

            override fun computeScrollVectorForPosition(targetPosition: Int): android.graphics.PointF? {
                return this@ScrollSpeedLinearLayoutManger.computeScrollVectorForPosition(targetPosition)
            }

            // LinearSmoothScroller treats this as milliseconds per pixel; the default 0.03 over
            // density 3 gives 0.01.
            override fun calculateSpeedPerPixel(displayMetrics: android.util.DisplayMetrics): Float {
                // 这里是控制智能平滑滚动的平滑速度的
                return (getScrollSpeed() / displayMetrics.density)
            }

            override fun getVerticalSnapPreference(): Int {
                return LinearSmoothScroller.SNAP_TO_START
            }
        }

        smoothScroller.targetPosition = position

        startSmoothScroll(smoothScroller)
    }

    private fun getScrollSpeed() = scrollSpeed

    /**
     * Scales with density so the division above cancels it: at density 3 scrollSpeed becomes 0.06
     * and each pixel takes 0.02 ms on any screen.
     */
    fun updateScrollSpeed() {
        this.scrollSpeed = this.context.resources.displayMetrics.density * 0.02f
    }
}
