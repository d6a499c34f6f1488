package com.renrorel.coterie.widget.card

import androidx.recyclerview.widget.RecyclerView
import com.renrorel.coterie.model.Tip

/**
 * Fills a card's tip grid from the list, the way TipGridViewHolder does.
 */
class TipListHolder(private val recyclerView: RecyclerView) {

    fun a(tips: List<Tip>) = TipGridViewHolder(recyclerView).bindData(tips, emptyList())
}
