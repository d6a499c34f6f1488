/*
 * Success consumer for LiveViewModel2.kickOutUser, typed on Void; it does not use the value it
 * receives.
 */
package com.renrorel.coterie.ui.home.coterie.live

import io.reactivex.functions.Consumer

object KickOutSuccessHandler : Consumer<Void> {
    override fun accept(response: Void) {
        onSuccess(response)
    }

    private fun onSuccess(response: Void) {

    }
}
