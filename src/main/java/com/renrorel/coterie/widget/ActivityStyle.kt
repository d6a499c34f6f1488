/*
 * Resizes the activity's content view when the visible window frame shrinks by more than a quarter
 * of the root view's height, as when a soft keyboard appears. A global layout listener records the
 * content's height on the first layout pass. On later passes where the visible bottom has changed,
 * it sets the content height to the visible height or restores the recorded height. attach keeps
 * no reference; the view tree's listener holds the instance.
 */
package com.renrorel.coterie.widget

import android.app.Activity
import android.graphics.Rect
import android.view.View
import android.view.ViewTreeObserver
import android.widget.FrameLayout

class ActivityStyle (activity: Activity) {
    private val childOfContent = (activity.findViewById<View>(android.R.id.content) as FrameLayout).getChildAt(0)
    private var lastVisibleHeight = 0
    private var contentHeight = 0
    private var extraOffset = 0
    private var pendingResize = true
    private val contentParams: FrameLayout.LayoutParams

    init {
        childOfContent.viewTreeObserver.addOnGlobalLayoutListener(object : ViewTreeObserver.OnGlobalLayoutListener {

            override fun onGlobalLayout() {
                if (pendingResize) {
                    contentHeight = childOfContent.height
                    pendingResize = false
                }
                resizeContent()
            }
        })
        contentParams = childOfContent.layoutParams as FrameLayout.LayoutParams
    }

    private fun resizeContent() {
        val newVisibleHeight = visibleBottom
        if (newVisibleHeight != lastVisibleHeight) {
            val rootViewHeight = childOfContent.rootView.height
            val heightDifference = rootViewHeight - newVisibleHeight
            // Example: root 2000, visible bottom 1200 gives difference 800 > 500, so height
            // becomes 1200 + extraOffset; bottom 1950 gives 50, so the recorded height returns.
            if (heightDifference > rootViewHeight / 4) {
                contentParams.height = rootViewHeight - heightDifference + extraOffset
            } else {
                contentParams.height = contentHeight
            }
            childOfContent.requestLayout()
            lastVisibleHeight = newVisibleHeight
        }
    }

    private val visibleBottom: Int
        get() {
            val r = Rect()
            childOfContent.getWindowVisibleDisplayFrame(r)
            return r.bottom
        }

    companion object Factory {
        fun attach(activity: Activity) {
            ActivityStyle(activity)
        }
    }
}
