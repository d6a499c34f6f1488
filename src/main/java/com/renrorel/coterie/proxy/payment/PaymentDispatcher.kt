/*
 * Routes a payment payload to a third-party payment path by its runtime type. WeChat pay requests
 * open WeChat Pay, AliPay wrappers start an AliPay task, and any other object is ignored.
 */
package com.renrorel.coterie.proxy.payment

import com.renrorel.coterie.alipay.AliPayTask
import com.renrorel.coterie.api.response.AliPayWarpper
import com.renrorel.coterie.api.response.GetWxPayInfoResponse
import com.renrorel.coterie.utils.openWxPay

/**
 * 调起支持支付的三方软件
 */
object PaymentDispatcher {
    /**
     * 系统分发入口
     */
    fun dispatch(any: Any) {
        if (any is GetWxPayInfoResponse.PayRequest) {
            any.run { openWxPay(appid, partnerid, prepayid, `package`, noncestr, timestamp, sign) }
        } else if (any is AliPayWarpper) {
            any.run { AliPayTask(context, orderStr, callback).pay() }
        }
    }
}
