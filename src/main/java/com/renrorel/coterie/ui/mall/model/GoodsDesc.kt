package com.renrorel.coterie.ui.mall.model

import androidx.annotation.Keep

/** The goods description page read from GoodsInfo.descUrl: its HTML is data.pcDescContent. */
@Keep
class GoodsDesc {
    private var data: Data? = null

    fun getData(): Data = data ?: Data()

    @Keep
    class Data {
        private var pcDescContent: String? = null

        fun getPcDescContent(): String = pcDescContent.orEmpty()
    }
}
