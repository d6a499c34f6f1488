/*
 * Publishes live-room state to the screen. At construction it subscribes to four group-tip streams
 * and to the login and room-join events of TencentImObserver. It keeps only tips whose identifier
 * equals currentIdentifier and posts them into MutableLiveData fields. The start, resume, pause,
 * end and kick-out commands go through LiveRepository2 to handlers that write none of these
 * fields, so state reaches the screen through tips. The two fetch methods return their data to a
 * caller lambda instead.
 */
package com.renrorel.coterie.ui.home.coterie.live

import androidx.lifecycle.MutableLiveData
import com.renrorel.coterie.network.BaseViewModel2
import com.renrorel.coterie.network.bindLife
import com.renrorel.coterie.ui.home.coterie.live.data.AccessLiveResponse
import com.renrorel.coterie.ui.home.coterie.live.data.LiveRepository2
import com.renrorel.coterie.ui.home.coterie.live.data.ShareLiveResponse

/**
 * 直播相关的 ViewModel
 */
class LiveViewModel2 : BaseViewModel2() {

    private val repository = LiveRepository2()
    /**
     * No subscription here writes it; the live-ended handler reads its current value and mutates
     * it.
     */
    val liveAccess: MutableLiveData<AccessLiveResponse> = MutableLiveData()
    val callAccess: MutableLiveData<AccessLiveResponse> = MutableLiveData()
    /** The room's state as the viewers' screen follows it (from the same tips as callAccess). */
    val liveStatus: MutableLiveData<AccessLiveResponse> = MutableLiveData()
    val memberAccess: MutableLiveData<AccessLiveResponse> = MutableLiveData()
    /**
     * Replaced whole on each batch, and set to an empty list when nothing in the batch matches.
     */
    val accessList: MutableLiveData<List<AccessLiveResponse>> = MutableLiveData()
    val endedFlag: MutableLiveData<Boolean> = MutableLiveData()
    val loginSuccess: MutableLiveData<String> = MutableLiveData()
    val loginFailure: MutableLiveData<String> = MutableLiveData()
    val joinRoomResult: MutableLiveData<Int> = MutableLiveData()
    val leaveRoomResult: MutableLiveData<Int> = MutableLiveData()
    /**
     * Filter key for all tip handlers. Set it before tips for the room arrive, because pairs that
     * do not match are dropped.
     */
    var currentIdentifier = ""

    init {
        with(TencentImObserver) {
            subscribeGroupTipsByType<AccessLiveResponse>(TencentImCustomType.callAccessType())
                .subscribe({
                    // Each emission is a batch of pairs, and only the last match is posted. For
                    // ids A, B, A with currentIdentifier A, the second A payload is posted.
                    it.filter { pair -> pair.first == currentIdentifier }.lastOrNull()?.let { pair ->
                        callAccess.postValue(pair.second)
                        // liveStatus gets the very object posted to callAccess.
                        liveStatus.postValue(pair.second)
                    }
                }, AccessTipsErrorLogger).bindLife(this@LiveViewModel2)

            subscribeGroupTipsByType<AccessLiveResponse>(TencentImCustomType.memberAccessType())
                .subscribe({
                    it.filter { pair -> pair.first == currentIdentifier }.lastOrNull()?.let { pair ->
                        memberAccess.postValue(pair.second)
                    }
                }, CallTipsErrorLogger).bindLife(this@LiveViewModel2)

            // The payload is typed Any because only the presence of a matching tip is used.
            subscribeGroupTipsByType<Any>(TencentImCustomType.liveEndedType().key)
                .subscribe({
                    if (it.filter { pair -> pair.first == currentIdentifier }.lastOrNull() != null) {
                        endedFlag.postValue(true)
                        // apply sets status on liveAccess's own object in place, without a new
                        // liveAccess emission. If liveAccess has no value, access is null and null
                        // is posted to callAccess.
                        val access = liveAccess.value?.apply {
                            status = 2
                        }
                        callAccess.postValue(access)
                    }
                }, EndedTipsErrorLogger).bindLife(this@LiveViewModel2)

            subscribeGroupTipsByType<AccessLiveResponse>(TencentImCustomType.accessListType())
                .subscribe({
                    val accesses = arrayListOf<AccessLiveResponse>()
                    // Unlike the other handlers, this keeps every match, in batch order.
                    it.filter { pair -> pair.first == currentIdentifier }.forEach { pair -> accesses.add(pair.second) }
                    accessList.postValue(accesses)
                }, MemberTipsErrorLogger).bindLife(this@LiveViewModel2)
            // postValue may coalesce: if several events arrive before the main thread runs,
            // observers may see only the latest.
            loginSuccess().subscribe { loginSuccess.postValue(it) }.bindLife(this@LiveViewModel2)
            loginFailure().subscribe { loginFailure.postValue(it) }.bindLife(this@LiveViewModel2)
            joinRoomSuccess().subscribe { joinRoomResult.postValue(it) }.bindLife(this@LiveViewModel2)
            joinRoomFailure().subscribe { leaveRoomResult.postValue(it) }.bindLife(this@LiveViewModel2)
        }
    }

    /**
     * result runs only on success; LiveStatusErrorHandler does nothing with a failure.
     */
    fun fetchLiveStatus(liveId: String, result: (AccessLiveResponse) -> Unit) {
        repository.liveStatus(liveId).subscribe(LiveStatusHandler(result), LiveStatusErrorHandler).bindLife(this)
    }

    /**
     * Fire-and-forget, like the other commands below: their handlers write no LiveData.
     */
    fun startLive(identifier: String, liveId: String) {
        repository.startLive(identifier, liveId)
                .subscribe(StartLiveSuccessHandler, StartLiveErrorHandler).bindLife(this)
    }

    fun resumeLive(liveId: String, memberId: String) {
        repository.resumeLive(liveId, memberId)
                .subscribe(ResumeLiveSuccessHandler, ResumeLiveErrorHandler).bindLife(this)
    }

    fun endLive(identifier: String, liveId: String) {
        repository.endLive(identifier, liveId)
                .subscribe(EndLiveSuccessHandler, EndLiveErrorHandler).bindLife(this)
    }

    fun pauseLive(liveId: String, memberId: String) {
        repository.pauseLive(liveId, memberId)
                .subscribe(PauseLiveSuccessHandler, PauseLiveErrorHandler).bindLife(this)
    }

    fun kickOutUser(identifier: String, liveId: String, userId: String) {
        repository.kickOutUser(identifier, liveId, userId)
                .subscribe(KickOutSuccessHandler, KickOutErrorHandler).bindLife(this)
    }

    /**
     * As with fetchLiveStatus, a failure leaves result uncalled.
     */
    fun fetchShareInfo(liveId: String, result: (ShareLiveResponse) -> Unit) {
        repository.shareLiveInfo(liveId).subscribe(ShareLiveInfoHandler(result), ShareLiveErrorHandler).bindLife(this)
    }
}
