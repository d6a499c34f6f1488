/*
 * Posts a VoteRequest to the vote or cancel endpoint at AppEnvironment.baseUrl(). Both calls pass
 * the raw response through RequestHelper.wrap and its transformer, and give an Observable with no
 * body.
 */
package com.renrorel.coterie.api.repo

import com.renrorel.coterie.model.VoteRequest
import com.renrorel.coterie.network.RequestHelper
import com.renrorel.coterie.network.RetrofitFactory
import com.renrorel.coterie.utils.AppEnvironment
import io.reactivex.Observable
import retrofit2.Response
import retrofit2.http.Body
import retrofit2.http.POST

/** Casting and withdrawing a vote on a topic's poll. */
class VoteRepo {

    interface Api {
        @POST("v3/votes/vote")
        fun vote(@Body body: VoteRequest): Observable<Response<Void>>

        @POST("v3/votes/cancel")
        fun voteCancel(@Body body: VoteRequest): Observable<Response<Void>>
    }

    /**
     * Built when the repo is constructed, so the base URL is read once then.
     */
    private val api = RetrofitFactory.createClient(AppEnvironment.baseUrl()).create(Api::class.java)

    fun vote(request: VoteRequest): Observable<Void> =
        RequestHelper.wrap(api.vote(request)).compose(RequestHelper.transformer())

    fun voteCancel(request: VoteRequest): Observable<Void> =
        RequestHelper.wrap(api.voteCancel(request)).compose(RequestHelper.transformer())
}
