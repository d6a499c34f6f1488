/*
 * Error consumer for LiveViewModel2's member-access tip subscription; every throwable writes one
 * LiveViewModel-tagged error line naming the member-access tip type.
 */
package com.renrorel.coterie.ui.home.coterie.live

import com.renrorel.coterie.utils.LogUtils
import io.reactivex.functions.Consumer

object CallTipsErrorLogger : Consumer<Throwable> {
    override fun accept(throwable: Throwable) {
        onError(throwable)
    }

    private fun onError(e: Throwable) {
        LogUtils.e("LiveViewModel", "subscribeGroupTipsByType:${TencentImCustomType.memberAccessType()}:OnError")
    }
}
