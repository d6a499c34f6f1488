/*
 * Success consumer for LiveViewModel2.startLive: it accepts the SuccessResponse and nothing else
 * happens, so starting a live changes no view-model field.
 */
package com.renrorel.coterie.ui.home.coterie.live

import com.renrorel.coterie.ui.home.coterie.live.data.SuccessResponse
import io.reactivex.functions.Consumer

object StartLiveSuccessHandler : Consumer<SuccessResponse> {
    override fun accept(response: SuccessResponse) {
        onSuccess(response)
    }

    private fun onSuccess(response: SuccessResponse) {

    }
}
