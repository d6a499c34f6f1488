/*
 * Builds the registration request for v3/register/mobile. It sends device details, the
 * verification code, profile fields and the mobile credentials as parameters, and attaches the
 * avatar bytes as a file part.
 */
package com.renrorel.coterie.ui.login

import com.renrorel.coterie.MyApp
import com.renrorel.coterie.ui.base.BaseAppRequest
import com.renrorel.coterie.utils.LogUtils
import okhttp3.MediaType
import okhttp3.RequestBody

class ImprovePersonalInfoRequest(
    country: String,
    phone: String,
    verifyCode: String,
    userName: String,
    gender: String,
    pwd: String,
    bytes: ByteArray
) : BaseAppRequest(url = "v3/register/mobile") {

    init {
        AddParam("device_id", LogUtils.getDeviceId(MyApp.instance))
        AddParam("device_name", LogUtils.getDeviceName())
        AddParam("device_type", LogUtils.getDeviceType())
        AddParam("device_system", LogUtils.getDeviceSystem())
        AddParam("app_version", LogUtils.getVersionName(MyApp.instance).toString())

        AddParam("verification_code", verifyCode)
        AddParam("nickname", userName)
        AddParam("gender", gender)

        // The country code, phone number and password share the mobile[...] key prefix.
        AddParam("mobile[country_code]", country)
        AddParam("mobile[phone_number]", phone)
        AddParam("mobile[password]", pwd)
        // The current time in milliseconds is added to the avatar file name, so successive uploads
        // get different names.
        val requestBody = RequestBody.create(MediaType.parse("image/*"), bytes)
        AddAttachment("avatar", "avatar${System.currentTimeMillis()}.jpg", requestBody)
    }
}
