/*
 * Sends third-party phone validation and WeChat registration requests through a login service
 * interface built once from the app's base URL. Both methods pass the caller's body unchanged and
 * return an Observable of a Retrofit Response.
 */
package com.renrorel.coterie.network.req

import com.renrorel.coterie.api.request.WechatRegisterRequest
import com.renrorel.coterie.network.RetrofitFactory
import com.renrorel.coterie.network.service.LoginApi
import com.renrorel.coterie.ui.login.UserInfo
import com.renrorel.coterie.ui.login.ValidatePhoneModel
import com.renrorel.coterie.ui.login.ValidatePhoneResponse
import com.renrorel.coterie.utils.AppEnvironment
import io.reactivex.Observable
import retrofit2.Response

object LoginRequests {
    private var loginApi: LoginApi =
        RetrofitFactory.createClient(AppEnvironment.agreementUrls.baseUrl())
                .create(LoginApi::class.java)

    // 三方手机号是否存在
    fun validatePhone(body: ValidatePhoneModel): Observable<Response<ValidatePhoneResponse>> {
        return loginApi.validateThirdPartyMobile(body)
    }

    //微信授权注册
    fun registerWechat(body: WechatRegisterRequest): Observable<Response<UserInfo>> {
        // The response body decodes to UserInfo.
        return loginApi.registerWechat(body)
    }
}
