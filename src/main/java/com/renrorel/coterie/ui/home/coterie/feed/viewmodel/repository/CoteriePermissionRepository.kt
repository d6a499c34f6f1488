/*
 * Asks the server, through CoterieRequests.checkPermission, whether the user holds a coterie
 * permission, and publishes answers in LiveData. The delete check also records a granted
 * permission on the stored coterie and persists it. The create-comment check is scoped to the
 * topic only when the coterie is an open area. Both checks pass empty error handlers, so their
 * LiveData changes only on success. requestPermission returns an unsubscribed Observable for
 * callers to handle themselves.
 */
package com.renrorel.coterie.ui.home.coterie.feed.viewmodel.repository

import androidx.lifecycle.MutableLiveData

import com.renrorel.coterie.R
import com.renrorel.coterie.api.request.GetPermissionByNameResponse
import com.renrorel.coterie.CoterieStore
import com.renrorel.coterie.db.cache.feed.FeedCache
import com.renrorel.coterie.extension.stringOf as getStringRes
import com.renrorel.coterie.model.Permissions
import com.renrorel.coterie.network.RequestHelper
import com.renrorel.coterie.network.req.CoterieRequests

import io.reactivex.Observable

class CoteriePermissionRepository {

    val deletePermission = MutableLiveData<GetPermissionByNameResponse>()
    val createCommentPermission = MutableLiveData<GetPermissionByNameResponse>()

    fun checkDeletePermission(coterieId: String,topicId:String?) =
        RequestHelper.processRequest(
            CoterieRequests.checkPermission(coterieId, topicId, Permissions.delete_topic_and_comment.name)
        )
            .compose(RequestHelper.transformer(coterieId))
            .subscribe({
                if (it.is_authorized) {
                    // 如果拥有删除权限，加入后序缓存准备
                    CoterieStore.getCoterie(coterieId)?.let { coterie ->
                        coterie.permissions.add(it.name.orEmpty())
                        // Caching happens only when CoterieStore holds this coterie. The coterie
                        // is saved right after the name is added, so FeedCache matches memory.
                        FeedCache.saveCoterieCache(coterieId, coterie)
                    }
                }
                // Published whether or not the user is authorized, so observers must read
                // is_authorized.
                deletePermission.value = it
            }, {
            })

    /**
     * No caching and no LiveData here; the caller subscribes and handles errors.
     */
    fun requestPermission(coterieId: String,currentTopic:String?,name: String): Observable<GetPermissionByNameResponse> {
        return RequestHelper.processRequest(CoterieRequests.checkPermission(coterieId, currentTopic, name))
            .compose(RequestHelper.transformer(coterieId))
    }

    /**
     * A coterie missing from CoterieStore counts as not open area, so the coterie-wide check with
     * a null topic runs.
     */
    fun checkCreateCommentPermission(coterieId: String, currentTopic: String?) =
        RequestHelper.processRequest(
            Observable.just(CoterieStore.getCoterie(coterieId)?.isOpenArea == true)
            .flatMap { isOpenArea ->
                if (isOpenArea) {
                    // An open area needs a topic id. A null one fails with code_1, which the empty
                    // error handler swallows, leaving createCommentPermission unchanged.
                    currentTopic?.let { topic ->
                        CoterieRequests.checkPermission(coterieId, topic, Permissions.create_comment.name)
                            .compose(RequestHelper.transformer(coterieId))
                    } ?: run {
                        Observable.error<GetPermissionByNameResponse>(Throwable(R.string.code_1.getStringRes()))
                    }
                } else {
                    CoterieRequests.checkPermission(coterieId, null, Permissions.create_comment.name)
                        .compose(RequestHelper.transformer(coterieId))
                }
            }
        ).subscribe({
            // 将评论权限的检查结果返回

            createCommentPermission.value = it

        }, {
        })
}
