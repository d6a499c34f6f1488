/*
 * Hosts a LiveView that the user can drag inside this layout, kept within the padding. A touch
 * down on the LiveView is intercepted only when no clickable view inside it lies under the finger.
 * onTouchEvent then feeds the gesture to a ViewDragHelper, which moves the view and marks it as
 * dragged. onLayout places every child at its current left and top instead of applying
 * constraints, and puts liveView at defaultLeft and defaultTop until the first drag. For that
 * reason liveView and those fields must be set before layout.
 */
package com.renrorel.coterie.widget

import android.content.Context
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.customview.widget.ViewDragHelper
import com.renrorel.coterie.R
import com.renrorel.coterie.utils.LogUtils
import com.renrorel.live.LiveView

class LiveDragView : ConstraintLayout {
    constructor(context: Context) : super(context)
    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs)
    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int) : super(context, attrs, defStyleAttr)

    var liveView: LiveView? = null
    var defaultLeft = 0
    var defaultTop = 0
    /**
     * Set by the first drag and never reset here; after that, layouts keep the dragged position.
     */
    var hasBeenDraged = false
    private var canDrag: Boolean = false
    fun setCanDragge(canDrag: Boolean) {
        this.canDrag = canDrag
    }

    private val dragHelper = ViewDragHelper.create(this, 1.0f, object : ViewDragHelper.Callback() {

        // Any LiveView child can be captured, whether or not it is the one held in liveView.
        override fun tryCaptureView(child: View, pointerId: Int): Boolean {

            return child is LiveView
        }

        override fun clampViewPositionHorizontal(child: View, left: Int, dx: Int): Int {
            val minLeft = paddingLeft
            // Both limits use paddingLeft. For example, width 1080, child 300 and paddingLeft 20
            // allow left in 20..760. coerceAtMost runs last, so a child wider than the room ends
            // at maxLeft.
            val maxLeft = width - child.width - paddingLeft
            return left.coerceAtLeast(minLeft).coerceAtMost(maxLeft)
        }

        override fun clampViewPositionVertical(child: View, top: Int, dy: Int): Int {
            val minTop = paddingTop
            val maxTop = height - child.height - paddingTop
            return top.coerceAtLeast(minTop).coerceAtMost(maxTop)
        }

        override fun onViewReleased(releasedChild: View, xvel: Float, yvel: Float) {
            super.onViewReleased(releasedChild, xvel, yvel)
            invalidate()
            LogUtils.log("onViewReleased ${releasedChild.x} xvel = $xvel")
        }

        override fun onViewPositionChanged(changedView: View, left: Int, top: Int, dx: Int, dy: Int) {
            super.onViewPositionChanged(changedView, left, top, dx, dy)
            hasBeenDraged = true
            changedView.left = left
            changedView.top = top
        }
    })

    override fun onTouchEvent(ev: MotionEvent): Boolean {
        when (ev.action) {
            MotionEvent.ACTION_DOWN -> {
                // Each down decides the whole gesture: dragging is on only if the down lands
                // inside liveView's bounds, and up turns it off again. Events are consumed only
                // while dragging.
                canDrag = findViewAt(ev.x.toInt(), ev.y.toInt())?.run { this == liveView } ?: false
            }
            MotionEvent.ACTION_UP -> {
                canDrag = false
            }
        }
        return if (canDrag) {
            dragHelper.processTouchEvent(ev)
            true
        } else {
            false
        }
    }

    /* 把需要拖拽的事件交给 dragHelper 处理 */
    override fun onInterceptTouchEvent(ev: MotionEvent): Boolean {
        // findViewAt returns only liveView or null. So this intercepts a down inside liveView's
        // bounds only when isPointClear finds nothing clickable there, leaving taps on its buttons
        // to those buttons.
        return if (ev.action == MotionEvent.ACTION_DOWN && findViewAt(ev.x.toInt(), ev.y.toInt()) is LiveView) {
            liveView?.run {
                return@run isPointClear(this, ev.x.toInt(), ev.y.toInt())
            } ?: false
        } else {
            false
        }

    }

    /**
     * Returns false when any clickable view inside group covers the point. It checks direct
     * children first, then recurses into child groups. A group with no children counts as clear
     * unless it is itself clickable and contains the point. x and y are in this layout's
     * coordinates.
     */
    private fun isPointClear(group: ViewGroup, x: Int, y: Int): Boolean {

        return if (group.childCount > 0) {

            for (index in 0 until group.childCount) {
                if (group.getChildAt(index).id == R.id.switchCameraSmall && group.getChildAt(index).isClickable && isPointInView(
                        group.getChildAt(
                            index
                        ), x, y
                    )
                ) {
                    return false
                }

                if (group.getChildAt(index).isClickable && isPointInView(
                        group.getChildAt(
                            index
                        ), x, y
                    )
                ) {
                    return false
                }
            }

            for (clearIndex in 0 until group.childCount) {
                if (group.getChildAt(clearIndex) is ViewGroup && !isPointClear(
                        group.getChildAt(
                            clearIndex
                        ) as ViewGroup, x, y
                    )
                ) {
                    return false
                }
            }

            true

        } else {

            !(group.isClickable && isPointInView(group, x, y))

        }
    }

    private fun findViewAt(x: Int, y: Int): View? {
        return liveView?.run {
            val checkerView = this
            if (x < checkerView.left || x >= checkerView.right) return@run null
            if (y < checkerView.top || y >= checkerView.bottom) return@run null
            checkerView
        }
    }

    override fun onLayout(changed: Boolean, l: Int, t: Int, r: Int, b: Int) {
        // Every child keeps its measured size; only its position is chosen here.
        for (index in 0 until this.childCount) {
            val childView = this.getChildAt(index)
            LogUtils.log("onLayout childView != liveView : ${childView != liveView} hasBeenDraged : $hasBeenDraged defaultLeft : $defaultLeft defaultTop : $defaultTop")
            val defChildLeft = if (childView == liveView && !hasBeenDraged) {
                defaultLeft
            } else {
                childView.left
            }
            val defChildTop = if (childView == liveView && !hasBeenDraged) {
                defaultTop
            } else {
                childView.top
            }

            childView.layout(
                defChildLeft,
                defChildTop,
                defChildLeft + childView.measuredWidth,
                defChildTop + childView.measuredHeight
            )
        }
    }

    private fun isPointInView(view: View?, x: Int, y: Int): Boolean {
        val point = IntArray(2)
        view?.getLocationInWindow(point)
        println("getLocationInWindow:" + point[0].toString() + "," + point[1].toString())
        val origin = IntArray(2)
        getLocationInWindow(origin)
        // Converts the point to window coordinates by adding this layout's window offset. With
        // this layout at (0, 200) in the window, a touch at (50, 30) is tested as (50, 230)
        // against the view's window rect, with the right and bottom edges excluded.
        val wx = x + origin[0]
        val wy = y + origin[1]
        return if (view != null) {
            wx >= point[0] && wx < point[0] + view.width && wy >= point[1] && wy < point[1] + view.height
        } else {
            false
        }
    }
}
