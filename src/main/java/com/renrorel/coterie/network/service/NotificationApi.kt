/*
 * Declares the Retrofit endpoints for the notification center: join-space applications, a
 * two-level message list, deletion, the user's joined spaces and the chat assistant list. Each
 * returns a cold Observable of Response that sends nothing until subscribed, and paging values go
 * as strings in the query.
 */
package com.renrorel.coterie.network.service

import com.renrorel.coterie.api.response.JoinSpaceResponse
import com.renrorel.coterie.api.response.NotificationResponse
import com.renrorel.coterie.ui.home.coterie.notices.AggregationMessages
import com.renrorel.coterie.ui.home.coterie.notices.ChatAssistantList
import com.renrorel.coterie.ui.home.coterie.notices.JoinedSpaces
import io.reactivex.Observable
import okhttp3.RequestBody
import retrofit2.Response
import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.POST
import retrofit2.http.Query

interface NotificationApi {

    // 入驻邀请列表
    @GET("v4/notifications/join_space_apply_list")
    fun fetchJoinSpaceApplies(
        @Query("identifier") identifier: String,
        @Query("page") page: String,
        @Query("per_page") per_page: String
    ): Observable<Response<JoinSpaceResponse>>

    /**
     * queryFirstList parses AggregationMessages while querySecondList parses NotificationResponse,
     * so the two levels arrive as different types.
     */
    @POST("v3/notification/queryFirstList")
    fun queryFirstNotifications(@Body body: RequestBody): Observable<Response<AggregationMessages>>

    @POST("v3/notification/querySecondList")
    fun querySecondNotifications(@Body body: RequestBody): Observable<Response<NotificationResponse>>

    /**
     * Response<Void> discards any body, so deletion success is read from the status code.
     */
    @POST("v3/notification/del")
    fun deleteNotification(@Body body: RequestBody): Observable<Response<Void>>



    @GET("v3/spaces/joined_spaces_identifiers")
    fun fetchJoinedSpaces(): Observable<Response<JoinedSpaces>>

    // 获取聊天助理列表
    @GET("v3/notifications/chat_chatAssistants_list")
    fun fetchChatAssistants(
        @Query("identifier") identifier: String,
        @Query("page") page: String,
        @Query("per_page") per_page: String
    ): Observable<Response<ChatAssistantList>>
}
