/*
 * Loads live-space entry and list data and sends live control requests (open preview or replay,
 * close, end, pause, resume) through two repositories. Each request method subscribes to a
 * repository stream, passing named consumers and actions for success, error and completion. It
 * then registers the resulting Disposable with RequestHelper against this view model, except
 * fetchLiveReplay, which hands the subscription back to its caller. Results come back in one of
 * three ways: posted into LiveData, passed to a caller's lambda, or announced as a LiveStatusEvent
 * on the default EventBus.
 */
package com.renrorel.coterie.ui.home.coterie.live

import androidx.lifecycle.MutableLiveData
import com.renrorel.coterie.network.BaseViewModel2
import com.renrorel.coterie.network.RequestHelper
import com.renrorel.coterie.ui.browser.SuccessParams
import com.renrorel.coterie.ui.home.coterie.live.LiveListFragment.Companion.SuccessParamsHolder as LiveStatusEvent
import com.renrorel.coterie.ui.home.coterie.live.data.LiveEntryResponse
import com.renrorel.coterie.ui.home.coterie.live.data.LiveListResponse
import com.renrorel.coterie.ui.home.coterie.live.data.LiveReplayResponse
import com.renrorel.coterie.ui.home.coterie.live.data.LiveRepository
import com.renrorel.coterie.ui.home.coterie.live.data.LiveRepository2
import com.renrorel.coterie.ui.home.coterie.live.data.SuccessResponse
import com.renrorel.coterie.utils.LogUtils
import android.util.Log
import io.reactivex.disposables.Disposable
import io.reactivex.functions.Action
import io.reactivex.functions.Consumer
import org.greenrobot.eventbus.EventBus

class LiveViewModel : BaseViewModel2() {
    /**
     * Entry, list, preview and replay requests go through this repository; close, end, pause,
     * resume and replay fetch go through liveRepo.
     */
    private val repo: LiveRepository = LiveRepository()
    private val liveRepo: LiveRepository2 = LiveRepository2()
    private val liveListData: MutableLiveData<LiveListResponse> = MutableLiveData()
    /**
     * The getter returns the backing MutableLiveData itself, so observers share the one instance
     * and can also write to it.
     */
    val liveList: MutableLiveData<LiveListResponse>
        get() {
            return liveListData
        }

    private val liveEntryData: MutableLiveData<LiveEntryResponse> = MutableLiveData()
    val liveEntry: MutableLiveData<LiveEntryResponse>
        get() = liveEntryData

    /** The space is entered again: its live entry is fetched afresh. */
    fun reformatIdentifier(identifier: String) = loadLiveEntry(identifier)

    fun loadLiveEntry(identifier: String) {
        // postValue lets the response arrive on any thread; if several arrive before the main
        // thread runs, LiveData delivers only the latest.
        val liveTask: Disposable = repo.liveEntry(identifier).subscribe({ response -> liveEntryData.postValue(response) }, LiveEntryError)
        RequestHelper.addDisposable(liveTask, this)
    }

    fun loadLiveList(identifier: String, keyword: String) {
        // Inside apply, this is the Disposable and this@LiveViewModel is the owner it is
        // registered under.
        repo.liveList(identifier, keyword).subscribe({ response -> liveListData.postValue(response) }, LiveListError)
                .apply { RequestHelper.addDisposable(this, this@LiveViewModel) }
    }

    fun loadLiveListWithCallback(identifier: String, keyword: String, result: (response: LiveListResponse) -> Unit) {
        // Unlike loadLiveList, the response goes straight to the caller's lambda and is not stored
        // in liveListData.
        val task = repo.liveList(identifier, keyword).subscribe(LiveListCallback(result), LiveListCallbackError)
        RequestHelper.addDisposable(task, this@LiveViewModel)
    }

    fun openLivePreview(liveId: String, operateMemberId: String, streamType: Int) {
        val task = repo.openLivePreView(liveId, operateMemberId, streamType)
                .subscribe(OpenPreviewSuccess, OpenPreviewError, OpenPreviewComplete(streamType))
        RequestHelper.addDisposable(task, this@LiveViewModel)
    }

    fun openLiveReplay(liveId: String, operateMemberId: String, streamType: Int) {
        val task = repo.openLiveReplay(liveId, operateMemberId, streamType)
                .subscribe(OpenReplaySuccess, OpenReplayError, OpenReplayComplete)
        RequestHelper.addDisposable(task, this@LiveViewModel)
    }

    fun closeLive(identifier: String, liveId: String) {
        val task = liveRepo.closeLive(identifier, liveId)
                .subscribe(CloseLiveSuccess, CloseLiveError)
        RequestHelper.addDisposable(task, this@LiveViewModel)
    }

    fun endLive(identifier: String, liveId: String) {
        val task = liveRepo.endLive(identifier, liveId)
                .subscribe(EndLiveSuccess, EndLiveError)
        RequestHelper.addDisposable(task, this@LiveViewModel)
    }

    fun pauseLive(liveId: String, memberId: String) {
        val task = liveRepo.pauseLive(liveId, memberId)
                .subscribe(PauseLiveSuccess, PauseLiveError, PauseLiveComplete)
        RequestHelper.addDisposable(task, this@LiveViewModel)
    }

    fun resumeLive(liveId: String, memberId: String) {
        val task = liveRepo.resumeLive(liveId, memberId)
                .subscribe(ResumeLiveSuccess, ResumeLiveError, ResumeLiveComplete)
        RequestHelper.addDisposable(task, this@LiveViewModel)
    }

    // Not registered with this view model; the caller manages the returned subscription.
    fun fetchLiveReplay(identifier: String, liveId: String, result: (LiveReplayResponse) -> Unit): Disposable {
        // Null responses are skipped by ReplayCallback, and errors end in ReplayError, so result
        // runs only for a non-null response.
        return liveRepo.liveReplay(identifier, liveId).subscribe(ReplayCallback(result), ReplayError)
    }

    /**
     * Logs the full stack trace of a failed entry request; liveEntry keeps its previous value.
     */
    private object LiveEntryError : Consumer<Throwable> {
        override fun accept(e: Throwable) {
            LogUtils.e("fuck", Log.getStackTraceString(e))
        }
    }

    private object LiveListError : Consumer<Throwable> {
        override fun accept(t: Throwable?) {
            LogUtils.e("LiveViewModel", Log.getStackTraceString(t))
        }
    }

    /**
     * Adapts a Kotlin lambda to an RxJava Consumer; a null response is dropped rather than passed
     * on.
     */
    private class LiveListCallback(private val result: (response: LiveListResponse) -> Unit)
        : Consumer<LiveListResponse> {
        override fun accept(t: LiveListResponse?) {
            t?.let {
                result.invoke(it)
            }
        }
    }

    /**
     * Errors from loadLiveListWithCallback are consumed here, so on failure the caller's lambda is
     * not invoked and no other signal is given.
     */
    private object LiveListCallbackError : Consumer<Throwable> {
        override fun accept(t: Throwable?) {

        }
    }

    /**
     * Receives the preview stream's items, which are ignored; the work happens in
     * OpenPreviewComplete.
     */
    private object OpenPreviewSuccess : Consumer<Void> {
        override fun accept(t: Void?) {
        }
    }

    private object OpenPreviewError : Consumer<Throwable> {
        override fun accept(t: Throwable?) {
        }

    }

    /**
     * Holds the streamType passed to openLivePreview so the completion event can carry the
     * orientation.
     */
    private class OpenPreviewComplete(private val status: Int) : Action {
        override fun run() {
            // A streamType of 2 gives isLandscape true; any other value, such as 1, gives false.
            val isLandscape = status == 2
            EventBus.getDefault().post(LiveStatusEvent(SuccessParams(isLandscape)))
        }
    }

    private object OpenReplaySuccess : Consumer<Void> {
        override fun accept(t: Void?) {
        }
    }

    private object OpenReplayError : Consumer<Throwable> {
        override fun accept(t: Throwable?) {
        }
    }

    private object OpenReplayComplete : Action {
        override fun run() {
            // Posts the event with no SuccessParams, unlike the preview path, which always
            // supplies one.
            EventBus.getDefault().post(LiveStatusEvent())
        }
    }

    /**
     * Close and end signal on the success item, not on completion, because their streams carry a
     * SuccessResponse.
     */
    private object CloseLiveSuccess : Consumer<SuccessResponse> {
        override fun accept(t: SuccessResponse?) {
            EventBus.getDefault().post(LiveStatusEvent())
        }
    }

    private object CloseLiveError : Consumer<Throwable> {
        override fun accept(t: Throwable?) {
        }

    }

    private object EndLiveSuccess : Consumer<SuccessResponse> {
        override fun accept(t: SuccessResponse?) {
            EventBus.getDefault().post(LiveStatusEvent())
        }
    }

    private object EndLiveError : Consumer<Throwable> {
        override fun accept(t: Throwable?) {
            // Only end-live failures are logged among the control requests; close, pause and
            // resume errors are consumed silently.
            LogUtils.e("LiveViewModel", Log.getStackTraceString(t))

        }
    }

    private object PauseLiveSuccess : Consumer<Void> {
        override fun accept(t: Void?) {
        }
    }

    private object PauseLiveError : Consumer<Throwable> {
        override fun accept(t: Throwable?) {
        }

    }

    /**
     * Pause and resume post the same argument-free LiveStatusEvent, so a subscriber cannot tell
     * them apart by the event alone.
     */
    private object PauseLiveComplete : Action {
        override fun run() {
            EventBus.getDefault().post(LiveStatusEvent())
        }
    }

    private object ResumeLiveSuccess : Consumer<Void> {
        override fun accept(t: Void?) {
        }
    }

    private object ResumeLiveError : Consumer<Throwable> {
        override fun accept(t: Throwable?) {
        }
    }

    private object ResumeLiveComplete : Action {
        override fun run() {
            EventBus.getDefault().post(LiveStatusEvent())
        }
    }

    /**
     * Same null-skipping adapter as LiveListCallback, for replay responses.
     */
    private class ReplayCallback(private val result: (LiveReplayResponse) -> Unit) : Consumer<LiveReplayResponse> {
        override fun accept(t: LiveReplayResponse?) {
            t?.let {
                result.invoke(it)
            }
        }
    }

    private object ReplayError : Consumer<Throwable> {
        override fun accept(t: Throwable?) {

        }

    }
}
