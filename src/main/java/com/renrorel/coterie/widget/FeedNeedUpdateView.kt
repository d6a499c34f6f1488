/*
 * Frame layout that inflates layout_feed_need_update into itself from every constructor, so code
 * and XML get the same children, and it adds no behavior of its own.
 */
package com.renrorel.coterie.widget

import android.content.Context
import android.util.AttributeSet
import android.widget.FrameLayout
import com.renrorel.coterie.R

class FeedNeedUpdateView: FrameLayout {
    constructor(context: Context): super(context) {
        inflate(getContext(), R.layout.layout_feed_need_update, this)
    }

    constructor(context: Context, attrs: AttributeSet?): super(context, attrs) {
        inflate(getContext(), R.layout.layout_feed_need_update, this)
    }

    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int): super(context, attrs, defStyleAttr) {
        inflate(getContext(), R.layout.layout_feed_need_update, this)
    }
}
