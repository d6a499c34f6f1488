/*
 * Holds a UserApi proxy built on first use and exposes two of its calls. partManagers lists an
 * area's managers. unBindWeChat posts a JSON object with a single field, e.g.
 * {"verification_code":"123456"}.
 */
package com.renrorel.coterie.network.req

import com.google.gson.JsonObject
import com.renrorel.coterie.network.RetrofitFactory
import com.renrorel.coterie.network.service.UserApi
import com.renrorel.coterie.network.service.json2RequestBody
import com.renrorel.coterie.utils.AppEnvironment

object UserReq {

    private val userApi: UserApi by lazy {
        RetrofitFactory.createClient(AppEnvironment.baseUrl()).create(UserApi::class.java)
    }

    fun partManagers(identifier: String, partitionId: String) = userApi.getAreaManagers(identifier, partitionId)

    /** [code] is the SMS verification code that confirms the unbinding. */
    fun unBindWeChat(code: String) =
        userApi.unbindWechat(JsonObject().json2RequestBody { addProperty("verification_code", code) })
}
