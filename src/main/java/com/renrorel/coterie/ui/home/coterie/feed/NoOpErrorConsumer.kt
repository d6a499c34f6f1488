/*
 * Ignores every throwable it receives, so Rx subscribers can use it as an error callback that does
 * nothing.
 */
package com.renrorel.coterie.ui.home.coterie.feed

import io.reactivex.functions.Consumer

object NoOpErrorConsumer : Consumer<Throwable> {
    override fun accept(t: Throwable) {
        ignoreError(t)
    }

    private fun ignoreError(throwable: Throwable?) {
        // do nothing
    }

    fun onError(throwable: Throwable) {
    }
}
