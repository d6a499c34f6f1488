/*
 * Creates one UpdateApi client for AppEnvironment's base URL the first time the object is used.
 * Both methods forward to that client and return its Observable of the Retrofit Response
 * unchanged, so callers read the HTTP status and body themselves.
 */
package com.renrorel.coterie.network.req

import com.renrorel.coterie.model.po.UpdateNoticeResponse
import com.renrorel.coterie.network.NetworkClient
import com.renrorel.coterie.network.service.UpdateApi
import com.renrorel.coterie.utils.AppEnvironment
import io.reactivex.Observable as r
import retrofit2.Response

object UpdateNoticeRequest {
    private val updateApi = NetworkClient
            .createClient(AppEnvironment.baseUrl())
            .create(UpdateApi::class.java)
    
    /**
     * needFree and versionCode go to the API exactly as given, with no checking or formatting
     * here.
     */
    fun fetchUpdateNotice(needFree:Boolean,versionCode:String): r<Response<UpdateNoticeResponse>> {
        return updateApi.fetchUpdateNotice(needFree,versionCode)
    }

    fun getUpdateNotice(): r<Response<UpdateNoticeResponse>> {
        return updateApi.getUpdateNotice()
    }
}
