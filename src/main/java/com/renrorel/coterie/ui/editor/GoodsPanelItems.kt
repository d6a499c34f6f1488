package com.renrorel.coterie.ui.editor

import androidx.recyclerview.widget.RecyclerView
import com.renrorel.coterie.ui.mall.model.GoodsInfo

/** An entry of the editor's goods panel. */
abstract class AbstractFlexibleItem<VH : RecyclerView.ViewHolder>

/** Told which entry of the goods panel was tapped. */
interface MoreAdapterListener {
    fun onMoreItemClick(item: AbstractFlexibleItem<RecyclerView.ViewHolder>?, position: Int)
}

/** "Add goods": opens the goods form empty. */
class GoodsAddItem : AbstractFlexibleItem<RecyclerView.ViewHolder>()

/** Goods recommended for the post: opens the goods form filled with them. */
class GoodsRecommendItem(val data: GoodsInfo) : AbstractFlexibleItem<RecyclerView.ViewHolder>()

/** The line between the panel's groups. */
class DividerItem : AbstractFlexibleItem<RecyclerView.ViewHolder>()
