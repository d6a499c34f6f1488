/*
 * Gives LabelViewModel.createLabel an error callback. Because an onError consumer is supplied,
 * RxJava does not report the failure as unhandled.
 */
package com.renrorel.coterie.network.viewmodel

import io.reactivex.functions.Consumer

internal class LabelErrorConsumer : Consumer<Throwable> {
    override fun accept(t: Throwable) {
        handleError(t)
    }
    
    // Errors are ignored.
    private fun handleError(e: Throwable) = Unit
}
