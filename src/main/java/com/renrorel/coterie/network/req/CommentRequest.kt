/*
 * Builds one comment-API service from RetrofitFactory.createClient(AppEnvironment.baseUrl()) on
 * first use of the object and forwards each call to it unchanged, returning the Rx Observable of
 * the raw Response.
 */
package com.renrorel.coterie.network.req

import com.renrorel.coterie.model.CommentReply
import com.renrorel.coterie.network.RetrofitFactory
import com.renrorel.coterie.network.service.CommentTipApi as ToTaApi
import com.renrorel.coterie.utils.AppEnvironment
import io.reactivex.Observable
import okhttp3.RequestBody
import retrofit2.Response

object CommentRequest {

    private val toTaApi: ToTaApi = RetrofitFactory
        .createClient(AppEnvironment.baseUrl())
        .create(ToTaApi::class.java)

    /**
     * 话题评论
     */
    fun createComment(
        identifier: String,
        topicId: String,
        requestBody: RequestBody
    ): Observable<Response<CommentReply>> {
        return toTaApi.tipTopic(identifier, topicId, requestBody)
    }

    /**
     * 评论回复
     */
    fun editComment(
        identifier: String,
        commentId: String,
        requestBody: RequestBody
    ): Observable<Response<CommentReply>> {
        // Takes the same body and gives the same result type as createComment, but is keyed by
        // commentId and goes through tipComment, so the request targets a comment rather than a
        // topic.
        return toTaApi.tipComment(identifier, commentId, requestBody)
    }
}
