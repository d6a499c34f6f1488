/*
 * Declares member and account endpoints: space lists, member lists and profiles, area managers,
 * moderation, and the signed-in user's own account. Paging values here are Strings, not the Ints
 * TopicApi uses, so callers convert before calling. getSpaceList and fetchSpaceList share one
 * route, as do getUserInfo and fetchMemberInfo. fetchUserInfo differs from them by using users
 * instead of members in its path.
 */
package com.renrorel.coterie.network.service

import com.renrorel.coterie.api.request.MemberCheckResponse
import com.renrorel.coterie.api.response.AllUserResponse
import com.renrorel.coterie.api.response.AreaManagersResponse
import com.renrorel.coterie.api.response.SpaceListResponse
import com.renrorel.coterie.api.response.SpaceTopicResponse
import com.renrorel.coterie.ui.base.BaseResponse
import com.renrorel.coterie.ui.login.RegisterWithoutPersonInfoRequest
import com.renrorel.coterie.ui.login.UserInfo
import io.reactivex.Observable
import okhttp3.RequestBody
import retrofit2.Response
import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.POST
import retrofit2.http.Path
import retrofit2.http.Query
import retrofit2.http.QueryMap

interface UserApi {

    @GET("v2/spaces")
    fun getSpaceList(@Query("page") page: String, @Query("per_page") perPage: String,
                     @Query("mine") mine: String): Observable<Response<SpaceListResponse>>

    @GET("v2/spaces")
    fun fetchSpaceList(@Query("page") page: String, @Query("per_page") perPage: String,
                       @Query("mine") mine: String): Observable<Response<SpaceListResponse>>

    /**
     * Each map entry becomes a query parameter, and Retrofit rejects a null key or value.
     */
    @GET("v2/{identifier}/members")
    fun getUsersWithParams(@Path("identifier") identifier: String,
                           @QueryMap params: Map<String, String>): Observable<Response<AllUserResponse>>

    /**
     * A null userIds leaves the ids parameter out of the URL.
     */
    @GET("v2/{identifier}/members")
    fun getUsers(@Path("identifier") identifier: String, @Query("ids") userIds: String?): Observable<Response<AllUserResponse>>

    /**
     * Both values go in the query string; UserReq.partManagers calls this.
     */
    @GET("v3/prec/partition/managers")
    fun getAreaManagers(@Query("identifier") identifier: String,
                        @Query("partition_id") partitionId: String): Observable<Response<AreaManagersResponse>>

    @GET("v2/{identifier}/members/{id}")
    fun getUserInfo(@Path("identifier") identifier: String, @Path("id") id: String): Observable<Response<UserInfo>>

    @GET("v2/{identifier}/members/{id}")
    fun fetchMemberInfo(@Path("identifier") identifier: String, @Path("id") id: String): Observable<Response<UserInfo>>

    @GET("v2/{identifier}/users/{id}")
    fun fetchUserInfo(@Path("identifier") identifier: String, @Path("id") id: String): Observable<Response<UserInfo>>

    @GET("v2/{identifier}/members/{id}/check")
    fun checkMember(@Path("identifier") identifier: String, @Path("id") id: String): Observable<Response<MemberCheckResponse>>

    /**
     * The caller builds the body; the reply is Void, so only the status is read.
     */
    @POST("v2/user/verification_code")
    fun submitVerifyCode(@Body body: RequestBody): Observable<Response<Void>>

    @GET("v2/user")
    fun fetchCurrentUser(): Observable<Response<UserInfo>>

    @POST("v2/user/nickname")
    fun updateNickname(@Body body: RequestBody): Observable<Response<UserInfo>>

    @GET("v2/user/topics")
    fun fetchSpaceTopics(@Query("page") page: String, @Query("per_page") perPage: String,
                         @Query("type") type: String): Observable<Response<SpaceTopicResponse>>

    /**
     * removeMember uses a v3 route that names everything in the body, while banMember puts the
     * space in the path and the rest in the body.
     */
    @POST("v3/members/remove")
    fun removeMember(@Body body: RequestBody): Observable<Response<BaseResponse>>

    @POST("v2/{identifier}/members/ban")
    fun banMember(@Path("identifier") identifier: String, @Body body: RequestBody): Observable<Response<BaseResponse>>

    // AccountViewModel2.unbanUser lifts a member's mute through deleteUser.
    @POST("v3/members/unban")
    fun deleteUser(@Body body: RequestBody): Observable<Response<Void>>

    /**
     * Gson serializes the RegisterWithoutPersonInfoRequest, and the reply is parsed as a UserInfo.
     */
    @POST("v2/register")
    fun registerUser(@Body body: RegisterWithoutPersonInfoRequest): Observable<Response<UserInfo>>

    /**
     * UserReq.unBindWeChat sends this a body with a single verification_code field.
     */
    @POST("v2/user/wechat/unbind")
    fun unbindWechat(@Body body: RequestBody): Observable<Response<Void>>
}
