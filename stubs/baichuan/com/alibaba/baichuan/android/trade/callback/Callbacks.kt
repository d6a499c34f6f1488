// Stand-in for Alibaba's Baichuan trade SDK (not served): the answers of a trade and of starting.
package com.alibaba.baichuan.android.trade.callback

import com.alibaba.baichuan.trade.biz.context.AlibcTradeResult

interface AlibcTradeCallback {
    fun onTradeSuccess(tradeResult: AlibcTradeResult?)
    fun onFailure(code: Int, msg: String)
}

interface AlibcTradeInitCallback {
    fun onSuccess()
    fun onFailure(code: Int, msg: String)
}
