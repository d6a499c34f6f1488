/*
 * Gives PlayAddressViewModel.loadPlayAddress an error callback. Because it is supplied, RxJava
 * does not treat the failure as unhandled.
 */
package com.renrorel.coterie.network.viewmodel

import io.reactivex.functions.Consumer

internal class PlayAddressErrorConsumer : Consumer<Throwable> {
    override fun accept(t: Throwable) {
        handleError(t)
    }
    
    // Errors are ignored.
    private fun handleError(e: Throwable) {
    }
}
