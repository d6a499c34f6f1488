/*
 * Declares the Retrofit endpoints for topic comments and their replies: creating, listing,
 * fetching one, liking and unliking, and deleting. Paths are relative and resolve against the base
 * URL of the Retrofit instance that creates the service. The v2 calls carry the space identifier
 * and the topic, comment or reply id in the path, while the v3 delete and cancel-like calls take a
 * RequestBody the caller builds, for example with json2RequestBody. getComments and getReplies
 * page by id cursors: since_id asks for items newer than an id, max_id for older ones, and
 * per_page sets the page size; a null argument leaves that query parameter out of the URL. Each
 * method returns an Observable of a Retrofit Response, so an HTTP error status arrives as a
 * Response to inspect rather than as an error, and a Void body means only the status matters.
 */
package com.renrorel.coterie.network.service

import com.renrorel.coterie.api.response.CommentsResponse
import com.renrorel.coterie.api.response.RepliesResponse
import com.renrorel.coterie.model.CommentBody
import com.renrorel.coterie.model.CommentReply
import com.renrorel.coterie.model.LikeOrUnlikeResponse
import io.reactivex.Observable
import okhttp3.RequestBody
import retrofit2.Response
import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.POST
import retrofit2.http.Path
import retrofit2.http.Query

/**
 * Retrofit builds the implementation at runtime from these annotations; with the RxJava adapter no
 * request is sent until the returned Observable is subscribed, and each new subscription sends the
 * request again.
 */
interface CommentService {

    /**
     * 创建评论
     * @param identifier 空间id
     * @param content 评论内容
     */
    @POST("v2/{identifier}/topics/{topic_id}/comments")
    fun createComment(@Path("identifier") identifier: String,
                      @Path("topic_id") topicId: String,
                      @Body content: CommentBody): Observable<Response<CommentReply>>

    /**
     * 获取评论
     * @param identifier 空间ID
     * @param topicId 主题ID
     * @param sinceId 从这条评论开始到新评论
     * @param maxId 从这条评论开始到旧评论
     * @param perPage 每页条数
     */
    @GET("v2/{identifier}/topics/{topic_id}/comments")
    fun getComments(@Path("identifier") identifier:String,
                    @Path("topic_id") topicId:String,
                    @Query("since_id") sinceId: String?,
                    @Query("per_page") perPage: Int?,
                    @Query("max_id") maxId: String?): Observable<Response<CommentsResponse>>

    /**
     * 评论点赞
     * @param commentId 评论ID
     */
    @POST("v2/{identifier}/comments/{commentId}/like")
    fun likeComment(@Path("identifier") identifier: String,
                    @Path("commentId") commentId: String): Observable<Response<LikeOrUnlikeResponse>>

    /**
     * 获取回复
     * @param identifier 空间id
     * @param commentId 评论id
     * @param maxId 获取此条之前的回复
     * @param perPage 每页条数
     * @param sinceId 获取此条之后到回复
     */
    @GET("v2/{identifier}/comments/{commentId}/replies")
    fun getReplies(@Path("identifier") identifier:String,
                   @Path("commentId") commentId:String,
                   @Query("since_id") sinceId: String?,
                   @Query("per_page") perPage: Int?,
                   @Query("max_id") maxId: String?): Observable<Response<RepliesResponse>>


    /**
     * 新增回复
     * @param identifier 空间ID
     * @param commentId 评论ID
     */
    @POST("v2/{identifier}/comments/{commentId}/replies")
    fun createReply(@Path("identifier") identifier: String,
                    @Path("commentId") commentId: String,
                    @Body content: CommentBody): Observable<Response<CommentReply>>

    /**
     * 回复点赞
     * @param replyID 回复ID
     */
    @POST("v2/{identifier}/replies/{replyID}/like")
    fun likeReply(@Path("identifier") identifier: String,
                  @Path("replyID") replyID: String): Observable<Response<LikeOrUnlikeResponse>>

    /**
     * 删除评论
     */
    @POST("v3/topic/comment/delComment")
    fun deleteComment(@Body jsonBody: RequestBody): Observable<Response<Void>>


    /**
     * 取消评论点赞
     */
    @POST("v3/comments/cancel/like")
    fun cancelCommentLike(@Body jsonBody: RequestBody): Observable<Response<LikeOrUnlikeResponse>>

    /**
     * 删除回复
     */
    @POST("v3/topic/replies/delReply")
    fun deleteReply(@Body jsonBody: RequestBody): Observable<Response<Void>>

    /**
     * 取消回复点赞
     */
    @POST("v3/replies/cancel/like")
    fun cancelReplyLike(@Body jsonBody: RequestBody): Observable<Response<LikeOrUnlikeResponse>>

    /**
     * 获取回复
     * @param identifier 空间ID
     * @param replyID 回复ID
     */
    @GET("v2/{identifier}/replies/{replyID}")
    fun getReply(@Path("identifier") identifier: String,
                 @Path("replyID") replyID: String): Observable<Response<CommentReply>>

    /**
     * 获取评论
     * @param identifier 空间ID
     * @param commentId 评论ID
     */
    @GET("v2/{identifier}/comments/{commentId}")
    fun getCommentReply(@Path("identifier") identifier: String,
                        @Path("commentId") commentId: String): Observable<Response<CommentReply>>
}
