/*
 * Swallows RxJava errors: accept hands each Throwable to onError, which does nothing.
 */
package com.renrorel.coterie.ui.im

import io.reactivex.functions.Consumer

object IgnoreErrorConsumer : Consumer<Throwable> {
    override fun accept(t: Throwable) {
        onError(t)
    }

    // Errors are deliberately ignored.
    fun onError(e: Throwable) {
    }
}
