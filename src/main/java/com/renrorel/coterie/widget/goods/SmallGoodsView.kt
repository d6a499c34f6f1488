package com.renrorel.coterie.widget.goods

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.widget.LinearLayout
import android.widget.TextView
import com.renrorel.coterie.R
import com.renrorel.coterie.extension.setVisible
import com.renrorel.coterie.ui.mall.model.GoodsInfo

/**
 * The one-line goods card of a topic: the first goods item's picture, title and price, and the
 * number of goods the topic carries when there are more than one.
 */
class SmallGoodsView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : LinearLayout(context, attrs, defStyleAttr) {

    init {
        orientation = HORIZONTAL
        LayoutInflater.from(context).inflate(R.layout.widget_view_small_goods, this, true)
    }

    fun bind(goods: GoodsInfo, count: Int) {
        showGoods(goods)
        findViewById<TextView>(R.id.goodsCount).apply {
            setVisible(count > 1)
            text = context.getString(R.string.goods_count, count)
        }
    }
}
