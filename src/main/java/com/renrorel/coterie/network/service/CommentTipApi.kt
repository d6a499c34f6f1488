/*
 * Declares Retrofit calls that tip either a topic or a comment; both post a caller-built
 * RequestBody to a path keyed by identifier and id and return a cold Observable of the
 * CommentReply response.
 */
package com.renrorel.coterie.network.service

import com.renrorel.coterie.model.CommentReply
import io.reactivex.Observable
import okhttp3.RequestBody
import retrofit2.Response
import retrofit2.http.Body
import retrofit2.http.POST
import retrofit2.http.Path

interface CommentTipApi {
    // 赏他主贴
    @POST("v3/tip/{identifier}/topic/{id}")
    fun tipTopic(@Path("identifier") identifier: String, @Path("id") id: String, @Body body: RequestBody): Observable<Response<CommentReply>>

    // 赏他评论
    @POST("v3/tip/{identifier}/comments/{id}")
    fun tipComment(@Path("identifier") identifier: String, @Path("id") id: String, @Body body: RequestBody): Observable<Response<CommentReply>>
}
