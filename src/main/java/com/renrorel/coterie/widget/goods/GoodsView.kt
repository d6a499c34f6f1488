package com.renrorel.coterie.widget.goods

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import com.bumptech.glide.load.resource.bitmap.CenterCrop
import com.renrorel.coterie.R
import com.renrorel.coterie.ui.mall.model.GoodsInfo
import com.renrorel.coterie.ui.mall.model.formatPeopleBuy
import com.renrorel.coterie.widget.RMBView
import com.renrorel.coterie.widget.glide.GlideLoader
import com.werb.transform.RoundedCornersTransform

/**
 * The large goods card of a topic that carries a single goods item and nothing else: the picture,
 * the title, the price, how many bought it, and a buy button (R.id.buy) the card's owner wires.
 */
class GoodsView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : LinearLayout(context, attrs, defStyleAttr) {

    init {
        orientation = VERTICAL
        LayoutInflater.from(context).inflate(R.layout.widget_view_goods, this, true)
    }

    fun bind(goods: GoodsInfo) {
        showGoods(goods)
        findViewById<TextView>(R.id.goodsBuyCount).text = goods.buyCount?.formatPeopleBuy()
    }
}

/** Shows [goods]' picture, title and price in the card's goodsImage, goodsTitle and goodsPrice. */
internal fun View.showGoods(goods: GoodsInfo) {
    GlideLoader.with(context).load(goods.image)
        .placeholder(R.drawable.feed_image_placeholder)
        .transform(CenterCrop(), RoundedCornersTransform(4f))
        .into(findViewById<ImageView>(R.id.goodsImage))
    findViewById<TextView>(R.id.goodsTitle).text = goods.title
    findViewById<RMBView>(R.id.goodsPrice).setPrice(goods.price.orEmpty())
}
