/*
 * A LinearLayout whose measured height is capped at 60% of the screen height reported by
 * screenHeight.
 */
package com.renrorel.coterie.widget

import com.renrorel.coterie.extension.screenHeight
import android.content.Context
import android.util.AttributeSet
import android.widget.LinearLayout
import com.renrorel.coterie.utils.LogUtils

class MaxHeightLinearLayout : LinearLayout {
    constructor(context: Context) : super(context)
    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs)
    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int) : super(context, attrs, defStyleAttr)

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec)
        // Children are measured against the original spec first; only this layout's own height is
        // cut afterwards. Example: a 2000 px screen gives a cap of 1200, so a measured 1500
        // becomes 1200 while 900 stays.
        if (measuredHeight > (screenHeight(context) * 0.6)) {
            setMeasuredDimension(
                measuredWidth,
                (screenHeight(context) * 0.6).toInt()
            )
        }
    }
}
