/*
 * Builds the form for the v2/register call: the same device and app-version fields as the login
 * request, then the verification code, bind method, phone number, password and an app[code] value.
 */
package com.renrorel.coterie.ui.login

import com.renrorel.coterie.MyApp
import com.renrorel.coterie.ui.base.BaseAppRequest
import com.renrorel.coterie.utils.LogUtils

class RegisterWithoutPersonInfoRequest(country:String,phone:String,verifyCode:String,pwd:String,code:String) :
    BaseAppRequest("v2/register") {
    init {
        AddParam("device_id",LogUtils.getDeviceId(MyApp.instance))
        AddParam("device_name",LogUtils.getDeviceName())
        AddParam("device_type",LogUtils.getDeviceType())
        AddParam("device_system",LogUtils.getDeviceSystem())
        AddParam("app_version",LogUtils.getVersionCode(MyApp.instance).toString())

        AddParam("verification_code",verifyCode) //验证码
        // Reuses the device type value, so bind_method always equals device_type.
        AddParam("bind_method",LogUtils.getDeviceType())
        AddParam("mobile[country_code]",country)
        AddParam("mobile[phone_number]",phone)
        AddParam("mobile[password]",pwd)

        AddParam("app[code]",code)
    }
}
