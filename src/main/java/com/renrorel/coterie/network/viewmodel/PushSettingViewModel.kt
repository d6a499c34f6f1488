/*
 * Wraps SettingRepository's push-setting calls. Each method subscribes to a repository stream,
 * sends its outcome to caller callbacks, and passes the subscription along with this view model to
 * RequestHelper.track.
 */
package com.renrorel.coterie.network.viewmodel

import com.renrorel.coterie.model.PushResponse
import com.renrorel.coterie.network.BaseViewModel2
import com.renrorel.coterie.network.RequestHelper
import com.renrorel.coterie.network.repository.SettingRepository

class PushSettingViewModel : BaseViewModel2() {
    private val repo: SettingRepository = SettingRepository()

    /**
     * Errors are dropped, so the caller gets no signal when the fetch fails.
     */
    fun loadPushSetting(succeed: (PushResponse) -> Unit) {
        RequestHelper.track(
            repo.fetchPushSettings()
                .subscribe({
                    succeed(it)
                }, {
                    // 失败不做后续处理
                }), this
        )
    }

    /**
     * Emitted items are ignored. succeed runs when the stream completes and complete runs only on
     * error, so at most one of them fires.
     */
    fun setGlobalPushSetting(type: Int, enable: Boolean, succeed: () -> Unit, complete: () -> Unit) {
        RequestHelper.track(
            repo.updateNotificationSetting(type, enable)
                .subscribe({

                }, { complete() }) { succeed() }, this
        )
    }
}
