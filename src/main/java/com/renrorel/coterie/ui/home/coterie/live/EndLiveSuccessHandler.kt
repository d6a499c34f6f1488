/*
 * Success consumer for LiveViewModel2.endLive: it accepts the SuccessResponse and does nothing
 * further, so ending a live changes no view-model field.
 */
package com.renrorel.coterie.ui.home.coterie.live

import com.renrorel.coterie.ui.home.coterie.live.data.SuccessResponse
import io.reactivex.functions.Consumer

object EndLiveSuccessHandler : Consumer<SuccessResponse> {
    override fun accept(response: SuccessResponse) {
        onSuccess(response)
    }

    private fun onSuccess(response: SuccessResponse) {

    }
}
