package com.renrorel.coterie.widget.goods

import android.view.View
import com.renrorel.coterie.R
import com.renrorel.coterie.extension.setVisible
import com.renrorel.coterie.ui.mall.model.GoodsInfo
import com.werb.library.c_2

/**
 * A goods item in a topic body, as the large goods card. With "enable" false (the long picture
 * of a topic) the card takes no taps and shows no buy button.
 */
@com.werb.library.link.LayoutID(R.layout.layout_view_goods_card)
class GoodsCardViewHolder(containerView: View) : c_2<GoodsInfo>(containerView) {

    @com.werb.library.inject.Inject("enable")
    private var enable: Boolean = true

    override fun a(data: GoodsInfo, payloads: List<Any>) {
        val card = a().findViewById<GoodsView>(R.id.bigGoods)
        card.bind(data)
        card.isEnabled = enable
        card.findViewById<View>(R.id.buy).setVisible(enable)
        a().tag = data
        if (enable) b(card)
    }
}
