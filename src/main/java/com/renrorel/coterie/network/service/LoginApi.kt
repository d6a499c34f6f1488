/*
 * Declares the Retrofit endpoints for login, registration, verification codes and binding a phone
 * number or WeChat account to the user. Almost every request body is a raw RequestBody built by
 * the caller, with typed bodies only for third-party mobile validation and WeChat registration.
 * Calls return cold Observables of Response, so they run on subscription and the caller reads the
 * status code.
 */
package com.renrorel.coterie.network.service

import com.renrorel.coterie.api.request.WechatRegisterRequest
import com.renrorel.coterie.ui.base.BaseResponse
import com.renrorel.coterie.ui.login.BindResponsInfo
import com.renrorel.coterie.ui.login.CheckVerifyCodeResponse
import com.renrorel.coterie.ui.login.UserInfo
import com.renrorel.coterie.ui.login.ValidatePhoneModel
import com.renrorel.coterie.ui.login.ValidatePhoneResponse
import io.reactivex.Observable
import okhttp3.RequestBody
import retrofit2.Response
import retrofit2.http.Body
import retrofit2.http.POST

interface LoginApi {
    @POST("v2/login")
    fun login(@Body info: RequestBody): Observable<Response<UserInfo>>

    /**
     * Uses the same v2/user/mobile path, body type and response type as bindMobile below, so the
     * two calls send identical requests.
     */
    @POST("v2/user/mobile")
    fun rebindMobile(@Body phoneNumber: RequestBody): Observable<Response<BindResponsInfo>>

    @POST("v3/user/changeBind")
    fun changeBind(@Body phoneNumber: RequestBody): Observable<Response<BaseResponse>>

    @POST("v3/user/mobile")
    fun bindMobileV3(@Body phoneNumber: RequestBody): Observable<Response<BindResponsInfo>>

    @POST("v3/user/logout")
    fun logout(): Observable<Response<Void>>

    @POST("v2/user/password")
    fun changePassword(@Body password: RequestBody): Observable<Response<Void>>

    /**
     * Returns no body; checkVerifyCode then posts the code the user entered and returns a
     * CheckVerifyCodeResponse.
     */
    @POST("v2/verification_codes")
    fun sendVerifyCode(@Body code: RequestBody): Observable<Response<Void>>

    @POST("v2/verification_codes/check")
    fun checkVerifyCode(@Body code: RequestBody): Observable<Response<CheckVerifyCodeResponse>>

    @POST("v2/validates/phone_number")
    fun validatePhoneNumber(@Body phone: RequestBody): Observable<Response<ValidatePhoneResponse>>

    @POST("v2/validates/three_party_mobile")
    fun validateThirdPartyMobile(@Body code: ValidatePhoneModel): Observable<Response<ValidatePhoneResponse>>

    @POST("v3/register/wechat")
    fun registerWechat(@Body code: WechatRegisterRequest): Observable<Response<UserInfo>>

    @POST("v2/user/wechat")
    fun bindWechat(@Body phone: RequestBody): Observable<Response<BindResponsInfo>>

    @POST("v2/user/mobile")
    fun bindMobile(@Body phone: RequestBody): Observable<Response<BindResponsInfo>>

}
