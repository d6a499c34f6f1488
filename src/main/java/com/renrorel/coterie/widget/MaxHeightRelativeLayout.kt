package com.renrorel.coterie.widget

import android.content.Context
import android.util.AttributeSet
import android.widget.RelativeLayout
import com.renrorel.coterie.extension.dpToPx

/**
 * Caps its height at [maxHeight] (200dp) and tells the listener after each measure whether the
 * content reached the cap; [collapse] lifts the cap, so all the content shows.
 */
class MaxHeightRelativeLayout @JvmOverloads constructor(
    context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0
) : RelativeLayout(context, attrs, defStyleAttr) {

    interface MaxHeightListener {
        fun onMaxHeightReached(reached: Boolean)
    }

    var maxHeight = dpToPx(context, 200f)
    private var capped = true
    private var listener: MaxHeightListener? = null

    fun setOnMaxHeightListener(listener: MaxHeightListener) {
        this.listener = listener
    }

    fun collapse() {
        capped = false
        requestLayout()
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec)
        val reached = capped && measuredHeight > maxHeight
        if (reached) {
            super.onMeasure(widthMeasureSpec, MeasureSpec.makeMeasureSpec(maxHeight, MeasureSpec.AT_MOST))
        }
        listener?.onMaxHeightReached(reached)
    }
}
