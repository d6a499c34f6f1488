/*
 * Wraps the WalletService calls for recharge orders, exchange, the recharge list, the wallet,
 * order queries, Alipay binding and withdrawal. It uses one client built for AppEnvironment's base
 * URL the first time the object is used. Request models are built here from plain arguments, and
 * the rest are passed through. Each method returns the service's Observable of the Retrofit
 * Response without subscribing to it.
 */
package com.renrorel.coterie.network.req

import com.renrorel.coterie.api.request.BindAlipayRequest
import com.renrorel.coterie.api.request.ExChangeMoneyRequestModel
import com.renrorel.coterie.api.request.MyWalletResponse
import com.renrorel.coterie.api.request.RechargeListResponse
import com.renrorel.coterie.api.request.WxPayRequestModel
import com.renrorel.coterie.api.response.GetAliPayInfoResponse
import com.renrorel.coterie.api.response.OrderQueryResponse
import com.renrorel.coterie.api.response.WithdrawResponse
import com.renrorel.coterie.network.NetworkClient
import com.renrorel.coterie.network.service.WalletService
import com.renrorel.coterie.utils.AppEnvironment
import io.reactivex.Observable as r
import retrofit2.Response

object WalletRequest {
    private val walletApi = NetworkClient
            .createClient(AppEnvironment.baseUrl())
            .create(WalletService::class.java)
    
    /**
     * @param way 支付方式
     */
    fun createWxPayOrder(way: Int,rechargeID: Double?, token: Int? = null): r<Response<GetAliPayInfoResponse>> {
        // The platform is fixed to "android"; rechargeID may be null (a custom amount of [token]
        // coins) and goes into the model as given.
        val wxPayRequestModel = WxPayRequestModel(way,"android",rechargeID, token)
        // The response type here is GetAliPayInfoResponse, so callers read the order data from
        // that model.
        return walletApi.createRecharge(wxPayRequestModel)
    }
    
    
    fun exchangeMoney(rechargeID: Double): r<Response<MyWalletResponse>> {
        
        // rechargeID is non-null here, unlike in createWxPayOrder.
        val exChangeMoneyRequestModel = ExChangeMoneyRequestModel(rechargeID)
        return walletApi.convertMoney(exChangeMoneyRequestModel)
    }
    
    fun getRechargeList(): r<Response<RechargeListResponse>> {
       // The platform argument is fixed to "android", matching the platform that createWxPayOrder
       // sends.
       return walletApi.getRechargeItems("android")
    }
    
    fun getMyWallet(): r<Response<MyWalletResponse>> {
        return walletApi.getWallet()
    }
    
    fun queryOrder(no: String):r<Response<OrderQueryResponse>>{
        // The order number is sent as given, with no trimming or validation.
        return walletApi.queryOrder(no)
    }
    
    fun bindAlipay(body: BindAlipayRequest) : r<Response<Void>>{
        // Binding and unbinding take the same BindAlipayRequest type. They return Response<Void>,
        // so only the status and headers show the result.
        return walletApi.bindAlipay(body)
    }
    
    fun unbindAlipay(body: BindAlipayRequest) : r<Response<Void>>{
        return walletApi.unbindAlipay(body)
    }
    
    /**
     * 提现
     */
    fun withdraw(withdrawalAmount:Int): r<Response<WithdrawResponse>>{
        // The amount is sent as a plain Int, with no range check here.
        return walletApi.withdraw(withdrawalAmount)
    }
}
