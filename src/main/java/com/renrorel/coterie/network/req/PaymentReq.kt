/*
 * Wraps two POST endpoints through a private proxy that is created on first use. Each endpoint
 * takes only the space identifier in its path and returns no body, so callers judge success from
 * the Response status alone.
 */
package com.renrorel.coterie.network.req

import com.renrorel.coterie.network.RetrofitFactory
import com.renrorel.coterie.utils.AppEnvironment
import io.reactivex.Observable
import retrofit2.Response
import retrofit2.http.POST
import retrofit2.http.Path

/** The member's answer to a space's paid-access prompt: pay for it, or give it up. */
object PaymentReq {

    private val api: Api by lazy { RetrofitFactory.createClient(AppEnvironment.baseUrl()).create(Api::class.java) }

    interface Api {
        /**
         * Neither route sends a body: the identifier in the path is the whole request.
         */
        @POST("v2/spaces/{identifier}/pay_auth")
        fun payAuth(@Path("identifier") identifier: String): Observable<Response<Void>>

        @POST("v2/spaces/{identifier}/discard_authority")
        fun discardAuthority(@Path("identifier") identifier: String): Observable<Response<Void>>
    }

    /**
     * Returns the proxy's Observable unchanged, and a Retrofit Observable sends nothing until it
     * is subscribed.
     */
    fun payAuth(identifier: String) = api.payAuth(identifier)
    fun discardAuthority(identifier: String) = api.discardAuthority(identifier)
}
