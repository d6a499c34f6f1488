/*
 * Declares the Retrofit endpoints for spaces, their members and co-admins, join applications,
 * permissions, paid joining, reports and sign-in. Retrofit generates the implementation and
 * resolves each relative path against its base URL. Nearly every method returns an Observable of
 * Response<T>, so nothing is sent until subscription. A non-2xx status arrives as a Response the
 * caller must check rather than as an error, while I/O failures still reach onError. Methods keep
 * no state and need no call order.
 */
package com.renrorel.coterie.network.service

import com.renrorel.coterie.api.http.UrlParseResponse
import com.renrorel.coterie.api.request.CheckPermissionBody
import com.renrorel.coterie.api.request.CheckPermissionsBody
import com.renrorel.coterie.api.request.CoterieId
import com.renrorel.coterie.api.request.GetPermissionByNameResponse
import com.renrorel.coterie.api.request.UpdatePermissionBody
import com.renrorel.coterie.api.response.AllUserResponse
import com.renrorel.coterie.api.response.CategoriesResponse
import com.renrorel.coterie.api.response.CheckCodeResponse
import com.renrorel.coterie.api.response.CoterieColorResponse
import com.renrorel.coterie.api.response.CoterieDetailResponse
import com.renrorel.coterie.api.response.GetWxPayInfoResponse
import com.renrorel.coterie.api.response.JoinSpaceResponse
import com.renrorel.coterie.api.response.MyLevelResponse
import com.renrorel.coterie.api.response.PermissionResponse
import com.renrorel.coterie.api.response.PermissionsResponse
import com.renrorel.coterie.api.response.ReJoinPaySpaceResponse
import com.renrorel.coterie.api.response.ReplyMessage
import com.renrorel.coterie.api.response.ReplyMessagesResponse
import com.renrorel.coterie.api.response.ReportResponse
import com.renrorel.coterie.api.response.SpaceListResponse
import com.renrorel.coterie.model.Apply
import com.renrorel.coterie.model.Coterie
import com.renrorel.coterie.model.JoinFeeSpace
import com.renrorel.coterie.model.RenewalModel
import com.renrorel.coterie.model.SignInModel
import com.renrorel.coterie.model.UserId
import com.renrorel.coterie.model.po.RewardRecord
import com.renrorel.coterie.ui.base.BaseResponse
import com.renrorel.coterie.ui.login.UserInfo
import io.reactivex.Observable
import okhttp3.RequestBody
import okhttp3.ResponseBody
import retrofit2.Response
import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.Path
import retrofit2.http.POST
import retrofit2.http.Query
import retrofit2.http.QueryMap

/**
 * Annotation strings, not Kotlin parameter names, decide what is sent, and they mix snake_case
 * such as per_page with camelCase such as applyId.
 */
interface CoterieApi {

    /**
     * Same URL as setCoAdmins, but the UserId is serialized by the converter and the reply is
     * parsed as AllUserResponse.
     */
    @POST("v2/{identifier}/co_admins")
    fun addCoAdmins(@Path("identifier") identifier: String, @Body memberId: UserId): Observable<Response<AllUserResponse>>

    /**
     * The RequestBody is written as given, with its own media type, so the caller is responsible
     * for building the exact payload this endpoint expects.
     */
    @POST("v2/{identifier}/co_admins")
    fun setCoAdmins(@Path("identifier") identifier: String, @Body params: RequestBody): Observable<Response<AllUserResponse>>

    /**
     * Every map entry becomes one query parameter, so an empty map sends none; Retrofit rejects a
     * null key or value in a QueryMap with IllegalArgumentException.
     */
    @GET("v2/{identifier}/members")
    fun getMembers(@Path("identifier") identifier: String, @QueryMap params: Map<String, String>): Observable<Response<AllUserResponse>>

    @GET("v2/{identifier}/members/search")
    fun searchMembers(@Path("identifier") identifier: String, @QueryMap params: Map<String, String>): Observable<Response<AllUserResponse>>

    @GET("v2/spaces/my_level")
    fun getMyLevel(@Query("identifier") identifier: String, @Query("member_id") memberId: String): Observable<Response<MyLevelResponse>>

    @GET("v2/spaces/{identifier}")
    fun getSpace(@Path("identifier") identifier: String): Observable<Response<Coterie>>

    @GET("v2/categories")
    fun getCategories(): Observable<Response<CategoriesResponse>>

    /**
     * Page and page size are strings, so the caller formats the numbers; getRewardDetail takes Int
     * and lets Retrofit call toString instead.
     */
    @GET("v2/{identifier}/applies")
    fun getApplies(@Path("identifier") identifier: String, @Query("page") page: String, @Query("per_page") perPage: String): Observable<Response<JoinSpaceResponse>>

    @GET("v4/join/applyHistoryList")
    fun getApplyHistory(@Query("identifier") identifier: String, @Query("userId") userId: String,
                        @Query("applyId") applyId: String): Observable<Response<JoinSpaceResponse>>

    @GET("v2/join_requests")
    fun getJoinRequests(@Query("page") page: String, @Query("per_page") perPage: String): Observable<Response<JoinSpaceResponse>>

    /**
     * Kotlin fills the defaults before the generated proxy sees the call, so omitting partitionId
     * leaves it null and Retrofit drops partition_id, while fromApp still sends from_app=true.
     */
    @GET("v3/permission/group_permissions")
    fun getGroupPermissions(@Query("identifier") identifier: String,
                            @Query("role_code") roleCode: String,
                            @Query("partition_id") partitionId: String? = null,
                            @Query("from_app") fromApp: Boolean = true): Observable<Response<PermissionsResponse>>

    @GET("v2/{identifier}/member/apply")
    fun getMemberApply(@Path("identifier") identifier: String, @Query("member_id") memberId: String): Observable<Response<Apply>>

    @GET("v4/join/applyReplies")
    fun getApplyReplyList(@Query("id") applyId: String): Observable<Response<ReplyMessagesResponse>>

    @GET("v4/join_requests/apply_info")
    fun getApplyInfo(@Query("applyId") applyId: String): Observable<Response<Apply>>

    /**
     * A null from is left out of the query, so enterSpace(id, null) sends the same request as
     * enterSpaceById(id).
     */
    @GET("v1/spaces/{identifier}/enter")
    fun enterSpace(@Path("identifier") identifier: String, @Query("from") from: String?): Observable<Response<CoterieDetailResponse>>

    @GET("v1/spaces/{identifier}/enter")
    fun enterSpaceById(@Path("identifier") identifier: String): Observable<Response<CoterieDetailResponse>>

    /**
     * The argument is sent, URL-encoded, as the url query parameter whatever its Kotlin name;
     * parseUrlWithType hits the same path with an extra parseType.
     */
    @GET("v3/common/parse")
    fun parseUrl(@Query("url") creatorId: String): Observable<Response<UrlParseResponse>>

    @GET("v3/common/parse")
    fun parseUrlWithType(@Query("url") creatorId: String, @Query("parseType") parseType: String): Observable<Response<UrlParseResponse>>

    @GET("v2/recommended_spaces")
    fun getRecommendedSpaces(): Observable<Response<SpaceListResponse>>

    /**
     * Without the Response wrapper, a non-2xx status makes the Observable fail with HttpException
     * and a success emits the raw body, which the subscriber must read and close.
     */
    @GET("v1/qrcodes/members/{id}/wxapp")
    fun getWxAppQrcode(@Path("id") id: String): Observable<ResponseBody>

    @GET("v2/reward_detail")
    fun getRewardDetail(@Query("identifier") identifier: String, @Query("page") page: Int, @Query("per_page") perPage: Int): Observable<Response<RewardRecord>>

    @GET("v4/allThemes")
    fun getAllThemes() : Observable<Response<CoterieColorResponse>>

    /**
     * A Response<Void> never carries a body, so success is judged only from the status code, here
     * and in every other Void endpoint below.
     */
    @POST("v3/permission/update")
    fun updatePermission(@Body body: UpdatePermissionBody): Observable<Response<Void>>

    @POST("v3/permission/checks")
    fun checkPermissions(@Body body: CheckPermissionsBody): Observable<Response<PermissionResponse>>

    @POST("v3/permission/check")
    fun checkPermission(@Body bodyCheck: CheckPermissionBody): Observable<Response<GetPermissionByNameResponse>>

    /**
     * This and the raw-body POSTs after it through destroyAvatar leave the payload layout to the
     * caller; Retrofit sends the bytes unchanged.
     */
    @POST("v3/spaces/existSpace")
    fun existSpace(@Body body: RequestBody): Observable<Response<Void>>

    @POST("v3/joinRequest/del")
    fun deleteJoinRequest(@Body body: RequestBody): Observable<Response<Void>>

    @POST("v3/spaces/destroySpace")
    fun destroySpace(@Body body: RequestBody): Observable<Response<Void>>

    @POST("v3/spaces/delCoAdmin")
    fun deleteCoAdmin(@Body body: RequestBody): Observable<Response<Void>>

    @POST("v4/spaces/add_apply_join")
    fun addApplyJoin(@Body body: RequestBody): Observable<Response<Void>>

    @POST("v4/join/ignoreApply")
    fun ignoreApply(@Body body: RequestBody): Observable<Response<Void>>

    @POST("v4/join_requests/apply_reject")
    fun rejectApply(@Body body: RequestBody): Observable<Response<Void>>

    /**
     * Despite the get prefix this is a POST, and its reply is parsed as a single ReplyMessage
     * rather than the ReplyMessagesResponse returned by getApplyReplyList.
     */
    @POST("v4/join_requests/apply_replies")
    fun getApplyReplies(@Body body: RequestBody): Observable<Response<ReplyMessage>>

    @POST("v4/member/destroyAvatar")
    fun destroyAvatar(@Body body: RequestBody): Observable<Response<Void>>

    @POST("v2/{identifier}/me/confirm_deadline_alert ")
    fun confirmDeadlineAlert(@Path("identifier") identifier: String): Observable<Response<Void>>

    @POST("v2/check_invitation_codes")
    fun checkInvitationCodes(@Body jsonCode: RequestBody): Observable<Response<CheckCodeResponse>>

    /**
     * The apply id is substituted into the path, URL-encoded, instead of being sent as a query or
     * body field.
     */
    @POST("v2/join_requests/{apply_id}/approve")
    fun approveJoinRequest(@Path("apply_id") applyId: String): Observable<Response<Void>>

    @POST("v2/spaces/reorder")
    fun reorderSpaces(@Body body: CoterieId): Observable<Response<Void>>

    @POST("v2/spaces/{identifier}/set_bool_option")
    fun setBoolOption(@Path("identifier") identifier: String, @Body body: RequestBody): Observable<Response<Void>>

    @POST("v2/spaces/{identifier}/set_join_fee")
    fun setJoinFee(@Path("identifier") identifier: String, @Body body: RequestBody): Observable<Response<Void>>

    @POST("v2/spaces/{identifier}/set_join_mode")
    fun setJoinMode(@Path("identifier") identifier: String, @Body body: RequestBody): Observable<Response<Void>>

    @POST("v2/spaces/{identifier}/notice_topic")
    fun createNoticeTopic(@Path("identifier") identifier: String, @Body params: RequestBody): Observable<Response<Void>>

    @POST("v2/spaces/{identifier}/renew")
    fun renewSpace(@Path("identifier") identifier: String): Observable<Response<Void>>

    @POST("v2/spaces/{identifier}/terminate")
    fun terminateSpace(@Path("identifier") identifier: String): Observable<Response<Void>>

    @POST("v2/spaces/{identifier}/rejoin")
    fun rejoinSpace(@Path("identifier") identifier: String): Observable<Response<ReJoinPaySpaceResponse>>

    /**
     * Unlike renewSpace and terminateSpace, which reply with Void, free_join takes a body and
     * parses the reply as UserInfo.
     */
    @POST("v2/spaces/{identifier}/free_join")
    fun freeJoinSpace(@Path("identifier") identifier: String, @Body body: RequestBody): Observable<Response<UserInfo>>

    @POST("v2/spaces/{identifier}/transfer")
    fun transferSpace(@Path("identifier") identifier: String, @Body body: RequestBody): Observable<Response<Void>>

    /**
     * Same path as the GET in getSpace; as a POST with a body it returns the space parsed as
     * Coterie.
     */
    @POST("v2/spaces/{identifier}")
    fun updateSpace(@Path("identifier") identifier: String, @Body body: RequestBody): Observable<Response<Coterie>>

    /**
     * Takes a typed JoinFeeSpace that the converter serializes, and parses the reply as
     * GetWxPayInfoResponse.
     */
    @POST("v2/spaces/fee_join_the_spaces")
    fun feeJoinSpace(@Body params: JoinFeeSpace): Observable<Response<GetWxPayInfoResponse>>

    @POST("v2/spaces/renewal/up")
    fun renewalUp(@Body params: RenewalModel): Observable<Response<BaseResponse>>

    @POST("v2/space_reports")
    fun reportSpace(@Body params: RequestBody): Observable<Response<ReportResponse>>

    @POST("v2/sign_in")
    fun signIn(@Body params: RequestBody): Observable<Response<SignInModel>>

}
