package com.renrorel.coterie.widget

import com.renrorel.coterie.extension.screenHeight
import android.content.Context
import android.util.AttributeSet
import androidx.recyclerview.widget.RecyclerView

/**
 * A list in a bottom dialog: it grows with its rows up to 60% of the screen height and scrolls
 * beyond that.
 */
class MaxHeightRecyclerViewInDialog : RecyclerView {
    constructor(context: Context) : super(context)
    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs)
    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int) : super(context, attrs, defStyleAttr)

    override fun onMeasure(widthSpec: Int, heightSpec: Int) {
        val maxHeight = (screenHeight(context) * 0.6).toInt()
        super.onMeasure(widthSpec, MeasureSpec.makeMeasureSpec(maxHeight, MeasureSpec.AT_MOST))
    }
}
