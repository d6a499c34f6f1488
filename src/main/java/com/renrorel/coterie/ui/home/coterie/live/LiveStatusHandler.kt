/*
 * Wraps a caller's lambda as an RxJava Consumer, so LiveViewModel2.fetchLiveStatus hands each
 * AccessLiveResponse straight to that lambda on whatever thread the stream emits it.
 */
package com.renrorel.coterie.ui.home.coterie.live

import com.renrorel.coterie.ui.home.coterie.live.data.AccessLiveResponse
import io.reactivex.functions.Consumer

class LiveStatusHandler(private val result: ((AccessLiveResponse) -> Unit)) : Consumer<AccessLiveResponse> {
    override fun accept(response: AccessLiveResponse) {
        onResponse(response)
    }

    private fun onResponse(response: AccessLiveResponse) {
        result(response)
    }
}
