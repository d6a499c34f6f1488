/*
 * Builds the request bodies for sign-in, logout, account and phone binding, password reset and SMS
 * code checks, and sends each one through LoginApi. Every method that takes a body fills a Gson
 * JsonObject inside run and ends the block with this. It converts the object with
 * jsonToRequestBody, wraps the call in RequestHelper.handle and composes
 * RequestHelper.transformer. All of them pass needShowToast = true except logout, checkVerifyCode
 * and validatePhone, which use the transformer defaults. The injected LoginApi is the only state.
 */
package com.renrorel.coterie.network.repository

import com.google.gson.JsonObject
import com.renrorel.coterie.BaseApp
import com.renrorel.coterie.MyApp
import com.renrorel.coterie.network.RequestHelper
import com.renrorel.coterie.network.service.LoginApi
import com.renrorel.coterie.network.api.jsonToRequestBody
import com.renrorel.coterie.ui.base.BaseResponse
import com.renrorel.coterie.ui.login.BindResponsInfo
import com.renrorel.coterie.ui.login.CheckVerifyCodeResponse
import com.renrorel.coterie.ui.login.UserInfo
import com.renrorel.coterie.ui.login.ValidatePhoneResponse
import com.renrorel.coterie.ui.login.VerifyCodeReason
import com.renrorel.coterie.utils.LogUtils

import io.reactivex.Observable as r

import org.kodein.di.Kodein
import org.kodein.di.KodeinAware
import org.kodein.di.android.closestKodein
import org.kodein.di.generic.instance

/**
 * 登录相关网络请求
 */
class LoginRepository : KodeinAware {

    override val kodein: Kodein by closestKodein(MyApp.instance)

    /**
     * Resolved on first access from the Kodein container found through MyApp.instance.
     */
    private val loginApi: LoginApi by instance()

    /**
     * 微信登录
     *
     * @param weChatCode: 微信登录的 code
     */
    fun loginWithWeChat(weChatCode: String): r<UserInfo> {
        val body = JsonObject().run {
            // Device details sent with each login; loginWithPassword builds the same five fields
            // again.
            addProperty("device_id", LogUtils.getDeviceId(MyApp.instance))
            addProperty("device_name", LogUtils.getDeviceName())
            addProperty("device_type", LogUtils.getDeviceType())
            addProperty("device_system", LogUtils.getDeviceSystem())
            // The version code is sent as a string, not a number.
            addProperty("app_version", LogUtils.getVersionCode(MyApp.instance).toString())

            val wechat = JsonObject().apply {
                addProperty("code", weChatCode)
            }
            // The code is nested under wechat. loginWithPassword sends to the same login endpoint
            // with a mobile object instead, so the nested key is what differs between the two.
            add("wechat", wechat)

            // run returns its last expression, so without this the block would yield the Unit
            // result of add instead of the JsonObject.
            this
        }
        val requestBody = body.jsonToRequestBody()
        return RequestHelper.handle(loginApi.login(requestBody))
                .compose(RequestHelper.transformer(needShowToast = true))
    }

    /**
     * 手机密码登录
     *
     * @param countryCode: 国家代码
     * @param phone: 手机号
     * @param pwd:  密码
     * @param verifiCode: 验证码
     */
    fun loginWithPassword(countryCode: String, phone: String, pwd: String, verifiCode: String?): r<UserInfo> {
        val body = JsonObject().run {
            addProperty("device_id", LogUtils.getDeviceId(MyApp.instance))
            addProperty("device_name", LogUtils.getDeviceName())
            addProperty("device_type", LogUtils.getDeviceType())
            addProperty("device_system", LogUtils.getDeviceSystem())
            addProperty("app_version", LogUtils.getVersionCode(BaseApp.instance).toString())

            val mobile = JsonObject().apply {
                // verification_code is present only when verifiCode is non-null; when it is null,
                // the mobile object holds just country_code, phone_number and password.
                verifiCode?.let { addProperty("verification_code", verifiCode) }
                addProperty("country_code", countryCode)
                addProperty("phone_number", phone)
                addProperty("password", pwd)
            }
            add("mobile", mobile)

            this
        }
        val request = body.jsonToRequestBody()
        return RequestHelper.handle(loginApi.login(request))
                .compose(RequestHelper.transformer(needShowToast = true))
    }

    /**
     * 登出
     */
    fun logout(): r<Void> {
        // No request body; the result type is Void.
        return RequestHelper.handle(loginApi.logout())
                .compose(RequestHelper.transformer())
    }

    /**
     * 绑定应用账号
     *
     * @param code: 绑定用的 code
     */
    fun bindAppAccount(code: String): r<BindResponsInfo> {
        val body = JsonObject().run {
            // bind_method is fixed to app and the code is nested under an app object, although the
            // call goes to bindWechat.
            addProperty("bind_method", "app")
            val app = JsonObject().apply {
                addProperty("code", code)
            }
            add("app", app)

            this
        }
        val requestBody = body.jsonToRequestBody()
        return RequestHelper.handle(loginApi.bindWechat(requestBody))
                .compose(RequestHelper.transformer(needShowToast = true))
    }

    /**
     * 重置密码
     * @param countryCode: 国家代码
     * @param phoneNum: 手机号
     * @param vfCode: 验证码
     * @param newPwd: 新密码
     */
    fun resetPassword(countryCode: String, phoneNum: String, vfCode: String, newPwd: String): r<Void> {
        // A flat body of four fields sent to changePassword.
        val body = JsonObject().run {
            addProperty("country_code", countryCode)
            addProperty("phone_number", phoneNum)
            addProperty("verification_code", vfCode)
            addProperty("new_password", newPwd)
            this
        }
        val requestBody = body.jsonToRequestBody()
        return RequestHelper.handle(loginApi.changePassword(requestBody))
                .compose(RequestHelper.transformer(needShowToast = true))
    }

    /**
     * 发送验证码
     */
    fun sendVerifyCode(countryCode: String, phoneNum: String, reason: VerifyCodeReason): r<Void> {
        val body = JsonObject().run {
            addProperty("country_code", countryCode)
            addProperty("phone_number", phoneNum)
            // method is always sms, and reason.arg supplies the purpose of the code, the same
            // value that checkVerifyCode sends.
            addProperty("method", "sms")
            addProperty("reason", reason.arg)
            this
        }
        val requestBody = body.jsonToRequestBody()
        return RequestHelper.handle(loginApi.sendVerifyCode(requestBody))
                .compose(RequestHelper.transformer(needShowToast = true))
    }

    /**
     * 校验验证码
     */
    fun checkVerifyCode(countryCode: String, phoneNum: String, code: String, reason: VerifyCodeReason): r<CheckVerifyCodeResponse> {
        val body = JsonObject().run {
            addProperty("country_code", countryCode)
            addProperty("phone_number", phoneNum)
            // The code is sent under the key code, unlike the verification_code key used by the
            // binding and reset calls.
            addProperty("code", code)
            addProperty("reason", reason.arg)
            this
        }
        val requestBody = body.jsonToRequestBody()
        // Uses the transformer defaults, so unlike sendVerifyCode it sets no needShowToast flag.
        return RequestHelper.handle(loginApi.checkVerifyCode(requestBody))
                .compose(RequestHelper.transformer())
    }

    /**
     * 校验当前手机号
     * @param countryCode 手机号国家代码
     * @param phoneNum 手机号码
     * @param validOnly 为 true 时请求中带上 check_type = "valid"
     */
    fun validatePhone(countryCode: String, phoneNum: String, validOnly: Boolean): r<ValidatePhoneResponse> {
        val body = JsonObject().run {
            addProperty("country_code", countryCode)
            addProperty("phone_number", phoneNum)
            // check_type is added only when validOnly is true; otherwise the body has just the two
            // phone fields.
            if(validOnly) {
                addProperty("check_type", "valid")
            }
            this
        }
        val requestBody = body.jsonToRequestBody()
        return RequestHelper.handle(loginApi.validatePhoneNumber(requestBody))
                .compose(RequestHelper.transformer())
    }

    /**
     * 绑定手机号
     * @param countryCode 手机号国家代码
     * @param phoneNum 手机号码
     * @param password 密码
     * @param verification_code 验证码
     */
    fun bindPhone(countryCode: String, phoneNum: String, password: String, verification_code: String): r<BindResponsInfo> {
        val body = JsonObject().run {
            addProperty("country_code", countryCode)
            addProperty("phone_number", phoneNum)
            addProperty("password", password)
            // Password and verification code go together in one flat body to bindMobile.
            addProperty("verification_code", verification_code)
            this
        }
        val requestBody = body.jsonToRequestBody()
        return RequestHelper.handle(loginApi.bindMobile(requestBody))
                .compose(RequestHelper.transformer(needShowToast = true))
    }

    /**
     * 修改手机号
     *
     * @param countryCode: 手机号国家代码
     * @param phoneNumber: 手机号
     * @param oldVerifyCode: 旧手机号验证码
     * @param newVerifyCode: 新手机号验证码
     */
    fun changePhone(countryCode: String?, phoneNumber: String,oldVerifyCode: String, newVerifyCode: String): r<BindResponsInfo> {
        val body = JsonObject().run {
            // countryCode may be null. Gson's addProperty stores a null string as JsonNull, so the
            // key is kept with a null value rather than dropped.
            addProperty("country_code", countryCode)
            addProperty("phone_number", phoneNumber)
            addProperty("old_verification_code", oldVerifyCode)
            addProperty("new_verification_code", newVerifyCode)
            this
        }
        val requestBody = body.jsonToRequestBody()
        // Both the old and the new verification codes go in one request to bindMobileV3.
        return RequestHelper.handle(loginApi.bindMobileV3(requestBody))
                .compose(RequestHelper.transformer(needShowToast = true))
    }

    /**
     * 校验手机号验证码
     *
     * @param countryCode: 手机号国家代码
     * @param phoneNum: 手机号
     * @param verification_code: 验证码
     */
    fun verifyPhoneBinding(countryCode: String,phoneNum: String,verification_code: String): r<BindResponsInfo> {
        val body = JsonObject().run {
            addProperty("country_code", countryCode)
            addProperty("phone_number", phoneNum)
            addProperty("verification_code", verification_code)
            this
        }
        val requestBody = body.jsonToRequestBody()
        // Sends the same fields as bindPhone without the password, this time to rebindMobile.
        return RequestHelper.handle(loginApi.rebindMobile(requestBody))
                .compose(RequestHelper.transformer(needShowToast = true))
    }

    /**
     * 切换绑定方式
     *
     * @param changeBindMethod: 要切换到的绑定方式
     */
    fun switchBindMethod(changeBindMethod: String): r<BaseResponse> {
        val body = JsonObject().run {
            // The key is camelCase changeBindMethod, unlike the snake_case keys in the other
            // bodies.
            addProperty("changeBindMethod", changeBindMethod)
            this
        }
        val requestBody = body.jsonToRequestBody()
        return RequestHelper.handle(loginApi.changeBind(requestBody))
                .compose(RequestHelper.transformer(needShowToast = true))
    }

}
