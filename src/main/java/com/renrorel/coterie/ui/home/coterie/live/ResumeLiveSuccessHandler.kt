/*
 * Success consumer for LiveViewModel2.resumeLive, typed on Void; it does not use the received
 * value.
 */
package com.renrorel.coterie.ui.home.coterie.live

import io.reactivex.functions.Consumer

object ResumeLiveSuccessHandler : Consumer<Void> {

    override fun accept(response: Void) {
        onSuccess(response)
    }

    private fun onSuccess(response: Void) {

    }
}
