package com.renrorel.coterie.widget

import android.content.Context
import android.util.AttributeSet
import android.view.View
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.werb.library.MoreAdapter
import com.werb.library.action.MoreClickListener

/**
 * A vertical list of setting rows on one MoreAdapter. A tap on a row hands its position to the
 * item click block, which runs on the adapter and rebuilds the rows to show the one choice.
 */
class SingleChoiceRecyclerView : RecyclerView {

    private val moreAdapter = MoreAdapter()
    private var itemClick: MoreAdapter.(Int) -> Unit = {}

    private val clickListener = object : MoreClickListener() {
        override fun onItemClick(view: View, position: Int) {
            if (position != NO_POSITION) moreAdapter.itemClick(position)
        }
    }

    constructor(context: Context) : super(context)

    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs)

    constructor(context: Context, attrs: AttributeSet?, defStyle: Int) : super(context, attrs, defStyle)

    init {
        layoutManager = LinearLayoutManager(context)
    }

    /** Registers the row types; the block gets the listener the rows report their taps to. */
    fun initAdapter(block: MoreAdapter.(MoreClickListener) -> Unit) {
        moreAdapter.block(clickListener)
    }

    fun updateItems(block: MoreAdapter.() -> Unit) {
        moreAdapter.block()
    }

    fun setItemClickListener(block: MoreAdapter.(Int) -> Unit) {
        itemClick = block
    }
}
