// Stand-in for Alibaba's Baichuan trade SDK (not served): the Taobao shop cannot be reached from
// here, so every opening answers failure and no trade ever takes place.
package com.alibaba.baichuan.android.trade

import android.app.Activity
import android.app.Application
import android.webkit.WebChromeClient
import android.webkit.WebView
import android.webkit.WebViewClient
import com.alibaba.baichuan.android.trade.callback.AlibcTradeCallback
import com.alibaba.baichuan.android.trade.callback.AlibcTradeInitCallback
import com.alibaba.baichuan.android.trade.model.AlibcShowParams

/** The answer code of a trade that cannot be made here. */
private const val UNAVAILABLE = -1

object AlibcTrade {
    /** Answers [callback] with failure at once; the answer is the same code. */
    @JvmStatic
    fun openByUrl(
        activity: Activity, identity: String, url: String?, webView: WebView?, webViewClient: WebViewClient?,
        webChromeClient: WebChromeClient?, showParams: AlibcShowParams, taokeParams: Any?,
        trackParams: Map<String, String>?, callback: AlibcTradeCallback,
    ): Int {
        callback.onFailure(UNAVAILABLE, "the trade service is not available")
        return UNAVAILABLE
    }
}

object AlibcTradeSDK {
    class InitState internal constructor() {
        /** Never: the SDK cannot start here. */
        val isInitialized: Boolean get() = false
    }

    @JvmStatic
    val initState = InitState()

    /** Answers [callback] with failure at once. */
    @JvmStatic
    fun asyncInit(application: Application, callback: AlibcTradeInitCallback) {
        callback.onFailure(UNAVAILABLE, "the trade service is not available")
    }
}
