/*
 * RxJava Throwable consumer that ignores each error it receives, with no logging or rethrow.
 */
package com.renrorel.coterie.ui.im.viewmodel.repository

import io.reactivex.functions.Consumer

object ThrowableNoOpConsumer : Consumer<Throwable> {
    override fun accept(e: Throwable) {
        handleError(e)
    }

    private fun handleError(e: Throwable) {}

}
