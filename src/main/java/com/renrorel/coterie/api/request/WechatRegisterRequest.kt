package com.renrorel.coterie.api.request

import androidx.annotation.Keep

/** Registers a WeChat user with a phone number; [code] is the SMS verification code. */
@Keep
class WechatRegisterRequest(
    val app: App, val app_version: String, val channel: String, val device_model: String,
    val os_version: String, val device_brand: String, val mobile: Mobile, val source: String, val code: String
)
