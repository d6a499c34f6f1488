/*
 * Declares the Retrofit endpoints for goods: parsing, adding, editing, listing, sorting, shelving,
 * sharing and click recording. Most calls POST a caller-built RequestBody. addGoods and editGoods
 * instead send a GoodsInfo through the converter, and the GETs take query parameters or a full
 * URL. Every method returns an Observable of Response, so status codes must be checked by the
 * subscriber.
 */
package com.renrorel.coterie.network.service

import com.renrorel.coterie.ui.browser.data.ShareInfo
import com.renrorel.coterie.ui.mall.model.GoodsDesc
import com.renrorel.coterie.ui.mall.model.GoodsInfo
import com.renrorel.coterie.ui.mall.model.GoodsListResponse
import com.renrorel.coterie.ui.mall.model.JudgeText
import io.reactivex.Observable
import okhttp3.RequestBody
import retrofit2.Response
import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.POST
import retrofit2.http.Query
import retrofit2.http.Url

interface MallApi {
    @POST("v3/mall/analysisJson")
    fun analysisJson(@Body body: RequestBody): Observable<Response<GoodsInfo>>

    /**
     * No path in the annotation: the caller's string is used as the request URL, either absolute
     * or resolved against the base URL.
     */
    @GET
    fun getGoodsDesc(@Url url: String): Observable<Response<GoodsDesc>>

    @GET("v3/mall/shareGoods")
    fun shareGoods(@Query("identifier") identifier: String, @Query("goodsInfoId") goodsInfoId: String): Observable<Response<ShareInfo>>

    @POST("v3/mall/judgeText")
    fun judgeText(@Body body: RequestBody): Observable<Response<JudgeText>>

    /**
     * Takes and returns GoodsInfo; editGoods has the same shape, and several RequestBody endpoints
     * here also parse their reply as GoodsInfo.
     */
    @POST("v3/mall/addGoods")
    fun addGoods(@Body body: GoodsInfo): Observable<Response<GoodsInfo>>

    @POST("v3/mall/taoCommand")
    fun generateTaoCommand(@Body body: RequestBody): Observable<Response<GoodsInfo>>

    @POST("v3/mall/editGoods")
    fun editGoods(@Body body: GoodsInfo): Observable<Response<GoodsInfo>>

    @POST("v3/mall/haowuList")
    fun getHaoWuList(@Body body: RequestBody): Observable<Response<GoodsListResponse>>

    @POST("v3/mall/openCloseHaoWu")
    fun toggleHaoWu(@Body body: RequestBody): Observable<Response<Void>>

    @POST("v3/mall/upDownShelfGoods")
    fun toggleShelfGoods(@Body body: RequestBody): Observable<Response<Void>>

    @POST("v3/mall/editGoodsSort")
    fun editGoodsSort(@Body body: RequestBody): Observable<Response<Void>>

    @POST("v3/mall/getDetail")
    fun getGoodsDetail(@Body body: RequestBody): Observable<Response<GoodsInfo>>

    @POST("v3/mall/getEchoDetail")
    fun getEchoDetail(@Body body: RequestBody): Observable<Response<GoodsInfo>>

    @POST("v3/mall/browseClicksAnalysis")
    fun recordBrowseClicks(@Body body: RequestBody): Observable<Response<Void>>

}
