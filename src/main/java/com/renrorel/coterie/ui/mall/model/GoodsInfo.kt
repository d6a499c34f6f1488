package com.renrorel.coterie.ui.mall.model

import androidx.annotation.Keep
import java.io.Serializable

/**
 * A goods item of a space's mall (Taobao goods parsed from a share command or link). The server's
 * JSON names; [imageUrl] is the first picture, [recommendContent] the editor blocks of the
 * recommendation.
 */
@Keep
class GoodsInfo() : Serializable {
    var goodsInfoId: String? = null
    /** The goods' id under the other names the screens read it by. */
    val id: String? get() = goodsInfoId
    val goodsId: String? get() = goodsInfoId
    var identifier: String? = null
    /** The goods' space under the name the goods page reads it by. */
    val spaceId: String? get() = identifier
    var title: String? = null
    var price: String? = null
    var reservePrice: String? = null
    var hasReservePrice: Boolean = false
    var buyCount: String? = null
    var coupon: String? = null
    var commission: String? = null
    var goodFlag: Int? = null
    var stock: Int? = null
    var url: String? = null
    var tbUrl: String? = null
    var detailUrl: String? = null
    var descUrl: String? = null
    var imageUrl: String? = null
    var images: MutableList<String>? = null
    var shopName: String? = null
    var postValue: String? = null
    var recommendContent: MutableList<RecommendItem>? = null
    /** On adding: 1 the goods is there already, 2 it was added. */
    var addStatus: Int? = null

    val image: String? get() = imageUrl ?: images?.firstOrNull()
    val recommendItems: MutableList<RecommendItem>? get() = recommendContent

    constructor(goodsInfoId: String) : this() {
        this.goodsInfoId = goodsInfoId
    }

    constructor(goodsInfoId: String, identifier: String) : this(goodsInfoId) {
        this.identifier = identifier
    }

    /** One block of the recommendation: its type and the block's JSON (a text block: {"text": …}). */
    @Keep
    class RecommendItem : Serializable {
        var type: String? = null
        var data: Any? = null
    }

    /** The partition the goods is posted in, set by the editor before editing it. */
    var partitionId: String? = null

    /** The price before the discount, as the goods form shows it. */
    val originalPrice: String? get() = reservePrice
    /** What the price is for (a piece, a box, ...). */
    var unit: String? = null
}
