/*
 * Builds the form for the password login call to v2/login: device details and app version are
 * gathered when the object is constructed, followed by the country code, phone number and password
 * under mobile[...] keys.
 */
package com.renrorel.coterie.ui.login

import com.renrorel.coterie.MyApp
import com.renrorel.coterie.ui.base.BaseAppRequest
import com.renrorel.coterie.utils.LogUtils

class LoginWithPwdRequest(countryCode: String, phone: String, pwd: String) : BaseAppRequest("v2/login") {
    init {
        AddParam("device_id", LogUtils.getDeviceId(MyApp.instance))
        AddParam("device_name", LogUtils.getDeviceName())
        AddParam("device_type", LogUtils.getDeviceType())
        AddParam("device_system", LogUtils.getDeviceSystem())
        AddParam("app_version", LogUtils.getVersionCode(MyApp.instance).toString())
        AddParam("mobile[country_code]", countryCode)
        AddParam("mobile[phone_number]", phone)
        AddParam("mobile[password]", pwd)
    }
}
