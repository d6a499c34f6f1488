/*
 * Error consumer for LiveViewModel2.fetchLiveStatus; because it does nothing, the caller's result
 * lambda never runs on failure.
 */
package com.renrorel.coterie.ui.home.coterie.live

import io.reactivex.functions.Consumer

object LiveStatusErrorHandler : Consumer<Throwable> {
    override fun accept(throwable: Throwable) {
        onError(throwable)
    }

    private fun onError(e: Throwable) {

    }
}
