/*
 * Wraps the LiveApi calls that act on one live room: status, replay and share info, start, end,
 * close, pause and resume, kick-out and muting a member. Each call builds its request from path
 * arguments or a JSON body from the package's body helper. RequestHelper.response then unwraps the
 * reply and RequestHelper.applySchedulers is applied. Calls typed Observable<Void> matter only for
 * completing or failing; ChatRoomViewModel.banUser updates its mute list only on forbidUser's
 * completion.
 */
package com.renrorel.coterie.ui.home.coterie.live.data

import com.renrorel.coterie.MyApp
import com.renrorel.coterie.network.RequestHelper
import com.renrorel.coterie.network.service.LiveApi
import io.reactivex.Observable
import org.kodein.di.Kodein
import org.kodein.di.KodeinAware
import org.kodein.di.android.closestKodein
import org.kodein.di.generic.instance

/** A live room as its admins and viewers drive it: status, start, pause, resume, end, kick-out, share. */
class LiveRepository2 : KodeinAware {
    override val kodein: Kodein by closestKodein(MyApp.instance)
    private val liveApi: LiveApi by instance()

    /**
     * The status comes back as a full AccessLiveResponse, the same type as entering the room.
     */
    fun liveStatus(liveId: String): Observable<AccessLiveResponse> =
        liveApi.fetchLiveStatus(liveId).compose(RequestHelper.response()).compose(RequestHelper.applySchedulers())

    /**
     * Start, end and close send the same identifier and liveId body and differ only in endpoint.
     */
    fun startLive(identifier: String, liveId: String): Observable<SuccessResponse> =
        liveApi.startLive(body("identifier" to identifier, "liveId" to liveId))
            .compose(RequestHelper.response(identifier, true)).compose(RequestHelper.applySchedulers())

    fun endLive(identifier: String, liveId: String): Observable<SuccessResponse> =
        liveApi.endLive(body("identifier" to identifier, "liveId" to liveId))
            .compose(RequestHelper.response(identifier, true)).compose(RequestHelper.applySchedulers())

    fun closeLive(identifier: String, liveId: String): Observable<SuccessResponse> =
        liveApi.closeLive(body("identifier" to identifier, "liveId" to liveId))
            .compose(RequestHelper.response(identifier, true)).compose(RequestHelper.applySchedulers())

    /**
     * Pause and resume send the acting memberId instead of the space identifier; resume calls the
     * playLive endpoint.
     */
    fun pauseLive(liveId: String, memberId: String): Observable<Void> =
        liveApi.pauseLive(body("liveId" to liveId, "memberId" to memberId))
            .compose(RequestHelper.response<Void>(null, true)).compose(RequestHelper.applySchedulers())

    fun resumeLive(liveId: String, memberId: String): Observable<Void> =
        liveApi.playLive(body("liveId" to liveId, "memberId" to memberId))
            .compose(RequestHelper.response<Void>(null, true)).compose(RequestHelper.applySchedulers())

    fun kickOutUser(identifier: String, liveId: String, userId: String): Observable<Void> =
        liveApi.kickOutMember(body("identifier" to identifier, "liveId" to liveId, "userId" to userId))
            .compose(RequestHelper.response<Void>(identifier, true)).compose(RequestHelper.applySchedulers())

    /**
     * The flag is sent as the number 1 or 0, because body would turn a Boolean into the string
     * "true" or "false".
     */
    fun forbidUser(groupId: String, userId: String, forbidden: Boolean): Observable<Void> =
        liveApi.forbidLiveMember(body("groupId" to groupId, "userId" to userId, "forbidden" to if (forbidden) 1 else 0))
            .compose(RequestHelper.response<Void>(null, true)).compose(RequestHelper.applySchedulers())

    /**
     * identifier and liveId go as separate arguments, and identifier is also given to
     * RequestHelper.response.
     */
    fun liveReplay(identifier: String, liveId: String): Observable<LiveReplayResponse> =
        liveApi.fetchPlaybackUrl(identifier, liveId).compose(RequestHelper.response(identifier))
            .compose(RequestHelper.applySchedulers())

    fun shareLiveInfo(liveId: String): Observable<ShareLiveResponse> =
        liveApi.fetchShareLiveInfo(liveId).compose(RequestHelper.response()).compose(RequestHelper.applySchedulers())
}
