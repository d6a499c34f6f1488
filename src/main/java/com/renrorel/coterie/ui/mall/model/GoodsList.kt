package com.renrorel.coterie.ui.mall.model

import androidx.annotation.Keep
import java.io.Serializable

/** The goods a topic or notice carries. */
@Keep
class GoodsList : Serializable {
    var items: MutableList<GoodsInfo> = mutableListOf()
}
