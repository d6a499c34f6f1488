/*
 * Two ways to call the same latest-version route: one sends need_free and version_code as query
 * parameters, the other sends no parameters at all.
 */
package com.renrorel.coterie.network.service

import com.renrorel.coterie.model.po.UpdateNoticeResponse
import io.reactivex.Observable
import retrofit2.Response
import retrofit2.http.GET
import retrofit2.http.Query

interface UpdateApi {

    @GET("v2/app_versions/latest")
    fun fetchUpdateNotice(@Query("need_free") needFree: Boolean,
                          @Query("version_code") versionCode: String): Observable<Response<UpdateNoticeResponse>>

    @GET("v2/app_versions/latest")
    fun getUpdateNotice(): Observable<Response<UpdateNoticeResponse>>
}
