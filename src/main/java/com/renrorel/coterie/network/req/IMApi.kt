/*
 * Holds one lazily built proxy for two group-chat endpoints, and both post a JoinChat that Gson
 * serializes. The first access to api creates the client on the AppEnvironment.baseUrl() value of
 * that moment. Later changes to that value do not reach the cached proxy.
 */
package com.renrorel.coterie.network.req

import com.renrorel.coterie.network.RetrofitFactory
import com.renrorel.coterie.ui.im.event.ChatInfo
import com.renrorel.coterie.ui.im.event.JoinChat
import com.renrorel.coterie.utils.AppEnvironment
import io.reactivex.Observable
import retrofit2.Response
import retrofit2.http.Body
import retrofit2.http.POST

/** Group-chat calls made straight from chat cards. */
object IMApi {

    val api: Api by lazy { RetrofitFactory.createClient(AppEnvironment.baseUrl()).create(Api::class.java) }

    interface Api {
        /** Joins an open group chat without an application. */
        @POST("v4/group_chat/join_chat")
        fun joinChat(@Body body: JoinChat): Observable<Response<Void>>

        /**
         * Sends the same JoinChat body as joinChat, but parses the reply as a ChatInfo.
         */
        @POST("v4/group_chat/select_one_chat")
        fun oneChatInfo(@Body body: JoinChat): Observable<Response<ChatInfo>>
    }
}
