/*
 * Loads an area's detail and activity through the shared request pipeline and publishes the
 * results into three LiveData holders that callers observe. Each fetch returns its Disposable, so
 * the caller owns the subscription. Detail failures are sorted by server error code into a
 * permission flag, a null detail or a toast. Activity failures go to CommonErrorHandler.
 */
package com.renrorel.coterie.ui.home.coterie.area.feed

import android.annotation.SuppressLint
import androidx.lifecycle.MutableLiveData
import com.renrorel.coterie.AreaCache
import com.renrorel.coterie.AppEvents as EventBus
import com.renrorel.coterie.NoPermissionMsg
import com.renrorel.coterie.api.response.AreaDetail
import com.renrorel.coterie.model.SpaceActivity
import com.renrorel.coterie.network.RequestHelper
import com.renrorel.coterie.network.ServerThrowable
import com.renrorel.coterie.network.req.AreaRequests as AreaReq
import com.renrorel.coterie.utils.ToastUtils
import io.reactivex.disposables.Disposable

@SuppressLint("CheckResult")
class AreaFeedRepository {
    /**
     * The holders are created once per repository and handed out by the getters below, so
     * observers that subscribe once keep receiving every later post.
     */
    private val activity = MutableLiveData<SpaceActivity>()
    private val detail = MutableLiveData<AreaDetail>()
    private val noPermission = MutableLiveData<Boolean>()

    fun getDetail(): MutableLiveData<AreaDetail> = detail

    fun getActivity(): MutableLiveData<SpaceActivity> = activity

    fun getNoPermission(): MutableLiveData<Boolean> = noPermission

    fun fetchDetail(identifier: String, partitionId: String): Disposable = RequestHelper.prepare(AreaReq.getAreaDetail(identifier, partitionId))
        .compose(RequestHelper.transformer(identifier, true, false))
        .subscribe({
            // The cache is written before postValue, which delivers later on the main thread, so
            // it already holds this detail when observers run.
            AreaCache.save(identifier, it)
            detail.postValue(it)
        }, {
            // A failure that is not a ServerThrowable shows no toast and changes no LiveData.
            if (it is ServerThrowable) {
                when (it.response.error.code) {
                    "no_permission" -> {
                        // The event is posted only when a detail message exists, but the flag is
                        // set either way. It is only ever set to true.
                        val messageDetail = it.response.error.message_detail
                        if (messageDetail != null) EventBus.post(NoPermissionMsg(messageDetail))
                        noPermission.postValue(true)
                    }
                    "not_found_partition" -> {
                        ToastUtils.show(it.response.error.message)
                        // Observers of detail must accept null, which arrives here when the
                        // partition is not found.
                        detail.postValue(null)
                    }
                    else -> ToastUtils.show(it.response.error.message)
                }
            }
        })

    fun fetchActivity(identifier: String, partitionId: String): Disposable = RequestHelper.prepare(AreaReq.getAreaActivities(identifier, partitionId))
        .compose(RequestHelper.transformer(identifier, true, false))
        .subscribe({ activity.postValue(it) }, CommonErrorHandler)
}
