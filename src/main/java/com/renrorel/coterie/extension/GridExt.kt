/*
 * Turns the RecyclerView into a grid of spanCount columns and fills it through a new MoreAdapter,
 * whose one registered layout shows each RecycleGridItem with RecycleGridItemHolder and passes
 * clicks to the listener.
 */
package com.renrorel.coterie.extension

import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.renrorel.coterie.R
import com.renrorel.coterie.model.RecycleGridItem
import com.renrorel.coterie.widget.card.RecycleGridItemHolder
import com.werb.library.MoreAdapter
import com.werb.library.action.MoreClickListener
import com.werb.library.link.RegisterItem

/** Shows [items] as an icon grid of [spanCount] columns; taps on a cell go to [listener]. */
fun RecyclerView.bindGrid(spanCount: Int, items: List<RecycleGridItem>, decoration: RecyclerView.ItemDecoration,
                          listener: MoreClickListener) {
    layoutManager = GridLayoutManager(context, spanCount)
    // The decoration is added only while the view has none, so binding the same view again does
    // not stack spacing.
    if (itemDecorationCount == 0) addItemDecoration(decoration)
    MoreAdapter().apply {
        register(RegisterItem(R.layout.item_recycle_grid, RecycleGridItemHolder::class.java, listener))
        attachTo(this@bindGrid)
        loadData(items)
    }
}
