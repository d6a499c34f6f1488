/*
 * Passes every touch down to the month grid and only watches it on the way, so taps still reach
 * the day cells while a horizontal fling moves the grid's first child, when that child is a
 * MonthView, to the next or previous month.
 */
package com.renrorel.coterie.ui.home.coterie.punch.widget

import android.content.Context
import android.view.GestureDetector
import android.view.MotionEvent
import android.widget.FrameLayout
import kotlin.math.abs

/**
 * Holds the month grid and turns a horizontal swipe over it into the next or previous month.
 */
class MonthParentView(context: Context) : FrameLayout(context) {

    /**
     * A fling counts only when it is more horizontal than vertical and covers at least a fifth of
     * the width; on a 1000 px wide view that is 200 px. A leftward swipe (dx below zero) asks for
     * the next month.
     */
    private val detector = GestureDetector(context, object : GestureDetector.SimpleOnGestureListener() {
        override fun onFling(e1: MotionEvent?, e2: MotionEvent?, velocityX: Float, velocityY: Float): Boolean {
            if (e1 == null || e2 == null) return false
            val dx = e2.x - e1.x
            if (abs(dx) < abs(e2.y - e1.y) || abs(dx) < width / 5) return false
            (getChildAt(0) as? MonthView)?.moveMonth(dx < 0)
            return true
        }
    })

    /**
     * Returning false never claims the gesture, so children keep receiving it.
     */
    override fun onInterceptTouchEvent(ev: MotionEvent): Boolean {
        detector.onTouchEvent(ev)
        return false
    }
}
