package com.renrorel.coterie.ui.mall.model

import androidx.annotation.Keep

/** A space's goods list (v3 mall list). */
@Keep
class GoodsListResponse {
    var items: MutableList<GoodsInfo> = mutableListOf()
}
