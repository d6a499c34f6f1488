package com.renrorel.coterie.widget

import android.content.Context
import android.util.AttributeSet
import kotlinx.android.synthetic.main.widget_view_des.view.*

/**
 * The tab and sort bar that floats over the feed once the space header has scrolled away; it
 * follows the same pager as the DESView in the header. A tap on the bar's blank part runs the
 * blank-click listener (back to the top).
 */
class FloatDESView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : DESView(context, attrs, defStyleAttr) {

    /** A screen that hosts the floating bar. */
    interface PosListener : SortChangeListener

    fun setOnTabBlankClickListener(listener: () -> Unit) {
        tabLayout.setOnClickListener { listener() }
        setOnClickListener { listener() }
    }
}
