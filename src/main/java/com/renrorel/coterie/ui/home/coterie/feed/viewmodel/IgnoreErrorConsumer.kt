/*
 * RxJava error handler that takes any Throwable and does nothing.
 */
package com.renrorel.coterie.ui.home.coterie.feed.viewmodel

import io.reactivex.functions.Consumer

object IgnoreErrorConsumer : Consumer<Throwable> {
    override fun accept(t: Throwable) {
        ignoreError(t)
    }

    private fun ignoreError(e: Throwable) {

    }
}
