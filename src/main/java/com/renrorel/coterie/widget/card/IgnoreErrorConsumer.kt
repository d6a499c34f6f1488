/*
 * RxJava error Consumer that discards every Throwable: accept hands it to ignoreError, whose body
 * is empty.
 */
package com.renrorel.coterie.widget.card

import io.reactivex.functions.Consumer

object IgnoreErrorConsumer : Consumer<Throwable> {
    override fun accept(o: Throwable) {
        ignoreError(o)
    }

    @Suppress("UNUSED_PARAMETER")
    fun ignoreError(e: Throwable) {
    }
}
