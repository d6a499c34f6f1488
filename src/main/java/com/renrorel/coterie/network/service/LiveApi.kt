/*
 * Declares the Retrofit endpoints for live broadcasts: status and enrollment lookups, the host's
 * start, pause, play, end and close actions, sign-up, listing, sharing, replay URLs and moderation
 * of members. Most actions take a raw RequestBody whose fields the caller assembles, while
 * pullInLiveBroadcast and liveRedirect share the typed AccessLiveBody. Each method returns a cold
 * Observable of Response, so nothing is sent until subscription and the caller checks the status
 * itself.
 */
package com.renrorel.coterie.network.service

import com.renrorel.coterie.ui.home.coterie.live.data.AccessLiveBody
import com.renrorel.coterie.ui.home.coterie.live.data.AccessLiveResponse
import com.renrorel.coterie.ui.home.coterie.live.data.LiveCardRedirectTo
import com.renrorel.coterie.ui.home.coterie.live.data.LiveEntryResponse
import com.renrorel.coterie.ui.home.coterie.live.data.LiveListResponse
import com.renrorel.coterie.ui.home.coterie.live.data.LiveReplayResponse
import com.renrorel.coterie.ui.home.coterie.live.data.LiveSignInfo
import com.renrorel.coterie.ui.home.coterie.live.data.ShareLiveResponse
import com.renrorel.coterie.ui.home.coterie.live.data.SuccessResponse
import io.reactivex.Observable
import okhttp3.RequestBody
import retrofit2.Response
import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.POST
import retrofit2.http.Query

interface LiveApi {

    /**
     * 触发拉入直播主页广播
     */
    @POST("v3/live/pullInLiveBroadcast")
    fun pullInLiveBroadcast(@Body request: AccessLiveBody): Observable<Response<AccessLiveResponse>>

    /**
     * Parses the same AccessLiveResponse type as pullInLiveBroadcast, so one handler can read both
     * results.
     */
    @GET("v3/live/liveStatus")
    fun fetchLiveStatus(@Query("liveId") liveId: String): Observable<Response<AccessLiveResponse>>

    /**
     * endLive, startLive and closeLive share one request and response shape and differ only in
     * path.
     */
    @POST("v3/live/endLive")
    fun endLive(@Body request: RequestBody): Observable<Response<SuccessResponse>>

    @POST("v3/live/startLive")
    fun startLive(@Body request: RequestBody): Observable<Response<SuccessResponse>>

    @POST("v3/live/closeLive")
    fun closeLive(@Body request: RequestBody): Observable<Response<SuccessResponse>>

    @GET("v3/live/getEnrollInfo")
    fun fetchEnrollInfo(@Query("liveId") liveId: String): Observable<Response<LiveSignInfo>>

    /**
     * Both ids go as query parameters, so identifier "a" and liveId "b" yield
     * playBackUrl?identifier=a&liveId=b.
     */
    @GET("v3/live/playBackUrl")
    fun fetchPlaybackUrl(
        @Query("identifier") identifier: String,
        @Query("liveId") liveId: String
    ): Observable<Response<LiveReplayResponse>>

    @GET("v3/live/shareLiveInfo")
    fun fetchShareLiveInfo(
        @Query("liveId") liveId: String
    ): Observable<Response<ShareLiveResponse>>

    @POST("v3/live/liveRedirect")
    fun liveRedirect(
        @Body request: AccessLiveBody
    ): Observable<Response<LiveCardRedirectTo>>

    /**
     * Response<Void> discards any body, so a sign-up result is judged only by the HTTP status.
     */
    @POST("v3/live/signUp")
    fun signUpLive(
        @Body request: RequestBody
    ): Observable<Response<Void>>

    /**
     * 直播暂停
     */
    @POST("v3/live/pause")
    fun pauseLive(@Body body: RequestBody): Observable<Response<Void>>

    /**
     * 直播开始
     */
    @POST("v3/live/play")
    fun playLive(@Body body: RequestBody): Observable<Response<Void>>

    @POST("v3/live/list")
    fun listLives(
        @Body body: RequestBody
    ): Observable<Response<LiveListResponse>>

    /**
     * kickOutMember and forbidLiveMember take raw bodies, so the target member and live are
     * whatever fields the caller puts in.
     */
    @POST("v3/live/kickOut")
    fun kickOutMember(@Body body: RequestBody): Observable<Response<Void>>

    @POST("v3/live/forbidden")
    fun forbidLiveMember(@Body body: RequestBody): Observable<Response<Void>>

    @POST("v3/live/visitCircle")
    fun visitLiveCircle(
        @Body request: RequestBody
    ): Observable<Response<LiveEntryResponse>>

    @POST("v3/live/operateAnnunciate")
    fun operateAnnunciate(@Body request: RequestBody): Observable<Response<Void>>

    @POST("v3/live/operateReplay")
    fun operateReplay(@Body request: RequestBody): Observable<Response<Void>>
}
