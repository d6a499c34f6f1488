// Stand-in for Alibaba's Baichuan trade SDK (not served): how a trade page would be opened.
package com.alibaba.baichuan.android.trade.model

import com.alibaba.baichuan.trade.biz.applink.adapter.AlibcFailModeType

enum class OpenType { Auto }

class AlibcShowParams {
    private var openType = OpenType.Auto
    private var clientType: String? = null
    private var backUrl: String? = null
    private var nativeOpenFailedMode: AlibcFailModeType? = null

    fun setOpenType(openType: OpenType) { this.openType = openType }
    fun setClientType(clientType: String?) { this.clientType = clientType }
    fun setBackUrl(backUrl: String?) { this.backUrl = backUrl }
    fun setNativeOpenFailedMode(mode: AlibcFailModeType?) { nativeOpenFailedMode = mode }
}
