/*
 * Builds requests for notices, join applications, joined chats and assistants through one
 * notification service interface created from the app's base URL. The two notification queries
 * wrap their fields in a JSON request body via jsonToRequestBodyWith. The other methods pass their
 * paging values as separate arguments. Each method returns an Observable of a Retrofit Response.
 */
package com.renrorel.coterie.network.req

import com.google.gson.JsonObject
import com.renrorel.coterie.api.response.JoinSpaceResponse
import com.renrorel.coterie.api.response.NotificationResponse
import com.renrorel.coterie.network.RetrofitFactory
import com.renrorel.coterie.network.service.NotificationApi
import com.renrorel.coterie.network.api.jsonToRequestBodyWith
import com.renrorel.coterie.ui.home.coterie.notices.AggregationMessages
import com.renrorel.coterie.ui.home.coterie.notices.ChatAssistantList
import com.renrorel.coterie.ui.home.coterie.notices.JoinedSpaces
import com.renrorel.coterie.utils.AppEnvironment
import io.reactivex.Observable
import retrofit2.Response

object NotificationRequests {
    private var notificationApi: NotificationApi =
        RetrofitFactory.createClient(AppEnvironment.agreementUrls.baseUrl())
                .create(NotificationApi::class.java)


    //消息
    fun getAggregationMessages(identifier: String): Observable<Response<AggregationMessages>> {
        // The block fills the fresh JsonObject, which here carries only the identifier.
        val postBody = jsonToRequestBodyWith(JsonObject()) {
            addProperty("identifier", identifier)
        }
        return notificationApi.queryFirstNotifications(postBody)
    }

    // 公告 和 paModel 消息
    fun getNotifications(
        identifier: String?,
        type: String,
        page: String,
        per_page: Int
    ): Observable<Response<NotificationResponse>> {
        // Paging works by cursor: page is sent as lastMessageId and per_page as the number
        // pageSize. So page "88" with per_page 20 gives "lastMessageId":"88" and "pageSize":20.
        val postBody = jsonToRequestBodyWith(JsonObject()) {
            // identifier is nullable and is added as is.
            addProperty("identifier",identifier)
            addProperty("producerType",type)
            addProperty("pageSize",per_page)
            addProperty("lastMessageId",page)
        }

        return notificationApi.querySecondNotifications(postBody)
    }

    //申请记录
    fun getJoinSpaces(
        identifier: String,
        page: String,
        per_page: String
    ): Observable<Response<JoinSpaceResponse>> {
        return notificationApi.fetchJoinSpaceApplies(
            identifier = identifier, page = page, per_page = per_page
        )
    }

    //群聊列表
    fun getJoinedSpaces(): Observable<Response<JoinedSpaces>> {
        // Takes no arguments, so no identifier or paging is sent.
        return notificationApi.fetchJoinedSpaces()
    }

    //小助手列表
    fun getChatAssistants(
        identifier: String,
        page: String,
        per_page: String
    ): Observable<Response<ChatAssistantList>> {
        return notificationApi.fetchChatAssistants(
            identifier = identifier,
            page = page,
            per_page = per_page
        )
    }
}
