/*
 * Wraps the LiveApi calls a member makes on a space's lives, and defines the shared body helper.
 * Each call has the same shape: a request built from path arguments, an AccessLiveBody or a JSON
 * body from body. RequestHelper.response then unwraps the server reply, sometimes given the space
 * identifier and a flag, and RequestHelper.applySchedulers is applied last. LiveApi is injected
 * lazily through Kodein from the application's container.
 */
package com.renrorel.coterie.ui.home.coterie.live.data

import com.google.gson.JsonObject
import com.renrorel.coterie.MyApp
import com.renrorel.coterie.network.RequestHelper
import com.renrorel.coterie.network.api.jsonToRequestBody
import com.renrorel.coterie.network.service.LiveApi
import io.reactivex.Observable
import org.kodein.di.Kodein
import org.kodein.di.KodeinAware
import org.kodein.di.android.closestKodein
import org.kodein.di.generic.instance

/** The lives of a space as a member sees them: list, entry, sign-up and access. */
class LiveRepository : KodeinAware {
    /**
     * Resolved on first use from MyApp.instance, so the repository needs no context passed in.
     */
    override val kodein: Kodein by closestKodein(MyApp.instance)
    private val liveApi: LiveApi by instance()

    /**
     * The identifier goes both in the body and to RequestHelper.response.
     */
    fun liveEntry(identifier: String): Observable<LiveEntryResponse> =
        liveApi.visitLiveCircle(body("identifier" to identifier)).compose(RequestHelper.response(identifier))
            .compose(RequestHelper.applySchedulers())

    fun liveList(identifier: String, keyword: String): Observable<LiveListResponse> =
        liveApi.listLives(body("identifier" to identifier, "keyword" to keyword))
            .compose(RequestHelper.response(identifier)).compose(RequestHelper.applySchedulers())

    /**
     * The live id is passed as a plain argument, with no JSON body.
     */
    fun getSignInfo(liveId: String): Observable<LiveSignInfo> =
        liveApi.fetchEnrollInfo(liveId).compose(RequestHelper.response()).compose(RequestHelper.applySchedulers())

    /**
     * chargeType is an Int, so body writes it as a JSON number.
     */
    fun signUpLive(liveId: String, memberId: String, userId: String, identifier: String, type: Int): Observable<Void> =
        liveApi.signUpLive(body("liveId" to liveId, "memberId" to memberId, "userId" to userId,
            "identifier" to identifier, "chargeType" to type))
            .compose(RequestHelper.response<Void>(identifier, true)).compose(RequestHelper.applySchedulers())

    fun liveCardRedirect(body: AccessLiveBody): Observable<LiveCardRedirectTo> =
        liveApi.liveRedirect(body).compose(RequestHelper.response()).compose(RequestHelper.applySchedulers())

    /**
     * Unlike liveCardRedirect, this passes null and true to RequestHelper.response, as the
     * operations below do.
     */
    fun accessLive(body: AccessLiveBody): Observable<AccessLiveResponse> =
        liveApi.pullInLiveBroadcast(body).compose(RequestHelper.response(null, true))
            .compose(RequestHelper.applySchedulers())

    /** Opens (1) or closes (2) the preview of an upcoming live. */
    fun openLivePreView(liveId: String, operateMemberId: String, streamType: Int): Observable<Void> =
        liveApi.operateAnnunciate(body("liveId" to liveId, "operateMemberId" to operateMemberId, "type" to streamType))
            .compose(RequestHelper.response<Void>(null, true)).compose(RequestHelper.applySchedulers())

    /** Shows (1) or hides (2) the replay of an ended live. */
    fun openLiveReplay(liveId: String, operateMemberId: String, streamType: Int): Observable<Void> =
        liveApi.operateReplay(body("liveId" to liveId, "operateMemberId" to operateMemberId, "type" to streamType))
            .compose(RequestHelper.response<Void>(null, true)).compose(RequestHelper.applySchedulers())
}

/** A JSON body of the given fields (strings and numbers). */
internal fun body(vararg fields: Pair<String, Any>) = jsonToRequestBody(JsonObject().apply {
    // Numbers become JSON numbers and every other value its toString string. For example, liveId
    // "7" and type 2 give {"liveId":"7","type":2}, while a Boolean would become "true". A repeated
    // key keeps the last value, since JsonObject replaces it.
    fields.forEach { (k, v) -> if (v is Number) addProperty(k, v) else addProperty(k, v.toString()) }
})
