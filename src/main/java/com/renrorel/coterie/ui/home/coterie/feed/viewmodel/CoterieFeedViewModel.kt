package com.renrorel.coterie.ui.home.coterie.feed.viewmodel

import androidx.lifecycle.MutableLiveData

import com.google.gson.Gson
import com.renrorel.coterie.api.http.UrlParseResponse
import com.renrorel.coterie.api.response.AllUserResponse
import com.renrorel.coterie.api.response.CoterieDetailResponse
import com.renrorel.coterie.db.cache.feed.FeedCache
import com.renrorel.coterie.model.UserId
import com.renrorel.coterie.network.BaseViewModel2
import com.renrorel.coterie.network.RequestHelper
import com.renrorel.coterie.ui.home.coterie.feed.viewmodel.repository.CoterieFeedRepository
import com.renrorel.coterie.utils.LogUtils

import io.reactivex.functions.Action
import io.reactivex.functions.Consumer
import io.reactivex.functions.Function

import kotlin.Pair

/**
 * Every request registers its disposable through RequestHelper.addDisposable against this view
 * model, so callers never dispose anything themselves.
 */
class CoterieFeedViewModel : BaseViewModel2() {
    /**
     * Coterie feed repository
     */
    private val repository = CoterieFeedRepository()

    /**
     * Coterie detail live data
     */
    val detailLiveData = MutableLiveData<Pair<CoterieUiAction, CoterieDetailResponse>>()

    /**
     * load coterie detail
     * @param identifier - coterie identifier
     * @param uiAction - action after load coterie detail
     */
    fun loadCoterieDetail(identifier: String, uiAction: CoterieUiAction) {
        // The detail is paired with the caller's uiAction, so one LiveData serves several
        // reactions and observers branch on the pair's first value.
        val disposable = repository.getCoterieDetail(identifier)
            .map(ActionPairMapper(uiAction))
            .subscribe({
                // The cache is written before the value is posted. postValue is used because
                // nothing here moves delivery onto the main thread.
                FeedCache.saveCoterieCache(identifier, it.second)
                detailLiveData.postValue(it)
            }, LogErrorConsumer)
        RequestHelper.addDisposable(disposable, this)
    }

    /**
     * enter coterie
     * @param identifier - coterie identifier
     * @param succeed - action after loading coterie detail
     */
    fun enterCoterie(identifier: String, succeed: (coteireDetailRes: CoterieDetailResponse) -> Unit) {
        // On failure no callback runs. Use enterCoterieOrFail when the caller must react to an
        // error.
        val disposable = repository.getCoterieDetail(identifier)
            .subscribe(EnterCoterieCacheConsumer(identifier, succeed), EnterCoterieErrorConsumer)
        RequestHelper.addDisposable(disposable, this)
    }

    /**
     * enter coterie, with an action on failure
     * @param identifier - coterie identifier
     * @param succeed - action after loading coterie detail
     * @param error - action after failure
     */
    fun enterCoterieOrFail(
        identifier: String,
        succeed: (coteireDetailRes: CoterieDetailResponse) -> Unit,
        error: () -> Unit
    ) {
        // The detail is cached before succeed runs, and error runs on any failure instead.
        val disposable = repository.getCoterieDetail(identifier)
            .subscribe(
                EnterCoterieOrFailCacheConsumer(identifier, succeed),
                EnterCoterieOrFailErrorConsumer(error)
            )
        RequestHelper.addDisposable(disposable, this)
    }

    /**
     * modify a coterie setting
     * @param identifier - coterie identifier
     * @param key - which modify
     * @param value - modify value
     * @param succeed - action after succeed modify
     * @param failureAction - action after failure modify
     */
    fun updateCoterieField(
        identifier: String,
        key: String,
        value: String,
        succeed: () -> Unit,
        failureAction: (() -> Unit)? = null
    ) {
        // The stream emits no items, so the Void consumer does nothing. succeed runs from
        // onComplete, and failureAction runs on error only when it is not null.
        val disposable = repository.updateSetting(identifier, key, value)
            .subscribe(
                UpdateFieldVoidConsumer,
                UpdateFieldErrorConsumer(failureAction),
                UpdateFieldCompleteAction(succeed))
        RequestHelper.addDisposable(disposable, this)
    }

    /**
     * mark the setting guide of a coterie as confirmed
     * @param identifier - coterie identifier
     * @param confirmed - the guide has been seen
     * @param onResult - whether the server took it
     */
    fun joinSpace(identifier: String, confirmed: Boolean, onResult: (Boolean) -> Unit) {
        val disposable = repository.updateSettings(identifier, confirmed, null, null, null)
            .subscribe({ }, { onResult(false) }, { onResult(true) })
        RequestHelper.addDisposable(disposable, this)
    }

    /**
     * add co-admin by user id
     * @param identifier - coterie identifier
     * @param userId - user id
     * @param succeed - action after succeed request
     */
    fun addCoAdmin(identifier: String, userId: UserId, succeed: (AllUserResponse) -> Unit) {
        // succeed receives the looked-up member response. Failures are dropped without any
        // callback.
        val disposable = repository.getMemberByUserId(identifier, userId)
            .subscribe(AddCoAdminSucceedConsumer(succeed), AddCoAdminErrorConsumer)
        RequestHelper.addDisposable(disposable, this)
    }

    /**
     * remove member
     * @param identifier - coterie identifier
     * @param userId - remove id
     * @param succeed - action after succeed remove
     */
    fun removeMember(identifier: String, userId: String, succeed: () -> Unit) {
        // succeed runs only when blockMember completes. Errors reach no callback.
        val disposable = repository.blockMember(identifier, userId)
            .subscribe(
                RemoveMemberVoidConsumer,
                RemoveMemberErrorConsumer,
                RemoveMemberCompleteAction(succeed))
        RequestHelper.addDisposable(disposable, this)
    }

    /**
     * search users by value
     * @param identifier - coterie identifier
     * @param value - search by
     * @param succeed - action after succeed loading members
     */
    fun searchUsers (
        identifier: String,
        page: Int,
        size: String?,
        value: String,
        senduserId: String?=null,
        succeed: (AllUserResponse) -> Unit
    ) {
        // Paging and filter arguments are forwarded unchanged. On failure succeed is not called
        // and nothing else runs.
        val disposable = repository.searchUsersByValue(identifier, page, size, value,senduserId)
            .subscribe(SearchUsersSucceedConsumer(succeed), SearchUsersErrorConsumer)
        RequestHelper.addDisposable(disposable, this)
    }

    /**
     * get group members by page
     * @param identifier - coterie identifier
     * @param page - page number
     * @param succeed - action after succeed loading members
     * @param error - action after failure
     */
    fun getGroupMembers(
        identifier: String,
        page: Int = 1,
        size: String? = null,
        query: String? = null,
        sendUserId: String? = null,
        recipientOnly: String? = null,
        succeed: (AllUserResponse) -> Unit,
        error: () -> Unit
    ) {
        // page defaults to 1, and the null filters are passed through as they are. error runs on
        // any failure, without the throwable.
        val disposable = repository.searchMembers(identifier, page, size, query, sendUserId, recipientOnly)
            .subscribe(GroupMembersSucceedConsumer(succeed), GroupMembersErrorConsumer(error))
        RequestHelper.addDisposable(disposable, this)
    }

    /**
     * parse url
     * @param linkUrl - parse url
     * @param succeed - action after succeed parsing
     */
    fun parseUrl(linkUrl: String, succeed: (UrlParseResponse) -> Unit) {
        val disposable = repository.parseLink(linkUrl)
            .subscribe(ParseUrlSucceedConsumer(succeed), ParseUrlErrorConsumer)
        RequestHelper.addDisposable(disposable, this)
    }

    //pairs the ui action with the loaded coterie detail
    private class ActionPairMapper(private val action: CoterieUiAction) :
        Function<CoterieDetailResponse, Pair<CoterieUiAction, CoterieDetailResponse>> {
        override fun apply(it: CoterieDetailResponse) = Pair(action, it)
    }

    private object LogErrorConsumer : Consumer<Throwable> {
        override fun accept(it: Throwable?) {
            // The throwable may be null; the template then prints "error = null".
            LogUtils.log("rxjava2.0", "error = ${it?.message}")
        }
    }

    private class EnterCoterieCacheConsumer(private val coterie: String,
                                            private val jump: (coteireDetailRes: CoterieDetailResponse) -> Unit)
        : Consumer<CoterieDetailResponse> {
        override fun accept(it: CoterieDetailResponse) {
            // Both the JSON text and the object are stored. A new Gson is built on every call.
            FeedCache.saveCoterieJson(coterie, Gson().toJson(it),it)
            jump(it)
        }
    }

    /**
     * Failures of enterCoterie end here with no effect.
     */
    private object EnterCoterieErrorConsumer : Consumer<Throwable> {
        override fun accept(it: Throwable?) {
        }
    }

    private class EnterCoterieOrFailCacheConsumer(private val coterie: String,
                                                  private val success: (coteireDetailRes: CoterieDetailResponse) -> Unit)
        : Consumer<CoterieDetailResponse> {
        override fun accept(it: CoterieDetailResponse) {
            FeedCache.saveCoterieJson(coterie, Gson().toJson(it),it)
            success(it)
        }
    }

    /**
     * The throwable is discarded; failure only learns that the request failed.
     */
    private class EnterCoterieOrFailErrorConsumer(private val failure: () -> Unit)
        : Consumer<Throwable> {
        override fun accept(it: Throwable) {
            failure()
        }
    }

    private class GroupMembersSucceedConsumer(private val succeed: (AllUserResponse) -> Unit)
        : Consumer<AllUserResponse> {
        override fun accept(it: AllUserResponse) {
            succeed(it)
        }
    }

    private class GroupMembersErrorConsumer(private val failure: () -> Unit)
        : Consumer<Throwable> {
        override fun accept(it: Throwable) {
            failure()
        }
    }

    /**
     * Void streams emit no items, so this is never reached with data.
     */
    private object UpdateFieldVoidConsumer : Consumer<Void> {
        override fun accept(it: Void?) { /* do nothing */ }
    }

    /**
     * A null failure makes this a no-op.
     */
    private class UpdateFieldErrorConsumer(private val failure: (() -> Unit)?)
        : Consumer<Throwable> {
        override fun accept(it: Throwable?) {
            failure?.invoke()
        }
    }

    /**
     * This runs on completion, so succeed fires once, after the update finishes.
     */
    private class UpdateFieldCompleteAction(private val succeed: (() -> Unit))
        : Action {
        override fun run() {
            succeed()
        }
    }

    private object RemoveMemberVoidConsumer : Consumer<Void> {
        override fun accept(it: Void?) { /* do nothing*/ }
    }

    private object RemoveMemberErrorConsumer : Consumer<Throwable> {
        override fun accept(it: Throwable?) { /* do nothing */ }
    }

    /**
     * This runs on completion of blockMember, so succeed fires once, after the removal finishes.
     */
    private class RemoveMemberCompleteAction(private val succeed: () -> Unit)
        : Action {
        override fun run() {
            succeed()
        }
    }

    private object AddCoAdminErrorConsumer : Consumer<Throwable> {
        override fun accept(it: Throwable?) { /*do nothing */ }
    }

    private class AddCoAdminSucceedConsumer(private val succeed: (AllUserResponse) -> Unit)
        : Consumer<AllUserResponse> {
        override fun accept(it: AllUserResponse) {
            succeed(it)
        }
    }

    private object SearchUsersErrorConsumer : Consumer<Throwable> {
        override fun accept(it: Throwable) { /*do nothing */ }
    }

    private class SearchUsersSucceedConsumer(private val succeed: (AllUserResponse) -> Unit)
        : Consumer<AllUserResponse> {
        override fun accept(it: AllUserResponse) {
            succeed(it)
        }
    }

    private object ParseUrlErrorConsumer : Consumer<Throwable> {
        override fun accept(it: Throwable) { }
    }

    private class ParseUrlSucceedConsumer(private val succeed: (UrlParseResponse) -> Unit)
        : Consumer<UrlParseResponse> {
        override fun accept(it: UrlParseResponse) {
            succeed(it)
        }
    }

}
