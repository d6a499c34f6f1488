package com.renrorel.coterie.network.service

import com.google.gson.JsonObject
import com.renrorel.coterie.api.response.CoterieColorResponse
import com.renrorel.coterie.api.response.SettingResponse
import io.reactivex.Observable
import okhttp3.RequestBody
import retrofit2.Response
import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.POST

/**
 * reportToastOperate may answer with no body; the request then completes without an item.
 */
interface SettingsApi {

    // 全局设置
    @GET("v2/settings")
    fun getSettings(): Observable<Response<SettingResponse>>

    @GET("v4/allThemes")
    fun getAllThemes(): Observable<Response<CoterieColorResponse>>

    /**
     *  所有 Toast Operate 信息上传接口
     */
    @POST("v3/reputation/toastOperate")
    fun reportToastOperate(@Body body: RequestBody): Observable<Response<JsonObject>>
}
