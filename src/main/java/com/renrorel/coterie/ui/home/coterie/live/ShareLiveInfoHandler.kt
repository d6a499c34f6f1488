/*
 * Wraps a caller's lambda as an RxJava Consumer, so LiveViewModel2.fetchShareInfo passes each
 * ShareLiveResponse directly to it on the thread where the stream emits.
 */
package com.renrorel.coterie.ui.home.coterie.live

import com.renrorel.coterie.ui.home.coterie.live.data.ShareLiveResponse
import io.reactivex.functions.Consumer

class ShareLiveInfoHandler(private val result: ((ShareLiveResponse) -> Unit)) : Consumer<ShareLiveResponse> {
    override fun accept(response: ShareLiveResponse) {
        onResponse(response)
    }

    private fun onResponse(response: ShareLiveResponse) {
        result(response)
    }
}
