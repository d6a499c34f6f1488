/*
 * Wraps UserApi calls for spaces, users, area managers, user info and verification codes. It uses
 * one client built for AppEnvironment's base URL the first time the object is used. Most methods
 * pass their arguments straight through. getAllUsers builds a query map, and submitVerifyCode
 * builds a JSON body. Each method returns the API's Observable of the Retrofit Response without
 * subscribing to it.
 */
package com.renrorel.coterie.network.req

import com.google.gson.JsonObject
import com.renrorel.coterie.api.response.AllUserResponse
import com.renrorel.coterie.api.response.AreaManagersResponse
import com.renrorel.coterie.api.response.SpaceListResponse
import com.renrorel.coterie.network.NetworkClient
import com.renrorel.coterie.network.service.UserApi
import com.renrorel.coterie.network.service.json2RequestBody as toRequestBodyJson
import com.renrorel.coterie.ui.login.UserInfo
import com.renrorel.coterie.utils.AppEnvironment
import io.reactivex.Observable as r
import retrofit2.Response

object UserRequest {
    private val userApi = NetworkClient
            .createClient(AppEnvironment.baseUrl())
            .create(UserApi::class.java)
    
    fun getSpaceList(page: String, per_page: String): r<Response<SpaceListResponse>> {
        // mine is always the string "true", so a caller cannot ask for the list with it unset or
        // false.
        val mine = true.toString()
        return userApi.getSpaceList(page, per_page, mine)
    }
    
    fun getAllUsers(identifier: String, page: Int = 1, filter: String? = null, sort: String? = null, perPage: String? = null, tid: String? = null): r<Response<AllUserResponse>> {
        // Only page is always sent. Optional values that are null are left out of the map, not
        // sent as empty. For example, getAllUsers("x", 2, sort = "new") sends page=2 and sort=new
        // only.
        val params = HashMap<String, String>()
        params["page"] = page.toString()
        filter?.let { params["filter"] = it }
        sort?.let { params["sort"] = it }
        perPage?.let { params["per_page"] = it }
        tid?.let { params["tid"] = it }
        return userApi.getUsersWithParams(identifier, params)
    }
    
    fun getUsers(identifier: String, userIds: String?): r<Response<AllUserResponse>> {
        // userIds may be null and is passed through as is.
        return userApi.getUsers(identifier, userIds)
    }
    
    fun getAreaManagers(identifier: String, partId: String): r<Response<AreaManagersResponse>> {
        return userApi.getAreaManagers(identifier, partId)
    }
    
    // index is not sent with the request.
    fun getUserInfo(identifier: String,
                    userId: String, index: Int = 1): r<Response<UserInfo>> {
        return userApi.getUserInfo(identifier,userId)
    }
    
    fun submitVerifyCode(verifyCode: String): r<Response<Void>> {
        // The block adds verification_code to a new JsonObject, and the imported json2RequestBody
        // helper turns it into the request body.
        return userApi.submitVerifyCode(JsonObject().toRequestBodyJson {
            addProperty("verification_code", verifyCode)
        })
    }
    
}
