package com.renrorel.coterie.ui.mall.model

import androidx.annotation.Keep
import java.io.Serializable

/** The goods a topic or notice carries. */
@Keep
class GoodsList : Serializable {
    var items: MutableList<GoodsInfo> = mutableListOf()
    /** How many goods the topic carries; items may hold only the first ones. */
    var count: Int = 0
}
