/*
 * Declares membership endpoints that Retrofit turns into calls, each emitted as an RxJava2
 * Observable of the raw Response. The two reads put the space identifier in the path. The three
 * writes take a body the caller has already built, for example with the jsonToRequestBody helpers.
 */
package com.renrorel.coterie.network.api

import com.google.gson.JsonObject
import com.renrorel.coterie.api.response.VipDetail
import com.renrorel.coterie.model.VipPrices
import io.reactivex.Observable
import okhttp3.RequestBody
import retrofit2.Response
import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.POST
import retrofit2.http.Path
import retrofit2.http.Query

/** Memberships (VIP) of a space: its offer, prices, purchase and gifts. */
interface VipApi {

    @GET("v3/vip/{identifier}/detail")
    fun vipDetail(@Path("identifier") identifier: String): Observable<Response<VipDetail>>

    /**
     * vipId becomes a query parameter, e.g. v3/vip/s1/prices?vip_id=42.
     */
    @GET("v3/vip/{identifier}/prices")
    fun vipPrices(@Path("identifier") identifier: String, @Query("vip_id") vipId: String): Observable<Response<VipPrices>>

    /**
     * Buying, giving and number binding have no response model: the reply is parsed as a plain
     * JsonObject.
     */
    @POST("v3/vip/buy")
    fun buyVip(@Body body: RequestBody): Observable<Response<JsonObject>>

    @POST("v3/vip/give")
    fun giveVip(@Body body: RequestBody): Observable<Response<JsonObject>>

    @POST("v3/vip/bind_number")
    fun bindNumber(@Body body: RequestBody): Observable<Response<JsonObject>>
}
