/*
 * Wraps UserApi calls for the current user, spaces and members, passing each API stream through
 * RequestHelper.compat and then RequestHelper.applyToast(). Calls scoped to a space also hand
 * their identifier to applyToast, while the rest use its defaults. Request bodies are built here
 * as Gson JsonObjects and converted with jsonToRequestBody or jsonToRequestBodyWith, but
 * registration sends its request object as it is.
 */
package com.renrorel.coterie.network.repository

import com.google.gson.JsonObject
import com.renrorel.coterie.MyApp
import com.renrorel.coterie.api.request.MemberCheckResponse
import com.renrorel.coterie.api.response.SpaceListResponse
import com.renrorel.coterie.api.response.SpaceTopicResponse
import com.renrorel.coterie.network.RequestHelper
import com.renrorel.coterie.network.service.UserApi
import com.renrorel.coterie.network.api.jsonToRequestBody
import com.renrorel.coterie.network.api.jsonToRequestBodyWith
import com.renrorel.coterie.ui.base.BaseResponse
import com.renrorel.coterie.ui.login.RegisterWithoutPersonInfoRequest
import com.renrorel.coterie.ui.login.UserInfo
import io.reactivex.Observable as r
import org.kodein.di.KodeinAware
import org.kodein.di.android.closestKodein
import org.kodein.di.generic.instance

class UserRepository : KodeinAware {

    override val kodein by closestKodein(MyApp.instance)
    /**
     * Fetched from the MyApp.instance container on first access.
     */
    private val userApi: UserApi by instance()

    fun fetchCurrentUser(): r<UserInfo> {
        // r.a composes the shared response transformer onto the request
        return RequestHelper
                .compat(userApi.fetchCurrentUser())
                .compose(RequestHelper.applyToast())
    }

    fun updateNickname(nickname: String): r<UserInfo> {
        // The body is {"nickname": nickname}, and the string is not checked here, so an empty name
        // is still sent.
        val nameJson = JsonObject().apply { addProperty("nickname", nickname) }
        return RequestHelper
                .compat(userApi.updateNickname(nameJson.jsonToRequestBody()))
                .compose(RequestHelper.applyToast())
    }

    fun fetchSpaceTopics(page: Int, type: String): r<SpaceTopicResponse> {
        // The page number is sent as text with a fixed page size of 25, so page = 2 passes ("2",
        // "25", type).
        return RequestHelper
                .compat(userApi.fetchSpaceTopics(page.toString(), "25", type))
                .compose(RequestHelper.applyToast())
    }

    fun checkMember(identifier: String, userID: String): r<MemberCheckResponse> {
        return RequestHelper
                .compat(userApi.checkMember(identifier, userID))
                .compose(RequestHelper.applyToast(identifier = identifier))
    }

    fun fetchSpaceList(page: String, per_page: String): r<SpaceListResponse> {
        // The third argument is always the text "true", produced by true.toString().
        return RequestHelper
                .compat(userApi.fetchSpaceList(page, per_page, true.toString()))
                .compose(RequestHelper.applyToast())
    }

    fun fetchMemberInfo(identifier: String, userId: String): r<UserInfo> {
        return RequestHelper
            .compat(userApi.fetchMemberInfo(identifier, userId))
            .compose(RequestHelper.applyToast(identifier = identifier))
    }

    fun fetchUserInfo(identifier: String, userId: String): r<UserInfo> {
        return RequestHelper
            .compat(userApi.fetchUserInfo(identifier, userId))
            .compose(RequestHelper.applyToast(identifier = identifier))
    }

    fun removeMember(identifier: String, userId: String, removeData: String): r<BaseResponse> {
        // Unlike banMember, the identifier goes into the body together with id and remove_data
        // instead of as a separate argument.
        return RequestHelper
            .compat(userApi.removeMember(JsonObject().apply {
                addProperty("identifier", identifier)
                addProperty("id", userId)
                addProperty("remove_data", removeData)
            }.jsonToRequestBody()))
            .compose(RequestHelper.applyToast(identifier = identifier))
    }

    fun banMember(identifier: String, id: String, name: String, banned_days: String): r<BaseResponse> {

        // The identifier goes to banMember as its own argument, and only id and banned_days form
        // the body, with banned_days passed through as given.
        return RequestHelper
            .compat(userApi.banMember(identifier, JsonObject().apply {
                addProperty("id", id)
                addProperty("banned_days", banned_days)
            }.jsonToRequestBody()))
            .compose(RequestHelper.applyToast(identifier = identifier))
    }

    fun deleteUser(identifier: String, userId: String): r<Void> {
        // The block adds identifier and id to the new JsonObject handed to jsonToRequestBodyWith,
        // and the body comes from that call.
        return RequestHelper
            .compat(userApi.deleteUser(jsonToRequestBodyWith(JsonObject()) {
                addProperty("identifier", identifier)
                addProperty("id", userId)
            }))
            .compose(RequestHelper.applyToast(identifier = identifier))
    }

    fun registerUser(requestBody: RegisterWithoutPersonInfoRequest): r<UserInfo> {
        // The request object goes to the API unchanged, with no JsonObject step.
        return RequestHelper
                .compat(userApi.registerUser(requestBody))
                .compose(RequestHelper.applyToast())
    }
}
