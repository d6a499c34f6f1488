package com.renrorel.coterie.widget

import android.view.MotionEvent
import androidx.recyclerview.widget.RecyclerView

/** Keeps touches from a list while it is still settling a scroll, so a fling's stop is not a tap. */
class RecyclerTouchBlocker : RecyclerView.SimpleOnItemTouchListener() {

    override fun onInterceptTouchEvent(rv: RecyclerView, e: MotionEvent): Boolean =
        rv.scrollState == RecyclerView.SCROLL_STATE_SETTLING
}
