/*
 * Declares the topic endpoints: reading, listing, pinning, liking, sharing, labelling, reporting
 * and deleting topics, plus feeds and the member's own lists. Every route with the space in its
 * path is a v2 route. No v3 route here has it in the path: they take it in the query or inside a
 * body the caller builds. Several pairs share one route and differ only in name or reply type,
 * such as likeTopic and like, unlikeTopic and unlike, getTopics and getTopic.
 */
package com.renrorel.coterie.network.service

import com.renrorel.coterie.api.request.CheckShareStateRequestBody
import com.renrorel.coterie.api.request.TopicShareNoteRequest
import com.renrorel.coterie.api.response.AllUserResponse
import com.renrorel.coterie.api.response.ReportResponse
import com.renrorel.coterie.api.response.ShareTopicNoteReponse
import com.renrorel.coterie.api.response.SpaceTopicResponse
import com.renrorel.coterie.api.response.TopicShareResponse
import com.renrorel.coterie.model.AttachmentFile
import com.renrorel.coterie.model.BehaviorAnalysisBody
import com.renrorel.coterie.model.Label
import com.renrorel.coterie.model.LikeOrUnlikeResponse
import com.renrorel.coterie.model.Tips
import com.renrorel.coterie.model.Topic
import com.renrorel.coterie.ui.base.BaseResponse
import com.renrorel.coterie.ui.editor.UploadAttachmentObject
import io.reactivex.Observable
import okhttp3.RequestBody
import retrofit2.Response
import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.POST
import retrofit2.http.Path
import retrofit2.http.Query
import retrofit2.http.QueryMap

interface TopicApi {

    @POST("v2/{identifier}/topics/{id}/share_note")
    fun shareTopicNote(@Path("identifier") identifier: String, @Path("id") id: String,
                       @Body body: TopicShareNoteRequest): Observable<Response<ShareTopicNoteReponse>>

    @POST("v2/{identifier}/topics/{id}/reshare_note")
    fun reshareTopicNote(@Path("identifier") identifier: String, @Path("id") id: String,
                         @Body body: TopicShareNoteRequest): Observable<Response<ShareTopicNoteReponse>>

    /**
     * Posts an UploadAttachmentObject to the space's topic collection, while uploadTopicAttachment
     * posts one to a single topic's URL. Both parse the reply as a Topic.
     */
    @POST("v2/{identifier}/topics")
    fun uploadAttachment(@Path("identifier") identifier: String,
                         @Body attachment: UploadAttachmentObject): Observable<Response<Topic>>

    @POST("v2/{identifier}/topics/{id}")
    fun uploadTopicAttachment(@Path("identifier") identifier: String, @Path("id") id: String,
                              @Body attachment: UploadAttachmentObject): Observable<Response<Topic>>

    /**
     * Each map entry becomes a query parameter, and an empty map sends none. Retrofit rejects a
     * null key or value.
     */
    @GET("v2/{identifier}/topics/{id}")
    fun getTopics(@Path("identifier") identifier: String, @Path("id") id: String,
                  @QueryMap params: Map<String, String>): Observable<Response<Topic>>

    /**
     * Requests the same URL as getTopics without parameters. Retrofit discards a Void body, so
     * callers see only the status and headers.
     */
    @GET("v2/{identifier}/topics/{id}")
    fun getTopic(@Path("identifier") identifier: String, @Path("id") id: String): Observable<Response<Void?>>

    @POST("v3/prec/partition/move_topic")
    fun movePartition(@Body body: RequestBody): Observable<Response<Void?>>

    @GET("v3/prec/partition/topics")
    fun getPartitionTopics(@Query("identifier") identifier: String, @Query("partition_id") partitionId: String,
                           @Query("page") page: Int, @Query("per_page") perPage: Int): Observable<Response<SpaceTopicResponse>>

    @GET("v2/{identifier}/topics")
    fun getSpaceTopics(@Path("identifier") identifier: String, @Query("page") page: Int,
                       @Query("per_page") perPage: Int): Observable<Response<SpaceTopicResponse>>

    @GET("v2/{identifier}/topics")
    fun getTopicsList(@Path("identifier") identifier: String, @Query("page") page: Int, @Query("per_page") perPage: Int,
                      @Query("order") order: String?, @Query("partition_id") partitionId: String?,
                      @Query("label_id") labelId: String?, @Query("tag") tag: String?): Observable<Response<SpaceTopicResponse>>

    /**
     * type is required and is always sent, alongside the page values.
     */
    @GET("v2/{identifier}/members/{user_id}/topics")
    fun getUserTopics(@Path("identifier") identifier: String, @Path("user_id") userId: String, @Query("page") page: Int,
                      @Query("per_page") perPage: Int, @Query("type") type: String): Observable<Response<SpaceTopicResponse>>

    /**
     * The path holds no ids, so the topic to act on is named only inside the caller's RequestBody.
     */
    @POST("v3/topics/delete")
    fun deleteTopic(@Body body: RequestBody): Observable<Response<Void?>>

    @POST("v2/{identifier}/topics/{id}/close")
    fun closeTopic(@Path("identifier") identifier: String, @Path("id") id: String): Observable<Response<Void?>>

    @POST("v3/topics/pin")
    fun pinTopic(@Body body: RequestBody): Observable<Response<Void?>>

    /**
     * Space-level pin and unpin, called through TopicReq.coterieSetToTop and coterieCancelToTop.
     */
    @POST("v2/{identifier}/topics/{id}/pin")
    fun setToTop(@Path("identifier") identifier: String, @Path("id") id: String): Observable<Response<Void>>

    @POST("v2/{identifier}/topics/{id}/unpin")
    fun cancelToTop(@Path("identifier") identifier: String, @Path("id") id: String): Observable<Response<Void>>

    /**
     * Area-level pin and unpin take the topic id in the path and the space identifier in the
     * query, e.g. v3/prec/partition/topics/7/pin?identifier=s1.
     */
    @POST("v3/prec/partition/topics/{id}/pin")
    fun areaSetToTop(@Path("id") id: String, @Query("identifier") identifier: String): Observable<Response<Void>>

    @POST("v3/prec/partition/topics/{id}/unpin")
    fun areaCancelToTop(@Path("id") id: String, @Query("identifier") identifier: String): Observable<Response<Void>>

    /**
     * likeTopic and like send the same POST and parse the same reply, so they are interchangeable.
     */
    @POST("v2/{identifier}/topics/{id}/like")
    fun likeTopic(@Path("identifier") identifier: String, @Path("id") id: String): Observable<Response<LikeOrUnlikeResponse>>

    @POST("v2/{identifier}/topics/{id}/like")
    fun like(@Path("identifier") identifier: String, @Path("id") id: String): Observable<Response<LikeOrUnlikeResponse>>

    /**
     * unlikeTopic and unlike likewise share one route and reply type, and take the topic in the
     * body.
     */
    @POST("v3/topics/unlike")
    fun unlikeTopic(@Body body: RequestBody): Observable<Response<LikeOrUnlikeResponse>>

    @POST("v3/topics/unlike")
    fun unlike(@Body body: RequestBody): Observable<Response<LikeOrUnlikeResponse>>

    /**
     * Tips for a topic and tips for a comment take the same paging parameters; only the path noun
     * differs.
     */
    @GET("v2/{identifier}/topics/{id}/tips")
    fun getTopicTips(@Path("identifier") identifier: String, @Path("id") id: String, @Query("page") page: Int,
                     @Query("per_page") perPage: Int): Observable<Response<Tips>>

    @GET("v2/{identifier}/comments/{id}/tips")
    fun getCommentTips(@Path("identifier") identifier: String, @Path("id") id: String, @Query("page") page: Int,
                       @Query("per_page") perPage: Int): Observable<Response<Tips>>

    @POST("v2/topic_reports")
    fun report(@Body body: RequestBody): Observable<Response<ReportResponse>>

    /**
     * Gson serializes the CheckShareStateRequestBody as the JSON body.
     */
    @POST("v2/{identifier}/share_state")
    fun shareState(@Path("identifier") identifier: String,
                   @Body body: CheckShareStateRequestBody): Observable<Response<TopicShareResponse>>

    @POST("v2/{identifier}/labels/add_topic")
    fun addLabel(@Path("identifier") identifier: String, @Body body: RequestBody): Observable<Response<Label>>

    @POST("v3/topics/remove_label")
    fun removeLabel(@Body body: RequestBody): Observable<Response<Label>>

    // TopicViewModel deletes through hide, favours through delete and unfavours through unhide.
    @POST("v3/topics/delete")
    fun hide(@Body body: RequestBody): Observable<Response<BaseResponse>>

    @POST("v3/topics/unfavorite")
    fun unhide(@Body body: RequestBody): Observable<Response<Void>>

    @POST("v2/{identifier}/topics/{id}/favorite")
    fun delete(@Path("identifier") identifier: String, @Path("id") id: String): Observable<Response<Void>>

    /**
     * offset is sent as a string query value, exactly as the caller passes it.
     */
    @GET("v2/{identifier}/topics/{id}/attachment")
    fun attachment(@Path("identifier") identifier: String, @Path("id") id: String,
                   @Query("offset") offset: String): Observable<Response<AttachmentFile>>

    /**
     * The same QueryMap rule applies as in getTopics: one query parameter per entry.
     */
    @GET("v2/{identifier}/topics/{id}/users")
    fun users(@Path("identifier") identifier: String, @Path("id") id: String,
              @QueryMap params: Map<String, String>): Observable<Response<AllUserResponse>>

    /**
     * A null partition id is left out of the query string.
     */
    @GET("v3/prec/partition/feed")
    fun partitionTopics(@Query("page") page: Int, @Query("per_page") perPage: Int,
                        @Query("partition_id") id: String?): Observable<Response<SpaceTopicResponse>>

    /**
     * Both page and an optional cursor are sent; a null cursor is left out of the URL.
     */
    @GET("v3/feed/topics")
    fun feedTopics(@Query("page") page: Int, @Query("per_page") perPage: Int,
                   @Query("cursor") cursor: String?): Observable<Response<SpaceTopicResponse>>

    /** The member's favorite (liked) topics: in space [identifier], or in all spaces when it is null. */
    @GET("v3/me/favorite_topics")
    fun myFavorites(@Query("page") page: Int, @Query("per_page") perPage: Int,
                    @Query("identifier") identifier: String?): Observable<Response<SpaceTopicResponse>>

    /**
     * Same shape as myFavorites: a null identifier is dropped from the query.
     */
    @GET("v3/me/liked_topics")
    fun myLikes(@Query("page") page: Int, @Query("per_page") perPage: Int,
                @Query("identifier") identifier: String?): Observable<Response<SpaceTopicResponse>>

    /**
     * Gson serializes the BehaviorAnalysisBody, and the reply body is discarded as Void.
     */
    @POST("v3/behavior/report")
    fun postBehavior(@Body body: BehaviorAnalysisBody): Observable<Response<Void>>
}
