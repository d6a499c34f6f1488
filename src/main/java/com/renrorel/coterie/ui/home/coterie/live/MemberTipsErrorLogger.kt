/*
 * Error consumer for LiveViewModel2's access-list tip subscription; every throwable produces one
 * LiveViewModel-tagged error line naming the access-list tip type.
 */
package com.renrorel.coterie.ui.home.coterie.live

import com.renrorel.coterie.utils.LogUtils
import io.reactivex.functions.Consumer

object MemberTipsErrorLogger : Consumer<Throwable> {
    override fun accept(throwable: Throwable) {
        onError(throwable)
    }

    private fun onError(e: Throwable) {
        LogUtils.e("LiveViewModel", "subscribeGroupTipsByType:${TencentImCustomType.accessListType()}:OnError")
    }
}
