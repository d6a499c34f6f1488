/*
 * Binds a GoodsInfo card for display: a rounded image, the title, recommend text, the price with
 * its coupon flag and theme colour, and the buyer count. It then tags the root with the item and
 * routes its clicks outward.
 */
package com.renrorel.coterie.widget.card

import android.view.View
import com.bumptech.glide.load.resource.bitmap.CenterCrop
import com.renrorel.coterie.CoterieStore
import com.renrorel.coterie.R
import com.renrorel.coterie.ui.mall.model.GoodsInfo
import com.renrorel.coterie.ui.mall.model.formatPeopleBuy
import com.renrorel.coterie.ui.mall.model.getRecommendText
import com.renrorel.coterie.ui.mall.model.hasCoupon
import com.renrorel.coterie.widget.glide.GlideLoader
import com.werb.library.MoreViewHolder
import com.werb.library.link.LayoutID
import com.werb.transform.RoundedCornersTransform
import kotlinx.android.synthetic.main.layout_good_goods_show_item.*

@LayoutID(R.layout.layout_good_goods_show_item)
class GoodsShowViewHolder(containerView: View) : MoreViewHolder<GoodsInfo>(containerView) {
    override fun bindData(data: GoodsInfo, payloads: List<Any>) {
        GlideLoader.with(containerView.context)
                .load(data.image)
                .placeholder(R.drawable.feed_image_placeholder)
                .transforms(CenterCrop(), RoundedCornersTransform(4f))
                .into(ivGoodsImage)


        // 商品名
        tvGoodsTitle.text = data.title
        // 推荐语
        tvGoodsRecommend.text = data.getRecommendText() ?: ""
        // 价格
        tvPrice.setPrice(data.price)
        tvPrice.setCouponVisible(data.hasCoupon())

        // The theme colour comes from the coterie named by the item's identifier. When no colour
        // resolves, setThemeColor is skipped and the price keeps the colour it had before.
        CoterieStore.getCoterie(data.identifier.orEmpty())
                ?.space
                ?.theme_color
                ?.color()
                ?.let {
                    tvPrice.setThemeColor(it)
                }
        // 购买人数
        tvBuyCount.text = data.buyCount?.formatPeopleBuy()

        // The click handler reads the item back from this tag.
        containerView.tag = data

        addOnClickListener(containerView)
    }
}
