/*
 * Declares Retrofit endpoints for the user's wallet: reading the balance, withdrawing through
 * Alipay, binding and unbinding an Alipay account, converting points to cash, creating and
 * querying recharge orders, listing recharge items, and listing bills. Request models passed as
 * @Body are serialised by the Retrofit converter, while withdraw sends its amount as a query
 * parameter on a GET. queryOrder looks up a recharge order's status by order number. Every method
 * returns an RxJava Observable of a Retrofit Response, so callers read status codes and error
 * bodies themselves; bind and unbind reply with Void, so their success is judged only by status.
 */
package com.renrorel.coterie.network.service

import com.renrorel.coterie.api.request.BindAlipayRequest
import com.renrorel.coterie.api.request.ExChangeMoneyRequestModel
import com.renrorel.coterie.api.request.MyBillListResponse
import com.renrorel.coterie.api.request.MyWalletResponse
import com.renrorel.coterie.api.request.RechargeListResponse
import com.renrorel.coterie.api.request.WxPayRequestModel
import com.renrorel.coterie.api.response.GetAliPayInfoResponse
import com.renrorel.coterie.api.response.OrderQueryResponse
import com.renrorel.coterie.api.response.WithdrawResponse
import com.renrorel.coterie.model.po.Bill
import io.reactivex.Observable
import retrofit2.Response
import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.POST
import retrofit2.http.Query

interface WalletService {

    /**
     * Returns the same MyWalletResponse type as convertMoney.
     */
    @GET("v2/user/wallet")
    fun getWallet(): Observable<Response<MyWalletResponse>>

    /**
     * 提现
     */
    @GET("v2/alipay_payments/withdraw")
    fun withdraw(
            @Query("amount") amount: Int
    ): Observable<Response<WithdrawResponse>>

    /**
     * 绑定支付宝账户
     */
    @POST("v2/alipay/account/bind")
    fun bindAlipay(@Body request: BindAlipayRequest): Observable<Response<Void>>

    /**
     * 解绑定支付宝账户
     */
    @POST("v2/alipay/account/unbind")
    fun unbindAlipay(@Body request: BindAlipayRequest): Observable<Response<Void>>

    /**
     * 换积分到零钱
     */
    @POST("v2/user/wallet/convert")
    fun convertMoney(@Body request: ExChangeMoneyRequestModel): Observable<Response<MyWalletResponse>>
    //----------------------------前往充值 start-----------------------------------------------------

    /**
     * 充值 - 创建订单
     * @param model 充值信息请求体
     */
    @POST("v2/recharge/alipay")
    fun createRecharge(@Body model: WxPayRequestModel): Observable<Response<GetAliPayInfoResponse>>

    /**
     * 查询充值订单状态
     * @param orderNo 订单号
     */
    @GET("v2/recharge/order/query")
    fun queryOrder(@Query("order_no") orderNo: String): Observable<Response<OrderQueryResponse>>
//-----------------------------前往充值 end

    //------------------------------账单 start-------------------------------
    /**
     * 充值项列表
     */
    @GET("v2/recharge/recharge_items")
    fun getRechargeItems(@Query("channel") channel: String): Observable<Response<RechargeListResponse>>

    /**
     * Page number and page size are sent as strings in the query, so this list pages by page
     * number rather than by id cursors.
     */
    @GET("v2/wallet/fund_flows/list")
    fun getBillList(@Query("page") page: String, @Query("per_page") perPage: String): Observable<Response<MyBillListResponse>>

    /**
     * Fetches one bill by its number, parsed straight into the Bill model rather than into a
     * wrapper response type.
     */
    @GET("v2/wallet/fund_flows/detail")
    fun getBillDetail(@Query("number") number: String): Observable<Response<Bill>>
    //---------------------------------账单 end ---------------------------------

}
