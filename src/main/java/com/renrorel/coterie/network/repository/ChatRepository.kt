/*
 * Starts a one-to-one chat on the server from an identifier and a member id, returning an
 * Observable for the caller to subscribe to. Both methods send the same two-key JSON body and
 * compose transform(identifier); they differ only in which API object carries the request.
 */
package com.renrorel.coterie.network.repository

import com.google.gson.JsonObject
import com.renrorel.coterie.MyApp
import com.renrorel.coterie.api.response.C2CChatResponse
import com.renrorel.coterie.network.api.ChatApi
import com.renrorel.coterie.network.api.jsonToRequestBody
import com.renrorel.coterie.network.req.ImRequests
import com.renrorel.coterie.network.transform
import com.renrorel.coterie.network.wrap
import io.reactivex.Observable as r
import org.kodein.di.KodeinAware
import org.kodein.di.android.closestKodein
import org.kodein.di.generic.instance

class ChatRepository : KodeinAware {

    override val kodein by closestKodein(MyApp.instance)

    /**
     * Resolved from Kodein on first use, not at construction; only queryC2CChat reads it.
     */
    private val chatApi: ChatApi by instance()

    /**
     * The member id goes under the key member_id; e.g. ("g1", "m7") sends identifier g1 and
     * member_id m7.
     */
    fun queryC2CChat(identifier: String, memberID: String): r<C2CChatResponse> =
        wrap(chatApi.initC2CChat(jsonToRequestBody(JsonObject().apply {
            addProperty("identifier", identifier)
            addProperty("member_id", memberID)
        }))).compose(transform(identifier))


    fun queryC2CChatByMember(identifier: String,id: String): r<C2CChatResponse>{
        // Uses ImRequests.getImApi(), read on each call, instead of the injected chatApi. The request
        // body has the same keys as queryC2CChat.
        val imChatApi = ImRequests.getImApi()
        return wrap(imChatApi.initC2cGroupContact(jsonToRequestBody(JsonObject().apply {
            addProperty("identifier", identifier)
            addProperty("member_id", id)
        }))).compose(transform(identifier))
    }

}
