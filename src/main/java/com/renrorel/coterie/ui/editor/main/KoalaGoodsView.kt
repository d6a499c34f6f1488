/*
 * Shows a goods item's title, while html() writes only its id as a goods element's data-id.
 * bindData swaps the item and updates the label.
 */
package com.renrorel.coterie.ui.editor.main

import android.content.Context
import com.renrorel.coterie.ui.mall.model.GoodsInfo

/** A goods block. */
class KoalaGoodsView(context: Context, var mData: GoodsInfo) : KoalaView(context) {
    init {
        label.text = mData.title
    }

    fun bindData(goods: GoodsInfo) {
        mData = goods
        label.text = goods.title
    }

    override fun html(): String = "<goods data-id=\"${esc(mData.id)}\"></goods>"
}
