/*
 * Wraps UserRepository calls for account, member and space actions as RxJava subscriptions that
 * pass results to lambdas supplied by the caller. Most methods bind their subscription to this
 * view model through bindCompositeDisposable. banUser and loadSpaceList return the Disposable
 * instead, and register returns the Observable without subscribing, so those callers manage
 * disposal. Most error paths use empty handlers, so a failure usually produces no callback.
 */
package com.renrorel.coterie.network.viewmodel

import com.google.gson.Gson
import com.renrorel.coterie.api.request.MemberCheckResponse
import com.renrorel.coterie.api.response.SpaceListResponse
import com.renrorel.coterie.api.response.SpaceTopicResponse
import com.renrorel.coterie.db.cache.AppCacheDatabase
import com.renrorel.coterie.db.cache.home.HomeDataCache
import com.renrorel.coterie.im.presentation.dispatch.UserInfoEvent
import com.renrorel.coterie.network.BaseViewModel2
import com.renrorel.coterie.network.ServerThrowable
import com.renrorel.coterie.network.bindCompositeDisposable
import com.renrorel.coterie.network.repository.UserRepository
import com.renrorel.coterie.store.AccountStore
import com.renrorel.coterie.ui.login.RegisterWithoutPersonInfoRequest
import com.renrorel.coterie.ui.login.UserInfo
import io.reactivex.disposables.Disposable
import io.reactivex.Observable as r
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import org.greenrobot.eventbus.EventBus

class AccountViewModel2 : BaseViewModel2() {
    private val repo = UserRepository()

    /**
     * Fetch current user info
     */
    fun loadUserInfo(callback: (UserInfo) -> Unit, error: () -> Unit = {}) {
        val loadAssets = repo.fetchCurrentUser()
            .subscribe({ userInfo ->
                callback(userInfo)
            }, {
                // The error lambda gets no throwable, and it does nothing by default.
                error()
            })
        loadAssets.bindCompositeDisposable(this)
    }

    /**
     * Fetch global topics
     */
    fun loadGlobalTopics(page: Int, type: String, succeed: (SpaceTopicResponse) -> Unit, complete: () -> Unit) {
        val loadAssets = repo.fetchSpaceTopics(page, type)
            .doFinally {
                // doFinally runs after success, error or disposal, so complete fires even when the
                // request fails.
                complete()
            }
            .subscribe({ data ->
                succeed(data)
            }, {})
        loadAssets.bindCompositeDisposable(this)
    }

    fun kickUser(identifier: String, userId: String, removeData: String, succeed: () -> Unit, fail: ((String) -> Unit)? = null) {
        val disposable = repo.removeMember(identifier, userId, removeData)
            .subscribe({ succeed() }, { fail?.invoke(if (it is ServerThrowable) Gson().toJson(it.error) else it.message ?: it.toString()) })
        disposable.bindCompositeDisposable(this)
    }

    /**
     * Update user nickname
     */
    fun updateNickname(nickname: String, callback: (UserInfo) -> Unit, complete: () -> Unit) {
        val loadAssets = repo.updateNickname(nickname)
            .doFinally {
                complete()
            }
            .subscribe({ userInfo ->
                callback(userInfo)
            }, {})
        loadAssets.bindCompositeDisposable(this)
    }

    /**
     * Run the money check for a user of this space
     */
    fun checkMember(identifier: String, userID: String, callback: (MemberCheckResponse) -> Unit) {
        val loadAssets = repo.checkMember(identifier, userID).subscribe({ data ->
            callback(data)
        }, {})
        loadAssets.bindCompositeDisposable(this)
    }

    // Posts the found user as an event
    fun findUserByAccountId(identifier: String, userId: String) {
        val loadAssets = repo.fetchUserInfo(identifier, userId)
            .subscribe({ userInfo ->
                EventBus.getDefault().post(UserInfoEvent(userInfo))
            }, {})
        loadAssets.bindCompositeDisposable(this)
    }

    fun loadMemberInfo(identifier: String, userId: String, callback: (UserInfo) -> Unit) {
        val loadAssets = repo.fetchMemberInfo(identifier, userId)
            .subscribe({ data ->
                callback(data)
            }, {})
        loadAssets.bindCompositeDisposable(this)
    }

    fun banUser(identifier: String, id: String, name: String, banned_days: String, succeed: () -> Unit): Disposable {
        // The three-argument subscribe ignores emitted items and errors and runs succeed as
        // onComplete, so succeed runs only if the stream completes normally.
        return repo.banMember(identifier, id, name, banned_days).subscribe({}, {}, succeed)
    }

    fun unbanUser(identifier: String, userId: String, succeed: () -> Unit) {
        // As in banUser, succeed is the completion handler, and errors are ignored.
        val loadAssets = repo.deleteUser(identifier, userId)
            .subscribe({}, {}, succeed)
        loadAssets.bindCompositeDisposable(this)
    }

    /**
     * 获取 家园 列表
     */
    fun loadSpaceList(page: String, per_page: String = "25", succeed: (SpaceListResponse) -> Unit, ): Disposable {
        return repo.fetchSpaceList(page, per_page).subscribe({
            succeed.invoke(it)
            // Only the first page is cached, and only while AccountStore has a logged-in user
            // whose id can key the cache row.
            if (page == "1") {
                val uid = AccountStore.user?.id
                if (uid != null) {
                    val db = AppCacheDatabase.getInstance()
                    // The insert runs on an IO coroutine in GlobalScope, so it is not tied to this
                    // view model and runs after succeed has already received the data.
                    GlobalScope.launch(Dispatchers.IO) {
                        db.runInTransaction {
                            val cache = HomeDataCache()
                            cache.uid = uid
                            // Inside the Runnable, it still refers to the SpaceListResponse from
                            // the subscribe lambda, so the whole response is stored as JSON.
                            cache.data = Gson().toJson(it)
                            db.homeDataDao().insert(cache)
                        }
                    }
                }
            }
        }, {})
    }

    /**
     * The caller must subscribe to this Observable and dispose of it, because nothing here binds
     * it.
     */
    fun register(requestBody: RegisterWithoutPersonInfoRequest): r<UserInfo> {
        return repo.registerUser(requestBody)
    }

}
