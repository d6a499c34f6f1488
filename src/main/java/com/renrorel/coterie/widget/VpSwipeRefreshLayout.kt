/*
 * For each intercepted touch, decides whether a horizontal drag belongs to the child and otherwise
 * defers to SwipeRefreshLayout's own interception.
 */
package com.renrorel.coterie.widget

import android.content.Context
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.ViewConfiguration
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import kotlin.math.abs

/** A pull-to-refresh that leaves sideways drags to the pager inside it. */
class VpSwipeRefreshLayout @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) :
    SwipeRefreshLayout(context, attrs) {

    private val touchSlop = ViewConfiguration.get(context).scaledTouchSlop
    private var startX = 0f
    private var startY = 0f
    /**
     * Set once a gesture is judged sideways. It stays set until the next down, up or cancel, so
     * that gesture is never taken back.
     */
    private var draggingPager = false

    override fun onInterceptTouchEvent(ev: MotionEvent): Boolean {
        when (ev.action) {
            MotionEvent.ACTION_DOWN -> {
                startX = ev.x
                startY = ev.y
                draggingPager = false
            }
            MotionEvent.ACTION_MOVE -> {
                if (draggingPager) return false
                val dx = abs(ev.x - startX)
                // A drag counts as sideways only past the slop and when it is more horizontal than
                // vertical. With a slop of 16, moving 20 right and 10 down goes to the child,
                // while 20 right and 25 down does not.
                if (dx > touchSlop && dx > abs(ev.y - startY)) {
                    draggingPager = true
                    return false
                }
            }
            MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> draggingPager = false
        }
        return super.onInterceptTouchEvent(ev)
    }
}
