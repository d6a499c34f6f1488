package com.renrorel.coterie.ui.mall.model

import android.app.Activity
import android.webkit.WebChromeClient
import android.webkit.WebViewClient
import com.alibaba.baichuan.android.trade.AlibcTrade
import com.alibaba.baichuan.android.trade.callback.AlibcTradeCallback
import com.alibaba.baichuan.android.trade.model.AlibcShowParams
import com.alibaba.baichuan.android.trade.model.OpenType
import com.alibaba.baichuan.trade.biz.applink.adapter.AlibcFailModeType
import com.alibaba.baichuan.trade.biz.context.AlibcTradeResult
import com.google.gson.Gson
import com.renrorel.coterie.R
import com.renrorel.coterie.extension.stringOf as resString
import com.renrorel.coterie.ui.browser.BrowserActivity
import com.renrorel.coterie.ui.home.coterie.live.EditorCreateLiveActivity
import com.renrorel.coterie.utils.AppConfig

/**
 * Only a goodFlag of exactly 1 counts as good; null or any other value is false.
 */
fun GoodsInfo.isGoodGoods(): Boolean = goodFlag?.run { this == 1 } ?: false

/**
 * A null stock is not treated as sold out; only exactly 0 is.
 */
fun GoodsInfo.hasSoldOut(): Boolean = stock?.run { this == 0 } ?: false

fun String.peopleBuy(): String = resString(R.string.goods_buy_count_string).format(this)

/**
 * coupon is a string, so null, empty and "0" all mean no coupon.
 */
fun GoodsInfo.hasCoupon(): Boolean = !coupon.isNullOrEmpty() && coupon != "0"

fun GoodsInfo.hasCommission(): Boolean = !commission.isNullOrEmpty() && commission != "0"

/**
 * Returns the first non-empty text among recommendContent entries, or null if there is none or the
 * list is null.
 */
fun GoodsInfo.reommendText(): String? {
    recommendContent?.forEach {
        // Each entry's data is round-tripped through JSON so it can be read as JsonText.
        val json = AppConfig.gson.toJson(it.data)
        Gson().fromJson(json, EditorCreateLiveActivity.Companion.JsonText::class.java).let { item ->
            if (item.text.isNotEmpty()) {
                return item.text
            }
        }
    }
    return null
}

fun GoodsInfo.openTaobaoByAliBc(activity: Activity) {
    val params = AlibcShowParams().apply {
        setOpenType(OpenType.Auto)
        setClientType("taobao")
        setBackUrl("alisdk://")
        setNativeOpenFailedMode(AlibcFailModeType.AlibcNativeFailModeJumpDOWNLOAD)
    }
    AlibcTrade.openByUrl(activity, "", url, null, WebViewClient(), WebChromeClient(), params, null, null, object :
        AlibcTradeCallback {
        override fun onTradeSuccess(tradeResult: AlibcTradeResult?) {
        }

        // When the trade page cannot open, url is shown in the in-app browser instead; success
        // does nothing.
        override fun onFailure(code: Int, msg: String) {
            BrowserActivity.Launcher.start(activity, url)
        }
    })
}
