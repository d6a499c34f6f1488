/*
 * Declares the Retrofit endpoints for one-to-one and group chat: blocking and unblocking, read
 * receipts, fetching the chat token, and creating, joining, transferring, leaving and dissolving
 * group chats. Each method only describes an HTTP request, and its relative path resolves against
 * the client's base URL. Most methods return a cold Observable of Response, so no request is sent
 * until subscription, and the caller reads the status code and body itself. Typed bodies go
 * through the client's converter, while RequestBody parameters are sent exactly as the caller
 * built them.
 */
package com.renrorel.coterie.network.service

import com.google.gson.JsonObject
import com.renrorel.coterie.api.request.FetchReadCount
import com.renrorel.coterie.api.request.Identifier
import com.renrorel.coterie.api.request.PostReadCount
import com.renrorel.coterie.api.response.C2CChatResponse
import com.renrorel.coterie.api.response.GetTokenResponse
import com.renrorel.coterie.api.response.IMC2CBlockResponse
import com.renrorel.coterie.api.response.PostReadCountResponse
import com.renrorel.coterie.api.response.TestFetchReadCountResponse
import com.renrorel.coterie.ui.im.event.ApplyGroupChatVerifyRequest
import com.renrorel.coterie.ui.im.event.ChatID
import com.renrorel.coterie.ui.im.event.ChatInfo
import com.renrorel.coterie.ui.im.event.ChatInfoVos
import com.renrorel.coterie.ui.im.event.CompletionStatus
import com.renrorel.coterie.ui.im.event.Conditions
import com.renrorel.coterie.ui.im.event.JoinChat
import com.renrorel.coterie.ui.im.event.SaveChat
import com.renrorel.coterie.ui.im.event.TransferChat
import com.renrorel.coterie.ui.im.event.UpdateChatMemberInfo
import com.renrorel.coterie.ui.login.UserInfo
import io.reactivex.Observable
import okhttp3.RequestBody
import retrofit2.Call
import retrofit2.Response
import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.POST
import retrofit2.http.Path

interface ImChatApi {

    /**
     * Takes a prebuilt RequestBody, so the caller chooses the JSON shape and content type;
     * c2cBlock sends the same kind of body to the matching block path and parses the same
     * IMC2CBlockResponse.
     */
    @POST("v2/im/c2c_unblock")
    fun c2cUnblock(@Body request: RequestBody): Observable<Response<IMC2CBlockResponse>>

    @POST("v2/im/init_c2c_group_contact")
    fun initC2cGroupContact(@Body identifier: RequestBody): Observable<Response<C2CChatResponse>>

    /**
     * updateToRead and fetchAllReadList share the PostReadCount body type but post to different
     * paths and parse different responses, so one request object can feed either call.
     */
    @POST("v2/im/update_to_read")
    fun updateToRead(@Body readCount: PostReadCount): Observable<Response<PostReadCountResponse>>

    @POST("v2/im/read_list")
    fun fetchReadList(@Body readCount: FetchReadCount): Observable<Response<TestFetchReadCountResponse>>


    @GET("v2/im/fetch_token")
    fun fetchToken(): Observable<Response<GetTokenResponse>>

    @POST("v2/im/all_read_list")
    fun fetchAllReadList(@Body readCount: PostReadCount): Observable<Response<TestFetchReadCountResponse>>

    /**
     * 群聊相关
     */
    @POST("v4/group_chat/apply")
    fun applyToJoinChat(@Body identifier: JoinChat): Observable<Response<Void>>

    /**
     * transferChat, exitChat and dissolveChat all send a TransferChat body and return no body, so
     * only the path tells the server which action to take.
     */
    @POST("v4/group_chat/transfer_chat")
    fun transferChat(@Body identifier: TransferChat): Observable<Response<Void>>

    @POST("v4/group_chat/exit_chat")
    fun exitChat(@Body identifier: TransferChat): Observable<Response<Void>>

    @POST("v4/group_chat/dissolve_chat")
    fun dissolveChat(@Body identifier: TransferChat): Observable<Response<Void>>

    @POST("v4/group_chat/chat_info")
    fun fetchChatInfo(@Body id: Identifier): Observable<Response<ChatInfo>>

    @GET("v4/group_chat/conditions")
    fun fetchConditions(): Observable<Response<Conditions>>

    @POST("v4/group_chat/apply_group_chat_verify")
    fun applyGroupChatVerify(@Body request: ApplyGroupChatVerifyRequest): Observable<Response<Void>>

    @POST("v4/group_chat/completion_status")
    fun fetchCompletionStatus(@Body chatId: ChatID): Observable<Response<CompletionStatus>>

    @POST("v4/group_chat/select_open_chat")
    fun selectOpenChat(@Body id: Identifier): Observable<Response<ChatInfoVos>>

    @POST("v4/group_chat/select_my_chat")
    fun selectMyChat(@Body id: Identifier): Observable<Response<ChatInfoVos>>

    /**
     * Uses a v3 open_group path and returns an untyped Gson JsonObject, so callers must read its
     * fields by name.
     */
    @POST("v3/open_group/statistics_chat_view")
    fun fetchChatViewStatistics(@Body body: RequestBody): Observable<Response<JsonObject>>

    @POST("v4/group_chat/select_one_chat")
    fun selectOneChat(@Body body: JoinChat): Observable<Response<ChatInfo>>

    @POST("v2/im/c2c_block")
    fun c2cBlock(@Body body: RequestBody): Observable<Response<IMC2CBlockResponse>>

    @POST("v4/group_chat/edit_member_info_in_chat_group")
    fun editMemberInfo(@Body editMember: UpdateChatMemberInfo): Observable<Response<Void>>

    /**
     * Unlike the rest, returns a plain Call with the body typed as UserInfo, so nothing is sent
     * until the caller executes or enqueues it; Retrofit URL-encodes both path segments.
     */
    @GET("v2/im/{identifier}/profile/{id}")
    fun fetchUserProfile(@Path("identifier") identifier: String, @Path("id") id: String): Call<UserInfo>

    @POST("v4/group_chat/invite_member")
    fun inviteMember(@Body body: JoinChat): Observable<Response<Void>>

    /**
     * Returns a ChatID, the same type fetchCompletionStatus takes as its body.
     */
    @POST("v4/group_chat/save_chat")
    fun saveChat(@Body chat: SaveChat): Observable<Response<ChatID>>
}
