/*
 * Binds a GoodsInfo row in a goods picking list: image, title, buyer count, price, and a select
 * icon whose state comes from the injected selectGoodsInfoIds set. A non-empty payload swaps only
 * the icon, so toggling a selection does not reload the image. The row, the icon and the sort
 * handle get tags and listeners that pass the item, or this holder, to the outside handlers.
 */
package com.renrorel.coterie.widget.card

import android.graphics.PorterDuff
import android.graphics.drawable.Drawable
import android.view.View
import com.bumptech.glide.load.resource.bitmap.CenterCrop
import com.renrorel.coterie.R
import com.renrorel.coterie.CoterieStore
import com.renrorel.coterie.extension.drawableOf as getDrawableCompat
import com.renrorel.coterie.ui.mall.model.GoodsInfo
import com.renrorel.coterie.ui.mall.model.formatPeopleBuy
import com.renrorel.coterie.widget.glide.GlideLoader
import com.werb.library.MoreViewHolder
import com.werb.library.inject.Inject
import com.werb.library.link.LayoutID
import com.werb.transform.RoundedCornersTransform
import kotlinx.android.synthetic.main.layout_good_goods_manage_item.*

@LayoutID(R.layout.layout_good_goods_manage_item)
class GoodsSelectViewHolder(containerView: View) : MoreViewHolder<GoodsInfo>(containerView) {

    // Both icons are created once per holder and reused on every bind.
    private val selectDrawable: Drawable = getDrawableCompat(containerView.context, R.drawable.svg_goods_select)

    private val unselectDrawable: Drawable = getDrawableCompat(containerView.context, R.drawable.svg_goods_unselect)

    // This must be injected before the first bind, because reading a lateinit field that has not
    // been set throws.
    @Inject("selectGoodsInfoIds")
    lateinit var selectGoodsInfoIds: HashSet<String>

    @Inject("identifier")
    lateinit var identifier: String

    override fun bindData(data: GoodsInfo, payloads: List<Any>) {

        // Tints the select icon with the coterie theme colour. If no colour resolves, the earlier
        // tint stays.
        CoterieStore.getCoterie(identifier)?.space?.theme_color?.color()?.let {
            selectDrawable.setColorFilter(it, PorterDuff.Mode.SRC_IN)
        }

        if (payloads.isNotEmpty()) {
            // Only the first payload counts. True shows the select icon, false shows the unselect
            // one, and null leaves the icon as it is.
            val check = payloads.firstOrNull() as Boolean?
            check?.let {
                ivGoodsSelect.setImageDrawable(if (it) selectDrawable else unselectDrawable)
            }
            return
        }

        val check = selectGoodsInfoIds.contains(data.id)
        ivGoodsSelect.setImageDrawable(if (check) selectDrawable else unselectDrawable)

        GlideLoader.with(containerView.context)
                .load(data.image)
                .placeholder(R.drawable.feed_image_placeholder)
                .transforms(CenterCrop(), RoundedCornersTransform(4f))
                .into(ivGoodsImage)


        // 商品名
        tvGoodsTitle.text = data.title
        // 购买人数
        tvBuyCount.text = data.buyCount?.formatPeopleBuy()
        tvPrice.setPrice(data.price)

        ivGoodsSelect.tag = data
        containerView.tag = data

        // The sort handle carries the holder itself, which the touch listener registered below can
        // read.
        ivGoodsSort.tag = this
        addOnClickListener(containerView)
        addOnClickListener(ivGoodsSelect)
        addOnTouchListener(ivGoodsSort)
        addOnLongClickListener(containerView)
    }
}
