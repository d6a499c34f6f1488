/*
 * Success consumer for LiveViewModel2.pauseLive, typed on Void; it ignores what it receives.
 */
package com.renrorel.coterie.ui.home.coterie.live

import io.reactivex.functions.Consumer

object PauseLiveSuccessHandler : Consumer<Void> {
    override fun accept(response: Void) {
        onSuccess(response)
    }

    private fun onSuccess(response: Void) {

    }
}
